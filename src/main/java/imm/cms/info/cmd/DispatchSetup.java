/*
 * Holds one dispatch setup message: a start time, schedule name, zip flag, optional resume timeout
 * and a download list made of one schedule plus program, playlist and file entries. parseRawData
 * reads XML text through XmlHandler lookups into a DispatchSetup.Builder and a Download.Builder,
 * and create() turns each builder into an immutable object. toXml writes a similar document back,
 * stamped with the time of writing. Every builder setter replaces null with an empty string or an
 * empty download, so the created objects hold no null fields. Sizes are kept both as text and as a
 * long, and unparseable text gives 0.
 */
package imm.cms.info.cmd;

import android.util.Log;
import android.util.Xml;

import imm.utils.data.XmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class DispatchSetup {

    /**
     * Sentinel start time meaning "start now"; it is compared by exact string equality and is
     * never parsed as a date.
     */
    private static final String DATE_TIME_IMMEDIATE = "000101010000";
    /**
     * Twelve digits with no separators or seconds, read and written by SimpleDateFormat in the
     * device's default time zone and locale.
     */
    private static final String DATE_TIME_PATTERN = "yyyyMMddHHmm";
    public static final String STAG = DispatchSetup.class.getSimpleName();
    /**
     * Per-instance log tag: the class name plus the identity hash in hex, so log lines from
     * different instances can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    public final String receivedTime;
    public final String startTime;
    /**
     * Milliseconds since the epoch from startTime; 0 when the start time is the sentinel, empty or
     * unparseable, and hasStartTime treats 0 as having no start time.
     */
    public final long startTimeInMs;
    public final String scheduleName;
    public final String dpZip;
    /**
     * True whenever an idle value was given at all, even if that value failed to parse and left
     * the timeout at 0.
     */
    public final boolean hasResumeScheduleTimeout;
    /**
     * Stored in milliseconds, while the XML carries seconds.
     */
    public final long resumeScheduleTimeout;
    public final Download download;

    /**
     * Uses the current clock rather than any stored value, so each call to toXml stamps the moment
     * of serialization, not the receivedTime field.
     */
    public static String createReceivedTimestamp() {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(Calendar.getInstance().getTime());
    }

    /**
     * Immutable snapshot of one schedule and three ordered entry lists, which can only be built
     * through Download.Builder.
     */
    public static class Download {

        public static class Builder {

            /**
             * Starts as an empty schedule, so a created Download never has a null schedule.
             */
            private Schedule schedule;
            private final List<Program> programs;
            private final List<PlayList> playLists;
            private final List<File> files;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
                this.schedule = Schedule.Builder.newInstance().create();
                this.programs = new ArrayList<>();
                this.playLists = new ArrayList<>();
                this.files = new ArrayList<>();
            }

            public Download create() {
                return new Download(this);
            }

            public Builder setSchedule(Schedule data) {
                // Null restores the empty schedule instead of storing null, keeping
                // download.schedule.hasData() safe to call.
                this.schedule = data == null ? Schedule.Builder.newInstance().create() : data;
                return this;
            }

            /**
             * Null entries are dropped; duplicates are kept, and insertion order is the order
             * toXml writes them in.
             */
            public Builder add(Program data) {
                if (data == null) {
                    return this;
                }
                this.programs.add(data);
                return this;
            }

            public Builder add(PlayList data) {
                if (data == null) {
                    return this;
                }
                this.playLists.add(data);
                return this;
            }

            public Builder add(File data) {
                if (data == null) {
                    return this;
                }
                this.files.add(data);
                return this;
            }

        }

        /**
         * One schedule entry: its name comes from the element text and its size from the size
         * attribute.
         */
        public static class Schedule {

            public static class Builder {

                private  String name;
                private  String size;

                public static Builder newInstance() {
                    return new Builder();
                }

                private Builder() {
                    this.name = "";
                    this.size = "";
                }

                public Schedule create() {
                    return new Schedule(this);
                }

                public Builder setName(String value) {
                    this.name = (value == null ? "" : value);
                    return this;
                }

                public Builder setSize(String value) {
                    this.size = (value == null ? "" : value);
                    return this;
                }

            }

            public final String name;
            public final String size;
            public final long sizeLong;

            private Schedule(Builder builder) {
                this.name = builder.name;
                this.size = builder.size;
                // The long is derived once here, e.g. "1024" gives 1024 while "" or "1.5" gives 0.
                this.sizeLong = parseSize(this.size);
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + "{" + this.name + ", " + this.size + "}";
            }

            /**
             * An empty name counts as no schedule; toXml then omits the schedule element and
             * Download.hasData ignores it.
             */
            public boolean hasData() {
                return !this.name.isEmpty();
            }

        }// End Download.Schedule

        /**
         * Program, PlayList and File below share Schedule's shape: name, size text and sizeLong
         * derived through parseSize.
         */
        public static class Program {

            public static class Builder {

                private  String name;
                private  String size;

                public static Builder newInstance() {
                    return new Builder();
                }

                private Builder() {
                    this.name = "";
                    this.size = "";
                }

                public Program create() {
                    return new Program(this);
                }

                public Builder setName(String value) {
                    this.name = (value == null ? "" : value);
                    return this;
                }

                public Builder setSize(String value) {
                    this.size = (value == null ? "" : value);
                    return this;
                }

            }

            public final String name;
            public final String size;
            public final long sizeLong;

            private Program(Builder builder) {
                this.name = builder.name;
                this.size = builder.size;
                this.sizeLong = parseSize(this.size);
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + "{" + this.name + ", " + this.size + "}";
            }

        }// End Download.Program

        public static class PlayList {

            public static class Builder {

                private  String name;
                private  String size;

                public static Builder newInstance() {
                    return new Builder();
                }

                private Builder() {
                    this.name = "";
                    this.size = "";
                }

                public PlayList create() {
                    return new PlayList(this);
                }

                public Builder setName(String value) {
                    this.name = (value == null ? "" : value);
                    return this;
                }

                public Builder setSize(String value) {
                    this.size = (value == null ? "" : value);
                    return this;
                }

            }

            public final String name;
            public final String size;
            public final long sizeLong;

            private PlayList(Builder builder) {
                this.name = builder.name;
                this.size = builder.size;
                this.sizeLong = parseSize(this.size);
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + "{" + this.name + ", " + this.size + "}";
            }

        }// End Download.PlayList

        public static class File {

            public static class Builder {

                private  String name;
                private  String size;

                public static Builder newInstance() {
                    return new Builder();
                }

                private Builder() {
                    this.name = "";
                    this.size = "";
                }

                public File create() {
                    return new File(this);
                }

                public Builder setName(String value) {
                    this.name = (value == null ? "" : value);
                    return this;
                }

                public Builder setSize(String value) {
                    this.size = (value == null ? "" : value);
                    return this;
                }

            }

            public final String name;
            public final String size;
            public final long sizeLong;

            private File(Builder builder) {
                this.name = builder.name;
                this.size = builder.size;
                this.sizeLong = parseSize(this.size);
            }

            @Override
            public String toString() {
                return getClass().getSimpleName()
                        + "{" + this.name + ", " + this.size + "}";
            }

        }// End Download.File

        /**
         * Returns 0 for empty, non-numeric or out-of-range text, so creating an entry never
         * throws; a signed value like "-5" passes through as -5, and surrounding whitespace counts
         * as non-numeric.
         */
        private static long parseSize(String size) {
            try {
                return Long.parseLong(size);
            } catch(NumberFormatException ignore) { return 0; }
        }

        public final Schedule schedule;
        private final List<Program> programs;
        private final List<PlayList> playLists;
        private final List<File> files;

        /**
         * The lists are copied, so entries added to the builder after create() do not show up in
         * this Download.
         */
        private Download(Builder builder) {
            this.schedule = builder.schedule;
            this.programs = new ArrayList<>(builder.programs);
            this.playLists = new ArrayList<>(builder.playLists);
            this.files = new ArrayList<>(builder.files);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                    + "{" + this.schedule
                    + ", program="+ this.programs.size()
                    + ", playList="+ this.playLists.size()
                    + ", file="+ this.files.size()
                    + "}";
        }

        /**
         * Returns a fresh list each call; changing it leaves this Download unchanged, though the
         * entries themselves are shared.
         */
        public List<Program> getPrograms() {
            return new ArrayList<Program>(this.programs);
        }

        /**
         * An out-of-range index gives null instead of throwing; toXml stays within
         * getProgramCount, so it never receives null here.
         */
        public Program getProgram(int index) {
            if (0 <= index && index < this.programs.size()) {
                return this.programs.get(index);
            }
            return null;
        }

        public int getProgramCount() {
            return this.programs.size();
        }

        public List<PlayList> getPlayLists() {
            return new ArrayList<PlayList>(this.playLists);
        }

        public PlayList getPlayList(int index) {
            if (0 <= index && index < this.playLists.size()) {
                return this.playLists.get(index);
            }
            return null;
        }

        public int getPlayListCount() {
            return this.playLists.size();
        }

        public List<File> getFiles() {
            return new ArrayList<File>(this.files);
        }

        public File getFile(int index) {
            if (0 <= index && index < this.files.size()) {
                return this.files.get(index);
            }
            return null;
        }

        public int getFileCount() {
            return this.files.size();
        }

        /**
         * True when the schedule has a name or any of the three lists holds at least one entry.
         */
        public boolean hasData() {
            return this.schedule.hasData()
                    || getProgramCount() > 0
                    || getPlayListCount() > 0
                    || getFileCount() > 0;
        }

    }// End Download

    public static class Builder {

        private String receivedTime;
        private String startTime;
        private long startTimeInMs;
        private String scheduleName;
        private String dpZip;
        private boolean hasResumeScheduleTimeout;
        private long resumeScheduleTimeout;
        private Download download;

        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * Defaults match a message with no fields: empty strings, a zero start time, no resume
         * timeout and an empty download.
         */
        private Builder() {
            this.receivedTime = "";
            this.startTime = "";
            this.startTimeInMs = 0;
            this.scheduleName = "";
            this.dpZip = "";
            this.hasResumeScheduleTimeout = false;
            this.resumeScheduleTimeout = 0;
            this.download = Download.Builder.newInstance().create();
        }

        public DispatchSetup create() {
            return new DispatchSetup(this);
        }

        public Builder setReceivedTime(String value) {
            this.receivedTime = (value == null ? "" : value);
            return this;
        }

        /**
         * Parses the start time right away, so startTimeInMs always matches the last text set. The
         * sentinel gives 0 without parsing. Any other text is parsed with the pattern; an empty
         * string (also what null becomes) or malformed text logs a warning and gives 0.
         * SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
         * over into the next year instead of failing.
         */
        public Builder setStartTime(String value) {
            this.startTime = (value == null ? "" : value);
            if (this.startTime.equals(DATE_TIME_IMMEDIATE)) {
                this.startTimeInMs = 0;
                return this;
            }
            try {
                this.startTimeInMs = new SimpleDateFormat(DATE_TIME_PATTERN)
                        .parse(this.startTime).getTime();
            } catch (ParseException e) {
                Log.w(STAG, "setStartTime(): Invalid! " + value + " " + e);
                this.startTimeInMs = 0;
            }
            return this;
        }

        public Builder setScheduleName(String value) {
            this.scheduleName = (value == null ? "" : value);
            return this;
        }

        public Builder setDispatchZip(String value) {
            this.dpZip = (value == null ? "" : value);
            return this;
        }

        /**
         * Null means no timeout; any other text sets the flag. The text is whole seconds converted
         * to milliseconds, e.g. "30" gives 30000. "0" or "-5" give 0, and "abc" or " 30" log a
         * warning and give 0 while the flag stays true. The multiplication is unchecked, so values
         * above Long.MAX_VALUE / 1000 wrap around.
         */
        public Builder setResumeScheduleTimeout(String value) {
            this.hasResumeScheduleTimeout = (value == null ? false : true);
            if (this.hasResumeScheduleTimeout) {
                try {
                    long temp = Long.parseLong(value);
                    this.resumeScheduleTimeout = (temp <= 0 ? 0 : temp * 1000);
                } catch (NumberFormatException e) {
                    Log.w(STAG, "setResumeScheduleTimeout(): " + e);
                    this.resumeScheduleTimeout = 0;
                }
            } else {
                this.resumeScheduleTimeout = 0;
            }
            return this;
        }

        public Builder setDownload(Download download) {
            // Null is replaced by an empty download so toXml and hasData can dereference it.
            this.download = (download == null ? Download.Builder.newInstance().create() : download);
            return this;
        }

    }

    private DispatchSetup(Builder builder) {
        this.receivedTime = builder.receivedTime;
        this.startTime = builder.startTime;
        this.startTimeInMs = builder.startTimeInMs;
        this.scheduleName = builder.scheduleName;
        this.dpZip = builder.dpZip;
        this.hasResumeScheduleTimeout = builder.hasResumeScheduleTimeout;
        this.resumeScheduleTimeout = builder.resumeScheduleTimeout;
        this.download = builder.download;
    }

    /**
     * For an immediate dispatch with a recorded receive time, returns that time; otherwise returns
     * startTime. For example, sentinel start with receivedTime "" returns the sentinel itself.
     */
    public String getReceivedTime() {
        return (isImmediate() && !receivedTime.isEmpty() ? receivedTime : startTime);
    }

    public Date getStartTimeInDate() {
        // Falls back to the current time when there is no positive start time, so immediate and
        // invalid start times both resolve to now.
        return (hasStartTime() ? new Date(this.startTimeInMs) : new Date());
    }

    public boolean isImmediate() {
        return this.startTime.equals(DATE_TIME_IMMEDIATE);
    }

    public boolean hasDispatchZip() {
        // Only the exact text "1" counts; "true" or " 1" do not.
        return this.dpZip.equals("1");
    }

    public boolean hasStartTime() {
        // Strictly positive: a start time that parses to before the epoch gives negative
        // milliseconds and counts as having no start time.
        return this.startTimeInMs > 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{" + this.startTime
                + ", " + this.scheduleName
                + ", dpzip=" + hasDispatchZip()
                + ", " + this.download
                + "}";
    }

    /**
     * Writes the root's children in a fixed order: a fresh received timestamp, start_time,
     * schedule_name, idle when a timeout was given, then download_list. No dpzip element is
     * written, and the stored receivedTime is not used. The three list wrappers are written even
     * when empty, and sizes go out as the stored text. An IOException gives an empty string
     * instead of partial XML.
     */
    public String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "root");
            serializer.startTag(null, "android_received_timestamp")
                    .text(createReceivedTimestamp()).endTag(null, "android_received_timestamp");
            serializer.startTag(null, "start_time")
                    .text(this.startTime).endTag(null, "start_time");
            serializer.startTag(null, "schedule_name")
                    .text(this.scheduleName).endTag(null, "schedule_name");
            if (this.hasResumeScheduleTimeout) {
                // Converts milliseconds back to seconds, e.g. 30000 gives "30"; the setter stores
                // only multiples of 1000, so nothing is lost to truncation.
                long tempValue = this.resumeScheduleTimeout;
                serializer.startTag(null, "idle")
                        .text(String.valueOf(tempValue > 0 ? tempValue / 1000 : 0))
                        .endTag(null, "idle");
            }
            serializer.startTag(null, "download_list");
            // Only a named schedule is written; an empty name produces no schedule element at all.
            if (this.download.schedule.hasData()) {
                Download.Schedule tempValue = this.download.schedule;
                serializer.startTag(null, "schedule")
                        .attribute(null, "size", tempValue.size)
                        .text(tempValue.name).endTag(null, "schedule");
            }
            serializer.startTag(null, "pg_list");
            // The count is read once and the loop stays below it, so getProgram never returns null
            // here.
            for (int i = 0, totalCount = this.download.getProgramCount(); i < totalCount; i++) {
                Download.Program tempValue = this.download.getProgram(i);
                serializer.startTag(null, "pg")
                        .attribute(null, "size", tempValue.size)
                        .text(tempValue.name).endTag(null, "pg");
            }
            serializer.endTag(null, "pg_list");
            serializer.startTag(null, "pl_list");
            for (int i = 0, totalCount = this.download.getPlayListCount(); i < totalCount; i++) {
                Download.PlayList tempValue = this.download.getPlayList(i);
                serializer.startTag(null, "pl")
                        .attribute(null, "size", tempValue.size)
                        .text(tempValue.name).endTag(null, "pl");
            }
            serializer.endTag(null, "pl_list");
            serializer.startTag(null, "file_list");
            for (int i = 0, totalCount = this.download.getFileCount(); i < totalCount; i++) {
                Download.File tempValue = this.download.getFile(i);
                serializer.startTag(null, "file")
                        .attribute(null, "size", tempValue.size)
                        .text(tempValue.name).endTag(null, "file");
            }
            serializer.endTag(null, "file_list");
            serializer.endTag(null, "download_list");
            serializer.endTag(null, "root");
            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            return "";
        }
        // Read only after flush() so that all buffered output has reached the writer.
        return writer.getBuffer().toString();
    }

    /**
     * Turns XML text into a DispatchSetup and never returns null. Null input gives an all-default
     * object. A missing element leaves its field at the builder default. A parse failure is logged
     * and still returns the builder, holding whatever was set before the failure.
     */
    public static DispatchSetup parseRawData(String xmlString) {
        if (xmlString == null) {
            return Builder.newInstance().create();
        }
        DispatchSetup.Builder builder = DispatchSetup.Builder.newInstance();
        Download.Builder download = Download.Builder.newInstance();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities from being resolved where the parser supports it.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignore) {
                // Feature not supported by this parser.
            }
            // Parses the whole string into a DOM tree at once, so a malformed document fails here
            // before any field is set.
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            StringReader sreader = new StringReader(xmlString);
            Document xmlDoc = documentBuilder.parse(new InputSource(sreader));

            // Each field comes from the first matching element; its raw text content is passed on
            // untrimmed, so whitespace around a value reaches the setters unchanged.
            Element e = XmlHandler.getFirstNode(xmlDoc, "android_received_timestamp");
            if (e != null) {
                builder.setReceivedTime(e.getTextContent());
            }
            e = XmlHandler.getFirstNode(xmlDoc, "start_time");
            if (e != null) {
                builder.setStartTime(e.getTextContent());
            }
            e = XmlHandler.getFirstNode(xmlDoc, "schedule_name");
            if (e != null) {
                builder.setScheduleName(e.getTextContent());
            }
            e = XmlHandler.getFirstNode(xmlDoc, "dpzip");
            if (e != null) {
                builder.setDispatchZip(e.getTextContent());
            }
            e = XmlHandler.getFirstNode(xmlDoc, "idle");
            if (e != null) {
                builder.setResumeScheduleTimeout(e.getTextContent());
            }
            // The download is replaced only when download_list exists; otherwise the builder keeps
            // its empty download.
            e = XmlHandler.getFirstNode(xmlDoc, "download_list");
            if (e != null) {
                Element element = XmlHandler.getFirstNode(e, "schedule");
                if (element != null) {
                    // A missing size attribute comes back from getAttribute as an empty string,
                    // which parseSize turns into 0.
                    download.setSchedule(Download.Schedule.Builder.newInstance()
                            .setSize(element.getAttribute("size"))
                            .setName(element.getTextContent())
                            .create());
                }
                element = XmlHandler.getFirstNode(e, "pg_list");
                if (element != null) {
                    // getElementsByTagName collects matching descendants at any depth under
                    // pg_list, not just its direct children, in document order.
                    NodeList nodeList = element.getElementsByTagName("pg");
                    for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                        // Reusing the variable is harmless because the pg_list element is no
                        // longer needed once its node list is taken.
                        element = (Element) nodeList.item(i);
                        download.add(Download.Program.Builder.newInstance()
                                .setSize(element.getAttribute("size"))
                                .setName(element.getTextContent())
                                .create());
                    }
                }
                element = XmlHandler.getFirstNode(e, "pl_list");
                if (element != null) {
                    NodeList nodeList = element.getElementsByTagName("pl");
                    for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                        element = (Element) nodeList.item(i);
                        download.add(Download.PlayList.Builder.newInstance()
                                .setSize(element.getAttribute("size"))
                                .setName(element.getTextContent())
                                .create());
                    }
                }
                element = XmlHandler.getFirstNode(e, "file_list");
                if (element != null) {
                    NodeList nodeList = element.getElementsByTagName("file");
                    for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                        element = (Element) nodeList.item(i);
                        download.add(Download.File.Builder.newInstance()
                                .setSize(element.getAttribute("size"))
                                .setName(element.getTextContent())
                                .create());
                    }
                }
                // Built only after all three lists are read, so the created Download holds every
                // entry found.
                builder.setDownload(download.create());
            }

        } catch (DOMException e) {
            // Each handler only logs; execution falls through to return the builder as filled so
            // far.
            Log.w(STAG, "parseRawData(): " + e);
        } catch (ParserConfigurationException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (SAXException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (IOException e) {
            Log.w(STAG, "parseRawData(): " + e);
        }
        // Reached on success and after any caught exception, so callers always get a usable
        // object.
        return builder.create();
    }

}
