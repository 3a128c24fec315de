/*
 * Implements the program's file-system interface for HTTP URLs, supporting only whole-body reads;
 * every other operation throws an IOException or does nothing. openRead builds a fresh HTTP client
 * with this object as its event listener, issues a GET, and lets onTransfer append each received
 * data block to the shared buffer field. After get returns, the bytes are wrapped in an in-memory
 * stream and the field is cleared, so transfer events outside an openRead call are dropped.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 ** Read-only file access over HTTP; only reading a URL is supported.
 **/

class HttpFileSystem implements FileSystem, FileAccessListener {
    /**
     * A new client is created on each openRead call, so no settings carry over between reads.
     */
    private HttpClient httpClient;
    /**
     * Non-null only while openRead is collecting a response; onTransfer writes into it.
     */
    private ByteArrayOutputStream buffer;

    @Override
    public String resolvePath(String uriPath) throws IOException {
      URI baseUrl;
      baseUrl     = URI.create(uriPath);
      return baseUrl.getPath();
    }

    @Override
    public long getLastModified(String upath) throws IOException {
        throw new IOException("getLastModified() not supported for HTTP access");
    }

    @Override
    public InputStream openRead(String downloadUrl, String cardName, boolean jpa_enabled) throws IOException {
      try {
        httpClient = new HttpClient(this);
        httpClient.config("useragent=Acme Agent");
        httpClient.setFollowRedirects(1);
        String baseURL = downloadUrl;
        String useProp = httpClient.config("UseManagedSecurityAPI");
        if(!"TRUE".equalsIgnoreCase(useProp)) {
          // The SSL provider is switched unless the UseManagedSecurityAPI setting reads TRUE,
          // ignoring case; a null setting also switches it.
          httpClient.setSslProvider(1);
        }
        // Must be set before get, because onTransfer discards data while the field is null.
        buffer = new ByteArrayOutputStream();
        // The response body is collected by onTransfer.
        httpClient.get(baseURL);
        // get must have delivered the whole body through onTransfer by the time it returns;
        // toByteArray copies, so the buffer can then be dropped.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
        buffer.close();
        // Clearing the field turns later transfer events into no-ops through the null check in
        // onTransfer.
        buffer     = null;
        return inputStream;
      }
      catch (WrappedRuntimeException e) {
        throw new IOException(e.getMessage());
      }
    }

    @Override
    public OutputStream openWrite(String fname, String cardName,boolean append) throws IOException {
        throw new IOException("openWrite() not supported for HTTP access");
    }

    @Override
    public void delete(String fname) {
    }

    @Override
    public void onServerAuthentication(byte[] cert,
                        String subject, String issuer, String status,
                        boolean[] accept) {
      // The certificate keeps the verdict of the client's own validation.
   }

    @Override
    public void onConnected(int statusCode, String description) {}

    @Override
    public void onConnectionStatus(String httpVersion, int statusCode, String description) {
    }

    @Override
    public void onDisconnected(int statusCode, String description) {}

    @Override
    public void onEndTransfer(int direction) {

    }

    @Override
    public void onError(int errorCode, String description) {}


  @Override
  public void onHeader(String name, String value) {
  }

  @Override
  public void onLog(int level, String message, String type) {
  }

    @Override
    public void onRedirect(String location, boolean[] accept) {
    }


    @Override
    public void onSetCookie(String name, String value,
                                               String expires, String domain,
                                               String path, boolean secure) {
    }

  @Override
  public void onStartTransfer(int direction) {

  }

  @Override
  public void onStatus(String httpVersion, int statusCode, String description) {

  }

  @Override
  public void onTransfer(int direction, long bytesTransferred,
                           int percentDone, byte[] data) {
      // Appends each data block in arrival order; the byte count and percentage arguments are not
      // used.
      if (buffer != null) {
        try{buffer.write(data);} catch (IOException e) {}
      }
    }

    @Override
    public FileEntry[ ] listDir(String uri,
                               String cardName,String syncRemove)
                    throws IOException, ProtocolException {
        throw new IOException("listDir() not supported for HTTP access");
    }

    @Override
    public boolean exists(String uri, String cardName) throws IOException, ProtocolException {
        throw new IOException("exists() not supported for HTTP access");
    }

    @Override
    public String fileOrDir(String uri, String cardName) throws IOException, ProtocolException {
        throw new IOException("fileordir() not supported for HTTP access");
    }

    @Override
    public String getParentDirName(String uri) throws IOException, ProtocolException {
          throw new IOException("getParentDirName() not supported for HTTP access");
    }
}
