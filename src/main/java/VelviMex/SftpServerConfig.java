/*
 * Extends an SSH server so that it serves only the sftp subsystem, keeping server-wide defaults
 * (protocol version, root directory, line ending, date style) and copying them, with the SSH
 * settings, into each SftpServerSession it creates. Incoming SSH events are filtered here: only
 * the ssh-userauth service, session channels and the sftp subsystem are accepted. Many events and
 * every fire method are forwarded to the optional SftpServerListener, which is held only when the
 * supplied object implements that interface. The config method reads or writes named properties,
 * either on the server or on the session found by a property's connection ID, and hands unknown
 * names to the SSH server.
 */
package VelviMex;

import java.net.Socket;

/**
 * SftpServerConfig is an SSH server that serves the "sftp" subsystem and passes its events on to an
 * SftpServerListener.
 */
public class SftpServerConfig extends SshServer
{
	/**
	 * Default 3; setProtocolVersion keeps any later value within 1 to 6.
	 */
	private int protocolVersion = 3;
	/**
	 * An empty string means no root directory is set, and setListening then skips the path check.
	 */
	private String rootDirectory = "";
	private String serverEol = "\r\n";
	/**
	 * Not restored by resetDefaults, so a value set through the UnixStyleDateFormat property
	 * survives reset.
	 */
	private boolean unixStyleDateFormat = false;
	/**
	 * Null when no suitable listener was given; every forwarding method checks for null before
	 * calling it.
	 */
	private SftpServerListener listener;

	/**
	 * <p>Creates a new instance of SftpServerConfig</p>
	 *
	 * @param listener receives the server events if it is an SftpServerListener
	 */
	public SftpServerConfig ( Object listener, Object crypto )
	{
		// The superclass receives the object whatever its type, while this class keeps it only if
		// it implements SftpServerListener.
		super( listener, crypto );
		if ( listener instanceof SftpServerListener )
			this.listener = (SftpServerListener) listener;
		// Runs after the superclass constructor so the buffer and no-delay settings are applied to
		// the already constructed SSH server.
		this.resetDefaults();
	}
    private void resetDefaults ()
	{
		protocolVersion = 3;
		rootDirectory = "";
		serverEol = "\r\n";
		// 65536*4 is 262144 bytes, used for both the receive and send buffers.
		this.setReceiveBufferSize( 65536*4 );
		this.setSendBufferSize( 65536*4 );
	    this.setNoDelay( true );
	}

	/***
     * <p>Starts or stops the SFTP server.</p>
	 *
     * @param bool   true to start the server; otherwise false.
	 * @throws InvalidArgumentException the root directory is not valid.
     */
    @Override
    public void setListening( boolean bool ) throws InvalidArgumentException
    {
        // If the server is already stopped or started, return.
        if (bool == this.isListening()) return;

        // If the root directory was supplied make sure a valid one was supplied.
        if (bool && rootDirectory != null && rootDirectory.length() > 0 &&
        		!SftpUtils.isValidPath( rootDirectory ))
        {
            // Reached only when starting with a non-empty root directory that SftpUtils rejects;
            // stopping, or starting with an empty root, never throws here.
            throw new InvalidArgumentException( 2001,
            		"The path specified by RootDirectory is not valid: (" + rootDirectory + ")." );
        }
        // Only reached when the requested state differs from the current one.
        super.setListening( bool );
    }

    @Override
    public void setListener( Object listener )
	{
		// An object that is not an SftpServerListener is ignored and the previous listener stays
		// in place.
		if ( listener instanceof SftpServerListener )
			this.listener = (SftpServerListener) listener;
	}

    /**
     * <p>Gets the SFTP session identified by the specified session ID</p>
     * @param sessionId The ID of the session to get.
     * @return An SftpServerSession object for the specified session ID.
     */
    public SftpServerSession getSession( String sessionId )
    {
    	// Session IDs are connection aliases; the cast assumes every connection was made by
    	// createSession, which always builds an SftpServerSession.
    	return (SftpServerSession) findConnection( (Object) sessionId);
    }
    /**
     * <p>The SFTP protocol version required by the server.</p>
     * @return int
     */
    public int getProtocolVersion()
    {
    	return protocolVersion;
    }
    /**
     * <p>The SFTP protocol version required by the server. Values are
     * clamped to the range 1 to 6.</p>
     * @param protocolVersion int
     */
    public void setProtocolVersion ( int protocolVersion )
    {
    	// Out-of-range values are clamped, not rejected: 0 or -5 becomes 1, 9 becomes 6, and 4 is
    	// kept.
    	if ( protocolVersion <= 0 )
    		protocolVersion = 1;
    	else if ( protocolVersion > 6 )
    		protocolVersion = 6;
    	// createSession copies this value into each session it builds.
    	this.protocolVersion = protocolVersion;
    }
    /**
     * <p>Indicates the end of line character(s) the server uses.</p>
     * @return String
     */
    public String getServerEol()
    {
    	return serverEol;
    }
    /**
     * <p>Indicates the end of line character(s) the server uses.</p>
     * @param serverEol String
     */
    public void setServerEol ( String serverEol )
    {
    	this.serverEol = serverEol;
    }
    /**
     * <p>The root directory of the server.</p>
     * @return String
     */
    public String getRootDirectory()
    {
    	return rootDirectory;
    }
    /**
     * <p>The root directory of the server; null is stored as an empty string.</p>
     * @param rootDirectory String
     */
    public void setRootDirectory ( String rootDirectory )
    {
    	if ( rootDirectory == null )
    		rootDirectory = "";
    	// A null argument therefore reads back as "" from getRootDirectory, which setListening
    	// treats as unset.
    	this.rootDirectory = rootDirectory;
    }
    /**
     * <p>Returns true for unix style date formats.</p>
     * @return boolean
     */
    public boolean isUnixStyleDateFormat()
    {
    	return unixStyleDateFormat;
    }

    @Override
    public void reset( )
	{
		// Runs before resetDefaults, so this class's defaults are the ones left in place
		// afterwards.
		super.reset();
		this.resetDefaults();
	}

	/**
	 * <P>Gets or sets the specified property using its name.</P>
	 *
	 * @param property The config property object.
	 * @return The property value when reading, otherwise an empty string.
	 */
    @Override
    protected String  config( ConfigProperty property )
	{
		// ProtocolVersion, ServerEOL and UnixStyleDateFormat act on this object; the other handled
		// names act on the session found by the property's connection ID.
		if ( property.nameEquals( "ProtocolVersion" ) )
		{
			if ( property.isGet() )
				return this.getProtocolVersion() + "";
			// Setting goes through setProtocolVersion, so a value such as 10 is stored as 6.
			this.setProtocolVersion( property.getIntValue() );
        }
		else if (property.nameEquals("ServerEOL"))
		{
			if (property.isGet())
				return this.getServerEol() + "";
			this.setServerEol( property.getValue() );
		}
		else if (property.nameEquals("LongName"))
		{
			// When no session matches the connection ID, both get and set fall through and return
			// the empty string.
			SftpServerSession session = getSession( property.getConnectionId() );
			if ( session != null )
			{
			  if (property.isGet())
			    return session.getLongName();
			  session.setLongName( property.getValue() );
			}
		}
		else if (property.nameEquals("DirListBufferSize"))
		{
			SftpServerSession session = getSession( property.getConnectionId() );
			if ( session != null )
			{
				if ( property.isGet() )
					return session.getDirListBufferSize() + "";
				session.setDirListBufferSize( property.getIntValue() );
			}
		}
		else if ( property.nameEquals("SFTPErrorMessage") || property.nameEquals("StatusDescription"))
		{
			// SFTPErrorMessage and StatusDescription are two names for the same session error
			// message.
			SftpServerSession session = this.getSession( property.getConnectionId() );
			if ( session != null )
			{
				if ( property.isGet() )
					return session.getErrorMessage();
				session.setErrorMessage( property.getValue() );
			}
		}
		else if (property.nameEquals("RestrictUserToHomeDir"))
		{
			SftpServerSession session = getSession( property.getConnectionId() );
			if ( session != null )
			{
			  if (property.isGet())
				  return session.isRestrictUserToHomeDir() + "";
			  session.setRestrictUserToHomeDir( property.getBooleanValue() );
			}
		}
		else if ( property.nameEquals("RootDirectory") || property.nameEquals( "UserRootDirectory" ) )
		{
			// Both names change only this session's root, not the server default that
			// createSession copies into new sessions.
			SftpServerSession session = getSession( property.getConnectionId() );
			if ( session != null )
			{
			  if ( property.isGet() )
			    return session.getRootDirectory();
			  session.setRootDirectory( property.getValue() );
			}
		}
		else if ( property.nameEquals("ResolveOwnerAndGroup") )
		{
			SftpServerSession session = getSession( property.getConnectionId() );
			if ( session != null )
			{
			  if (property.isGet())
				  return session.isResolveOwnerAndGroup() + "";
			  session.setResolveOwnerAndGroup( property.getBooleanValue() );
			}
		}
		else if (property.nameEquals("UnixStyleDateFormat"))
		{
		  if (property.isGet())
			  return this.unixStyleDateFormat + "";
	      // Stored on the server only; createSession does not copy this flag into sessions.
	      this.unixStyleDateFormat = property.getBooleanValue();
		}
		else
		{
			 // Properties not handled here belong to the SSH server.
			 return super.config( property );
		}
		// return the empty string once a property was set.
		return "";
	}

	@Override
	protected ServerSshSession createSession( Socket client, String connAlias )
	{
		// connAlias becomes the key under which getSession and the per-session config properties
		// later find this session.
		SftpServerSession sftpSession = new SftpServerSession( this, client, connAlias );
		// Copy the server's SSH settings to the new session.
	    sftpSession.setKeyExchangeAlgorithms( this.getKeyExchangeAlgorithms() );
	    sftpSession.setEncryptionAlgorithms( this.getEncryptionAlgorithms() );
	    sftpSession.setMacAlgorithms( this.getMacAlgorithms() );
	    sftpSession.setCompressionAlgorithms( this.getCompressionAlgorithms() );
	    sftpSession.setCertificate( this.getCertificate() );
	    sftpSession.setHostKeyStore( this.getHostKeyStore() );
	    String [] pubKeyGeneralPref = this.getPublicKeyAlgorithms();
	    // A certificate with no usable public key algorithms makes session creation fail with
	    // error 1005 instead of returning a session.
	    if ( pubKeyGeneralPref.length == 0 )
	    {
	    	throw new InvalidArgumentException( 1005, "The specified certificate does not support any configured SSHPublicKeyAlgorithms." );
	    }
	    sftpSession.setPublicKeyAlgorithms( pubKeyGeneralPref );
	    sftpSession.setAllowedAuthMethods( this.getAllowedAuthMethods() );
	    sftpSession.setMaxAuthAttempts( this.getMaxAuthAttempts() );

	    sftpSession.setTimeout( this.getTimeout() );
	    sftpSession.setProtocolVersion( this.getProtocolVersion() );

	    // The session starts from the server's root; the RootDirectory property later changes only
	    // this session's copy.
	    sftpSession.setRootDirectory( this.getRootDirectory() );
	    // The debug level is passed as a config string of the form LogDebug=<value> rather than
	    // through a setter.
	    sftpSession.applyConfig( "LogDebug=" + this.getLogDebug() );
	    sftpSession.setKeepAliveInterval( this.getKeepAliveInterval() );
	    sftpSession.setDirListBufferSize( this.getDirListBufferSize() );
        sftpSession.setPublicKeyValidationDisabled( this.isPublicKeyValidationDisabled() );
        sftpSession.setPreAuthWindow( this.getPreAuthWindow() );
        sftpSession.setAuthDataBufferSize( this.getAuthDataBufferSize() );
        sftpSession.setRekeyInterval( this.getRekeyInterval() );
        sftpSession.setMaxPacketSize( this.getMaxPacketSize() );
        sftpSession.setMaxReceivePacketSize( this.getMaxReceivePacketSize() );
        sftpSession.setWindowSize( this.getWindowSize() );
        sftpSession.setBytesBeforeRekey( this.getBytesBeforeRekey() );
        sftpSession.setMinRekeyInterval( this.getMinRekeyInterval() );
	    return sftpSession;
	}

	@Override
	protected void onConnectionRequest( String ipAddress, int port, boolean[] accept )
	{
		// Once the open connection count reaches MaxStartups the request is refused: with
		// MaxStartups 10 and 10 open connections, accept[0] becomes false.
		if ( this.getConnectionCount() >= this.getMaxStartups() )
		{
	      this.logMessage( "-1",
		          "MaxStartups throttling, drop connection from [" + ipAddress + "]:" + port + " past MaxStartups" );
		  accept[0] = false;
	    }
		// The listener is called even after throttling and receives the same array, so it sees and
		// can change accept[0].
		if ( this.listener != null )
	    	this.listener.onConnectionRequest( ipAddress, port, accept );
 	}

	@Override
	protected void onConnectionError( String connAlias, int err, String exceptionMsg )
	{
	    if ( this.listener != null )
	    	this.listener.onConnectionError( connAlias, err, exceptionMsg );
 	}

	@Override
	public void onUserAuthenticated( String connAlias, String username )
	{
		super.onUserAuthenticated( connAlias, username );
		// The base handling runs before the user name is recorded.
		this.recordUser( username );
	}

	/***
	 * <p>Handles a login attempt; on success the session gets the connection cookie and the user name.</P>
	 */
	@Override
	public void onUserAuthRequest( String connAlias, String username, String password, String publicKey, String keyFingerprint, boolean[] authenticationOK,
			       boolean[] disconnect, String[] weakAuthenticationMsg, String alg )
	{
    	// The session is looked up directly in the connection map by alias, the same key
    	// getSession uses, so the cookie and user name can be stored on it after the event.
    	SftpServerSession session = (SftpServerSession) this.getConnections().get( connAlias );
    	// The listener may fill connCookie[0]; if it leaves it alone, the session stores the empty
    	// string.
    	String [] connCookie = new String [] { "" };
    	this.fireUserAuthRequest( connAlias, username, password, publicKey, keyFingerprint, authenticationOK, disconnect, weakAuthenticationMsg,
    			    connCookie, alg );
    	// Cookie and user name are stored only on success, so a failed attempt leaves the
    	// session's earlier values.
    	if ( authenticationOK[0] )
    	{
    		session.setConnectionCookie( connCookie[0] );
    		session.setUserName( username );
    	}
	}

	public void fireUserAuthRequest( String connAlias, String username, String password, String publicKey, String keyFingerprint, boolean[] authenticationOK,
			       boolean[] disconnect, String[] weakAuthenticationMsg, String[] connCookie, String alg )
	{
    	// Without a listener, authenticationOK, disconnect and connCookie keep the values the
    	// caller passed in.
    	if ( this.listener != null )
    	{
	    	this.listener.onUserAuthRequest( connAlias, username, password, publicKey, keyFingerprint, authenticationOK, disconnect,
				                 weakAuthenticationMsg, connCookie, alg );
		}
	}

	/***
	 * <p>Only "session" channels are accepted.</P>
	 */
	@Override
	public void onChannelOpenRequest( String connAlias, String sessionCookie, String channelType, byte [] payload, boolean [] allow )
	{
		// The request is logged before it is judged, so refused channel types also appear in the
		// log.
		this.logInfo( connAlias, "Received open channel request for " + channelType + " service." );
		// Any channel type other than "session", compared ignoring case, is refused.
		if ( channelType.equalsIgnoreCase( "session" ) )
			allow[0] = true;
		else
			allow[0] = false;
	}

	@Override
	public void onChannelOpened( String connAlias, String sessionCookie, byte[] payload )
	{
		super.onChannelOpened( connAlias, sessionCookie, payload );
	}

	/***
	 * <P>Only the "sftp" subsystem is accepted.</P>
	 */
	@Override
	public void onChannelRequest( String connAlias, String sessionCookie, String requestType, byte [] payload, boolean [] allow )
	{
		if ( requestType.equalsIgnoreCase( "subsystem" ) )
		{
			// The payload is read in a fixed field order: a byte, an int, a string and a boolean
			// are skipped to reach the subsystem name.
			SshDataReader rec = new SshDataReader( payload );
			// Skip the fields that precede the subsystem name.
			rec.readByte();
			rec.readInt();
			rec.readString();
			rec.readBoolean();
			String request = rec.readString();
			SftpServerSession session = this.getSession( connAlias );
			this.logInfo( connAlias, "Received channel request for subsystem " + request + "." );

			if ( request.equalsIgnoreCase( "sftp" ) )
			{
				// The channel ID is set only from the first accepted sftp subsystem request on
				// this session; later requests keep that ID.
				if (session.getChannelId().length() == 0)
				{
					session.setChannelId( sessionCookie );
				}
				allow[0] = true;
				return;
			}
		}
		// Reached for every non-subsystem request and for any subsystem other than sftp; both are
		// refused.
		this.logInfo( connAlias, "Received channel request for " + requestType + " ." );
		allow[0] = false;

	}

    @Override
    public void onChannelRequested( String connAlias, String sessionCookie, String requestType, byte [] payload )
	{
        super.onChannelRequested( connAlias, sessionCookie, requestType, payload );
	}

	/***
	 * <P>Only the "ssh-userauth" service is accepted.</P>
	 */
	@Override
	public void onServiceRequest( String connAlias, String serviceDesc, boolean [] allow )
	{
		this.logInfo( connAlias, "Received request for service " + serviceDesc + "." );
		// Only ssh-userauth, ignoring case, is allowed; every other service is refused.
		if ( serviceDesc.equalsIgnoreCase( "ssh-userauth" ) )
			allow[0] = true;
		else
			allow[0] = false;
	}

    /**
     * Each info event reaches the listener twice: as an info event and as a log entry at level 1
     * with type "Info".
     */
    public void logInfo( String connectionId, String eventDesc )
    {
	  this.fireInfo( connectionId, eventDesc );
	  this.fireLog( connectionId, 1, eventDesc, "Info" );
    }

	@Override
	public void fireInfo( String connectionId, String msg )
	{
		if ( this.listener != null )
	    	this.listener.onInfo( connectionId, msg );
	}

	@Override
	public void fireLog( String connectionId, int exceptionCode, String exceptionMsg, String eColor )
	{
		if ( this.listener != null )
	    	this.listener.onLog( connectionId, exceptionCode, exceptionMsg, eColor );
	}

	@Override
	public void onConnected( String connAlias, ConnectionInfo connInfo )
	{
		super.onConnected( connAlias, connInfo );
		// Both session flags are set to false after the base connect handling.
		this.setSessionFlags( false, false );
	}

	@Override
	public void onSessionRequest( String connAlias, int sessionCookie, String subsystem, int [] ibit, String [] obit, String [] ebit, String [] c_l )
	{
		// The base class handles the request first, and the listener then receives the same output
		// arrays.
		super.onSessionRequest( connAlias, sessionCookie, subsystem, ibit, obit, ebit, c_l );
		if ( this.listener != null )
			this.listener.onSessionRequest( connAlias, sessionCookie, subsystem, ibit, obit, ebit, c_l );
	}

	@Override
	protected void onSessionEvent( String connAlias, int sessionCookie, String subsystem )
	{
		super.onSessionEvent( connAlias, sessionCookie, subsystem );
		if ( this.listener != null )
	    	this.listener.onSessionEvent( connAlias, sessionCookie, subsystem );
	}

	//  ===================     Sftp Functions ========================

	public void fireDirList( String connAlias, String id, String path, int flags, String[] names, int[] sftpErrCode )
	{
		if ( this.listener != null )
	    	this.listener.onDirList( connAlias, id, path, flags, names, sftpErrCode );
	}

	public void fireRemoveDirectory( String connAlias, String id, String path, boolean flag, int[] sftpErrCode )
	{
		if ( this.listener != null )
	    	this.listener.onRemoveDirectory( connAlias, id, path, flag, sftpErrCode );
	}

	public void fireRename( String connAlias, String id, String path, String newPath, int[] sftpErrCode )
	{
		if ( this.listener != null )
	    	this.listener.onRename( connAlias, id, path, newPath, sftpErrCode );
	}

	public void fireOpenFile( String connAlias, String id, String path, int flags, FileAttributes fileAttributes, int[] sftpErrCode )
    {
      if ( this.listener != null )
      {
      	// Each attribute is placed in a one-element array so the listener can replace it in place.
      	int [] status = new int [] { fileAttributes.getStatus() };
    	long [] accessDate = new long [] { fileAttributes.getAccessDate() };
    	String [] eol = new String [] { fileAttributes.getEol() };
    	String [] group = new String [] { fileAttributes.getGroup() };
    	int [] mode = new int [] { fileAttributes.getMode() };
    	long [] modTime = new long [] { fileAttributes.getModTime() };
    	long [] size = new long [] { fileAttributes.getSize() };
    	long [] attribByte = new long [] { fileAttributes.getAttribByte() };
    	int [] userID = new int [] { fileAttributes.getUserId() };
    	int [] grpID = new int [] { fileAttributes.getGroupId() };
      	// Extensions travel as one string, converted by SftpUtils in both directions.
      	String [] ff = new String [] { SftpUtils.getExtensions( fileAttributes ) };
      	this.listener.onOpenFile( connAlias, id, path, flags, status, accessDate, eol, group, mode, modTime, size, attribByte, userID, grpID, ff, sftpErrCode );
      	// Take back the attributes the listener may have changed.
      	if ( sftpErrCode[0] == 0 )
      	{
      		// Values are copied back only when the listener left sftpErrCode[0] at 0; on any
      		// nonzero code the attributes keep their values from before the call.
      		fileAttributes.setStatus( status[0] );
      		fileAttributes.setAccessDate( accessDate[0] );
      		fileAttributes.setEol( eol[0] );
      		fileAttributes.setGroup( group[0] );
      		fileAttributes.setMode( mode[0] );
      		fileAttributes.setModTime( modTime[0] );
      		fileAttributes.setSize( size[0] );
      		fileAttributes.setAttribByte( attribByte[0] );
      		fileAttributes.setUserId( userID[0] );
      		fileAttributes.setGroupId( grpID[0] );
      		SftpUtils.setExtensions( fileAttributes, ff[0] );
      	}
      }
    }

	public void fireSetAttributes( String connAlias, String id, String openID, FileAttributes fileAttributes,
			             boolean attributesSet, int [] sftpErrCode )
	{
		// Unlike fireOpenFile, attributes are passed by value, so the listener cannot change them
		// through this call; only sftpErrCode carries a result back.
		if ( this.listener != null )
			this.listener.onSetAttributes( connAlias, id, openID, fileAttributes.getStatus(), fileAttributes.getAccessDate(), fileAttributes.getEol(),
			                 fileAttributes.getGroup(), fileAttributes.getMode(), fileAttributes.getModTime(), fileAttributes.getSize(),
			                 fileAttributes.getAttribByte(), fileAttributes.getUserId(), fileAttributes.getGroupId(), SftpUtils.getExtensions( fileAttributes ),
			                 attributesSet, sftpErrCode );
	}

	public void fireRemoveFile( String connAlias, String id, String path, boolean flag, int[] sftpErrCode )
	{
		if ( this.listener != null )
	    	this.listener.onRemoveFile( connAlias, id, path, flag, sftpErrCode );
	}

	public void fireCreateDirectory( String connAlias, String id, String directory, FileAttributes fileAttributes,
			            boolean error, int [] sftpErrCode )
	{
		// Attributes again go by value, so only sftpErrCode[0] can report a result to the caller.
		if ( this.listener != null )
	    	this.listener.onCreateDirectory( connAlias, id, directory, fileAttributes.getStatus(), fileAttributes.getAccessDate(), fileAttributes.getEol(),
	    			             fileAttributes.getGroup(), fileAttributes.getMode(), fileAttributes.getModTime(), fileAttributes.getSize(),
	    			             fileAttributes.getAttribByte(), fileAttributes.getUserId(), fileAttributes.getGroupId(), SftpUtils.getExtensions( fileAttributes ),
	    			             error, sftpErrCode );
	}

	public void fireGetAttributes( String connAlias, String id, String path, int flags, int mode, FileAttributes fileAttributes,
			            String[] handle, boolean flag, int [] sftpErrCode )
	{
		// handle is an array, so the listener can return a value through handle[0]; the attributes
		// themselves go by value.
		if ( this.listener != null )
	    	this.listener.onGetAttributes( connAlias, id, path, flags, mode, fileAttributes.getStatus(), fileAttributes.getAccessDate(),
	    			             fileAttributes.getEol(), fileAttributes.getGroup(), fileAttributes.getMode(), fileAttributes.getModTime(),
	    			             fileAttributes.getSize(), fileAttributes.getAttribByte(), fileAttributes.getUserId(), fileAttributes.getGroupId(),
	    			             SftpUtils.getExtensions( fileAttributes ), handle, flag, sftpErrCode );
	}

	public void fireReadFile( String connAlias, String userCookie, String openID, long position, int length,
			            int [] sftpErrCode )
	{
		// The listener reports its result through sftpErrCode[0].
		if ( this.listener != null )
	    	this.listener.onReadFile( connAlias, userCookie, openID, position, length, sftpErrCode );
	}

	public void fireWriteFile( String connAlias, String id, String openID, long position, boolean free,
			            int [] sftpErrCode )
	{
		if ( this.listener != null )
	    	this.listener.onWriteFile( connAlias, id, openID, position, free, sftpErrCode );
	}

	public void fireCloseFile( String connAlias, String connCookie, String path, String name, int direction,
			            boolean flag, int [] sftpErrCode )
	{
		if ( this.listener != null )
			this.listener.onCloseFile( connAlias, connCookie, path, name, direction, flag, sftpErrCode );
	}

	public void fireResolvePath( String connAlias, String id, String path, boolean direction, int [] sftpErrCode )
	{
		// As with the other fire methods, nothing is called and sftpErrCode keeps its incoming
		// value when no listener is set.
		if ( this.listener != null )
	    	this.listener.onResolvePath( connAlias, id, path, direction, sftpErrCode );
	}
}
