/*
 * Holds DSA parameters p, q and g with a private value x and a public value y, and turns them into
 * KeyFactory keys. The public value is derived from the private one when absent. Key size is the
 * bit length of p.
 */
package VelviMex;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyData extends AsymmetricKeyData
{
  public BigInteger privateKeyValue = null;
  public BigInteger primeP = null;
  public BigInteger subprimeQ = null;
  public BigInteger generatorG = null;
  public BigInteger publicKeyValue = null;
  
  public DsaKeyData()
  {
	this.keyType = 2;
  }

  /**
   * Builds the public and private keys from the DSA values; the public value is derived
   * from the private one when it is missing.
   */
  public void buildKeyPair(String provider)
  {
    if ( (this.primeP == null) || (this.subprimeQ == null) || (this.generatorG == null) )
      throw new InvalidArgumentException(280, "DSA key data is missing one or more parameters.");
	  
    if ( (this.publicKeyValue == null) && (this.privateKeyValue == null) )
      throw new InvalidArgumentException(280, "DSA key data contained no public or private values.");
	  
    if (this.publicKeyValue == null)
    {
      // The public value is y = g^x mod p; for example p=23, g=5, x=6 gives 15625 mod 23 = 8.
      this.publicKeyValue = this.generatorG.modPow(this.privateKeyValue, this.primeP);
    }
	
    try {
      KeyFactory keyFactory = getKeyFactory("DSA", provider);
	  if (this.publicKeyValue != null)
	  {
        this.publicKey = keyFactory.generatePublic(new DSAPublicKeySpec(this.publicKeyValue, this.primeP, this.subprimeQ, this.generatorG));
	  }
      if (this.privateKeyValue != null)
	  {
        this.privateKey = keyFactory.generatePrivate(new DSAPrivateKeySpec(this.privateKeyValue, this.primeP, this.subprimeQ, this.generatorG));
	  }
    } catch (Exception e) {
      // Any failure, including a bad provider or key specification, is reported as this single
      // error.
      throw new InvalidArgumentException(280, "Could not validate DSA key data.");
    }
  }
  
  @Override
  public int getKeySize()
  {
    // Bit length of p, for example 2048 for a 2048-bit prime; 0 when p is unset.
    return (this.primeP != null) ? this.primeP.bitLength() : 0;
  }
}
