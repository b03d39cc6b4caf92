/*
 * Builds and renders the reply to a sensor push, which can hold any number of per-event results.
 * Callers create each Resp through its Builder, collect them with Builder.addResp and call create.
 * create derives the overall error code from how many results were collected and copies them into
 * the new instance, whose list has no public mutator. toString writes a response root with that
 * code and message. Depending on the count, it adds either an eventmapping_id attribute or nested
 * response elements. A serializer IOException yields an empty string.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SensorPushXml extends XmlResponse {

    /**
     * Filled once, from the builder; only the constructor adds to it.
     */
    private final List<Resp> respList = new ArrayList<>();

    private SensorPushXml(final Builder builder) {
        // A null builder leaves the list empty and passes a null error code to the superclass.
        super(builder == null ? null : builder.errorCode);

        if (builder != null) {
            this.respList.addAll(builder.respList);
        }
    }

    /**
     * Indices outside zero to count minus one give null instead of throwing.
     */
    public Resp getResp(final int index) {
        return index >= 0 && index < this.respList.size() ? this.respList.get(index) : null;
    }

    public int getRespCount() {
        return this.respList.size();
    }

    @Override
    public String toString() {
        int i;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "response");
            serializer.attribute(null, "code", this.code);
            serializer.attribute(null, "message", this.message);
            // A single response is written inline, several as nested response elements
            if (this.respList.size() == 1) {
                serializer.attribute(null, "eventmapping_id", this.respList.get(0).eventMappingID);
            } else if (this.respList.size() > 1) {
                for (i = 0; i < this.respList.size(); i++) {
                    serializer.startTag(null, "response");
                    serializer.attribute(null, "code", this.respList.get(i).errorCode.code);
                    serializer.attribute(null, "message", this.respList.get(i).errorCode.message);
                    serializer.attribute(null, "eventmapping_id", this.respList.get(i).eventMappingID);
                    serializer.endTag(null, "response");
                }
            }
            serializer.endTag(null, "response");
            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            return "";
        }

        return writer.getBuffer().toString();
    }

    /**
     * One per-event result: its error code and the event mapping id it refers to.
     */
    public static class Resp {

        public final ErrorCode errorCode;
        public final String eventMappingID;

        private Resp(final Builder builder) {
            // Missing builder values fall back to ErrorCode.UNKNOWN and an empty id, so the id
            // written to XML is never null.
            this.errorCode = builder != null && builder.errorCode != null ? builder.errorCode : ErrorCode.UNKNOWN;
            this.eventMappingID = builder != null && builder.eventMappingID != null ? builder.eventMappingID : "";
        }

        public static class Builder {

            private ErrorCode errorCode;
            private String eventMappingID;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
            }

            public Resp create() {
                return new Resp(this);
            }

            public Builder setErrorCode(final ErrorCode errorCode) {
                this.errorCode = errorCode;
                return this;
            }

            public Builder setEventMappingID(final String eventMappingID) {
                this.eventMappingID = eventMappingID;
                return this;
            }
        }
    }

    public static class Builder {

        private ErrorCode errorCode = null;
        private final List<Resp> respList = new ArrayList<>();

        public static Builder newInstance() {
            return new Builder();
        }

        private Builder() {
        }

        public SensorPushXml create() {
            // The aggregate code is recomputed from the list size on each call: one Resp gives
            // SUCCESS, three give MULTI_RESPONSES, none gives NOTHING_HAPPENED; any earlier value
            // is overwritten.
            this.errorCode = this.respList.size() == 1 ? ErrorCode.SUCCESS : (this.respList.size() > 1 ? ErrorCode.MULTI_RESPONSES : ErrorCode.NOTHING_HAPPENED);
            // The new instance copies the current list, so Resps added later reach only later
            // create calls.
            return new SensorPushXml(this);
        }

        public Builder addResp(final Resp resp) {
            if (resp == null) {
                return this;
            }
            // Resp does not override equals, so this rejects only the very same instance; two
            // Resps built with equal values are both kept.
            if (this.respList.contains(resp)) {
                return this;
            }
            this.respList.add(resp);
            return this;
        }
    }
}
