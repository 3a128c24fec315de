/*
 * Wraps an Encryptor set up with fixed defaults and exposes its decrypt operation. It also acts as
 * the Encryptor's entry listener and passes each callback on to an optional Listener. The shorter
 * constructors chain to the three-argument one, which passes this object as listener, and this
 * object or the given sender as sender.
 */
package VelviMex;

public class StringEncryptor implements EntryListener {

    private Encryptor encryptor = null;
    private Listener listener = null;

    public StringEncryptor() {
        this(null);
    }

    public StringEncryptor(Listener callback) {
        this(callback, null);
    }

    public StringEncryptor(Listener callback, Object pSender) {
        this.listener = callback;
        try {
            encryptor = new Encryptor(this, pSender == null ? this : pSender);
            // The configuring flag is set while the defaults below are applied.
            encryptor.configuring = true;
            encryptor.setEnabled(false);
            encryptor.setAlgorithm("3DES");
            encryptor.setHashAlgorithm("sha256");
            encryptor.setHashName("sha-256");
            encryptor.setPassword("");
            encryptor.setMode(0);
            encryptor.setSalt("");
        } catch (EngineException e) {
        }
        // configuring is cleared after the defaults are applied, including when one of the setters
        // threw.
        encryptor.configuring = false;
    }

    public String decrypt(String value) {
        try {
            return encryptor.decrypt(value);
        } catch (EngineException e) {
            // Encryptor failures surface as an unchecked HttpException that wraps the
            // EngineException, so callers need no throws clause.
            throw new HttpException(e);
        }
    }

    @Override
    public void onPropertyChanged(String pName, String pValue) {
        // Each callback is forwarded only when a listener was given; without one, events are
        // ignored.
        if (listener != null) {
            listener.onPropertyChanged(pName, pValue);
        }
    }

    @Override
    public void onEntry(String pType, String pName, String pUsage, String pValue) {
        if (listener != null) {
            listener.onEntry(pType, pName, pUsage, pValue);
        }
    }

    @Override
    public void onBinaryEntry(String pType, String pName, String pUsage, byte[] pValue) {
        if (listener != null) {
            listener.onBinaryEntry(pType, pName, pUsage, pValue);
        }
    }

    @Override
    public void onArrayEntry(String pType, String[] pKey, String pSubKey, boolean[] pValue) {
        if (listener != null) {
            listener.onArrayEntry(pType, pKey, pSubKey, pValue);
        }
    }

}
