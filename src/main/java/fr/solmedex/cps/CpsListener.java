package fr.solmedex.cps;

/**
 * Écoute les évènements de la carte CPS.
 */
public interface CpsListener {

    /**
     * The callbacks carry no arguments, so a listener must ask the facade for any state it needs.
     */
    void onLoggedIn();

    void onInsert();

    void onDislodge();
}
