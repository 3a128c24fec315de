/*
 * Wraps an application object and forwards writeLog(level, message) to its writeLog(int, String)
 * method, bound to slot 0 of the dynamic invoker.
 */
package VelviMex;

public class LogWriterProxy
  extends DynamicInvoker
{
  public LogWriterProxy(Object app)
    throws Exception
  {
    super(app, 1);
    bindMethod(0, "writeLog", new Class[] { intClass, stringClass });
  }
  
  public void writeLog(int level, String message)
    throws Exception
  {
    invoke(0, Integer.valueOf(level), message);
  }
}
