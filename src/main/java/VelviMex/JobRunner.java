package VelviMex;

import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs jobs on up to the given number of threads and hands each finished job to the result
 * handler. With stop-on-error, once a job has failed the jobs not yet started are skipped.
 */
public class JobRunner
{
	private final JobResultHandler handler;
	private final ExecutorService pool;
	private final JobContext context = new JobContext(this);
	/**
	 * Vector, so adds from submit and removes in waitAll are synchronized.
	 */
	private final Vector<Future<?>> pending = new Vector<Future<?>>();
	private boolean stopOnError;

	public JobRunner(JobResultHandler handler, int parallelism)
	{
		this.handler = handler;
		// A parallelism of zero or less still gives one thread.
		pool = Executors.newFixedThreadPool(Math.max(parallelism, 1));
	}

	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	public void submit(Job job)
	{
		pending.add(pool.submit(() -> {
			// A skipped job never reaches the handler, not even as a failure.
			if (stopOnError && handler.hasError())
				return;
			Throwable failure = null;
			try
			{
				job.run(context);
			}
			catch (Throwable e)
			{
				// Any Throwable, Errors included, is handed to the handler instead of ending the
				// task.
				failure = e;
			}
			handler.finished(context, job, failure);
		}));
	}

	/** Waits until every submitted job has finished (or was skipped). */
	public void waitAll() throws InterruptedException
	{
		RuntimeException handlerFailure = null;
		while (!pending.isEmpty())
		{
			// Takes futures one by one until the list is empty, so jobs submitted while waiting
			// are waited for too.
			Future<?> f = pending.remove(0);
			try
			{
				f.get();
			}
			catch (ExecutionException e)
			{
				// the job's own failure went to the handler, so this one came from the handler itself
				if (handlerFailure == null)
					handlerFailure = new RuntimeException(e.getCause());
			}
		}
		if (handlerFailure != null)
			throw handlerFailure;
	}

	public void close()
	{
		// Interrupts running jobs and drops the ones not yet started.
		pool.shutdownNow();
	}
}
