/*
 * Packet holding a one-byte class, a one-byte public-key algorithm and a fingerprint. The getters
 * decode the body on first use through ensureDecoded before they return a field.
 */
package VelviMex;

class KeyInfoPacket extends PacketBase
{
	private int packetClass;
	private int publicKeyAlgorithm;
	private PacketBuffer fingerprint;

	public KeyInfoPacket()
	{
		fingerprint = new PacketBuffer();
		init(12, false);
		packetClass = 0;
		publicKeyAlgorithm = 0;
	}

	public int getPacketClass()
	{
		ensureDecoded();
		return packetClass;
	}

	public int getPublicKeyAlgorithm()
	{
		ensureDecoded();
		return publicKeyAlgorithm;
	}

	public byte[] getFingerprint()
	{
		ensureDecoded();
		return fingerprint.getBytes();
	}

	public int getFingerprintLength()
	{
		ensureDecoded();
		return fingerprint.getLength();
	}

	@Override
	protected void encodeBody(PacketBuffer buffer)
	throws InvalidArgumentException
	{
		writeInt(buffer, packetClass, 1);
		writeInt(buffer, publicKeyAlgorithm, 1);
		buffer.write(fingerprint.getBytes(), fingerprint.getLength());
	}

	@Override
	protected void decodeBody()
	throws InvalidArgumentException
	{
		// Reads the fields in the same order encodeBody writes them. The fingerprint buffer is
		// reset first so a repeated decode does not append to old bytes, and exactly 20 bytes are
		// read.
		packetClass = readInt(1);
		publicKeyAlgorithm = readInt(1);
		fingerprint.reset();
		readBytes(fingerprint, 20);
	}

	@Override
	public String toString()
	{
		// Called for the text it leaves in the shared text builder, to which the fields below are
		// appended.
		super.toString();
		text.append("\r\n\t\t\tClass: ");
		text.append(getPacketClass());
		text.append("\r\n\t\t\tPublic-key Algorithm: ");
		text.append(PacketFormat.algorithmName(getPublicKeyAlgorithm()));
		text.append("\r\n\t\t\tFingerprint: ");
		PacketFormat.appendHex(getFingerprint(), getFingerprintLength(), text);
		return text.build();
	}
}
