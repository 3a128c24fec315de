package VelviMex;

/**
 * Receives text messages.
 */
public interface MessageListener {

    /**
     * Called with each received text message.
     */
    void onMessage(String message);
}
