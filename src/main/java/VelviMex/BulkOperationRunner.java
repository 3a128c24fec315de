/*
 * Runs a bulk mutation from staged JSONL files. prepareJob appends each job's variables to a
 * buffer that is uploaded as a staged file whenever it would reach 100 MB, and execute uploads
 * what is left. executeBulk then runs the mutation once per uploaded file, fetches each result
 * file with GET and reads its rows. Without retry messages the rows go straight to the output
 * chain. With them, rounds rerun only the files whose lines reported a matching message, and
 * output is written in file order.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class BulkOperationRunner extends ShopifyBulkMutation
{
	/**
	 * Posts buffered variables to the staged target that uploadBuffer obtains.
	 */
	private final StagedUploadClient queryBuilder = new StagedUploadClient();
	private BulkStrategy apiType;
	private BulkContext bulkBuffer;
	private RowHandler uploader;
	/**
	 * Created in execute; the retry path resets it before reading each result file.
	 */
	private ResponseErrorParser progress;

	@Override
	public void execute(OperationContext ctx) throws ProtocolException
	{
		initialize(ctx);
		var queries = new ArrayList<String>();
		var mappings = new Hashtable();
		variablesBuffer.reset(false);
		buildJobs(ctx, queries, mappings);
		// Outside bulk mode, nothing beyond building the jobs happens here.
		if( bulkBuffer.isBulkMode() )
		{
			// the lines buffered since the last upload go in one more
			if( bulkBuffer.getSize() > 0 )
				uploadBuffer(ctx, bulkBuffer);
			progress = createErrorParser();
			JsonReaderBase w;
			// When output is not collected, createWriter also tells the writer to discard output.
			if( collectOutput )
			{
				outputSink = createOutputSink();
				w = createWriter(ctx, queries, mappings, progress, outputSink);
			}
			else
				w = createWriter(ctx, queries, mappings, progress, null);
			executeBulk(ctx, w);
		}
	}

	/** A bulk run has one mutation field, the same for every line: its variables carry no row prefix. */
	@Override
	protected String rowSuffix(int rowIndex)
	{
		return "";
	}

	@Override
	protected void initialize(OperationContext ctx) throws ProtocolException
	{
		super.initialize(ctx);
		apiType = ShopifyApiHelper.getBulkStrategy(ctx);
		bulkBuffer = ShopifyApiHelper.getBulkContext(ctx);
	}

	@Override
	protected void prepareJob(OperationContext ctx, ArrayList<String> queries, Hashtable mappings)
			throws ProtocolException
	{
		// With the API strategy the variables buffer is emptied before each job, so flushBuffer
		// below sees only what this job writes.
		if( apiType == BulkStrategy.API)
		{
			variablesBuffer.clear();
		}
		super.prepareJob(ctx, queries, mappings);
		// Runs after super.prepareJob so the variables this job produced are already in the
		// buffer.
		flushBuffer(ctx, bulkBuffer);
	}

	private void executeBulk(OperationContext ctx, JsonReaderBase w) throws ProtocolException
	{
		var jObjects = bulkBuffer.getUploads();
		var toExecute = new ArrayList<Integer>();
		// One index per staged upload, in upload order; these indexes key every result map below.
		for( var i = 0; i < jObjects.size(); i++ )
			toExecute.add(i);
		w.setFormat("jsonl");
		w.setRootPath("/json/");
		if( hasRetryErrors() )
		{
			executeWithErrorFilter(ctx, w, jObjects,  toExecute, retryErrors);
		}
		else
			executeMutations(ctx, w,jObjects, toExecute);
	}

	private void executeWithErrorFilter(OperationContext ctx, JsonReaderBase w, ArrayList<String> jObjects,
			final ArrayList<Integer> toExecute, String[] retryOn) throws ProtocolException
	{
		var connection = (ConnectionSettings)ctx.getAttribute("connection");
		// One-element arrays let the lambda update values across retry rounds.
		var previousMutationsFailed = new boolean[1];
		var topRetry = new int[1];
		// Upload index to rows grouped by line number; errorLinesMap holds upload index to the
		// lines that still need a retry.
		var successfulRowsMap = new Hashtable<Integer, Vector<Vector<ValueMap>>>();
		var errorLinesMap = new Hashtable<Integer, HashSet<Integer>>();
		try
		{
			RetryExecutor.run(connection, () -> {

				// Cleared at the start of every round, so an exception from a later round's fetch
				// is not swallowed below.
				previousMutationsFailed[0] = false;
				// Each remaining upload reruns its whole mutation; rows for lines that were not
				// marked are skipped further down.
				var rows = fetchResults(ctx, jObjects, toExecute);
				var nextToExecute = new ArrayList<Integer>();
				var sender = ShopifyApiHelper.createRequest(ctx );
				// the results are read from the result file of each operation
				sender.setMethod("GET");
				for( var i: toExecute )
				{
					progress.reset();
					var gatherer = new RowCollector();
					w.setRowHandler(gatherer);
					sender.setUrl(rows.get(i));
					var sh = new RequestExecutor(sender, w);
					sh.execute();
					var executionRows = successfulRowsMap.get(i);
					if( executionRows == null )
					{
						executionRows = new Vector<>();
						successfulRowsMap.put(i,  executionRows);
					}
					var prev = errorLinesMap.get(i);
					// A copy of last round's lines, so a line stays marked until this round
					// returns a row for it.
					var errorLines = prev == null ? new HashSet<Integer>() : new HashSet<Integer>(prev);
					var backLog = new HashSet<Integer>();
					for( var r: gatherer.getCollected() )
					{
						var lineNumber = StringUtils.toInt(r.get("__lineNumber"));
						// skip rows which were not meant to be executed in this round
						if( prev != null && !prev.contains(lineNumber) )
							continue;
						while( executionRows.size() <= lineNumber )
							executionRows.add(new Vector<>());

						if( backLog.add(lineNumber) )
						{
							// first row of this line in this round: drop rows from earlier attempts
							executionRows.set(lineNumber,  new Vector<>());
							errorLines.remove(lineNumber);
						}
						executionRows.get(lineNumber).add(r);
						// One matching retry text is enough to mark the line.
						for( var retry: retryOn )
						{
							if( StringUtils.contains(r.get("message"), retry, true) )
							{
								errorLines.add(lineNumber);
								break;
							}
						}
					}
					if( errorLines.isEmpty() )
						errorLinesMap.remove(i);
					else
					{
						// push for the next round
						errorLinesMap.put(i, errorLines);
						nextToExecute.add(i);
					}
				}
				// rebuild remaining list
				toExecute.clear();
				toExecute.addAll(nextToExecute);
				// topRetry[0] is the next upload index to write; a later upload that has finished
				// waits until every earlier one has no lines left to retry.
				var candidateRows = successfulRowsMap.get(topRetry[0]);
				// write finished results in order, stopping at the first one that still has lines to retry
				while( candidateRows != null && errorLinesMap.get(topRetry[0]) == null )
				{
					writeRecords(ctx, candidateRows);
					successfulRowsMap.remove(topRetry[0]);
					candidateRows = successfulRowsMap.get(++topRetry[0]);
				}
				// throwing starts another attempt for the remaining mutations
				if( !toExecute.isEmpty() )
				{
					previousMutationsFailed[0] = true;
					throw ExceptionFactory.createRetry(new ErrorInfo2(retryOn[0]));
				}
			});
		}
		catch( ProtocolException ex )
		{
			// A ProtocolException is swallowed only when the last completed round still had lines
			// to retry; the loop below then writes what was gathered.
			if( ! previousMutationsFailed[0])
				throw ex;
		}
		catch( Exception ex )
		{
			throw ExceptionFactory.wrap(ex);
		}
		// write the results that are still pending
		for( var i= topRetry[0]; i < jObjects.size(); i++ )
		{
			final Vector<Vector<ValueMap>> rows = successfulRowsMap.get(i);
			if( rows != null )
				writeRecords(ctx, rows);
		}
	}

	private void writeRecords(OperationContext ctx, Vector<Vector<ValueMap>> rows)
			throws ProtocolException
	{
		for( var r: rows )
			for(var m:  r )
			{
				// Fills the output row and passes it down the handler chain that createWriter
				// built.
				ModelLoader.fillRow(m, ctx.getOutput());
				uploader.handleRow(ctx);
			}
	}

	private void executeMutations(OperationContext ctx, JsonReaderBase w, ArrayList<String> jObjects, ArrayList<Integer> toExecute)
			throws ProtocolException
	{
		var rows = fetchResults(ctx, jObjects, toExecute);
		var sender = ShopifyApiHelper.createRequest(ctx );
		// the results are read from the result file of each operation
		sender.setMethod("GET");
		// No retry filtering here: every row of every result file goes straight to the handler
		// chain.
		w.setRowHandler(uploader);
		for( var i: toExecute )
		{
			sender.setUrl(rows.get(i));
			var sh = new RequestExecutor(sender, w);
			sh.execute();
		}
	}

	private Hashtable<Integer, String> fetchResults(OperationContext ctx, ArrayList<String> jObjects,
			ArrayList<Integer> toExecute) throws ProtocolException
	{
		var conn = (ConnectionSettings)ctx.getAttribute("connection");
		var handler = new ResultCollector();
		var maxThreads= 5;
		// Parallelism is capped at 5: MaxThreads=8 gives 5, MaxThreads=2 gives 2, and a missing
		// value gives 5.
		var parallelism  = Math.min(maxThreads, StringUtils.toIntOrDefault(conn.getProperty("MaxThreads"),maxThreads));
		var jobs = new JobRunner(handler, parallelism);
		jobs.setStopOnError(true);
		try
		{
			var m =mutation.toString();
			for(var i: toExecute )
			{
				jobs.submit(new MutationJob(ctx, m, jObjects.get(i), i));
			}
			jobs.waitAll();
			// A failure recorded by the result handler surfaces as the method's exception after
			// all jobs have finished.
			if(handler.hasError() )
			{
				throw ExceptionFactory.wrap(handler.getError());
			}
			// The map holds only jobs that returned a non-empty result, keyed by upload index;
			// callers use each value as the URL of the result file.
			return handler.getResults();
		}
		catch( ProtocolException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			throw ExceptionFactory.wrap(ex);
		}
		finally
		{
			// The runner is closed on success and on failure alike.
			jobs.close();
		}
	}

	private void flushBuffer(OperationContext ctx,  BulkContext bulkBuffer) throws ProtocolException
	{
		String sb = variablesBuffer.toString();
		// Counted in UTF-8 bytes, the same unit as the size limit.
		int len = StringUtils.utf8Length(sb);
		// 100MB or more?
		if (bulkBuffer.getSize() + len >= 100 * 1024 * 1024)
		{
			// Example: 104,000,000 buffered plus 900,000 new reaches 104,857,600, so the current
			// content is uploaded before this chunk is appended.
			uploadBuffer(ctx, bulkBuffer);
		}
		bulkBuffer.append(sb, len);
	}

	private void uploadBuffer(OperationContext ctx, BulkContext bulkContext) throws ProtocolException
	{
		var content = bulkContext.getContent();
		var counter =  bulkContext.nextFileIndex();
		// jobId plus the next file index gives each staged file of this job its own name.
		var fileName = "bulk_" + jobId + "_" + counter;
		var query = "EXEC StagedUploadsCreate @StagedUploadInput='[{\"Resource\":\"BULK_MUTATION_VARIABLES\", \"FileName\":\"" + fileName
				+ "\", \"HttpMethod\":\"POST\", \"MimeType\":\"text/jsonl\"}]'";

		var results = ModelLoader.executeQuery(query,session );
		// Exactly one staged target is requested, so any other count fails.
		if (results.length != 1)
		{
			throw ExceptionFactory
					.create((new ErrorInfo2.ErrorMessageBuilder()).message("Failed to create staged upload for bulk mutation variables.")
							.category(ErrorCategory.HTTP).build());
		}
		var target = results[0].get("StagedTargetURL");
		var paraNames = StringUtils.split(results[0].get("StagedTargetParametersName"), ",");
		var paraVals = StringUtils.split(results[0].get("StagedTargetParametersValue"), ",");
		// The uploader's result joins the list that executeBulk later runs mutations for.
		bulkContext.addUpload(queryBuilder.upload(ctx, target, content, paraNames, paraVals, fileName));
	}

	protected JsonReaderBase createWriter(OperationContext ctx, ArrayList<String> jObjects,
			Hashtable mutationMap, ResponseErrorParser progress, RowHandler sender)
			throws ProtocolException
	{
		uploader = buildJobChain(ctx, jObjects, sender, mutationMap);
		// Falls back to a plain handler when buildJobChain returns no chain.
		if( uploader == null )
			uploader = new DefaultRowHandler();
		var w = super.createResultWriter(ctx, jObjects, mutationMap, progress, uploader);
		if( ! collectOutput )
			w.setDiscardOutput(true);
		return w;
	}

	static class ResultCollector extends JobResultHandler
	{
		 private final Hashtable<Integer, String> results = new  Hashtable<>();
         public ResultCollector()
         {
        	 super(false);
         }
		@Override
		public void handleResult(JobContext context, Job job)
		{
			var mj = (MutationJob)job;
			var r = mj.getResult();
			// Empty or null results are not stored, so such an index has no entry in the map.
			if( ! StringUtils.isNullOrEmpty(r))
				this.results.put(mj.index, r);
		}

		public Hashtable<Integer, String> getResults()
		{
			return results;
		}
	}

	static class MutationJob implements Job
	{
		public final int index;
		private final String mutation;
		private final String name;
		private OperationContext context;
		private String result;

		public MutationJob( OperationContext context, String m, String n, int i)
		{
			index = i;
			this.context = context;
			mutation = m;
			name = n;
		}

		@Override
		public void run(JobContext context) throws Exception
		{
			// Uses the OperationContext captured at construction, not the JobContext passed in.
			var op = BulkOperationRunner2.ofStagedUpload(mutation, name);
			result = op.run(this.context);
		}

		public String getResult()
		{
			return result;
		}

		@Override
		public String getName()
		{
			return "BulkExecuteMutationJob-" + index;
		}
	}
}
