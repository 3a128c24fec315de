package VelviMex;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses an XML document (the JDK's DOM) and walks it by path with one selected element.
 * A path is a list of steps split by "/": a step is an element's local name (prefixes are not
 * compared) or "[n]", the n-th child element counting from 1. A path starting with "/" starts
 * at the document, any other at the selected element.
 */
class SoapEngine extends ComponentBase
{
  /** The attributes of the selected element, namespace declarations apart. */
  public Vector attributes = new Vector();

  private Element root = null;
  private Element current = null;
  private Vector namespaces = new Vector();

  public SoapEngine(Object events, Object owner)
  {
    super(events, owner);
    // The defaults of a new engine; the parser reads them as the strings "true" or otherwise.
    setting("NamespaceAware", true);
    setting("Validating", false);
    setting("IgnoreBadAttributePrefixes", true);
    setting("IgnoreBadElementPrefixes", true);
    setting("CacheContent", true);
    setting("PreserveWhitespace", false);
  }

  public void setNamespaceAware(boolean value) throws EngineException
  {
    setting("NamespaceAware", value);
  }

  /** Kept as a property: SOAP envelopes carry no DTD to validate against. */
  public void setValidating(boolean value) throws EngineException
  {
    setting("Validating", value);
  }

  public String resolveProperty(ConfigProperty property)
  {
    return handleProperty(property);
  }

  /** Drops the parsed document. */
  public void release()
  {
    root = null;
    choose(null);
  }

  /** Drops the document and the namespaces. */
  public void reset()
  {
    release();
    namespaces = new Vector();
  }

  /**
   * Parses a whole document, selects its root and gathers its namespace declarations. The flag
   * (false from SoapRequest) is not needed for a whole document.
   */
  public void parse(String xml, boolean flag) throws EngineException
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      // Any value other than "true" turns the option off.
      f.setNamespaceAware("true".equals(config("NamespaceAware")));
      // External entities and external DTDs are neither read nor loaded while parsing.
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setIgnoringElementContentWhitespace(!"true".equals(config("PreserveWhitespace")));
      root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      // Every parse failure becomes error 101, and the previous document stays selected.
      throw new EngineException(e, 101, "Invalid XML: " + e.getMessage());
    }
    // The list holds the prefixed declarations of all elements in document order, duplicates
    // included.
    namespaces = new Vector();
    gatherNamespaces(root);
    choose(root);
  }

  private void gatherNamespaces(Element e)
  {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Attr a = (Attr)attrs.item(i);
      // A default xmlns has no prefix and is not gathered. substring(6) drops "xmlns:".
      if (a.getName().startsWith("xmlns:")) {
        namespaces.add(new NamespaceEntry(a.getName().substring(6), a.getValue()));
      }
    }
    for (Element c : children(e)) {
      gatherNamespaces(c);
    }
  }

  public Vector getNamespaceList()
  {
    return namespaces;
  }

  public int getNamespaceCount()
  {
    return namespaces.size();
  }

  public NamespaceEntry getNamespace(int index)
  {
    return (NamespaceEntry)namespaces.get(index);
  }

  /** Whether the path leads to an element; the selection stays. */
  public boolean hasNode(String path)
  {
    return find(path) != null;
  }

  /** Whether the path leads to an element; if it does, that element is selected. */
  public boolean exists(String path)
  {
    Element e = find(path);
    if (e != null) {
      choose(e);
    }
    return e != null;
  }

  public void select(String path) throws EngineException
  {
    Element e = find(path);
    if (e == null) {
      throw new EngineException(102, "XPath not found: " + path + ".");
    }
    choose(e);
  }

  /** The child elements of the selected element. */
  public Vector<Element> getBodyItems()
  {
    return current == null ? new Vector<Element>() : children(current);
  }

  /** The local name of the selected element. */
  public String getRootName()
  {
    return current == null ? "" : name(current);
  }

  /** The text of the selected element: SoapRequest keeps it as a response parameter's value. */
  public String getRootNamespace()
  {
    return current == null ? "" : current.getTextContent();
  }

  /** The selected element as XML text. */
  public String getXmlTree()
  {
    if (current == null) {
      return "";
    }
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(current), new StreamResult(out));
      return out.toString();
    }
    catch (Exception e)
    {
      throw new EngineException(e, 101, e.getMessage());
    }
  }

  private void choose(Element e)
  {
    current = e;
    // A new Vector, not a cleared one, so a list taken earlier keeps the old attributes.
    attributes = new Vector();
    if (e != null)
    {
      NamedNodeMap attrs = e.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr a = (Attr)attrs.item(i);
        if (!a.getName().equals("xmlns") && !a.getName().startsWith("xmlns:")) {
          attributes.add(new HeaderAttribute(a.getName(), a.getValue()));
        }
      }
    }
  }

  private Element find(String path)
  {
    // With no parsed document, every path fails.
    if (path == null || root == null) {
      return null;
    }
    Element at = current;
    // E.g. "/Envelope/Body" splits into "", "Envelope", "Body", and the root must be named
    // Envelope. "/" alone splits into nothing and fails.
    String[] steps = path.split("/");
    int first = 0;
    if (path.startsWith("/"))
    {
      if (steps.length < 2 || !steps[1].equals(name(root))) {
        return null;
      }
      at = root;
      first = 2;
    }
    for (int i = first; i < steps.length && at != null; i++)
    {
      String step = steps[i];
      // Empty steps, as from "a//b", are skipped.
      if (step.length() == 0) {
        continue;
      }
      Vector<Element> kids = children(at);
      at = null;
      if (step.startsWith("[") && step.endsWith("]"))
      {
        // An index that is no number throws NumberFormatException.
        int n = Integer.parseInt(step.substring(1, step.length() - 1));
        // An index outside 1..child count ends the path with no element.
        at = n >= 1 && n <= kids.size() ? kids.get(n - 1) : null;
      }
      else
      {
        for (Element k : kids) {
          // The first child with the name is taken.
          if (at == null && name(k).equals(step)) {
            at = k;
          }
        }
      }
    }
    return at;
  }

  private static String name(Element e)
  {
    // An element parsed without namespace awareness has no local name, so its tag name is used.
    return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
  }

  private static Vector<Element> children(Element e)
  {
    Vector<Element> v = new Vector<Element>();
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      // Text, comments and other nodes are not children for paths.
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
        v.add((Element)list.item(i));
      }
    }
    return v;
  }
}
