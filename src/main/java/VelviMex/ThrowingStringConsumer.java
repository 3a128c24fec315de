package VelviMex;

/**
 * Enables checked exceptions in a <code>Consumer<String></code> lambda method.
 */
public interface ThrowingStringConsumer {
   public void accept(String value) throws Exception;
}
