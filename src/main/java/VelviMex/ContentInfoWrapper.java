/*
 * Pairs a certificate choice with a CertStore filled from the certificates inside its content,
 * taking either a built choice or raw bytes to decode.
 */
package VelviMex;

class ContentInfoWrapper {

    public CertificateChoice contentInfo = null;
    public CertStore store = null;

    public ContentInfoWrapper(CertificateChoice choice) {
        contentInfo = choice;
        store = new CertStore();
        CertHelper.addAll(store, contentInfo.sequenceChoice.content.certificates);
    }

    public ContentInfoWrapper(byte[] data) {
        contentInfo = new CertificateChoice();
        store = new CertStore();
        // Decoding must come first, because the certificates are read out of the decoded
        // structure.
        contentInfo.decode(data);
        CertHelper.addAll(store, contentInfo.sequenceChoice.content.certificates);
    }

    public byte[] getEncoded() {
        // A null choice yields the shared empty array.
        return (contentInfo == null) ? EmptyBytes.EMPTY : contentInfo.getEncoded();
    }
}
