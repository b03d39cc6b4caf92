/*
 * Defines the names, values and URI paths of an interaction command protocol, plus the objects
 * built from them. Request.Builder collects entries added with putApi into paths and named
 * parameters into options, and create copies both into a Request. Request's typed getters fall
 * back to "", zero or an UNKNOWN enum value when an option is absent or malformed. Task pairs a
 * Request with a start timestamp and works out when the requested duration ends. Payload carries
 * optional body data; its Table subtype holds pages of key/value cells that Gson writes under
 * "data".
 */
package imm.cms.server;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import imm.cms.info.LabelInfo;
import imm.cms.info.TablePartition;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.interaction.XmlResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Holds protocol constants and nested types only; the private constructor below keeps the class
 * from being instantiated.
 */
public class AtWebCommand {
    // LIST
    public static final String URI_LIST = "/interaction/list";
    protected static final String VAL_LIST_ADD_ITEM = "add_item";
    protected static final String VAL_LIST_REMOVE_ITEM = "remove_item";
    protected static final String VAL_LIST_CLEAR_ITEM = "clear";
    protected static final String VAL_LIST_DUMP_ITEM = "dump";

    // Interactive API, Behavior value
    public static final String KEY_BEHAVIOR = "behavior";
    /**
     * The accepted behavior strings; toBehavior turns anything else into VAL_REPEAT.
     */
    public static final String VAL_REPEAT = "repeat";
    public static final String VAL_AT_MOST_ONE = "at_most_once";
    public static final String VAL_EXACTLY_ONCE = "exactly_once";
    public static final String VAL_AT_LEAST_ONCE = "at_least_once";

    // Interactive API, Collision value
    public static final String KEY_COLLISION = "collision";
    /**
     * The accepted collision strings; toCollision turns anything else into VAL_IGNORE.
     */
    public static final String VAL_IGNORE = "ignore";
    public static final String VAL_FORCE = "force";
    public static final String VAL_QUEUE = "queue";

    // Interactive API, Request Key URI
    public static final String URI_PROGRAM_PREVIEW = "/interaction/program";
    public static final String URI_MEDIA_PREVIEW = "/interaction/media";
    public static final String URI_UPLOAD_CUSTOM_MEDIA = "/interaction/upload_custom_media";
    public static final String URI_REMOVE_CUSTOM_MEDIA = "/interaction/remove_custom_media";
    public static final String URI_QUERY_CUSTOM_MEDIA = "/interaction/custom_media.xml";
    public static final String URI_ACTION = "/interaction/action";
    public static final String URI_GET_PROGRAM = "/interaction/program.xml";
    public static final String URI_GET_SCHEDULE = "/interaction/schedule.xml";
    public static final String URI_GET_CONFIG = "/interaction/configuration.xml";
    public static final String URI_GET_EVENT_SCRIPT = "/interaction/eventscript.xml";
    public static final String URI_GET_SENSORS = "/interaction/sensor.xml";

    // Interactive API, Request Key Action
    public static final String KEY_ACTION = "action";
    public static final String VAL_PLAY = "play";
    public static final String VAL_STOP = "stop";
    public static final String VAL_START_SCHEDULE = "start_schedule";
    public static final String VAL_START_PROGRAM = "start_program";
    public static final String VAL_START_PARTITION = "start_partition";
    public static final String VAL_STOP_PARTITION = "stop_partition";
    public static final String VAL_GET_FINISH_LABEL = "get_finish_label";
    public static final String VAL_GET_WAIT_LABEL = "get_wait_label";
    public static final String VAL_SET_FINISH_LABEL = "set_finish_label";
    public static final String VAL_SET_WAIT_LABEL = "set_wait_label";
    public static final String VAL_SET_LABEL = "set_label";
    public static final String VAL_SET_LABEL_BY_NAME = "set_label_by_name";
    public static final String VAL_SET_TABLE_BY_NAME = "set_table_by_name";
    public static final String VAL_CURRENT_PROGRAM_LAYOUT = "current_program_layout";
    public static final String VAL_PROGRAM_LAYOUT = "program_layout";
    public static final String VAL_PS_DATA = "ps_data";
    public static final String VAL_PROGRAM_PREVIEW = "program_preview";
    public static final String VAL_PROGRAM_PREVIEW_LIST = "program_preview_list";
    public static final String VAL_MEDIA = "media";
    public static final String VAL_MEDIA_LIST = "media_list";
    public static final String VAL_MEDIA_PREVIEW_LIST = "media_preview_list";

    public static final String VAL_PLAY_MEDIA = "play_media";
    public static final String VAL_PLAY_CUSTOM_MEDIA = "play_custom_media";
    public static final String VAL_PLAY_WEB = "play_web";
    public static final String VAL_PLAY_STREAM = "play_stream";
    public static final String VAL_PLAY_YOUTUBE = "play_youtube";
    public static final String VAL_PUSH_SENSOR = "sensor";
    public static final String VAL_SET_CONFIGURATION = "config";

    // Interactive API, Request Key KEY, Value
    public static final String KEY_ACTION_TYPE = "type";
    public static final String KEY_PROGRAM_ID = "program_id";
    public static final String KEY_PLAYLIST_ID = "playlist_id";
    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_VALUE = "value";
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "id";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_QUEUE_TIMEOUT = "queue_timeout";
    public static final String KEY_TEXT = "text";
    public static final String KEY_TEXT_COLOR = "text_color";
    public static final String KEY_TEXT_SIZE = "text_size";
    public static final String KEY_PARTITION_NAME = "partition_name";
    public static final String KEY_PARTITION_ID = "partition_id";
    public static final String KEY_ITEM = "item";
    public static final String KEY_URL = "url";
    public static final String KEY_FILE_NAME = "filename";
    public static final String KEY_OUTPUT = "output";
    public static final String KEY_ENCODE = "encode";

    public static final String KEY_PGID = "pgid";
    public static final String KEY_INTERACTION = "interaction_key";
    public static final String KEY_INTERACTION_ABBREV = "ikey";

    public static final String KEY_ANDROID_MEDIA_DOC_PAGES = "android_media_doc_pages";
    public static final String KEY_ANDROID_MEDIA_RES = "android_media_resource";
    public static final String KEY_ANDROID_MEDIA_TYPE = "android_media_type";
    /**
     * Same string as KEY_ACTION_TYPE, so both keys read the one option entry that Request's
     * constructor seeds with the action value.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_SERVER_IP = "server_ip";
    public static final String KEY_SERVER_PORT = "server_port";


    // REST like server API
    public static final String URI_API_FILE = "/api/file";
    public static final String URI_API_ACTION = "/api/actions";
    public static final String URI_API_DISPATCH = "/api/dispatch";
    /**
     * Also serves as the value of Action.API_PARTITION, so toAction maps this full path string to
     * API_PARTITION.
     */
    public static final String URI_API_PARTITION = "/api/current_program/partitions";
    public static final String URI_API_TABLE = "/api/current_program/tables";
    public static final String URI_API_LABEL = "/api/current_program/labels";
    public static final String URI_API_KEY_ACTIONS = "actions";
    public static final String URI_API_KEY_PARTITIONS = "partitions";


    public static final String VAL_API_ACTION_PAGE_UP = "page_up";
    public static final String VAL_API_ACTION_PAGE_DOWN = "page_down";
    public static final String VAL_API_ACTION_FORWARD = "forward";
    public static final String VAL_API_ACTION_BACKWARD = "backward";

    /**
     * Compares value with each listed constant's string in order and returns the first match;
     * null, "" or any other string gives UNKNOWN. The match is case-sensitive: "start_program"
     * gives START_PROGRAM, "Start_Program" gives UNKNOWN.
     */
    public static final Action toAction(final String value) {
        return (Action.PLAY.value.equals(value)) ? Action.PLAY : (Action.STOP.value.equals(value)) ? Action.STOP : (Action.START_SCHEDULE.value.equals(value)) ? Action.START_SCHEDULE : (Action.START_PROGRAM.value.equals(value)) ? Action.START_PROGRAM : (Action.START_PARTITION.value.equals(value)) ? Action.START_PARTITION : (Action.STOP_PARTITION.value.equals(value)) ? Action.STOP_PARTITION : (Action.SET_LABEL.value.equals(value)) ? Action.SET_LABEL : (Action.PLAY_MEDIA.value.equals(value)) ? Action.PLAY_MEDIA : (Action.PLAY_WEB.value.equals(value)) ? Action.PLAY_WEB : (Action.PLAY_STREAM.value.equals(value)) ? Action.PLAY_STREAM : (Action.PLAY_YOUTUBE.value.equals(value)) ? Action.PLAY_YOUTUBE : (Action.PUSH_SENSOR.value.equals(value)) ? Action.PUSH_SENSOR : (Action.SET_CONFIGURATION.value.equals(value)) ? Action.SET_CONFIGURATION : (Action.API_PARTITION.value.equals(value)) ? Action.API_PARTITION : Action.UNKNOWN;
    }

    /**
     * Returns value unchanged when it is one of the four behavior strings, otherwise "repeat":
     * "at_most_once" stays as is, while null, "" or "once" all become "repeat".
     */
    public static final String toBehavior(final String value) {
        return (VAL_REPEAT.equals(value) || VAL_AT_MOST_ONE.equals(value) || VAL_EXACTLY_ONCE.equals(value) || VAL_AT_LEAST_ONCE.equals(value)) ? value : VAL_REPEAT;
    }

    /**
     * Same normalisation for collisions: "queue" stays, while null or any unlisted string becomes
     * "ignore".
     */
    public static final String toCollision(final String value) {
        return (VAL_IGNORE.equals(value) || VAL_FORCE.equals(value) || VAL_QUEUE.equals(value)) ? value : VAL_IGNORE;
    }

    /**
     * Each constant carries the string it is written as in requests; UNKNOWN carries "" and is the
     * fallback used by toAction, Request and its Builder.
     */
    public enum Action {
        PLAY(VAL_PLAY), STOP(VAL_STOP), START_SCHEDULE(VAL_START_SCHEDULE), START_PROGRAM(VAL_START_PROGRAM), START_PARTITION(VAL_START_PARTITION), STOP_PARTITION(VAL_STOP_PARTITION), SET_LABEL(VAL_SET_LABEL), SET_TABLE_BY_NAME(VAL_SET_TABLE_BY_NAME), PLAY_MEDIA(VAL_PLAY_MEDIA), PLAY_WEB(VAL_PLAY_WEB), PLAY_STREAM(VAL_PLAY_STREAM), PLAY_YOUTUBE(VAL_PLAY_YOUTUBE), PUSH_SENSOR(VAL_PUSH_SENSOR), SET_CONFIGURATION(VAL_SET_CONFIGURATION), API_PARTITION(URI_API_PARTITION), UNKNOWN("");
        public final String value;

        Action(final String v) {
            value = v;
        }
    }

    private AtWebCommand() {
    }

    /**
     * Base payload with no data of its own. toTable returns null here and the Table itself in the
     * subclass, so callers can test for table content without an instanceof check.
     */
    public static class Payload {
        public final Type type;

        private Payload() {
            this.type = Type.NONE;
        }

        /**
         * A null type is stored as NONE, so type is never null.
         */
        private Payload(final Type type) {
            this.type = (type == null) ? Type.NONE : type;
        }

        @Override
        public String toString() {
            return "Payload(" + type + ")";
        }

        public Table toTable() {
            return null;
        }


        /**
         * Table's only constructor is private and fixes the type at TABLE. Gson can call a private
         * no-argument constructor reflectively and then fill pages from a JSON "data" array.
         */
        public static class Table extends Payload {
            /**
             * Each list element is one page, mapping cell keys to their text. toJson writes this
             * list under "data" next to the inherited "type" field, e.g. an empty table includes
             * "type":"TABLE" and "data":[].
             */
            @SerializedName("data")
            private final List<Map<String, String>> pages = new ArrayList<>();

            private Table() {
                super(Type.TABLE);
            }

            public String toJson() {
                return new Gson().toJson(this);
            }

            @Override
            public String toString() {
                return "Payload.Table " + toJson();
            }

            /**
             * Treats a null list as zero pages, so the accessors below never dereference null.
             */
            public int getPages() {
                return (pages == null) ? 0 : pages.size();
            }

            /**
             * Returns 0 for a negative index, an index past the end or a null page, so callers can
             * probe any index: with two pages, getPageCells(2) and getPageCells(-1) are both 0.
             */
            public int getPageCells(int page) {
                return (getPages() > 0 && page >= 0 && page < pages.size() && pages.get(page) != null) ? pages.get(page).size() : 0;
            }

            /**
             * Returns null when the page has no cells or the key is absent.
             */
            public String getPageCell(int page, final String key) {
                return (getPageCells(page) > 0) ? pages.get(page).get(key) : null;
            }

            /**
             * True only when the key maps to a non-null value; a key stored with a null value
             * counts as absent.
             */
            public boolean hasPageCell(int page, final String key) {
                return (getPageCells(page) > 0 && getPageCell(page, key) != null);
            }

            @Override
            public Table toTable() {
                return this;
            }

        }

        public enum Type {
            NONE, TABLE
        }
    }

    /**
     * Snapshot built by Builder.create. paths holds the entries added with putApi and options
     * holds the named parameters. Neither map is exposed, and the getters only read them.
     */
    public static class Request {
        public final Action type;
        public final Payload payload;
        private final ArrayMap<String, String> paths = new ArrayMap<>();
        private final ArrayMap<String, String> options = new ArrayMap<>();

        private Request(final Builder builder) {
            this.type = (builder == null || builder.type == null) ? Action.UNKNOWN : builder.type;
            // With no payload set, a plain Payload of type NONE is used, so payload is never null.
            this.payload = (builder == null || builder.payload == null) ? new Payload() : builder.payload;
            // Seeds the "type" option before the builder's options are copied, so an explicit
            // "type" option set on the builder overwrites it. An UNKNOWN action seeds "".
            this.options.put(KEY_ACTION_TYPE, type.value);

            // Copies entry by entry into this request's own maps, so later changes to the builder
            // do not reach an already created Request.
            for (int i = 0, sz = builder.paths.size(); i < sz; i++) {
                paths.put(builder.paths.keyAt(i), builder.paths.valueAt(i));
            }

            for (int i = 0, sz = builder.options.size(); i < sz; i++) {
                options.put(builder.options.keyAt(i), builder.options.valueAt(i));
            }
        }

        @Override
        public String toString() {
            return this.type + ", API " + paths + ", OPTION " + options + ", " + payload;
        }

        public boolean containsApiKey(final String key) {
            return paths.containsKey(key);
        }

        /**
         * Returns "" both for a missing key and for a key stored with a null value.
         */
        public String getApi(final String key) {
            final String value = paths.get(key);
            return (value == null) ? "" : value;
        }

        public boolean containsKey(final String key) {
            return options.containsKey(key);
        }

        /**
         * Raw lookup that returns null when the key is absent; the typed getters below wrap it
         * with defaults.
         */
        public String get(final String key) {
            return options.get(key);
        }

        /**
         * Index-based access for iterating options; ArrayMap orders entries by key hash, not by
         * insertion. An index out of range returns null instead of throwing.
         */
        public String keyAt(int index) {
            return (index >= 0 && index < options.size()) ? options.keyAt(index) : null;
        }

        public String valueAt(int index) {
            return (index >= 0 && index < options.size()) ? options.valueAt(index) : null;
        }

        /**
         * The constructor always stores the "type" entry, so for any constructed Request this is
         * false and size is at least 1.
         */
        public boolean isEmpty() {
            return options.isEmpty();
        }

        public int size() {
            return options.size();
        }

        /**
         * This and the similar string getters below return "" instead of null, so callers can call
         * isEmpty without a null check.
         */
        public String getProgramID() {
            final String value = get(KEY_PROGRAM_ID);
            return (value == null) ? "" : value;
        }

        public String getPartitionID() {
            final String value = get(KEY_PARTITION_ID);
            return (value == null) ? "" : value;
        }

        public String getPartitionName() {
            final String value = get(KEY_PARTITION_NAME);
            return (value == null) ? "" : value;
        }

        public String getPlaylistID() {
            final String value = get(KEY_PLAYLIST_ID);
            return (value == null) ? "" : value;
        }

        public String getMediaID() {
            final String value = get(KEY_MEDIA_ID);
            return (value == null) ? "" : value;
        }

        public String getText() {
            final String value = get(KEY_TEXT);
            return (value == null) ? "" : value;
        }

        /**
         * Sets only the fields whose keys are present, so LabelInfo.Builder keeps its own defaults
         * for the rest. Values are passed as raw strings, and any parsing of colour or size
         * happens in that builder.
         */
        public LabelInfo getLabelInfo() {
            final LabelInfo.Builder builder = LabelInfo.Builder.newInstance();

            if (containsKey(KEY_TEXT))
                builder.setText(get(KEY_TEXT));
            if (containsKey(KEY_TEXT_COLOR))
                builder.setTextColor(get(KEY_TEXT_COLOR));
            if (containsKey(KEY_TEXT_SIZE))
                builder.setFontSize(get(KEY_TEXT_SIZE));

            return builder.create();
        }

        /**
         * Same selective copying as getLabelInfo, but into the label type used by table
         * partitions.
         */
        public TablePartition.Label getTableInfo() {
            final TablePartition.Label.Builder builder = TablePartition.Label.Builder.newInstance();

            if (containsKey(KEY_TEXT))
                builder.setText(get(KEY_TEXT));
            if (containsKey(KEY_TEXT_COLOR))
                builder.setTextColor(get(KEY_TEXT_COLOR));
            if (containsKey(KEY_TEXT_SIZE))
                builder.setFontSize(get(KEY_TEXT_SIZE));

            return builder.create();
        }

        public String getUrl() {
            final String value = get(KEY_URL);
            return (value == null) ? "" : value;
        }

        public String getName() {
            final String value = get(KEY_NAME);
            return (value == null) ? "" : value;
        }

        public String getOutput() {
            final String value = get(KEY_OUTPUT);
            return (value == null) ? "" : value;
        }

        public String getValue() {
            final String value = get(KEY_VALUE);
            return (value == null) ? "" : value;
        }

        public String getId() {
            final String value = get(KEY_ID);
            return (value == null) ? "" : value;
        }

        /**
         * Parses a decimal integer, giving 0 when the option is missing or not an integer: "3"
         * gives 3, while "3.5" and "" give 0. Negative values pass through unchanged.
         */
        public int getAndroidMediaDocPages() {
            final String value = get(KEY_ANDROID_MEDIA_DOC_PAGES);
            int pages = 0;

            if (value != null) {
                try {
                    pages = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    ;
                }
            }

            return pages;
        }

        public String getAndroidMediaResource() {
            final String value = get(KEY_ANDROID_MEDIA_RES);
            return (value == null) ? "" : value;
        }

        public String getAndroidMediaType() {
            final String value = get(KEY_ANDROID_MEDIA_TYPE);
            return (value == null) ? "" : value;
        }

        public String getServerIP() {
            final String value = get(KEY_SERVER_IP);
            return (value == null) ? "" : value;
        }

        public String getServerPort() {
            final String value = get(KEY_SERVER_PORT);
            return (value == null) ? "" : value;
        }

        /**
         * The option is in whole seconds and is returned in milliseconds: "15" gives 15000. A
         * missing value or a non-integer such as "1.5" gives 0. Numbers above about 9.2e15 seconds
         * overflow silently when multiplied by 1000L.
         */
        public long getDurationInMs() {
            long ts = 0;
            final String value = get(KEY_DURATION);

            if (value != null) {
                try {
                    ts = Long.parseLong(value) * 1000L;
                } catch (NumberFormatException e) {
                    ;
                }
            }

            return ts;
        }

        /**
         * Same seconds-to-milliseconds parsing as getDurationInMs, applied to the queue timeout;
         * missing or unparsable values give 0.
         */
        public long getQueueTimeoutInMs() {
            long ts = 0;
            final String value = get(KEY_QUEUE_TIMEOUT);

            if (value != null) {
                try {
                    ts = Long.parseLong(value) * 1000L;
                } catch (NumberFormatException e) {
                    ;
                }
            }

            return ts;
        }

        /**
         * Reads the raw option rather than the toBehavior-normalised value. Missing, empty or
         * unmatched strings give UNKNOWN instead of REPEAT, and EMERGENCY's value is also
         * recognised.
         */
        public EventScript.Behavior getBehavior() {
            final String value = options.get(KEY_BEHAVIOR);

            return (value == null || value.isEmpty()) ? EventScript.Behavior.UNKNOWN : (EventScript.Behavior.REPEAT.value.equals(value)) ? EventScript.Behavior.REPEAT : (EventScript.Behavior.AT_MOST_ONCE.value.equals(value)) ? EventScript.Behavior.AT_MOST_ONCE : (EventScript.Behavior.EXACTLY_ONCE.value.equals(value)) ? EventScript.Behavior.EXACTLY_ONCE : (EventScript.Behavior.AT_LEAST_ONCE.value.equals(value)) ? EventScript.Behavior.AT_LEAST_ONCE : (EventScript.Behavior.EMERGENCY.value.equals(value)) ? EventScript.Behavior.EMERGENCY : EventScript.Behavior.UNKNOWN;
        }

        /**
         * Also reads the raw option; missing, empty or unmatched strings give Collision.UNKNOWN
         * instead of IGNORE.
         */
        public EventScript.Collision getCollision() {
            final String value = options.get(KEY_COLLISION);

            return (value == null || value.isEmpty()) ? EventScript.Collision.UNKNOWN : (EventScript.Collision.IGNORE.value.equals(value)) ? EventScript.Collision.IGNORE : (EventScript.Collision.FORCE.value.equals(value)) ? EventScript.Collision.FORCE : (EventScript.Collision.QUEUE.value.equals(value)) ? EventScript.Collision.QUEUE : EventScript.Collision.UNKNOWN;
        }


        /**
         * Mutable collector for a Request; type and payload stay null until set, and the Request
         * constructor replaces those nulls with UNKNOWN and a NONE payload.
         */
        public static class Builder {
            private final ArrayMap<String, String> paths = new ArrayMap<>();
            private final ArrayMap<String, String> options = new ArrayMap<>();
            private Action type;
            private Payload payload;

            /**
             * Copies the type, all options (including the seeded "type" entry) and the payload of
             * an existing request, but not its paths. A null request gives an empty builder.
             */
            public static Builder clone(final Request data) {
                return (data == null) ? newInstance() : newInstance().setType(data.type).putAll(data.options).put(data.payload);
            }

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
                return;
            }

            /**
             * Parses the string through toAction, so an unrecognised name is stored as UNKNOWN.
             */
            public Builder setType(final String value) {
                this.type = toAction(value);
                return this;
            }

            public Builder setType(final Action action) {
                this.type = (action == null) ? Action.UNKNOWN : action;
                return this;
            }

            public Builder putApi(final String key, final String value) {
                paths.put(key, value);
                return this;
            }

            public Builder put(final String key, final String value) {
                options.put(key, value);
                return this;
            }

            public Builder remove(final String key) {
                options.remove(key);
                return this;
            }

            public Builder putAll(final Map<String, String> options) {
                this.options.putAll(options);
                return this;
            }

            /**
             * A null payload is replaced by a NONE payload right away.
             */
            public Builder put(final Payload payload) {
                this.payload = (payload == null) ? new Payload() : payload;
                return this;
            }

            /**
             * Each call builds a new, independent Request from the current contents, so one
             * builder can produce several requests.
             */
            public Request create() {
                return new Request(this);
            }
        }
    }

    /**
     * A request paired with the moment it started, used to work out when its playback time ends.
     */
    public static class Task {
        public final long timestamp;
        public final Request request;

        private Task(final Builder builder) {
            // A timestamp of zero or below means "now", taken when create is called rather than
            // when the builder was made. A missing request becomes an empty one of type UNKNOWN.
            this.timestamp = (builder == null || builder.timestamp <= 0) ? System.currentTimeMillis() : builder.timestamp;
            this.request = (builder == null || builder.request == null) ? Request.Builder.newInstance().create() : builder.request;
        }

        @Override
        public String toString() {
            // Formats the start and the computed end in the default time zone, e.g. "2000/01/01
            // 10:00:00 >> 2000/01/01 10:00:30" followed by the request.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();

            start.setTimeInMillis(timestamp);
            end.setTimeInMillis(getLeftTimestamp());

            return format.format(start.getTime()) + " >> " + format.format(end.getTime()) + "  " + request;
        }

        /**
         * Milliseconds left until the end, which turns negative once that time has passed. For a
         * PDF with pages > 0 the duration counts per page: with duration "10", pages "3" and a
         * start at T, the end is T+30000, so at T+12000 this returns 18000. Other media use the
         * duration once, and a missing duration gives 0 or less right after the start.
         */
        public long getLeftDurationInMs() {
            long end;

            if(XmlResponse.MediaType.PDF.equals(request.getAndroidMediaType()) && request.getAndroidMediaDocPages() > 0) {
                end = timestamp + (request.getDurationInMs() * request.getAndroidMediaDocPages()) - System.currentTimeMillis();
            }
            else {
                end = timestamp + request.getDurationInMs() - System.currentTimeMillis();;
            }

            return end;
        }

        /**
         * Absolute end time in epoch milliseconds, using the same per-page rule as
         * getLeftDurationInMs but without subtracting the current time.
         */
        public long getLeftTimestamp() {
            long time;

            if(XmlResponse.MediaType.PDF.equals(request.getAndroidMediaType()) && request.getAndroidMediaDocPages() > 0) {
                time = timestamp + (request.getDurationInMs() * request.getAndroidMediaDocPages());
            }
            else {
                time = timestamp + request.getDurationInMs();
            }

            return time;
        }

        public static class Builder {
            /**
             * Zero is the "not set" marker, which the Task constructor replaces with the creation
             * time.
             */
            private long timestamp = 0;
            private Request request;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
                return;
            }

            public Task create() {
                return new Task(this);
            }

            /**
             * Instance method that loads another task's timestamp and Request into this builder;
             * the Request object is shared, not copied. A null task leaves the builder unchanged.
             */
            public Builder clone(final Task task) {
                if (task != null) {
                    setTimestamp(task.timestamp);
                    setRequest(task.request);
                }

                return this;
            }

            /**
             * Fixes the start time when this is called instead of waiting for create.
             */
            public Builder setTimestamp() {
                this.timestamp = System.currentTimeMillis();
                return this;
            }

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder setRequest(final Request request) {
                this.request = request;
                return this;
            }
        }
    }

}
