/*
 * Wraps a TlsEngine for client use, with this object registered as the engine's listener. The
 * constructor applies a default set of protocol options. The setters pass single options through,
 * and the write and flush methods pass data through. Engine errors in each setter, getProperty,
 * write and flush method are rethrown as HttpException, while errors during construction are
 * caught and skip the remaining defaults. Engine callbacks arrive through the TlsListener methods
 * and go to the optional TlsEventHandler; they are dropped when none was given.
 */
package VelviMex;

public class TlsClientConfig
  implements TlsListener
{
  /**
   * Created in the constructor and shared by every wrapper method.
   */
  private TlsEngine engine = null;
  private TlsEventHandler listener = null;
  
  public TlsClientConfig()
  {
    this(null);
  }
  
  public TlsClientConfig(TlsEventHandler listener)
  {
    this(listener, null);
  }
  
  public TlsClientConfig(TlsEventHandler listener, Object owner)
  {
    this.listener = listener;
    try
    {
      // The owner defaults to this config when none is given.
      engine = new TlsEngine(this, owner == null ? this : owner);
      // The configuring flag is set while the defaults are applied and cleared afterwards, even
      // when one of the defaults threw.
      engine.configuring = true;
      
      engine.setStrictMode(false);
      engine.setSecureRenegotiation(true);
      engine.setCheckRevocation(false);
      
      // This host name is the default until setHostName replaces it.
      engine.setHostName("*");
      engine.setMaxVersion(65535);
      // Every option list here is a comma-separated string of names.
      String sighash = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
      
      engine.setSignatureAlgorithms(sighash);
      engine.setEllipticCurves("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1");
      engine.setKeyShareGroups("ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072");
      engine.setSignatureSchemes("rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512");
      
      engine.setSupportedGroups("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192");
    }
    catch (InvalidArgumentException ex) {}
    engine.configuring = false;
  }
  
  public void setSecureRenegotiation(boolean reqSecureReneg)
  {
    try
    {
      engine.setSecureRenegotiation(reqSecureReneg);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  public void setCheckRevocation(boolean checkCertStatus)
  {
    try
    {
      engine.setCheckRevocation(checkCertStatus);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  /**
   * Bundles the four arguments into KeyStoreOptions and installs them as the engine's key store.
   */
  public void sendAlert(int allowedTypes, String certAuthFile, String clientKeyStoreName, String storePassword)
  {
    try
    {
      KeyStoreOptions kso = new KeyStoreOptions(allowedTypes, certAuthFile, clientKeyStoreName, storePassword);
      
      engine.setKeyStore(kso);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  public void setHostName(String hostName)
  {
    try
    {
      engine.setHostName(hostName);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  public void setMaxVersion(int maxVersion)
  {
    try
    {
      engine.setMaxVersion(maxVersion);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  /**
   * Returns whatever the engine reports for the name; a name the engine rejects surfaces as
   * HttpException.
   */
  public String getProperty(String propertyName)
  {
    try
    {
      return engine.getProperty(propertyName);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  /**
   * Unlike writeAppData, this passes a timeout; both forward offset and length unchanged.
   */
  public void writeData(byte[] buf, int offset, int len, int timeout)
  {
    try
    {
      engine.writeData(buf, offset, len, timeout);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  public void writeAppData(byte[] b, int off, int len)
  {
    try
    {
      engine.writeAppData(b, off, len);
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  public void flush()
  {
    try
    {
      engine.flush();
    }
    catch (InvalidArgumentException ex)
    {
      throw new HttpException(ex);
    }
  }
  
  @Override
  public void onSend(byte[] data, int start, int length)
  {
    if (listener != null) {
      // The same slice bounds are forwarded, so the handler must respect start and length.
      listener.send(data, start, length);
    }
  }
  
  @Override
  public void onAlert(int alertLevel, String alertDescription)
  {
    if (listener != null) {
      listener.alert(alertLevel, alertDescription);
    }
  }
  
  @Override
  public void onServerCertificate(byte[] data, String issuerId, String subject, String chain, boolean[] eventCode)
  {
    if (listener != null) {
      // The eventCode array is passed by reference, so values the handler stores in it are visible
      // to the engine afterwards.
      listener.verifyServerCertificate(data, issuerId, subject, chain, eventCode);
    }
  }
  
  @Override
  public void onConnected()
  {
    if (listener != null) {
      listener.connected();
    }
  }
  
  @Override
  public void onReceive(byte[] data, int start, int length)
  {
    if (listener != null) {
      listener.receive(data, start, length);
    }
  }
  
  @Override
  public void onDisconnected()
  {
    if (listener != null) {
      listener.disconnected();
    }
  }
  
  @Override
  public void onClientCertificate(byte[] data, String alertName, String alertDescription, String alertDescriptionId, boolean[] eventCode)
  {
    if (listener != null) {
      // As with server certificates, eventCode is shared with the handler, so its writes reach the
      // engine.
      listener.verifyClientCertificate(data, alertName, alertDescription, alertDescriptionId, eventCode);
    }
  }
  
  @Override
  public void onMessage(String serialnumber)
  {
    if (listener != null) {
      listener.message(serialnumber);
    }
  }
}
