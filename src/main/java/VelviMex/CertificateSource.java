/*
 * load takes a store type, the store bytes and a source name. The select methods return a
 * CertificateHandle found by thumbprint, by issuer and serial number, or by subject. The remaining
 * methods give keys, PEM text, passwords and chains by subject or alias, and hand each certificate
 * to a CertificateVisitor.
 */
package VelviMex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * A loaded certificate/key store: selection of a certificate and access to its keys and chain.
 */
public interface CertificateSource
{
  void load(int storeType, byte[] storeData, String sourceName);
  Hashtable getAttributes();
  CertificateHandle selectByThumbprint(String thumbprint);
  CertificateHandle selectByIssuerAndSerial(String issuer, String serialNumber);
  CertificateHandle selectBySubject(String subject, byte[] certificate);
  PrivateKey getPrivateKey(String subject);
  PublicKey getPublicKey(String subject, byte[] caData);
  String getPublicKeyPem(String subject, byte[] caData);
  String getPrivateKeyPem(String alias);
  boolean hasPrivateKey(String alias);
  String getKeyPassword(String alias);
  int getKeyType();
  KeyStoreOptions[] getCertificateChain(String subject);
  void enumerateCertificates(CertificateVisitor visitor) throws Exception;
  Certificate[] getJavaCertificateChain(String subject);
  X509Certificate getX509Certificate();
  void setX509Certificate(X509Certificate certificate);
}
