package VelviMex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A certificate time, shown in a time zone (UTC until {@link #toLocalTime()}).
 */
class CertTime
{
  private final Date date;
  private final TimeZone zone;

  CertTime(Date date, TimeZone zone)
  {
    this.date = date;
    this.zone = zone;
  }

  /** The same time in the local time zone. */
  public CertTime toLocalTime()
  {
    // Same instant; only the zone used by format changes.
    return new CertTime(date, TimeZone.getDefault());
  }

  public String format(String pattern)
  {
    // English locale keeps month and day names the same whatever the default locale is.
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
    f.setTimeZone(zone);
    return f.format(date);
  }
}
