/*
 * Locates the global profile XML, preferring the running host's mapped path, then the given root,
 * then a relative path. It reads the file's top-level child elements into a Hashtable keyed by
 * lowercased name. Nothing is cached, so every getValue call rereads and reparses the file.
 */
package VelviMex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

public class GlobalProfileReader {

    private String path = null;

    public GlobalProfileReader(String root) {
        AppHost host = HostLocator.current();
        // The host path wins even when a root is given.
        if (host != null)
            path = host.mapPath("~/WEB-INF/RSSBus.xml");
        else if (root != null)
            path = PathUtils.combine(root, "WEB-INF/RSSBus.xml");
        else
            path = "WEB-INF/RSSBus.xml";
    }


    /**
     * Reads in global profiles.
     *
     * @return Hashtable table of profile keys (in lowercase) and values
     */
    public Hashtable readProfiles() {
        Hashtable profiles = null;
        FileInputStream stream = null;
        try {
            // profiles is always null here, so a new table is always built.
            if (profiles == null) {
                profiles = new Hashtable();

                // A missing file or an empty path gives an empty table, never null.
                if (!StringUtils.isNullOrEmpty(path) && StringUtils.exists(new File(path))) {
                    XmlReader reader = new XmlReader(this, this);
                    reader.setRelaxed(true);

                    stream = new FileInputStream(path);
                    ByteAccumulator buffer = new ByteAccumulator();
                    byte[] chunk = new byte[4096];
                    int read = 0;
                    // The whole file is buffered in 4096-byte chunks before it is decoded and
                    // parsed.
                    while ((read = stream.read(chunk)) > 0) {
                        buffer.append(chunk, 0, read);
                    }
                    reader.load(TextDecoder.decode(buffer.toByteArray()));
                    reader.select("/RSSBusGlobalProfile/");

                    // Children are addressed from index 1; the parent is selected again after each
                    // child so that the next index resolves from the parent.
                    for (int i = 1; i <= reader.current.count(); i++) {
                        reader.select("/RSSBusGlobalProfile/[" + i + "]");

                        String name = reader.getName();
                        String value = reader.getValue();
                        // A later element whose name differs only in case overwrites an earlier
                        // one.
                        profiles.put(name.toLowerCase(), value);

                        reader.select("/RSSBusGlobalProfile/");
                    }
                }
            }
        } catch (Throwable e) {}
        finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {}
        }
        return profiles;
    }

    public String getValue(String name){
        Hashtable profiles = readProfiles();
        // The name is lowercased to match the keys stored by readProfiles.
        return (String)profiles.get(name.toLowerCase());
    }
}
