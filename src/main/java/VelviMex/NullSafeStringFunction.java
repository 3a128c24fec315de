/*
 * Maps a null or empty source to an empty string and normalizes any other source; args are
 * ignored.
 */
package VelviMex;

public class NullSafeStringFunction extends ValueFunction implements TemplateFunction {

  @Override
  public String apply(String source, String[] args) throws ProtocolException {
    if (StringUtils.isNullOrEmpty( source )) {
      return "";
    } else {
      return StringUtils.normalize(source);
    }
  }

}
