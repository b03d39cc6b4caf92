/*
 * Builds the reply to an interaction request: an error code and message that toString serializes
 * as one XML response element, plus immutable value types (Schedule, Program, Partition, Playlist,
 * Media, Table, Position) that describe a layout and its content. Each value type is made through
 * its nested Builder, whose setters turn null strings into empty strings and clamp negative
 * numbers, so created objects hold no null fields. create copies the builder's list into a fresh
 * list, so later builder edits never reach a created object, while the list elements themselves
 * are shared by reference. Lookups walk the nested lists in insertion order, return the first
 * match, and answer null or false for null keys, empty keys, empty lists or out-of-range indexes.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds a request outcome as code and message strings, with errorCode recording which ErrorCode
 * produced them, or UNKNOWN when the response was built from raw strings.
 */
public class XmlResponse {

    /**
     * Encoding named in the XML declaration that toString writes.
     */
    protected static final String XML_ENCODING = "utf-8";

    /**
     * Element and attribute names are protected so code in this package and in subclasses can emit
     * the same names; toString itself writes only the response element with the code and message
     * attributes.
     */
    protected static final String TAG_RESPONSE = "response";
    protected static final String TAG_PROGRAM = "program";
    protected static final String TAG_PARTITION = "partition";
    protected static final String TAG_PLAYLIST = "playlist";
    protected static final String TAG_MEDIA = "media";
    protected static final String TAG_SENSOR = "sensor";

    protected static final String ATTR_CODE = "code";
    protected static final String ATTR_MESSAGE = "message";

    protected static final String ATTR_ID = "id";
    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_IS_BREAKING = "is_breaking";

    protected static final String ATTR_TEXT = "text";
    protected static final String ATTR_TEXT_COLOR = "text_color";
    protected static final String ATTR_TEXT_SIZE = "text_size";
    protected static final String ATTR_MAJOR = "major";

    protected static final String ATTR_DEFAULT_PLAYLIST_ID = "default_playlist_id";
    protected static final String ATTR_CURRENT_PLAYLIST_ID = "current_playlist_id";

    protected static final String ATTR_POSITION = "position";

    protected static final String ATTR_CONTENT = "content";

    protected static final String ATTR_OUTPUT = "output";

    protected static final String ATTR_VALUE = "value";

    protected static final String ATTR_EVENT_MAPPING_ID = "eventmapping_id";

    /**
     * Never null, because the ErrorCode constructor replaces a null argument with UNKNOWN and the
     * string constructor always stores UNKNOWN.
     */
    public final ErrorCode errorCode;
    /**
     * Strings written as attributes by toString; they come either from errorCode or from the
     * raw-string constructor, where null is replaced by the empty string.
     */
    public final String code;
    public final String message;

    /**
     * Connection states with the lowercase text each one carries in value.
     */
    public enum MqttStatus {

        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        UNKNOWN("unknown");

        public final String value;

        private MqttStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Server states and their wire text; UNRECOGNIZED_CLIENT is written as the single word
     * unrecognizedclient.
     */
    public enum ServerStatus {

        DISCONNECTED("disconnected"),
        READY("ready"),
        UNRECOGNIZED_CLIENT("unrecognizedclient"),
        UNAUTHORIZED("unauthorized"),
        UNKNOWN("unknown");

        public final String value;

        private ServerStatus(String value) {
            this.value = value;
        }

    }

    /**
     * Client states with the lowercase text each one carries in value.
     */
    public enum ClientStatus {

        STANDBY("standby"),
        PLAYING("playing"),
        UNKNOWN("unknown");

        public final String value;

        private ClientStatus(String value) {
            this.value = value;
        }

    }

    /**
     * Partition kinds and their wire names. UNKNOWN carries the empty string, so an empty type
     * name also resolves to UNKNOWN.
     */
    public enum PartitionType {

        LABEL("label"),
        TABLE("table"),
        URL("url"),
        IMAGE("image"),
        VIDEO("video"),
        STXT("stxt"),
        TIME("time"),
        YOUTUBE("youtube"),
        STREAM("stream"),
        VERSATILE("versatile"),
        INTERACTION("interaction"),
        PDF("pdf"),
        UNKNOWN("");

        public final String value;

        private PartitionType(String value) {
            this.value = value;
        }

        /**
         * Overloads rather than overrides Object.equals: it takes a String and compares it
         * case-sensitively to value, so LABEL.equals("Label") is false and a null argument gives
         * false.
         */
        public boolean equals(String value) {

            return this.value.equals(value);
        }

        /**
         * Resolves a wire name by testing each constant in declaration order; null or any
         * unmatched text, such as "LABEL" in capitals or "chart", returns UNKNOWN instead of
         * throwing the way valueOf would.
         */
        public static PartitionType getInstance(String name) {

            if (null == name) {
                return PartitionType.UNKNOWN;
            } else if (LABEL.equals(name)) {
                return PartitionType.LABEL;
            } else if (TABLE.equals(name)) {
                return PartitionType.TABLE;
            } else if (URL.equals(name)) {
                return PartitionType.URL;
            } else if (IMAGE.equals(name)) {
                return PartitionType.IMAGE;
            } else if (VIDEO.equals(name)) {
                return PartitionType.VIDEO;
            } else if (STXT.equals(name)) {
                return PartitionType.STXT;
            } else if (TIME.equals(name)) {
                return PartitionType.TIME;
            } else if (YOUTUBE.equals(name)) {
                return PartitionType.YOUTUBE;
            } else if (STREAM.equals(name)) {
                return PartitionType.STREAM;
            } else if (VERSATILE.equals(name)) {
                return PartitionType.VERSATILE;
            } else if (INTERACTION.equals(name)) {
                return PartitionType.INTERACTION;
            } else if (PDF.equals(name)) {
                return PartitionType.PDF;
            } else {
                return PartitionType.UNKNOWN;
            }
        }
    }

    /**
     * Media kinds and their wire names; UNKNOWN carries the empty string.
     */
    public enum MediaType {

        IMAGE("image"),
        VIDEO("video"),
        WEB("web"),
        HTML("html"),
        PDF("pdf"),
        UNKNOWN("");

        public final String value;

        private MediaType(String value) {
            this.value = value;
        }

        /**
         * Unlike PartitionType.equals this comparison ignores case, so IMAGE.equals("Image") is
         * true. Media's isImage and the similar checks compare type directly and therefore stay
         * case-sensitive.
         */
        public boolean equals(String value) {

            return this.value.equalsIgnoreCase(value);
        }
    }

    /**
     * Result codes paired with the text sent as the message attribute. Codes are strings, not
     * numbers: single digits for general outcomes, 1001 to 1103 for the NOT_FOUND and
     * not-supported names, 2002 to 2004 for match and duplicate names, 3000 to 3102 for PARAM
     * names, 10000 to 10002 for the ANDROID names.
     */
    public enum ErrorCode {

        SUCCESS("0", "Success"),
        FAILURE("1", "Failure"),
        AUTHENTICATION_ERROR("2", "AuthenticationError"),
        CLIENT_NOT_PLAY("3", "ClientNotPlayState"),
        CLIENT_NOT_STANDBY("4", "ClientNotStandbyState"),
        INTERACTION_DISABLED("5", "InteractionDisabled"),
        LAST_PLAYBACK_NOT_FINISHED("6", "LastPlaybackNotFinished"),
        ACTION_QUEUED("7", "ActionQueued"),
        NOTHING_HAPPENED("8", "NothingHappened"),
        /**
         * Its message is a phrase with spaces, while every other message is a single CamelCase
         * word.
         */
        MULTI_RESPONSES("9", "Multiple responses exist"),

        NOT_FOUND_SCHEDULE("1001", "ScheduleNotFound"),
        NOT_FOUND_PROGRAM("1002", "ProgramNotFound"),
        NOT_FOUND_PARTITION("1003", "PartitionNotFound"),
        NOT_FOUND_PLAYLIST("1004", "PlaylistNotFound"),
        NOT_FOUND_ACTION_TYPE("1005", "ActionTypeNotFound"),
        NOT_FOUND_MEDIA("1006", "MediaNotFound"),
        NOT_FOUND_LIST("1007", "ListNotFound"),
        NOT_FOUND_ITEM("1008", "ItemNotFound"),
        NOT_FOUND_ACTION("1009", "ActionNotFound"),
        FILE_NOT_FOUND("1010", "FileNotFound"),

        PARTITION_NOT_SUPPORT("1103", "PartitionNotSupported"),

        PROGRAM_NOT_MATCHED("2002", "ProgramNotMatched"),
        PROGRAM_NO_INTERACTION_PARTITION("2003", "ProgramNoInteractionPartition"),
        ITEM_ALREADY_EXISTS("2004", "ItemAlreadyExists"),


        PARAM_ERROR("3000", "ParameterError"),
        PARAM_NO_PROGRAM_ID("3002", "ParameterNoProgramId"),
        PARAM_NO_PARTITION_ID("3003", "ParameterNoPartitionId"),
        PARAM_NO_PLAYLIST_ID("3004", "ParameterNoPlaylistId"),
        PARAM_NO_TYPE("3005", "ParameterNoType"),
        PARAM_NO_TEXT("3006", "ParameterNoText"),
        PARAM_NO_URL("3007", "ParameterNoUrl"),
        PARAM_NO_MEDIA_ID("3008", "ParameterNoMediaId"),
        PARAM_ERR("3009", "ParameterErrBehavior"),
        PARAM_NO_FILE_NAME("3010", "ParameterNoFileName"),
        PARAM_NO_DATA("3011", "ParameterNoData"),
        PARAM_NO_NAME("3012", "ParameterNoName"),
        PARAM_NO_ITEM("3013", "ParameterNoItem"),
        PARAM_NO_ACTION("3014", "ParameterNoAction"),

        PARAM_PROGRAM_ID_ILLEGAL("3102", "ParameterProgramIdIllegal"),

        ANDROID_NOT_SUPPORT("10000", "AndroidNotSupport"),
        ANDROID_NOW_BUSY("10001", "AndroidNowBusy"),
        ANDROID_NOW_REVOKE("10002", "AndroidNowRevoke"),

        /**
         * Fallback used whenever no ErrorCode is given or a response is built from raw strings.
         */
        UNKNOWN("-10000", "Unknown");

        public final String code;
        public final String message;

        private ErrorCode(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Immutable rectangle. x and y may be any int, including negatives, but width and height are
     * never below zero because the builder clamps them.
     */
    public static class Position {

        public final int x;

        public final int y;

        public final int width;

        public final int height;

        public static class Builder {

            private int x;
            private int y;
            private int width;
            private int height;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * All four values start at zero, so an untouched builder yields a 0,0,0,0 rectangle;
             * Partition and Program use exactly that as their default position.
             */
            private Builder() {

                this.x = 0;
                this.y = 0;
                this.width = 0;
                this.height = 0;
            }

            public Position create() {
                // Copies the builder's current values into a new Position, so the same builder can
                // be changed and used again without altering Positions already created.
                return new Position(Builder.this);
            }

            /**
             * x and y are stored as given with no clamping, unlike width and height.
             */
            public Builder setX(int x) {

                this.x = x;
                return Builder.this;
            }

            public Builder setY(int y) {

                this.y = y;
                return Builder.this;
            }

            /**
             * Negative widths become 0: setWidth(-5) stores 0, setWidth(120) stores 120.
             */
            public Builder setWidth(int width) {

                if (width < 0) {
                    this.width = 0;
                } else {
                    this.width = width;
                }
                return Builder.this;
            }

            /**
             * Same clamping as setWidth: setHeight(-1) stores 0.
             */
            public Builder setHeight(int height) {

                if (height < 0) {
                    this.height = 0;
                } else {
                    this.height = height;
                }
                return Builder.this;
            }
        }

        private Position(Builder builder) {

            this.x = builder.x;
            this.y = builder.y;
            this.width = builder.width;
            this.height = builder.height;
        }

        @Override
        public String toString() {

            // Joins the four numbers with commas and no spaces; x=10, y=20, width=300, height=200
            // gives 10,20,300,200. Partition.toString embeds this text.
            StringBuilder builder = new StringBuilder();
            builder.append(this.x).append(",");
            builder.append(this.y).append(",");
            builder.append(this.width).append(",");
            builder.append(this.height);

            return builder.toString();
        }
    }

    /**
     * A named table with a cell count and a duration; the builder keeps cellCount at zero or
     * above.
     */
    public static class Table {

        public final String name;

        public final int cellCount;

        public final int duration;

        public static class Builder {

            private String name;
            private int cellCount;
            private int duration;

            public static Builder newInstance() {

                return new Builder();
            }

            /**
             * Parses decimal text; null gives 0, unparsable text such as "abc" gives 0 through the
             * caught NumberFormatException, and a negative number such as "-3" is raised to 0.
             */
            private static int parseCellCount(String value) {

                if (null == value) {
                    return 0;
                }

                int cellCount;
                try {
                    cellCount = Integer.parseInt(value);
                    if (cellCount < 0) {
                        cellCount = 0;
                    }
                } catch (NumberFormatException e) {
                    cellCount = 0;
                }

                return cellCount;
            }

            /**
             * Unlike parseCellCount, bad or negative text falls back to 10, not 0: "abc" and "-5"
             * both give 10. Null still gives 0, and a parsed value from 0 to 9 is kept, so "5"
             * gives 5 where the int setter would have stored 10.
             */
            private static int parseDuration(String value) {

                if (null == value) {
                    return 0;
                }

                int duration;
                try {
                    duration = Integer.parseInt(value);
                    if (duration < 0) {
                        duration = 10;
                    }
                } catch (NumberFormatException e) {
                    duration = 10;
                }

                return duration;
            }

            /**
             * A new builder starts with an empty name, zero cells and a duration of 10; the empty
             * name keeps isValid false until setName supplies a non-empty one.
             */
            private Builder() {

                this.name = "";
                this.cellCount = 0;
                this.duration = 10;
            }

            public Table create() {
                return new Table(Builder.this);
            }

            /**
             * Null becomes the empty string, which isValid treats as no table.
             */
            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            /**
             * Negative counts become 0: setCellCount(-2) stores 0, setCellCount(6) stores 6.
             */
            public Builder setCellCount(int cellCount) {

                if (cellCount < 0) {
                    this.cellCount = 0;
                } else {
                    this.cellCount = cellCount;
                }
                return Builder.this;
            }

            /**
             * Delegates to parseCellCount, so text input follows the same zero fallback as the int
             * overload's clamp.
             */
            public Builder setCellCount(String cellCount) {

                this.cellCount = parseCellCount(cellCount);
                return Builder.this;
            }

            /**
             * Any value below 10 is raised to 10: setDuration(3) and setDuration(-1) store 10,
             * setDuration(30) stores 30.
             */
            public Builder setDuration(int duration) {
                this.duration = duration < 10 ? 10 : duration;
                return Builder.this;
            }

            /**
             * Goes through parseDuration, whose results differ from the int overload for null and
             * for values 0 to 9.
             */
            public Builder setDuration(String duration) {

                this.duration = parseDuration(duration);
                return Builder.this;
            }
        }

        private Table(Builder builder) {

            this.name = builder.name;
            this.cellCount = builder.cellCount;
            this.duration = builder.duration;
        }

        @Override
        public String toString() {
            // Debug text in the form XmlResponse.Table{name=t1 cellCount=4 duration=10};
            // Partition.toString embeds it.
            return "XmlResponse.Table{" + "name=" + name + " cellCount=" + cellCount + " duration=" + duration + "}";
        }

        /**
         * Only the name is checked, since the builder already bounds both numbers. The default
         * Table that a Partition starts with has an empty name and is therefore invalid.
         */
        public boolean isValid() {

            return !this.name.isEmpty();
        }
    }

    /**
     * One content item. type is free text that the is-checks compare against MediaType wire names;
     * content is stored unparsed.
     */
    public static class Media {

        public final String id;

        public final String name;

        public final String type;

        public final String content;

        /**
         * Zero or above because the builder clamps it; Playlist and Partition sum these values for
         * their totals.
         */
        public final long durationInMs;

        public static class Builder {

            private String id;
            private String name;
            private String type;
            private String content;
            private long durationInMs;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * Every string starts empty and the duration at zero, so a Media created with no
             * setters is still free of nulls.
             */
            private Builder() {

                this.id = "";
                this.name = "";
                this.type = "";
                this.content = "";
                this.durationInMs = 0;
            }

            public Media create() {
                return new Media(Builder.this);
            }

            /**
             * Null becomes the empty string here and in each string setter below. An empty id
             * never matches the id lookups, since they reject empty keys before scanning.
             */
            public Builder setId(String id) {

                if (null == id) {
                    this.id = "";
                } else {
                    this.id = id;
                }
                return Builder.this;
            }

            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            public Builder setType(String type) {

                if (null == type) {
                    this.type = "";
                } else {
                    this.type = type;
                }
                return Builder.this;
            }

            public Builder setContent(String content) {

                if (null == content) {
                    this.content = "";
                } else {
                    this.content = content;
                }
                return Builder.this;
            }

            /**
             * Negative durations become 0: setDurationInMs(-100) stores 0, setDurationInMs(5000)
             * stores 5000.
             */
            public Builder setDurationInMs(long durationInMs) {

                if (durationInMs < 0) {
                    this.durationInMs = 0;
                } else {
                    this.durationInMs = durationInMs;
                }
                return Builder.this;
            }
        }

        private Media(Builder builder) {

            this.id = builder.id;
            this.name = builder.name;
            this.type = builder.type;
            this.content = builder.content;
            this.durationInMs = builder.durationInMs;
        }

        /**
         * Exact, case-sensitive match on the type text: "image" passes, "Image" does not, although
         * MediaType.IMAGE.equals would accept both.
         */
        public boolean isImage() {

            return this.type.equals(MediaType.IMAGE.value);
        }

        /**
         * Same exact comparison as isImage, against the video wire name.
         */
        public boolean isVideo() {

            return this.type.equals(MediaType.VIDEO.value);
        }

        /**
         * Same exact comparison, against the html wire name.
         */
        public boolean isHtml() {

            return this.type.equals(MediaType.HTML.value);
        }

        /**
         * Same exact comparison, against the pdf wire name.
         */
        public boolean isPdf() {

            return this.type.equals(MediaType.PDF.value);
        }
    }

    /**
     * Named, ordered list of Media. Insertion order is kept and used by both the index and id
     * lookups.
     */
    public static class Playlist {

        public final String id;

        public final String name;

        /**
         * Private so callers reach the items only through getMedia, getMediaCount and the id
         * lookups; no method hands out the list itself.
         */
        private final List<Media> medias;

        public static class Builder {

            private String id;
            private String name;
            private final List<Media> medias;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {

                this.id = "";
                this.name = "";

                // Pending list that create copies; it stays owned by this builder.
                this.medias = new ArrayList<>();
            }

            public Playlist create() {
                return new Playlist(Builder.this);
            }

            public Builder setId(String id) {

                if (null == id) {
                    this.id = "";
                } else {
                    this.id = id;
                }
                return Builder.this;
            }

            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            /**
             * A null media is skipped and the builder returned unchanged, so chained calls
             * continue.
             */
            public Builder add(Media media) {

                if (null == media) {
                    return Builder.this;
                }

                this.medias.add(media);
                return Builder.this;
            }

            /**
             * Appends the given items in their order after anything already added; the caller's
             * list is copied element by element rather than kept, and a null list is ignored.
             */
            public Builder add(List<Media> medias) {

                if (null == medias) {
                    return Builder.this;
                }

                this.medias.addAll(medias);
                return Builder.this;
            }

            /**
             * Empties the pending list so the builder can be refilled; Playlists already created
             * keep their own copy.
             */
            public Builder clearMedia() {

                this.medias.clear();
                return Builder.this;
            }
        }

        private Playlist(Builder builder) {

            this.id = builder.id;
            this.name = builder.name;

            // A fresh list filled from the builder's, so adding to or clearing the builder
            // afterwards never changes this Playlist; the Media objects themselves are shared.
            this.medias = new ArrayList<>();
            this.medias.addAll(builder.medias);
        }

        /**
         * Returns null instead of throwing for an index outside 0 to size-1; with three media,
         * index 3 or -1 gives null.
         */
        public Media getMedia(int index) {

            final Media media;
            if (0 <= index && index < this.medias.size()) {
                media = this.medias.get(index);
            } else {
                media = null;
            }

            return media;
        }

        public int getMediaCount() {

            return this.medias.size();
        }

        /**
         * Sums durationInMs over every media in the list; items of 5000, 12000 and 0 ms give
         * 17000, and an empty playlist gives 0.
         */
        public long getDurationInMs() {

            long duration = 0;
            for (Media media : this.medias) {
                duration += media.durationInMs;
            }

            return duration;
        }

        /**
         * Null or empty ids and an empty list answer false before any scan; otherwise the first
         * exact id match ends the search.
         */
        public boolean hasMediaID(String id) {

            if (null == id || id.isEmpty() || 0 >= this.medias.size()) {
                return false;
            }

            for (Media media : this.medias) {
                if (id.equals(media.id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the first media in insertion order whose id equals the argument; when ids
         * repeat, later duplicates are never returned.
         */
        public Media getMedia1st(String id) {

            if (null == id || id.isEmpty() || this.medias.isEmpty()) {
                return null;
            }

            for (Media media : this.medias) {
                if (id.equals(media.id)) {
                    return media;
                }
            }

            return null;
        }
    }

    /**
     * One partition of a program: descriptive strings, a Position, a Table and an ordered list of
     * Playlists. Every text field, including the major flag and the playlist ids, is kept as a
     * string.
     */
    public static class Partition {

        public final String id;

        public final String name;

        public final String type;

        public final String text;

        public final String textColor;

        public final String textSize;

        public final String major;

        /**
         * Plain strings that are not checked against the ids in the playlist list;
         * hasDefaultPlaylistID and hasCurrentPlaylistID only test that they are non-empty.
         */
        public final String defaultPlaylistID;

        public final String currentPlaylistID;

        /**
         * Never null: the builder starts with a 0,0,0,0 Position and setPosition replaces null
         * with another one.
         */
        public final Position position;

        /**
         * Never null, but the default is an empty-named Table whose isValid is false;
         * Program.hasTableName reads it only for partitions whose isTable is true.
         */
        public final Table table;

        /**
         * Private, reached through the lookups, getPlaylistCount and the copy from clonePlaylist.
         */
        private final List<Playlist> playlist;

        public static class Builder {

            private String id;
            private String name;
            private String type;
            private String text;
            private String textColor;
            private String textSize;
            private String major;
            private String defaultPlaylistID;
            private String currentPlaylistID;
            private Position position;
            private Table table;
            private final List<Playlist> playlist;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * Every string starts empty and the Position and Table start at their defaults, so a
             * Partition created with no setters holds no nulls.
             */
            private Builder() {

                this.id = "";
                this.name = "";
                this.type = "";
                this.text = "";
                this.textColor = "";
                this.textSize = "";
                this.major = "";
                this.defaultPlaylistID = "";
                this.currentPlaylistID = "";

                this.position = Position.Builder.newInstance().create();

                this.table = Table.Builder.newInstance().create();

                this.playlist = new ArrayList<>();
            }

            public Partition create() {
                return new Partition(Builder.this);
            }

            /**
             * Null becomes the empty string in this and each string setter that follows.
             */
            public Builder setId(String id) {

                if (null == id) {
                    this.id = "";
                } else {
                    this.id = id;
                }
                return Builder.this;
            }

            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            /**
             * Store the lowercase wire name here; isLabel and isTable match case-sensitively.
             */
            public Builder setType(String type) {

                if (null == type) {
                    this.type = "";
                } else {
                    this.type = type;
                }
                return Builder.this;
            }

            public Builder setText(String text) {

                if (null == text) {
                    this.text = "";
                } else {
                    this.text = text;
                }
                return Builder.this;
            }

            public Builder setTextColor(String textColor) {

                if (null == textColor) {
                    this.textColor = "";
                } else {
                    this.textColor = textColor;
                }
                return Builder.this;
            }

            public Builder setTextSize(String textSize) {

                if (null == textSize) {
                    this.textSize = "";
                } else {
                    this.textSize = textSize;
                }
                return Builder.this;
            }

            /**
             * Any text is accepted; only "true" later makes isMajor return true.
             */
            public Builder setMajor(String major) {

                if (null == major) {
                    this.major = "";
                } else {
                    this.major = major;
                }
                return Builder.this;
            }

            public Builder setDefaultPlaylistID(String id) {

                if (null == id) {
                    this.defaultPlaylistID = "";
                } else {
                    this.defaultPlaylistID = id;
                }
                return Builder.this;
            }

            public Builder setCurrentPlaylistID(String id) {
                if (null == id) {
                    this.currentPlaylistID = "";
                } else {
                    this.currentPlaylistID = id;
                }

                return Builder.this;
            }

            /**
             * Null installs a fresh default rectangle instead of storing null, keeping position
             * non-null for readers.
             */
            public Builder setPosition(Position position) {

                if (null == position) {
                    this.position = Position.Builder.newInstance().create();
                } else {
                    this.position = position;
                }
                return Builder.this;
            }

            /**
             * Null installs a fresh default Table, which is never valid because its name is empty.
             */
            public Builder setTable(Table table) {

                if (null == table) {
                    this.table = Table.Builder.newInstance().create();
                } else {
                    this.table = table;
                }
                return Builder.this;
            }

            /**
             * A null playlist is skipped; the same builder is returned either way.
             */
            public Builder add(Playlist playlist) {

                if (null == playlist) {
                    return Builder.this;
                }

                this.playlist.add(playlist);
                return Builder.this;
            }

            /**
             * Appends every element of the given list in order; a null list is ignored. getBuilder
             * relies on this to carry playlists into a new builder.
             */
            public Builder add(List<Playlist> playlist) {

                if (null == playlist) {
                    return Builder.this;
                }

                this.playlist.addAll(playlist);
                return Builder.this;
            }

            /**
             * Empties the pending list, which lets a builder from getBuilder drop inherited
             * playlists before adding new ones.
             */
            public Builder clearPlaylist() {

                this.playlist.clear();
                return Builder.this;
            }
        }

        private Partition(Builder builder) {

            this.id = builder.id;
            this.name = builder.name;
            this.type = builder.type;
            this.text = builder.text;
            this.textColor = builder.textColor;
            this.textSize = builder.textSize;
            this.major = builder.major;
            this.defaultPlaylistID = builder.defaultPlaylistID;
            this.currentPlaylistID = builder.currentPlaylistID;
            this.position = builder.position;
            this.table = builder.table;

            // Copied from the builder's list so later builder edits don't reach this Partition.
            this.playlist = new ArrayList<>();
            this.playlist.addAll(builder.playlist);
        }

        @Override
        public String toString() {

            // Starts with " {" and no class name, unlike Program.toString. Both playlist ids sit
            // under one key separated by a comma, for example playlist=p1,p2, and position and
            // table print through their own toString.
            StringBuilder sb = new StringBuilder();

            sb.append(" {");
            sb.append("id").append("=").append(this.id).append(" ");
            sb.append("name").append("=").append(this.name).append(" ");
            sb.append("type").append("=").append(this.type).append(" ");
            sb.append("text").append("=").append(this.text).append(" ");
            sb.append("textColor").append("=").append(this.textColor).append(" ");
            sb.append("textSize").append("=").append(this.textSize).append(" ");
            sb.append("major").append("=").append(this.major).append(" ");
            sb.append("playlist").append("=").append(this.defaultPlaylistID).append(",").append(this.currentPlaylistID);
            sb.append(" ");
            sb.append("position").append("=").append(this.position).append(" ");
            sb.append("table").append("=").append(this.table);
            sb.append("}");

            return sb.toString();
        }

        /**
         * Returns a builder seeded with every field of this Partition for making a changed copy:
         * call setters on it, then create. Position and Table are reused as they are, both having
         * only final fields, and the playlist list is copied, so clearPlaylist on the builder
         * leaves this Partition untouched.
         */
        public Builder getBuilder() {

            return Builder.newInstance()
                    .setId(this.id)
                    .setName(this.name)
                    .setType(this.type)
                    .setText(this.text)
                    .setTextColor(this.textColor)
                    .setTextSize(this.textSize)
                    .setMajor(this.major)
                    .setDefaultPlaylistID(this.defaultPlaylistID)
                    .setCurrentPlaylistID(this.currentPlaylistID)
                    .setPosition(this.position)
                    .setTable(this.table)
                    .add(this.playlist);
        }

        /**
         * Shallow copy: the returned list can be changed freely, but its Playlist objects are the
         * ones this Partition holds.
         */
        public List<Playlist> clonePlaylist() {

            return new ArrayList<>(this.playlist);
        }

        /**
         * Returns the first playlist whose id equals the argument exactly, or null for null, empty
         * or unknown ids and for an empty list.
         */
        public Playlist getPlaylist(String id) {

            if (null == id || id.isEmpty() || 0 >= this.playlist.size()) {
                return null;
            }

            for (Playlist playlist : this.playlist) {
                if (id.equals(playlist.id)) {
                    return playlist;
                }
            }

            return null;
        }

        /**
         * Returns null instead of throwing for an index outside 0 to size-1.
         */
        public Playlist getPlaylist(int index) {

            final Playlist playlist;
            if (0 <= index && index < this.playlist.size()) {
                playlist = this.playlist.get(index);
            } else {
                playlist = null;
            }

            return playlist;
        }

        public int getPlaylistCount() {

            return this.playlist.size();
        }

        /**
         * Searches playlists in insertion order and, within each, media in insertion order,
         * returning the first hit; if playlists p1 and p2 both hold media m7, the one in p1 is
         * returned.
         */
        public Media getMedia1st(String id) {

            if (null == id || id.isEmpty() || this.playlist.isEmpty()) {
                return null;
            }

            Media media;
            for (Playlist playlist : this.playlist) {

                media = playlist.getMedia1st(id);
                if (null != media) {
                    return media;
                }
            }

            return null;
        }

        /**
         * Goes through PartitionType.equals, so type must equal the lowercase wire name exactly;
         * "Label" does not count.
         */
        public boolean isLabel() {

            return PartitionType.LABEL.equals(this.type);
        }

        public boolean isTable() {

            return PartitionType.TABLE.equals(this.type);
        }

        /**
         * The builder never stores null, so in practice the result depends only on whether the id
         * is empty.
         */
        public boolean hasDefaultPlaylistID() {

            return (null != this.defaultPlaylistID && !this.defaultPlaylistID.isEmpty());
        }

        public boolean hasCurrentPlaylistID() {

            return (null != this.currentPlaylistID && !this.currentPlaylistID.isEmpty());
        }

        /**
         * True on the first playlist whose id equals the argument; null, empty ids and an empty
         * list give false.
         */
        public boolean hasPlaylistID(String id) {

            if (null == id || id.isEmpty() || 0 >= this.playlist.size()) {
                return false;
            }

            for (Playlist playlist : this.playlist) {
                if (id.equals(playlist.id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True when any playlist holds a media with this id; the per-playlist scan is left to
         * Playlist.hasMediaID and stops at the first hit.
         */
        public boolean hasMediaID(String id) {

            if (null == id || id.isEmpty() || 0 >= this.playlist.size()) {
                return false;
            }

            for (Playlist playlist : this.playlist) {
                if (playlist.hasMediaID(id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Only the exact text "true" counts; "TRUE", "1" or the default empty string give false.
         */
        public boolean isMajor() {

           return this.major.equals("true");
        }

        /**
         * Total of every playlist's duration; playlists totalling 17000 and 8000 ms give 25000,
         * and no playlists give 0.
         */
        public long getDurationInMs() {

            long duration = 0;
            for (Playlist playlist : this.playlist) {
                duration += playlist.getDurationInMs();
            }

            return duration;
        }
    }

    /**
     * Named program with its own Position and an ordered list of Partitions; the breaking flag is
     * kept as text and read through isBreaking().
     */
    public static class Program {

        public final String id;

        public final String name;

        public final String isBreaking;

        public final Position position;

        private final List<Partition> partitions;

        public static class Builder {

            private String id;
            private String name;
            private String isBreaking;
            private Position position;
            private final List<Partition> partitions;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * Strings start empty and the position at 0,0,0,0, so a default Program holds no nulls
             * and no partitions.
             */
            private Builder() {

                this.id = "";
                this.name = "";
                this.isBreaking = "";

                this.position = Position.Builder.newInstance().create();

                this.partitions = new ArrayList<>();
            }

            public Program create() {
                return new Program(Builder.this);
            }

            public Builder setId(String id) {

                if (null == id) {
                    this.id = "";
                } else {
                    this.id = id;
                }
                return Builder.this;
            }

            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            /**
             * Stores the flag text unchanged, with null becoming empty; only "true" later makes
             * isBreaking() return true.
             */
            public Builder setBreaking(String isBreaking) {

                if (null == isBreaking) {
                    this.isBreaking = "";
                } else {
                    this.isBreaking = isBreaking;
                }
                return Builder.this;
            }

            /**
             * Null installs a fresh default rectangle instead of storing null.
             */
            public Builder setPosition(Position position) {

                if (null == position) {
                    this.position = Position.Builder.newInstance().create();
                } else {
                    this.position = position;
                }
                return Builder.this;
            }

            /**
             * A null partition is skipped; the same builder is returned either way.
             */
            public Builder add(Partition partition) {

                if (null == partition) {
                    return Builder.this;
                }

                this.partitions.add(partition);
                return Builder.this;
            }

            /**
             * Appends every element of the given list in order; a null list is ignored.
             */
            public Builder add(List<Partition> partitions) {

                if (null == partitions) {
                    return Builder.this;
                }

                this.partitions.addAll(partitions);
                return Builder.this;
            }

            public Builder clearPartition() {

                this.partitions.clear();
                return Builder.this;
            }
        }

        private Program(Builder builder) {

            this.id = builder.id;
            this.name = builder.name;
            this.isBreaking = builder.isBreaking;

            this.position = builder.position;

            // Copied from the builder's list so later builder edits don't reach this Program.
            this.partitions = new ArrayList<>();
            this.partitions.addAll(builder.partitions);
        }

        @Override
        public String toString() {

            // Prints the simple class name, id, name and the raw breaking text; position and
            // partitions are left out.
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName()).append(" {");
            sb.append("id").append("=").append(this.id).append(" ");
            sb.append("name").append("=").append(this.name).append(" ");
            sb.append("breaking").append("=").append(this.isBreaking);
            sb.append("}");

            return sb.toString();
        }

        /**
         * True on the first partition whose id equals the argument exactly; null, empty ids and an
         * empty list give false.
         */
        public boolean hasPartitionID(String id) {

            if (null == id || id.isEmpty() || 0 >= this.partitions.size()) {
                return false;
            }

            for (Partition pp : this.partitions) {
                if (id.equals(pp.id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Matches on name rather than id; the first partition with an equal name ends the scan.
         */
        public boolean hasPartitionName(String name) {

            if (null == name || name.isEmpty() || 0 >= this.partitions.size()) {
                return false;
            }

            for (Partition pp : this.partitions) {
                if (name.equals(pp.name)) {
                    return true;
                }
            }

            return false;
        }
        
        /**
         * A partition counts only when its type is exactly the table wire name and its Table's
         * name equals the query; partitions of any other type are skipped even if their Table
         * carries that name.
         */
        public boolean hasTableName(String name)
        {
            if (null == name || name.isEmpty() || 0 >= this.partitions.size()) {
                return false;
            }

            for (Partition pp : this.partitions) {
                if (pp.isTable() && name.equals(pp.table.name)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the first partition with an exactly equal id, or null for null, empty or unknown
         * ids.
         */
        public Partition getPartition(String id) {

            if (null == id || id.isEmpty() || 0 >= this.partitions.size()) {
                return null;
            }

            for (Partition pp : this.partitions) {
                if (id.equals(pp.id)) {
                    return pp;
                }
            }

            return null;
        }

        /**
         * Returns null instead of throwing for an index outside 0 to size-1.
         */
        public Partition getPartition(int index) {

            final Partition partition;
            if (0 <= index && index < this.partitions.size()) {
                partition = this.partitions.get(index);
            } else {
                partition = null;
            }

            return partition;
        }

        /**
         * Shallow copy: callers may reorder or trim the returned list, but the Partition objects
         * are shared.
         */
        public List<Partition> getPartitions() {

            return new ArrayList<>(this.partitions);
        }

        public int getPartitionCount() {

            return this.partitions.size();
        }

        /**
         * Only the exact text "true" counts; the default empty string gives false.
         */
        public boolean isBreaking() {

            return this.isBreaking.equals("true");
        }
    }

    /**
     * Named list of Programs with activation and creation times stored as plain strings, with no
     * parsing or format check.
     */
    public static class Schedule {

        public final String name;

        public final String activationTime;

        public final String creationTime;

        private final List<Program> programs;

        public static class Builder {

            private String name;
            private String activationTime;
            private String creationTime;

            private final List<Program> programs;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * Strings start empty and the program list starts empty.
             */
            private Builder() {

                this.name = "";
                this.activationTime = "";
                this.creationTime = "";

                this.programs = new ArrayList<>();
            }

            public Schedule create() {
                return new Schedule(Builder.this);
            }

            public Builder setName(String name) {

                if (null == name) {
                    this.name = "";
                } else {
                    this.name = name;
                }
                return Builder.this;
            }

            /**
             * Null becomes the empty string; any other text is stored as given.
             */
            public Builder setActivationTime(String time) {

                if (null == time) {
                    this.activationTime = "";
                } else {
                    this.activationTime = time;
                }
                return Builder.this;
            }

            public Builder setCreationTime(String time) {

                if (null == time) {
                    this.creationTime = "";
                } else {
                    this.creationTime = time;
                }
                return Builder.this;
            }

            /**
             * A null program is skipped; the same builder is returned either way.
             */
            public Builder add(Program program) {

                if (null == program) {
                    return Builder.this;
                }

                this.programs.add(program);
                return Builder.this;
            }

            /**
             * Appends every element of the given list in order; a null list is ignored.
             */
            public Builder add(List<Program> programs) {

                if (null == programs) {
                    return Builder.this;
                }

                this.programs.addAll(programs);
                return Builder.this;
            }

            public Builder clearProgram() {

                this.programs.clear();
                return Builder.this;
            }
        }

        private Schedule(Builder builder) {

            this.name = builder.name;
            this.activationTime = builder.activationTime;
            this.creationTime = builder.creationTime;

            // Copied from the builder's list so later builder edits don't reach this Schedule.
            this.programs = new ArrayList<>();
            this.programs.addAll(builder.programs);
        }

        /**
         * Returns null instead of throwing for an index outside 0 to size-1; with two programs,
         * index 2 gives null.
         */
        public Program getProgram(int index) {

            final Program program;
            if (0 <= index && index < this.programs.size()) {
                program = this.programs.get(index);
            } else {
                program = null;
            }

            return program;
        }

        public int getProgramCount() {

            return this.programs.size();
        }
    }

    /**
     * A null ErrorCode yields the UNKNOWN response rather than an exception.
     */
    public static XmlResponse newResponse(ErrorCode errorCode) {
        return ((null == errorCode) ? getUnknownResponse() : new XmlResponse(errorCode));
    }

    /**
     * Builds from raw strings; errorCode stays UNKNOWN even when the code matches a constant, so
     * newResponse("0", "Success") writes code 0 while errorCode is not SUCCESS.
     */
    public static XmlResponse newResponse(String code, String message) {
        return new XmlResponse(code, message);
    }

    /**
     * Same as newResponse(ErrorCode.UNKNOWN): code -10000, message Unknown.
     */
    public static XmlResponse getUnknownResponse() {
        return new XmlResponse(ErrorCode.UNKNOWN);
    }

    @Override
    public String toString() {

        // Serializes through the platform's XmlPull serializer into an in-memory writer, so the
        // XML text is built fully before being returned.
        final XmlSerializer xmlSerializer = Xml.newSerializer();
        final StringWriter stringWriter = new StringWriter();

        try {
            // Output has to be attached before any document content is written.
            xmlSerializer.setOutput(stringWriter);

            // Writes the XML declaration naming utf-8; the null standalone argument leaves the
            // standalone attribute out.
            xmlSerializer.startDocument(XML_ENCODING, null);
            // Turns on indented output through the standard XmlPull indent feature.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Only the response element is written, with code and message as attributes and no
            // children; for SUCCESS it carries code="0" and message="Success".
            xmlSerializer.startTag(null, TAG_RESPONSE);
            xmlSerializer.attribute(null, ATTR_CODE, this.code);
            xmlSerializer.attribute(null, ATTR_MESSAGE, this.message);

            xmlSerializer.endTag(null, TAG_RESPONSE);
            xmlSerializer.endDocument();

            // Pushes any buffered output into the StringWriter before its buffer is read.
            xmlSerializer.flush();

        } catch (IOException e) {
            // An IOException from the serializer becomes an empty string, so callers get "" rather
            // than partial XML.
            return "";
        }

        return stringWriter.getBuffer().toString();
    }

    /**
     * A null argument falls back to UNKNOWN; code and message are then copied from the chosen
     * constant, keeping all three fields consistent.
     */
    protected XmlResponse(ErrorCode errorCode) {

        this.errorCode = ((null == errorCode) ? ErrorCode.UNKNOWN : errorCode);

        this.code = this.errorCode.code;
        this.message = this.errorCode.message;
    }

    /**
     * errorCode is always UNKNOWN here; a null code or message becomes the empty string, which
     * toString then writes as an empty attribute.
     */
    protected XmlResponse(String code, String message) {

        this.errorCode = ErrorCode.UNKNOWN;

        this.code = ((null == code) ? "" : code);
        this.message = ((null == message) ? "" : message);
    }
}
