/*
 * The bytes given to update are buffered in memory, and engineSign hands the whole buffer to
 * CpsFacade.sign with the alias taken from the key at init, always as SHA256WithRSA. initSign must
 * come first, since it sets the alias and clears the buffer. Verification and parameters are
 * refused.
 */
package fr.solmedex.cps;

import fr.solmedex.cps.security.CpsPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * The Signature of the CPS security provider: the bytes it is given are signed by the card,
 * with the key of the CpsPrivateKey it was initialised with.
 */
public class CpsOperationProviderSpi extends SignatureSpi {

    public enum SupportedAlgorithm {
        SHA256WithRSA
    }

    private final CpsFacade cpsFacade;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Null until engineInitSign; it stays set across signatures, so a second sign without a new
     * init uses the same key.
     */
    private IgcSanteAlias alias;

    public CpsOperationProviderSpi(CpsFacade cpsFacade) {
        this.cpsFacade = cpsFacade;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof CpsPrivateKey cpsPrivateKey)) {
            throw new InvalidKeyException("Clé CPS attendue");
        }
        alias = cpsPrivateKey.getAlias();
        data.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Vérification non supportée par la carte CPS");
    }

    @Override
    protected void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // The whole message is sent, with no digest computed here; a CpsException becomes a
            // SignatureException so callers of Signature get the JCA's checked type.
            return cpsFacade.sign(alias, data.toByteArray(), SupportedAlgorithm.SHA256WithRSA);
        } catch (CpsException ex) {
            throw new SignatureException(ex.getMessage(), ex);
        } finally {
            // Reset in finally so a failed sign leaves no bytes for the next one.
            data.reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new SignatureException("Vérification non supportée par la carte CPS");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException(param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException(param);
    }
}
