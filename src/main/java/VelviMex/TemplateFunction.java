package VelviMex;

/**
 * A template (formatter) function: it formats a value with the function's arguments. A function
 * implements apply(value, args) or evaluate(args), where args[0] is the value; each calls the
 * other by default.
 */
interface TemplateFunction
{
	/**
	 * An implementation must override apply or evaluate; with neither overridden, each calls the
	 * other without end.
	 */
	default String apply(String value, String[] args) throws ProtocolException
	{
		// A null args means the value alone: apply(v, null) evaluates [v].
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = value;
		if (args != null)
			System.arraycopy(args, 0, all, 1, args.length);
		return evaluate(all);
	}

	default String evaluate(String[] args) throws ProtocolException
	{
		String[] rest = new String[Math.max(0, args.length - 1)];
		if (rest.length > 0)
			System.arraycopy(args, 1, rest, 0, rest.length);
		// An empty args gives apply(null, []).
		return apply(args.length > 0 ? args[0] : null, rest);
	}
}
