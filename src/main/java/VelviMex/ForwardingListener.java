/*
 * A client event adapter that owns an SftpClientConfig, and that config reports back through this
 * object. Each fire method passes its arguments unchanged and in order to the matching on method
 * of the listener given at construction, and does nothing when that listener is null. The
 * constructor raises the config's initializing flag, applies defaults (disabled, no auto-connect,
 * no keep-alive) and then lowers the flag. formatMessage delegates to the config and rethrows its
 * checked error as unchecked.
 */
package VelviMex;

/**
 * Client-side wrapper that forwards its events to a ClientEventListener.
 */
public class ForwardingListener implements SftpClientEvents {
    /**
     * Created in the constructor with this object as its event sink.
     */
    private SftpClientConfig client = null;
    /**
     * Assigned only by the constructor, and may be null, which turns every fire method into a
     * no-op.
     */
    private ClientEventListener listener = null;

    /**
     * Chains to the full constructor with a null listener and a null parent.
     */
    public ForwardingListener() {
        this(null);
    }

    public ForwardingListener(ClientEventListener listener) {
        this(listener, null);
    }

    public ForwardingListener(ClientEventListener listener, Object parent) {
        this.listener = listener;
        try {
            // A null parent is replaced by this object, so the config always receives a non-null
            // parent.
            this.client = new SftpClientConfig(this, parent == null ? this : parent);
            // The defaults are applied while initializing is true. The flag is lowered after the
            // try block whether or not a setter threw.
            this.client.initializing = true;
            this.client.setEnabled(false);
            this.client.setAutoConnect(false);
            this.client.setKeepAlive(false);
        } catch (InvalidArgumentException e) {
            // errors while applying the defaults are ignored
        }
        this.client.initializing = false;
    }

    public String formatMessage(String message) {
        try {
            return this.client.formatMessage(message);
        } catch (InvalidArgumentException e) {
            // The checked InvalidArgumentException is wrapped so that callers don't need to
            // declare it.
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public void fireCodedText(String text1, String text2, int number1, String text3) {
        // The listener is read into a local once, so the null check and the call use the same
        // reference.
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onCodedText(text1, text2, number1, text3);
    }

    @Override
    public void fireTextTriple(String text1, String text2, String text3) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onTextTriple(text1, text2, text3);
    }

    @Override
    public void fireSignal() {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onSignal();
    }

    @Override
    public void fireCodedTextNotice(String text1, String text2, int number1, String text3) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        // The notice variant goes to onCodedTextNotice, not onCodedText, even though the arguments
        // are the same.
        clientEventListener.onCodedTextNotice(text1, text2, number1, text3);
    }

    @Override
    public void fireCodeMessage(int number1, String text1) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onCodeMessage(number1, text1);
    }

    @Override
    public void fireTextPair(String text1, String text2) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onTextPair(text1, text2);
    }

    @Override
    public void fireTextQuad(String text1, String text2, String text3, String text4) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onTextQuad(text1, text2, text3, text4);
    }

    @Override
    public void fireTextTripleNotice(String text1, String text2, String text3) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        // Routes to onTextTripleNotice; fireTextTriple and fireTextTripleRequest take the same
        // three texts but reach different listener methods.
        clientEventListener.onTextTripleNotice(text1, text2, text3);
    }

    @Override
    public void fireTextTripleRequest(String text1, String text2, String text3) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onTextTripleRequest(text1, text2, text3);
    }

    @Override
    public void fireText(String text1) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        clientEventListener.onText(text1);
    }

    @Override
    public void fireTextQuadNotice(String text1, String text2, String text3, String text4) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        // Routes to onTextQuadNotice, which is kept separate from onTextQuad even though the
        // arguments match.
        clientEventListener.onTextQuadNotice(text1, text2, text3, text4);
    }

    @Override
    public void fireRecord(int number1, String text1, int number2, String text2, String text3, String text4, String text5, int number3) {
        ClientEventListener clientEventListener = this.listener;
        if (clientEventListener == null) {
            return;
        }
        // All eight arguments pass through in the same order, with no checking or conversion.
        clientEventListener.onRecord(number1, text1, number2, text2, text3, text4, text5, number3);
    }
}
