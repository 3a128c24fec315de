package VelviMex;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads an inline aggregate into rows: a JSON array of objects (each object a row), one JSON
 * object (one row), or XML elements (each element a row, its child elements the values). A
 * value's path is the root path, '/' and its name in lower case ("/json/title"); the column map
 * gives the column it goes to, else the value keeps its own name. Each row goes to the row
 * handler.
 */
class JsonTableLoader
{
  private final SessionContext context;
  private Hashtable columnPaths = new Hashtable();
  private Hashtable columnNames = new Hashtable();
  private boolean flattenObjects = true;
  private boolean flattenArrays = true;
  private boolean inferTypes = true;
  private AggregateMode emptyMode = AggregateMode.EMPTY_ROW;
  private RowCollector rowHandler;

  public JsonTableLoader(SessionContext context)
  {
    this.context = context;
  }

  /** The column of each value path. */
  public void setColumnPaths(Hashtable paths)
  {
    this.columnPaths = paths;
  }

  /** The column name of each value path, where the path map has none. */
  public void setColumnNames(Hashtable names)
  {
    this.columnNames = names;
  }

  /** With flattening a nested object gives one column per member (name.member); without, its JSON text. */
  public void setFlattenObjects(boolean flatten)
  {
    this.flattenObjects = flatten;
  }

  /** With flattening a nested array gives one column per element (name.1, name.2, ...); without, its JSON text. */
  public void setFlattenArrays(boolean flatten)
  {
    this.flattenArrays = flatten;
  }

  public void setEmptyMode(AggregateMode mode)
  {
    this.emptyMode = mode;
  }

  /** With type inference numbers are loaded in plain form and booleans in lower case; without, as written. */
  public void setInferTypes(boolean infer)
  {
    this.inferTypes = infer;
  }

  public void setRowHandler(RowCollector handler)
  {
    this.rowHandler = handler;
  }

  public SessionContext getContext()
  {
    return context;
  }

  /** Loads the aggregate text; rootPath is the path of its root ("/json"). */
  public void load(String text, String rootPath) throws ProtocolException
  {
    // Trimming lets leading whitespace come before the '<' that selects XML.
    String aggregate = text.trim();
    Vector<ValueMap> rows = new Vector<ValueMap>();
    try
    {
      if (aggregate.startsWith("<"))
      {
        loadXml(aggregate, rootPath, rows);
      }
      else
      {
        JsonDocumentParser parser = new JsonDocumentParser(null);
        parser.setStrict(true);
        parser.setText(aggregate);
        if (parser.getDepth() == JsonDocumentParser.ARRAY)
        {
          for (JsonItem item : parser.getItems())
          {
            // One non-object item fails the whole load, and no row reaches the handler.
            if (item.getType() != JsonDocumentParser.OBJECT)
            {
              throw new ProtocolException("aggregate", "The aggregate element '" + item.getValue() + "' is not an object.");
            }
            rows.add(readObject(item.getValue(), rootPath));
          }
        }
        else if (parser.getDepth() == JsonDocumentParser.OBJECT)
        {
          // An empty object gives no row; the empty mode below decides what happens.
          if (parser.getCount() > 0)
          {
            rows.add(readObject(aggregate, rootPath));
          }
        }
        else
        {
          throw new ProtocolException("aggregate", "The value is not an aggregate: " + aggregate);
        }
      }
    }
    catch (InvalidArgumentException e)
    {
      throw new ProtocolException("aggregate", "The aggregate is not valid: " + e.getMessage(), e);
    }
    // With EMPTY_ROW, an aggregate without rows, such as "[]" or "{}", still gives one empty row.
    if (rows.isEmpty() && emptyMode == AggregateMode.EMPTY_ROW)
    {
      rows.add(RecordFactory.create());
    }
    // Rows reach the handler only once the whole aggregate has been read.
    for (ValueMap row : rows)
    {
      rowHandler.addRow(row);
    }
  }

  private ValueMap readObject(String json, String rootPath) throws ProtocolException
  {
    JsonDocumentParser parser = new JsonDocumentParser(null);
    parser.setText(json);
    ValueMap row = RecordFactory.create();
    addItems(row, parser.getItems(), rootPath, null);
    return row;
  }

  private void addItems(ValueMap row, Vector<JsonItem> items, String path, String prefix) throws ProtocolException
  {
    int index = 0;
    for (JsonItem item : items)
    {
      index++;
      // Array items have no name and are numbered from 1. Tags ["a","b"] gives names tags.1 and
      // tags.2 at paths ".../tags/1" and ".../tags/2".
      String name = item.getName() != null ? item.getName() : String.valueOf(index);
      // The path is in lower case for the column maps; the name keeps its case.
      String itemPath = path + "/" + name.toLowerCase();
      String fullName = prefix == null ? name : prefix + "." + name;
      boolean flatten = item.getType() == JsonDocumentParser.OBJECT ? flattenObjects
        : item.getType() == JsonDocumentParser.ARRAY && flattenArrays;
      if (flatten)
      {
        JsonDocumentParser parser = new JsonDocumentParser(null);
        parser.setText(item.getValue());
        addItems(row, parser.getItems(), itemPath, fullName);
      }
      else if (item.getType() != JsonDocumentParser.NULL)
      {
        put(row, itemPath, fullName, item.getValue(), item.getType());
      }
    }
  }

  private void put(ValueMap row, String path, String name, String value, int type) throws ProtocolException
  {
    // The path map wins over the name map. With neither, the value keeps its flattened name.
    Object column = columnPaths.get(path);
    if (column == null)
    {
      column = columnNames.get(path);
    }
    if (inferTypes && type == JsonDocumentParser.NUMBER)
    {
      // E.g. "1e3" becomes "1000" and "1.50" stays "1.50".
      value = new java.math.BigDecimal(value).toPlainString();
    }
    else if (inferTypes && type == JsonDocumentParser.BOOL)
    {
      value = value.toLowerCase();
    }
    row.put(column != null ? column.toString() : name, value);
  }

  /** XML: each top-level element is a row (or each child of a single wrapper element). */
  private void loadXml(String xml, String rootPath, Vector<ValueMap> rows) throws ProtocolException
  {
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Doctype declarations are refused and entity references are not expanded.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      // The wrapper lets the text hold several top-level elements.
      root = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<aggregate>" + xml + "</aggregate>"))).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new ProtocolException("aggregate", "The aggregate is not valid: " + e.getMessage(), e);
    }
    Vector<Element> elements = children(root);
    // A single element whose first child has children of its own is a wrapper.
    // <orders><order><id>1</id></order></orders> gives one row per order, while
    // <order><id>1</id></order> gives one row.
    if (elements.size() == 1 && !children(elements.get(0)).isEmpty() && !children(children(elements.get(0)).get(0)).isEmpty())
    {
      elements = children(elements.get(0));
    }
    for (Element element : elements)
    {
      ValueMap row = RecordFactory.create();
      for (Element value : children(element))
      {
        // XML values load as strings, so no type inference applies. The text content includes the
        // text of nested elements.
        put(row, rootPath + "/" + value.getTagName().toLowerCase(), value.getTagName(), value.getTextContent(), JsonDocumentParser.STRING);
      }
      rows.add(row);
    }
  }

  private static Vector<Element> children(Element parent)
  {
    Vector<Element> elements = new Vector<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        elements.add((Element) n);
      }
    }
    return elements;
  }
}
