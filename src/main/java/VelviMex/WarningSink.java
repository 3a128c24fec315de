package VelviMex;

/**
 * Takes the warnings a rewrite raises.
 */
interface WarningSink
{
	/**
	 * Known warnings go by code; the overload below takes free text.
	 */
	void addWarning(WarningCode code, WarningLevel level);

	void addWarning(String text, WarningLevel level);
}
