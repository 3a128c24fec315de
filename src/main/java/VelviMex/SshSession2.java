/*
 * A server event adapter that owns an SftpServerConfig, and that config reports back through this
 * object. Each fire method passes its arguments in order to the matching on method of the
 * listener, and does nothing when the listener is null. The constructor raises the initializing
 * flag and applies defaults: disabled, password and public key authentication, a connection
 * timeout of 60, port 22, an empty listen address and root directory, "none,zlib" compression and
 * a fixed cipher list. It then lowers the flag. runCommand delegates to the config and rethrows
 * its checked error as unchecked.
 */
package VelviMex;

/**
 * Wraps an SSH server configuration set up for password and public key
 * authentication and forwards its events to a ServerEventListener.
 */
public class SshSession2 implements SftpServerListener {
    /**
     * Assigned only by the constructor, and may be null, which turns every fire method into a
     * no-op.
     */
    private ServerEventListener listener = null;
    /**
     * Created in the constructor with this object as the sink for its events.
     */
    private SftpServerConfig session = null;

    /**
     * Chains to the full constructor with a null listener and a null parent.
     */
    public SshSession2() {
        this(null);
    }

    public SshSession2(ServerEventListener listener) {
        this(listener, null);
    }

    public SshSession2(ServerEventListener listener, Object parent) {
        this.listener = listener;
        try {
            // A null parent is replaced by this object, so the config always receives a non-null
            // parent.
            this.session = new SftpServerConfig(this, parent == null ? this : parent);
            // The defaults below are applied while initializing is true. If one setter throws, the
            // rest are skipped, and the flag is still lowered after the try block.
            this.session.initializing = true;
            this.session.setEnabled(false);
            // Both methods are passed as one comma-separated string, in the order given.
            this.session.setAuth("password,publickey");
            this.session.setConnectionTimeout(60);
            this.session.setListenAddress("");
            this.session.setListenPort(22);
            this.session.setRootDirectory("");
            // The compression and cipher lists are single comma-separated strings handed to the
            // config as they are.
            this.session.setCompressionList("none,zlib");
            this.session.setEncryptionList("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
        } catch (InvalidArgumentException e) {
            // errors while applying the defaults are ignored
        }
        this.session.initializing = false;
    }

    public String runCommand(String command) {
        try {
            return this.session.runCommand(command);
        } catch (InvalidArgumentException e) {
            // The checked InvalidArgumentException is wrapped so that callers don't need to
            // declare it.
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public void fireListing(String text1, int number1, String text2, int[] numbers1, String[] texts1, String[] texts2, String[] texts3) {
        // The listener is read into a local once, so the null check and the call use the same
        // reference.
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onListing(text1, number1, text2, numbers1, texts1, texts2, texts3);
    }

    @Override
    public void fireFlags(String text1, int number1, boolean[] flags1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // The flag array is passed by reference, not copied, so the listener sees the caller's
        // array.
        serverEventListener.onFlags(text1, number1, flags1);
    }

    @Override
    public void fireAttributes(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // All sixteen arguments pass through in the declared order; this must match the listener's
        // onAttributes parameter order exactly.
        serverEventListener.onAttributes(text1, text2, text3, number1, value1, text4, text5, number2, value2, value3, value4, number3, number4, text6, flag, numbers1);
    }

    @Override
    public void firePathEvent(String text1, String text2, String text3, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // firePathEvent, firePathNotice and firePathRequest share one signature but route to
        // onPathEvent, onPathNotice and onPathRequest respectively.
        serverEventListener.onPathEvent(text1, text2, text3, flag, numbers1);
    }

    @Override
    public void firePathNotice(String text1, String text2, String text3, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onPathNotice(text1, text2, text3, flag, numbers1);
    }

    @Override
    public void fireStatus(String text1, int number1, String text2) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onStatus(text1, number1, text2);
    }

    @Override
    public void fireStatusNotice(String text1, int number1, String text2) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // The notice variant goes to onStatusNotice, not onStatus, even though the arguments are
        // the same.
        serverEventListener.onStatusNotice(text1, number1, text2);
    }

    @Override
    public void firePathPair(String text1, String text2, String text3, String text4, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onPathPair(text1, text2, text3, text4, numbers1);
    }

    @Override
    public void fireDetailedAttributes(String text1, String text2, String text3, int number1, int number2, int number3, long value1, String text4, String text5, int number4, long value2, long value3, long value4, int number5, int number6, String text6, String[] texts1, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // The nineteen arguments pass through in the declared order, including the string array
        // and the int array.
        serverEventListener.onDetailedAttributes(text1, text2, text3, number1, number2, number3, value1, text4, text5, number4, value2, value3, value4, number5, number6, text6, texts1, flag, numbers1);
    }

    @Override
    public void fireTransfer(String text1, String text2, String text3, long value1, int number1, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onTransfer(text1, text2, text3, value1, number1, numbers1);
    }

    @Override
    public void firePathRequest(String text1, String text2, String text3, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onPathRequest(text1, text2, text3, flag, numbers1);
    }

    @Override
    public void firePathPairRequest(String text1, String text2, String text3, String text4, int number1, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // The request variant adds an int before the flag, which sets it apart from firePathPair.
        serverEventListener.onPathPairRequest(text1, text2, text3, text4, number1, flag, numbers1);
    }

    @Override
    public void fireTransferRequest(String text1, String text2, String text3, long value1, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // Unlike fireTransfer, this request variant takes a boolean flag in place of the int
        // before the array.
        serverEventListener.onTransferRequest(text1, text2, text3, value1, flag, numbers1);
    }

    @Override
    public void fireAttributeList(String text1, String text2, String text3, int number1, int[] numbers1, long[] values1, String[] texts1, String[] texts2, int[] numbers2, long[] values2, long[] values3, long[] values4, int[] numbers3, int[] numbers4, String[] texts3, int[] numbers5) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // Every array argument is passed through by reference as received.
        serverEventListener.onAttributeList(text1, text2, text3, number1, numbers1, values1, texts1, texts2, numbers2, values2, values3, values4, numbers3, numbers4, texts3, numbers5);
    }

    @Override
    public void fireStatusDetail(String text1, int number1, String text2, String text3) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onStatusDetail(text1, number1, text2, text3);
    }

    @Override
    public void fireOptions(String text1, String text2, String text3, int number1, String[] texts1, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onOptions(text1, text2, text3, number1, texts1, numbers1);
    }

    @Override
    public void fireAttributesUpdate(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // Same signature as fireAttributes, but it routes to onAttributesUpdate.
        serverEventListener.onAttributesUpdate(text1, text2, text3, number1, value1, text4, text5, number2, value2, value3, value4, number3, number4, text6, flag, numbers1);
    }

    @Override
    public void fireTextPair(String text1, String text2) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        serverEventListener.onTextPair(text1, text2);
    }

    @Override
    public void fireCapabilities(String text1, String text2, String text3, String text4, String text5, boolean[] flags1, boolean[] flags2, String[] texts1, String[] texts2, String text6) {
        ServerEventListener serverEventListener = this.listener;
        if (serverEventListener == null) {
            return;
        }
        // The last forwarder; like the others, it returns without effect when no listener was
        // given.
        serverEventListener.onCapabilities(text1, text2, text3, text4, text5, flags1, flags2, texts1, texts2, text6);
    }
}
