package VelviMex;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate read from its DER or PEM encoding.
 */
public class CertificateData {

    private final X509Certificate certificate;

    public CertificateData(byte[] data) throws InvalidArgumentException {
        try {
            // The JDK factory accepts both DER and PEM.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException | RuntimeException e) {
            throw new InvalidArgumentException(e, 271, "Invalid certificate data: " + e.getMessage());
        }
    }

    /** The subject's distinguished name, RFC 2253 form (e.g. "CN=host,O=Org"). */
    public String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

}
