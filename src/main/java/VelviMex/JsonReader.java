/*
 * Wraps a JsonDocumentParser and passes itself as the parser's event target, so every parse event
 * is forwarded to the current handler or dropped when there is none. Each constructor leads to the
 * three-argument one, which sets the parser's defaults while its initializing flag is raised.
 * Setters and read calls turn the parser's checked InvalidArgumentException into an unchecked
 * WrappedRuntimeException. Item getters and other plain accessors call the parser directly.
 * Because the handler is read again on every event, setHandler takes effect from the next event
 * on.
 */
package VelviMex;

/**
 * Wrapper class around a JsonParser that forwards its events to a handler.
 */
public class JsonReader implements JsonReaderEvents
{
    /**
     * Underlying non-wrapped implementation parser.
     */
    private JsonDocumentParser parser = null;

    /**
     * Handler to call methods of implementation on events.
     */
    private JsonReaderHandler handler = null;

    /**
     * Constructor used to instantiate a parser.
     */
    public JsonReader()
    {
        this(null);
    }

    /**
     * Constructor used to instantiate a parser.
     *
     * @param handler Handler.
     *
     */
    public JsonReader(JsonReaderHandler handler)
    {
        this(handler, null);
    }

    /**
     * Constructor used to instantiate a parser.
     *
     * @param handler Handler.
     * @param parent Parent object, optional.
     *
     */
    public JsonReader(JsonReaderHandler handler, Object parent)
    {
        this.handler = handler;
        try {
            // Instantiate implementation object
            this.parser = new JsonDocumentParser(this, parent == null ? this : parent);
            // The flag is cleared again after the try, so it goes back to false even when a
            // default setter throws.
            parser.initializing = true;
            // Set default field values
            parser.setStrict(false);
            parser.setCollapseWhitespace(true);
            parser.setText("");
            parser.setPrefix("");
            parser.setInputFile("");
            parser.setOutputFile("");
            parser.setOverwrite(false);
            parser.setValidate(true);
            parser.setPath("");
            parser.setInputData("");
            parser.setSourceName("");
            parser.setOutputData("");
        } catch (InvalidArgumentException ex) {
            // Ignored during initialization
        }
        parser.initializing = false;
    }

    /**
     * Sets a new handler.
     *
     * @param handler Handler.
     *
     */
    public void setHandler(JsonReaderHandler handler)
    {
        // May be null; events are then ignored until a handler is set.
        this.handler = handler;
    }

    public void setCollapseWhitespace(boolean b)
    {
        try {
            this.parser.setCollapseWhitespace(b);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setText(String s)
    {
        try {
            this.parser.setText(s);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPrefix(String s)
    {
        try {
            this.parser.setPrefix(s);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int getItemCount()
    {
        // Item indexes run from 0 to getItemCount() - 1; the accessors below look up the same item
        // list and cast each entry to JsonItem.
        return parser.getItems().size();
    }

    public int getItemType(int anItem)
    {
        return ((JsonItem) parser.getItems().get(anItem)).getType();
    }

    public String getItemName(int anItem)
    {
        return ((JsonItem) parser.getItems().get(anItem)).getName();
    }

    public String getItemValue(int anItem)
    {
        return ((JsonItem) parser.getItems().get(anItem)).getValue();
    }

    public String getPath()
    {
        return parser.getPath();
    }

    public int getDepth()
    {
        return parser.getDepth();
    }

    /**
     * Returns the name of the current token type.
     */
    public String getTokenType()
    {
        try {
            // Maps depth to a name: 0 gives "OBJECT", 2 gives "STRING", 5 gives "NULL"; any other
            // value throws.
            int depth = getDepth();
            switch (depth)
            {
                case 0:
                    return "OBJECT";
                case 1:
                    return "ARRAY";
                case 2:
                    return "STRING";
                case 3:
                    return "NUMBER";
                case 4:
                    return "BOOL";
                case 5:
                    return "NULL";
                default:
            }

            // Caught by the handler just below, so callers receive a WrappedRuntimeException for
            // an unknown value.
            throw new InvalidArgumentException("The Enum value '" + depth + "' is invalid.");
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getCurrentName()
    {
        return parser.getCurrentName();
    }

    public String getCurrentValue()
    {
        return parser.getCurrentValue();
    }

    public void setSourceName(String s)
    {
        try {
            this.parser.setSourceName(s);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getStringValue()
    {
        return parser.getStringValue();
    }

    public String getText()
    {
        return parser.getText();
    }

    /**
     * Feeds the parser with data.
     *
     * @param buf   Character Buffer.
     * @param offs  Offset.
     * @param len   Length.
     *
     */
    public void feed(char[] buf, int offs, int len)
    {
        try {
            // Hands the parser the characters buf[offs] through buf[offs + len - 1].
            this.parser.feed(buf, offs, len);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String readString(String comp)
    {
        try {
            // The read and query methods that follow pass their argument through unchanged and
            // differ only in what the parser returns.
            return this.parser.readString(comp);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int readInt(int handlers)
    {
        try {
            return parser.readInt(handlers);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String readValueAt(int handlers)
    {
        try {
            return parser.readValueAt(handlers);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int getCount()
    {
        try {
            return this.parser.getCount();
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public boolean containsKey(String comp)
    {
        try {
            return this.parser.containsKey(comp);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void skip()
    {
        try {
            this.parser.skip();
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void advance()
    {
        try {
            this.parser.advance();
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public boolean hasName(String componentId)
    {
        try {
            return parser.hasName(componentId);
        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void close()
    {
        try {
            // Does nothing when no parser exists; a parser failure while closing surfaces as an
            // unchecked exception.
            if (parser != null)
            {
                parser.close();
            }

        } catch (InvalidArgumentException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    // forwarding handlers start

    @Override
    public void onString(String s)
    {
        // Each event method below forwards its arguments unchanged when a handler is set and
        // otherwise does nothing.
        if (this.handler != null)
        {
            this.handler.onString(s);
        }

    }

    @Override
    public void onEndObject()
    {
        if (this.handler != null)
        {
            this.handler.onEndObject();
        }

    }

    @Override
    public void onKey(String k)
    {
        if (this.handler != null)
        {
            this.handler.onKey(k);
        }

    }

    @Override
    public void onError(int error, String errstr)
    {
        if (this.handler != null)
        {
            // The parser's error code and text reach the handler as received; nothing is thrown
            // here.
            this.handler.onError(error, errstr);
        }

    }

    @Override
    public void onValue(String v)
    {
        if (this.handler != null)
        {
            this.handler.onValue(v);
        }

    }

    @Override
    public void onNumber(String n)
    {
        if (this.handler != null)
        {
            this.handler.onNumber(n);
        }

    }

    @Override
    public void onStartObject()
    {
        if (this.handler != null)
        {
            this.handler.onStartObject();
        }

    }

    @Override
    public void onBoolean(String b)
    {
        if (this.handler != null)
        {
            this.handler.onBoolean(b);
        }

    }

    // forwarding handlers end

 }
