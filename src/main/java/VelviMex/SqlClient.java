/*
 * Wraps a SqlEngine. The constructor creates the engine with this object as its event handler and
 * applies default settings. The key store options and query calls delegate to the engine and
 * rethrow InvalidArgumentException as WrappedRuntimeException. Engine events are passed unchanged
 * to an optional listener.
 */
package VelviMex;

public class SqlClient
   implements SqlEventHandler
{
   private SqlEngine client = null;
   private SqlResultListener listener = null;

   public SqlClient()
   {
      this(null);
   }

   public SqlClient(SqlResultListener listener)
   {
      this(listener, null);
   }

   /**
    * The engine's second argument is target, or this client itself when target is null.
    */
   public SqlClient(SqlResultListener listener, Object target)
   {
      this.listener = listener;

      try
      {
         client = new SqlEngine(this, (target != null) ? target : this);

         // default property values are applied while the engine is flagged as initializing
         client.initializing = true;
         client.setActive(false);
         client.setPort(0);
         client.setUser("");
         client.setPassword("");
         client.setHost("");
         client.setEncryptionAlgorithm("3DES");
         client.setKeyFile("");
         client.setKeyType(0);
         client.setVerifyServer(true);
         client.setVerbose(false);
         client.setProxyHost("");
         client.setProxyUser("");
         client.setProxyPassword("");
         client.setKeepAlive(true);
         client.setProxyPort(0);
         client.setLocalHost("");
         client.setCommand("");
         client.setRemotePath("");
         client.setLocalPort(0);
         client.setHashAlgorithm("SHA256");
         client.setFirewallType(0);
         client.setRetryCount(3);
         client.setPrompt("");
         client.setTimeout(60);
      }
      catch (InvalidArgumentException e)
      {
      }
      // Cleared after the try block, so the flag is reset even when a default setter throws; that
      // exception is ignored, and the defaults after it in the list are not applied.
      client.initializing = false;
   }

   public void sendLine(String line)
   {
      try {
         // The whole line is handed to KeyStoreOptions, and the options replace the engine's
         // current key store options.
         client.setKeyStoreOptions(new KeyStoreOptions(line));
      }
      catch (InvalidArgumentException ex)
      {
         throw new WrappedRuntimeException(ex);
      }
   }

   public void sendEntry(int offset, String source, String destination, String extra)
   {
      try {
         // Builds the options from four separate values instead of one line.
         client.setKeyStoreOptions(new KeyStoreOptions(offset, source, destination, extra));
      }
      catch (InvalidArgumentException ex)
      {
         throw new WrappedRuntimeException(ex);
      }
   }


   public String query(String query)
   {
      try {
         // Returns the engine's result for the query as a string.
         return client.query(query);
      }
      catch (InvalidArgumentException ex)
      {
         throw new WrappedRuntimeException(ex);
      }
   }


   /**
    * Every callback here forwards its arguments to the listener only when one was given; without a
    * listener the event is dropped.
    */
   @Override
   public void onStatus(String status, int severity, String message)
   {
      if (listener != null)
         listener.onStatus(status, severity, message);
   }

   @Override
   public void onProgress(int percentComplete)
   {
      if (listener != null)
         listener.onProgress(percentComplete);
   }

   @Override
   public void onMessage(int severity, String message)
   {
      if (listener != null)
         listener.onMessage(severity, message);
   }

   @Override
   public void onError(int error, String description)
   {
      if (listener != null)
         listener.onError(error, description);
   }

   @Override
   public void onResult(byte[] data, String hText, String text, String extra, boolean[] isBinaryMap)
   {
      if (listener != null)
         listener.onResult(data, hText, text, extra, isBinaryMap);
   }

   @Override
   public void onText(String text)
   {
      if (listener != null)
         listener.onText(text);
   }

   @Override
   public void onCode(int code)
   {
      if (listener != null)
         listener.onCode(code);
   }

   @Override
   public void onBlock(int offset, long cptr, int offset2, byte[] data)
   {
      if (listener != null)
         listener.onBlock(offset, cptr, offset2, data);
   }

}
