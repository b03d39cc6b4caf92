/*
 * Gson models for device requests and responses, grouped under a class that only serves as a
 * namespace. Each response type is read with parseRaw, which returns null when the JSON is
 * malformed and may leave fields null, and then passed to the matching static normalize overload.
 * normalize runs a private copy constructor that fills gaps: strings and lists go through
 * JsonHelper.normalize, missing ints become -1, and nested Device and Store objects are always
 * created. Request types are built through Builders that map null strings to "". Device.Status
 * maps integer status codes to named values and compares them with parsed responses.
 */
package imm.ushops.info;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

import java.util.ArrayList;
import java.util.List;

// EIS request and response JSON models.
public class JsonEIS
{
    /**
     * Base tag that each nested response class extends with its own name for logging.
     */
    private static final String STAG = JsonEIS.class.getSimpleName();
    
    private JsonEIS() { }
    
    /**
     * Info response: the common status fields plus the device and its store.
     */
    public static class RespInfo extends JsonResp
    {
        private static final String STAG = JsonEIS.STAG + "." + RespInfo.class.getSimpleName();
        
        @SerializedName ("device")
        public final Device device;
        
        @SerializedName ("store")
        public final Store store;
        
        /**
         * Only JsonSyntaxException is caught; it is logged with the raw text and null is returned,
         * so callers must check for null before using the result.
         */
        public static RespInfo parseRaw(String rawJson)
        {
            RespInfo ret = null;
            
            try
            {
                // The anonymous TypeToken subclass carries the full type to Gson.
                ret = new Gson().fromJson(rawJson, new TypeToken<RespInfo>(){}.getType());
            }
            catch (JsonSyntaxException x)
            {
                Log.w(STAG, "parseRaw(): Invalid JSON data! " + x + ' ' + rawJson);
            }
            
            return ret;
        }
        
        /**
         * Reached only through normalize; a null argument yields status -1, empty error fields and
         * default device and store.
         */
        private RespInfo(RespInfo var)
        {
            super(var);
            
            // Device and Store are always created, so a normalized response never has a null
            // device or store; a missing device ends up with status and expiredFlag -1.
            device = new Device((null == var)? null : var.device);
            store = new Store((null == var)? null : var.store);
        }
        
        /**
         * Any status other than UNREGISTERED (0), DELETE (70) and UNKNOWN (-1, from a normalized
         * missing device) counts, including codes not listed in Status. The null check matters
         * only for responses straight from parseRaw.
         */
        public boolean isRegistered()
        {
            if (null == device) { return false; }
            
            return ((!Device.Status.UNREGISTERED.equals(device.status))
                 && (!Device.Status.DELETE.equals(device.status))
                 && (!Device.Status.UNKNOWN.equals(device.status)));
        }
    }
    
    /**
     * Returns a new normalized copy; the argument itself is not changed.
     */
    public static RespInfo normalize(RespInfo resp) { return new RespInfo(resp); }
    
    /**
     * Unregister response carrying only the common status fields.
     */
    public static class RespUnregister extends JsonResp
    {
        private static final String STAG = JsonEIS.STAG + "." + RespUnregister.class.getSimpleName();
        
        /**
         * Same contract as RespInfo.parseRaw: null on malformed JSON, fields possibly null.
         */
        public static RespUnregister parseRaw(String rawJson)
        {
            RespUnregister ret = null;
            
            try
            {
                ret = new Gson().fromJson(rawJson, new TypeToken<RespUnregister>(){}.getType());
            }
            catch (JsonSyntaxException x)
            {
                Log.w(STAG, "parseRaw(): Invalid JSON data! " + x + ' ' + rawJson);
            }
            
            return ret;
        }
        
        private RespUnregister(RespUnregister var) { super(var); }
    }
    
    /**
     * Copies only the fields of JsonResp, since RespUnregister declares none of its own.
     */
    public static RespUnregister normalize(RespUnregister resp)
    {
        return new RespUnregister(resp);
    }
    
    /**
     * Add response: the common status fields plus the added device.
     */
    public static class RespAdd extends JsonResp
    {
        private static final String STAG = JsonEIS.STAG + "." + RespAdd.class.getSimpleName();
        
        @SerializedName ("device")
        public final Device device;
        
        public static RespAdd parseRaw(String rawJson)
        {
            RespAdd ret = null;
            
            try
            {
                ret = new Gson().fromJson(rawJson, new TypeToken<RespAdd>(){}.getType());
            }
            catch (JsonSyntaxException x)
            {
                Log.w(STAG, "parseRaw(): Invalid JSON data! " + x + ' ' + rawJson);
            }
            
            return ret;
        }
        
        private RespAdd(RespAdd var)
        {
            super(var);
            
            // As in RespInfo, the device is always created, so status comparisons on a normalized
            // RespAdd need no null check.
            device = new Device((null == var)? null : var.device);
        }
    }
    
    public static RespAdd normalize(RespAdd resp) { return new RespAdd(resp); }
    
    /**
     * Store record within an info response.
     */
    public static class Store extends JsonSerialization
    {
        @SerializedName ("store_id")
        public final String storeID;
        
        @SerializedName ("store_name")
        public final String storeName;
        
        @SerializedName ("country")
        public final String country;
        
        @SerializedName ("province")
        public final String province;
        
        @SerializedName ("city")
        public final String city;
        
        /**
         * Typed as Object, so Gson fills it with whatever generic structure it builds for the JSON
         * value (map, list, number or string).
         */
        @SerializedName ("business_hour")
        public final Object businessHour;
        
        @SerializedName ("none_biz")
        public final Object noneBiz;
        
        /**
         * Private copy constructor used by RespInfo; a null store gives normalized empty strings
         * for the text fields and normalized null for the two Object fields.
         */
        private Store(Store store)
        {
            storeID      = JsonHelper.normalize((null == store)? "" : store.storeID     );
            storeName    = JsonHelper.normalize((null == store)? "" : store.storeName   );
            country      = JsonHelper.normalize((null == store)? "" : store.country     );
            province     = JsonHelper.normalize((null == store)? "" : store.province    );
            city         = JsonHelper.normalize((null == store)? "" : store.city        );
            businessHour = JsonHelper.normalize((null == store)? null : store.businessHour);
            noneBiz      = JsonHelper.normalize((null == store)? null : store.noneBiz     );
        }
    }
    
    /**
     * Device record shared by the info and add responses.
     */
    public static class Device extends JsonSerialization
    {
        @SerializedName ("id")
        public final String id;
        
        @SerializedName ("type")
        public final String type;
        
        @SerializedName ("name")
        public final String name;
        
        @SerializedName ("ipaddr")
        public final String ipaddr;
        
        @SerializedName ("activate_date")
        public final String activateDate;
        
        @SerializedName ("expired_date")
        public final String expiredDate;
        
        @SerializedName ("expired_flag")
        public final int expiredFlag;
        
        @SerializedName ("register_sn")
        public final String registerSN;
        
        @SerializedName ("activation_sn")
        public final String activationSN;
        
        @SerializedName ("metadata_time")
        public final String metadataTime;
        
        @SerializedName ("heartbeat_time")
        public final String heartbeatTime;
        
        @SerializedName ("sensors")
        private final List<Object> sensors;
        
        /**
         * An int field, so a device object parsed without a status key keeps 0 and reads as
         * UNREGISTERED, while -1 only comes from a wholly missing device.
         */
        @SerializedName ("status")
        public final int status;
        
        private Device(Device device)
        {
            id            = JsonHelper.normalize((null == device)? "" : device.id           );
            type          = JsonHelper.normalize((null == device)? "" : device.type         );
            name          = JsonHelper.normalize((null == device)? "" : device.name         );
            ipaddr        = JsonHelper.normalize((null == device)? "" : device.ipaddr       );
            activateDate  = JsonHelper.normalize((null == device)? "" : device.activateDate );
            expiredDate   = JsonHelper.normalize((null == device)? "" : device.expiredDate  );
            // -1 marks that no device was present; the same rule applies to status.
            expiredFlag   = (null == device)?  -1 : device.expiredFlag;
            
            registerSN    = JsonHelper.normalize((null == device)? "" : device.registerSN   );
            activationSN  = JsonHelper.normalize((null == device)? "" : device.activationSN );
            metadataTime  = JsonHelper.normalize((null == device)? "" : device.metadataTime );
            heartbeatTime = JsonHelper.normalize((null == device)? "" : device.heartbeatTime);
            
            sensors = JsonHelper.normalize((null == device)? null : device.sensors);
            // -1 matches Status.UNKNOWN, which isRegistered treats as not registered.
            status  = (null == device)? -1 : device.status;
        }
        
        /**
         * Named device status codes; the gaps between values, such as 2 to 19, have no name here.
         */
        public enum Status
        {
            UNREGISTERED (0,  "Unregistered"),
            REGISTERED   (1,  "Registered"  ),
            ACTIVATED    (20, "Activated"   ),
            ONLINE       (21, "Online"      ),
            OFFLINE      (22, "Offline"     ),
            ABNORMAL     (23, "Abnormal"    ),
            PAUSE        (24, "Pause"       ),
            CLOSED       (25, "Closed"      ),
            DEACTIVATED  (40, "Deactivated" ),
            TERMINATED   (61, "Terminated"  ),
            READ_ONLY    (62, "ReadOnly"    ),
            DELETE       (70, "Delete"      ),
            UNKNOWN      (-1, "Unknown"     );
            
            public final int status;
            public final String description;
            
            /**
             * Tries each code in declaration order and returns the first match; an unlisted value
             * such as 30 falls through to UNKNOWN, and -1 reaches UNKNOWN the same way through the
             * final else.
             */
            public static Status toStatus(int var)
            {
                Status ret = UNREGISTERED;
                
                // Branch bodies are empty because the assignment inside each condition already
                // sets ret to the candidate being tested.
                if      (ret.equals(var)) {}
                else if ((ret = REGISTERED) .equals(var)) {}
                else if ((ret = ACTIVATED)  .equals(var)) {}
                else if ((ret = ONLINE)     .equals(var)) {}
                else if ((ret = OFFLINE)    .equals(var)) {}
                else if ((ret = ABNORMAL)   .equals(var)) {}
                else if ((ret = PAUSE)      .equals(var)) {}
                else if ((ret = CLOSED)     .equals(var)) {}
                else if ((ret = DEACTIVATED).equals(var)) {}
                else if ((ret = TERMINATED) .equals(var)) {}
                else if ((ret = READ_ONLY)  .equals(var)) {}
                else if ((ret = DELETE)     .equals(var)) {}
                else { ret = UNKNOWN; }
                
                return ret;
            }
            
            private Status(int status, String description)
            {
                this.status      = status;
                this.description = description;
            }
            
            /**
             * Overload taking an int, not Object.equals; it compares the numeric code only.
             */
            public boolean equals(int var) { return (status == var); }
            
            /**
             * False for a null response or null device, so a response straight from parseRaw can
             * be tested without throwing.
             */
            public boolean equals(RespInfo resp)
            {
                return ((null != resp) && (null != resp.device) && equals(resp.device.status));
            }
            
            public boolean equals(RespAdd resp)
            {
                return ((null != resp) && (null != resp.device) && equals(resp.device.status));
            }
        }
    }
    
    /**
     * Add request body; the license goes out as a single string field.
     */
    public static class ReqAdd extends JsonSerialization
    {
        @SerializedName ("registerkey")
        public final String registerKey;
        
        @SerializedName ("store_id")
        public final String storeID;
        
        @SerializedName ("device_id")
        public final String deviceID;
        
        @SerializedName ("license_content")
        public final String licenseContent;
        
        private ReqAdd(ReqAdd.Builder builder)
        {
            registerKey    = builder.registerKey;
            storeID        = builder.storeID;
            deviceID       = builder.deviceID;
            licenseContent = builder.licenseContent;
        }
        
        /**
         * License description; its builder exposes only three setters, so the other text fields
         * stay "" and both lists stay empty.
         */
        public static class License extends JsonSerialization
        {
            @SerializedName ("registration_key")
            public final String registrationKey;
            
            @SerializedName ("gateway_id")
            public final String gatewayID;
            
            @SerializedName ("ip_address")
            public final String ipAddress;
            
            @SerializedName ("model_name")
            public final String modelName;
            
            @SerializedName ("name")
            public final String name;
            
            @SerializedName ("description")
            public final String description;
            
            @SerializedName ("version")
            public final String version;
            
            @SerializedName ("register_sn")
            public final String registerSN;
            
            @SerializedName ("activation_sn")
            public final String activationSN;
            
            @SerializedName ("sensors")
            public final List<Object> sensors;
            
            @SerializedName ("groups")
            public final List<Object> groups;
            
            private License(License.Builder builder)
            {
                registrationKey = builder.registrationKey;
                gatewayID       = builder.gatewayID;
                ipAddress       = builder.ipAddress;
                modelName       = builder.modelName;
                name            = builder.name;
                description     = builder.description;
                version         = builder.version;
                registerSN      = builder.registerSN;
                activationSN    = builder.activationSN;
                // The lists are copied, so each License holds its own lists rather than the
                // builder's.
                sensors         = new ArrayList<Object>(builder.sensors);
                groups          = new ArrayList<Object>(builder.groups);
            }
            
            public static class Builder
            {
                private String registrationKey = "";
                private String gatewayID       = "";
                private String ipAddress       = "";
                private String modelName       = "";
                private String name            = "";
                private String description     = "";
                private String version         = "";
                private String registerSN      = "";
                private String activationSN    = "";
                private final List<Object> sensors = new ArrayList<Object>();
                private final List<Object> groups  = new ArrayList<Object>();
                
                public static Builder newInstance() { return new Builder(); }
                
                private Builder() { }
                
                public License create() { return new License(this); }
                
                public Builder setGatewayID(String var)
                {
                    gatewayID = (null == var)? "" : var;
                    return this;
                }
                
                public Builder setModelName(String var)
                {
                    modelName = (null == var)? "" : var;
                    return this;
                }
                
                public Builder setName(String var)
                {
                    name = (null == var)? "" : var;
                    return this;
                }
            }
        }
        
        /**
         * Each setter maps null to "", so an unset or null field serializes as an empty string.
         */
        public static class Builder
        {
            private String registerKey    = "";
            private String storeID        = "";
            private String deviceID       = "";
            private String licenseContent = "";
            
            public static Builder newInstance() { return new Builder(); }
            
            private Builder() { }
            
            public ReqAdd create() { return new ReqAdd(this); }
            
            public Builder setRegisterKey(String var)
            {
                registerKey = (null == var)? "" : var;
                return this;
            }
            
            public Builder setStoreID(String var)
            {
                storeID = (null == var)? "" : var;
                return this;
            }
            
            public Builder setDeviceID(String var)
            {
                deviceID = (null == var)? "" : var;
                return this;
            }
            
            public Builder setLicenseContent(String var)
            {
                licenseContent = (null == var)? "" : var;
                return this;
            }
        }
    }
    
    /**
     * Info request identifying one device.
     */
    public static class ReqInfo extends JsonSerialization
    {
        @SerializedName ("device_id")
        public final String deviceID;
        
        private ReqInfo(ReqInfo.Builder builder)
        {
            deviceID = builder.deviceID;
        }
        
        public static class Builder
        {
            private String deviceID = "";
            
            public static Builder newInstance() { return new Builder(); }
            
            private Builder() { }
            
            /**
             * Builds a request whose device ID is "" unless setDeviceID was given a non-null
             * value.
             */
            public ReqInfo create() { return new ReqInfo(this); }
            
            public Builder setDeviceID(String var)
            {
                deviceID = (null == var)? "" : var;
                return this;
            }
        }
    }
    
    /**
     * Unregister request; uses the same three identifiers as the add request, minus the license.
     */
    public static class ReqUnregister extends JsonSerialization
    {
        @SerializedName ("registerkey")
        public final String registerKey;
        
        @SerializedName ("store_id")
        public final String storeID;
        
        @SerializedName ("device_id")
        public final String deviceID;
        
        private ReqUnregister(ReqUnregister.Builder builder)
        {
            registerKey = builder.registerKey;
            storeID     = builder.storeID;
            deviceID    = builder.deviceID;
        }
        
        public static class Builder
        {
            private String registerKey = "";
            private String storeID     = "";
            private String deviceID    = "";
            
            public static Builder newInstance() { return new Builder(); }
            
            private Builder() { }
            
            /**
             * Builds the request from the current builder values; unset fields stay "".
             */
            public ReqUnregister create() { return new ReqUnregister(this); }
            
            public Builder setRegisterKey(String var)
            {
                registerKey = (null == var)? "" : var;
                return this;
            }
            
            public Builder setStoreID(String var)
            {
                storeID = (null == var)? "" : var;
                return this;
            }
            
            public Builder setDeviceID(String var)
            {
                deviceID = (null == var)? "" : var;
                return this;
            }
        }
    }
}
