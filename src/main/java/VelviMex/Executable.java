package VelviMex;

/**
 * Something that runs once it is set up (a query context runs its query).
 */
public interface Executable
{
	/**
	 * May throw any exception; the caller decides how to wrap it.
	 */
	void run() throws Exception;
}
