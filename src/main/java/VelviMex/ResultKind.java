package VelviMex;

/**
 * The kind of rule a {@link ValidationResult} comes from.
 */
public enum ResultKind
{
  /** A CHECK constraint. */
  CHECK
}
