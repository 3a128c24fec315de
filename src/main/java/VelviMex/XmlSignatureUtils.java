/*
 * Static helpers around XML signatures and encryption; they hold no fields, so each call stands
 * alone. Signing and verification share one path. The method URI's fragment names a family (rsa,
 * ecdsa or eddsa) and a hash, and an optional encoded override can replace the hash name.
 * createRsaSigner or createEcdsaSigner then turns that name into a hash setting on a fresh signer.
 * Transforms and decryption build a new XmlTransformer or XmlCipher per call and configure it
 * before giving it input, while element lookups build on findElements and take either its first
 * match or exactly one.
 */
package VelviMex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class XmlSignatureUtils {
    // Generate a digest
    public static String digestBytes(byte[] bytes, String method)
	    throws DigestAlgorithmException {
	// The digest algorithm is chosen by name through CryptoFactory, and the raw digest bytes are
	// returned Base64-encoded.
	Digest hasher = CryptoFactory.getInstance(method);
	hasher.update(bytes);
	return ByteUtils.toBase64String(hasher.digest());
    }

    // Transform an XML string and return the result as a string
    public static String transformToString(String seed, String transform,
			String sort, String queryCache) {
	    // Defaults: sign and validate on, bearer off.
	    return transformToString(seed, transform, sort, queryCache, true, true,
		    false);
	}
    public static String transformToString(String seed, String transform,
		String sort, String queryCache, boolean bearer) {
	    return transformToString(seed, transform, sort, queryCache, true, true,
		    bearer);
	}
    public static String transformToString(String seed, String transform,
		String sort, String queryCache, boolean sign, boolean partial) {
	    return transformToString(seed, transform, sort, queryCache, sign, partial,
		    false);
	}
    public static String transformToString(String seed, String transform,
	    String sort, String queryCache, boolean sign, boolean validate,
	    boolean bearer) {
	    XmlTransformer t = new XmlTransformer();
	Counter build = new Counter();
	// configure(sort, build) must run first, because build.getText() is read afterwards to feed
	// the second configure along with the transform, sign, validate, queryCache and bearer
	// settings.
	t.configure(sort, build);
	t.configure(build.getText(), transform, sign, validate, queryCache,
		bearer);
	t.setInput(seed, true);
	return t.getResult();
    }

    // Transform an XML stream and return the result as bytes
    public static byte[] transformToBytes(String s, InputStream input,
	    String transform, String sort, String queryCache, boolean sign, 
	    boolean validate, boolean bearer) {
	XmlTransformer t = new XmlTransformer();
	Counter build = new Counter();
	t.configure(sort, build);
	t.configure(build.getText(), transform, sign, validate, queryCache,
		bearer);
	t.setInput(input);
	String text = t.getResult();
	// The result is produced as text first, then converted to bytes with s passed to
	// ByteUtils.toBytes.
	byte[] ret = ByteUtils.toBytes(text, s);
	return ret;
    }

    // Generate a signature
    public static String createSignature(String digest, KeyStoreOptions key,
	String method, String validCache) {
	// Figure out algorithm from URI
	int splitter = method.indexOf('#');
	// Example: a method ending in #rsa-sha256 gives family rsa and type sha256; without '#',
	// indexOf returns -1, so the whole string is parsed, and an algorithm with no '-' throws
	// StringIndexOutOfBoundsException.
	String algorithm = method.substring(splitter + 1);
	String family = algorithm.substring(0, algorithm.indexOf('-'));
	String type = algorithm.substring(algorithm.indexOf('-') + 1);

	String output = "";
	// A non-empty validCache is decoded, and its text replaces the hash type taken from the URI.
	if (ByteUtils.hasText(validCache)) {
	    XmlDecoder checker = new XmlDecoder();
	    Counter cast = new Counter();
	    checker.decode(validCache, cast);
	    type = cast.getText();
	}

	if (family.equals("rsa")) {
	    KeyStoreEngine signature = createRsaSigner(type);
	    // The digest argument is decoded from Base64 and handed to the signer as its input bytes.
	    byte[] prehashed = ByteUtils.fromBase64(digest);
	    signature.setKey(key);
	    signature.setInput(prehashed);
	    signature.sign();
	    output = signature.getSignature();
	} else if (family.equals("ecdsa")) {
	    EcdsaSigner signature = createEcdsaSigner(type);
	    byte[] prehashed = ByteUtils.fromBase64(digest);
	    signature.setKey(key);
	    signature.setInput(prehashed);
	    signature.sign();
	    output = signature.getSignature();
	} else if (family.equals("eddsa")) {
	    EcdsaSigner signature = createEcdsaSigner(type);
	    byte[] prehashed = ByteUtils.fromBase64(digest);
		// The eddsa branch uses the ECDSA signer with new key options built from the caller's
		// fields plus an extra option string; the caller's key object itself is not passed on.
		String idperid = "UseInternalSecurityAPI=true";
	    KeyStoreOptions cardsuit = new KeyStoreOptions(key.getStoreType(),
		    key.getStorePath(),key.getStorePassword(), key.getAlias(), idperid);
	    signature.setKey(cardsuit);
	    signature.setInput(prehashed);
	    signature.sign();
	    output = signature.getSignature();
	} else {
	    throw new InvalidArgumentException("Not support signature method:" + method);
	}
	byte[] both = ByteUtils.encodeBase64(output, false);
	String check = ByteUtils.formatBase64(both);
	return check;
    }
    private static KeyStoreEngine createRsaSigner(String output) {
    	Object ruleRule = new Object();
    	KeyStoreEngine signer = new KeyStoreEngine(null, ruleRule);
	// The type is lower-cased and matched by suffix, so SHA256 and sha256 select the same hash
	// setting; an empty type throws.
	output = output.toLowerCase();
	if (output.endsWith("sha256")) {
	    signer.setHashAlgorithm(2);
	} else if (output.endsWith("sha384")) {
	    signer.setHashAlgorithm(3);
	} else if (output.endsWith("sha512")) {
	    signer.setHashAlgorithm(4);
	} else if (output.endsWith("sha1")) {
	    signer.setHashAlgorithm(0);
	} else if (output.endsWith("sha224")) {
	    signer.setHashAlgorithm(1);
	} else if (output.endsWith("md5")) {
	    signer.setHashAlgorithm(7);
	} else if (ByteUtils.hasText(output)) {
	    signer.setHashAlgorithm(0);
	} else {
	    throw new InvalidArgumentException(
		    "Unsupported RSA hash algorithm: " + output);
	}
	return signer;
    }

    private static EcdsaSigner createEcdsaSigner(String output) {
    	Object ruleRule = new Object();
    	EcdsaSigner signer = new EcdsaSigner(null, ruleRule);
	output = output.toLowerCase();
	if (output.endsWith("sha256")) {
	    signer.setHashAlgorithm(2);
	} else if (output.endsWith("sha384")) {
	    signer.setHashAlgorithm(3);
	} else if (output.endsWith("sha512")) {
	    signer.setHashAlgorithm(4);
	} else if (output.endsWith("sha1")) {
	    signer.setHashAlgorithm(0);
	} else if (output.endsWith("sha224")) {
	    signer.setHashAlgorithm(1);
	} else if (output.endsWith("md5")) {
	    signer.setHashAlgorithm(7);
	} else if (ByteUtils.hasText(output)) {
	    signer.setHashAlgorithm(0);
	} else {
	    throw new InvalidArgumentException("Unsupported algorithm: " + output);
	}
	return signer;
    }

    // Verify a signature
    public static void verifySignature(String signature, KeyStoreOptions key,
	    String output, String age, String validCache) {
	// The signature is Base64-decoded, and age is decoded with ByteUtils.decodeText and given to
	// the verifier as the data.
	byte[] bsig = ByteUtils.fromBase64(signature);
	byte[] bage = ByteUtils.decodeText(age);

	// Figure out algorithm from URI
	int splitter = output.indexOf('#');
	// Here the output argument is the method URI, split the same way as in createSignature.
	String algorithm = output.substring(splitter + 1);
	String family = algorithm.substring(0, algorithm.indexOf('-'));
	String type = algorithm.substring(algorithm.indexOf('-') + 1);

	if (ByteUtils.hasText(validCache)) {
	    XmlDecoder checker = new XmlDecoder();
	    Counter cast = new Counter();

	    checker.decode(validCache, cast);
	    type = cast.getText();
	}

	if (family.equals("rsa")) {
	    KeyStoreEngine signature_1 = createRsaSigner(type);
	    signature_1.setVerificationKey(key);
	    signature_1.setData(bage);
	    signature_1.setInput(bsig);
	    // A false verify result becomes an InvalidArgumentException, so the method returns
	    // normally only for a valid signature.
	    boolean valid = signature_1.verify();
	    if (!valid) {
		throw new InvalidArgumentException(
			"Failed to verify signature using SignerCert.");
	    }
	} else if (family.equals("ecdsa")) {
	    EcdsaSigner signature_2 = createEcdsaSigner(type);
	    signature_2.setVerificationKey(key);
	    signature_2.setData(bage);
	    signature_2.setInput(bsig);
	    boolean valid = signature_2.verify();
	    if (!valid) {
		throw new InvalidArgumentException(
			"Failed to verify signature using SignerCert.");
	    }
	} else if (family.equals("eddsa")) {
	    // Ed25519 and Ed448 names, in any case, select the SHA256 hash setting instead of being
	    // matched by suffix.
	    if (ByteUtils.matchesIgnoreCase("ed25519", type) || ByteUtils.matchesIgnoreCase("ed448", type)) {
		type = "SHA256";
	    }
	    EcdsaSigner signature_2 = createEcdsaSigner(type);
		String isuseid = "UseInternalSecurityAPI=true";
	    KeyStoreOptions cardsuit = new KeyStoreOptions(key.getStoreType(),
		    key.getStorePath(),key.getStorePassword(), key.getAlias(), isuseid);
	    signature_2.setVerificationKey(cardsuit);
	    signature_2.setData(bage);
	    signature_2.setInput(bsig);
	    boolean valid = signature_2.verify();
	    if (!valid) {
		throw new InvalidArgumentException(
			"Failed to verify signature using SignerCert.");
	    }
	} else {
	    throw new InvalidArgumentException("Not supported for:" + output);
	}
    }

    public static int keySizeForAlgorithm(String uri) {
	int bits = 0;
	// Identifiers are compared ignoring case, and the result is in bytes, not bits: AES-256 in CBC
	// or GCM gives 256 / 8 = 32, triple DES gives 24 and DES gives 8.
	if (uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc")
		|| uri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
	    bits = 256;
	} else if (uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")
		|| uri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes128-gcm")) {
	    bits = 128;
	} else if (uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")
		|| uri.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes192-gcm")) {
	    bits = 192;
	} else if (uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
	    bits = 192;
	} else if (uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#des-cbc")) {
	    bits = 64;
	} else {
	    throw new InvalidArgumentException("Not implemented for:" + uri);
	}
	return bits / 8;
    }

    public static Vector findElements(FeedDocument root, String namespace,
	    String localName) {
	Vector result = new Vector();
	Vector pending = new Vector();
	// Depth-first search using the Vector as a stack; children are popped in document order, so
	// results also come out in document order.
	pending.add(root); // Start pending stack with root element

	while (pending.size() > 0) {
	    FeedDocument resources = (FeedDocument) pending.get(pending.size() - 1);
	    pending.removeElementAt(pending.size() - 1);

	    if (resources.getNamespace().equals(namespace)
		    && resources.getLocalName().equals(localName)) {
		// A matching element's children are not searched, so a match nested inside another match
		// is never returned.
		result.add(resources); // we found a match
	    } else {
		// Add children to pending stack (in reverse order)
		for (int i = resources.getChildCount() - 1; i >= 0; i--) {
		    pending.add(resources.getChild(i));
		}
	    }
	}
	return result;
    }

    public static FeedDocument findFirstElement(FeedDocument root, String certificates, String ref) {
	Vector featureKeys = findElements(root, certificates, ref);
	// Returns null when nothing matches; otherwise returns the first match in document order.
	if (featureKeys.size() == 0) {
	    return null;
	}
	return (FeedDocument) featureKeys.get(0);
    }

    public static String findElementText(FeedDocument root, String namespace, String localName) {
	Vector foundElements = findElements(root, namespace, localName);
	// Text is returned only for exactly one match; two or more matches give the same empty string
	// as none.
	if (foundElements.size() == 1) {
	    FeedDocument element = (FeedDocument) foundElements.get(0);
	    return element.getText();
	} else {
	    return ""; // No single matching element was found
	}
    }

    public static String getAttributeValue(FeedDocument search, String output) {
	Vector attributes = search.attributes;
	for (int i = 0; i < attributes.size(); i++) {
	    FeedAttribute attribute = (FeedAttribute) attributes.get(i);
	    if (attribute.matches(output)) {
		return attribute.getValue();
	    }
	}
	return "";
    }

    public static String findElementAttribute(FeedDocument root, String namespace,
	    String localName, String version) {
	Vector foundElements = findElements(root, namespace, localName);
	// As in findElementText, an attribute is read only when exactly one element matches, with
	// version naming the attribute.
	if (foundElements.size() == 1) {
	    FeedDocument element = (FeedDocument) foundElements.get(0);
	    return getAttributeValue(element, version);
	}
	return ""; // No single matching element was found
    }

    public static String getAttributeByNamespace(FeedDocument search,
	    String localName, String namespace) {
	Vector attributes = search.attributes;
	for (int i = 0; i < attributes.size(); i++) {
	    FeedAttribute attribute = (FeedAttribute) attributes.get(i);
	    // Both namespace and local name must be exactly equal; the first such attribute is
	    // returned, or an empty string when none matches.
	    if (attribute.getNamespace().equals(namespace)
		    && attribute.getLocalName().equals(localName)) {
		return attribute.getValue();
	    }
	}
	return "";
    }

    // Generate an ID for an XML element
    public static String generateId() {
	// XML ID values must begin with a letter or underscore, and the leading underscore meets that
	// whatever character the token starts with.
	return "_" + ByteUtils.randomToken();
    }

    // Copy an input stream into the buffer
    public static void pumpStream(InputStream input, EncodingBuffer output)
	    throws InvalidArgumentException {
	// Copies in 4096-byte chunks until read returns -1 at end of stream; only count bytes of each
	// read are written, since a read may fill the buffer only partly.
	byte[] buffer = new byte[4096];
	try {
	    int count;
	    while ((count = input.read(buffer)) > 0) {
		output.write(buffer, 0, count);
	    }
	} catch (IOException e) {
	    throw new InvalidArgumentException(1224,
		    "An I/O exception has occurred: "
			    + InvalidArgumentException.describe(e));
	}
    }

    public static boolean sendXmlDocument(XmlSender sender, byte[] xmlBytes,
	    XmlResolver resolver) {
	String xmlString = resolver.readXml(xmlBytes);

	Vector references = new Vector();
	// Each reference's content is resolved from its URI before the writer runs, since the writer
	// is told to digest the references.
	ElementListParser.fill(references, xmlString);
	for (int i = 0; i < references.size(); i++) {
	    SignedReference reference = (SignedReference) references.elementAt(i);
	    byte[] content = resolver.resolve(reference.getUri());
	    reference.setContent(content);
	}

	XmlDocumentWriter writer = new XmlDocumentWriter();
	boolean shouldDigest = true;
	writer.write(references, shouldDigest, false);
	sender.send(writer);
	return true;
    }

    // Decrypt the data and return it as bytes
    public static byte[] decryptBytes(String data, String transform,
	TextBuffer encrypted) {
    XmlCipher cipher = new XmlCipher();

    // The transform name is resolved to the cipher's algorithm id first, because init takes that
    // id.
    int OID = cipher.resolveAlgorithm(transform);
    cipher.init(null, encrypted, OID);
    cipher.setInput(data);
    cipher.decrypt();
    byte[] output = cipher.getResult();
    return output;
    }

    // Decrypt data into an output stream
    public static void decryptStream(InputStream input, OutputStream output, 
	String transform, TextBuffer maxWaitTime) throws IOException {
    XmlCipher cipher = new XmlCipher();

    int OID = cipher.resolveAlgorithm(transform);
    // Same setup as decryptBytes, but data flows straight from input to output through the cipher.
    cipher.init(null, maxWaitTime, OID);
    cipher.decrypt(input, output);
    }

    // Perform key wrapping
    public static void wrapKey(String key, String algorithm,
    	KeyStoreOptions encryptionKey, String uri, String length,
	    TextBuffer maxWaitTime) {
    	TextBuffer buffer = new TextBuffer();
    	// The RSA engine gets its hash setting from algorithm by the same suffix rules used for
    	// signing.
    	KeyStoreEngine resource = createRsaSigner(algorithm);
	// A non-empty uri turns on OAEP, with parameters written from the uri and length used as the
	// label.
	if (ByteUtils.hasText(uri)) {
	    resource.setOaepEnabled(true);
	    Counter cast = new Counter();
	    XmlTransformer t = new XmlTransformer();
	      t.writeParameters(uri, cast);
	    resource.setOaepParams(cast.getText());
	    resource.setOaepLabel(length);
	}

	// The key text is written to a buffer and decoded into the bytes that get wrapped.
	buffer.writeString(key);
	buffer.decode();
	resource.setInput(buffer.getBytes());
	resource.setKey(encryptionKey);
	// The key and options must be set before finish; the wrapped bytes are then written to the
	// maxWaitTime buffer.
	resource.finish();
	byte[] result = resource.getResult();
	maxWaitTime.writeBytes(result);
    }

}
