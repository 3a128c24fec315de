/*
 * A CHECK-kind validation result that carries the expression the check produced.
 */
package VelviMex;

public class ValidationFailure extends ValidationResult
{
	private Expression checkResult;

	public ValidationFailure(Expression checkResult)
	{
		super(ResultKind.CHECK, null);
		this.checkResult = checkResult;
	}

	public Expression getCheckResult()
	{
		return checkResult;
	}

}
