/*
 * Maps lowercase media tag strings such as "image" or "pdf" to constants. getInstance tries each
 * known tag in turn and returns UNKNOWN for null or an unmatched tag.
 */
package imm.cms.enums;

public enum EnumMediaType {

    UNKNOWN(""),
    IMAGE("image"),
    VIDEO("video"),
    STXT("stxt"),
    RSS("rss"),
    URL("url"),
    YOUTUBE("youtube"),
    HTML("html"),
    TIME("time"),
    STREAM("stream"),
    PDF("pdf")
    ;

    public final String type;

    private EnumMediaType(String type) {
        this.type = type;
    }

    /**
     * Overloads Object.equals rather than overriding it, so it only runs when the argument's
     * static type is String. The comparison is case-sensitive: "Image" does not match IMAGE, and
     * null yields false.
     */
    public boolean equals(String type) {
        return this.type.equals(type);
    }

    /**
     * Tests the tags in declaration order; each tag is distinct, so at most one can match.
     */
    public static EnumMediaType getInstance(String type) {
        return (type == null) ? UNKNOWN
                : IMAGE.equals(type) ? IMAGE
                : VIDEO.equals(type) ? VIDEO
                : STXT.equals(type) ? STXT
                : RSS.equals(type) ? RSS
                : URL.equals(type) ? URL
                : YOUTUBE.equals(type) ? YOUTUBE
                : HTML.equals(type) ? HTML
                : TIME.equals(type) ? TIME
                : STREAM.equals(type) ? STREAM
                : PDF.equals(type) ? PDF
                : UNKNOWN;
    }

}
