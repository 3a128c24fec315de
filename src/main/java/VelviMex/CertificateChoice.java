package VelviMex;

/**
 * Certificate choice.
 */
class CertificateChoice extends AsnType {
	/**
	 * Only one of the choices is filled once a tag has been seen.
	 */
	AsnSequence certChoice = null;
	CertificateSequence sequenceChoice = null; // certChoice read as a certificate (or content info)
	AsnExplicit exChoice = null;
	AsnImplicit imChoice = null;
	EncodingBuffer hexBuffer = new EncodingBuffer(0); // To hold encoded content.
	private boolean bExtended = false; // Whether a choice has been made.

	public CertificateChoice() {
	}

	@Override
	public void encode(AsnWriter out) throws InvalidArgumentException {
		if (certChoice == null) certChoice = sequenceChoice; // set directly, e.g. a generated certificate
		if (certChoice==null && exChoice==null)
			throw new InvalidArgumentException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
		if (certChoice!=null)
			certChoice.encode(out);
		else if (exChoice!=null)
			exChoice.encode(out);
	}

	@Override
	public int decode(byte[] buff, int pos) {
		// Decoding is incremental. The method may be called repeatedly with further chunks until
		// done is set.
		if (done) {
			return pos; // the object has been fully decoded already.
		} // @end if ()

		int start = pos; // We need to log the start position.

		// Drop choices that were fully decoded.
		if (certChoice != null && certChoice.done) {
			certChoice = null;
		} // @end if ()

		if (exChoice != null && exChoice.done) {
			exChoice = null;
		} // @end if ()

		// Check our choice.
		if (!bExtended) {
			// Be generic by ensuring we won't read past current chunk received.
			if (pos >= buff.length) {
				// Write the buffer and return.
				hexBuffer.write(buff, start, pos);
				return pos;
			} // @end if ()

			if (peekByte(buff, pos) == 0xA0) { // context specific, constructed 0
				exChoice = new AsnExplicit();
				bExtended = true;
			} else { // Decide on AsnSequence or AsnImplicit
				if (peekByte(buff, pos) == 0x30) { // universal, constructed 16
					certChoice = sequenceChoice = new CertificateSequence();
					bExtended = true;
				} else if (peekByte(buff, pos) == 0xA1) { // context specific, constructed 1
					imChoice = new AsnImplicit();
					bExtended = true;
				} else {
					// Any tag other than 0xA0, 0x30 or 0xA1 is rejected.
					throw new InvalidArgumentException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
				}
			}
		} // @end if ()

		// Now decode whatever chosen.
		// It returns if decoding was not completed.
		if (exChoice != null) {
			pos = exChoice.decode(buff, pos);
			tagLength = exChoice.tagLength;
			contentLength = exChoice.contentLength;
			done = exChoice.done;
		} else if (certChoice != null) {
			pos = certChoice.decode(buff, pos);
			tagLength = certChoice.tagLength;
			contentLength = certChoice.contentLength;
			done = certChoice.done;
		} else if (imChoice != null) {
			pos = imChoice.decode(buff, pos);
			tagLength = imChoice.tagLength;
			contentLength = imChoice.contentLength;
			done = imChoice.done;
		} // @end if ()

		// Every consumed span is kept, so getEncoded can return the raw bytes as they were
		// received.
		hexBuffer.write(buff, start, pos);
		return pos;
	}

	@Override
	public byte[] getEncoded() {
		// The buffered raw bytes are used only after a complete decode; otherwise encoding falls
		// back to the superclass.
		if (done && hexBuffer.size() > 0) {
			return hexBuffer.toByteArray();
		} else {
			return super.getEncoded();
		}
	}
}
