package fr.solmedex.cps.security;

import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.CpsOperationProviderSpi;

import java.security.Provider;
import java.security.Security;

/**
 * Security provider whose Signature SHA256WithRSA signs with the card's keys (CpsPrivateKey).
 */
public class CpsSecurityProvider extends Provider {

    public static final String NAME = "CPS";

    private CpsSecurityProvider(CpsFacade cpsFacade) {
        super(NAME, "1.0", "Signature par la carte CPS");
        // newInstance is overridden so each Signature engine gets this facade; the default would
        // build the named class reflectively with no facade.
        putService(new Service(this, "Signature", CpsOperationProviderSpi.SupportedAlgorithm.SHA256WithRSA.name(),
                CpsOperationProviderSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new CpsOperationProviderSpi(cpsFacade);
            }
        });
    }

    /**
     * Adds the provider, bound to this facade, unless one is registered already.
     */
    public static synchronized void registerIfNone(CpsFacade cpsFacade) {
        // The first facade registered wins; later calls with another facade leave the existing
        // provider in place.
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new CpsSecurityProvider(cpsFacade));
        }
    }
}
