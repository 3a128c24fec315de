package VelviMex;

/**
 * SQL join kinds.
 */
enum JoinType
{
	INNER, LEFT, RIGHT, FULL, CROSS
}
