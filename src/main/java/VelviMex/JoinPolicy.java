package VelviMex;

/**
 * The rewrite rules, by the names the connection's NormalizationOptions use.
 */
enum JoinPolicy
{
	ResolveObjectNames, ReplaceAliasInProjection, OffsetNormalizer, ReplaceOrLogicalOperatorWithInClause, TransformLikeToEquals,
	MinimizeIsnullKeyColumn, PropagateJoinCriteria, RemoveDistinctIfColumnUnique, EquiInnerJoin, SemiAntiJoinIN,
	SemiAntiJoinEXISTS, TransformMinFunction, TransformMaxFunction, ValuesConstrainedCriteria,
	/** The function rewriters ({@link ValueResolver}s) that FilterRewriter runs. */
	RewriteFunctions
}
