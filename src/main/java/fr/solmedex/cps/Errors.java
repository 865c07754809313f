/*
 * Holds user-facing error texts; getMessage prefixes the constant name, e.g. NO_CARD gives
 * "[NO_CARD] Veuillez insérer une carte.".
 */
package fr.solmedex.cps;

public enum Errors {

    NO_READER("Veuillez brancher un lecteur de carte et insérer une carte."),
    NO_CARD("Veuillez insérer une carte."),
    INIT_ERROR("Session non initialisée."),
    PIN_ERROR("Code pin incorrect."),
    NO_PIN_ERROR("Veuillez saisir un code pin."),
    PIN_LOCKED_ERROR("Carte vérrouillée.");
    private String message;

    Errors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return String.format("[%s] %s", name(), message);
    }
}
