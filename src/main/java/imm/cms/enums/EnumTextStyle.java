/*
 * Maps style codes 1 to 3, as strings or ints, to BOLD, ITALIC and ITALIC_BOLD. Null or any other
 * code gives UNKNOWN.
 */
package imm.cms.enums;

public enum EnumTextStyle {

    UNKNOWN("")
    , BOLD("1")
    , ITALIC("2")
    , ITALIC_BOLD("3")
    ;

    public final String value;

    EnumTextStyle(String value) {
        this.value = value;
    }

    /**
     * Exact match: "2" gives ITALIC, while "4" or null gives UNKNOWN.
     */
    public static EnumTextStyle getInstance(String value) {
        return (value == null) ? UNKNOWN :
                value.equals(BOLD.value) ? BOLD :
                    value.equals(ITALIC.value) ? ITALIC :
                        value.equals(ITALIC_BOLD.value) ? ITALIC_BOLD : UNKNOWN;
    }

    /**
     * The int form uses the same numbers; 0 or 4 gives UNKNOWN.
     */
    public static EnumTextStyle getInstance(int value) {
        return (value == 1) ? BOLD :
                (value == 2) ? ITALIC :
                    (value == 3) ? ITALIC_BOLD : UNKNOWN;
    }


}
