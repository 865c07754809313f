package fr.solmedex.cps;

/**
 * The card's two key pairs, with the text their labels hold.
 */
public enum IgcSanteAlias {
    /**
     * getLabel gives the text, not name(); the two differ in case.
     */
    AUTHENTIFICATION("Authentification"),
    SIGNATURE("Signature");

    private final String label;

    IgcSanteAlias(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
