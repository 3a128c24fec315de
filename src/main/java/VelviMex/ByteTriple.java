/*
 * Reads and writes tag, nonce and token as three byte strings inside one sequence, using
 * BinaryReader and BinaryWriter.
 */
package VelviMex;

/**
 * Sequence of three encoded byte values.
 */
class ByteTriple {
	public byte[] tag = null;
	public byte[] nonce = null;
	public byte[] token = null;

	public void decode(BinaryReader parser) {
		parser.beginSequence();
		tag = parser.readBytes();
		nonce = parser.readBytes();
		token = parser.readBytes();
		// A fourth element is consumed and dropped, so encode writes back only three.
		if (parser.hasMore()) {
			parser.readBytes();
		} // @end if ()
		parser.endSequence();
	}

	public void encode(BinaryWriter writer) {
		writer.beginSequence();
		writer.writeBytes(2, tag);
		writer.writeBytes(2, nonce);
		writer.writeBytes(2, token);
		writer.endSequence();
	}
}
