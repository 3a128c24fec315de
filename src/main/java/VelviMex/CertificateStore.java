package VelviMex;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Module to manage certificate storage.
 */
public class CertificateStore extends EmptyBytes implements CertificateSource
{
	/**
	 * Constructor
	 */
	protected CertificateStore()
	{
		// The store is populated only through load.
		super(new Object());
	}

	/**
	 * Loads a certificate store from the given data.
	 */
	@Override
	public void load(int storeType, byte[] storeData, String sourceName)
	{
		this.sourceName = sourceName;
		this.storeType = storeType;
		// The raw input is kept as a copy; the parsed content comes from storeData.
		keyData = ByteUtils.copy(storeData);
		loadStore(storeType, storeData);
	}

	public void reset()
	{
	}

	/**
	 * Sets the password of the store; load reads the store and its key with it.
	 */
	public void setPassword(String password)
	{
		this.password = password == null ? "" : password;
	}

	/**
	 * Unpacks the store object.
	 */
	private void loadStore(int storeType, byte[] storeData)
	{
		// PKCS#11 store types are not supported
		if (storeType == 20 || storeType == 23)
		{
			throw new InvalidArgumentException(702, "PKCS#11 store type is not supported in Java");
		}

		// Decode the text-encoded store types first
		if (storeType == 6 || storeType == 8 ||
			storeType == 13 || storeType == 14 ||
			storeType == 16 || storeType == 18 ||
			storeType == 21)
		{
			storeData = CertUtils.decode(ByteUtils.toText(storeData));
		}

		// Empty input, including text that decodes to nothing, leaves the store empty without
		// error.
		if (storeData == null || storeData.length == 0) return;

		// Read all certificates in the store
		String errorMessage = "";
		try
		{
			parsedStore = new StoreReader(password);
			parsedStore.load(storeData, CertUtils.toStoreFormat(storeType), sourceName);

			// A store without a key entry is reported as invalid; the reader's last error is kept
			// so the catch block can map known causes.
			if (parsedStore.getKeyEntry() == null)
			{
				errorMessage = parsedStore.getLastError();
				throw new InvalidArgumentException("Invalid certificate data");
			}
			Vector certs = parsedStore.getCertificates();
			for(int i = 0; i < certs.size(); i++) {
				ContentInfoWrapper certItem = (ContentInfoWrapper) certs.get(i);
				CertificateEntry item = new CertificateEntry();
				item.certificate = certItem.contentInfo;
				item.subject = getSubjectName(certItem.contentInfo);
				certificates.add(item);
			}

			if (parsedStore.getKeyEntry() != null)
			{
				keyEntry = CertUtils.loadKeyPair(parsedStore.getKeyEntry(), password);
				attributes = parsedStore.getKeyEntry().attributes;
				// For a public-key-only store the raw public key bytes are kept; if empty they are
				// rebuilt from the PEM form by stripping its header and footer lines and decoding
				// the base64 body.
				if (!parsedStore.getKeyEntry().hasPrivateKey() && parsedStore.isPublicKeyOnly()) {
					publicKeyData = parsedStore.getKeyEntry().getPublicKeyBytes();
					if (publicKeyData.length == 0)
						publicKeyData = ByteUtils.fromBase64(CertUtils.toPublicKeyPem(parsedStore.getKeyEntry()).replace("-----BEGIN PUBLIC KEY-----\r\n", "").replace("-----END PUBLIC KEY-----\r\n", ""));
				}
			}
		}
		catch(InvalidArgumentException aex)
		{
			// Known reader errors map to specific codes: 280 for a wrong password, 9999 for the
			// PPK v3 restriction; any other existing 9999 passes through and everything else
			// becomes 271.
			if (errorMessage.contains("Error decoding key: The specified password is not correct."))
				throw new InvalidArgumentException(280, "Error decoding key: The specified password is not correct.");
			if (errorMessage.contains("Cannot open certificate store: PPK version 3 is not supported in FIPS compliance mode."))
				throw new InvalidArgumentException(9999, "Cannot open certificate store: PPK version 3 is not supported in FIPS compliance mode.");
			if (aex.getCode() == 9999)
				throw aex;
			String errorMsg = "The certificate store could not be opened: " + InvalidArgumentException.describe(aex);
			throw new InvalidArgumentException(271, errorMsg);
		}

		// If there were no certificates in the store
		// but the store has a key, we create a self signed certificate to use in the list
		if (certificates.size() == 0 && keyEntry != null && keyEntry.getPrivateKey() != null)
		{
			CertificateEntry certItem = new CertificateEntry();
			certItem.certificate = createSelfSignedCert(keyEntry);
			ByteUtils.digest(encodeCertificate(certItem.certificate));
			certItem.subject = getSubjectName(certItem.certificate);
			certItem.generated = true;
			certificates.add(certItem);
		}
	}

	/**
	 * Creates a self-signed certificate from the specified keydata
	 */
	private static CertificateChoice createSelfSignedCert(KeyPairInfo keyData)
	{
		CertificateChoice cert = new CertificateChoice();
		SigningKey key = new SigningKey();
		CertUtils.importKey(key, keyData);
		try
		{
			// The subject gets a random suffix; the certificate uses serial 1 and a 365-day
			// validity, digested with SHA1 only in legacy digest mode.
			String name = "CN=pem_key_" + ByteUtils.randomId();
			cert.sequenceChoice = CertUtils.createSelfSigned(key, name, 1, 0, 365, null, null, CryptoSettings.useLegacyDigest() ? "SHA1" : "SHA256");
		}
		catch(CryptoException ex)
		{
			throw new InvalidArgumentException(ex);
		}
		return cert;
	}

	/**
	 * Gets the store attributes.
	 */
	@Override
	public Hashtable getAttributes()
	{
		return attributes;
	}

	/**
	 * Returns a handle to a specified certificate stored by its thumbprint.
	 */
	@Override
	public CertificateHandle selectByThumbprint(String thumbprint)
	{
		return this.selectCertificate("", "", "", null, thumbprint);
	}

	/**
	 * Returns a handle to a specified certificate stored by its issuer and serial number.
	 */
	@Override
	public CertificateHandle selectByIssuerAndSerial(String issuer, String serialNumber)
	{
		return this.selectCertificate(issuer, serialNumber, "", null, null);
	}

	/**
	 * Returns a handle to a specified certificate stored by subject name.
	 */
	@Override
	public CertificateHandle selectBySubject(String subject, byte[] certificate)
	{
		return this.selectCertificate("", "", subject, certificate, null);
	}

	/**
	 * Selects a certificate handle matching the thumbprint, the issuer and serial number, or the subject passed.
	 */
	protected CertificateHandle selectCertificate(String issuer, String serialNumber, String subject, byte[] certificate, String thumbprint)
	{
		CertificateEntry cert = null;
		// Lowercased so comparison matches lowercase thumbprint strings.
		if (thumbprint != null)
			thumbprint = thumbprint.toLowerCase();

		for (int i = 0; i < certificates.size(); i++)
		{
			CertificateEntry item = (CertificateEntry) certificates.get(i);

			// Choose the certificate based on the thumbprint
			if (thumbprint != null && thumbprint.length() > 0)
			{
				String hash = "";
				// The hash is picked by hex length: 32 is MD5, 40 SHA-1, 64 SHA-256; any other
				// length throws 272.
				if (thumbprint.length() == 32)
				{
					hash = item.getThumbprintMD5();
				}
				else if (thumbprint.length() == 40)
				{
					hash = item.getThumbprintSHA1();
				}
				else if (thumbprint.length() == 64)
				{
					hash = item.getThumbprintSHA256();
				}
				else
				{
					throw new InvalidArgumentException(272, "Unsupported thumbprint hash algorithm.");
				}

				if (hash.equals(thumbprint))
				{
					cert = item;
					break;
				}
			}
			// Choose the certificate based on the issuer and serial number
			else if (issuer.length() > 0 && serialNumber.length() > 0)
			{
				String issuerItem = getIssuerName(item.certificate);
				String serialItem = getSerialNumber(item.certificate);
				// Issuer must match exactly; the serial is compared case-insensitively. The last
				// matching entry wins.
				if (issuerItem.equals(issuer) && serialItem.toUpperCase().equals(serialNumber.toUpperCase())) cert = item;
			}
			// Select the certificate based on the subject name or one of its aliases
			else
			{
				String name = getSubjectName(item.certificate);
				// "*" or a generated entry is taken at once. An exact or normalized name match
				// also stops the search; a substring match is only a fallback and may be
				// overridden by later entries.
				if (subject.equals("*") || item.generated) {
					cert = item;
					break;
				}
				else if (ByteUtils.textEquals(name, subject) || ByteUtils.textEquals(CertUtils.normalizeName(name), CertUtils.normalizeName(subject))) {
					// Normalized name match
					cert = item;
					break;
				}
				else if (cert == null && (name.toLowerCase().indexOf(subject.toLowerCase()) > -1 || CertUtils.normalizeName(name).toLowerCase().indexOf(CertUtils.normalizeName(subject.toLowerCase())) > -1))
					// Subject match
					cert = item;
				// A byte-identical certificate overrides any earlier pick on this pass.
				if (ByteUtils.bytesEqual(CertUtils.toDer(certificate), encodeCertificate(item.certificate)))
					// Certificate match
					cert = item;
			}
		}

		// Build the handle from the public key data or from the selected certificate
		CertificateHandle handle = new CertificateHandle();
		// Public-key-only stores build the handle from the key regardless of the selected
		// certificate; key types 1 to 4 map to RSA, DSA, ECC and EdDSA.
		if (publicKeyData != null && publicKeyData.length > 0)
		{
			handle.setEncoded(publicKeyData);
			if (keyEntry.getKeyType() == 1)
				handle.setKeyAlgorithm("RSA");
			else if (keyEntry.getKeyType() == 2)
				handle.setKeyAlgorithm("DSA");
			else if (keyEntry.getKeyType() == 3)
				handle.setKeyAlgorithm("ECC");
			else if (keyEntry.getKeyType() == 4)
				handle.setKeyAlgorithm("EdDSA");
			byte[] keyValue = CertUtils.decode(publicKeyData);
			handle.setThumbprintMD5(CertUtils.hash("MD5", keyValue));
			handle.setThumbprintSHA1(CertUtils.hash("SHA1", keyValue));
			handle.setThumbprintSHA256(CertUtils.hash("SHA256", keyValue));
			if (keyEntry != null) handle.setKey(keyEntry.getKeyParameters());
			// Validity for a key-only handle comes from the JWK-NotBefore and JWK-NotAfter
			// attributes, if present.
			if (TableUtils.hasKey(attributes, "JWK-NotBefore"))
				handle.setValidFrom((String)TableUtils.getValue(attributes, "JWK-NotBefore"));
			if (TableUtils.hasKey(attributes, "JWK-NotAfter"))
				handle.setValidTo((String)TableUtils.getValue(attributes, "JWK-NotAfter"));
		}
		else if (cert != null)
		{
			selectedAlias = getSubjectName(cert.certificate);
			if (parsedStore != null)
			{
				// Reloads the key and attributes for the alias, so later key calls reflect the
				// selected certificate.
				parsedStore.select(selectedAlias);
				keyEntry = CertUtils.loadKeyPair(parsedStore.getKeyEntry(), password);
				attributes = parsedStore.getKeyEntry().attributes;
			}
			byte[] certData = encodeCertificate(cert.certificate);
			handle.setEncoded(certData);
			handle.setValidFrom(getValidFrom(cert.certificate));
			handle.setValidTo(getValidTo(cert.certificate));
			handle.setAltNames(getAltNames(cert.certificate));
			handle.setIssuer(getIssuerName(cert.certificate));
			handle.setIssuerRfc(getIssuerNameRfc(cert.certificate));
			handle.setSubject(cert.subject);
			String keyAlgoName = getKeyAlgorithm(cert.certificate);
			handle.setKeyAlgorithm(keyAlgoName);
			handle.setKeySize(getKeySize(cert.certificate));
			handle.setSerialNumber(getSerialNumber(cert.certificate));
			handle.setSignatureAlgorithm(getSignatureAlgorithm(cert.certificate));
			handle.setAlias(selectedAlias);
			handle.setSubjectRfc(getSubjectNameRfc(cert.certificate));
			handle.setThumbprintMD5(CertUtils.hash("MD5", certData));
			handle.setThumbprintSHA1(CertUtils.hash("SHA1", certData));
			handle.setThumbprintSHA256(CertUtils.hash("SHA256", certData));
			handle.setVersion(getVersion(cert.certificate));
			handle.setLabel(cert.label);
			handle.setGenerated(cert.generated);
		}
		else
		{
			throw new InvalidArgumentException(272, "Cannot find specified certificate.");
		}

		// Remembered for getX509Certificate; it reflects only the most recent selection.
		certificateData = handle.getEncoded();
		return handle;
	}

	/**
	 * Gets the specified certificate bytes.
	 */
	protected byte[] encodeCertificate(CertificateChoice certificate)
	{
		return ByteUtils.copy(certificate.getEncoded());
	}

	/**
	 * Gets the certificate validation period start time.
	 */
	protected String getValidFrom(CertificateChoice certificate)
	{
		return CertUtils.parseTime(certificate.sequenceChoice.tbsCertificate.validity.notBefore.type, certificate.sequenceChoice.tbsCertificate.validity.notBefore.value).toLocalTime().format("dd-MMM-yyyy HH:mm:ss");
	}

	/**
	 * Gets the certificate validation period end time.
	 */
	protected String getValidTo(CertificateChoice certificate)
	{
		return CertUtils.parseTime(certificate.sequenceChoice.tbsCertificate.validity.notAfter.type, certificate.sequenceChoice.tbsCertificate.validity.notAfter.value).toLocalTime().format("dd-MMM-yyyy HH:mm:ss");
	}

	/**
	 * Gets the alternate names linked to this certificate.
	 */
	protected Vector getAltNames(CertificateChoice certificate)
	{
		if (certificate.sequenceChoice.tbsCertificate.extensions.present)
		{
			AsnSequence seq = new AsnSequence();
			seq.decode(certificate.sequenceChoice.tbsCertificate.extensions.content);
			return CertUtils.getAltNames(seq);
		}
		return new Vector();
	}

	/**
	 * Returns the DN of the CA what signed this certificate.
	 */
	protected String getIssuerName(CertificateChoice certificate)
	{
		return CertUtils.formatName(certificate.sequenceChoice.tbsCertificate.issuer.name);
	}

	/**
	 * Returns the RFC 1779 DN of the CA what signed this certificate.
	 */
	protected String getIssuerNameRfc(CertificateChoice certificate)
	{
		return CertUtils.formatNameRfc(certificate.sequenceChoice.tbsCertificate.issuer.name, true);
	}

	/**
	 * Gets the name/OID of the certificate key algorithm.
	 */
	protected static String getKeyAlgorithmName(CertificateChoice certificate)
	{
		return CertUtils.describeKeyAlgorithm(certificate.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}

	/**
	 * Gets the name/OID of the certificate key algorithm.
	 */
	protected String getKeyAlgorithm(CertificateChoice certificate)
	{
		return CertUtils.getKeyAlgorithm(certificate.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}

	/**
	 * Gets the size of the certificate key.
	 */
	protected int getKeySize(CertificateChoice certificate)
	{
		return CertUtils.getKeySize(certificate.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}

	/**
	 * Gets the certificate serial number.
	 */
	protected String getSerialNumber(CertificateChoice certificate)
	{
		byte[] serial = certificate.sequenceChoice.tbsCertificate.serialNumber.bytes;
		// Pads with leading zeros to two hex digits per serial byte; bytes 00 0A give "A", padded
		// to "000A".
		String result = new BigInteger(1, serial).toString(16).toUpperCase();
		for(int i = result.length(); i < serial.length * 2; i++)
		{
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Gets the name/OID of the digital signature algorithm.
	 */
	protected String getSignatureAlgorithm(CertificateChoice certificate)
	{
		return CertUtils.getAlgorithmName(certificate.sequenceChoice.signatureAlgorithm.algorithm.oid);
	}

	/**
	 * Gets the name of the certificate subject.
	 */
	protected static String getSubjectName(CertificateChoice certificate) {
		return CertUtils.formatName(certificate.sequenceChoice.tbsCertificate.subject.name);
	}

	/**
	 * Gets the RFC 1779 name of the certificate subject.
	 */
	protected static String getSubjectNameRfc(CertificateChoice certificate) {
		return CertUtils.formatNameRfc(certificate.sequenceChoice.tbsCertificate.subject.name, true);
	}

	/**
	 * Gets the version of the certificate.
	 */
	protected String getVersion(CertificateChoice certificate) {
		String result = "";
		// The version field is zero-based: 0 is V1, 2 is V3; other values give "".
		switch (((AsnInteger)certificate.sequenceChoice.tbsCertificate.version.value).value)
		{
			case 0:
				result = "V1";
				break;

			case 1:
				result = "V2";
				break;

			case 2:
				result = "V3";
				break;
		}
		return result;
	}

	/**
	 * Gets the private key of the store.
	 */
	@Override
	public PrivateKey getPrivateKey(String subject)
	{
		if (keyEntry != null) return keyEntry.getPrivateKey();
		return null;
	}

	/**
	 * Gets the public key associated with the certificate with the specified subject name.
	 */
	@Override
	public PublicKey getPublicKey(String subject, byte[] cadata)
	{
		CertificateEntry cert = null;

		// When a key is loaded its public key is returned and subject and cadata are not
		// consulted.
		if (keyEntry != null) return keyEntry.getPublicKey();

		// Select the certificate
		for (int i = 0; i < certificates.size(); i++)
		{
			CertificateEntry item = (CertificateEntry)certificates.get(i);
			// "*" and exact subject matches take the latest matching entry; a substring match
			// applies only while nothing is chosen; a byte match with cadata wins.
			if (subject.equals("*"))
			{
				cert = item;
			}
			else if (getSubjectName(item.certificate).equals(subject))
			{
				cert = item;
			}
			else if (cert == null && getSubjectName(item.certificate).indexOf(subject) > -1)
			{
				cert = item;
			}
			if (ByteUtils.bytesEqual(CertUtils.toDer(cadata), encodeCertificate(item.certificate)))
				// Certificate match
				cert = item;
		}

		if (cert == null) return null;
		return extractPublicKey(cert.certificate);
	}

	/*
	 * Gets the public key from the specified certificate.
	 */
	protected PublicKey extractPublicKey(CertificateChoice certificate)
	{
		if (certificate == null) return null;
		return CertUtils.toPublicKey(certificate.sequenceChoice.tbsCertificate.subjectPublicKeyInfo);
	}

	/**
	 * Gets the public key associated with the certificate with the specified subject name as PEM text.
	 */
	@Override
	public String getPublicKeyPem(String subject, byte[] cadata)
	{
		// Select the certificate
		CertificateEntry cert = null;
		for(int i = 0; i < certificates.size(); i++) {
			CertificateEntry item = (CertificateEntry) certificates.get(i);
			if (subject.equals("*"))
			{
				cert = item;
			}
			else if (getSubjectName(item.certificate).equals(subject))
			{
				cert = item;
			}
			else if (cert == null && getSubjectName(item.certificate).indexOf(subject) > -1)
			{
				cert = item;
			}
			if (ByteUtils.bytesEqual(CertUtils.toDer(cadata), encodeCertificate(item.certificate)))
				// Certificate match
				cert = item;
		}

		byte[] publicKey = EMPTY;
		PublicKey key = null;
		String keyType = "";
		// With no matching certificate, the store key is used; with no key either, PEM of empty
		// bytes is returned.
		if (cert == null || cert.certificate == null)
		{
			if (this.keyEntry == null)
			{
			}
			else
			{
				key = this.keyEntry.getPublicKey();
				if (this.keyEntry.getKeyType() == 1)
					keyType = "RSA";
				else if (this.keyEntry.getKeyType() == 2)
					keyType = "DSA";
				else if (this.keyEntry.getKeyType() == 3)
					keyType = "ECC";
				else if (this.keyEntry.getKeyType() == 4)
					keyType = "EdDSA";
			}
		}
		else
		{
			key = extractPublicKey(cert.certificate);
			keyType = getKeyAlgorithm(cert.certificate);
		}

		if (key != null)
			publicKey = key.getEncoded();

		// Return the public key
		return ByteUtils.asString(ByteUtils.toPem(publicKey, "PUBLIC KEY"));
	}

	/**
	 * Gets the private key of the store as PEM text.
	 */
	@Override
	public String getPrivateKeyPem(String alias)
	{
		try
		{
			if (keyEntry == null) return null;
			PrivateKey key = keyEntry.getPrivateKey();

			byte[] privateKey = EMPTY;
			if (key != null)
				privateKey = key.getEncoded();

			// Return the private key
			return ByteUtils.asString(ByteUtils.toPem(privateKey, "PRIVATE KEY"));
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Checks whether the store has a private key.
	 */
	@Override
	public boolean hasPrivateKey(String alias)
	{
		try
		{
			if (keyEntry == null) return false;
			PrivateKey key = keyEntry.getPrivateKey();

			// Return whether the key is available or not
			return (key != null);
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Always returns an empty string.
	 */
	@Override
	public String getKeyPassword(String alias)
	{
		return "";
	}

	/**
	 * Gets the type of the loaded key; -1 when the store holds only certificates, 0 when it is empty.
	 */
	@Override
	public int getKeyType()
	{
		// Returns -1 for certificates without a key and 0 for an empty store; otherwise the key's
		// type code.
		if (keyEntry == null) {
			if (certificates.size() > 0) return -1;
			return 0;
		}
		return keyEntry.getKeyType();
	}

	/**
	 * Gets the chain of certificates that make up the certificate passed.
	 */
	@Override
	public KeyStoreOptions[] getCertificateChain(String subject)
	{
		KeyStoreOptions item = null;
		Vector chain = new Vector();

		// Find the selected certificate
		CertificateChoice cert = null;
		for (int i = 0; i < certificates.size(); i++)
		{
			CertificateEntry c = (CertificateEntry)certificates.get(i);
			if (c.subject.equals(subject)) cert = c.certificate;
		}

		// An unmatched subject falls back to the first certificate.
		if (cert == null && certificates.size() > 0) cert = ((CertificateEntry)certificates.get(0)).certificate;
		if (cert != null)
		{
			item = new KeyStoreOptions(ByteUtils.toPem(encodeCertificate(cert), "CERTIFICATE"));
			chain.add(item);
			collectChain(cert, chain);
		}

		return CertUtils.toChainArray(chain);
	}

	/**
	 * Appends the issuers of the certificate passed to the chain.
	 */
	private void collectChain(CertificateChoice cert, Vector chain)
	{
		String subject = getSubjectName(cert);
		String issuer = getIssuerName(cert);
		// A self-issued certificate ends the chain.
		if (subject.equals(issuer)) return;
		for (int i = 0; i < certificates.size(); i++)
		{
			CertificateEntry c = (CertificateEntry)certificates.get(i);
			if (issuer.equals(getSubjectName(c.certificate)))
			{
				KeyStoreOptions item = new KeyStoreOptions(ByteUtils.toPem(encodeCertificate(c.certificate), "CERTIFICATE"));
				try
				{
					// A subject-name match is only accepted if it verifies the signature;
					// signature errors skip the candidate. Only the first verified issuer is
					// followed.
					if (!CertUtils.isSignedBy(cert.sequenceChoice, item)) continue;
				}
				catch (CryptoException ex)
				{
					continue;
				}
				chain.add(item);
				collectChain(c.certificate, chain);
				return;
			}
		}
	}

	/**
	 * Enumerates certificates in the store.
	 */
	@Override
	public void enumerateCertificates(CertificateVisitor consumer) throws Exception
	{
		for (int i = 0; i < certificates.size(); i++)
		{
			CertificateChoice cert = ((CertificateEntry)certificates.get(i)).certificate;
			consumer.visit(ByteUtils.toPem(encodeCertificate(cert), "CERTIFICATE"), getSubjectName(cert), getIssuerName(cert), getSerialNumber(cert), false);
		}
	}

	/**
	 * Gets the chain of certificates that makes up the certificate passed.
	 */
	@Override
	public Certificate[] getJavaCertificateChain(String subject)
	{
		KeyStoreOptions[] bundle = getCertificateChain(subject);
		Certificate[] chain = new Certificate[bundle.length];
		for (int i = 0; i < bundle.length; i++)
		{
			chain[i] = CertUtils.toX509Certificate(bundle[i].getEncoded());
		}
		return chain;
	}

	/**
	 * Gets the selected certificate.
	 */
	@Override
	public X509Certificate getX509Certificate()
	{
		if (certificateData != null && certificateData.length > 0)
			return CertUtils.toX509Certificate(certificateData);
		return null;
	}

	/**
	 * Not supported.
	 */
	@Override
	public void setX509Certificate(X509Certificate value)
	{
		throw new InvalidArgumentException(702, "Functionality not available");
	}

	/** The selected alias */
	protected String selectedAlias = "";

	/** The key contained in the store */
	protected KeyPairInfo keyEntry = null;

	/** The password to access the key data in the store */
	protected String password = "";

	/** The certificates contained in the store */
	protected Vector certificates = new Vector();

	/** Format of the store key data */
	protected int storeType = 0;

	/** The key data in this store */
	protected byte[] keyData = EMPTY;

	/** Name of the resource where the open store was */
	protected String sourceName = "";

	/** The public key data in this store */
	protected byte[] publicKeyData = EMPTY;

	/** The certificate data in this store */
	protected byte[] certificateData = EMPTY;

	/** Store attributes **/
	protected Hashtable attributes = new Hashtable();

	/** The internal data store parsed from the passed content */
	private StoreReader parsedStore = null;
}
