/*
 * Returns args[0] (default "true") when every character of the data is upper case, else args[1]
 * (default "false").
 */
package VelviMex;

public class UpperCaseFunction extends ValueFunction implements StringFunction {

	@Override
	public String evaluateUpperCase(String data, String[] args) throws BaseException {
		String trueString = "true";
		String falseString = "false";

		if (args != null && args.length > 0)
			trueString = args[0];
		if (args != null && args.length > 1)
			falseString = args[1];

		// Empty data gives the false string, as does "AB1", since digits are not upper case.
		if (StringUtil.isEmpty(data))
			return falseString;
		for (int i = 0; i < data.length(); i++) {
			if (!Character.isUpperCase(data.charAt(i))) {
				return falseString;
			}
		}
		return trueString;
	}

}
