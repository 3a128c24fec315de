package VelviMex;

/**
 * Errors of SQL evaluation under the name some functions use; see {@link SqlErrors}.
 */
public class ErrorBuilder extends SqlErrors {
}
