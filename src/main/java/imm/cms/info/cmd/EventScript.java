/*
 * Models an event script as a tree of event mappings, each holding events, each holding sensor
 * conditions, and converts it to and from XML. parseRawData builds the tree from an XML string
 * through DOM, toString writes it back to a string and save writes the same element and attribute
 * layout to a file, so the three must change together. Every constructor replaces null text with a
 * default, so the serializers never see a null attribute value. Each level keeps both the raw
 * attribute strings, used for output, and values parsed from them, such as enums, priorities and
 * millisecond durations.
 */
package imm.cms.info.cmd;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class EventScript {
    /**
     * Per-instance log tag; the hex hash code tells apart log lines from different script objects.
     */
    private final String                TAG                         = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    
    /**
     * Fixed tag for the static parse and save methods, which have no instance to build TAG from.
     */
    public static final String          STAG                        = "EventScript";
    
    /**
     * Element and attribute names shared by parsing and both serializers; renaming one changes the
     * XML format read and written.
     */
    public static final String          TAG_EVENT_SCRIPT            = "eventscript";
    public static final String          TAG_EVENT_MAPPING           = "eventmapping";
    public static final String          TAG_EVENT                   = "event";
    public static final String          TAG_SENSOR                  = "sensor";
    
    public static final String          ATTR_NAME                   = "name";
    public static final String          ATTR_ID                     = "id";
    public static final String          ATTR_PRIORITY               = "priority";
    public static final String          ATTR_PROGRAM_ID             = "program_id";
    public static final String          ATTR_PARTITION_ID           = "partition_id";
    public static final String          ATTR_PLAYLIST_ID            = "playlist_id";
    public static final String          ATTR_BEHAVIOR               = "behavior";
    public static final String          ATTR_COLLISION              = "collision";
    public static final String          ATTR_QUEUE_TIMEOUT          = "queue_timeout";
    public static final String          ATTR_DURATION               = "duration";
    
    public static final String          ATTR_LOGIC_CONCAT           = "logic_concat";
    public static final String          ATTR_OUTPUT                 = "output";
    public static final String          ATTR_OP                     = "op";
    public static final String          ATTR_VALUE                  = "value";
    
    /**
     * Filled only by the constructor and never modified afterwards, so index lookups stay stable.
     */
    private final List<EventMapping>    eventMappings               = new ArrayList<>();
    
    public final String                 name;
    
    /**
     * Returns null instead of throwing when the index is outside 0 to count minus one, e.g. index
     * 3 with three mappings.
     */
    public EventMapping getEventMapping(int index) {
        return eventMappings != null && index >= 0 && index < eventMappings.size() ? eventMappings.get(index) : null;
    }
    
    public int getEventMappingCount() {
        return eventMappings == null ? 0 : eventMappings.size();
    }
    
    @Override
    public String toString() {
        // Serializes the tree to an indented XML string in the same layout save writes, but
        // without a standalone declaration.
        XmlSerializer xmlBuilder = Xml.newSerializer();
        final StringWriter xmlWriter = new StringWriter();
        try {
            final String UTF_8 = "utf-8";
            xmlBuilder.setOutput(xmlWriter);
            xmlBuilder.startDocument(UTF_8, null);
            xmlBuilder.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlBuilder.startTag(null, TAG_EVENT_SCRIPT);
            xmlBuilder.attribute(null, ATTR_NAME, name);
            for (int i = 0; i < getEventMappingCount(); i++) {
                final EventScript.EventMapping eventMapping = getEventMapping(i);
                xmlBuilder.startTag(null, TAG_EVENT_MAPPING);
                // The attribute values can be passed straight through because the EventMapping
                // constructor has already turned nulls into defaults.
                xmlBuilder.attribute(null, ATTR_ID, eventMapping.idStr);
                xmlBuilder.attribute(null, ATTR_PRIORITY, eventMapping.priorityStr);
                xmlBuilder.attribute(null, ATTR_PROGRAM_ID, eventMapping.programIDStr);
                xmlBuilder.attribute(null, ATTR_PARTITION_ID, eventMapping.partitionIDStr);
                xmlBuilder.attribute(null, ATTR_PLAYLIST_ID, eventMapping.playlistIDStr);
                xmlBuilder.attribute(null, ATTR_BEHAVIOR, eventMapping.behaviorStr);
                xmlBuilder.attribute(null, ATTR_COLLISION, eventMapping.collisionStr);
                xmlBuilder.attribute(null, ATTR_QUEUE_TIMEOUT, eventMapping.queueTimeoutStr);
                xmlBuilder.attribute(null, ATTR_DURATION, eventMapping.durationStr);
                for (int j = 0; j < eventMapping.getEventCount(); j++) {
                    final EventScript.Event event = eventMapping.getEvent(j);
                    xmlBuilder.startTag(null, TAG_EVENT);
                    xmlBuilder.attribute(null, ATTR_NAME, event.name);
                    xmlBuilder.attribute(null, ATTR_LOGIC_CONCAT, event.logicStr);
                    for (int k = 0; k < event.getSensorCount(); k++) {
                        final EventScript.Sensor sensor = event.getSensor(k);
                        xmlBuilder.startTag(null, TAG_SENSOR);
                        xmlBuilder.attribute(null, ATTR_NAME, sensor.name);
                        xmlBuilder.attribute(null, ATTR_OUTPUT, sensor.output);
                        xmlBuilder.attribute(null, ATTR_OP, sensor.logicStr);
                        xmlBuilder.attribute(null, ATTR_VALUE, sensor.value);
                        xmlBuilder.endTag(null, TAG_SENSOR);
                    }
                    xmlBuilder.endTag(null, TAG_EVENT);
                }
                xmlBuilder.endTag(null, TAG_EVENT_MAPPING);
            }
            xmlBuilder.endTag(null, TAG_EVENT_SCRIPT);
            xmlBuilder.endDocument();
            xmlBuilder.flush();
        } catch (IOException e) {
            return "";
        }
        return xmlWriter.getBuffer().toString();
    }
    
    /**
     * Copies the given mappings into its own list, so later changes to the caller's list do not
     * reach this script; a null name becomes an empty string.
     */
    private EventScript(String name, List<EventMapping> eventMappings) {
        this.name = name != null ? name : "";
        if (eventMappings != null) {
            this.eventMappings.addAll(eventMappings);
        }
    }
    
    /**
     * Parses XML text with DOM and walks eventscript, then eventmapping, event and sensor
     * elements, building the nested objects bottom up. Any parse or I/O failure, a null input or a
     * missing eventscript element gives an empty script with no name, so callers always get a
     * non-null result. Missing attributes come back from getAttribute as empty strings, which the
     * constructors then map to defaults or UNKNOWN values.
     */
    public static EventScript parseRawData(String rawData) {
        if (rawData == null) return new EventScript(null, null);
        try {
            final DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document document = dBuilder.parse(new InputSource(new StringReader(rawData)));
            // getElementsByTagName searches all descendants in document order, so only the first
            // eventscript element found is used.
            final NodeList eventScriptNodes = document.getElementsByTagName(TAG_EVENT_SCRIPT);
            Element e;
            e = eventScriptNodes == null || eventScriptNodes.getLength() <= 0 ? null : (Element) eventScriptNodes.item(0);
            final String name = e == null ? null : e.getAttribute(ATTR_NAME);
            if (e == null) return new EventScript(null, null);
            final NodeList eventMappingNodes = e.getElementsByTagName(TAG_EVENT_MAPPING);
            // A script element without mappings still keeps its name.
            if (eventMappingNodes == null || eventMappingNodes.getLength() <= 0) return new EventScript(name, null);
            List<EventMapping> eventMappings = new ArrayList<EventMapping>();
            for (int i = 0; i < eventMappingNodes.getLength(); i++) {
                // The variable e is reused for each level's current element; the mapping's
                // attributes and event list are read before the inner loops overwrite it.
                e = (Element) eventMappingNodes.item(i);
                final String id = e.getAttribute(ATTR_ID);
                final String priority = e.getAttribute(ATTR_PRIORITY);
                final String programId = e.getAttribute(ATTR_PROGRAM_ID);
                final String partitionId = e.getAttribute(ATTR_PARTITION_ID);
                final String playlistId = e.getAttribute(ATTR_PLAYLIST_ID);
                final String behavior = e.getAttribute(ATTR_BEHAVIOR);
                final String collision = e.getAttribute(ATTR_COLLISION);
                final String queueTimeout = e.getAttribute(ATTR_QUEUE_TIMEOUT);
                final String duration = e.getAttribute(ATTR_DURATION);
                // Looks up events among the mapping element's descendants; a mapping with none is
                // still added, with an empty event list.
                final NodeList eventNodes = e.getElementsByTagName(TAG_EVENT);
                if (eventNodes == null || eventNodes.getLength() <= 0) {
                    eventMappings.add(new EventScript.EventMapping(id, priority, programId, partitionId, playlistId, behavior, collision, queueTimeout,
                                                                   duration, null));
                    continue;
                }
                List<Event> events = new ArrayList<Event>();
                for (int j = 0; j < eventNodes.getLength(); j++) {
                    e = (Element) eventNodes.item(j);
                    final String eventName = e.getAttribute(ATTR_NAME);
                    final String eventLogic = e.getAttribute(ATTR_LOGIC_CONCAT);
                    final NodeList sensorNodes = e.getElementsByTagName(TAG_SENSOR);
                    // An event with no sensor elements is kept with an empty sensor list.
                    if (sensorNodes == null || sensorNodes.getLength() <= 0) {
                        events.add(new EventScript.Event(eventName, eventLogic, null));
                        continue;
                    }
                    List<Sensor> sensors = new ArrayList<Sensor>();
                    for (int k = 0; k < sensorNodes.getLength(); k++) {
                        e = (Element) sensorNodes.item(k);
                        final String sensorName = e.getAttribute(ATTR_NAME);
                        final String sensorOutput = e.getAttribute(ATTR_OUTPUT);
                        final String sensorLogic = e.getAttribute(ATTR_OP);
                        final String sensorValue = e.getAttribute(ATTR_VALUE);
                        sensors.add(new EventScript.Sensor(sensorName, sensorOutput, sensorLogic, sensorValue));
                    }
                    events.add(new EventScript.Event(eventName, eventLogic, sensors));
                }
                eventMappings.add(new EventScript.EventMapping(id, priority, programId, partitionId, playlistId, behavior, collision, queueTimeout,
                                                               duration, events));
            }
            return new EventScript(name, eventMappings);
        } catch (ParserConfigurationException e) {
            Log.w(STAG, "parseRawData(): " + e.toString());
        } catch (SAXException e) {
            Log.w(STAG, "parseRawData(): " + e.toString());
        } catch (IOException e) {
            Log.w(STAG, "parseRawData(): " + e.toString());
        }
        // Reached only after a caught exception, giving the same empty result as a null input.
        return new EventScript(null, null);
    }
    
    /**
     * Writes the script to the file at path as indented UTF-8 XML and returns true on success.
     * Returns false without touching the file when either argument is null, and false after
     * logging when opening or writing fails.
     */
    public static boolean save(String path, EventScript eventScript) {
        if (path == null || eventScript == null) return false;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(path);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outStream, "UTF-8");
            // Unlike toString, declares the document standalone.
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, TAG_EVENT_SCRIPT);
            serializer.attribute(null, ATTR_NAME, eventScript.name);
            for (int i = 0; i < eventScript.getEventMappingCount(); i++) {
                EventMapping eventMapping = eventScript.getEventMapping(i);
                serializer.startTag(null, TAG_EVENT_MAPPING);
                serializer.attribute(null, ATTR_ID, eventMapping.idStr);
                serializer.attribute(null, ATTR_PRIORITY, eventMapping.priorityStr);
                serializer.attribute(null, ATTR_PROGRAM_ID, eventMapping.programIDStr);
                serializer.attribute(null, ATTR_PARTITION_ID, eventMapping.partitionIDStr);
                serializer.attribute(null, ATTR_PLAYLIST_ID, eventMapping.playlistIDStr);
                serializer.attribute(null, ATTR_BEHAVIOR, eventMapping.behaviorStr);
                serializer.attribute(null, ATTR_COLLISION, eventMapping.collisionStr);
                serializer.attribute(null, ATTR_QUEUE_TIMEOUT, eventMapping.queueTimeoutStr);
                serializer.attribute(null, ATTR_DURATION, eventMapping.durationStr);
                for (int j = 0; j < eventMapping.getEventCount(); j++) {
                    EventScript.Event event = eventMapping.getEvent(j);
                    serializer.startTag(null, TAG_EVENT);
                    serializer.attribute(null, ATTR_NAME, event.name);
                    serializer.attribute(null, ATTR_LOGIC_CONCAT, event.logicStr);
                    for (int k = 0; k < event.getSensorCount(); k++) {
                        EventScript.Sensor sensor = event.getSensor(k);
                        serializer.startTag(null, TAG_SENSOR);
                        serializer.attribute(null, ATTR_NAME, sensor.name);
                        serializer.attribute(null, ATTR_OUTPUT, sensor.output);
                        serializer.attribute(null, ATTR_OP, sensor.logicStr);
                        serializer.attribute(null, ATTR_VALUE, sensor.value);
                        serializer.endTag(null, TAG_SENSOR);
                    }
                    serializer.endTag(null, TAG_EVENT);
                }
                serializer.endTag(null, TAG_EVENT_MAPPING);
            }
            serializer.endTag(null, TAG_EVENT_SCRIPT);
            serializer.endDocument();
            serializer.flush();
            // The serializer flush pushes buffered XML into the stream before it is flushed and
            // closed.
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            Log.w(STAG, "save(): Fail! " + path + " " + e.getMessage());
            // Closes the stream on failure as well; an error from that close is ignored because
            // false is returned anyway.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * One eventmapping element: identifies what to play and how it is scheduled, plus the events
     * that trigger it.
     */
    public static class EventMapping {
        private final String    TAG             = "EventScript." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        
        public final String     idStr;
        public final String     priorityStr;
        public final String     programIDStr;
        public final String     partitionIDStr;
        public final String     playlistIDStr;
        public final String     behaviorStr;
        public final String     collisionStr;
        public final String     queueTimeoutStr;
        public final String     durationStr;
        private final List<Event> events          = new ArrayList<Event>();
        
        /**
         * Values derived once in the constructor from the raw strings above; they are not
         * recalculated.
         */
        public final Type       type;
        public final Behavior   behavior;
        public final Collision  collision;
        public final int        priority;
        public final long       duration;
        public final long       queueTimeout;
        
        public Event getEvent(int index) {
            return events != null && index >= 0 && index < events.size() ? events.get(index) : null;
        }
        
        public int getEventCount() {
            return events == null ? 0 : events.size();
        }
        
        /**
         * Normalizes every raw attribute and derives the typed values from it. Unparsable numbers
         * become -1 through parseIntStr before scaling, e.g. priority "abc" gives -1 and duration
         * "abc" gives -1000 ms.
         */
        private EventMapping(String id, String priority, String programId, String partitionId, String playlistId, String behavior, String collision,
                             String queueTimeout, String duration, List<Event> events) {
            this.idStr = id != null ? id : "";
            this.priorityStr = priority != null ? priority : "";
            this.priority = parseIntStr(this.priorityStr);
            // Zero-pads the program id to seven digits: "42" gives "0000042", null or empty gives
            // "0000000", and a non-numeric id gives "-000001" from the -1 fallback.
            this.programIDStr = String.format("%07d", parseIntStr(programId != null && programId.isEmpty() == false ? programId : "0"));
            this.partitionIDStr = partitionId != null && partitionId.isEmpty() == false ? partitionId : "";
            this.playlistIDStr = playlistId != null && playlistId.isEmpty() == false ? playlistId : "";
            this.behaviorStr = behavior != null ? behavior : "";
            this.collisionStr = collision != null ? collision : "";
            // A null duration becomes "0", i.e. 0 ms; an empty string is kept and parses to -1.
            this.durationStr = duration != null ? duration : "0";
            this.queueTimeoutStr = queueTimeout != null ? queueTimeout : "";
            // Both partition and playlist empty gives PROGRAM, both set gives PARTITION, and only
            // one of them set gives UNKNOWN.
            this.type = this.partitionIDStr.isEmpty() && this.playlistIDStr.isEmpty() ? Type.PROGRAM : this.partitionIDStr.isEmpty() == false
                && this.playlistIDStr.isEmpty() == false ? Type.PARTITION : Type.UNKNOWN;
            // Exact, case-sensitive match against each behavior's text; anything else, including
            // an empty string, gives UNKNOWN.
            this.behavior = this.behaviorStr.equals(Behavior.REPEAT.value) ? Behavior.REPEAT
                : this.behaviorStr.equals(Behavior.AT_MOST_ONCE.value) ? Behavior.AT_MOST_ONCE
                    : this.behaviorStr.equals(Behavior.EXACTLY_ONCE.value) ? Behavior.EXACTLY_ONCE
                        : this.behaviorStr.equals(Behavior.AT_LEAST_ONCE.value) ? Behavior.AT_LEAST_ONCE
                            : this.behaviorStr.equals(Behavior.EMERGENCY.value) ? Behavior.EMERGENCY : Behavior.UNKNOWN;
            this.collision = this.collisionStr.equals(Collision.IGNORE.value) ? Collision.IGNORE
                : this.collisionStr.equals(Collision.FORCE.value) ? Collision.FORCE
                    : this.collisionStr.equals(Collision.QUEUE.value) ? Collision.QUEUE : Collision.UNKNOWN;
            // Seconds to milliseconds, computed as long: "30" gives 30000.
            this.duration = parseIntStr(this.durationStr) * 1000L;
            // "None" means the queued mapping never times out
            this.queueTimeout = this.queueTimeoutStr.equals("None") ? -1L : parseIntStr(this.queueTimeoutStr) * 1000L;
            if (events != null) this.events.addAll(events);
        }
        
        /**
         * Returns -1 and logs a warning for text that is not a decimal int, including the empty
         * string.
         */
        private int parseIntStr(String str) {
            int value;
            try {
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                Log.w(TAG, e.getMessage());
                value = -1;
            }
            return value;
        }
        
        /**
         * Kind of target the mapping addresses, chosen from which id attributes are present.
         */
        public enum Type {
            PROGRAM,
            PARTITION,
            UNKNOWN,
        }
        
        @Override
        public String toString() {
            // Debug text listing raw attribute strings and each event's own toString.
            String detail = TAG + "{";
            detail += "id=" + idStr;
            detail += ", priority=" + priorityStr;
            detail += ", program_id=" + programIDStr;
            detail += ", partition_id=" + partitionIDStr;
            detail += ", playlist_id=" + playlistIDStr;
            detail += ", behavior=" + behaviorStr;
            detail += ", collision=" + collisionStr;
            detail += ", queue_timeout=" + queueTimeoutStr;
            detail += ", duration=" + durationStr;
            detail += ", {";
            for (Event e : this.events)
                detail += e + " ";
            detail += "}}";
            return detail;
        }
    }
    
    /**
     * One event element: a set of sensor conditions joined by the logic_concat attribute.
     */
    public static class Event {
        private final String    TAG     = "EventScript." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        
        private final List<Sensor> sensors = new ArrayList<Sensor>();
        
        public final String     name;
        public final String     logicStr;
        public final Logic      logic;
        
        public Sensor getSensor(int i) {
            return sensors != null && i >= 0 && i < sensors.size() ? sensors.get(i) : null;
        }
        
        public int getSensorCount() {
            return sensors == null ? 0 : sensors.size();
        }
        
        private Event(String name, String concat, List<Sensor> sensors) {
            this.name = name != null ? name : "";
            this.logicStr = concat != null ? concat : "";
            // Only "and" and "or" are accepted here; other Logic values such as comparison
            // operators give UNKNOWN.
            this.logic = this.logicStr.equals(Logic.AND.value) ? Logic.AND : this.logicStr.equals(Logic.OR.value) ? Logic.OR : Logic.UNKNOWN;
            if (sensors != null) this.sensors.addAll(sensors);
        }
        
        @Override
        public String toString() {
            String detail = TAG + "{";
            detail += "name=" + name;
            detail += ", logic=" + logicStr;
            detail += ", {";
            for (Sensor s : this.sensors) {
                detail += s + " ";
            }
            detail += "}}";
            return detail;
        }
    }
    
    /**
     * One sensor condition: a sensor name, the output read from it, a comparison operator and the
     * value to compare with.
     */
    public static class Sensor {
        private final String    TAG                                 = "EventScript." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        
        /**
         * Optional sign, digits, optional point, then at least one digit: "3.5", "-.5" and "7"
         * match, while "5.", "1e3" and "" do not.
         */
        private static final String NUMBER_REGEX                    = "[-+]?[0-9]*\\.?[0-9]+";
        
        public final String     name;
        public final String     output;
        public final String     logicStr;
        public final Logic      logic;
        public final String     value;
        
        private Sensor(String name, String output, String logic, String value) {
            this.name = name != null ? name : "";
            this.output = output != null ? output : "";
            this.logicStr = logic != null ? logic : "";
            this.value = value != null ? value : "";
            // Only the comparison operators and "sv" are accepted; "and", "or" and any other text
            // give UNKNOWN.
            this.logic = this.logicStr.equals(Logic.GREAT_OR_EQUAL.value) ? Logic.GREAT_OR_EQUAL
                : this.logicStr.equals(Logic.GREAT_THAN.value) ? Logic.GREAT_THAN : this.logicStr.equals(Logic.EQUAL.value) ? Logic.EQUAL : this.logicStr
                    .equals(Logic.NOT_EQUAL.value) ? Logic.NOT_EQUAL : this.logicStr.equals(Logic.LESS_THAN.value) ? Logic.LESS_THAN : this.logicStr
                    .equals(Logic.LESS_OR_EQUAL.value) ? Logic.LESS_OR_EQUAL : this.logicStr.equals(Logic.VALUE.value) ? Logic.VALUE : Logic.UNKNOWN;
        }
        
        @Override
        public String toString() {
            String detail = TAG + "{";
            detail += "name=" + name;
            detail += ", output=" + output;
            detail += ", logic=" + logicStr;
            detail += ", value=" + value;
            detail += "}";
            return detail;
        }
        
        /**
         * Tests the whole value string against NUMBER_REGEX, so surrounding spaces make it fail.
         */
        public boolean isFloatValue() {
            return value.matches(NUMBER_REGEX);
        }
        
        /**
         * Values that fail isFloatValue return 0, so 0 cannot be told apart from a non-numeric
         * value without calling isFloatValue.
         */
        public float getFloatValue() {
            if (isFloatValue()) return Float.parseFloat(value);
            else return 0f;
        }
    }
    
    /**
     * Behavior texts accepted in the behavior attribute; UNKNOWN's empty text means a missing
     * attribute also maps to UNKNOWN.
     */
    public enum Behavior {
        REPEAT("repeat"),
        AT_MOST_ONCE("at_most_once"),
        EXACTLY_ONCE("exactly_once"),
        AT_LEAST_ONCE("at_least_once"),
        EMERGENCY("emergency"),
        UNKNOWN("");
        
        public final String value;
        
        private Behavior(String value) {
            this.value = value;
        }
    }
    
    /**
     * Collision texts accepted in the collision attribute, matched exactly.
     */
    public enum Collision {
        IGNORE("ignore"),
        FORCE("force"),
        QUEUE("queue"),
        UNKNOWN("");
        
        public final String value;
        
        private Collision(String value) {
            this.value = value;
        }
    }
    
    /**
     * Texts for both event joins and sensor operators; Event and Sensor each accept only their own
     * subset.
     */
    public enum Logic {
        AND("and"),
        OR("or"),
        GREAT_OR_EQUAL("ge"),
        GREAT_THAN("gt"),
        EQUAL("eq"),
        NOT_EQUAL("ne"),
        LESS_THAN("lt"),
        LESS_OR_EQUAL("le"),
        VALUE("sv"),
        UNKNOWN("");
        
        public final String value;
        
        private Logic(String value) {
            this.value = value;
        }
    }
}
