/*
 * Describes a relay server setup read from an XML string: on/off, mode, name, address, ports,
 * HTTPS flag and CDN host, all kept as strings. parseRawData walks the parsed document tag by tag
 * and feeds each value it finds into a Builder. The Builder's setters turn null into "", so every
 * field of a built RelaySetup is non-null. The query methods then test "1"-valued flags, join host
 * and port, parse ports to ints and pass candidate addresses to PatternUtil for validation.
 */
package imm.cms.info.cmd;

import android.util.Log;

import imm.utils.data.PatternUtil;
import imm.utils.data.XmlHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RelaySetup {

    public static final String STAG = RelaySetup.class.getSimpleName();

    public final String use;
    public final String mode;
    public final String name;
    public final String ip;
    public final String port;
    public final String mqttPort;
    public final String https;
    public final String cdnHost;

    /**
     * Builder fields start as "", so a tag missing from the XML leaves an empty string rather than
     * null; the equals calls in the flag methods rely on this.
     */
    public static class Builder {
        private String use = "";
        private String mode = "";
        private String name = "";
        private String ip = "";
        private String port = "";
        private String mqttPort = "";
        private String https = "";
        private String cdnHost = "";

        public static Builder newInstance() {
            return new Builder();
        }

        private Builder() {
        }

        public RelaySetup create() {
            return new RelaySetup(this);
        }

        public Builder setUse(String use) {
            this.use = (use == null) ? "" : use;
            return this;
        }

        public Builder setMode(String mode) {
            this.mode = (mode == null) ? "" : mode;
            return this;
        }

        public Builder setName(String name) {
            this.name = (name == null) ? "" : name;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = (ip == null) ? "" : ip;
            return this;
        }

        public Builder setPort(String port) {
            this.port = (port == null) ? "" : port;
            return this;
        }

        public Builder setMqttPort(String mqttPort) {
            this.mqttPort = (mqttPort == null) ? "" : mqttPort;
            return this;
        }

        public Builder setHttps(String https) {
            this.https = (https == null) ? "" : https;
            return this;
        }

        public Builder setCdnHost(String cdnHost) {
            this.cdnHost = (cdnHost == null) ? "" : cdnHost;
            return this;
        }
    }

    public static RelaySetup parseRawData(String raw) {
        Builder builder;
        // A null input yields a setup with every field empty, the same result as XML that has none
        // of the tags.
        if (raw == null) {
            builder = Builder.newInstance();
            return builder.create();
        }

        final String TAG_RS = "use_rs";
        final String TAG_RS_MODE = "rsmode";
        final String TAG_RS_NAME = "rsname";
        final String TAG_RS_IP = "rsip";
        final String TAG_RS_PORT = "rsport";
        final String TAG_RS_MQTT_PORT = "rsmqttport";
        final String TAG_RS_HTTPS = "rshttps";
        final String TAG_RS_CDN = "rscdn";

        builder = Builder.newInstance();
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            StringReader sr = new StringReader(raw);
            InputSource is = new InputSource(sr);
            // A malformed string throws here, before any setter runs, so the catch blocks below
            // end with an all-empty setup instead of passing the exception on.
            Document doc = db.parse(is);
            
            // Each tag is looked up on its own. When getFirstNode returns null the field keeps its
            // empty default; otherwise the element's whole text content is used as it stands,
            // without trimming.
            Element node = XmlHandler.getFirstNode(doc, TAG_RS);
            if (node != null) {
                builder.setUse(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_MODE);
            if (node != null) {
                builder.setMode(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_NAME);
            if (node != null) {
                builder.setName(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_IP);
            if (node != null) {
                builder.setIp(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_PORT);
            if (node != null) {
                builder.setPort(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_MQTT_PORT);
            if (node != null) {
                builder.setMqttPort(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_HTTPS);
            if (node != null) {
                builder.setHttps(node.getTextContent());
            }
            node = XmlHandler.getFirstNode(doc, TAG_RS_CDN);
            if (node != null) {
                builder.setCdnHost(node.getTextContent());
            }
        } catch (ParserConfigurationException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (SAXException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (IOException e) {
            Log.w(STAG, "parseRawData(): " + e);
        }
        
        return builder.create();
    }

    private RelaySetup(Builder builder) {
        this.use = builder.use;
        this.mode = builder.mode;
        this.name = builder.name;
        this.ip = builder.ip;
        this.port = builder.port;
        this.mqttPort = builder.mqttPort;
        this.https = builder.https;
        this.cdnHost = builder.cdnHost;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getSimpleName())
                .append("{use=")
                .append(this.use)
                .append(", mode=")
                .append(this.mode)
                .append(", name=")
                .append(this.name)
                .append(", scheme=")
                .append(this.getScheme())
                .append(", ip=")
                .append(this.ip)
                .append(", port=")
                .append(this.port)
                .append("/")
                .append(this.mqttPort)
                .append(", cdn=")
                .append(this.cdnHost)
                .append("}");
        return buf.toString();
    }
    
    public String getScheme() {
        return this.isHttps() ? "https://" : "http://";
    }
    
    public String getAddress() {
        return this.ip + ":" + this.port;
    }
    
    /**
     * Any text Integer.parseInt rejects, including the empty default, gives -1, so callers must
     * treat a negative value as missing.
     */
    public int getPortAsInt() {
        try {
            return Integer.parseInt(this.port);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    public int getMqttPortAsInt() {
        try {
            return Integer.parseInt(this.mqttPort);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * The CDN host is paired with the main port, not the MQTT port: cdnHost "cdn1" with port "443"
     * gives "cdn1:443", or "" when isValidCdn fails.
     */
    public String getCdnAddress() {
        if (this.isValidCdn()) {
            return this.cdnHost + ":" + this.port;
        } else {
            return "";
        }
    }
    
    /**
     * These flags count as set only for the exact string "1"; "true", " 1" and "" are all false.
     */
    public boolean isRedirect() {
        return this.mode.equals("1");
    }
    
    public boolean isEnable() {
        return this.use.equals("1");
    }
    
    public boolean isHttps() {
        return this.https.equals("1");
    }

    public boolean isValidAddress() {
        if (this.isValidIP() && this.isValidPort()) {
            return true;
        } else {
            return PatternUtil.isValidUrl(this.getScheme() + this.getAddress());
        }
    }

    public boolean isValidIP() {
        return PatternUtil.isValidIP(this.ip);
    }

    public boolean isValidPort() {
        return PatternUtil.isValidPort(this.port);
    }

    public boolean isValidMqttPort() {
        return PatternUtil.isValidPort(this.mqttPort);
    }
    
    public boolean isValidCdn() {
        return (!this.cdnHost.isEmpty() && PatternUtil.isValidUrl(this.getScheme() + this.cdnHost + ":" + this.port));
    }

}
