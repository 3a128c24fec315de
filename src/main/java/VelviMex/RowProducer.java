package VelviMex;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an operation on worker threads and keeps the rows it pushes in a bounded buffer, from which
 * a {@link RowIterator} takes them: the operation waits while the buffer is full, the reader while
 * it is empty. The operation starts when the first row is asked for, so the settings made after
 * {@link ExecutionContext#startProducer} apply.
 */
public class RowProducer implements RecordHandler
{
	private final MetadataLoader job;
	private final OperationContext context;
	private final LinkedList<ValueMap> buffer = new LinkedList<ValueMap>();
	private int timeout;
	private int bufferSize = 1000;
	private int workerCount = 1;
	private ExecutorService workers;
	private boolean done;
	private boolean closed;
	private BaseException error;

	RowProducer(MetadataLoader job, OperationContext context)
	{
		this.job = job;
		this.context = context;
	}

	/** The longest wait for the next row, in seconds; 0 waits without limit. */
	public void setTimeout(int seconds)
	{
		this.timeout = seconds;
	}

	/** The number of rows kept before the operation has to wait for the reader. */
	public synchronized void setBufferSize(int rows)
	{
		// At least 1, so a writer can always add a row; notifyAll wakes a writer that a larger
		// buffer now lets through.
		this.bufferSize = Math.max(1, rows);
		notifyAll();
	}

	/** The number of threads the operation runs on. */
	public void setWorkerCount(int count)
	{
		// At least one thread; only counts if set before the first take starts the pool.
		this.workerCount = Math.max(1, count);
	}

	private synchronized void start()
	{
		if (workers != null)
			return;
		workers = Executors.newFixedThreadPool(workerCount, r -> {
			Thread t = new Thread(r, "bulk-row-producer");
			// Daemon threads, so a job still running does not keep the JVM alive.
			t.setDaemon(true);
			return t;
		});
		// Set before the job runs, so every row it pushes comes to handleRecord.
		context.setRecordHandler(this);
		workers.submit(() -> {
			BaseException failure = null;
			try
			{
				job.execute((ExecutionContext) context);
			}
			catch (BaseException e)
			{
				failure = e;
			}
			catch (RuntimeException e)
			{
				failure = ExceptionFactory.wrap(e);
			}
			// Always reached, so a reader waiting in take wakes even when the job failed.
			finish(failure);
		});
	}

	private synchronized void finish(BaseException failure)
	{
		error = failure;
		done = true;
		notifyAll();
	}

	/**
	 * The next row, or null when the operation has ended; throws the error the operation ended
	 * with, or a timeout error when no row comes within the timeout.
	 */
	synchronized ValueMap take() throws ProtocolException
	{
		start();
		// The deadline is fixed once per call: timeout 30 gives now plus 30000 ms, and it is not
		// reset when a wait wakes early.
		long deadline = timeout > 0 ? System.currentTimeMillis() + 1000L * timeout : Long.MAX_VALUE;
		while (buffer.isEmpty() && !done && !closed)
		{
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0)
				throw ExceptionFactory.wrap(new TimeoutError("No row was read within the timeout of " + timeout + " seconds."));
			waitFor(wait);
		}
		if (!buffer.isEmpty())
		{
			// Taking a row frees room, which wakes a writer waiting on a full buffer.
			notifyAll();
			return buffer.removeFirst();
		}
		// The error is only thrown once every buffered row has been taken.
		if (error instanceof ProtocolException)
			throw (ProtocolException) error;
		if (error != null)
			throw ExceptionFactory.wrap(error);
		return null;
	}

	/** Stops the operation: a row it pushes from now on ends it, and the rows kept are dropped. */
	public synchronized void close()
	{
		closed = true;
		buffer.clear();
		notifyAll();
		if (workers != null)
			workers.shutdownNow();
	}

	@Override
	public void handleHeader(QueryContext2 info)
	{
	}

	/** Keeps a copy of the row the operation pushed, waiting while the buffer is full. */
	@Override
	public synchronized void handleRecord(OperationContext info) throws ProtocolException
	{
		JsonRecord row = new JsonRecord();
		row.copyFrom(info.getOutputMap());
		// waitFor(0) waits without limit until the reader takes a row or close is called.
		while (buffer.size() >= bufferSize && !closed)
			waitFor(0);
		if (closed)
			throw new ProtocolException("bulk", "The reading of the rows was stopped.");
		buffer.add(row);
		notifyAll();
	}

	private void waitFor(long millis) throws ProtocolException
	{
		try
		{
			wait(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ProtocolException("bulk", "The reading of the rows was interrupted.", e);
		}
	}
}
