package VelviMex;

/**
 * Kinds of message a {@link MessageResolver} resolves.
 */
public class ResolverKeys {
  /** The message is the name of a setting. */
  public static final String SETTING = "setting";
}
