/*
 * Builds the CPS exception types: each static factory returns a new instance of a nested
 * CpsException subclass, so callers write throw CpsExceptions.cardNotFound() and can catch by
 * subclass. Most subclasses carry a fixed French message and have private constructors, so they
 * can only be created here. ReadError, SignError and SessionError have public constructors and
 * accept a caller's message.
 */
package fr.solmedex.cps;

public class CpsExceptions {

    /**
     * The path is put into the message as given, e.g. "/opt/lib.so" gives "Erreur lors du
     * chargement du module /opt/lib.so.".
     */
    public static ModuleNotFound moduleNotFound(String path, Throwable cause) {
        return new ModuleNotFound(path, cause);
    }

    public static ReaderNotFound readerNotFound() {
        return new ReaderNotFound();
    }

    public static CardNotFound cardNotFound() {
        return new CardNotFound();
    }

    public static CardChanged cardChanged() {
        return new CardChanged();
    }

    /**
     * Both badPin overloads give the same message; this one also keeps the underlying failure as
     * the cause.
     */
    public static BadPin badPin(Throwable cause) {
        return new BadPin(cause);
    }

    public static BadPin badPin() {
        return new BadPin();
    }

    public static NoPin noPin() {
        return new NoPin();
    }

    /**
     * PinLocked can only be built with a cause.
     */
    public static PinLocked pinLocked(Throwable cause) {
        return new PinLocked(cause);
    }

    public static SessionClosed sessionClosed() {
        return new SessionClosed();
    }

    /**
     * Uses the fixed message "Erreur de lecture CPx"; the overloads below replace it with the
     * caller's message.
     */
    public static ReadError readError(Throwable cause) {
        return new ReadError(cause);
    }

    public static ReadError readError(String message) {
        return new ReadError(message);
    }

    public static ReadError readError(String message, Throwable cause) {
        return new ReadError(message, cause);
    }

    public static SignError signError(String message, Throwable cause) {
        return new SignError(message, cause);
    }

    /**
     * The only factory for SessionError, so the one-argument SessionError constructor is reached
     * only by calling it directly.
     */
    public static SessionError sessionError(String message, Throwable cause) {
        return new SessionError(message, cause);
    }

    public static class ModuleNotFound extends CpsException {

        private ModuleNotFound(String path, Throwable cause) {
            super(String.format("Erreur lors du chargement du module %s.", path), cause);
        }
    }

    public static class ReaderNotFound extends CpsException {

        private ReaderNotFound() {
            super("Erreur lors de la recheche de lecteur.");
        }
    }

    public static class CardNotFound extends CpsException {

        private CardNotFound() {
            super("Pas de carte disponible.");
        }
    }

    public static class CardChanged extends CpsException {

        private CardChanged() {
            super("Carte changée.");
        }
    }

    public static class BadPin extends CpsException {

        private BadPin() {
            super("Erreur de saisie du code PIN");
        }

        private BadPin(Throwable cause) {
            super("Erreur de saisie du code PIN", cause);
        }
    }

    public static class NoPin extends CpsException {

        private NoPin() {
            super("Code PIN non saisi");
        }
    }

    public static class PinLocked extends CpsException {

        private PinLocked(Throwable cause) {
            super("Carte verrouillée", cause);
        }
    }

    public static class SessionClosed extends CpsException {

        private SessionClosed() {
            super("Aucune session CPx ouverte");
        }
    }

    public static class ReadError extends CpsException {

        public ReadError(Throwable cause) {
            super("Erreur de lecture CPx", cause);
        }

        public ReadError(String message) {
            super(message);
        }

        public ReadError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class SignError extends CpsException {

        public SignError(Throwable cause) {
            super("Erreur de lecture CPx", cause);
        }

        public SignError(String message) {
            super(message);
        }

        public SignError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class SessionError extends CpsException {

        public SessionError(String message) {
            super(message);
        }

        public SessionError(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
