/*
 * Each setter passes its owner, group, path, file type, permission, recursion or action value to
 * the base class's setting under the property name that matches the setter; the class keeps no
 * fields, and no setter checks its argument.
 */
package VelviMex;

/**
 * Owner, group and permission settings behind FilePermissionWrapper, answered as properties.
 */
class FilePermissionImpl extends ComponentBase
{
  public FilePermissionImpl(Object events, Object owner)
  {
    super(events, owner);
  }

  public void setActive(boolean value) throws InvalidArgumentException
  {
    setting("Active", value);
  }

  public void setOwner(String value) throws InvalidArgumentException
  {
    setting("Owner", value);
  }

  public void setGroup(String value) throws InvalidArgumentException
  {
    setting("Group", value);
  }

  public void setPath(String value) throws InvalidArgumentException
  {
    setting("Path", value);
  }

  /**
   * FileType and Action are plain ints passed on as given; this class defines no codes for them.
   */
  public void setFileType(int value) throws InvalidArgumentException
  {
    setting("FileType", value);
  }

  public void setPermissions(String value) throws InvalidArgumentException
  {
    setting("Permissions", value);
  }

  public void setRecursive(boolean value) throws InvalidArgumentException
  {
    setting("Recursive", value);
  }

  public void setAction(int value) throws InvalidArgumentException
  {
    setting("Action", value);
  }
}
