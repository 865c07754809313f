/*
 * Wraps a SHA-256 hash in a DER-encoded DigestInfo, the algorithm identifier followed by the hash
 * octets.
 */
package fr.solmedex.cps.asn1;

import fr.solmedex.cps.CpsException;

import java.io.IOException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class ASN1Encoder {

    /**
     * The parameters are an explicit DER NULL, not absent, which changes the encoded bytes.
     */
    static final AlgorithmIdentifier SHA_256_ALGORITHM = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);

    /**
     * The input length is not checked, and the checked IOException is rethrown as the unchecked
     * CpsException.
     */
    public static byte[] derEncode(final byte[] sha256Encoded) {
        try {
            DigestInfo dInfo = new DigestInfo(SHA_256_ALGORITHM, sha256Encoded);
            return dInfo.getEncoded("DER");
        }
        catch (IOException ex) {
            throw new CpsException("Problème lors de l'encodage sha256", ex);
        }
    }
}
