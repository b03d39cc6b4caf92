/*
 * Maps partition tag strings to constants with the same lookup pattern as the media types. It adds
 * partition-only kinds such as LABEL, TABLE, VERSATILE, INTERACTION and BUTTON, and falls back to
 * UNKNOWN for null or unknown tags.
 */
package imm.cms.enums;

public enum EnumPartitionType {

    UNKNOWN("")
    , LABEL("label")
    , TABLE("table")
    , URL("url")
    , IMAGE("image")
    , VIDEO("video")
    , STXT("stxt")
    , TIME("time")
    , YOUTUBE("youtube")
    , STREAM("stream")
    , VERSATILE("versatile")
    , INTERACTION("interaction")
    , BUTTON("btn")
    , PDF("pdf")
    ;

    public final String type;

    private EnumPartitionType(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive comparison that overloads rather than overrides Object.equals, so a
     * null argument returns false.
     */
    public boolean equals(String type) {
        return this.type.equals(type);
    }

    /**
     * BUTTON's tag is "btn", so the input "button" yields UNKNOWN, not BUTTON. Matching goes by
     * the tag string and not by the constant name.
     */
    public static EnumPartitionType getInstance(String s) {
        return null == s ? UNKNOWN
                : LABEL.equals(s) ? LABEL
                : TABLE.equals(s) ? TABLE
                : URL.equals(s) ? URL
                : IMAGE.equals(s) ? IMAGE
                : VIDEO.equals(s) ? VIDEO
                : STXT.equals(s) ? STXT
                : TIME.equals(s) ? TIME
                : YOUTUBE.equals(s) ? YOUTUBE
                : STREAM.equals(s) ? STREAM
                : VERSATILE.equals(s) ? VERSATILE
                : INTERACTION.equals(s) ? INTERACTION
                : BUTTON.equals(s) ? BUTTON
                : PDF.equals(s) ? PDF
                : UNKNOWN;
    }

}
