package fr.solmedex.cps;

/**
 * Labels of the card's data objects.
 */
public enum CpsObjectNames {
    /**
     * The constant names double as the keys of the decoded data map, so renaming one changes the
     * lookup.
     */
    CPS_ID_CARD,
    CPS_NAME_PS,
    CPS_LANG_PS,
    CPS_INFO_PS,
    CPS_SIT_FACT,
    CPS_ACTIVITY_XY_PS;

    /**
     * The label of the numbered object, XY as two digits: CPS_ACTIVITY_XY_PS.name(1) gives
     * "CPS_ACTIVITY_01_PS".
     */
    public String name(int index) {
        return name().replace("XY", String.format("%02d", index));
    }
}
