package fr.solmedex.cps.security;

import fr.solmedex.cps.IgcSanteAlias;

import java.security.PrivateKey;

/**
 * A private key that stays on the card: it only names the card's key pair.
 */
public class CpsPrivateKey implements PrivateKey {

    private final IgcSanteAlias alias;

    public CpsPrivateKey(IgcSanteAlias alias) {
        this.alias = alias;
    }

    public IgcSanteAlias getAlias() {
        return alias;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        // The key material never leaves the card, so there is no encoding: format and encoding are
        // null, as the Key contract allows.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
