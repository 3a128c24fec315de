package VelviMex;

/**
 * The profile archive of a data connection: named text entries (e.g. "Resources/jdbc.json").
 */
interface ProfileArchive
{
	/** The text of the entry; an error when it is missing. */
	String readEntry(String path, boolean binary) throws Exception;
}
