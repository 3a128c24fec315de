package VelviMex;

/**
 * The names of the engine settings a connector registers for an API version (ConnectorSettings).
 */
public enum SettingKey
{
	/**
	 * Adding or reordering constants changes their ordinal() values and the order of values().
	 */
	SourceResolvesBatchSize, EnforceStoredProcedureOutputSchema, PreferredDateFormats, AllowMultipleSchemas,
	ExpandAsteriskColumn, UseOAuth, XAuthProperties, NormalizationOptions, SQLCapabilityCriteria, QueryEvaluation,
	CustomizedCapabilities, UpdateQueryKeyColumnProvider, DeleteQueryKeyColumnProvider, ReportTimeCheckColumn,
	AssumeColumnsAreStandard, PseudoColumns
}
