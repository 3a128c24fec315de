/*
 * Wraps an SshClient and passes itself as the client's event target, so status, error, packet,
 * data and other callbacks are forwarded to the current handler or ignored when none is set. The
 * three-argument constructor creates the client and sets its defaults while its initializing flag
 * is raised. A failed default is ignored, and the flag is cleared afterwards in either case.
 * getProperty turns the client's checked InvalidArgumentException into an unchecked
 * WrappedRuntimeException.
 */
package VelviMex;

/**
 * Wrapper class around an SshClient that forwards its events to a handler.
 */
public class SshClientWrapper implements SshClientEvents
{
    /**
     * Underlying non-wrapped implementation SshClient.
     */
    private SshClient sshSession = null;

    /**
     * Handler to call methods of implementation on events.
     */
    private SshClientHandler handler = null;

    /**
     * Constructor used to instantiate a SshClient.
     */
    public SshClientWrapper()
    {
        // Every constructor ends in the three-argument one, so the defaults below always apply.
        this(null);
    }

    /**
     * Constructor used to instantiate a SshClient.
     *
     * @param handler Handler.
     *
     */
    public SshClientWrapper(SshClientHandler handler)
    {
        this(handler, null);
    }

    /**
     * Constructor used to instantiate a SshClient.
     *
     * @param handler Handler.
     * @param parent Parent object, optional.
     *
     */
    public SshClientWrapper(SshClientHandler handler, Object parent)
    {
        this.handler = handler;
        try {
            // Instantiate implementation object
            sshSession = new SshClient(this, parent == null ? this : parent);
            sshSession.initializing = true;

            // Set default field values
            sshSession.setOverwrite(false);
            // New local files get the octal mode string "0600", and transfers start at byte 0 with
            // no overwrite and no append.
            sshSession.setFilePermissions("0600");
            sshSession.setLocalFile("");
            sshSession.setStartByte(0);
            sshSession.setAppend(false);
            sshSession.setRemoteFile("");
            sshSession.setRemotePath("");
            sshSession.setAuthMode(2);
            ((SshOptions) sshSession).setCompressionAlgorithms("none,zlib");
            ((SshOptions) sshSession).setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
            ((SshOptions) sshSession).setMacAlgorithms("");
            sshSession.setHost("");
            // The connection defaults to port 22 and a timeout of 60, with host and user left
            // empty until set.
            sshSession.setPort(22);
            sshSession.setUser("");
            sshSession.setTimeout(60);
        } catch (InvalidArgumentException ex) {
            // Ignored during initialization
        }
        // Runs after the try, so the flag is cleared even when a default setter failed.
        sshSession.initializing = false;
    }

    public String getProperty(String name)
    {
        try {
            // The name goes to the client unchanged; a rejected name surfaces as an unchecked
            // exception.
            return sshSession.getProperty(name);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }


    // forwarding handlers start
    @Override
    public void sendStatus(int statusCode, String statusText)
    {
        // Each forwarding method below checks for a handler on every call, so one set later
        // receives all later events.
        if (this.handler != null)
        {
            this.handler.sendStatus(statusCode, statusText);
        }

    }

    @Override
    public void sendDebugInfo(String message, int stamp, String meta)
    {
        if (this.handler != null)
        {
            this.handler.sendDebugInfo(message, stamp, meta);
        }

    }

    @Override
    public void sendError(int errorCode, String errorText)
    {
        if (this.handler != null)
        {
            this.handler.sendError(errorCode, errorText);
        }

    }

    @Override
    public void sendHeaderLine(int attempt, String hello, String host, String stamp)
    {
        if (this.handler != null)
        {
            this.handler.sendHeaderLine(attempt, hello, host, stamp);
        }

    }

    @Override
    public void sendRequestDetail(int version, String host, String scheme, String length, String cipherSuite)
    {
        if (this.handler != null)
        {
            this.handler.sendRequestDetail(version, host, scheme, length, cipherSuite);
        }

    }

    @Override
    public void sendNotice(int typ, String opt, String confirm)
    {
        if (this.handler != null)
        {
            this.handler.sendNotice(typ, opt, confirm);
        }

    }

    @Override
    public void sendNames(String[] names)
    {
        if (this.handler != null)
        {
            this.handler.sendNames(names);
        }

    }

    @Override
    public void sendChannelRequest(String host, String port, String originatorHost, String[] options, boolean preserveCase)
    {
        if (this.handler != null)
        {
            this.handler.sendChannelRequest(host, port, originatorHost, options, preserveCase);
        }

    }

    @Override
    public void sendPacket(byte[] hostKey, String sha256Fingerprint, String md5Fingerprint, String algorithm, String keyBits, String unused, boolean[] accept)
    {
        if (this.handler != null)
        {
            // The accept array is passed through unchanged, so the handler can write its answer
            // into it.
            this.handler.sendPacket(hostKey, sha256Fingerprint, md5Fingerprint, algorithm, keyBits, unused, accept);
        }

    }

    @Override
    public void sendText(String msg)
    {
        if (this.handler != null)
        {
            this.handler.sendText(msg);
        }

    }

    @Override
    public void sendList(int chan, String windowSize, String maxPacketSize, String sessionId, String[] values)
    {
        if (this.handler != null)
        {
            this.handler.sendList(chan, windowSize, maxPacketSize, sessionId, values);
        }

    }

    @Override
    public void sendData(int direction, String localFile, String remoteFile, String unused, long bytesTransferred, int percentDone, byte[] data)
    {
        if (this.handler != null)
        {
            // The data array and the progress values reach the handler as the client reported
            // them.
            this.handler.sendData(direction, localFile, remoteFile, unused, bytesTransferred, percentDone, data);
        }

    }

    // forwarding handlers end

 }
