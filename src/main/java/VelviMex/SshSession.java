/*
 * Wraps an SshConnection and relays its log and event callbacks to an optional SshListener. The
 * constructors chain to the three-argument form. That form creates the connection with this
 * session as its listener, and also as its subscriber if none is passed. It then applies fixed
 * starting settings while initializing is set. execCommand passes through to the connection. Every
 * callback is dropped when no listener was given.
 */
package VelviMex;

public class SshSession implements SshEventListener {

    /**
     * Created once in the constructor and never replaced afterwards.
     */
    private SshConnection client = null;
    private SshListener listener = null;

    /**
     * Creates a session.
     */
    public SshSession() {
        this(null);
    }

    /**
     * Creates a session with event listener.
     */
    public SshSession(SshListener listener) {
        this(listener, null);
    }

    /**
     * Creates a session with event listener.
     */
    public SshSession(SshListener listener, Object subscriber) {
        this.listener = listener;

        // The setters run in the order shown. An InvalidArgumentException from one skips the rest
        // without being reported, and initializing is still cleared afterwards.
        try {
            // A null subscriber falls back to this session.
            client = new SshConnection(this, subscriber == null ? this : subscriber);
            client.initializing = true;
            client.setVerbose(false);
            client.setRetries(0);
            client.setVersion(2);
            client.setCompression("none,zlib");
            client.setCiphers("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
            client.setHostKeyAlgorithms("");
            client.setUsername("");
            client.setPort(22);
            client.setPassphrase("");
            client.setTimeout(60);
        } // @end try ()
        catch (InvalidArgumentException ia) {
            // ignore.
        } // @end catch ()
        client.initializing = false;
    }

    /**
     * Executes a command.
     */
    public String execCommand(String command) {
        try {
            return client.execCommand(command);
        } // @end try ()
        catch (InvalidArgumentException ex) {
            // Callers see the connection's checked InvalidArgumentException as an unchecked
            // WrappedRuntimeException.
            throw new WrappedRuntimeException(ex);
        } // @end catch ()
    }

    @Override
    public void logMessage(int id, String message) {
        // A null listener makes this callback a no-op, as in every method below.
        if (listener != null) {
            listener.logMessage(id, message);
        } // @end if ()
    }

    @Override
    public void logWarning(int id, String message) {
        if (listener != null) {
            listener.logWarning(id, message);
        } // @end if ()
    }

    @Override
    public void logError(int id, String message) {
        if (listener != null) {
            listener.logError(id, message);
        } // @end if ()
    }

    @Override
    public void logEvent(int id, String message, String memo) {
        if (listener != null) {
            listener.logEvent(id, message, memo);
        } // @end if ()
    }

    @Override
    public void onPrompt(String[] message) {
        if (listener != null) {
            listener.onPrompt(message);
        } // @end if ()
    }

    @Override
    public void onAuthRequest(String username, String message, String content,
                              String[] prompts, boolean content2) {
        if (listener != null) {
            listener.onAuthRequest(username, message, content, prompts, content2);
        } // @end if ()
    }

    @Override
    public void onKeyData(byte[] key, String type, String key_bits, String memo,
                          String key_data_type, String md5, boolean[] flags) {
        // The key bytes and flags array are passed by reference, so the listener sees the same
        // arrays the caller passed.
        if (listener != null) {
            listener.onKeyData(key, type, key_bits, memo, key_data_type, md5, flags);
        } // @end if ()
    }

    @Override
    public void onBanner(String content) {
        if (listener != null) {
            listener.onBanner(content);
        } // @end if ()
    }

    @Override
    public void onData(byte[] data) {
        if (listener != null) {
            // The data array is forwarded by reference, not copied; onExtData does the same.
            listener.onData(data);
        } // @end if ()
    }

    @Override
    public void onExtData(byte[] data) {
        if (listener != null) {
            listener.onExtData(data);
        } // @end if ()
    }
}
