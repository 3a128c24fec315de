/*
 * Wraps an SftpConnection and relays each of its callbacks to an optional SftpEventSink. The
 * constructors chain to the three-argument form. That form creates the connection with this
 * session as its listener, and also as its subscriber unless another is given. It then applies
 * fixed starting settings while the connection's initializing flag is set. The send and command
 * methods pass straight to the connection and rethrow its InvalidArgumentException unchecked.
 * Every callback does nothing when no sink was given.
 */
package VelviMex;

/**
 * An attachable client session for listening SFTP messages.
 */
public class SftpSession implements SftpListener {
    /**
     * Created once in the constructor and never replaced afterwards.
     */
    private SftpConnection client = null;
    /**
     * May be null; each callback checks it before forwarding.
     */
    private SftpEventSink listener = null;

    public SftpSession() {
        this(null);
    }

    public SftpSession(SftpEventSink listener) {
        this(listener, null);
    }

    public SftpSession(SftpEventSink listener, Object subscriber) {
        this.listener = listener;

        // The setters run in the order shown. An InvalidArgumentException from one skips all later
        // settings and is not reported.
        try {
            // A null subscriber falls back to this session, so both shorter constructors register
            // the session itself.
            client = new SftpConnection(this, subscriber == null ? this : subscriber);
            client.initializing = true;
            client.setVerbose(false);
            client.setRemoteDir("");
            client.setLocalDir("");
            client.setTransferMode(0);
            client.setBufferSize(0);
            client.setMode(0);
            client.setHostName("");
            client.setProxy("");
            client.setProxyUser("");
            client.setPort(0);
            client.setKeyPath("");
            client.setOpenMode("write");
            client.setCharset("");
            client.setMaxRetries(0);
            client.setTimeout(60);
            client.setFileFilter("");
        } catch (InvalidArgumentException ia) {
            // ignore.
        } // @end catch ()
        // Cleared on both paths, whether the setup finished or a setter threw.
        client.initializing = false;
    }

    /**
     * Wraps the raw string in the one-argument KeyStoreOptions form before handing it to the
     * connection.
     */
    public void sendRaw(String data) {
        try {
            client.send(new KeyStoreOptions(data));
        } catch (InvalidArgumentException ex) {
            // Callers see the checked InvalidArgumentException as an unchecked
            // WrappedRuntimeException; the same holds for sendPacket and execCommand.
            throw new WrappedRuntimeException(ex);
        } // @end catch ()
    }

    /**
     * Same path as sendRaw, but built with the four-argument KeyStoreOptions form carrying a code
     * and three strings.
     */
    public void sendPacket(int code, String info, String data, String second_data) {
        try {
            client.send(new KeyStoreOptions(code, info, data, second_data));
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        } // @end catch ()
    }

    /**
     * Returns exactly what the connection returns for the command.
     */
    public String execCommand(String command) {
        try {
            return client.execCommand(command);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        } // @end catch ()
    }

    @Override
    public void onStatus(int id, String name) {
        // With no sink, the event is dropped. This holds for every callback below.
        if (listener != null) {
            listener.onStatus(id, name);
        } // @end if ()
    }

    @Override
    public void onEntry(String content, int content2, String content3) {
        if (listener != null) {
            listener.onEntry(content, content2, content3);
        } // @end if ()
    }

    @Override
    public void onFileInfo(String id, String type, String name, long size, String update_time, String owner) {
        if (listener != null) {
            listener.onFileInfo(id, type, name, size, update_time, owner);
        } // @end if ()
    }

    @Override
    public void onError(int id, String exception2) {
        if (listener != null) {
            listener.onError(id, exception2);
        } // @end if ()
    }

    @Override
    public void onCode(int code) {
        if (listener != null) {
            listener.onCode(code);
        } // @end if ()
    }

    @Override
    public void onDebug(int id, String message) {
        if (listener != null) {
            listener.onDebug(id, message);
        } // @end if ()
    }

    @Override
    public void onLink(String source, String message) {
        if (listener != null) {
            listener.onLink(source, message);
        } // @end if ()
    }

    @Override
    public void onText(int id, String tag, String message) {
        if (listener != null) {
            listener.onText(id, tag, message);
        } // @end if ()
    }

    @Override
    public void onFlags(String buff, boolean[] flags) {
        if (listener != null) {
            listener.onFlags(buff, flags);
        } // @end if ()
    }

    @Override
    public void onPair(String id, String readData) {
        if (listener != null) {
            listener.onPair(id, readData);
        } // @end if ()
    }

    /**
     * All six values go to the sink unchanged and in the same order.
     */
    @Override
    public void onTransfer(String username, String data, String readData, String intent, String extra_data, boolean boolean1) {
        if (listener != null) {
            listener.onTransfer(username, data, readData, intent, extra_data, boolean1);
        } // @end if ()
    }

    /**
     * The byte and flag arrays are passed by reference, so the sink sees the same arrays the
     * caller passed.
     */
    @Override
    public void onBlock(byte[] data, String session_name, String client_name, String port_name, boolean[] flags) {
        if (listener != null) {
            listener.onBlock(data, session_name, client_name, port_name, flags);
        } // @end if ()
    }

    @Override
    public void onInfo(String content3) {
        if (listener != null) {
            listener.onInfo(content3);
        } // @end if ()
    }

    @Override
    public void onProgress(int code) {
        if (listener != null) {
            listener.onProgress(code);
        } // @end if ()
    }

    @Override
    public void onNamedEntry(String message, int content, String data_size) {
        if (listener != null) {
            listener.onNamedEntry(message, content, data_size);
        } // @end if ()
    }

    /**
     * The chunk's byte array is forwarded by reference, not copied.
     */
    @Override
    public void onChunk(int second_id, long id, int ordinal, byte[] data) {
        if (listener != null) {
            listener.onChunk(second_id, id, ordinal, data);
        } // @end if ()
    }
}
