/*
 * Holds an ASN.1 time as ASCII text plus a tag: 23 for the 13-character two-digit-year form and 24
 * for the 15-character form. updateNow sets both from the GMT clock, decodeContent sets them from
 * parsed bytes, writeTo emits the text under the current tag, and toUtcString widens either form
 * to a four-digit year without the Z.
 */
package VelviMex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 UTCTime/GeneralizedTime node: stores/parses canonical GMT timestamp strings
 * and converts between GeneralizedTime or UTCTime forms.
 */
class Asn1UtcTime
  extends Asn1Object
{
  String value = "";

  public Asn1UtcTime()
  {
    tag = 23;
    setConstructed(false);
  }

  public Asn1UtcTime(String utcTime)
  {
    tag = 23;
    value = utcTime;
    setConstructed(false);
  }

  public void updateNow()
  {
    value = formatCurrentTime();

    if (value.length() == 13)
    {
      tag = 23;
    }
    else
    {
      tag = 24;
    }
  }

  private static String formatCurrentTime()
  {
    String val1;
    DateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");

    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    val1 = formatter.format(new Date()) + "Z";

    String val2 = "";
    formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    val2 = formatter.format(new Date()) + "Z";

    // This compares the four-digit year as text: in 2024, "2024" < "2050", so the two-digit form
    // such as 240315120000Z is returned.
    if (val2.substring(0,4).compareTo("2050") < 0)
    {
      return val1; // earlier than the year 2050
    }
    else
    {
      return val2; // now future
    }
  }

  public String toUtcString()
  {
    String utcString = "";

    if (tag == 23 && value.length()==13)
    {
      // Years below 50 get "20" and the rest get "19": 491231235959Z becomes 20491231235959, and
      // 990101000000Z becomes 19990101000000 once the Z is trimmed.
      if (Integer.parseInt(ByteUtils.substring(value, 0, 2)) < 50)
      {
        utcString = "20" + value;
      }
      else
      {
        utcString = "19" + value;
      }
    }
    else if (tag == 24)
    {
      utcString = value;
    }
    else
    {
      // This is reached for tag 23 with a length other than 13, or for any tag other than 23 or
      // 24.
      throw new InvalidArgumentException("Could not parse the ASN.1 Date.");
    }

    if (utcString.endsWith("Z"))
    {
      utcString = ByteUtils.trimEnd(utcString, new char[]{ 'Z' });
    }

    return utcString;
  }

  @Override
  public void writeTo(AsnWriter der)
        throws InvalidArgumentException
  {
    der.writeElement(ByteUtils.toAsciiBytes(value), tag);
  }

  @Override
  protected void decodeContent()
  {
    value = ByteUtils.toAscii(encoded);
    tag = parsedTag;
  }

}
