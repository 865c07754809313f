package fr.solmedex.cps;

import fr.solmedex.cps.model.CpsCardInfo;

import java.util.List;

/**
 * Fournit le code PIN de la carte CPS et affiche les erreurs de la carte.
 */
public interface PinProvider {

    /**
     * The facade passes the returned characters straight to the card as the PIN.
     */
    char[] getPin();

    /**
     * This gets the last card error before each new prompt, or "" when no exception was given.
     */
    void showError(String message);

    /**
     * Called by the facade that uses this provider; a provider that doesn't need the facade
     * ignores it.
     */
    default void registerCps(CpsFacade cps) {
    }

    /**
     * Un provider qui laisse choisir l'activité parmi celles de la carte.
     */
    interface WithSelectActivity extends PinProvider {

        /**
         * The returned value is stored as the selected index into the list given.
         */
        int selectActivity(List<CpsCardInfo.CpsActivityPs> activities);
    }

    /**
     * Un provider qui propose des actions à l'utilisateur.
     */
    interface WithActions extends PinProvider {

        void addAction(String name, Runnable action);
    }
}
