/*
 * Holds a device configuration snapshot and renders it as an XML response. Values enter only
 * through the nested Builder, whose setters replace a null string with "" and a null status with
 * UNKNOWN; create() then copies them into the immutable public fields. The error code goes to the
 * XmlResponse constructor. toString() writes a "response" root with code and message attributes
 * and one imm_client element, which holds one child element per field.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import imm.cms.info.AtState;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ConfigurationXml extends XmlResponse
{
    // Configuration XML tags
    protected static final String TAG_VERSION       = "version";
    /**
     * Each constant is the element name of one child of imm_client in toString(). The program
     * element has no constant and uses a literal name.
     */
    protected static final String TAG_API_VERSION   = "api_ver";
    protected static final String TAG_ID            = "id";
    protected static final String TAG_NAME          = "name";
    protected static final String TAG_STATUS        = "status";
    protected static final String TAG_SCHEDULE      = "schedule";
    protected static final String TAG_FREE_SPACE    = "free_space";
    protected static final String TAG_SERVER_IP     = "server_ip";
    protected static final String TAG_SERVER_PORT   = "server_port";
    protected static final String TAG_SERVER_STATUS = "server_status";
    protected static final String TAG_MQTT_STATUS   = "mqtt_status";
    protected static final String TAG_IMM_CLIENT    = "imm_client";

    // Variables
    public final String version;
    /**
     * The constructor is private and only Builder.create() calls it. So every String field and
     * clientStatus are non-null here, because their setters replace null. serverStatus and
     * mqttStatus can hold whatever RespTranslator returns when the AtState overloads were used.
     */
    public final String apiVersion;
    public final String id;
    public final String name;
    public final ClientStatus clientStatus;
    public final String schedule;
    public final String program;
    public final String freeSpace;
    public final String serverIp;
    public final String serverPort;
    public final ServerStatus serverStatus;
    public final MqttStatus mqttStatus;

    /**
     * Copies each builder value into the final fields. Later setter calls on the same builder do
     * not change an object that was already created.
     */
    private ConfigurationXml(ErrorCode aErrorCode, Builder aBuilder)
    {
        super(aErrorCode);
        version = aBuilder.version;
        apiVersion = aBuilder.apiVersion;
        id = aBuilder.id;
        name = aBuilder.name;
        clientStatus = aBuilder.clientStatus;
        schedule = aBuilder.schedule;
        program = aBuilder.program;
        freeSpace = aBuilder.freeSpace;
        serverIp = aBuilder.serverIp;
        serverPort = aBuilder.serverPort;
        serverStatus = aBuilder.serverStatus;
        mqttStatus = aBuilder.mqttStatus;
    }

    @Override
    public String toString()
    {
        // A new serializer and writer are made on each call, so toString() can be called any
        // number of times. The child elements come out in the fixed order of the calls below.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try
        {
            xmlSerializer.setOutput(sw);
            xmlSerializer.startDocument("utf-8", null);
            // The standard xmlpull indent-output feature makes the serializer break lines and
            // indent nested elements.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag(null, "response");
            // code and message are inherited from XmlResponse and become attributes of the root
            // element, ahead of any child content.
            xmlSerializer.attribute(null, "code", code);
            xmlSerializer.attribute(null, "message", message);
            xmlSerializer.startTag(null, TAG_IMM_CLIENT);
            xmlSerializer.startTag(null, TAG_VERSION).text(version).endTag(null, TAG_VERSION);
            xmlSerializer.startTag(null, TAG_API_VERSION).text(apiVersion).endTag(null, TAG_API_VERSION);
            xmlSerializer.startTag(null, TAG_ID).text(id).endTag(null, TAG_ID);
            xmlSerializer.startTag(null, TAG_NAME).text(name).endTag(null, TAG_NAME);
            // Enum statuses are written by their value field, not their name. toString() reads
            // that field directly, so it depends on clientStatus being non-null.
            xmlSerializer.startTag(null, TAG_STATUS).text(clientStatus.value).endTag(null, TAG_STATUS);
            xmlSerializer.startTag(null, TAG_SCHEDULE).text(schedule).endTag(null, TAG_SCHEDULE);
            xmlSerializer.startTag(null, "program").text(program).endTag(null, "program");
            xmlSerializer.startTag(null, TAG_FREE_SPACE).text(freeSpace).endTag(null, TAG_FREE_SPACE);
            xmlSerializer.startTag(null, TAG_SERVER_IP).text(serverIp).endTag(null, TAG_SERVER_IP);
            xmlSerializer.startTag(null, TAG_SERVER_PORT).text(serverPort).endTag(null, TAG_SERVER_PORT);
            xmlSerializer.startTag(null, TAG_SERVER_STATUS).text(serverStatus.value).endTag(null, TAG_SERVER_STATUS);
            xmlSerializer.startTag(null, TAG_MQTT_STATUS).text(mqttStatus.value).endTag(null, TAG_MQTT_STATUS);
            xmlSerializer.endTag(null, TAG_IMM_CLIENT);
            xmlSerializer.endTag(null, "response");
            xmlSerializer.endDocument();
            // flush() pushes any buffered output into the StringWriter. Without it, the buffer
            // read below could be incomplete.
            xmlSerializer.flush();
        } catch (IOException ignored)
        {
            // On a write failure the caller gets an empty string, never a partly written document.
            return "";
        }
        return sw.getBuffer().toString();
    }

    /**
     * Used as newInstance(), then chained setters, then create(). Fields not set keep the defaults
     * below, and each create() call gives a separate snapshot.
     */
    public static class Builder
    {
        /**
         * Kept apart from the data fields because create() passes it on to the XmlResponse
         * constructor.
         */
        private ErrorCode errorCode = ErrorCode.UNKNOWN;
        private String version = "";
        private String apiVersion = "";
        private String id = "";
        private String name = "";
        private ClientStatus clientStatus = ClientStatus.UNKNOWN;
        private String schedule = "";
        private String program = "";
        private String freeSpace = "";
        private String serverIp = "";
        private String serverPort = "";
        private ServerStatus serverStatus = ServerStatus.UNKNOWN;
        private MqttStatus mqttStatus = MqttStatus.UNKNOWN;

        public static Builder newInstance()
        {
            return new Builder();
        }

        private Builder()
        {
        }

        public ConfigurationXml create()
        {
            return new ConfigurationXml(errorCode, this);
        }

        public Builder setErrorCode(ErrorCode aErrorCode)
        {
            // Replaces null with UNKNOWN, so the superclass always gets a non-null code.
            errorCode = (aErrorCode == null ? ErrorCode.UNKNOWN : aErrorCode);
            return this;
        }

        public Builder setVersion(String aVersion)
        {
            // A null becomes "", so toString() writes an empty element instead of failing on null
            // text. The other String setters below follow the same rule.
            version = (aVersion == null ? "" : aVersion);
            return this;
        }

        public Builder setApiVersion(String aApiVersion)
        {
            apiVersion = (aApiVersion == null ? "" : aApiVersion);
            return this;
        }

        public Builder setId(String aId)
        {
            id = (aId == null ? "" : aId);
            return this;
        }

        public Builder setName(String aName)
        {
            name = (aName == null ? "" : aName);
            return this;
        }

        public Builder setClientStatus(ClientStatus aClientStatus)
        {
            clientStatus = (aClientStatus == null ? ClientStatus.UNKNOWN : aClientStatus);
            return this;
        }

        public Builder setSchedule(String aSchedule)
        {
            schedule = (aSchedule == null ? "" : aSchedule);
            return this;
        }

        public Builder setProgram(String aProgram)
        {
            program = (aProgram == null ? "" : aProgram);
            return this;
        }

        public Builder setFreeSpace(String aFreeSpace)
        {
            freeSpace = (aFreeSpace == null ? "" : aFreeSpace);
            return this;
        }

        public Builder setServerIp(String aServerIp)
        {
            serverIp = (aServerIp == null ? "" : aServerIp);
            return this;
        }

        public Builder setServerPort(String aServerPort)
        {
            serverPort = (aServerPort == null ? "" : aServerPort);
            return this;
        }

        /**
         * Converts an AtState.Server through RespTranslator and stores the result as it comes
         * back. Unlike the ServerStatus overload, it does not replace a null with UNKNOWN.
         */
        public Builder setServerStatus(AtState.Server aServerStatus)
        {
            serverStatus = RespTranslator.getServerStatus(aServerStatus);
            return this;
        }

        public Builder setServerStatus(ServerStatus aServerStatus)
        {
            serverStatus = (aServerStatus == null ? ServerStatus.UNKNOWN : aServerStatus);
            return this;
        }

        /**
         * Converts an AtState.MQTT through RespTranslator, with the same difference from the
         * MqttStatus overload as the server setter above.
         */
        public Builder setMqttStatus(AtState.MQTT aMqttStatus)
        {
            mqttStatus = RespTranslator.getMqttStatus(aMqttStatus);
            return this;
        }

        public Builder setMqttStatus(MqttStatus aMqttStatus)
        {
            mqttStatus = (aMqttStatus == null ? MqttStatus.UNKNOWN : aMqttStatus);
            return this;
        }
    }
}
