/*
 * Turns a ProcessRank.Items list into an indented XML response string. create() wraps the list and
 * substitutes an empty one for null. toString() writes a fixed
 * root/Response/GetProcessesResponse/Processes chain with one Process element per item, holding
 * its name, its memory in bytes and its CPU load as a bare number. The two normalize helpers
 * convert each item's text fields before they are written.
 */
package imm.cms.info;

import android.util.Xml;

import imm.utils.data.ProcessRank;

import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class DeviceProcess {

    private static final String XML_ENCODING = "utf-8";
    private static final String ATTR_SOURCE = "Source";
    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_FILENAME = "Filename";
    private static final String ATTR_WORKING_SET = "WorkingSet";
    private static final String ATTR_CPU_LOAD = "CpuLoad";
    private static final String TAG_ROOT = "root";
    private static final String TAG_RESPONSE = "Response";
    private static final String TAG_GET_PROCESSES_RESPONSE = "GetProcessesResponse";
    private static final String TAG_PROCESSES = "Processes";
    private static final String TAG_PROCESS = "Process";

    private static final String VAL_AIS_WATCHER = "AisWatcher";
    private static final String VAL_GET_PROCESSES = "GetProcesses";

    /**
     * Matched against the whole string, so "45%" yields "45" while "45", "4.5%" or " 45%" do not
     * match.
     */
    private static final Pattern PAT_CPU = Pattern.compile("(\\d+)%");
    /**
     * Digits followed by exactly one unit letter, K or M; a bare number such as "512" does not
     * match.
     */
    private static final Pattern PAT_WORKING_SET = Pattern.compile("(\\d+)(K|M)");

    private final ProcessRank.Items items;

    private DeviceProcess(ProcessRank.Items items) { this.items = items; }

    public static DeviceProcess create(ProcessRank.Items items) {
        return new DeviceProcess((items != null) ? items :
                ProcessRank.Items.Builder.newInstance().create());
    }

    /**
     * Strips the percent sign; null or a non-matching value becomes "0", so CpuLoad is always a
     * plain integer string.
     */
    private String normalizeCPU(String cpu) {
        if (cpu == null) {
            return "0";
        }

        Matcher matcher = PAT_CPU.matcher(cpu);

        if (!matcher.matches()) {
            return "0";
        }

        return matcher.group(1);
    }

    /**
     * Converts to bytes: "12K" gives 12 * 1024 = 12288 and "3M" gives 3 * 1024 * 1024 = 3145728;
     * null or non-matching text gives "0".
     */
    private String normalizeWorkingSet(String ws) {
        if (ws == null) {
            return "0";
        }

        Matcher matcher = PAT_WORKING_SET.matcher(ws);

        if (!matcher.matches()) {
            return "0";
        }

        if (ws.endsWith("K")) {
            return String.valueOf(Long.parseLong(matcher.group(1)) * 1024);

        } else if (ws.endsWith("M")) {
            return String.valueOf(Long.parseLong(matcher.group(1)) * 1024 * 1024);

        } else {
            return matcher.group(1);
        }
    }

    @Override
    public String toString() {
        // Tags are closed in the reverse of the order they were opened, so changing one start tag
        // means changing its end tag too.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument(XML_ENCODING, null);
            // Indentation is switched on after startDocument and before the first tag, so it
            // applies to the whole element tree.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, TAG_ROOT);
            serializer.startTag(null, TAG_RESPONSE);
            serializer.attribute(null, ATTR_SOURCE, VAL_AIS_WATCHER);
            serializer.attribute(null, ATTR_TYPE, VAL_GET_PROCESSES);
            serializer.startTag(null, TAG_GET_PROCESSES_RESPONSE);
            serializer.startTag(null, TAG_PROCESSES);

            // Items are written in the order getItems() returns them; an empty list yields an
            // empty Processes element.
            for (ProcessRank.Item item : items.getItems()) {
                serializer.startTag(null, TAG_PROCESS);
                serializer.attribute(null, ATTR_FILENAME, item.name);
                serializer.attribute(null, ATTR_WORKING_SET, normalizeWorkingSet(item.rss));
                serializer.attribute(null, ATTR_CPU_LOAD, normalizeCPU(item.cpu));
                serializer.endTag(null, TAG_PROCESS);
            }

            serializer.endTag(null, TAG_PROCESSES);
            serializer.endTag(null, TAG_GET_PROCESSES_RESPONSE);
            serializer.endTag(null, TAG_RESPONSE);
            serializer.endTag(null, TAG_ROOT);
            serializer.endDocument();
            // Pushes buffered output into the StringWriter before its buffer is read.
            serializer.flush();

            return writer.getBuffer().toString();

        } catch (IOException e) {
            return "";
        }
    }
}
