package VelviMex;

import java.sql.SQLException;

/**
 * Licence check of the driver. This build holds no licence keys and accepts none: every product
 * instance key is refused and every validation fails with a licence error.
 */
public class LicenseValidator
{
  /**
   * Error type reported through validate's errType: no valid licence.
   */
  public static final int NO_LICENSE = 1;

  /**
   * Always false: no product instance key is valid.
   */
  public static boolean isValidKey(String key)
  {
    return false;
  }

  /**
   * Always throws the licence error, whatever runtime key is given; errType[0] receives NO_LICENSE.
   */
  public static void validate(int productCode, Class<?> caller, String rtk, boolean cloudMode, int[] errType)
    throws Exception
  {
    // errType is set before the throw, so a caller that catches still sees the reason; a null or
    // empty array is skipped.
    if (errType != null && errType.length > 0)
      errType[0] = NO_LICENSE;
    // SQLState 28000 is the standard invalid-authorization class; the RTK is named only when one
    // was given.
    throw new SQLException("No valid license was found for this driver" + (StringUtils.isNullOrEmpty(rtk) ? "." : ": the runtime key (RTK) was refused."), "28000");
  }
}
