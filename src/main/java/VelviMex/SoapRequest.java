/*
 * Builds a SOAP envelope from a method name, namespace and parameter list, sends it through the
 * inherited request machinery, and parses the reply back into the same parameter list with a
 * SoapEngine. changeState routes every operation through runOperation, which lets only one run at
 * a time under lock and always resets state to 0 afterwards. Settings are read and written through
 * getSetting, and parser events are passed on when the connection is a RequestListener. Method
 * name and namespace also set the SOAPAction value, sent as a header for version 0 and inside the
 * content type for version 1.
 */
package VelviMex;

import java.util.Vector;

public class SoapRequest extends RequestBase {
    /**
     * state is 0 when idle, otherwise the code of the operation running in runOperation;
     * escapeMode 1 escapes parameter text and attributes, any other value writes text raw in
     * chunks.
     */
    private int state = 0, escapeMode = 1;
    private String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/", headerXml = "";
    /**
     * soapAction is rebuilt as namespace + separator + method name whenever either of those is set
     * and one of them is non-empty.
     */
    private String methodName = "", methodNamespace = "", soapAction = "", actionSeparator = "#";
    private int soapVersion = 0;
    /**
     * Holds SoapParameter entries in order; slots may be null and are skipped when the envelope is
     * built.
     */
    private Vector params = new Vector();
    private String methodPrefix = "m", encodingPrefix = "encodingStyle";
    private String methodAttributes = "";
    private SoapEngine soapEngine = null;
    private RequestListener listener = null;
    protected boolean parseResponseEnabled = true;
    /**
     * A connection that is also a RequestListener receives the forwarded parser events; the
     * timeout is set to 0 and buffering is turned on.
     */
    public SoapRequest(Object connection, Object model) {
        super(connection, model);
        if(connection instanceof RequestListener) {
            listener = (RequestListener)connection;
        }
        setTimeout(0L);

        soapEngine = new SoapEngine(null, model);

        // Engine setup errors are caught here, so construction does not fail on them.
        try {
            soapEngine.setNamespaceAware(true);
            soapEngine.setValidating(true);
            setParamCount(0);
        } catch(EngineException e) {
        }
        
        setBuffering(true);

    }

    @Override
    public void setClosed(boolean closed) {
        // Releases the engine before the base class handles closing.
        if (soapEngine != null) {
            soapEngine.release();
        }

        super.setClosed(closed);
    }

    public String getRequestPacket() {
        return ByteUtils.toText(getPayloadBytes());
    }

    @Override
    protected String getSetting(ConfigProperty property) throws EngineException {
        // The four parser options go straight to the engine; each other named setting here acts as
        // a getter when the property is a query and as a setter otherwise, returning the empty
        // string after a set. XSubTree and RequestPacket are read-only, so setting them falls
        // through to the superclass.
        if(property.matches("IgnoreBadAttributePrefixes")
          || property.matches("IgnoreBadElementPrefixes")
          || property.matches("CacheContent")
          || property.matches("PreserveWhitespace")) {
            return soapEngine.resolveProperty(property);
        } else if(property.matches("MethodNamespacePrefix")) {
            if(property.isQuery()) {
                return methodPrefix;
            }

            methodPrefix = property.getStringValue();
        } else if(property.matches("EncodingStyleNamespacePrefix")) {
          if(property.isQuery()) {
              return encodingPrefix;
          }

          encodingPrefix = property.getStringValue();
        } else if(property.matches("XSubTree") && property.isQuery()) {
            return getXSubTree();
        } else if(property.matches("RequestPacket") && property.isQuery()) {
            return getRequestPacket();
        } else if(property.matches("MethodAttributes")) {
            if(property.isQuery()) {
                return methodAttributes;
            }

            methodAttributes = property.getStringValue();
        } else if(property.matches("ActionURISeparator")) {
            if(property.isQuery()) {
                return actionSeparator;
            }

            // A null separator is stored as empty, so a later rebuilt soapAction joins namespace
            // and method name directly.
            actionSeparator = property.getStringValue() != null ? property.getStringValue() : "";
        } else if(property.matches("ParseResponse")) {
          if(property.isQuery()) {
              return parseResponseEnabled + "";
          }

          parseResponseEnabled = property.getBooleanValue();
        } else {
           return super.getSetting(property);
        }

        return "";
    }

    /**
     * stop cancels through operation 0; start runs operation 2.
     */
    @Override
    public void stop() throws EngineException {
        changeState(0);
    }

    @Override
    public void start() throws EngineException {
        changeState(2);
    }

    public void setSoapAction(String soapAction) throws EngineException {
        this.soapAction = soapAction != null ? soapAction : "";
    }

    public void setMethodName(String methodName) throws EngineException {
        this.methodName = methodName != null ? methodName : "";

        // E.g. namespace "ns", separator "#" and method "Add" set soapAction to "ns#Add"; setting
        // both to empty leaves the old value in place.
        if(methodNamespace.length() > 0 || this.methodName.length() > 0) {
            soapAction = methodNamespace + actionSeparator + this.methodName;
        }
    }

    public void setMethodNamespace(String methodNamespace) throws EngineException {
        this.methodNamespace = methodNamespace != null ? methodNamespace : "";

        if(this.methodNamespace.length() > 0 || methodName.length() > 0) {
            soapAction = this.methodNamespace + actionSeparator + methodName;
        }
    }

    public int getSoapVersion() {
        return soapVersion;
    }

    public String getXSubTree() {
        return soapEngine.getXmlTree();
    }

    public Vector getNamespaces() {
        return soapEngine.getNamespaceList();
    }

    private void setParamCount(int newCount) throws EngineException {
        // Negative counts throw error 202; setSize pads with nulls or drops trailing entries.
        if(newCount < 0) {
            throw new EngineException(202, "SOAPParamCount must be greater than or equal to 0.");
        }

        params.setSize(newCount);
    }

    public void setEncodingStyleUri(String encodingStyle) throws EngineException {
        this.encodingStyle = (encodingStyle != null ? encodingStyle : "");
    }

    public String getPayload() {
        // Returns the response when it has any bytes, otherwise falls back to the request payload.
        byte[] content = getResponseBytes();

        return ByteUtils.toText(content.length != 0 ? content : getPayloadBytes());
    }

    public void setEndpointUrl(String endpointUrl) throws EngineException {
        setUrl(endpointUrl);
    }

    public String getEnvelopeNamespace() {
            // Version 1 selects the alternative envelope namespace; every other version uses the
            // default one.
            switch (getSoapVersion()) {
                case 1:
                    return "http://www.w3.org/2003/05/soap-envelope";
            }

            return "http://schemas.xmlsoap.org/soap/envelope/";
    }

    public String getContentType() {
        // Version 1 carries the action inside the content type; other versions get plain XML, and
        // of those only version 0 adds the SOAPAction header (see appendHeaders).
        switch(getSoapVersion()) {
            case 1:
                return "application/soap+xml; action=\"" + soapAction + "\";charset=UTF-8";
            default:
                return "text/xml;charset=UTF-8";
        }
    }

    @Override
    public void changeState(int newState) throws EngineException {
        runOperation(newState);
    }

    /**
     * Escapes &, < and > everywhere and double quotes only in attributes; whitespace and all other
     * characters are copied unchanged. E.g. a<"b" gives a&lt;"b" as text and a&lt;&quot;b&quot; as
     * an attribute.
     */
    private static String escapeXml(String xml, boolean isAttribute) {
        StringBuffer result = new StringBuffer();

        for(int i = 0; i < xml.length(); ++i) {
            char ch = xml.charAt(i);

            switch(ch) {
                case '&':
                    result.append("&amp;");
                    break;
                case '\"':
                    if(isAttribute) {
                        result.append("&quot;");
                    } else {
                        result.append(ch);
                    }

                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case ' ':
                case '\r':
                case '\n':
                case '\t':
                    result.append(ch);
                    break;
                default:
                    result.append(ch);
            }
        }

        return result.toString();
    }

    private void runOperation(int newState) throws EngineException {
        // Operation 0 cancels without taking the lock; any other must find state 0 or throws error
        // 168, so only one operation runs at a time.
        if(newState == 0) {
            cancel();
            return;
        }

        synchronized(lock) {
            if(state != 0) {
              throw new EngineException(168, "Busy performing current operation.");
            }

            beginOperation();
            state = newState;
        }

        try {
            // 1 builds, sends and parses the reply if ParseResponse is on; 2 sends the buffered
            // output and clears engine and parameters; 3 only builds; 4 sends and restores the
            // output buffer as payload; 5 only parses.
            switch(newState) {
                case 1:
                    buildEnvelope();

                    try {
                        super.changeState(2);
                    } catch(EngineException e) {
                        // On error 151 or 163 with an XML MIME type the error body is still
                        // parsed, so a SOAP fault inside it is thrown as error 173 in place of the
                        // original; otherwise the original error is rethrown.
                        if((e.getErrorCode() == 151
                                    || e.getErrorCode() == 163)
                                && getMimeType().indexOf("xml") >= 0)
                        {
                            setPayload(getResponseBytes());
                            parseResponse();
                        }

                        throw e;
                    }

                    if(parseResponseEnabled) {
                        parseResponse();
                    }

                    break;
                case 2:
                    // Engine and parameters are cleared before the base class runs its operation
                    // 4, after which the idle timeout is set to 60.
                    setPayload(outputBuffer);

                    soapEngine.reset();
                    setParamCount(0);

                    super.changeState(4);

                    super.setIdleTimeout(60);
                    break;
                case 3:
                    buildEnvelope();
                    break;
                case 4:
                    try {
                        super.changeState(2);
                    } catch(EngineException e) {
                        if((e.getErrorCode() == 151
                                    || e.getErrorCode() == 163)
                                && getMimeType().indexOf("xml") >= 0) {
                            setPayload(getResponseBytes());
                            parseResponse();
                        }

                        throw e;
                    }

                // After sending, the payload is set back to the output buffer.
                setPayload(outputBuffer);
                break;
                case 5:
                    parseResponse();
                    break;
            }
        } catch(EngineException e) {
            // Any operation error restores the payload from the output buffer and hands the error
            // to handleError.
            setPayload(outputBuffer);

            handleError(e);
        } finally {
            // State returns to 0 even on failure; when an error is recorded, code 201 triggers
            // recover() first, then finishOperation() runs.
            synchronized(lock) {
                state = 0;

                if(lastError != null) {
                    if(lastError.getErrorCode() == 201) {
                        recover();
                    }

                    finishOperation();
                }
            }
        }
    }

    @Override
    protected void appendHeaders(StringBuffer buf) {
        // Only version 0 sends the action as a header line.
        if(getSoapVersion() == 0) {
            buf.append("SOAPAction: " + soapAction + "\r\n");
        }
    }

    /**
     * Reuses the prefix of a declared namespace whose URI equals the envelope namespace, ignoring
     * case, and falls back to SOAP-ENV.
     */
    private String getEnvelopePrefix() {
        String defaultEnvUri = getEnvelopeNamespace();

        for(int i = 0; i < getNamespaces().size(); ++i) {
            NamespaceEntry key = (NamespaceEntry) getNamespaces().get(i);
            if(defaultEnvUri.equalsIgnoreCase(key.getUri())) {
                return key.getPrefix();
            }
        }

        return "SOAP-ENV";
    }

    protected void buildEnvelope() throws EngineException {
        // Both method name and method namespace are required, failing with errors 171 and 172.
        if(methodName.length() == 0) {
            throw new EngineException(171, "No method name. Please specify a valid MethodName.");
        } else if(methodNamespace.length() == 0) {
            throw new EngineException(172, "No method URI. Please specify a valid MethodURI.");
        }

        // An explicit content type header wins; only a blank one is replaced by the version-based
        // type.
        if(ByteUtils.isBlank(getContentTypeHeader())) {
            setContentType(getContentType());
        }

        String envelopePrefix = getEnvelopePrefix();
        String envelopeNs = getEnvelopeNamespace();

        EncodingBuffer out = new EncodingBuffer();
        out.setEncoding("UTF8");

        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<" + envelopePrefix + ":Envelope xmlns:" + envelopePrefix + "=\"" + envelopeNs + "\"");

        // The attribute is written as envelopePrefix:encodingPrefix, so an empty encodingStyle
        // leaves it out entirely.
        if(encodingStyle.length() > 0) {
            out.append(" " + envelopePrefix + ":" + encodingPrefix + "=\"" + encodingStyle + "\"");
        }

        for(int i = 0; i < soapEngine.getNamespaceCount(); ++i) {
            NamespaceEntry key = soapEngine.getNamespace(i);

            // Declares every engine namespace except the envelope's own, which the Envelope tag
            // already declares.
            if(!key.matches(envelopeNs)) {
                out.append(" xmlns:" + key.getPrefix() + "=\"" + key.getUri() + "\"");
            }
        }

        out.append(">");

        if(headerXml.length() > 0) {
            out.append("<" + envelopePrefix + ":Header>" + headerXml + "</" + envelopePrefix + ":Header>");
        }

        out.append("<" + envelopePrefix + ":Body><");

        // With an empty methodPrefix the method element is unprefixed and its namespace becomes
        // the default xmlns.
        if(methodPrefix.length() > 0) {
            out.append(methodPrefix + ":");
        }

        out.append(methodName);

        if(methodNamespace.length() > 0) {
            out.append(" xmlns");
            if(methodPrefix.length() > 0) {
                out.append(":" + methodPrefix);
            }

            out.append("=\"" + methodNamespace + "\"");
        }

        // Extra method attributes are inserted verbatim, with a separating space added when
        // missing.
        if(methodAttributes != null && methodAttributes.length() > 0) {
            if(!methodAttributes.startsWith(" ")) {
                out.append(" ");
            }

            out.append(methodAttributes);
        }

        out.append(">");

        for(int m = 0; m < params.size(); ++m) {
            SoapParameter param = (SoapParameter)params.elementAt(m);

            // Null slots, such as those left by setParamCount padding, are skipped; a null name or
            // attribute string is written as empty.
            if(param == null) {
                continue;
            }

            String name = param.getName();
            if(name == null) {
                name = "";
            }

            String attrs = param.getAttributes();
            if(attrs == null) {
                attrs = "";
            } else if(attrs.length() > 0) {
                // Attributes are escaped only in escapeMode 1, then given a leading space.
                if(escapeMode == 1) {
                    attrs = escapeXml(attrs, true);
                }

                attrs = " " + attrs;
            }

            out.append("<" + name + attrs + ">");

            int length = param.getLength();
            // A zero-length parameter gives an empty element; otherwise text is escaped whole in
            // mode 1 or copied raw in chunks of at most 65536 characters, e.g. 150000 characters
            // as 65536, 65536 and 18928.
            if(length == 0) {
                out.append("");
            } else if(escapeMode == 1) {
                out.append(escapeXml(param.getText(), false));
            } else {
                int start = 0;
                int remainingLength = length;
                while(remainingLength > 0) {
                    int batch = (remainingLength > 65536) ? 65536 : remainingLength;

                    out.append(param.getChunk(start, batch));

                    remainingLength -= batch;
                    start += batch;
                }
            }

            out.append("</" + name + ">");
        }

        // The closing tag repeats the prefix choice of the opening method tag.
        if(methodPrefix.length() > 0) {
            out.append("</" + methodPrefix + ":");
        } else {
            out.append("</");
        }

        out.append(methodName + "></" + envelopePrefix + ":Body>");
        out.append("</" + envelopePrefix + ":Envelope>");
        // The finished UTF-8 bytes replace the payload.
        setPayload(out.toBytes());
    }

    protected void sendRequest() throws EngineException {
        // Parses getPayload(), the response or else the request, into the engine.
        soapEngine.parse(getPayload(), false);
    }

    protected void parseResponse() throws EngineException {
        sendRequest();

        // A Fault element under Body is selected and raises error 173; otherwise earlier
        // parameters are cleared before new ones are read.
        if(soapEngine.hasNode("/Envelope/Body/Fault")) {
            soapEngine.select("/Envelope/Body/Fault");

            throw new EngineException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
        } else {
            setParamCount(0); //clear any earlier results
        }

        // No first child under Body means no results.
        if(!soapEngine.exists("/Envelope/Body/[1]")) {
            return;
        }

        // Walks at most as many children of the first Body element as the engine reports body
        // items, stopping at the first missing index; each child becomes a SoapParameter from the
        // engine's root name, root namespace and its attributes joined as name="value" pairs
        // separated by spaces.
        for (int i = 1, numBody = soapEngine.getBodyItems().size(); i <= numBody; ++i) {
            if(!soapEngine.exists("/Envelope/Body/[1]/[" + i + "]")) {
                return;
            }

            StringBuffer attrXml = new StringBuffer();
            boolean isFirst = true;

            for (int j = 0; j < soapEngine.attributes.size(); ++j) { //collect the attributes of the current element
                HeaderAttribute attr = (HeaderAttribute)soapEngine.attributes.elementAt(j);
                if (!isFirst) {
                    attrXml.append(' ');
                } else {
                    isFirst = false;
                }

                attrXml.append(attr.getName()).append("=\"").append(attr.getValue()).append("\"");
            }

            params.add(new SoapParameter(soapEngine.getRootName(), soapEngine.getRootNamespace(), attrXml.toString()));
        }
    }

  /**
   * The callbacks below forward to the listener only when one was set; onInt, onLong and onEnd
   * forward only for id or value 1, onEnd as onClose, and onElement drops the namespace.
   */
  @Override
  public void onStatus(int id, String message) {
  if(listener != null){
    listener.onStatus(id, message);
  }
  }

  @Override
  public void onElement(String name, int index, String value, String namespace) {
  if(listener != null){
    listener.onElement(name, index, value);
  }
  }

  @Override
  public void onBooleanArray(String name, boolean[] buf) {
  if(listener != null){
    listener.onBooleanArray(name, buf);
  }
  }

  @Override
  public void onText(int id, String text) {
    // The base class sees the text before it is forwarded.
    super.onText(id, text);
  if(listener != null){
    listener.onText(id, text);
  }
  }

  @Override
  public void onNameValue(String name, String value) {
  if(listener != null){
    listener.onNameValue(name, value);
  }
  }

  @Override
  public void onNamespace(String prefix, String uri, String line, String name, String value, boolean system) {
  if(listener != null){
    listener.onNamespace(prefix, uri, line, name, value, system);
  }
  }

  @Override
  public void onInt(int value) {
  if(value == 1 && listener != null){
    listener.onInt(value);
  }
  }

  @Override
  public void onLong(int value, long uvalue, byte[] buf) {
  if(value == 1 && listener != null){
    // The listener receives fieldTypes[1]'s conversion of uvalue in place of buf.
    listener.onLong(value, uvalue, fieldTypes[value].convert(uvalue));
  }
  }

  @Override
  public void onEnd(int id) {
  if(id == 1 && listener != null){
    listener.onClose(id);
  }
  }

  @Override
  public void onValue(int id, String value) {
  if(listener != null){
    listener.onValue(id, value);
  }
  }

  @Override
  public void onPair(int id,String name, String value) {
  if(listener != null){
    listener.onPair(id, name, value);
  }
  }
}
