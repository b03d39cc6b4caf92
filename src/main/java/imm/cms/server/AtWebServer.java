/*
 * Runs an embedded HTTP server on NanoHTTPD's SimpleWebServer that turns remote requests into
 * calls on a SessionCallback and serves the player's schedule, program, sensor, list and media
 * data. serve() routes each request by URI path and HTTP method. Most routes first check the
 * interaction switch and the interaction key. The handler then checks parameters against the
 * cached schedule, program, event script and player state before it invokes the callback. The host
 * keeps that cached state current through the setup methods, and the handlers only read it, apart
 * from the sensor builder, list builder and media listings, which requests change directly.
 * Answers are XML documents carrying an error code; uploads are streamed to disk with an idle
 * timeout; sensor pushes are evaluated against the EventScript to start a program, start
 * partitions or set labels. init() has to run before a program is set, because it creates the
 * partition request map that setupProgramResponse clears.
 */
package imm.cms.server;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import imm.cms.config.AtCmsConfig;
import imm.cms.info.AtState;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.interaction.ConfigurationXml;
import imm.cms.info.interaction.GetLabelXml;
import imm.cms.info.interaction.JsonDispatch;
import imm.cms.info.interaction.JsonLabels;
import imm.cms.info.interaction.ListXml;
import imm.cms.info.interaction.MediaFileXml;
import imm.cms.info.interaction.ProgramXml;
import imm.cms.info.interaction.RespTranslator;
import imm.cms.info.interaction.ScheduleXml;
import imm.cms.info.interaction.SensorPushXml;
import imm.cms.info.interaction.SensorXml;
import imm.cms.info.interaction.XmlResponse;
import imm.utils.FileHandler;
import imm.utils.data.JsonHelper;
import imm.utils.data.PatternUtil;
import imm.utils.graphics.BitmapUtil;
import imm.utils.graphics.PdfUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class AtWebServer extends SimpleWebServer {
    /**
     * Appends this instance's hash code in hex to the class name, so log lines from two server
     * instances running in the same process can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Largest Content-Length that skipHttpBody will hand to parseBody: 32 * 1024 * 1024 =
     * 33,554,432 bytes. A bigger body is left unread and the caller gets an empty parameter map.
     */
    private static final int SKIP_FILE_SIZE = 32 * 1024 * 1024;  // 32MB

    /**
     * Caps each read in the three upload loops at 64 * 1024 = 65,536 bytes, which is also the size
     * of the byte array they allocate.
     */
    private static final int WRITE_FILE_BUFFER_SIZE = 64 * 1024;  // 64KB
    /**
     * Idle window for uploads. Once more than 10,000 ms have passed since the last check, the loop
     * compares the byte count with the count at that check and gives up if nothing new arrived.
     */
    private static final long WRITE_FILE_TIMEOUT_IN_MS = 10 * 1000L;  // 10 seconds

    private static final String MIME_XML = "text/xml";
    /**
     * Compared with startsWith in the JSON handlers, so a header such as "application/json;
     * charset=utf-8" is accepted.
     */
    private static final String MIME_JSON = "application/json";
    /**
     * Compared with equals in handleFilePostPSData, so the ps_data Content-Type must be exactly
     * this string with no parameters appended.
     */
    private static final String MIME_ZIP = "application/zip";

    /**
     * Header keys are lower case because NanoHTTPD stores incoming header names in lower case; a
     * mixed-case key would never match.
     */
    private static final String CONTENT_LENGTH = "content-length";
    private static final String CONTENT_TYPE = "content-type";

    /**
     * Partition names looked up by the get/set wait and finish label actions, which match them
     * against partition.name in the current program.
     */
    private static final String PARTITION_NAME_WAIT_LABEL = "WaitLabel";
    private static final String PARTITION_NAME_FINISH_LABEL = "FinishLabel";

    // Callbacks
    private SessionCallback mSessionCallback;

    // Data
    private boolean mInteractionEnable = false;
    /**
     * An empty key means no key is configured. A request must still send interaction_key or ikey,
     * and its value must then be empty too (see isInteractionKeyValid).
     */
    private String mInteractionKey = "";
    /**
     * Second switch for sensor features: sensor.xml and the sensor action answer
     * INTERACTION_DISABLED while it is false, even when the interaction switch is on.
     */
    private boolean mSensorTriggerEnable = false;
    /**
     * Gates ps_data uploads; it is checked after the content type and length, so a bad request is
     * reported as FAILURE even when the feature is off.
     */
    private boolean mEnablePushPSData = false;
    /**
     * Busy flag for ps_data uploads. It is set under synchronized(this) so only one upload
     * proceeds at a time, and it is cleared without the lock on the return paths after the
     * transfer. volatile makes that clear visible to other request threads.
     */
    private volatile boolean mHandlingPSData = false;

    /**
     * Schedule answered on schedule.xml. start_program and play_media search it for program and
     * media IDs, so a stale schedule makes those actions answer NOT_FOUND codes.
     */
    private ScheduleXml mScheduleInfo;
    /**
     * Program currently shown by the player. Most action handlers compare its id with the
     * program_id parameter and look up partitions, playlists and labels in it.
     */
    private ProgramXml mProgramInfo;
    /**
     * Rules the sensor action evaluates; each mapping's first event decides whether it triggers,
     * and its type decides what the trigger does.
     */
    private EventScript mEventScript;
    /**
     * Builder that keeps the sensor readings pushed so far. The handlers call create() on it to
     * serve sensor.xml and to get the set of readings that AND/OR events are checked against.
     */
    private SensorXml.Builder mSensorXmlBuilder;
    private ConfigurationXml mConfigurationInfo;

    /**
     * Dispatch object returned by GET /api/dispatch; POST hands new data to the callback and does
     * not store it here, so it changes only through setupJsonDispatch.
     */
    private JsonDispatch mJsonDispatch;

    /**
     * Read-only snapshot used for lookups and responses; every list change goes to mListXmlBuilder
     * and then replaces this snapshot through create().
     */
    private ListXml mListXml;
    private ListXml.Builder mListXmlBuilder;
    /**
     * Listing of playable media files used by play_custom_media and the media queries; it is
     * rebuilt by getMediaFileXml after uploads, deletions and list queries.
     */
    private MediaFileXml mMediaFileXml;
    /**
     * Listing of program preview images, rebuilt by getProgramPreviewFileXml after preview
     * uploads, deletions and program_preview_list queries.
     */
    private MediaFileXml mProgramPreviewFileXml;

    /**
     * Defaults are created here so handlers can read config paths and player state before the host
     * calls setup().
     */
    private AtCmsConfig mAtCmsConfig = AtCmsConfig.Builder.newInstance().create();
    private AtState mAtState = AtState.Builder.newInstance().create();
    /**
     * Last program request recorded by the host through setupRequestProgram; handleProgramQueue
     * compares new start_program requests against it.
     */
    private AtWebCommand.Task mReqProgram;
    /**
     * Last recorded request per partition ID, filled by setupRequestPartition and read by
     * handlePartitionQueue; it is created in init() and cleared when the program is cleared.
     */
    private HashMap<String/* PartitionID */, AtWebCommand.Task> mReqPartition;

    // Interface
    public interface SessionCallback {
        /**
         * Receives both the parsed object and the raw JSON text. DELETE /api/dispatch calls it
         * with an empty JsonDispatch and the text "{}".
         */
        void onGetDispatch(JsonDispatch jsonDispatch, String jsonString);
        /**
         * Gets the configured ps_data path, not a File, once an upload has been fully written and
         * was not revoked.
         */
        void onGetPSData(String zipPath);

        /**
         * Called only when the player is in STANDBY; a play request while PLAYING answers SUCCESS
         * without calling it.
         */
        void onPlay();
        /**
         * Called only while the player is PLAYING; a stop request in STANDBY answers SUCCESS
         * without calling it.
         */
        void onStop();

        /**
         * The request carries the parsed table payload plus the current program's id under
         * program_id.
         */
        void onSetTable(AtWebCommand.Request req);
        /**
         * Receives requests from set_label, set_label_by_name, set_wait_label, set_finish_label
         * and from label event mappings triggered by a sensor push.
         */
        void onSetLabel(AtWebCommand.Request req);
        void onSetLabels(JsonLabels jsonLabels);
        void onClearLabels();

        void onStartSchedule(AtWebCommand.Request req);
        /**
         * Called by the start_program action and by a sensor push that triggers a PROGRAM event
         * mapping.
         */
        void onStartProgram(AtWebCommand.Request req);
        /**
         * Called by the start_partition action and once per triggered PARTITION event mapping in a
         * sensor push.
         */
        void onStartPartition(AtWebCommand.Request req);
        /**
         * Called by play_media and play_custom_media; the request carries android_media_resource,
         * android_media_type and, for PDF files, android_media_doc_pages.
         */
        void onPlayMedia(AtWebCommand.Request req);
        void onPlayWeb(AtWebCommand.Request req);
        void onPlayStream(AtWebCommand.Request req);
        void onPlayYouTube(AtWebCommand.Request req);
        /**
         * The request is sent with behavior forced to at_least_once and duration forced to 5.
         */
        void onStopPartition(AtWebCommand.Request req);

        void onSetConfiguration(AtWebCommand.Request req);

        /**
         * The request holds the partition ID or name and the action as API entries, plus every
         * query parameter.
         */
        void onPartitionAction(AtWebCommand.Request req);
    }

    // Constructor
    public AtWebServer(String host, int port, File wwwroot, boolean quiet) {
        // Each constructor only forwards to SimpleWebServer. The wwwroot directories are what
        // super.serve(session) serves for URIs that this class does not route itself.
        super(host, port, wwwroot, quiet);
    }

    public AtWebServer(String host, int port, File wwwroot, boolean quiet, String cors) {
        super(host, port, wwwroot, quiet, cors);
    }

    public AtWebServer(String host, int port, List<File> wwwroots, boolean quiet) {
        super(host, port, wwwroots, quiet);
    }

    public AtWebServer(String host, int port, List<File> wwwroots, boolean quiet, String cors) {
        super(host, port, wwwroots, quiet, cors);
    }

    // NanoHTTPD
    @Override
    public void init() {
        // Basic
        mReqPartition = new HashMap<>();

        // Init default value
        setupJsonDispatch(null);
        setupScheduleResponse(null);
        // mReqPartition must be created before this call: setupProgramResponse(null) stores a
        // NOT_FOUND_PROGRAM placeholder and then clears the map, which would throw
        // NullPointerException if the map were still null.
        setupProgramResponse(null);
        setupConfigurationResponse(null);
        // Starts with no sensor readings; calling setupInitSensorXml again later discards readings
        // pushed so far.
        setupInitSensorXml();
        setupEventScript(null);
        // The cast selects the setup(AtState) overload; a bare null would be ambiguous between the
        // two setup methods.
        setup((AtState)null);

        // Builder
        mListXmlBuilder = ListXml.Builder.newInstance().setErrorCode(XmlResponse.ErrorCode.SUCCESS);
        // Empty list snapshot with SUCCESS, so dump answers before any add_item call.
        mListXml = mListXmlBuilder.create();

        // Init media file info
        mMediaFileXml = MediaFileXml.Builder.newInstance().setErrorCode(XmlResponse.ErrorCode.SUCCESS).create();
        // Both media listings start empty until the first upload, delete or list query rebuilds
        // them from disk.
        mProgramPreviewFileXml = MediaFileXml.Builder.newInstance().setErrorCode(XmlResponse.ErrorCode.SUCCESS).create();
    }

    /**
     * Exact paths are tested first, then path prefixes, then the two preview prefixes, which need
     * exactly four segments; anything left falls through to SimpleWebServer's static file serving.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // Show debug information
        Log.d(TAG, "serve(): " + session.getUri() + " " + session.getParameters() + " " + session.getHeaders());

        String uri = session.getUri();
        // The leading slash yields an empty first element, for example
        // "/api/current_program/tables/42" splits into ["", "api", "current_program", "tables",
        // "42"], length 5 with the uid at index 4. String.split drops trailing empty strings, so
        // "/api/current_program/labels/" has length 4 and is handled as the collection route.
        String[] segments = session.getUri().split("/");

        // Request Method
        boolean isGetMethod = Method.GET.equals(session.getMethod());
        boolean isPostMethod = Method.POST.equals(session.getMethod());
        boolean isPutMethod = Method.PUT.equals(session.getMethod());
        boolean isDeleteMethod = Method.DELETE.equals(session.getMethod());

        // GetSchedule
        if (uri.equals("/interaction/schedule.xml")) {
            // Schedule and event script reads skip the interaction switch and key checks; the
            // other XML reads check the switch before the key, so a disabled server reports
            // INTERACTION_DISABLED even when the key is wrong.
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            return handleServeGetSchedule(session);
        }

        // GetProgram
        if (uri.equals("/interaction/program.xml")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeGetProgram(session);
        }

        // GetEventScript
        if (uri.equals("/interaction/eventscript.xml")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            return handleServeGetEventScript(session);
        }

        // GetSensor
        if (uri.equals("/interaction/sensor.xml")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeGetSensor(session);
        }

        // GetConfiguration
        if (uri.equals("/interaction/configuration.xml")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeGetConfiguration(session);
        }

        // PostAction
        if (uri.equals("/interaction/action")) {
            String type = session.getParms().get("type");
            // The type is read here only to decide the method rule; handleServeAction reads it
            // again to dispatch.
            boolean isSetTableType = "set_table_by_name".equals(type);

            // Only set_table_by_name is restricted to POST; any other type value passes this line
            // with any HTTP method, including GET.
            if (!isPostMethod && isSetTableType) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeAction(session);
        }

        // CustomList
        if (uri.equals("/interaction/list")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeList(session);
        }

        // UploadCustomMedia (Deprecated)
        if (uri.equals("/interaction/upload_custom_media")) {
            if (!isPostMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeUploadCustomMedia(session);
        }

        // RemoveCustomMedia (Deprecated)
        if (uri.equals("/interaction/remove_custom_media")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeRemoveCustomMedia(session);
        }

        // QueryCustomMedia (Deprecated)
        if (uri.equals("/interaction/custom_media.xml")) {
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            return handleServeQueryCustomMedia(session);
        }

        // ApiDispatch
        if (uri.equals("/api/dispatch")) {
            // The switch and key are checked before the method, so an unsupported method on a
            // valid key answers ANDROID_NOT_SUPPORT in XML rather than a 403 page.
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            if (isGetMethod) return handleGetApiDispatch(session);
            if (isPostMethod) return handlePostApiDispatch(session);
            if (isDeleteMethod) return handleDeleteApiDispatch(session);
            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ApiFile
        if (uri.equals("/api/file")) {
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);
            if (isGetMethod) return handleFileGet(session);
            if (isPostMethod) return handleFilePost(session);
            if (isDeleteMethod) return handleFileDelete(session);
            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ApiTableResource
        if (uri.startsWith("/api/current_program/tables")) {
            // This is a prefix match, so any URI beginning with this text enters the branch; only
            // a five-segment path reaches a table handler.
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);


            /*
             * ApiTableResource - GET /api/current_program/tables/{uid}
             */
            if (isGetMethod && segments.length == 5)
                return handleTableGet(session, segments[4]);


            /*
             * ApiTableResource - POST /api/current_program/tables/{uid}
             */
            if (isPostMethod && segments.length == 5)
                return handleTablePost(session, segments[4]);


            /*
             * ApiTableResource - DELETE /api/current_program/tables/{uid}
             */
            if (isDeleteMethod && segments.length == 5)
                return handleTableDelete(session, segments[4]);


            // Reached for other segment counts, such as the bare "/api/current_program/tables"
            // with four segments, and for methods other than GET, POST and DELETE.
            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ApiLabelResource
        if (uri.startsWith("/api/current_program/labels")) {
            // Four segments address the label collection and five address a single label, e.g.
            // "/api/current_program/labels/7" gives uid "7" at index 4.
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);


            /*
             * ApiLabelResource - GET /api/current_program/labels
             */
            if (isGetMethod && segments.length == 4)
                return handleLabelsGet(session);


            /*
             * ApiLabelResource - POST /api/current_program/labels
             */
            if (isPostMethod && segments.length == 4)
                return handleLabelsPost(session);


            /*
             * ApiLabelResource - DELETE /api/current_program/labels
             */
            if (isDeleteMethod && segments.length == 4)
                return handleLabelsDelete(session);



            /*
             * ApiLabelResource - GET /api/current_program/labels/{uid}
             */
            if (isGetMethod && segments.length == 5)
                return handleLabelGet(session, segments[4]);


            /*
             * ApiLabelResource - POST /api/current_program/labels/{uid}
             */
            if (isPostMethod && segments.length == 5)
                return handleLabelPost(session, segments[4]);


            /*
             * ApiLabelResource - DELETE /api/current_program/labels/{uid}
             */
            if (isDeleteMethod && segments.length == 5)
                return handleLabelDelete(session, segments[4]);


            // Any other segment count or method, such as PUT, ends here.
            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ApiActionResource
        if (uri.startsWith("/api/actions")) {
            // "/api/actions/play" splits into ["", "api", "actions", "play"], so a four-segment
            // path puts the action name at index 3.
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);


            /*
             * ApiActionResource - /api/actions/{action}
             */
            if (segments.length == 4 && segments[2].equals("actions"))
                return handleAction(session, segments[3]);


            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ApiPartitionActionResource
        if (uri.startsWith("/api/current_program/partitions")) {
            // "/api/current_program/partitions/P1/actions/forward" splits into seven parts with
            // "partitions" at index 3, the ID or name at 4, "actions" at 5 and the action at 6.
            if (!isInteractionEnable()) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
            if (!isInteractionKeyValid(session)) return getResponse(XmlResponse.ErrorCode.AUTHENTICATION_ERROR);


            /*
             * ApiPartitionActionResource - GET/POST/PUT /api/current_program/partitions/{id|name}/actions/{action}
             */
            if ((isGetMethod || isPostMethod || isPutMethod) &&
                    segments.length == 7 &&
                    segments[3].equals("partitions") &&
                    segments[5].equals("actions"))
                return handlePartitionAction(session, segments[4], segments[6]);


            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        // ServeProgramPreview
        if (segments.length == 4 && uri.startsWith("/interaction/program")) {
            // Placed after the exact "/interaction/program.xml" test. A URI such as
            // "/interaction/program/abc.jpg" splits into four segments and serves a preview image
            // without the interaction checks.
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            return handleServeProgramPreview(session);
        }

        // ServeMediaPreview
        if (segments.length == 4 && uri.startsWith("/interaction/media")) {
            // Like program previews, media previews are served without the interaction switch or
            // key check.
            if (!isGetMethod) return getForbiddenResponseInHtml("Not support");
            return handleServeMediaPreview(session);
        }

        // Default
        return super.serve(session);
    }

    // Interface - Properties Setup
    public void enableInteractionKey(boolean enable) {
        // The name mentions a key, but this sets the interaction switch read by
        // isInteractionEnable(); when false the checked routes answer INTERACTION_DISABLED before
        // the key is looked at.
        mInteractionEnable = enable;
    }

    public void setInteractionKey(String key) {
        // null is stored as "" so the key comparison can call isEmpty() without a null check.
        mInteractionKey = Objects.isNull(key) ? "" : key;
    }

    public void enableSensorTrigger(boolean enable) {
        mSensorTriggerEnable = enable;
    }

    public void enablePushPSData(boolean enable) {
        mEnablePushPSData = enable;
    }

    public void setCallback(SessionCallback callback) {
        // May stay null; every callback call in this class is guarded by a null check, and the
        // handler still returns its result code.
        mSessionCallback = callback;
    }

    // Interface - Data Setup
    public void setupJsonDispatch(JsonDispatch jsonDispatch) {
        // A null argument is replaced by an empty JsonDispatch, so GET /api/dispatch always has an
        // object to serialize.
        mJsonDispatch = Objects.isNull(jsonDispatch) ? JsonDispatch.Builder.newInstance().create() : jsonDispatch;
    }

    public void setupScheduleResponse(ScheduleXml scheduleInfo) {
        // A null argument becomes a NOT_FOUND_SCHEDULE document instead of null, so handlers can
        // call hasSchedule() on it directly.
        mScheduleInfo = Objects.isNull(scheduleInfo) ?
                ScheduleXml.newScheduleXml(XmlResponse.ErrorCode.NOT_FOUND_SCHEDULE, null) :
                scheduleInfo;
    }

    public void setupProgramResponse(ProgramXml programInfo) {
        // A null argument becomes a NOT_FOUND_PROGRAM document, so handlers can call hasProgram()
        // without a null check.
        mProgramInfo = Objects.isNull(programInfo) ?
                ProgramXml.newProgramXml(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM, null) :
                programInfo;

        // When clear program data, clear request program and request partition data.
        if (mProgramInfo.errorCode == XmlResponse.ErrorCode.NOT_FOUND_PROGRAM) {
            setupRequestProgram(null);
            mReqPartition.clear();
        }
    }

    public void setupConfigurationResponse(ConfigurationXml configurationInfo) {
        mConfigurationInfo = Objects.isNull(configurationInfo) ?
                ConfigurationXml.Builder.newInstance().create() :
                configurationInfo;
    }

    public void setupInitSensorXml() {
        // Replaces the builder, which drops every reading pushed so far; AND events then need all
        // their sensors pushed again.
        mSensorXmlBuilder = SensorXml.Builder.newInstance().setErrorCode(XmlResponse.ErrorCode.SUCCESS);
    }

    public void setupEventScript(EventScript eventScript) {
        // null is handed to EventScript.parseRawData so mEventScript is still a parsed script
        // object the sensor loops can iterate.
        mEventScript = Objects.isNull(eventScript) ? EventScript.parseRawData(null) : eventScript;
    }

    public void setup(AtCmsConfig atCmsConfig) {
        mAtCmsConfig = Objects.isNull(atCmsConfig) ? AtCmsConfig.Builder.newInstance().create() : atCmsConfig;
    }

    public void setup(AtState atState) {
        mAtState = Objects.isNull(atState) ? AtState.Builder.newInstance().create() : atState;
    }

    // Interface - Request setup
    public void setupRequestProgram(AtWebCommand.Request req) {
        // Takes the timestamp when the host calls this method. handleProgramQueue later compares
        // previousReq.getLeftDurationInMs() with the new request's queue timeout.
        mReqProgram = AtWebCommand.Task.Builder.newInstance()
                .setRequest(req)
                .setTimestamp()
                .create();
    }

    public void setupRequestPartition(AtWebCommand.Request req) {
        // A null request or one without a partition ID is only logged; nothing is stored because
        // the map is keyed by partition ID.
        if (Objects.isNull(req) || req.getPartitionID().isEmpty()) {
            Log.w(TAG, "setupRequestPartition(): Invalid " + req);
            return;
        }
        AtWebCommand.Task requestTask = AtWebCommand.Task.Builder.newInstance()
                .setRequest(req)
                .setTimestamp()
                .create();
        // One task per partition: a newer request for the same partition ID replaces the older
        // one.
        mReqPartition.put(req.getPartitionID(), requestTask);
    }

    // Interface - Handler
    // UriPath: /api/dispatch  HTTPMethod:GET
    private Response handleGetApiDispatch(IHTTPSession session) {
        // Returns the dispatch last stored by setupJsonDispatch, not data from earlier POST
        // requests.
        return getResponseJson(mJsonDispatch.toJson());
    }

    // UriPath: /api/dispatch  HTTPMethod:POST
    private Response handlePostApiDispatch(IHTTPSession session) {
        String type = session.getHeaders().get(CONTENT_TYPE);
        // The header is checked before the body is read, so a wrong content type is refused with
        // PARAM_ERROR and the body is not parsed.
        if (Objects.isNull(type) || !type.startsWith(MIME_JSON)) {
            Log.w(TAG, "handlePostApiDispatch(): Invalid content-type " + type);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        String postData;
        try {
            Map<String, String> body = new HashMap<>();
            // For a POST body that is not form data, NanoHTTPD's parseBody stores the raw body
            // text under the key "postData", which is read next.
            session.parseBody(body);
            postData = body.get("postData");
        } catch (IOException e) {
            Log.w(TAG, "handlePostApiDispatch(): Invalid request! " + e);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        } catch (NanoHTTPD.ResponseException e) {
            Log.w(TAG, "handlePostApiDispatch(): Invalid request! " + e);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        // Catches a missing body or text that is not a JSON object, and reports it as
        // PARAM_NO_DATA rather than PARAM_ERROR.
        if (!JsonHelper.isJsonObject(postData)) {
            Log.w(TAG, "handlePostApiDispatch(): Invalid JSON data! " + postData);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_DATA);
        }

        JsonDispatch jsonDispatch;
        try {
            Gson gson = new Gson();
            Type typeOf = new TypeToken<JsonDispatch>(){}.getType();
            // A JsonSyntaxException here means the text looked like an object but could not be
            // mapped onto JsonDispatch; it answers PARAM_ERROR.
            jsonDispatch = gson.fromJson(postData, typeOf);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "handlePostApiDispatch(): Invalid JSON data! " + e + postData);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        if (!Objects.isNull(mSessionCallback)) {
            // mJsonDispatch is not updated here; the host decides whether to store the new
            // dispatch through setupJsonDispatch.
            mSessionCallback.onGetDispatch(jsonDispatch, postData);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // UriPath: /api/dispatch  HTTPMethod:DELETE
    private Response handleDeleteApiDispatch(IHTTPSession session) {
        // Reads any request body (up to SKIP_FILE_SIZE) before the files are deleted and the
        // answer is sent.
        skipHttpBody(session);

        // Removes the uploaded media and program preview directories. The two listings are rebuilt
        // at once so play_custom_media and list queries stop offering the deleted files.
        FileHandler.delete(mAtCmsConfig.resInteractionAppMedia);
        FileHandler.delete(mAtCmsConfig.resInteractionAppProgram);
        mMediaFileXml = getMediaFileXml();
        mProgramPreviewFileXml = getProgramPreviewFileXml();

        if (!Objects.isNull(mSessionCallback)) {
            JsonDispatch jsonDispatch = JsonDispatch.Builder.newInstance().create();
            mSessionCallback.onGetDispatch(jsonDispatch, "{}");
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // UriPath: /interaction/schedule.xml
    // Querying schedule information
    private Response handleServeGetSchedule(IHTTPSession session) {
        // Returned as stored, including the NOT_FOUND_SCHEDULE placeholder, whose error code then
        // reaches the client.
        return getResponse(mScheduleInfo);
    }

    // UriPath: /interaction/program.xml
    // Querying program information that is currently playing
    // Parameter:
    //   interaction_key (required)
    private Response handleServeGetProgram(IHTTPSession session) {
        // Player state is checked before the program, so a stopped player answers CLIENT_NOT_PLAY
        // even when a program is cached.
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        return getResponse(mProgramInfo);
    }

    // UriPath: /interaction/program/*
    // Serving program layout image
    private Response handleServeProgramPreview(IHTTPSession session) {
        String path = session.getUri();
        String[] segments = session.getUri().split("/");
        // The file name is the last path segment, e.g. "abc.jpg" for
        // "/interaction/program/abc.jpg"; the MIME type comes from the full path through
        // SimpleWebServer's getMimeTypeForFile.
        String fileName = segments[segments.length - 1];
        String mimeType = getMimeTypeForFile(path);
        File previewFile = new File(mAtCmsConfig.resInteractionPreviewProgram, fileName);
        File dispatchFile = new File(mAtCmsConfig.resInteractionAppProgram, fileName);

        // The preview directory is tried before the uploaded program directory, so a preview with
        // the same name hides the uploaded one.
        if (previewFile.isFile()) return getResponseFile(mimeType, previewFile);
        if (dispatchFile.isFile()) return getResponseFile(mimeType, dispatchFile);
        return getNotFoundResponse();
    }

    // UriPath: /interaction/media/*  GET
    // Serving media thumbnail or image that is available in program layout
    private Response handleServeMediaPreview(IHTTPSession session) {
        String path = session.getUri();
        String[] segments = session.getUri().split("/");
        String fileName = segments[segments.length - 1];
        String mimeType = getMimeTypeForFile(path);

        File previewFile = new File(mAtCmsConfig.resInteractionPreviewMedia, fileName);
        File dispatchFile = new File(mAtCmsConfig.resInteractionAppMediaThumbnail, fileName);
        // Exact name first, preview directory before the thumbnail directory.
        if (previewFile.isFile()) return getResponseFile(mimeType, previewFile);
        if (dispatchFile.isFile()) return getResponseFile(mimeType, dispatchFile);

        // Fall back to the .jpg thumbnail with the same base name
        String fileBaseName = FilenameUtils.removeExtension(FilenameUtils.removeExtension(fileName));
        // A name that is only an extension, such as ".mp4", strips to "" and answers not found
        // instead of looking up ".jpg".
        if (fileBaseName == null || fileBaseName.isEmpty()) return getNotFoundResponse();
        File previewFile2 = new File(mAtCmsConfig.resInteractionPreviewMedia, fileBaseName + ".jpg");
        File dispatchFile2 = new File(mAtCmsConfig.resInteractionAppMediaThumbnail, fileBaseName + ".jpg");
        if (previewFile2.isFile()) {
            Log.d(TAG, "handleServeMediaPreview(): Redirect to " + fileBaseName + ".jpg");
            return getResponseFile(mimeType, previewFile2);
        }
        if (dispatchFile2.isFile()) {
            Log.d(TAG, "handleServeMediaPreview(): Redirect to " + fileBaseName + ".jpg");
            return getResponseFile(mimeType, dispatchFile2);
        }

        return getNotFoundResponse();
    }

    // UriPath: /interaction/action
    // The group of interaction APIs allowing remote device to manage the player, schedule, program, etc.
    private Response handleServeAction(IHTTPSession session) {
        // A missing or empty type answers NOT_FOUND_ACTION_TYPE before the switch. Unknown values
        // reach the default branch and get the same code.
        String type = session.getParms().get("type");
        if (TextUtils.isEmpty(type)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_ACTION_TYPE);
        }
        switch (type) {
            case "play":
                return handleServeActionPlay();
            case "stop":
                return handleServeActionStop();
            case "start_schedule":
                return handleServeActionStartSchedule();
            case "start_program":
                return handleServeActionStartProgram(session);
            case "start_partition":
                return handleServeActionStartPartition(session);
            case "stop_partition":
                return handleServeActionStopPartition(session);
            case "set_label":
                return handleServeActionSetLabel(session);
            case "set_label_by_name":
                return handleServeActionSetLabelByName(session);
            case "set_table_by_name":
                return handleServeActionSetTableByName(session);
            case "get_wait_label":
                return handleServeActionGetLabel(PARTITION_NAME_WAIT_LABEL);
            case "get_finish_label":
                return handleServeActionGetLabel(PARTITION_NAME_FINISH_LABEL);
            case "set_wait_label":
                return handleServeActionSetLabel(session, PARTITION_NAME_WAIT_LABEL);
            case "set_finish_label":
                return handleServeActionSetLabel(session, PARTITION_NAME_FINISH_LABEL);
            case "play_media":
                return handleServeActionPlayMedia(session);
            case "play_custom_media":
                return handleServeActionPlayCustomMedia(session);
            case "play_web":
                return handleServeActionPlayWeb(session);
            case "play_stream":
                return handleServeActionPlayStream(session);
            case "play_youtube":
                return handleServeActionPlayYouTube(session);
            case "sensor":
                return handleServeActionPushSensor(session);
            case "config":
                return handleServeActionSetConfiguration(session);
            default:
                return getResponse(XmlResponse.ErrorCode.NOT_FOUND_ACTION_TYPE);
        }
    }

    // UriPath: /interaction/list  GET
    // Store and manage various items (playlist items) that can be put into
    // the live media to assist the delivery of dynamic contents.
    private Response handleServeList(IHTTPSession session) {
        // The action parameter is required; a missing or empty value answers PARAM_NO_ACTION, and
        // an unknown value answers NOT_FOUND_ACTION.
        if (TextUtils.isEmpty(session.getParms().get("action"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_ACTION);
        }
        String action = session.getParms().get("action");
        if ("add_item".equals(action))
            return handleServeListAddItem(session);
        if ("remove_item".equals(action))
            return handleServeListRemoveItem(session);
        if ("clear".equals(action))
            return handleServeListClearItem(session);
        if ("dump".equals(action))
            return handleServeListDumpItem(session);
        return getResponse(XmlResponse.ErrorCode.NOT_FOUND_ACTION);
    }

    // UriPath: /interaction/eventscript.xml  GET
    // Querying EventScript data
    private Response handleServeGetEventScript(IHTTPSession session) {
        // Rendered with toString() on each request; serve() applies no interaction switch or key
        // check to this path.
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, mEventScript.toString());
    }

    // UriPath: /interaction/sensor.xml  GET
    // Querying sensor data
    private Response handleServeGetSensor(IHTTPSession session) {
        // serve() has already checked the interaction switch and key; this adds the sensor trigger
        // switch.
        if (!mSensorTriggerEnable) return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
        // create() builds a snapshot of the readings pushed so far, so later pushes do not change
        // this response.
        return getResponse(mSensorXmlBuilder.create());
    }

    // UriPath: /interaction/configuration.xml  GET
    // Querying configuration data
    private Response handleServeGetConfiguration(IHTTPSession session) {
        return getResponse(mConfigurationInfo);
    }

    // ActionQuery: type=play
    // Play the Program in main SurfaceView.
    private Response handleServeActionPlay() {
        // A play request is idempotent: PLAYING answers SUCCESS without a callback, STANDBY calls
        // onPlay, and any other state answers CLIENT_NOT_STANDBY.
        if (mAtState.player == AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }
        if (mAtState.player == AtState.Player.STANDBY) {
            if (!Objects.isNull(mSessionCallback)) {
                mSessionCallback.onPlay();
            }
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }
        return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_STANDBY);
    }

    // ActionQuery: type=stop
    // Stop the Program in main SurfaceView.
    private Response handleServeActionStop() {
        // Mirrors play: PLAYING calls onStop, STANDBY already counts as stopped, and any other
        // state answers CLIENT_NOT_PLAY.
        if (mAtState.player == AtState.Player.PLAYING) {
            if (!Objects.isNull(mSessionCallback)) {
                mSessionCallback.onStop();
            }
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }
        if (mAtState.player == AtState.Player.STANDBY) {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }
        return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
    }

    // ActionQuery: type=start_schedule
    // Play the Schedule in main SurfaceView.
    private Response handleServeActionStartSchedule() {
        // No parameters and no player state check: the request type is the whole message, and
        // SUCCESS is returned even when no callback is set.
        AtWebCommand.Request req = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.START_SCHEDULE)
                .create();
        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onStartSchedule(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // ActionQuery: type=start_program  Parameter(program_id)
    // Play the Program in main SurfaceView.
    private Response handleServeActionStartProgram(IHTTPSession session) {
        // putAll copies every query parameter, so client values such as behavior, collision,
        // duration and queue_timeout travel with the request; the builder is kept so the floors
        // below can overwrite entries.
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.START_PROGRAM)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();

        String programID = req.get("program_id");
        if (TextUtils.isEmpty(programID)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }

        // The program is looked up in the schedule rather than in the current program, so any
        // scheduled program can be started while another one plays.
        if (!mScheduleInfo.hasSchedule()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        XmlResponse.Schedule schedule = mScheduleInfo.schedule;
        XmlResponse.Program program = null;
        for (int i = 0; i < schedule.getProgramCount(); i++) {
            if (programID.equals(schedule.getProgram(i).id)) {
                program = schedule.getProgram(i);
                break;
            }
        }
        if (program == null) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }

        // Floors on client values. The strings are in seconds to match the 5000 ms and 10000 ms
        // thresholds, so queue_timeout=2 (2000 ms) becomes "5" and duration=30 (30000 ms) stays.
        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (req.getDurationInMs() < 10000L) {
            reqBuilder.put("duration", "10");
        }
        // Rebuilt because req was created before the floors were written into the builder.
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            // The callback runs before the queue check, so the host gets the request even when the
            // HTTP answer reports LAST_PLAYBACK_NOT_FINISHED or ACTION_QUEUED.
            mSessionCallback.onStartProgram(req);
        }
        // mReqProgram is not updated here; it changes only through setupRequestProgram and
        // setupProgramResponse, so the host must record the request it started.
        return handleProgramQueue(mReqProgram, req);
    }

    // ActionQuery: type=start_partition  Parameter(program_id, partition_id, playlist_id)
    // Play the corresponding partition in main SurfaceView.
    private Response handleServeActionStartPartition(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.START_PARTITION)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String playlistID = req.get("playlist_id");

        // Parameter checks come before the player and program checks, so a missing ID is reported
        // even when nothing is playing.
        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (playlistID == null || playlistID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PLAYLIST_ID);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        // The program_id must name the program on screen; a scheduled but inactive program answers
        // PROGRAM_NOT_MATCHED.
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // hasPartitionID has already succeeded, so this loop finds the partition and stops at the
        // first partition with that ID to check the playlist.
        for (int i = 0; i < mProgramInfo.program.getPartitionCount(); i++) {
            if (mProgramInfo.program.getPartition(i).id.equals(partitionID)) {
                if (!mProgramInfo.program.getPartition(i).hasPlaylistID(playlistID)) {
                    return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PLAYLIST);
                }
                break;
            }
        }

        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }

        // Any client duration is replaced by the playlist's own length in whole seconds. For
        // example, 12,500 ms gives 12, 800 ms gives 0, and a zero-length playlist leaves 0.
        int reqDurationInSec = 0;
        for (int i = 0; i < mProgramInfo.program.getPartitionCount(); i++) {
            if (mProgramInfo.program.getPartition(i).id.equals(partitionID)) {
                for (int j = 0; j < mProgramInfo.program.getPartition(i).getPlaylistCount(); j++) {
                    if (mProgramInfo.program.getPartition(i).getPlaylist(j).id.equals(playlistID)) {
                        long reqDurationMS = mProgramInfo.program.getPartition(i).getPlaylist(j).getDurationInMs();
                        if (reqDurationMS != 0) {
                            reqDurationInSec = (int)(reqDurationMS / 1000);
                        }
                        break;
                    }
                }
                break;
            }
        }
        reqBuilder.put("duration", String.valueOf(reqDurationInSec));
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onStartPartition(req);
        }
        // get() returns null when no request was recorded for this partition; handlePartitionQueue
        // treats that as no predecessor and answers SUCCESS.
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=stop_partition  Parameter(program_id, partition_id)
    // Stop the corresponding partition in main SurfaceView.
    private Response handleServeActionStopPartition(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.STOP_PARTITION)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");

        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }

        // Stopping overrides the client's behavior and duration: at_least_once with a fixed 5
        // second duration, while a queue_timeout under 5 s is raised to 5.
        reqBuilder.put("behavior", "at_least_once");
        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        reqBuilder.put("duration", "5");
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onStopPartition(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=set_label  Parameter(program_id, partition_id, text)
    // Set text content in the corresponding partition whose type is Label in main SurfaceView.
    private Response handleServeActionSetLabel(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.SET_LABEL)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String text = req.get("text");

        if (TextUtils.isEmpty(programID)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (TextUtils.isEmpty(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (TextUtils.isEmpty(text)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_TEXT);
        }
        // text_color and text_size are optional; they are checked only when present, and a bad
        // value answers PARAM_ERROR before any player state check.
        if (req.containsKey("text_color") && !PatternUtil.isValidColor(req.get("text_color"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (req.containsKey("text_size") && !PatternUtil.isValidTextSize(req.get("text_size"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // Every partition carrying the ID is checked; any of them that is neither a label nor a
        // table rejects the request with PARTITION_NOT_SUPPORT.
        for (XmlResponse.Partition partition : mProgramInfo.program.getPartitions()) {
            if (partition.id.equals(partitionID) && !(partition.isLabel() || partition.isTable())) {
                return getResponse(XmlResponse.ErrorCode.PARTITION_NOT_SUPPORT);
            }
        }

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onSetLabel(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // ActionQuery: type=set_label_by_name  Parameter(partition_name, text)
    // Set text content in the corresponding partition whose type is Label in main SurfaceView.
    private Response handleServeActionSetLabelByName(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.SET_LABEL)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        String partitionName = req.get("partition_name");
        String text = req.get("text");

        if (TextUtils.isEmpty(partitionName)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }
        if (TextUtils.isEmpty(text)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_TEXT);
        }
        if (req.containsKey("text_color") && !PatternUtil.isValidColor(req.get("text_color"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (req.containsKey("text_size") && !PatternUtil.isValidTextSize(req.get("text_size"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.hasPartitionName(partitionName)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // Each partition whose name matches rewrites program_id and partition_id, so with
        // duplicate names the last label or table match wins. A non-label match met first still
        // ends the request with PARTITION_NOT_SUPPORT.
        for (XmlResponse.Partition partition : mProgramInfo.program.getPartitions()) {
            if (partition.name.equals(partitionName)) {
                if (!(partition.isLabel() || partition.isTable())) {
                    return getResponse(XmlResponse.ErrorCode.PARTITION_NOT_SUPPORT);
                }
                // Any program_id or partition_id sent by the client is overwritten with the
                // current program's values.
                req = reqBuilder.put("program_id", mProgramInfo.program.id)
                        .put("partition_id", partition.id)
                        .create();
            }
        }

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onSetLabel(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // ActionQuery: type=set_table_by_name  POST  Parameter(name)
    // Set text content in the corresponding table whose type is Table in main SurfaceView.
    private Response handleServeActionSetTableByName(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.SET_TABLE_BY_NAME)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        // The table name comes from the query string, while the table contents come from the JSON
        // body.
        String tableName = req.get("name");

        if (tableName == null || tableName.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }

        // Checked after the name, so a missing name answers PARAM_NO_NAME even when the content
        // type is also wrong.
        String type = session.getHeaders().get(CONTENT_TYPE);
        if (Objects.isNull(type) || !type.startsWith(MIME_JSON)) {
            Log.w(TAG, "handleServeActionSetTableByName(): Invalid content-type!");
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        String postData;
        try {
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            postData = body.get("postData");
        } catch (IOException e) {
            Log.w(TAG, "handleServeActionSetTableByName(): Invalid request! " + e);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        } catch (NanoHTTPD.ResponseException e) {
            Log.w(TAG, "handleServeActionSetTableByName(): Invalid request! " + e);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        if (!JsonHelper.isJsonObject(postData)) {
            Log.w(TAG, "handleServeActionSetTableByName(): Invalid JSON data! " + postData);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_DATA);
        }

        AtWebCommand.Payload.Table tableData;
        try {
            Gson gson = new Gson();
            Type typeOf = new TypeToken<AtWebCommand.Payload.Table>(){}.getType();
            tableData = gson.fromJson(postData, typeOf);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "handleServeActionSetTableByName(): Invalid JSON data! " + e + postData);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        // Rejects null data, zero pages, or a first page without cells; only page 0 is checked for
        // content.
        if (Objects.isNull(tableData) || tableData.getPages() <= 0 || tableData.getPageCells(0) <= 0) {
            Log.w(TAG, "handleServeActionSetTableByName(): Empty table data " + tableData);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_DATA);
        }

        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        // The table is matched by name only; the program check is whether any program is loaded,
        // so no program_id parameter is needed.
        if (!mProgramInfo.program.hasTableName(tableName)) {
            Log.w(TAG, "handleServeActionSetTableByName(): Not found table " + tableName);
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // The parsed table becomes the request payload and program_id is set from the current
        // program.
        req = reqBuilder.put(tableData)
                .put("program_id", mProgramInfo.program.id)
                .create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onSetTable(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // ActionQuery: type=get_wait_label || get_finish_label
    // Retrieve the text content of the partitions which corresponding partition_name match.
    private Response handleServeActionGetLabel(String partitionName) {
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.hasPartitionName(partitionName)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // The first partition with the name decides the answer: its text if it is a label or a
        // table, otherwise PARTITION_NOT_SUPPORT.
        for (int i = 0; i < mProgramInfo.program.getPartitionCount(); i++ ) {
            if (mProgramInfo.program.getPartition(i).name.equals(partitionName)) {
                if (!(mProgramInfo.program.getPartition(i).isLabel() || mProgramInfo.program.getPartition(i).isTable())) {
                    return getResponse(XmlResponse.ErrorCode.PARTITION_NOT_SUPPORT);
                }
                GetLabelXml getLabelXml = GetLabelXml.Builder.newInstance()
                        .setErrorCode(XmlResponse.ErrorCode.SUCCESS)
                        .setText(mProgramInfo.program.getPartition(i).text)
                        .create();
                return getResponse(getLabelXml);
            }
        }
        return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
    }

    // ActionQuery: type=set_wait_label
    // Set wait label content.
    // ActionQuery: type=set_finish_label
    // Set finish label content.
    private Response handleServeActionSetLabel(IHTTPSession session, String partitionName) {
        // Unlike set_label, no text parameter is required, and program_id and partition_id come
        // from the partition found by its fixed name.
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.SET_LABEL)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();

        if (req.containsKey("text_color") && !PatternUtil.isValidColor(req.get("text_color"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (req.containsKey("text_size") && !PatternUtil.isValidTextSize(req.get("text_size"))) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.hasPartitionName(partitionName)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // As in set_label_by_name, every partition with the name is visited and the last label or
        // table match supplies partition_id.
        for (XmlResponse.Partition partition : mProgramInfo.program.getPartitions()) {
            if (partition.name.equals(partitionName)) {
                if (!(partition.isLabel() || partition.isTable())) {
                    return getResponse(XmlResponse.ErrorCode.PARTITION_NOT_SUPPORT);
                }
                req = reqBuilder.put("program_id", mProgramInfo.program.id)
                        .put("partition_id", partition.id)
                        .create();
            }
        }

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onSetLabel(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // ActionQuery: type=play_media  Parameter(program_id, partition_id, media_id)
    // Play the corresponding media in main SurfaceView. type media means the media contained in the original program packet.
    private Response handleServeActionPlayMedia(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PLAY_MEDIA)
                .putAll(session.getParms());

        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String mediaID = req.get("media_id");

        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (mediaID == null || mediaID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_MEDIA_ID);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // Media IDs are resolved through the schedule, so without a schedule the answer is
        // NOT_FOUND_MEDIA even though the program and partition checks passed.
        if (!mScheduleInfo.hasSchedule()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
        }
        XmlResponse.Schedule schedule = mScheduleInfo.schedule;
        XmlResponse.Media reqMedia = null;
        // Searches every program and partition in the schedule, not only the current program. The
        // first media with the ID whose type is image, video, HTML or PDF wins; a media of another
        // type lets the search go on.
        for (int i = 0; i < schedule.getProgramCount(); i++) {
            XmlResponse.Program program = schedule.getProgram(i);
            for (int j = 0; j < program.getPartitionCount(); j++) {
                XmlResponse.Media media = program.getPartition(j).getMedia1st(mediaID);
                if (Objects.isNull(media)) continue;
                if (media.isImage() || media.isVideo() || media.isHtml() || media.isPdf()) {
                    reqMedia = media;
                    break;
                }
            }
            if (!Objects.isNull(reqMedia)) {
                break;
            }
        }
        if (Objects.isNull(reqMedia)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
        }
        // For PDF media the page count is sent as android_media_doc_pages, read from the media
        // content path.
        if (XmlResponse.MediaType.PDF.equals(reqMedia.type)) {
            int totalPages = PdfUtil.getPdfPageCount(reqMedia.content);
            reqBuilder.put("android_media_doc_pages", String.valueOf(totalPages));
        }

        // Duration comes from the media and is truncated to whole seconds with a floor of 10. For
        // example, 7,500 ms gives 7 and is raised to 10, and 25,000 ms gives 25. Any client
        // duration is overwritten.
        int reqDurationInSec = (int)(reqMedia.durationInMs / 1000);
        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (reqDurationInSec < 10) {
            reqDurationInSec = 10;
        }
        reqBuilder.put("android_media_resource", reqMedia.content)
                .put("android_media_type", reqMedia.type)
                .put("duration", String.valueOf(reqDurationInSec));
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onPlayMedia(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=play_custom_media  Parameter(program_id, partition_id, filename)
    // To play uploaded custom media in the corresponding partition in main SurfaceView.
    private Response handleServeActionPlayCustomMedia(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PLAY_MEDIA)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String fileName = req.get("filename");
        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (fileName == null || fileName.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_FILE_NAME);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }
        // The listing is used as last rebuilt; it is not refreshed here, so a file must have been
        // picked up by an earlier upload or query.
        if (!mMediaFileXml.hasMedia(fileName)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
        }

        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (req.getDurationInMs() < 10000L) {
            reqBuilder.put("duration", "10");
        }

        MediaFileXml.Media reqMedia = mMediaFileXml.getMediaByFilename(fileName);
        // The media type enum is compared directly; for PDF files the page count comes from the
        // stored file path.
        if (reqMedia.filetype == XmlResponse.MediaType.PDF) {
            int totalPages = PdfUtil.getPdfPageCount(reqMedia.filepath);
            reqBuilder.put("android_media_doc_pages", String.valueOf(totalPages));
        }

        // The resource is the stored file path and the type is the enum's value string.
        reqBuilder.put("android_media_resource", reqMedia.filepath)
                .put("android_media_type", reqMedia.filetype.value);
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onPlayMedia(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=play_web  Parameter(program_id, partition_id, url)
    // Play the corresponding web content in main SufaceView.
    private Response handleServeActionPlayWeb(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PLAY_WEB)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String url = req.get("url");
        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        // URLUtil.isValidUrl decides whether the URL is accepted; an invalid URL answers
        // PARAM_NO_URL, the same code as a missing one.
        if (url == null || url.isEmpty() || !URLUtil.isValidUrl(url)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_URL);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }

        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (req.getDurationInMs() < 10000L) {
            reqBuilder.put("duration", "10");
        }
        reqBuilder.put("android_media_resource", url)
                .put("android_media_type", XmlResponse.MediaType.WEB.value);
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onPlayWeb(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=play_stream  Parameter(program_id, partition_id, url)
    // Play the corresponding rtsp stream in main SufaceView.
    private Response handleServeActionPlayStream(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PLAY_STREAM)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String url = req.get("url");
        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (url == null || url.isEmpty() || !url.startsWith("rtsp://")) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_URL);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }

        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (req.getDurationInMs() < 10000L) {
            reqBuilder.put("duration", "10");
        }
        reqBuilder.put("android_media_resource", url)
                .put("android_media_type", XmlResponse.MediaType.WEB.value);
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onPlayStream(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=play_youtube  Parameter(program_id, partition_id, url)
    // Play the corresponding YouTube video in main SufaceView.
    private Response handleServeActionPlayYouTube(IHTTPSession session) {
        AtWebCommand.Request.Builder reqBuilder = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PLAY_YOUTUBE)
                .putAll(session.getParms());
        AtWebCommand.Request req = reqBuilder.create();
        String programID = req.get("program_id");
        String partitionID = req.get("partition_id");
        String url = req.get("url");
        if (programID == null || programID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }
        if (partitionID == null || partitionID.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        // URL checks and floors are the same as for play_web; only the action type and callback
        // differ.
        if (url == null || url.isEmpty() || !URLUtil.isValidUrl(url)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_URL);
        }
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }
        if (!mProgramInfo.program.id.equals(programID)) {
            return getResponse(XmlResponse.ErrorCode.PROGRAM_NOT_MATCHED);
        }
        if (!mProgramInfo.program.hasPartitionID(partitionID)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PARTITION);
        }

        if (req.getQueueTimeoutInMs() < 5000L) {
            reqBuilder.put("queue_timeout", "5");
        }
        if (req.getDurationInMs() < 10000L) {
            reqBuilder.put("duration", "10");
        }
        reqBuilder.put("android_media_resource", url)
                .put("android_media_type", XmlResponse.MediaType.WEB.value);
        req = reqBuilder.create();

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onPlayYouTube(req);
        }
        return handlePartitionQueue(mReqPartition.get(req.getPartitionID()), req);
    }

    // ActionQuery: type=sensor  Parameter(name, output, value)
    // To push sensor data, let AtCMS evaluate the data with EventScript, and reply the triggered
    // event.
    private Response handleServeActionPushSensor(IHTTPSession session) {
        // Disabled sensor triggering answers INTERACTION_DISABLED before the parameters are
        // parsed.
        if (!mSensorTriggerEnable) {
            return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
        }
        // Parse sensor data from request parameters
        AtWebCommand.Request req = AtWebCommand.Request.Builder.newInstance()
                .setType(AtWebCommand.Action.PUSH_SENSOR)
                .putAll(session.getParms())
                .create();
        // The reading is built from the name, output and value query parameters; name and output
        // must be non-empty, and value may be empty.
        SensorXml.Sensor sensor = SensorXml.Sensor.Builder.newInstance()
                .setName(req.get("name"))
                .setOutput(req.get("output"))
                .setValue(req.get("value"))
                .create();

        // Check sensor data
        if (sensor.name.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }
        if (sensor.output.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        // Check the output is supported by EventScript
        EventScript eventScript = mEventScript;
        boolean isSupport = false;
        // A reading is accepted only when some sensor in some event of some mapping has the same
        // name and output. Otherwise it answers PARAM_ERROR, so sensors unknown to the script
        // never reach sensor.xml.
        for (int i = 0; i < eventScript.getEventMappingCount(); i++) {
            EventScript.EventMapping eventMapping = eventScript.getEventMapping(i);
            for (int j = 0; j < eventMapping.getEventCount(); j++) {
                EventScript.Event event = eventMapping.getEvent(j);
                for (int k = 0; k < event.getSensorCount(); k++) {
                    EventScript.Sensor sensor2 = event.getSensor(k);
                    if (sensor2.name.equals(sensor.name) && sensor2.output.equals(sensor.output)) {
                        isSupport = true;
                        break;
                    }
                }
                if (isSupport) break;
            }
            if (isSupport) break;
        }
        if (!isSupport) {
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        // Push the data into the sensor.xml
        mSensorXmlBuilder.setSensor(sensor);

        // Store all sensor data as SensorXml
        SensorXml updateSensorXml = mSensorXmlBuilder.create();

        // Start to evaluate event
        SensorPushXml.Builder respBuilder = SensorPushXml.Builder.newInstance();
        // Only the first event of each mapping is evaluated; mappings without one are skipped.
        for (int i = 0; i < eventScript.getEventMappingCount(); i++) {
            EventScript.EventMapping eventMapping = eventScript.getEventMapping(i);
            EventScript.Event event = eventMapping.getEvent(0);
            if (event == null) continue;

            // Skip partition mappings of another program while a program is playing.
            if (mProgramInfo.hasProgram() &&
                    !mProgramInfo.program.id.equals(eventMapping.programIDStr) &&
                    eventMapping.type == EventScript.EventMapping.Type.PARTITION) {
                continue;
            }

            // Gate on the pushed reading itself: it has to satisfy one of the event's sensors. A
            // push of an unrelated sensor does not fire events whose conditions are met only by
            // stored readings.
            boolean isSensorMatch = false;
            for (int j = 0; j < event.getSensorCount(); j++) {
                isSensorMatch = isValueTriggered(event.getSensor(j), sensor);
                if (isSensorMatch) break;
            }
            if (!isSensorMatch) continue;

            // Check event sensor data which is evaluated by EventScript setting.
            boolean isEventMatch = false;
            // AND needs a stored reading for every event sensor. For example, with "temp >= 30 AND
            // door == open", pushing temp=31 fires only when the stored door reading is "open".
            if (event.logic == EventScript.Logic.AND) {
                // Evaluate all sensor data is triggered by each event that matches.
                // When every sensor is triggered, the AND event is triggered.
                isEventMatch = true;
                for (int j = 0; j < event.getSensorCount(); j++) {
                    EventScript.Sensor sensor1 = event.getSensor(j);
                    boolean isValueMatch = false;
                    for (int k = 0; k < updateSensorXml.getSensorCount(); k++) {
                        SensorXml.Sensor sensor2 = updateSensorXml.getSensor(k);
                        isValueMatch = isValueTriggered(sensor1, sensor2);
                        if (isValueMatch) {
                            // VALUE rules match any value of the sensor. While a program is loaded
                            // they count only for mappings whose programIDStr is the current
                            // program's id.
                            if (sensor1.logic == EventScript.Logic.VALUE && mProgramInfo.hasProgram()) {
                                if (!mProgramInfo.program.id.equals(eventMapping.programIDStr)) {
                                    // ignore value matching of the triggered sensor in the different
                                    // program from the triggered sensor.
                                    isValueMatch = false;
                                }
                            }
                            if (isValueMatch) break;
                        }
                    }
                    // Non-short-circuit & gives the same result as &&; the loop stops at the first
                    // event sensor with no matching reading.
                    isEventMatch = isEventMatch & isValueMatch;
                    if (!isEventMatch) break;
                }
            } else if (event.logic == EventScript.Logic.OR) {
                // Evaluate all sensor data is triggered by each event that matches.
                // When any sensor  is triggered, the OR event is triggered.
                for (int j = 0; j < event.getSensorCount(); j++) {
                    // OR starts false and stops at the first event sensor that a stored reading
                    // satisfies, with the same VALUE restriction as above.
                    EventScript.Sensor sensor1 = event.getSensor(j);
                    boolean isValueMatch = false;
                    for (int k = 0; k < updateSensorXml.getSensorCount(); k++) {
                        SensorXml.Sensor sensor2 = updateSensorXml.getSensor(k);
                        isValueMatch = isValueTriggered(sensor1, sensor2);
                        if (isValueMatch) {
                            if (sensor1.logic == EventScript.Logic.VALUE && mProgramInfo.hasProgram()) {
                                if (!mProgramInfo.program.id.equals(eventMapping.programIDStr)) {
                                    // ignore value matching of the triggered sensor in the different
                                    // program from the triggered sensor.
                                    isValueMatch = false;
                                }
                            }
                            if (isValueMatch) break;
                        }
                    }
                    isEventMatch = isEventMatch | isValueMatch;
                    if (isEventMatch) break;
                }
            }

            // Matched mappings are collected in script order; the three steps below read this
            // list.
            if (isEventMatch) {
                respBuilder.addResp(SensorPushXml.Resp.Builder.newInstance()
                        .setErrorCode(XmlResponse.ErrorCode.SUCCESS)
                        .setEventMappingID(eventMapping.idStr)
                        .create());
            }
        }

        // Build response message
        SensorPushXml sensorPushXml = respBuilder.create();

        // Pick the triggered program mapping with the lowest positive priority value.
        EventScript.EventMapping resultEM = null;
        // Picks the PROGRAM mapping with the smallest positive priority; priorities of 0 or less
        // are ignored, and ties keep the first found. For example, priorities 3, 1 and 0 select 1.
        for (int i = 0; i < sensorPushXml.getRespCount(); i++) {
            SensorPushXml.Resp resp = sensorPushXml.getResp(i);
            for (int j = 0; j < eventScript.getEventMappingCount(); j++) {
                EventScript.EventMapping eventMapping = eventScript.getEventMapping(j);
                if (!resp.eventMappingID.equals(eventMapping.idStr)) continue;
                if (eventMapping.type != EventScript.EventMapping.Type.PROGRAM) continue;
                if (eventMapping.priority > 0) {
                    if (resultEM == null) {
                        resultEM = eventMapping;
                    } else if (resultEM.priority > eventMapping.priority) {
                        resultEM = eventMapping;
                    }
                }
            }
        }

        // 1. Start Program (start_program)
        if (resultEM != null) {
            if (!Objects.isNull(mSessionCallback)) {
                // Fields are copied from the mapping as strings, without the 5 s and 10 s floors
                // that the HTTP start_program action applies.
                req = AtWebCommand.Request.Builder.newInstance()
                        .setType(AtWebCommand.Action.START_PROGRAM)
                        .put("program_id", resultEM.programIDStr)
                        .put("behavior", resultEM.behaviorStr)
                        .put("collision", resultEM.collisionStr)
                        .put("duration", resultEM.durationStr)
                        .put("queue_timeout", resultEM.queueTimeoutStr)
                        .create();
                mSessionCallback.onStartProgram(req);
            }
        }

        // A program start overrides everything else: partition and label mappings are skipped and
        // the response lists only the chosen mapping.
        if (resultEM != null) {
            SensorPushXml.Resp resp = SensorPushXml.Resp.Builder.newInstance()
                    .setErrorCode(XmlResponse.ErrorCode.SUCCESS)
                    .setEventMappingID(resultEM.idStr)
                    .create();
            sensorPushXml = SensorPushXml.Builder.newInstance()
                    .addResp(resp)
                    .create();
            return getResponse(sensorPushXml);
        }

        // 2. Start Partition (start_partition)
        for (int i = 0; i < sensorPushXml.getRespCount(); i++) {
            SensorPushXml.Resp resp = sensorPushXml.getResp(i);
            for (int j = 0; j < eventScript.getEventMappingCount(); j++) {
                EventScript.EventMapping eventMapping = eventScript.getEventMapping(j);
                if (!resp.eventMappingID.equals(eventMapping.idStr)) continue;
                if (eventMapping.type != EventScript.EventMapping.Type.PARTITION) continue;
                String durationStr;
                // A positive mapping duration is used as is. Otherwise the duration comes from the
                // playlist in the current program; 12,500 ms gives "12", and a mapping whose
                // partition or playlist is missing is skipped.
                if (eventMapping.duration > 0) {
                    durationStr = eventMapping.durationStr;
                } else {
                    XmlResponse.Partition partition = null;
                    if (mProgramInfo.hasProgram()) {
                        partition = mProgramInfo.program.getPartition(eventMapping.partitionIDStr);
                    }
                    XmlResponse.Playlist playlist = null;
                    if (partition != null) {
                        playlist = partition.getPlaylist(eventMapping.playlistIDStr);
                    }
                    if (playlist == null) continue;

                    // Set duration by playlist
                    long playlistDurationInMs = 0;
                    playlistDurationInMs = playlist == null ? 0 : playlist.getDurationInMs();
                    durationStr = String.valueOf(playlistDurationInMs == 0 ? 0 : (int)(playlistDurationInMs / 1000));
                }

                // One start request per triggered PARTITION mapping, in response order; no queue
                // check is made here.
                if (!Objects.isNull(mSessionCallback)) {
                    req = AtWebCommand.Request.Builder.newInstance()
                            .setType(AtWebCommand.Action.START_PARTITION)
                            .put("program_id", eventMapping.programIDStr)
                            .put("partition_id", eventMapping.partitionIDStr)
                            .put("playlist_id", eventMapping.playlistIDStr)
                            .put("behavior", eventMapping.behaviorStr)
                            .put("collision", eventMapping.collisionStr)
                            .put("duration", durationStr)
                            .put("queue_timeout", eventMapping.queueTimeoutStr)
                            .create();
                    mSessionCallback.onStartPartition(req);
                }
            }
        }

        // 3. Set Label (set_label)
        for (int i = 0; i < sensorPushXml.getRespCount(); i++) {
            SensorPushXml.Resp resp = sensorPushXml.getResp(i);
            for (int j = 0; j < eventScript.getEventMappingCount(); j++) {
                EventScript.EventMapping eventMapping = eventScript.getEventMapping(j);
                if (!resp.eventMappingID.equals(eventMapping.idStr)) continue;
                // Label mappings are the ones of type UNKNOWN; the pushed reading's value becomes
                // the label text.
                if (eventMapping.type != EventScript.EventMapping.Type.UNKNOWN) continue;
                if (eventMapping.getEvent(0) == null) continue;

                boolean isSensorMatch = false;
                // The pushed sensor must appear, by name and output, among the sensors of the
                // mapping's first event.
                for (int k = 0; k < eventMapping.getEvent(0).getSensorCount(); k++) {
                    if (sensor.name.equals(eventMapping.getEvent(0).getSensor(k).name) &&
                            sensor.output.equals(eventMapping.getEvent(0).getSensor(k).output)) {
                        isSensorMatch = true;
                        break;
                    }
                }
                if (!isSensorMatch) continue;

                if (!Objects.isNull(mSessionCallback)) {
                    req = AtWebCommand.Request.Builder.newInstance()
                            .setType(AtWebCommand.Action.SET_LABEL)
                            .put("program_id", eventMapping.programIDStr)
                            .put("partition_id", eventMapping.partitionIDStr)
                            .put("text", sensor.value)
                            .create();
                    mSessionCallback.onSetLabel(req);
                }
            }
        }

        // Without a program start the response lists every triggered mapping, including label
        // ones.
        return getResponse(sensorPushXml);
    }

    // ActionQuery: type=config
    // Not supported
    private Response handleServeActionSetConfiguration(IHTTPSession session) {
        // The body is read and discarded before the answer; configuration changes over HTTP are
        // answered ANDROID_NOT_SUPPORT.
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }

    // Interface - Response
    private Response getForbiddenResponseInHtml(String msg) {
        // Plain HTML 403, used for wrong HTTP methods on the fixed interaction paths.
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_HTML, msg);
    }

    /**
     * Streams the file as a chunked body; a FileNotFoundException, such as the file vanishing
     * between the isFile() check and opening, ends in a 404 response.
     */
    private Response getResponseFile(String mimeType, File file) {
        try {
            return newChunkedResponse(
                    Response.Status.OK,
                    mimeType,
                    new FileInputStream(file)
            );
        } catch (FileNotFoundException e) {
            getNotFoundResponse();
        }
        return getNotFoundResponse();
    }

    private Response getResponseJson(String msg) {
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, msg);
    }

    /**
     * Errors travel inside the XML body while the HTTP status stays 200 OK, so clients must read
     * the error code from the document.
     */
    private Response getResponse(XmlResponse.ErrorCode errorCode) {
        String msg = XmlResponse.newResponse(errorCode).toString();
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, msg);
    }

    private Response getResponse(XmlResponse xmlResponse) {
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, xmlResponse.toString());
    }

    private Response getResponse(ListXml xmlResponse, String itemName) {
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, xmlResponse.toString(itemName));
    }

    private Response getClosedResponse(Response response) {
        if (!Objects.isNull(response)) {
            response.closeConnection(true);
        }
        return response;
    }

    /**
     * Decides the answer for start_program from the previous program task and the new request. No
     * previous task, or one of type UNKNOWN, gives SUCCESS. FORCE, or a previous behavior of
     * REPEAT, AT_MOST_ONCE or UNKNOWN, also gives SUCCESS. QUEUE after EXACTLY_ONCE or
     * AT_LEAST_ONCE gives ACTION_QUEUED when the previous task's remaining time is within the
     * queue timeout: 3,000 ms left with a 5,000 ms timeout queues, while 8,000 ms left gives
     * LAST_PLAYBACK_NOT_FINISHED. IGNORE or UNKNOWN collision gives LAST_PLAYBACK_NOT_FINISHED,
     * and anything else gives FAILURE.
     */
    private Response handleProgramQueue(AtWebCommand.Task previousReq, AtWebCommand.Request req) {
        EventScript.Collision collision = req.getCollision();
        long queueTimeoutInMs = req.getQueueTimeoutInMs();

        boolean isExistPreviousReq = !Objects.isNull(previousReq) &&
                previousReq.request.type != AtWebCommand.Action.UNKNOWN;

        EventScript.Behavior previousBehavior = null;
        if (isExistPreviousReq) {
            previousBehavior = previousReq.request.getBehavior();
        }

        if (!isExistPreviousReq) {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        if (collision == EventScript.Collision.FORCE ||
                previousBehavior == EventScript.Behavior.REPEAT ||
                previousBehavior == EventScript.Behavior.AT_MOST_ONCE ||
                previousBehavior == EventScript.Behavior.UNKNOWN)
        {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        if (collision == EventScript.Collision.QUEUE &&
                (previousBehavior == EventScript.Behavior.EXACTLY_ONCE ||
                        previousBehavior == EventScript.Behavior.AT_LEAST_ONCE))
        {
            if (previousReq.getLeftDurationInMs() > queueTimeoutInMs) {
                return getResponse(XmlResponse.ErrorCode.LAST_PLAYBACK_NOT_FINISHED);
            }
            return getResponse(XmlResponse.ErrorCode.ACTION_QUEUED);
        }

        if (collision == EventScript.Collision.IGNORE ||
                collision == EventScript.Collision.UNKNOWN)
        {
            return getResponse(XmlResponse.ErrorCode.LAST_PLAYBACK_NOT_FINISHED);
        }

        return getResponse(XmlResponse.ErrorCode.FAILURE);
    }

    /**
     * Same decision table as handleProgramQueue, applied to the task recorded for the target
     * partition. It only picks the answer code; the callback has already been called.
     */
    private Response handlePartitionQueue(AtWebCommand.Task previousReq, AtWebCommand.Request req) {
        EventScript.Collision collision = req.getCollision();
        long queueTimeoutInMs = req.getQueueTimeoutInMs();

        boolean isExistPreviousReq = !Objects.isNull(previousReq) &&
                previousReq.request.type != AtWebCommand.Action.UNKNOWN;

        EventScript.Behavior previousBehavior = null;
        if (isExistPreviousReq) {
            previousBehavior = previousReq.request.getBehavior();
        }

        if (!isExistPreviousReq) {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        if (collision == EventScript.Collision.FORCE ||
                previousBehavior == EventScript.Behavior.REPEAT ||
                previousBehavior == EventScript.Behavior.AT_MOST_ONCE ||
                previousBehavior == EventScript.Behavior.UNKNOWN)
        {
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        if (collision == EventScript.Collision.QUEUE &&
                (previousBehavior == EventScript.Behavior.EXACTLY_ONCE ||
                        previousBehavior == EventScript.Behavior.AT_LEAST_ONCE))
        {
            if (previousReq.getLeftDurationInMs() > queueTimeoutInMs) {
                return getResponse(XmlResponse.ErrorCode.LAST_PLAYBACK_NOT_FINISHED);
            }
            return getResponse(XmlResponse.ErrorCode.ACTION_QUEUED);
        }

        if (collision == EventScript.Collision.IGNORE ||
                collision == EventScript.Collision.UNKNOWN)
        {
            return getResponse(XmlResponse.ErrorCode.LAST_PLAYBACK_NOT_FINISHED);
        }

        return getResponse(XmlResponse.ErrorCode.FAILURE);
    }

    private Response handleServeListAddItem(IHTTPSession session) {
        String name = session.getParms().get("name");
        String item = session.getParms().get("item");

        if (TextUtils.isEmpty(name)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }
        if (TextUtils.isEmpty(item)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_ITEM);
        }
        // Duplicates are refused only inside the same list; a new name reaches addItem and the
        // response renders that list.
        if (mListXml.hasListName(name) && mListXml.getListByName(name).hasItemValue(item)) {
            return getResponse(XmlResponse.ErrorCode.ITEM_ALREADY_EXISTS);
        }

        mListXmlBuilder.addItem(name, item);
        mListXml = mListXmlBuilder.create();
        return getResponse(mListXml, name);
    }

    private Response handleServeListRemoveItem(IHTTPSession session) {
        String name = session.getParms().get("name");
        String item = session.getParms().get("item");

        if (TextUtils.isEmpty(name)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }
        if (TextUtils.isEmpty(item)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_ITEM);
        }
        // Removal needs both the list and the item to exist, and reports them with separate codes.
        if (!mListXml.hasListName(name)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_LIST);
        }
        if (!mListXml.getListByName(name).hasItemValue(item)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_ITEM);
        }

        mListXmlBuilder.removeItem(name, item);
        mListXml = mListXmlBuilder.create();
        return getResponse(mListXml, name);
    }

    private Response handleServeListClearItem(IHTTPSession session) {
        String name = session.getParms().get("name");
        if (TextUtils.isEmpty(name)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }
        if (!mListXml.hasListName(name)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_LIST);
        }

        // Clearing needs an existing list; the response renders that list.
        mListXmlBuilder.clearList(name);
        mListXml = mListXmlBuilder.create();
        return getResponse(mListXml, name);
    }

    private Response handleServeListDumpItem(IHTTPSession session) {
        String name = session.getParms().get("name");
        if (Objects.isNull(name)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_NAME);
        }
        // An empty name passes without the existence check and is handed to toString(""), while a
        // missing parameter answers PARAM_NO_NAME.
        if (!name.isEmpty() && !mListXml.hasListName(name)) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_LIST);
        }
        return getResponse(mListXml, name);
    }

    @Deprecated
    private Response handleServeUploadCustomMedia(IHTTPSession session) {
        Log.w(TAG, "handleServeUploadCustomMedia(): Deprecated! Redirect to handleFilePostMedia!");
        // Shares the media upload path; passing true makes the response use the custom media
        // format.
        return handleFilePostMedia(session, true);
    }

    @Deprecated
    private Response handleServeRemoveCustomMedia(IHTTPSession session) {
        String fileName = session.getParms().get("filename");
        if (TextUtils.isEmpty(fileName)) {
            Log.w(TAG, "handleServeRemoveCustomMedia(): Invalid request (need filename)!");
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_FILE_NAME);
        }

        File inDir = new File(mAtCmsConfig.resInteractionAppMedia);
        // Keep only the last path element so the file stays inside the media directory
        File inFile = new File(inDir, new File(fileName).getName());
        File outDir = new File(mAtCmsConfig.resInteractionAppMediaThumbnail);
        // The thumbnail shares the media file's name, with its extension changed by
        // FileHandler.renameJpgExtension.
        File outFile = FileHandler.renameJpgExtension(new File(outDir, inFile.getName()));

        if (!inFile.exists() || !inFile.isFile()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
        }

        // Delete thumbnail
        if (outFile.exists() && outFile.canWrite()) {
            outFile.delete();
        }

        // Delete file
        if (!inFile.canWrite()) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }
        inFile.delete();

        // Update mediaFileXml
        mMediaFileXml = getMediaFileXml();
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    @Deprecated
    private Response handleServeQueryCustomMedia(IHTTPSession session) {
        // Update mediaFileXml
        mMediaFileXml = getMediaFileXml();
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, mMediaFileXml.toCustomMedia());
    }

    private Response handleFileGet(IHTTPSession session) {
        // A GET that carries a body has it read first, before the type is checked.
        if (getContentLength(session) > 0) {
            skipHttpBody(session);
        }

        String type = getParameter(session, "type");
        if (type.isEmpty()) {
            Log.w(TAG, "handleFileGet(): Invalid request! type=" + type);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_TYPE);
        }

        // media_list and media_preview_list rebuild the same listing and differ only in how it is
        // rendered.
        if (type.equals("media_list")) {
            mMediaFileXml = getMediaFileXml();  // Update mediaFileXml
            return newFixedLengthResponse(Response.Status.OK, MIME_XML, mMediaFileXml.toMedia());
        }

        if (type.equals("media_preview_list")) {
            mMediaFileXml = getMediaFileXml();  // Update mediaFileXml
            return newFixedLengthResponse(Response.Status.OK, MIME_XML, mMediaFileXml.toMediaPreview());
        }

        if (type.equals("program_preview_list")) {
            mProgramPreviewFileXml = getProgramPreviewFileXml();  // Update programPreviewFileXml
            return newFixedLengthResponse(Response.Status.OK, MIME_XML, mProgramPreviewFileXml.toMedia());
        }

        if (type.equals("program_layout")) {
            return handleFileGetProgramLayout(session);
        }

        if (type.equals("current_program_layout")) {
            return handleFileGetCurrentProgramLayout(session);
        }

        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }

    private Response handleFileGetProgramLayout(IHTTPSession session) {
        String fileName = getParameter(session, "filename");
        String pgid = getParameter(session, "pgid");

        // pgid is used only when filename is empty, e.g. pgid=123 looks for "123.xml"; an explicit
        // filename takes precedence.
        if (fileName.isEmpty() && !pgid.isEmpty()) {
            fileName = pgid + ".xml";
        }
        // Keep only the last path element so the file stays inside the program directory
        fileName = new File(fileName).getName();
        if (fileName.isEmpty()) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        String mimeType = null;
        // The MIME type comes from NanoHTTPD's extension map in lower case; a name without an
        // extension, or an unknown one, is sent as application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = mimeTypes().get(fileName.substring(dot + 1).toLowerCase());
        }
        mimeType = (mimeType == null) ? "application/octet-stream" : mimeType;

        File dispatchFile = new File(mAtCmsConfig.getResDispatchProgram(fileName));
        File interruptFile = new File(mAtCmsConfig.getResInterruptProgram(fileName));

        // The dispatch copy of a program is tried before the interrupt copy.
        if (dispatchFile.isFile()) {
            return getResponseFile(mimeType, dispatchFile);
        }
        if (interruptFile.isFile()) {
            return getResponseFile(mimeType, interruptFile);
        }

        Log.w(TAG, "handleFileGetProgramLayout(): Program not found! " + fileName);
        return getResponse(XmlResponse.ErrorCode.FILE_NOT_FOUND);
    }

    private Response handleFileGetCurrentProgramLayout(IHTTPSession session) {
        // Both a stopped player and a missing program answer CLIENT_NOT_PLAY.
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }

        // The file name is the current program's id plus ".xml", looked up in the same two
        // directories as program_layout.
        String fileName = mProgramInfo.program.id + ".xml";
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = mimeTypes().get(fileName.substring(dot + 1).toLowerCase());
        }
        mimeType = (mimeType == null) ? "application/octet-stream" : mimeType;

        File dispatchFile = new File(mAtCmsConfig.getResDispatchProgram(fileName));
        File interruptFile = new File(mAtCmsConfig.getResInterruptProgram(fileName));

        if (dispatchFile.isFile()) {
            return getResponseFile(mimeType, dispatchFile);
        }
        if (interruptFile.isFile()) {
            return getResponseFile(mimeType, interruptFile);
        }

        Log.w(TAG, "handleFileGetCurrentProgramLayout(): Program not found! " + fileName);
        return getResponse(XmlResponse.ErrorCode.FILE_NOT_FOUND);
    }

    private Response handleFilePost(IHTTPSession session) {
        String type = getParameter(session, "type");
        if (type.isEmpty()) {
            Log.w(TAG, "handleFilePost(): Invalid request! type=" + type);
            // With no type the body is read and discarded before answering. A missing or
            // non-numeric Content-Length answers FAILURE without reading the body.
            skipHttpBody(session);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_TYPE);
        }
        if (getContentLength(session) <= 0) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        if (type.equals("media")) {
            return handleFilePostMedia(session, false);
        }

        if (type.equals("program_preview")) {
            return handleFilePostProgramPreview(session);
        }

        if (type.equals("ps_data")) {
            return handleFilePostPSData(session);
        }

        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }

    private Response handleFilePostMedia(IHTTPSession session, boolean isCustomMedia) {
        String fileName = getParameter(session, "filename");
        // A missing filename has its body read and discarded, so the unread upload does not stay
        // in the connection.
        if (fileName.isEmpty()) {
            Log.w(TAG, "handleFilePostMedia(): Invalid filename!");
            skipHttpBody(session);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_FILE_NAME);
        }

        long totalCount = 0L;
        long contentLength = getContentLength(session);
        // Content-Length drives the read loop; without a positive value there is no byte count to
        // stop at.
        if (contentLength <= 0) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        File mediaDir = new File(mAtCmsConfig.resInteractionAppMedia);
        // Keep only the last path element so the file stays inside the media directory
        File mediaFile = new File(mediaDir, new File(fileName).getName());

        boolean timeOut = false;
        FileOutputStream fileOutputStream = null;

        try {
            // Create directory if it does not exist
            if (!mediaDir.exists() || mediaDir.isFile()) {
                // Creates the directory tree if it is missing or if a plain file sits at that
                // path.
                mediaDir.mkdirs();
            }

            InputStream inputStream = session.getInputStream();
            byte[] data = new byte[WRITE_FILE_BUFFER_SIZE];
            fileOutputStream = new FileOutputStream(mediaFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            long cTime = System.currentTimeMillis();
            long lTotal = 0L;

            // Reads until the byte count reaches Content-Length. Each read is capped by
            // available() and by 64 KB, so a 150,000 byte body may arrive as 65,536 + 65,536 +
            // 18,928 bytes or in more, smaller pieces.
            while (totalCount < contentLength) {
                int readStrLen = inputStream.read(data, 0, Math.min(inputStream.available(), WRITE_FILE_BUFFER_SIZE));
                bufferedOutputStream.write(data, 0, readStrLen);
                totalCount += readStrLen;
                if (System.currentTimeMillis() - cTime > WRITE_FILE_TIMEOUT_IN_MS) {
                    // timeOut is true only when no bytes arrived in the last window. For example,
                    // 500,000 bytes at one check and still 500,000 ten seconds later ends the
                    // upload; any progress starts a new window.
                    timeOut = !((totalCount - lTotal) > 0);
                    if (timeOut) break;
                    cTime = System.currentTimeMillis();
                    lTotal = totalCount;
                }
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "handleFilePostMedia(): totalLength=" + totalCount);
            Log.w(TAG, "handleFilePostMedia(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, "handleFilePostMedia(): totalLength=" + totalCount);
            Log.w(TAG, "handleFilePostMedia(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (NullPointerException e) {
            Log.w(TAG, "handleFilePostMedia(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "handleFilePostMedia(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (SecurityException e) {
            Log.w(TAG, "handleFilePostMedia(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } finally {
            // Closes the file stream on the exception paths too; on success this is a second
            // close, which FileOutputStream allows.
            closeQuietly(fileOutputStream);
        }

        if (timeOut) {
            Log.w(TAG, "handleFilePostMedia(): Connection timeout! Delete " + mediaFile.getAbsolutePath() + " received=" + totalCount);
            // A timed-out upload deletes the partial file before answering FAILURE.
            FileHandler.delete(mediaFile);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        // Generate thumbnail
        File thumbDir = new File(mAtCmsConfig.resInteractionAppMediaThumbnail);
        File thumbFile = FileHandler.renameJpgExtension(new File(thumbDir, mediaFile.getName()));
        if (!thumbDir.exists() || thumbDir.isFile()) {
            thumbDir.mkdirs();
        }
        // Thumbnails are made only for image and video extensions; other files get none, and a
        // failed thumbnail is only logged while the upload still succeeds.
        if (!mediaFile.isFile()) {
            Log.w(TAG, "handleFilePostMedia(): Save file failure! " + mediaFile.getAbsolutePath());
        } else if (FileHandler.isImageExtension(mediaFile.getName())) {
            boolean saved = FileHandler.saveBitmap(BitmapUtil.getImageThumbnail(mediaFile.getAbsolutePath()),
                    thumbFile.getAbsolutePath());
            if (!saved) {
                Log.w(TAG, "handleFilePostMedia(): Save image thumbnail failure! " + thumbFile.getAbsolutePath());
            }
        } else if (FileHandler.isVideoExtension(mediaFile.getName())) {
            boolean saved = FileHandler.saveBitmap(BitmapUtil.getVideoThumbnail(mediaFile.getAbsolutePath()),
                    thumbFile.getAbsolutePath());
            if (!saved) {
                Log.w(TAG, "handleFilePostMedia(): Save video thumbnail failure! " + thumbFile.getAbsolutePath());
            }
        }

        // The listing is rebuilt so the new file is included, and only that file's entry is
        // rendered in the answer.
        mMediaFileXml = getMediaFileXml();  // Update mediaFileXml
        if (isCustomMedia) {
            return newFixedLengthResponse(Response.Status.OK, MIME_XML, mMediaFileXml.toCustomMedia(mediaFile.getName()));
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, mMediaFileXml.toMedia(mediaFile.getName()));
    }

    private Response handleFilePostProgramPreview(IHTTPSession session) {
        String pgID = getParameter(session, "pgid");
        if (pgID.isEmpty()) {
            Log.w(TAG, "handleFilePostProgramPreview(): Invalid pgid " + pgID);
            skipHttpBody(session);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PROGRAM_ID);
        }

        // A pgid made only of digits is refused, e.g. "1024" is rejected while "p1024" is
        // accepted; the empty case was handled above.
        if (TextUtils.isDigitsOnly(pgID)) {
            Log.w(TAG, "handleFilePostProgramPreview(): Invalid pgid " + pgID);
            skipHttpBody(session);
            return getResponse(XmlResponse.ErrorCode.PARAM_PROGRAM_ID_ILLEGAL);
        }

        long totalCount = 0L;
        // handleFilePost has already rejected a Content-Length of zero or less before calling this
        // method.
        long contentLength = getContentLength(session);

        File programDir = new File(mAtCmsConfig.resInteractionAppProgram);
        // Keep only the last path element so the file stays inside the program directory
        File programFile = new File(programDir, new File(pgID).getName() + ".jpg");

        boolean timeOut = false;
        FileOutputStream fileOutputStream = null;

        try {
            // Create directory if it does not exist
            if (!programDir.exists() || programDir.isFile()) {
                programDir.mkdirs();
            }

            InputStream inputStream = session.getInputStream();
            byte[] data = new byte[WRITE_FILE_BUFFER_SIZE];
            fileOutputStream = new FileOutputStream(programFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            long cTime = System.currentTimeMillis();
            long lTotal = 0L;

            while (totalCount < contentLength) {
                int readStrLen = inputStream.read(data, 0, Math.min(inputStream.available(), WRITE_FILE_BUFFER_SIZE));
                bufferedOutputStream.write(data, 0, readStrLen);
                totalCount += readStrLen;
                if (System.currentTimeMillis() - cTime > WRITE_FILE_TIMEOUT_IN_MS) {
                    timeOut = !((totalCount - lTotal) > 0);
                    if (timeOut) break;
                    cTime = System.currentTimeMillis();
                    lTotal = totalCount;
                }
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "handleFilePostProgramPreview(): totalLength=" + totalCount);
            Log.w(TAG, "handleFilePostProgramPreview(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, "handleFilePostProgramPreview(): totalLength=" + totalCount);
            Log.w(TAG, "handleFilePostProgramPreview(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (NullPointerException e) {
            Log.w(TAG, "handleFilePostProgramPreview(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "handleFilePostProgramPreview(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } catch (SecurityException e) {
            Log.w(TAG, "handleFilePostProgramPreview(): " + e);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        } finally {
            closeQuietly(fileOutputStream);
        }

        if (timeOut) {
            Log.w(TAG, "handleFilePostProgramPreview(): Connection timeout! Delete " + programFile.getAbsolutePath() + " received=" + totalCount);
            FileHandler.delete(programFile);
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        // The preview listing is rebuilt and the answer renders only the saved file's entry.
        mProgramPreviewFileXml = getProgramPreviewFileXml();  // Update programPreviewFileXml
        return newFixedLengthResponse(Response.Status.OK, MIME_XML, mProgramPreviewFileXml.toMedia(programFile.getName()));
    }

    private Response handleFileDelete(IHTTPSession session) {
        String type = getParameter(session, "type");
        if (type.isEmpty()) {
            Log.w(TAG, "handleFileDelete(): Invalid request! type=" + type);
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_TYPE);
        }

        // Both type and filename are required; for program_preview the name includes its
        // extension, e.g. "abc.jpg" for a preview uploaded with pgid "abc".
        String fileName = getParameter(session, "filename");
        if (fileName.isEmpty()) {
            Log.w(TAG, "handleFileDelete(): Invalid request (need filename)!");
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_FILE_NAME);
        }

        // Media
        if (type.equals("media")) {
            File mediaDir = new File(mAtCmsConfig.resInteractionAppMedia);
            // Keep only the last path element so the file stays inside the media directory
            File mediaFile = new File(mediaDir, new File(fileName).getName());
            File thumbDir = new File(mAtCmsConfig.resInteractionAppMediaThumbnail);
            // Thumbnail removal happens before the media existence check, so a leftover thumbnail
            // is removed even when the media file is already gone.
            File thumbFile = FileHandler.renameJpgExtension(new File(thumbDir, mediaFile.getName()));

            // Delete thumbnail
            if (thumbFile.exists() && thumbFile.canWrite()) {
                thumbFile.delete();
            }

            // Delete file
            if (!mediaFile.exists() || !mediaFile.isFile()) {
                return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
            }
            if (!mediaFile.canWrite()) {
                return getResponse(XmlResponse.ErrorCode.FAILURE);
            }
            mediaFile.delete();

            // Update mediaFileXml
            mMediaFileXml = getMediaFileXml();
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        // Program preview
        if (type.equals("program_preview")) {
            File programDir = new File(mAtCmsConfig.resInteractionAppProgram);
            // Keep only the last path element so the file stays inside the program directory
            File programFile = new File(programDir, new File(fileName).getName());

            // Delete file
            if (!programFile.exists() || !programFile.isFile()) {
                return getResponse(XmlResponse.ErrorCode.NOT_FOUND_MEDIA);
            }
            if (!programFile.canWrite()) {
                return getResponse(XmlResponse.ErrorCode.FAILURE);
            }
            programFile.delete();

            // Update programPreviewFileXml
            mProgramPreviewFileXml = getProgramPreviewFileXml();
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        }

        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }

    private Response handleFilePostPSData(IHTTPSession session) {
        // Check type
        String type = session.getHeaders().get(CONTENT_TYPE);
        // The exact content type is required, so "application/zip; charset=binary" answers
        // FAILURE.
        if (!MIME_ZIP.equals(type)) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        // Check length
        long totalCount = 0L;
        long contentLength = getContentLength(session);
        if (contentLength <= 0) {
            return getResponse(XmlResponse.ErrorCode.FAILURE);
        }

        if (!mEnablePushPSData) {
            return getResponse(XmlResponse.ErrorCode.INTERACTION_DISABLED);
        }

        // Test-and-set under the lock: a second upload that arrives while one is running answers
        // ANDROID_NOW_BUSY without touching the file.
        synchronized (this) {
            if (mHandlingPSData) {
                return getResponse(XmlResponse.ErrorCode.ANDROID_NOW_BUSY);
            }
            mHandlingPSData = true;
        }

        // Every upload goes to the same configured path and overwrites the previous archive.
        File outputFile = new File(mAtCmsConfig.resInteractionPSData);

        boolean timeOut = false;
        long contentTotalLength = getContentLength(session);
        FileOutputStream fileOutputStream = null;
        try {
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            InputStream inputStream = session.getInputStream();
            byte[] data = new byte[WRITE_FILE_BUFFER_SIZE];
            fileOutputStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            long cTime = System.currentTimeMillis();
            long lTotal = 0L;
            // Same byte-count and idle-window loop as the media upload. It also stops after any
            // read once the delivery state turns to DISPATCHING.
            while (totalCount < contentTotalLength) {
                int readStrLen = inputStream.read(data, 0, Math.min(inputStream.available(), WRITE_FILE_BUFFER_SIZE));
                bufferedOutputStream.write(data, 0, readStrLen);
                totalCount += readStrLen;
                if (System.currentTimeMillis() - cTime > WRITE_FILE_TIMEOUT_IN_MS) {
                    timeOut = !((totalCount - lTotal) > 0);
                    if (timeOut) break;
                    cTime = System.currentTimeMillis();
                    lTotal = totalCount;
                }
                if (mAtState.delivery == AtState.Delivery.DISPATCHING) {
                    break;
                }
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();

            // Timeout is checked before revocation, so a stalled upload that is also revoked
            // answers FAILURE.
            if (timeOut) {
                Log.w(TAG, "handleFilePostPSData(): Connection timeout! " + totalCount);
                FileHandler.delete(outputFile);
                mHandlingPSData = false;
                return getResponse(XmlResponse.ErrorCode.FAILURE);
            }

            // A revoked upload deletes the partial archive and answers ANDROID_NOW_REVOKE instead
            // of handing it to the callback.
            if (mAtState.delivery == AtState.Delivery.DISPATCHING) {
                Log.w(TAG, "handleFilePostPSData(): Revoked! " + session.getHeaders());
                FileHandler.delete(outputFile);
                mHandlingPSData = false;
                return getResponse(XmlResponse.ErrorCode.ANDROID_NOW_REVOKE);
            }

            if (!Objects.isNull(mSessionCallback)) {
                // The callback runs on the request thread before the busy flag is cleared, so
                // another ps_data upload during the callback is answered ANDROID_NOW_BUSY.
                mSessionCallback.onGetPSData(mAtCmsConfig.resInteractionPSData);
            }

            mHandlingPSData = false;
            return getResponse(XmlResponse.ErrorCode.SUCCESS);
        } catch (IOException e) {
            Log.w(TAG, "handleFilePostPSData(): total=" + totalCount + " " + e);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, "handleFilePostPSData(): total=" + totalCount + " " + e);
        } catch (NullPointerException e) {
            Log.w(TAG, "handleFilePostPSData(): " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "handleFilePostPSData(): " + e);
        } catch (SecurityException e) {
            Log.w(TAG, "handleFilePostPSData(): " + e);
        } finally {
            closeQuietly(fileOutputStream);
        }

        // Reached after any caught exception; the busy flag is released so the next upload can
        // proceed.
        mHandlingPSData = false;
        return getResponse(XmlResponse.ErrorCode.FAILURE);
    }

    // Interface - Utils
    private MediaFileXml getMediaFileXml() {
        MediaFileXml.Builder builder = MediaFileXml.Builder.newInstance();
        // Dispatch files are listed with their preview thumbnails and uploaded media with their
        // generated thumbnails; the third argument is false for the dispatch source and true for
        // uploads.
        builder.addMedia(mAtCmsConfig.resDispatchFile, mAtCmsConfig.resInteractionPreviewMedia, false);
        builder.addMedia(mAtCmsConfig.resInteractionAppMedia, mAtCmsConfig.resInteractionAppMediaThumbnail, true);
        builder.setErrorCode(XmlResponse.ErrorCode.SUCCESS);
        return builder.create();
    }

    private MediaFileXml getProgramPreviewFileXml() {
        MediaFileXml.Builder builder = MediaFileXml.Builder.newInstance();
        // Preview images from the program preview directory are added with false, uploaded
        // previews with true.
        builder.addProgramPreview(mAtCmsConfig.resInteractionPreviewProgram, false);
        builder.addProgramPreview(mAtCmsConfig.resInteractionAppProgram, true);
        builder.setErrorCode(XmlResponse.ErrorCode.SUCCESS);
        return builder.create();
    }

    // Interface - REST API
    private Response handleTableGet(IHTTPSession session, String uid) {
        // The per-uid table and label routes read and discard the body and answer
        // ANDROID_NOT_SUPPORT, whatever the uid.
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleTablePost(IHTTPSession session, String uid) {
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleTableDelete(IHTTPSession session, String uid) {
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleLabelGet(IHTTPSession session, String uid) {
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleLabelPost(IHTTPSession session, String uid) {
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleLabelDelete(IHTTPSession session, String uid) {
        skipHttpBody(session);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handleLabelsGet(IHTTPSession session) {
        skipHttpBody(session);
        // Unlike POST and DELETE, reading labels needs neither a playing player nor a check of the
        // program first.
        JsonLabels jsonLabels = RespTranslator.toJsonLabels(mProgramInfo);
        return getResponseJson(jsonLabels.toJson());
    }
    private Response handleLabelsPost(IHTTPSession session) {
        // The body is parsed before the state checks. For a JSON POST the map holds the text under
        // "postData"; a body over 32 MB is not parsed, which leaves postData null.
        Map<String, String> body = skipHttpBody(session);
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }

        // Content type is checked after the body was read, so a rejected request has still had its
        // body consumed.
        String type = session.getHeaders().get(CONTENT_TYPE);
        if (Objects.isNull(type) || !type.startsWith(MIME_JSON)) {
            Log.w(TAG, "handleLabelsPost(): Invalid content-type " + type);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        String postData = body.get("postData");
        JsonLabels jsonLabels;
        try {
            Gson gson = new Gson();
            Type typeOf = new TypeToken<JsonLabels>(){}.getType();
            jsonLabels = gson.fromJson(postData, typeOf);
            // Gson returns null for null or empty input, so an empty body becomes an empty
            // JsonLabels object and is still passed to the callback.
            if (Objects.isNull(jsonLabels)) {
                jsonLabels = JsonLabels.Builder.newInstance().create();
            }
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "handleLabelsPost(): " + e + " Invalid JSON data! " + postData);
            return getResponse(XmlResponse.ErrorCode.PARAM_ERROR);
        }

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onSetLabels(jsonLabels);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }
    private Response handleLabelsDelete(IHTTPSession session) {
        // Clearing labels needs a playing player and a loaded program; the callback does the
        // clearing.
        skipHttpBody(session);
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }

        if (!Objects.isNull(mSessionCallback)) {
            mSessionCallback.onClearLabels();
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }
    private Response handleAction(IHTTPSession session, String action) {
        skipHttpBody(session);
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }

        // After the player and program checks every action name is only logged and answered
        // ANDROID_NOT_SUPPORT.
        Log.i(TAG, "handleAction(): action=" + action);
        return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
    }
    private Response handlePartitionAction(IHTTPSession session, String uidOrName, String action) {
        skipHttpBody(session);
        if (mAtState.player != AtState.Player.PLAYING) {
            return getResponse(XmlResponse.ErrorCode.CLIENT_NOT_PLAY);
        }
        if (!mProgramInfo.hasProgram()) {
            return getResponse(XmlResponse.ErrorCode.NOT_FOUND_PROGRAM);
        }

        // The path segment may be a partition ID or a partition name; either match is enough.
        boolean hasPartition = mProgramInfo.program.hasPartitionID(uidOrName);
        hasPartition |= mProgramInfo.program.hasPartitionName(uidOrName);

        boolean isValidAction = false;
        // Only backward, forward, page_up and page_down are accepted; the comparison is case
        // sensitive.
        isValidAction |= action.equals("backward");
        isValidAction |= action.equals("forward");
        isValidAction |= action.equals("page_up");
        isValidAction |= action.equals("page_down");

        // Check input
        if (!hasPartition || TextUtils.isEmpty(uidOrName)) {
            return getResponse(XmlResponse.ErrorCode.PARAM_NO_PARTITION_ID);
        }
        if (!isValidAction) {
            return getResponse(XmlResponse.ErrorCode.ANDROID_NOT_SUPPORT);
        }

        if (!Objects.isNull(mSessionCallback)) {
            // The API entries are written first and the query parameters after them, so extra
            // values such as a page count travel with the request.
            AtWebCommand.Request req = AtWebCommand.Request.Builder.newInstance()
                    .setType(AtWebCommand.Action.API_PARTITION)
                    .putApi("partitions", uidOrName)
                    .putApi("actions", action)
                    .putAll(session.getParms())  // may have parameter value
                    .create();
            mSessionCallback.onPartitionAction(req);
        }
        return getResponse(XmlResponse.ErrorCode.SUCCESS);
    }

    // Interface - Utils (Request)
    private boolean isInteractionEnable() {
        return mInteractionEnable;
    }

    private boolean isInteractionKeyValid(IHTTPSession session) {
        // interaction_key takes precedence over ikey when both are sent. With neither parameter
        // the request is refused, even when no key is configured.
        if (session.getParms().containsKey("interaction_key")) {
            String ikey = session.getParms().get("interaction_key");
            return isInteractionKeyValid(ikey);
        }
        if (session.getParms().containsKey("ikey")) {
            String ikey = session.getParms().get("ikey");
            return isInteractionKeyValid(ikey);
        }
        return false;
    }

    private boolean isInteractionKeyValid(String ikeyResp) {
        // Three outcomes: no key configured and an empty request key gives true; a configured key
        // must equal the request key; no key configured but a non-empty request key gives false.
        // For example, configured "" with ikey=abc is rejected.
        boolean isRespAllowedEmpty = Objects.isNull(mInteractionKey) || mInteractionKey.isEmpty();
        boolean isReqAllowedEmpty = Objects.isNull(ikeyResp) || ikeyResp.isEmpty();

        if (isRespAllowedEmpty && isReqAllowedEmpty) return true;
        if (!isRespAllowedEmpty) return mInteractionKey.equals(ikeyResp);
        return false;
    }

    /**
     * Checks whether one reading satisfies one rule. Name and output must match and be non-empty,
     * and VALUE rules accept any value, even an empty one. Otherwise both values must be
     * non-empty: numbers are compared with the rule's operator, mixed number and text never match,
     * and text supports only EQUAL and NOT_EQUAL. Examples: rule ">= 30" with "31.5" matches, rule
     * "== open" with "open" matches, and rule ">= 30" with "hot" does not.
     */
    private boolean isValueTriggered(EventScript.Sensor sensor1, SensorXml.Sensor sensor2) {
        if (sensor1.name.isEmpty()) return false;
        if (!sensor1.name.equals(sensor2.name)) return false;
        if (sensor1.output.isEmpty()) return false;
        if (!sensor1.output.equals(sensor2.output)) return false;
        if (sensor1.logic == EventScript.Logic.VALUE) return true;
        if (sensor1.value.isEmpty() || sensor2.value.isEmpty()) return false;

        // Each line can only set match when its own operator is the rule's logic, so at most one
        // comparison decides the result.
        if (sensor1.isFloatValue() && sensor2.isFloatValue()) {
            boolean match = false;
            match |= sensor1.logic == EventScript.Logic.GREAT_OR_EQUAL &&
                    sensor2.getFloatValue() >= sensor1.getFloatValue();
            match |= sensor1.logic == EventScript.Logic.GREAT_THAN &&
                    sensor2.getFloatValue() > sensor1.getFloatValue();
            match |= sensor1.logic == EventScript.Logic.EQUAL &&
                    sensor2.getFloatValue() == sensor1.getFloatValue();
            match |= sensor1.logic == EventScript.Logic.NOT_EQUAL &&
                    sensor2.getFloatValue() != sensor1.getFloatValue();
            match |= sensor1.logic == EventScript.Logic.LESS_THAN &&
                    sensor2.getFloatValue() < sensor1.getFloatValue();
            match |= sensor1.logic == EventScript.Logic.LESS_OR_EQUAL &&
                    sensor2.getFloatValue() <= sensor1.getFloatValue();
            return match;
        }
        if (sensor1.isFloatValue() || sensor2.isFloatValue()) {
            // Only one of the values is a number: not comparable
            return false;
        }

        // Text values compare exactly and case sensitively; GREAT and LESS rules on text fall
        // through to false.
        if (sensor1.logic == EventScript.Logic.EQUAL
                && sensor2.value.equals(sensor1.value)) {
            return true;
        }
        if (sensor1.logic == EventScript.Logic.NOT_EQUAL
                && !sensor2.value.equals(sensor1.value)) {
            return true;
        }
        return false;
    }

    private Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        if (file == null || !file.exists() || !file.isFile()) {
            return getNotFoundResponse();
        }
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                // Only a "bytes=" prefix is parsed. "bytes=500-999" gives 500 and 999.
                // "bytes=500-" sets startFrom to 500 and then fails on the empty end, so endAt
                // stays -1. "bytes=-500" has the minus at index 0 and leaves startFrom at 0.
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // The range is honoured only when If-Range is absent or matches the etag
            String ifRange = header.get("if-range");
            // A Range header counts only when If-Range is absent or equals the current etag;
            // otherwise the whole file or a 304 is sent.
            boolean isIfRangeMissingOrMatching = ifRange == null || etag.equals(ifRange);

            String ifNoneMatch = header.get("if-none-match");
            boolean isIfNoneMatchMatching = ifNoneMatch != null &&
                    ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();
            if (isIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (isIfNoneMatchMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // An open-ended range runs to the last byte: for a 1,000 byte file,
                    // "bytes=500-" becomes 500-999 with newLen 500.
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    FileInputStream fis = new FileInputStream(file);
                    // The stream is advanced to the start of the range before it is handed to the
                    // 206 response with newLen bytes.
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else if (isIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes */" + fileLen);
                res.addHeader("ETag", etag);
            } else if (range == null && isIfNoneMatchMatching) {
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
            } else if (!isIfRangeMissingOrMatching && isIfNoneMatchMatching) {
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
            } else {
                // The normal 200 answer carries Accept-Ranges and the etag so clients can resume
                // later with a range request.
                res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), (int) file.length());
                res.addHeader("Accept-Ranges", "bytes");
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            }
        } catch (IOException ioe) {
            res = getForbiddenResponse("Reading file failed.");
        }

        res = Objects.isNull(res) ? getNotFoundResponse() : res;
        return res;
    }

    /**
     * A missing header makes Long.parseLong(null) throw NumberFormatException, so both a missing
     * and a non-numeric value read as 0.
     */
    private long getContentLength(IHTTPSession session) {
        long result = 0L;
        try {
            result = Long.parseLong(session.getHeaders().get(CONTENT_LENGTH));
        } catch (NumberFormatException e) {
            // Missing or invalid header: treat as zero
        }
        return result;
    }

    /**
     * Used in finally blocks; a null stream means opening failed, and a close error is only
     * logged.
     */
    private void closeQuietly(FileOutputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            Log.w(TAG, "closeQuietly(): " + e);
        }
    }

    /**
     * Missing parameters become "", so callers test with isEmpty() instead of checking for null.
     */
    private String getParameter(IHTTPSession session, String parameter) {
        String result = session.getParms().get(parameter);
        return Objects.isNull(result) ? "" : result;
    }

    /**
     * Returns what parseBody collected, which for a raw POST body includes "postData". A body over
     * SKIP_FILE_SIZE, such as 40 MB, is left unread, and parse errors are logged, so in both cases
     * the map may be empty.
     */
    private Map<String, String> skipHttpBody(IHTTPSession session) {
        Map<String, String> result = new HashMap<>();
        try {
            if (getContentLength(session) <= SKIP_FILE_SIZE) {
                session.parseBody(result);
            } else {
                Log.w(TAG, "skipHttpBody(): Cancel to parse body " + getContentLength(session) + "!");
            }
        } catch (IOException e) {
            Log.w(TAG, "skipHttpBody(): " + e.getMessage());
            e.printStackTrace();
        } catch (ResponseException e) {
            Log.w(TAG, "skipHttpBody(): " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
}
