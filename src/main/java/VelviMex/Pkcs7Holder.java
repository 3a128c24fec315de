/*
 * Decodes a PKCS#7 blob that must contain SignedData and adds its certificates to the vector, then
 * sorts the vector with CertHelper. It keeps the raw bytes and wraps the last certificate after
 * sorting as lastEntry, which is null when there are none.
 */
package VelviMex;

import java.util.Vector;

class Pkcs7Holder {

    public Vector certificates = new Vector();
    public byte[] encoded = EmptyBytes.EMPTY;
    public ContentInfoWrapper lastEntry = null;

    public Pkcs7Holder() {
    }

    public void load(byte[] data) {
        Pkcs7Parser parser = new Pkcs7Parser();
        parser.decode(data);
        // Any content other than SignedData throws with code 271 before this object changes.
        if (!(parser.contentInfo.content instanceof SignedData)) {
            throw new InvalidArgumentException(271, "Blob is not a correct PKCS7 structure.");
        }
        SignedData signedData = (SignedData) parser.contentInfo.content;
        // Certificates are added to the existing vector, so calling load twice combines both
        // blobs' certificates.
        for (int i = 0; i < signedData.certificates.count(); i++) {
            certificates.add(signedData.certificates.get(i));
        }
        CertHelper.sort(certificates);
        encoded = data;
        lastEntry = (certificates.size() == 0) ? null : new ContentInfoWrapper((CertificateChoice) certificates.get(certificates.size() - 1));
    }
}
