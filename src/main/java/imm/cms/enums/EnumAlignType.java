/*
 * Maps alignment codes to nine alignment constants. A code can arrive as the string "1" to "9" or
 * as the int 1 to 9, and both lookups agree: 1 is BOTTOM_LEFT and 9 is TOP_RIGHT. Anything
 * unrecognised falls back to UNKNOWN.
 */
package imm.cms.enums;

public enum EnumAlignType {

    UNKNOWN("")
    , BOTTOM_LEFT("1")
    , BOTTOM_CENTER("2")
    , BOTTOM_RIGHT("3")
    , CENTER_LEFT("4")
    , CENTER("5")
    , CENTER_RIGHT("6")
    , TOP_LEFT("7")
    , TOP_CENTER("8")
    , TOP_RIGHT("9")
    ;

    public final String value;

    EnumAlignType(String value) {
        this.value = value;
    }

    /**
     * Compares exactly with String.equals and returns UNKNOWN for null. For example, "5" gives
     * CENTER, but " 5" or "05" gives UNKNOWN because there is no trimming or number parsing.
     */
    public static EnumAlignType getInstance(String value) {
        return (value == null) ? UNKNOWN :
                value.equals(BOTTOM_LEFT.value) ? BOTTOM_LEFT :
                    value.equals(BOTTOM_CENTER.value) ? BOTTOM_CENTER :
                        value.equals(BOTTOM_RIGHT.value) ? BOTTOM_RIGHT :
                            value.equals(CENTER_LEFT.value) ? CENTER_LEFT :
                                value.equals(CENTER.value) ? CENTER :
                                    value.equals(CENTER_RIGHT.value) ? CENTER_RIGHT :
                                        value.equals(TOP_LEFT.value) ? TOP_LEFT :
                                            value.equals(TOP_CENTER.value) ? TOP_CENTER :
                                                value.equals(TOP_RIGHT.value) ? TOP_RIGHT : UNKNOWN;
    }

    /**
     * Uses the same mapping as the string lookup. Zero, negatives and anything above 9 give
     * UNKNOWN, so getInstance(0) is UNKNOWN.
     */
    public static EnumAlignType getInstance(int value) {
        return (value == 1) ? BOTTOM_LEFT :
                (value == 2) ? BOTTOM_CENTER :
                    (value == 3) ? BOTTOM_RIGHT :
                        (value == 4) ? CENTER_LEFT :
                            (value == 5) ? CENTER :
                                (value == 6) ? CENTER_RIGHT :
                                    (value == 7) ? TOP_LEFT :
                                        (value == 8) ? TOP_CENTER :
                                            (value == 9) ? TOP_RIGHT : UNKNOWN;
    }


}
