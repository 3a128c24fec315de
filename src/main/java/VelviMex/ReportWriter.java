/*
 * Sink contract for named values: setters for int, count, priority and string fields, an additive
 * int call, and addRecord for a six-field record.
 */
package VelviMex;

public abstract interface ReportWriter
{
  public abstract void setInt(String name, int value);
  
  public abstract void addInt(String name, int value);
  
  public abstract void setCount(String name, int value);
  
  public abstract void setPriority(String name, int value);
  
  public abstract void setString(String name, String value);
  
  public abstract void addRecord(String key, String label, String category, String text, double amount, boolean enabled);
}
