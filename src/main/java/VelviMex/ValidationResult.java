package VelviMex;

/**
 * The outcome of a validation: which kind of rule gave it, and what it carries.
 */
public class ValidationResult
{
  /**
   * Both values are stored as given; neither is checked for null.
   */
  private final ResultKind kind;
  private final Object detail;

  public ValidationResult(ResultKind kind, Object detail)
  {
    this.kind = kind;
    this.detail = detail;
  }
}
