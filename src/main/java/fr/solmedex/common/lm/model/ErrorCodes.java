/*
 * Lists error and log codes, each paired with a French message label. LicenseException passes the
 * text from getLabel to String.format with its parameters, and getCode returns the constant name.
 */
package fr.solmedex.common.lm.model;

public enum ErrorCodes {

    TECHNICAL("Une erreur technique est survenue"),
    /**
     * A bare %s label makes the message exactly the first parameter. With no parameter,
     * String.format throws and LicenseException falls back to the raw label.
     */
    FUNCTIONAL("%s"),
    BAD_PARAMETERS("%s"),
    MANDATORY_FIELD("%s"),

    /**
     * Sécurité.
     */
    SECURITY_USER_VALIDITY("Votre compte utilisateur n'est plus valide"),

    SECURITY_AUTH_FAILED("Login ou mot de passe invalide"),

    OTP_NEEDED("Un mot de passe temporaire est nécessaire"),

    INVALID_PASSWORD("Le login ou mot de passe n'est pas valide"),

    OTP_INVALID("Le mot de passe temporaire n'est pas valide"),

    OTP_EXPIRED("Le mot de passe temporaire est expiré"),

    ENTITY_USED("%s"),

    LOGIN_ALREADY_EXIST("%s"),

    EMAIL_ALREADY_EXIST("%s"),

    /**
     * autorisations
     */
    NOT_AUTHORIZED("Vous n'êtes pas autorisé à effectuer cette action"),

    /**
     * Account
     */
    ACCOUNT_LOCKED("Votre compte est vérouillé suite à la saisies 3 mauvais mot de passe"),

    /**
     * Formatted with one parameter, the key: LicenseException(NOTIFICATION_CONTENU_NOT_FOUND,
     * "welcome") puts welcome in place of %s.
     */
    NOTIFICATION_CONTENU_NOT_FOUND("Impossible d'envoyer une notification pour la clé %s car pas de contenu trouvé"),

    /**
     * LICENSE
     */
    LICENSE_UNKNOWN("Votre license n'est pas valide"),

    LICENSE_KEY_REQUIRED("La licenseKey est obligatoire"),

    LICENSE_KEY_WRONG("La licenseKey est invalide"),

    LICENSE_PARAMS_REQUIRED("Vous devez spécifier l'environnement et le token ou la paire licenseKey/client"),

    LICENSE_DELETED("Votre license a été revoquée"),

    LICENSE_EXPIRED("Votre license a expirée"),

    /**
     * Log
     */
    CALL_SERVICE("Appel du service"),

    INSTALLER_START("Lancement installer");

    private String fr;

    ErrorCodes(final String paramLabel) {
        fr = paramLabel;
    }

    public String getLabel() {
        return fr;
    }

    public String getCode() {
        return name();
    }
}
