/*
 * Maps effect codes, given as the strings "1" to "5" or the ints 1 to 5, to five effect constants.
 * Any other input, including null, falls back to NO_EFFECT rather than an unknown marker.
 */
package imm.cms.enums;

public enum EnumMediaEffectType {

    NO_EFFECT("")
    , TOP_BOTTOM("1")
    , BOTTOM_UP("2")
    , LEFT_RIGHT("3")
    , RIGHT_LEFT("4")
    , FADE_IN("5")
    ;

    public final String value;

    EnumMediaEffectType(String value) {
        this.value = value;
    }

    /**
     * Matches exactly, so "3" gives LEFT_RIGHT while "3 " or null gives NO_EFFECT.
     */
    public static EnumMediaEffectType getInstance(String value) {
        return (value == null) ? NO_EFFECT :
                value.equals(TOP_BOTTOM.value) ? TOP_BOTTOM :
                    value.equals(BOTTOM_UP.value) ? BOTTOM_UP :
                        value.equals(LEFT_RIGHT.value) ? LEFT_RIGHT :
                            value.equals(RIGHT_LEFT.value) ? RIGHT_LEFT :
                                value.equals(FADE_IN.value) ? FADE_IN : NO_EFFECT;
    }


    /**
     * Uses the same numbering as the string lookup. For example, 5 gives FADE_IN, and 0 or 6 gives
     * NO_EFFECT.
     */
    public static EnumMediaEffectType getInstance(int value) {
        return (value == 1) ? TOP_BOTTOM :
                (value == 2) ? BOTTOM_UP :
                    (value == 3) ? LEFT_RIGHT :
                        (value == 4) ? RIGHT_LEFT :
                            (value == 5) ? FADE_IN : NO_EFFECT;
    }


}
