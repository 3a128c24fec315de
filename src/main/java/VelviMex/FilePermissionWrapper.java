/*
 * Wraps a FilePermissionImpl: the constructor sets defaults such as permissions "0755" and action
 * 1 while initializing is raised, getValue reads named settings through config, and onProgress
 * forwards to the listener if one was given.
 */
package VelviMex;

public class FilePermissionWrapper implements FilePermissionEvents  
{
	private FilePermissionImpl os = null;
	private FilePermissionListener filePermissionWrapperEventProxy = null;

	public FilePermissionWrapper() 
	{
        this(null);
    }
    
	public FilePermissionWrapper(FilePermissionListener eventProxy) 
	{
        this(eventProxy, null);
    }

	public FilePermissionWrapper(FilePermissionListener eventProxy, Object owner) 
	{
        this.filePermissionWrapperEventProxy = eventProxy;
        try 
		{
            this.os = new FilePermissionImpl(this, owner == null ? this : owner);
			// Errors while setting defaults are swallowed and the flag is lowered after the try,
			// so a failed setter skips the remaining defaults.
			this.os.initializing = true;
			this.os.setActive(false);
			this.os.setOwner("");
			this.os.setGroup("");
			this.os.setPath("");
			this.os.setFileType(0);
			this.os.setPermissions("0755");
			this.os.setRecursive(false);
			this.os.setAction(1);
		} 
		catch(InvalidArgumentException e) { }
        this.os.initializing = false;
    }

	public String getValue(String propertyName) 
	{
        try 
		{		    
            return this.os.config(propertyName);
        } 
		catch(InvalidArgumentException e) 
		{
            // Checked errors reach callers unchecked, wrapped in WrappedRuntimeException.
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public void onProgress(int percentDone)
	{
        if (this.filePermissionWrapperEventProxy != null)
            this.filePermissionWrapperEventProxy.onProgress(percentDone);
	}
}
