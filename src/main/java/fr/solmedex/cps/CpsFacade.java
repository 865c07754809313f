/*
 * Gives access to a CPS card through a selectable reader. It covers the PIN and login state,
 * certificates and private keys by alias, signing, raw data objects by name and the holder's
 * information. Registered listeners hear of login, insertion and removal.
 */
package fr.solmedex.cps;

import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Accès à la carte CPS.
 */
public interface CpsFacade {

    List<CardReaderInfo> getAvailableReaders();

    void selectReader(Long cardReaderId);

    void addListener(CpsListener listener);

    boolean isAvailable();

    boolean isLogged();

    void setPin(char[] pin);

    X509Certificate getCertificate(IgcSanteAlias alias);

    X509Certificate[] getCertificationChain(IgcSanteAlias alias);

    PrivateKey getPrivateKey(IgcSanteAlias alias);

    byte[] sign(IgcSanteAlias alias, byte[] data, CpsOperationProviderSpi.SupportedAlgorithm algorithm);

    byte[] findObject(String cpsObjectName);

    CpsCardInfo readInfo();

    CpsCardInfo readInfo(boolean withActivitySelected);

    PinProvider getPinProvider();

    void close();
}
