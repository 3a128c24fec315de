/*
 * Drives KeyStoreConfig through setCredentials and commit. It checks the exported certificate
 * bytes, the single status event sent to the listener, how store type names are read back and
 * refused, and that a wrong password comes out of commit as a WrappedRuntimeException with code
 * 280.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class ComponentConfigTest
{
  @Test
  public void keyStoreConfigExportsTheSelectedCertificate() throws Exception
  {
    File pfx = CryptoTestKeys.pkcs12("secret1", "CN=First", "CN=Second");
    final Vector<String> events = new Vector<String>();
    KeyStoreConfig config = new KeyStoreConfig(new KeyStoreListener()
    {
      public void statusChanged(int eventId, String text) { events.add(text); }
      public void progressChanged(long bytesComplete, int percent) { }
    });
    // Store type 2 takes a file path. Selecting "CN=Second" should export key1's certificate.
    config.setCredentials(2, pfx.getPath(), "secret1", "CN=Second");
    config.commit();
    assertArrayEquals(CryptoTestKeys.load(pfx, "secret1").getCertificate("key1").getEncoded(), config.getKeyBytes());
    // The commit sends exactly one status event.
    assertEquals(1, events.size());

    config.setStoreType("pfxblob");
    // A store type set by name reads back as its number in text.
    assertEquals("3", config.readValue("StoreType"));
    try
    {
      // An unknown type name is refused at once, as a WrappedRuntimeException around an
      // InvalidArgumentException.
      config.setStoreType("ZIPFILE");
      fail();
    }
    catch (WrappedRuntimeException e)
    {
      assertTrue(e.getCause() instanceof InvalidArgumentException);
    }
    config.setCredentials(2, pfx.getPath(), "wrong-password", "CN=Second");
    try
    {
      // The wrong password is only detected when commit opens the store.
      config.commit();
      fail();
    }
    catch (WrappedRuntimeException e)
    {
      assertEquals(280, ((InvalidArgumentException)e.getCause()).getCode());
    }
  }
}
