package VelviMex;

class ProtoNamedField {
  public String name = "";
  public FieldSet options = new FieldSet();
  public EncodingBuffer value = null;
  public boolean required = true;

  // Reads a sequence of a name, the options and an optional value.
  public void mergeFrom(BinaryReader reader) {
    reader.beginSequence();

    {
      name = reader.readString();
    }

    {
      options.read(reader);
    }

    {
      if (reader.hasMore()) {
        value = new EncodingBuffer();

        int m = reader.peekTag();
        // Bit 0x20 marks a constructed tag, whose contained elements are all collected into the
        // value.
        if ((m & 0x20) == 0x20) {
          // constructed tag: read all contained elements
          reader.beginTagged(160);

          while (reader.hasMore()) value.add(reader.readElement());

          reader.endTagged();
        } else {
          value.add(reader.readElement());
        }
      }
    }

    reader.endSequence();
  }

  /** Same as mergeFrom, under the name StreamRecord uses. */
  public void readFrom(BinaryReader reader) {
    mergeFrom(reader);
  }
}
