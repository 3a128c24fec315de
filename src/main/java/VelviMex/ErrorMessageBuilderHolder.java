package VelviMex;

/**
 * The message-format builder under the name some callers use; see {@link ErrorMessages}.
 */
public class ErrorMessageBuilderHolder extends ErrorMessages {
}
