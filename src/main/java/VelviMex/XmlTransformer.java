package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * Canonicalizes XML with the JDK's XML Signature transforms (C14N 1.0/1.1, exclusive C14N, with
 * or without comments), with the inclusive namespace prefixes of exclusive C14N.
 */
class XmlTransformer
{
  private String transform = CanonicalizationMethod.EXCLUSIVE;
  private String prefixes = "";
  private byte[] input = EmptyBytes.EMPTY;

  /** Writes the inclusive namespace prefix list, normalized, to out. */
  public void configure(String prefixList, Counter out)
  {
    // Runs of whitespace become one space, e.g. " ds  xs\n" gives "ds xs".
    String list = prefixList == null ? "" : prefixList.trim().replaceAll("\\s+", " ");
    out.append(list);
  }

  /** Sets the transform URI and the prefix list; the other settings leave the output as it is. */
  public void configure(String prefixList, String transform, boolean sign, boolean validate, String queryCache, boolean bearer)
  {
    this.prefixes = prefixList == null ? "" : prefixList;
    // A null or empty transform keeps the current one, exclusive C14N at first.
    if (transform != null && transform.length() > 0) this.transform = transform;
  }

  public void setInput(String xml, boolean isText)
  {
    input = xml.getBytes(StandardCharsets.UTF_8);
  }

  public void setInput(InputStream in)
  {
    try
    {
      input = in.readAllBytes();
    }
    catch (java.io.IOException e)
    {
      throw new InvalidArgumentException(e, 1224, "An I/O exception has occurred: " + e.getMessage());
    }
  }

  /** The canonical form of the input. */
  public String getResult()
  {
    try
    {
      TransformService ts = TransformService.getInstance(transform, "DOM");
      TransformParameterSpec spec = null;
      // The prefix test matches exclusive C14N both with and without comments, since the
      // with-comments URI starts with the plain one.
      if (transform.startsWith(CanonicalizationMethod.EXCLUSIVE) && prefixes.trim().length() > 0)
      {
        spec = new ExcC14NParameterSpec(Arrays.asList(prefixes.trim().split(" ")));
      }
      ts.init(spec);
      OctetStreamData out = (OctetStreamData)ts.transform(new OctetStreamData(new ByteArrayInputStream(input)), null);
      // Canonical XML is UTF-8, so the bytes are read as UTF-8.
      return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "XML transform failed: " + InvalidArgumentException.describe(e));
    }
  }

  /** Writes the JDK name of the OAEP digest given by its XML digest method URI to out. */
  public void writeParameters(String uri, Counter out)
  {
    // The text after '#', e.g. "...xmldsig#sha1" gives "sha1"; a URI with no '#' is passed whole.
    out.append(HashAlgorithm.jdkName(uri.substring(uri.indexOf('#') + 1)));
  }
}
