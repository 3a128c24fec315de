package VelviMex;

/**
 * How serious a rewrite warning is.
 */
enum WarningLevel
{
	/**
	 * The only level, so every rewrite warning carries it.
	 */
	WARNING
}
