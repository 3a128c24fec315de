/*
 * Declares lookups keyed by a resource, a field and a parent key that return column definitions,
 * records, connections or edge argument descriptors, plus the API name and version.
 */
package VelviMex;

public interface ExecutionContext2 {
    
    ColumnDefinition2[] fetchFieldArrays(String resourceKey, String fieldKey, String parentKey)
            throws Exception;
    
    SelectFields[] fetchRecords(String resourceKey, String fieldKey, String parentKey) throws Exception;
    
    SelectFields[] fetchConnections(String resourceKey, String fieldKey, String parentKey) throws Exception;
    
    ArgumentDescriptor[] fetchEdges(String resourceKey, String fieldKey, String parentKey) throws Exception;
    
    String getApiName();
    
    String getApiVersion();
    
}
