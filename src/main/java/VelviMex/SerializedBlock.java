package VelviMex;

/**
 * A serialized block of data.
 */
class SerializedBlock {
  public FieldSet metadata;

  public byte[] headerBytes;

  public byte[] bodyBytes;

  public byte[] trailerBytes;

  public SerializedBlock() {
    metadata = new FieldSet();
    headerBytes = EmptyBytes.EMPTY;
    bodyBytes = EmptyBytes.EMPTY;
    trailerBytes = EmptyBytes.EMPTY;
  }

  /**
   * Read the object.
   *
   * @param source The source.
   */
  public void readFrom(BinaryReader source) {
    source.readStart();
    metadata.read(source);
    headerBytes = source.readBytes();
    bodyBytes = source.readBytes();
    trailerBytes = source.readBytes();
    source.readEnd();
  }

  /**
   * Write the object.
   *
   * @param target The target.
   */
  public void writeTo(BinaryWriter target) {
    target.writeStart();
    metadata.write(target);
    target.writeBytes(headerBytes);
    target.writeBytes(bodyBytes);
    // The trailer is written like the header and body, as readFrom reads it back with readBytes.
    target.writeBytes(trailerBytes);
    target.writeEnd();
  }
}
