/*
 * Decodes a BER octet string that may arrive over several decode calls, either collecting its
 * bytes into the value or streaming them to a sink. decode runs a state machine over a
 * BinaryReader that is created on the first call and fed on later ones, so the state and the
 * reader's position carry over between chunks. State 0 inspects the first tag, states 1 and 2
 * handle a context-tagged wrapper, state 3 reads primitive segments inside a constructed string,
 * and state 4 handles a string without the wrapper. encode writes a header-only form for an empty
 * value and otherwise defers to the superclass.
 */
package VelviMex;

/**
 * Decodes an octet string value from a stream that may arrive in pieces,
 * handling primitive, constructed and context-tagged encodings.
 */
class BerStreamDecoder
    extends AsnValue
{
    /**
     * When non-null, decoded bytes go to this sink instead of being appended to the value.
     */
    ByteSink    sink;
    /**
     * Current decode step: 0 before the first tag, 1 and 2 inside the context-tagged wrapper, 3
     * inside a constructed string, and 4 after an unwrapped string tag.
     */
    private int    state;
    /**
     * Set when the string arrived without the wrapper, so that leaving its constructed form in
     * state 3 finishes decoding instead of returning to state 2.
     */
    private boolean    indefinite;
    private BinaryReader    reader;

 

    public BerStreamDecoder()
    {
        sink = null;
        state = 0;
        indefinite = false;
        reader = null;
        // State 0 compares the low four bits of the first tag with this same value 4.
        tag = 4;
    }

    /**
     * Same defaults as the no-argument constructor, but decoded bytes are routed to the given
     * sink.
     */
    public BerStreamDecoder(ByteSink sink)
    {
        this.sink = null;
        state = 0;
        indefinite = false;
        reader = null;
        tag = 4;
        this.sink = sink;
    }

    @Override
	public void encode(AsnWriter w)
        throws InvalidArgumentException
    {
        // An empty value is written as only a constructed, indefinite-length header and its
        // end-of-contents octets.
        if (value.length == 0)
        {
            AsnWriter header = new AsnWriter();
            header.setDefiniteLength(false);
            header.writeTag(32 | tag);
            w.writeRaw(header.toByteArray());
        }
        else
        {
            super.encode(w);
        }
    }

    @Override
	public int decode(byte input[], int length)
        throws InvalidArgumentException
    {
        // Once complete, any further input is ignored and reported as fully consumed.
        if (complete)
        {
            return length;
        }
        // The first call wraps the input in a new reader, and later calls append their chunk to
        // it.
        if (reader == null)
        {
            reader = new BinaryReader(input, length);
        }
        else
        {
            reader.feed(input, length);
        }
        // States that run out of bytes mid-segment return early with the consumed count and leave
        // the state unchanged for the next call.
        for (; reader.hasData();)
            switch (state)
            {
            default:
                break;

            case 0: // '\0'
                // 160 is a context-specific constructed tag, which is the wrapper handled by
                // states 1 and 2; 128 is its primitive form, read as one segment.
                int tagByte = reader.peekTag();
                if (tagByte == 160)
                {
                    state = 1;
                    break;
                }
                // Any tag whose low four bits equal 4 goes to state 4, whether it is primitive or
                // constructed.
                if ((tagByte & 0xf) == 4)
                {
                    state = 4;
                    indefinite = true;
                }
                else
                if (tagByte == 128)
                {
                    // A null result means the segment is not fully available yet.
                    byte data[] = reader.readOctets();
                    if (data == null)
                    {
                        return reader.consumed();
                    }
                    if (sink != null)
                    {
                        sink.write(data, 0, data.length);
                    }
                    else
                    {
                        appendValue(data, 0, data.length);
                    }
                    complete = true;
                    return reader.consumed();
                }
                else
                {
                    // Any other first tag is rejected.
                    throw new InvalidArgumentException(446, "invalid Data");
                }
                break;

            case 4: // '\004'
                tagByte = reader.peekTag();
                // A constructed header is entered and its segments are read in state 3; a
                // primitive one is read whole and ends decoding.
                if ((tagByte & 0x20) == 32)
                {
                    reader.enter(tagByte);
                    state = 3;
                    break;
                }
                byte octets[] = reader.readOctets();
                if (octets == null)
                {
                    return reader.consumed();
                }
                if (sink != null)
                {
                    sink.write(octets, 0, octets.length);
                }
                else
                {
                    appendValue(octets, 0, octets.length);
                }
                complete = true;
                return reader.consumed();

            case 1: // '\001'
                tagByte = reader.peekTag();
                // The wrapper is entered whatever its exact tag, and its contents are then read in
                // state 2.
                reader.enter(tagByte);
                state = 2;
                break;

            case 2: // '\002'
                // hasMore stays true while the entered element has content left; once it runs out,
                // the wrapper is left and decoding is complete.
                if (reader.hasMore())
                {
                    tagByte = reader.peekTag();
                    if ((tagByte & 0x20) == 32)
                    {
                        reader.enter(tagByte);
                        state = 3;
                        break;
                    }
                    // Primitive segments that sit directly inside the wrapper are written out, and
                    // the loop continues.
                    byte data[] = reader.readOctets();
                    if (data == null)
                    {
                        return reader.consumed();
                    }
                    if (sink != null)
                    {
                        sink.write(data, 0, data.length);
                    }
                    else
                    {
                        appendValue(data, 0, data.length);
                    }
                } else
                {
                    reader.leave();
                    complete = true;
                    return reader.consumed();
                }
                break;

            case 3: // '\003'
                if (reader.hasMore())
                {
                    tagByte = reader.peekTag();
                    if ((tagByte & 0x20) == 32)
                    {
                        // A constructed segment nested inside a constructed string is not
                        // accepted.
                        throw new InvalidArgumentException(446, "Failed to ASN.1 decode Data");
                    }
                    byte data[] = reader.readOctets();
                    if (data == null)
                    {
                        return reader.consumed();
                    }
                    if (sink != null)
                    {
                        sink.write(data, 0, data.length);
                    }
                    else
                    {
                        appendValue(data, 0, data.length);
                    }
                } else
                {
                    reader.leave();
                    // Without the wrapper the string was the whole value, so leaving it ends
                    // decoding; inside the wrapper, control returns to state 2 for any remaining
                    // contents.
                    if (indefinite)
                    {
                        complete = true;
                        return reader.consumed();
                    }
                    state = 2;
                }
                break;
            }

        // Reached when the input runs out before the value ends, with complete still false.
        return reader.consumed();
    }
}
