/*
 * Renders a response that may carry a schedule as indented UTF-8 XML text. The static factory is
 * the only way to build one, since the constructor is private; it pairs an error code, handed to
 * the superclass, with a schedule that may be null. toString writes a response element with the
 * superclass code and message. When a schedule is present it then nests schedule, program,
 * partition, playlist and media elements in that order, walking each level by count and index. An
 * IOException from the serializer yields an empty string instead of partial XML.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ScheduleXml extends XmlResponse {

    protected static final String TAG_SCHEDULE = "schedule";
    protected static final String ATTR_ACTIVATION_TIME = "activation_time";
    protected static final String ATTR_CREATION_TIME = "creation_time";
    protected static final String ATTR_TABLE_NAME = "table_name";
    protected static final String ATTR_TABLE_CELL = "table_cell";
    protected static final String ATTR_TABLE_DURATION = "table_duration";

    /**
     * May be null; hasSchedule tests it, and toString then emits a response with no schedule
     * element.
     */
    public final Schedule schedule;

    public static ScheduleXml newScheduleXml(ErrorCode errorCode, Schedule schedule) {
        return new ScheduleXml(errorCode, schedule);
    }

    private ScheduleXml(ErrorCode errorCode, Schedule schedule) {
        super(errorCode);
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        int j, k;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "response");
            serializer.attribute(null, "code", this.code);
            serializer.attribute(null, "message", this.message);

            // Without a schedule the document is closed and returned here, so the code below can
            // read schedule fields directly.
            if (!this.hasSchedule()) {
                serializer.endTag(null, "response");
                serializer.endDocument();
                serializer.flush();
                return writer.getBuffer().toString();
            }
            serializer.startTag(null, TAG_SCHEDULE);
            serializer.attribute(null, "name", this.schedule.name);
            serializer.attribute(null, ATTR_ACTIVATION_TIME, this.schedule.activationTime);
            serializer.attribute(null, ATTR_CREATION_TIME, this.schedule.creationTime);

            // Programs, partitions, playlists and media are each visited by index from zero up to
            // their count, so output order follows the getters' indices; a level whose count is
            // zero yields an empty element.
            for (int i = 0; this.schedule != null && i < this.schedule.getProgramCount(); i++) {
                final Program program = this.schedule.getProgram(i);

                serializer.startTag(null, "program");
                serializer.attribute(null, "id", program.id);
                serializer.attribute(null, "name", program.name);
                // Positions are written in their toString form, here and for partitions.
                serializer.attribute(null, "position", program.position.toString());
                for (j = 0; j < program.getPartitionCount(); j++) {
                    final Partition partition = program.getPartition(j);

                    serializer.startTag(null, "partition");
                    serializer.attribute(null, "id", partition.id);
                    serializer.attribute(null, "name", partition.name);
                    serializer.attribute(null, "type", partition.type);
                    // A table partition with cellCount 4 and duration 30 gets text, text_color and
                    // text_size, then table_name, table_cell="4" and table_duration="30"; a label
                    // partition gets only the three text attributes.
                    if (partition.isLabel() || partition.isTable()) {
                        serializer.attribute(null, "text", partition.text);
                        serializer.attribute(null, "text_color", partition.textColor);
                        serializer.attribute(null, "text_size", partition.textSize);
                    }
                    if (partition.isTable()) {
                        serializer.attribute(null, ATTR_TABLE_NAME, partition.table.name);
                        serializer.attribute(null, ATTR_TABLE_CELL, String.valueOf(partition.table.cellCount));
                        serializer.attribute(null, ATTR_TABLE_DURATION, String.valueOf(partition.table.duration));
                    }
                    // major and default_playlist_id are optional and are written only when their
                    // checks pass.
                    if (partition.isMajor()) {
                        serializer.attribute(null, "major", partition.major);
                    }
                    if (partition.hasDefaultPlaylistID()) {
                        serializer.attribute(null, "default_playlist_id", partition.defaultPlaylistID);
                    }
                    // Every partition attribute, position included, has to be written before the
                    // first playlist tag opens, because an XmlSerializer accepts attributes only
                    // directly after startTag.
                    serializer.attribute(null, "position", partition.position.toString());
                    for (k = 0; k < partition.getPlaylistCount(); k++) {
                        final Playlist playlist = partition.getPlaylist(k);
                        int l;

                        serializer.startTag(null, "playlist");
                        serializer.attribute(null, "id", playlist.id);
                        serializer.attribute(null, "name", playlist.name);
                        for (l = 0; l < playlist.getMediaCount(); l++) {
                            final Media media = playlist.getMedia(l);

                            serializer.startTag(null, "media");
                            serializer.attribute(null, "id", media.id);
                            serializer.attribute(null, "name", media.name);
                            serializer.attribute(null, "type", media.type);
                            serializer.attribute(null, "content", media.content);
                            serializer.endTag(null, "media");
                        }
                        serializer.endTag(null, "playlist");
                    }
                    serializer.endTag(null, "partition");
                }
                serializer.endTag(null, "program");
            }
            // Closing tags mirror the opening order, so the document stays balanced before
            // endDocument.
            serializer.endTag(null, TAG_SCHEDULE);

            serializer.endTag(null, "response");
            serializer.endDocument();
            // flush pushes any buffered output into the StringWriter before its buffer is read.
            serializer.flush();
        } catch (IOException e) {
            // On a serializer IOException the caller gets an empty string rather than a truncated
            // document.
            return "";
        }

        return writer.getBuffer().toString();
    }

    /**
     * True when a schedule was supplied; toString uses it to decide whether any schedule markup is
     * written.
     */
    public boolean hasSchedule() {
        return this.schedule != null;
    }
}
