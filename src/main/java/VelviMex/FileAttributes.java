/*
 * Holds one file's attributes as plain fields, each with a getter and a setter; numbers start at 0
 * and strings at "", and no setter checks its value.
 */
package VelviMex;

/**
 * Attributes of one file as the SFTP server reports them to its listener.
 * Status is the SFTP file type: 1 regular, 2 directory, 3 symbolic link, 5 other.
 */
public class FileAttributes
{
  /**
   * Starts at 0, which is none of the listed type codes, until setStatus is called.
   */
  private int status;
  private long accessDate;
  private String eol = "";
  private String group = "";
  private int mode;
  private long modTime;
  private long size;
  private long attribByte;
  private int userId;
  private int groupId;
  /**
   * This field is package-private and has no accessor, so only code in VelviMex reads or writes
   * it.
   */
  String extensions = "";

  public int getStatus() { return this.status; }
  public void setStatus(int v) { this.status = v; }
  public long getAccessDate() { return this.accessDate; }
  public void setAccessDate(long v) { this.accessDate = v; }
  public String getEol() { return this.eol; }
  public void setEol(String v) { this.eol = v; }
  public String getGroup() { return this.group; }
  public void setGroup(String v) { this.group = v; }
  public int getMode() { return this.mode; }
  public void setMode(int v) { this.mode = v; }
  public long getModTime() { return this.modTime; }
  public void setModTime(long v) { this.modTime = v; }
  public long getSize() { return this.size; }
  public void setSize(long v) { this.size = v; }
  public long getAttribByte() { return this.attribByte; }
  public void setAttribByte(long v) { this.attribByte = v; }
  public int getUserId() { return this.userId; }
  public void setUserId(int v) { this.userId = v; }
  public int getGroupId() { return this.groupId; }
  public void setGroupId(int v) { this.groupId = v; }
}
