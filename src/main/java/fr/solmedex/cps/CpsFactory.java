/*
 * Builds the CpsFacade from a library path and a PinProvider, and reports a failure to the user
 * through the provider instead of throwing.
 */
package fr.solmedex.cps;

import fr.solmedex.cps.internal.SystemUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CpsFactory {

    private static final Logger log = LoggerFactory.getLogger(CpsFactory.class);

    /**
     * Returns null when the facade cannot be created, after showing the message through the
     * provider and logging it with the stack trace, so callers must check for null.
     */
    public static CpsFacade create(String libFilePath, PinProvider provider) {
        try {
            return new IaikCpsFacade(SystemUtils.getLibPath(libFilePath), provider);
        } catch (CpsException ex) {
            provider.showError(ex.getMessage());
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Deprecated
    public static CpsRunningContext createWithContext(final String libFilePath,
                                                      PinProvider provider) {

        // The path goes through SystemUtils.getLibPath here and again inside create; cpsFacade
        // stays null when create fails, and needUpdateConfig keeps its default of false.
        CpsRunningContext.CpsRunningContextBuilder context =
                CpsRunningContext.builder().libFilePath(SystemUtils.getLibPath(libFilePath));
        CpsFacade facade = create(libFilePath, provider);
        context.cpsFacade(facade);
        return context.build();
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class CpsRunningContext {

        private String libFilePath;
        private CpsFacade cpsFacade;
        private boolean needUpdateConfig;
    }
}
