package VelviMex;

/**
 * A node that belongs to a condition.
 */
interface ConditionHolder
{
	Condition getOwner();
}
