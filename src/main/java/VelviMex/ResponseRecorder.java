/*
 * Gathers report text (title, subject, header, footer) and an indexed table of key, value and
 * label entries, and keeps a Response string set through the property interface. Events, messages
 * and confirmations go to the wrapped object when it is a RecordSink. resetState clears all of it
 * except the delegate and the response buffer.
 */
package VelviMex;

import java.util.Vector;

public class ResponseRecorder extends ComponentBase 
{
    private RecordSink delegate = null;
    private Vector items = new Vector(); 
    private String title = null;
    private String subject = null;
    private String footer = null;
    private Vector entries = new Vector();
    private int index = -1;
    private String header = null;
    private KeyStoreOptions options = null;
    private String response = null;
    private ResponseBuffer responseBuffer = null;

    public ResponseRecorder(Object obj, Object binding)
    {
        super(obj, binding);
        
        // The response buffer is set up once here, and resetState leaves it in place.
        responseBuffer = new ResponseBuffer(null, 
                binding);
        responseBuffer.setMode(3); 
        responseBuffer.setActive(true);
        
        if(obj instanceof RecordSink)        
            delegate = (RecordSink)obj;
    }

    public void setTitle(String title)
    { this.title = title; }

    public void setSubject(String subject)
    { this.subject = subject; }

    public void setFooter(String footer)
    { this.footer = footer; }

    /**
     * Resizes entries to count, dropping entries past it and filling empty slots with new Entry
     * objects, so existing entries keep their values.
     */
    public void setEntryCount(int count)
    { 
        entries.setSize(count);
        
        for(int i = 0; i < count; i++)
        {
            if(entries.get(i) == null)
                entries.set(i, new Entry());
        }
    }

    /**
     * Entry setters act on the entry at this index; with the initial -1, or any index outside
     * entries, they do nothing.
     */
    public void setIndex(int index)
    { this.index = index; }

    public void setEntryKey(String key)
    { 
        if(index < entries.size() && index >= 0)
            ((Entry)entries.get(index)).setKey(key); 
    }

    public void setEntryValue(String value)
    { 
        if(index < entries.size() && index >= 0)
            ((Entry)entries.get(index)).setValue(value); 
    }

    public void setEntryLabel(String label)
    { 
        if(index < entries.size() && index >= 0)
            ((Entry)entries.get(index)).setLabel(label); 
    }

    public void setHeader(String header)
    { this.header = header; }

    @Override
    public void reset()
    { resetState(); }
    
    @Override
    protected String handleProperty(ConfigProperty property)
    throws InvalidArgumentException
    {
        if(property.hasName("TransferredHeaders") && property.isGetter())
            return getTransferredHeaders();
        
        // Response can be read back as stored or set; setting it returns an empty string. Any
        // other property goes to the base class.
        if(property.hasName("Response"))
        {
            if(property.isGetter())
                return response;
            
            response = property.getValue();
            return "";
        }
         
        return super.handleProperty(property);
    }

    @Override
    public void onEvent(int code, String name, String value)
    {        
        // Without a RecordSink the event is dropped, as are messages and confirmations below.
        if(delegate != null)
           delegate.onEvent(code, name, value);
    }

    @Override
    public void onMessage(int code, String value)
    {        
        if(delegate != null)
           delegate.onMessage(code, value);
    }

    @Override
    public void onConfirm(String value, boolean[] data)
    { 
        if(delegate != null)
            delegate.onConfirm(value, data); 
    }

    /**
     * Everything but delegate and responseBuffer returns to its initial value, including a fresh
     * entries table and index -1.
     */
    @Override
    protected void resetState()
    { 
        super.resetState();
        title = null;
        subject = null;
        items = new Vector();
        footer = null;
        entries = new Vector();
        index = -1;
        header = null;
        options = null;
        response = null;
    }
    
    /**
     * Holds one entry's key, value and label; only setters exist.
     */
    class Entry
    {
        private String key;
        private String value;
        private String label;

        public void setValue(String value)
        { this.value = value; }

        public void setKey(String key)
        { this.key = key; }

        public void setLabel(String label)
        { this.label = label; }        
    }
}
