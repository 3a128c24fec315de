/*
 * Reads text resources from under /resources/ as UTF-8, through one shared instance that is
 * created on first use.
 */
package VelviMex;

class ResourceLoader {

  static private ResourceLoader instance = null;

  static public ResourceLoader getInstance() {
    if (instance == null) {
      instance = new ResourceLoader();
    }

    return instance;
  }

  /**
   * Reads the whole resource to test whether it exists; any failure counts as absent.
   */
  public boolean resourceExists(String name) {
    try {
      return readResource(name) != null;
    } catch (Exception e) {
      return false;
    }
  }

  public String readResource(String name) throws Exception {
    return StringUtils.readResourceAsString("/resources/" + name, "UTF-8");
  }
}
