/*
 * Implements SUBSTRING_INDEX(value, delimiter, count) for a delimiter of one character.
 */
package VelviMex;

/**
 * Returns the part of a string before or after a given number of
 * delimiter occurrences
 *
 */
class SubstringIndexFunction extends NamedFunction
{

	public SubstringIndexFunction(FunctionRegistry registry)
	{
		super(registry, "SUBSTRING_INDEX", 12, 3, 3);
	}

	@Override
	public Object evaluate(QueryContext co, Object[] params) throws Exception
	{
		String value = (String) params[0];
		String delimiterParameter = (String) params[1];
		int countParameter = (Integer) params[2];
		// A zero count or empty delimiter returns an empty string before the delimiter length is
		// checked.
		if (countParameter == 0 || delimiterParameter.length() == 0)
			return "";
		if (delimiterParameter.length() != 1)
			throw new ConfigError("SUBSTRING_INDEX function doesn't support the length of delimiter greater than 1.");

		char delimiter = delimiterParameter.charAt(0);
		int minIndex = 0;
		int maxIndex = value.length() - 1;
		int index;
		boolean reversed;
		// A positive count scans forward and keeps the text before the count-th delimiter; a
		// negative count scans back from the end and keeps the text after it.
		if (countParameter > 0)
		{
			index = minIndex;
			reversed = true;
		}
		else
		{
			index = maxIndex;
			reversed = false;
		}
		int count = reversed ? countParameter : -countParameter;
		int cnt = 0;
		while (index >= minIndex && index <= maxIndex)
		{
			char c = value.charAt(index);
			if (c == delimiter) cnt++;
			if (cnt == count) break;
			if (reversed) index++;
			else index--;
		}
		// If there are fewer delimiters than requested, the input is returned unchanged.
		if (cnt != count)
			return params[0];
		// For example, "a.b.c" with "." and count 2 stops at index 3, giving "a.b"; count -1 also
		// stops at 3, giving "c".
		if (reversed) return value.substring(minIndex, index);
		else return value.substring(index + 1);
	}

}
