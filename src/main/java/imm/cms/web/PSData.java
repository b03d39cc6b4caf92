/*
 * Classifies file names from a content package with regular expressions and derives the directory
 * layout of the unpacked package. Each isXxxXml method runs a precompiled Pattern against the
 * whole name with matches(). A name must therefore fit from its first character to its last, and a
 * name that keeps a leading directory fails the typed checks. Config is created through its
 * Builder and computes every working path once from the zip source, so consumers read final fields
 * instead of joining strings themselves. The TAG_ and VAL_ constants hold key and value strings
 * shared with other code.
 */
package imm.cms.web;

import java.util.regex.Pattern;

public class PSData {

    public static final String TAG_COLOR = "color";
    public static final String TAG_BG_COLOR = "bgcolor";
    public static final String TAG_FAMILY = "family";
    public static final String TAG_SIZE = "size";
    public static final String TAG_STYLE = "style";
    public static final String TAG_TITLE = "title";
    public static final String TAG_DESC = "desc";
    public static final String TAG_TYPE = "type";
    public static final String TAG_ROOT = "root";
    public static final String TAG_FILE = "file";
    public static final String TAG_EFFECT = "effect";
    public static final String TAG_MEDIA_INFO = "media_info";

    public static final String TAG_ANDROID_RECEIVED_TIMESTAMP = "android_received_timestamp";

    public static final String TAG_ORDER = "odr";
    public static final String TAG_REPEAT = "rpt";

    public static final String TAG_DURATION = "t";

    public static final String VAL_STREAM = "stream";
    public static final String VAL_PDF = "pdf";
    public static final String VAL_IMAGE = "image";
    public static final String VAL_VIDEO = "video";
    public static final String VAL_URL = "url";
    public static final String VAL_TIME = "time";
    public static final String VAL_YOUTUBE = "youtube";

    /**
     * Compiled once and shared by all calls; Pattern instances can be reused across threads.
     */
    private static final Pattern XML_PAT_DPH = Pattern.compile("dph\\.xml");
    private static final Pattern XML_PAT_PLAY_REF = Pattern.compile("playref\\.xml");
    /**
     * One or more digits before .xml, so "123.xml" is a program file but "a123.xml" and ".xml" are
     * not.
     */
    private static final Pattern XML_PAT_PROGRAM = Pattern.compile("[0-9]+\\.xml");
    /**
     * \S+ needs at least one non-whitespace character after the prefix: "video_a.xml" matches its
     * pattern, while "video_.xml" and "video_a b.xml" do not.
     */
    private static final Pattern XML_PAT_INTERACTION = Pattern.compile("interaction_\\S+\\.xml");
    private static final Pattern XML_PAT_VERSATILE = Pattern.compile("versatile_\\S+\\.xml");
    private static final Pattern XML_PAT_VIDEO = Pattern.compile("video_\\S+\\.xml");
    private static final Pattern XML_PAT_IMAGE = Pattern.compile("image_\\S+\\.xml");
    private static final Pattern XML_PAT_PDF = Pattern.compile("pdf_\\S+\\.xml");
    private static final Pattern XML_PAT_STREAM = Pattern.compile("stream_\\S+\\.xml");
    private static final Pattern XML_PAT_STXT = Pattern.compile("stxt_\\S+\\.xml");
    private static final Pattern XML_PAT_TIME = Pattern.compile("time_\\S+\\.xml");
    private static final Pattern XML_PAT_URL = Pattern.compile("url_\\S+\\.xml");
    /**
     * Any non-empty, whitespace-free name ending in .xml, so every name accepted by a typed check
     * is accepted here too.
     */
    private static final Pattern XML_PAT = Pattern.compile("\\S+\\.xml");

    public static boolean isDphXml(final String file) {
        // Only the exact name matches; "x_dph.xml" or "DPH.xml" do not.
        return XML_PAT_DPH.matcher(file).matches();
    }

    public static boolean isPlayRefXml(final String file) {
        return XML_PAT_PLAY_REF.matcher(file).matches();
    }

    public static boolean isProgramXml(final String file) {
        return XML_PAT_PROGRAM.matcher(file).matches();
    }

    public static boolean isPlaylistXml(final String file) {
        // Short-circuit OR over the nine prefixed playlist kinds; dph.xml, playref.xml and numeric
        // program files are not playlists.
        return isInteractionXml(file) || isVersatileXml(file) ||
                isVideoXml(file) || isImageXml(file) || isPdfXml(file) ||
                isStreamXml(file) || isStxtXml(file) || isTimeXml(file) ||
                isUrlXml(file);
    }

    public static boolean isInteractionXml(final String file) {
        return XML_PAT_INTERACTION.matcher(file).matches();
    }

    // 融合式播放列表
    public static boolean isVersatileXml(final String file) {
        return XML_PAT_VERSATILE.matcher(file).matches();
    }

    public static boolean isVideoXml(final String file) {
        return XML_PAT_VIDEO.matcher(file).matches();
    }

    public static boolean isImageXml(final String file) {
        return XML_PAT_IMAGE.matcher(file).matches();
    }

    public static boolean isPdfXml(final String file) {
        return XML_PAT_PDF.matcher(file).matches();
    }

    public static boolean isStreamXml(final String file) {
        return XML_PAT_STREAM.matcher(file).matches();
    }

    public static boolean isStxtXml(final String file) {
        return XML_PAT_STXT.matcher(file).matches();
    }

    public static boolean isTimeXml(final String file) {
        return XML_PAT_TIME.matcher(file).matches();
    }

    public static boolean isUrlXml(final String file) {
        return XML_PAT_URL.matcher(file).matches();
    }

    public static boolean isXml(final String file) {
        return XML_PAT.matcher(file).matches();
    }

    /**
     * The configuration of PSData
     */
    public static class Config {

        public static class Builder {

            /**
             * Unset fields stay empty, and the setters turn null into empty, so Config never holds
             * null paths.
             */
            private String zipSource = "";
            private String dest = "";

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {}

            public Config create() {
                return new Config(this);
            }

            public Builder setZipSource(final String zipSource) {
                this.zipSource = zipSource == null ? "" : zipSource;
                return this;
            }

            public Builder setDestination(final String destination) {
                this.dest = destination == null ? "" : destination;
                return this;
            }
        }

        private Config(Builder builder) {
            this.zipSource = builder.zipSource;
            this.dest = builder.dest;
            // The suffix goes on the full zip name, extension included. For zipSource
            // "/data/pkg.zip": src is "/data/pkg.zip_temp", srcIntMedia is
            // "/data/pkg.zip_temp/Interaction/Media", and srcScheMeta is
            // "/data/pkg.zip_temp/Schedule/000101010000/schedule.metadata". An empty zipSource
            // yields the relative "_temp".
            this.src = zipSource + "_temp";
            this.srcCont = src + "/Content";
            this.srcIntMedia = src + "/Interaction/Media";
            this.srcIntProg = src + "/Interaction/Program";
            this.srcIntEventScript = src + "/Interaction/eventscript.xml";
            this.srcSche = src + "/Schedule/000101010000";
            // The metadata and manifest paths are built from srcSche, so changing srcSche moves
            // both files.
            this.srcScheMeta = srcSche + "/schedule.metadata";
            this.srcContMani = srcSche + "/content.manifest";
        }

        public final String zipSource;
        public final String dest;

        public final String src;
        public final String srcCont;
        public final String srcIntMedia;
        public final String srcIntProg;
        public final String srcIntEventScript;
        public final String srcSche;
        public final String srcScheMeta;
        public final String srcContMani;

        @Override
        public String toString() {
            // Prints only the two inputs, since every derived path follows from zipSource.
            return "PSData.Config{" +
                    "zip=" + zipSource +
                    " destination=" + dest +
                    '}';
        }
    }

}
