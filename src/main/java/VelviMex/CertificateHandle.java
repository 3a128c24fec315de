/*
 * Holds the details of one selected certificate or public key in package-visible fields that are
 * filled through setters; only the encoding has a getter, so code in the package reads the other
 * details straight from the fields.
 */
package VelviMex;

import java.util.Vector;

/**
 * The selected certificate (or public key) and its details.
 */
public class CertificateHandle
{
  /**
   * Fields start as an empty array, empty strings, zero, false or an empty Vector, so a detail
   * never set reads as empty; key is the exception and stays null until setKey.
   */
  byte[] encoded = EmptyBytes.EMPTY;
  String keyAlgorithm = "", thumbprintMD5 = "", thumbprintSHA1 = "", thumbprintSHA256 = "";
  String validFrom = "", validTo = "", issuer = "", issuerRfc = "", subject = "", subjectRfc = "";
  String serialNumber = "", signatureAlgorithm = "", alias = "", version = "", label = "";
  int keySize = 0;
  boolean generated = false;
  Vector altNames = new Vector();
  KeyParameters key = null;

  public CertificateHandle()
  {
  }

  public byte[] getEncoded() { return encoded; }
  public void setEncoded(byte[] value) { encoded = value; }
  public void setKeyAlgorithm(String value) { keyAlgorithm = value; }
  public void setThumbprintMD5(String value) { thumbprintMD5 = value; }
  public void setThumbprintSHA1(String value) { thumbprintSHA1 = value; }
  public void setThumbprintSHA256(String value) { thumbprintSHA256 = value; }
  public void setKey(KeyParameters value) { key = value; }
  public void setValidFrom(String value) { validFrom = value; }
  public void setValidTo(String value) { validTo = value; }
  /**
   * Keeps the given Vector itself rather than a copy, so later changes to that Vector show up
   * here.
   */
  public void setAltNames(Vector value) { altNames = value; }
  public void setIssuer(String value) { issuer = value; }
  public void setIssuerRfc(String value) { issuerRfc = value; }
  public void setSubject(String value) { subject = value; }
  public void setKeySize(int value) { keySize = value; }
  public void setSerialNumber(String value) { serialNumber = value; }
  public void setSignatureAlgorithm(String value) { signatureAlgorithm = value; }
  public void setAlias(String value) { alias = value; }
  public void setSubjectRfc(String value) { subjectRfc = value; }
  public void setVersion(String value) { version = value; }
  public void setLabel(String value) { label = value; }
  public void setGenerated(boolean value) { generated = value; }
}
