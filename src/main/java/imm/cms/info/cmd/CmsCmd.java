/*
 * Turns an XML command reply into an immutable command object and answers questions about its
 * state. parseRawData reads the text with a DOM parser and finds a "root" element. It looks up
 * each known tag under that element and passes the tag's text to the matching Builder setter.
 * create() then copies every builder field into the final fields through the private constructor.
 * Most optional settings are paired with a has... flag that records whether their tag was present.
 * The value itself falls back to an empty string, zero, false, or a default object from the same
 * factories, so a missing tag and an empty one can be told apart.
 */
package imm.cms.info.cmd;

import android.util.Log;

import imm.utils.data.XmlHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CmsCmd
{
    /**
     * Static log tag for code that has no instance, namely the Builder setters and parseRawData.
     */
    public static final String STAG = "CmsCmd";
    
    /**
     * Per-instance tag made of the simple class name, "@" and the identity hash in hex; used by
     * toString.
     */
    private final String  TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    
    public final String cmd;
    public final String clientID;
    /**
     * True only when setToken received a non-null value; token itself is "" in that case, so
     * callers need this flag to tell a missing tag from an empty one.
     */
    public final boolean hasToken;
    public final String token;
    public final String state;
    public final boolean hasAbortDispatching;
    public final String  abortDispatching;
    public final boolean hasEdition;
    public final String  edition;
    public final boolean hasPolling;
    public final String  polling;
    public final boolean hasDeviceOff;
    public final DeviceSwitch deviceOff;
    public final boolean hasDeviceOn;
    public final DeviceSwitch deviceOn;
    public final boolean hasUploadPlayLog;
    public final LogSwitch uploadPlayLog;
    public final boolean hasUploadTouchLog;
    public final LogSwitch uploadTouchLog;
    public final boolean hasKioskSetup;
    public final KioskSetup kioskSetup;
    public final boolean hasRelaySetup;
    public final RelaySetup relaySetup;
    public final boolean hasEventScript;
    public final EventScript eventScript;
    public final boolean hasResumeScheduleTimeout;
    /**
     * Held in milliseconds; setResumeScheduleTimeout converts the seconds given in the "idle" tag.
     */
    public final long    resumeScheduleTimeout;
    /**
     * Set when a system_info tag was present; the four resp... flags below come from separate
     * fields of its pipe-separated text.
     */
    public final boolean hasRespSystemInfo;
    public final boolean respPlatformInfo;
    public final boolean respNetworkInterfaces;
    public final boolean respProcesses;
    public final boolean respHardwareSensors;
    public final boolean           hasVolume;
    /**
     * Parsed as-is with no range check; 0 when absent or not a valid integer.
     */
    public final int               volume;
    
    /**
     * Mutable staging area for CmsCmd, starting from defaults that describe an empty command.
     * Setters turn null input into the default value plus a false has-flag, and return this so
     * calls can be chained.
     */
    public static class Builder
    {
        private String  cmd                   = "";
        private String  clientID              = "";
        private boolean hasToken              = false;
        private String  token                 = "";
        private String  state                 = "";
        private boolean hasAbortDispatching   = false;
        private String  abortDispatching      = "";
        private boolean hasEdition            = false;
        private String  edition               = "";
        private boolean hasPolling            = false;
        private String  polling               = "";
        private boolean hasDeviceOff          = false;
        /**
         * Default is a disabled OFF switch with no times, which is the same object
         * setDeviceOff(null, ...) produces.
         */
        private DeviceSwitch deviceOff        = DeviceSwitch.parseRawData(DeviceSwitch.Type.OFF, false, null);
        private boolean hasDeviceOn           = false;
        private DeviceSwitch deviceOn         = DeviceSwitch.parseRawData(DeviceSwitch.Type.ON, false, null);
        private boolean hasUploadPlayLog      = false;
        private LogSwitch uploadPlayLog       = LogSwitch.parseRawData(LogSwitch.Type.PLAY, false, null);
        private boolean hasUploadTouchLog     = false;
        private LogSwitch uploadTouchLog      = LogSwitch.parseRawData(LogSwitch.Type.TOUCH, false, null);
        private boolean hasKioskSetup         = false;
        private KioskSetup kioskSetup         = KioskSetup.Builder.newInstance().create();
        private boolean hasRelaySetup         = false;
        private RelaySetup relaySetup         = RelaySetup.parseRawData(null);
        private boolean hasEventScript        = false;
        private EventScript eventScript       = EventScript.parseRawData(null);
        private boolean hasResumeScheduleTimeout = false;
        private long    resumeScheduleTimeout = 0L;
        private boolean hasRespSystemInfo     = false;
        private boolean respPlatformInfo           = false;
        private boolean respNetworkInterfaces      = false;
        private boolean respProcesses              = false;
        private boolean respHardwareSensors        = false;
        private boolean hasVolume             = false;
        private int     volume                = 0;
        
        public static Builder newInstance() {
            return new Builder();
        }
        /**
         * Private, so instances come only from newInstance().
         */
        private Builder() {}
        
        /**
         * Can be called more than once; each call snapshots the current fields, and sub-objects
         * such as deviceOff are shared by reference between the commands it builds.
         */
        public CmsCmd create() {
            return new CmsCmd(this);
        }
        
        /**
         * cmd, clientID and state have no presence flag; isValid treats an empty value as missing.
         */
        public Builder setCmd(String data) {
            cmd = (data == null ? "" : data);
            return this;
        }
        
        public Builder setClientID(String data) {
            clientID = (data == null ? "" : data);
            return this;
        }
        
        public Builder setToken(String data) {
            hasToken = (data != null);
            token = (data == null ? "" : data);
            return this;
        }
        
        public Builder setState(String data) {
            state = (data == null ? "" : data);
            return this;
        }
        
        public Builder setAbortDispatching(String data) {
            hasAbortDispatching = (data != null);
            abortDispatching = (data == null ? "" : data);
            return this;
        }
        
        public Builder setEdition(String data) {
            hasEdition = (data != null);
            edition = (data == null ? "" : data);
            return this;
        }
        
        public Builder setPolling(String data) {
            hasPolling = (data != null);
            polling = (data == null ? "" : data);
            return this;
        }
        
        /**
         * Presence of the flag decides hasDeviceOff, but the switch is enabled only when the flag
         * is exactly "1" (no trimming, case-sensitive), so "true" or " 1" gives a present but
         * disabled switch. dp is the pipe-separated weekly time list handed to
         * DeviceSwitch.parseRawData, and it is ignored when flag is null.
         */
        public Builder setDeviceOff(String flag, String dp) {
            hasDeviceOff = (flag != null);
            deviceOff = (hasDeviceOff)
                    ? DeviceSwitch.parseRawData(DeviceSwitch.Type.OFF, (flag != null && flag.equals("1")), dp)
                    : DeviceSwitch.parseRawData(DeviceSwitch.Type.OFF, false, null);
            return this;
        }
        
        public Builder setDeviceOn(String flag, String dp) {
            hasDeviceOn = (flag != null);
            deviceOn = (hasDeviceOn)
                    ? DeviceSwitch.parseRawData(DeviceSwitch.Type.ON, (flag != null && flag.equals("1")), dp)
                    : DeviceSwitch.parseRawData(DeviceSwitch.Type.ON, false, null);
            return this;
        }
        
        /**
         * Same pattern as setDeviceOff, using LogSwitch of type PLAY; dp carries the upload times.
         */
        public Builder setUploadPlayLog(String flag, String dp) {
            hasUploadPlayLog = (flag != null);
            uploadPlayLog = (hasUploadPlayLog)
                    ? LogSwitch.parseRawData(LogSwitch.Type.PLAY, (flag != null && flag.equals("1")), dp)
                    : LogSwitch.parseRawData(LogSwitch.Type.PLAY, false, null);
            return this;
        }
        
        /**
         * Same pattern as setUploadPlayLog, using LogSwitch of type TOUCH.
         */
        public Builder setUploadTouchLog(String flag, String dp) {
            hasUploadTouchLog = (flag != null);
            uploadTouchLog = (hasUploadTouchLog)
                    ? LogSwitch.parseRawData(LogSwitch.Type.TOUCH, (flag != null && flag.equals("1")), dp)
                    : LogSwitch.parseRawData(LogSwitch.Type.TOUCH, false, null);
            return this;
        }
        
        /**
         * A null setup clears the flag and replaces any earlier value with a fresh default
         * KioskSetup.
         */
        public Builder set(KioskSetup setup) {
            hasKioskSetup = (setup != null);
            kioskSetup = (!hasKioskSetup)
                    ? KioskSetup.Builder.newInstance().create()
                    : setup;
            return this;
        }
        
        /**
         * Null resets to RelaySetup.parseRawData(null) and clears hasRelaySetup.
         */
        public Builder setRelaySetup(RelaySetup setup) {
            hasRelaySetup = (setup != null);
            relaySetup = (!hasRelaySetup)
                    ? RelaySetup.parseRawData(null)
                    : setup;
            return this;
        }
        
        /**
         * Null resets to EventScript.parseRawData(null) and clears hasEventScript.
         */
        public Builder setEventScript(EventScript data) {
            hasEventScript = (data != null);
            eventScript = (!hasEventScript)
                    ? EventScript.parseRawData(null)
                    : data;
            return this;
        }
        
        /**
         * Input is in seconds and is stored in milliseconds, e.g. "30" gives 30000. Zero or
         * negative values give 0. Text that Long.parseLong rejects, such as "abc" or " 30", is
         * logged and gives 0 while hasResumeScheduleTimeout stays true.
         */
        public Builder setResumeScheduleTimeout(String data) {
            hasResumeScheduleTimeout = (data != null);
            if (hasResumeScheduleTimeout) {
                try {
                    long value = Long.parseLong(data);
                    resumeScheduleTimeout = ((value <= 0) ? 0 : (value *1000L));
                } catch (NumberFormatException e) {
                    Log.w(STAG, "setResumeScheduleTimeout(): " + e);
                    resumeScheduleTimeout = 0L;
                }
            } else {
                resumeScheduleTimeout = 0L;
            }
            return this;
        }
        
        /**
         * The split regex escapes the bar so it splits on a literal "|". Fewer than five fields
         * makes all four flags false. Field index 3 is never read. For example, "1|0|1|0|1" sets
         * platform, processes and sensors but not network. String.split drops trailing empty
         * fields, so "1|1|1|1|" yields four fields and all flags false.
         */
        public Builder setRespSystemInfo(String data) {
            hasRespSystemInfo = (data != null);
            if (hasRespSystemInfo) {
                String[] args = data.split("\\|");
                respPlatformInfo = (args.length >=5 && args[0].equals("1"));
                respNetworkInterfaces = (args.length >=5 && args[1].equals("1"));
                respProcesses = (args.length >=5 && args[2].equals("1"));
                respHardwareSensors = (args.length >=5 && args[4].equals("1"));
            } else {
                respPlatformInfo = false;
                respNetworkInterfaces = false;
                respProcesses = false;
                respHardwareSensors = false;
            }
            return this;
        }
        
        /**
         * A non-numeric value is logged and stored as 0, while hasVolume stays true because the
         * tag was present.
         */
        public Builder setVolume(String data) {
            hasVolume = (data != null);
            if (hasVolume) {
                try {
                    volume = Integer.parseInt(data);
                } catch (NumberFormatException e) {
                    Log.w(STAG, "setVolume(): Invalid volume! " + data);
                    volume = 0;
                }
            } else {
                volume = 0;
            }
            return this;
        }
    }
    /**
     * Null input gives an all-default command. If no root element is found, the defaults are
     * returned after a warning. For each tag the setter runs only when the tag exists, so absent
     * tags keep the builder defaults and false has-flags.
     */
    public static CmsCmd parseRawData(String rawData) {
        if (rawData == null) {
            return Builder.newInstance().create();
        }
        
        Builder builder = Builder.newInstance();
        try {
            // A fresh factory and parser are created with default settings on every call; a
            // malformed document throws from parse below, before any setter has run.
            DocumentBuilder builder2 = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            StringReader stringReader = new StringReader(rawData);
            InputSource is = new InputSource(stringReader);
            Document doc = builder2.parse(is);
            // All further lookups are made relative to this element.
            Element root = XmlHandler.getFirstNode(doc, "root");
            if (root == null) {
                Log.w(STAG, "parseRawData(): Can't find root tag!");
                return builder.create();
            }
            Element foo;
            foo = XmlHandler.getFirstNode(root, "cmd");                         if (foo != null) builder.setCmd(foo.getTextContent());
            // The client ID is taken from the "dpmac" tag.
            foo = XmlHandler.getFirstNode(root, "dpmac");                       if (foo != null) builder.setClientID(foo.getTextContent());
            foo = XmlHandler.getFirstNode(root, "token");                       if (foo != null) builder.setToken(foo.getTextContent());
            foo = XmlHandler.getFirstNode(root, "state");                       if (foo != null) builder.setState(foo.getTextContent());
            foo = XmlHandler.getFirstNode(root, "abort_dispatching");           if (foo != null) builder.setAbortDispatching(foo.getTextContent());
            foo = XmlHandler.getFirstNode(root, "edition");                     if (foo != null) builder.setEdition(foo.getTextContent());
            foo = XmlHandler.getFirstNode(root, "polling");                     if (foo != null) builder.setPolling(foo.getTextContent());
            {
                // The option tag gates the whole pair: a "dpshutdown" time list without
                // "shutdown_opt" is ignored, while an option without a time list passes null
                // times.
                foo = XmlHandler.getFirstNode(root, "shutdown_opt");            // Device Off Setting
                Element tmp = XmlHandler.getFirstNode(root, "dpshutdown");
                if (foo != null) {
                    builder.setDeviceOff(foo == null ? null : foo.getTextContent()
                                       , tmp == null ? null : tmp.getTextContent());
                }
            }
            {
                // Same gating as the shutdown pair, with "wakeup_opt" and "dpwakeup".
                foo = XmlHandler.getFirstNode(root, "wakeup_opt");              // Device On Setting
                Element tmp = XmlHandler.getFirstNode(root, "dpwakeup");
                if (foo != null) {
                    builder.setDeviceOn(foo == null ? null : foo.getTextContent()
                                      , tmp == null ? null : tmp.getTextContent());
                }
            }
            {
                // "playlog_upload" gates "playlog_time" in the same way.
                foo = XmlHandler.getFirstNode(root, "playlog_upload");          // Upload playlog
                Element tmp = XmlHandler.getFirstNode(root, "playlog_time");
                if (foo != null) {
                    builder.setUploadPlayLog(foo == null ? null : foo.getTextContent()
                                           , tmp == null ? null : tmp.getTextContent());
                }
            }
            {
                // "touchlog_upload" gates "touchlog_time" in the same way.
                foo = XmlHandler.getFirstNode(root, "touchlog_upload");         // Upload touchlog
                Element tmp = XmlHandler.getFirstNode(root, "touchlog_time");
                if (foo != null) {
                    builder.setUploadTouchLog(foo == null ? null : foo.getTextContent()
                                            , tmp == null ? null : tmp.getTextContent());
                }
            }
            {
                // Only "kiosk_mode" decides whether a KioskSetup is built; each missing kiosk_...
                // sub-tag is passed to its setter as null.
                foo = XmlHandler.getFirstNode(root, "kiosk_mode");
                Element tmp0 = XmlHandler.getFirstNode(root, "kiosk_idle");
                Element tmp1 = XmlHandler.getFirstNode(root, "kiosk_invoke");
                Element tmp2 = XmlHandler.getFirstNode(root, "kiosk_invoke_args");
                Element tmp3 = XmlHandler.getFirstNode(root, "kiosk_invoke_single_proc");
                Element tmp4 = XmlHandler.getFirstNode(root, "kiosk_invoke_delay_exit");
                if (foo != null) {
                    String arg0 = tmp0 == null ? null : tmp0.getTextContent();
                    String arg1 = tmp1 == null ? null : tmp1.getTextContent();
                    String arg2 = tmp2 == null ? null : tmp2.getTextContent();
                    String arg3 = tmp3 == null ? null : tmp3.getTextContent();
                    String arg4 = tmp4 == null ? null : tmp4.getTextContent();
                    builder.set(KioskSetup.Builder.newInstance().setMode(foo == null ? null : foo.getTextContent())
                                                                .setIdle(arg0)
                                                                .setInvoke(arg1)
                                                                .setInvokeArgs(arg2)
                                                                .setInvokeSingle(arg3)
                                                                .setInvokeDelay(arg4)
                                                                .create());
                }
            }
            {
                // These tags only decide whether to call the setters. RelaySetup and EventScript
                // receive the whole raw text, not the element, and parse it themselves.
                if (XmlHandler.getFirstNode(root, "use_rs") != null)
                    builder.setRelaySetup(RelaySetup.parseRawData(rawData));
                if (XmlHandler.getFirstNode(root, "eventscript") != null)
                    builder.setEventScript(EventScript.parseRawData(rawData));
            }
            // The "idle" tag feeds the resume-schedule timeout in seconds.
            foo = XmlHandler.getFirstNode(root, "idle");
            if (foo != null) builder.setResumeScheduleTimeout(foo.getTextContent());
            // The "system_info" text is the pipe-separated flag list described at
            // setRespSystemInfo.
            foo = XmlHandler.getFirstNode(root, "system_info");                 if (foo != null) builder.setRespSystemInfo(foo.getTextContent());
            // The "dpvolume" text becomes the volume.
            foo = XmlHandler.getFirstNode(root, "dpvolume");                    if (foo != null) builder.setVolume(foo.getTextContent());
        }
        catch (DOMException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (ParserConfigurationException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (SAXException e) {
            Log.w(STAG, "parseRawData(): " + e);
        } catch (IOException e) {
            Log.w(STAG, "parseRawData(): " + e);
        }
        return builder.create();
    }
    
    /**
     * Copies every builder field one by one, so a new setting needs a builder field, a setter, a
     * line here and a public final field.
     */
    private CmsCmd(Builder builder) {
        cmd                 = builder.cmd;
        clientID            = builder.clientID;
        hasToken            = builder.hasToken;
        token               = builder.token;
        state               = builder.state;
        hasAbortDispatching = builder.hasAbortDispatching;
        abortDispatching    = builder.abortDispatching;
        hasEdition          = builder.hasEdition;
        edition             = builder.edition;
        hasPolling          = builder.hasPolling;
        polling             = builder.polling;
        hasDeviceOff        = builder.hasDeviceOff;
        deviceOff           = builder.deviceOff;
        hasDeviceOn         = builder.hasDeviceOn;
        deviceOn            = builder.deviceOn;
        hasUploadPlayLog    = builder.hasUploadPlayLog;
        uploadPlayLog       = builder.uploadPlayLog;
        hasUploadTouchLog   = builder.hasUploadTouchLog;
        uploadTouchLog      = builder.uploadTouchLog;
        hasKioskSetup       = builder.hasKioskSetup;
        kioskSetup          = builder.kioskSetup;
        hasRelaySetup       = builder.hasRelaySetup;
        relaySetup          = builder.relaySetup;
        hasEventScript      = builder.hasEventScript;
        eventScript         = builder.eventScript;
        hasResumeScheduleTimeout = builder.hasResumeScheduleTimeout;
        resumeScheduleTimeout    = builder.resumeScheduleTimeout;
        hasRespSystemInfo        = builder.hasRespSystemInfo;
        respPlatformInfo         = builder.respPlatformInfo;
        respNetworkInterfaces    = builder.respNetworkInterfaces;
        respProcesses            = builder.respProcesses;
        respHardwareSensors      = builder.respHardwareSensors;
        hasVolume           = builder.hasVolume;
        volume              = builder.volume;
    }
    
    @Override
    public String toString() {
        // Appends "(abort dispatch)" after the state only when abortDispatching is "1".
        return TAG + " {cmd=" + cmd + ", client=" + clientID
                + ", state=" + state + (isAbortDispatching() ? "(abort dispatch)" : "")
                + ", token=" + token + "}";
    }
    
    public boolean isAbortDispatching() {
        // abortDispatching is "" when its tag was absent, so this is false in that case.
        return abortDispatching.equalsIgnoreCase("1");
    }
    
    /**
     * Matches "Pro" in any letter case; an absent edition is "" and matches nothing.
     */
    public boolean isEditionPro() {
        return edition.equalsIgnoreCase("Pro");
    }
    
    /**
     * Each state check compares the server keyword ignoring case, e.g. "Breaking" also counts as
     * an interrupt; an empty state matches none of them.
     */
    public boolean isStateDispatch() {
        return state.equalsIgnoreCase("dispatch");
    }
    
    public boolean isStateInterrupt() {
        return state.equalsIgnoreCase("breaking");
    }
    
    public boolean isStateOK() {
        return state.equalsIgnoreCase("ok");
    }
    
    public boolean isStateParameterError() {
        return state.equalsIgnoreCase("Data_loss");
    }
    
    public boolean isStateUnknownClient() {
        return state.equalsIgnoreCase("not_dp");
    }
    
    public boolean isStateUnAuthorized() {
        return state.equalsIgnoreCase("Auth_fail");
    }
    
    public boolean isStateTokenDuplicated() {
        return state.equalsIgnoreCase("duplicated_client");
    }
    
    public boolean isStateTokenNotMatch() {
        return state.equalsIgnoreCase("token_not_match");
    }
    
    /**
     * Requires non-empty cmd, clientID and state, and rejects only the token_not_match state.
     * Other error states still pass, e.g. cmd "x", dpmac "y" and state "Auth_fail" give true.
     */
    public boolean isValid() {
        return !(cmd.isEmpty() || clientID.isEmpty() || state.isEmpty())
                && !isStateTokenNotMatch();
    }
}
