/*
 * Gives a running query its environment: message reporting, capabilities looked up by class,
 * connection settings and the data session, node metadata and column tables, storage, a task
 * queue, three locations, two database connections and settings lookups.
 */
package VelviMex;

import java.util.Hashtable;

public interface QueryExecutionContext extends Connection2
{
    public void addMessage(int severity, ErrorContext category, 
            String errorMessage, Object ... args);
    
    public Object getCapability(Class capabilityClass);
    
    public String getOwnerId();
    
    public ConnectionSettings getConnectionSettings();
    
    public DataSession getDataSession();
    @Override
    public NodeInfo getNodeInfo(Node node);
    public Hashtable<String, FieldCollector> getColumnTables(Node node)
            throws Exception;
    public int getFlags();
    public StorageHandle openStorage(boolean forWriting) throws Exception;
    public TaskQueue getTaskQueue();
    
    public ProjectOptions getProjectOptions();
    public RuntimeInfo getRuntimeInfo();
    
    public Location getPrimaryLocation();
    public Location getSecondaryLocation();
    public Location getTertiaryLocation();
    
    public String getIdentifier();
    public AbstractSessionContext getSessionContext();
    public ModuleInfo getModuleInfo();
	public Environment getEnvironment();
	
    public DbConnection getPrimaryConnection();
    public DbConnection getSecondaryConnection();
    @Override
    public String getSetting(String keyName);
    
    public boolean getBoolean(String name, boolean defaultValue);
    public int getInt(String name, int defaultValue);
    
    /**
     * Settings come either by plain name (getSetting, getBoolean, getInt) or by SettingKey; each
     * typed getter also takes a default of its type.
     */
    public Object getSettingValue(SettingKey key);
    public String getStringSetting(SettingKey key, String defaultValue);
    public String[] getStringsSetting(SettingKey key, String[] defaultValue);
    public int getIntSetting(SettingKey key, int defaultValue);
    public boolean getBooleanSetting(SettingKey key, 
            boolean defaultValue);
}
