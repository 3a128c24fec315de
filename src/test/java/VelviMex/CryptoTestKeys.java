package VelviMex;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * Key stores made with the JDK's keytool for the crypto tests.
 */
class CryptoTestKeys
{
  /** Runs keytool with the given arguments. */
  static void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    // The child's output is read to the end before waitFor, so keytool cannot block on a full
    // pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // keytool's output is put in the exception to show why it failed.
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
  }

  /** A PKCS#12 file holding an RSA key and a self-signed certificate for each subject. */
  static File pkcs12(String password, String... subjects) throws Exception
  {
    File dir = Files.createTempDirectory("keys").toFile();
    File file = new File(dir, "store.p12");
    for (int i = 0; i < subjects.length; i++)
    {
      // Aliases are key0, key1, ... in subject order, which the tests look up. Every entry is
      // keyed with the store password.
      keytool("-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", password,
        "-alias", "key" + i, "-dname", subjects[i], "-keyalg", "RSA", "-keysize", "2048", "-validity", "30");
    }
    return file;
  }

  static KeyStore load(File file, String password) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file))
    {
      ks.load(in, password.toCharArray());
    }
    return ks;
  }
}
