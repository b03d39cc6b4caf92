/*
 * Base model for server responses: an integer status plus an error code and message, parsed with
 * Gson. parseRaw returns null when the JSON is malformed; normalize copies a response so that
 * missing values become -1 or normalized strings. Subclasses call the protected copy constructor
 * to fill in these common fields. The Error enum maps known error codes to messages and compares
 * them with a response's errorCode.
 */
package imm.ushops.info;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

// AT-USS restful API response.
public class JsonResp extends JsonSerialization
{
    private static final String STAG = JsonResp.class.getSimpleName();
    
    @SerializedName ("status")
    public final int status;
    
    @SerializedName ("error_code")
    public final String errorCode;
    
    @SerializedName ("error_message")
    public final String errorMessage;
    
    /**
     * Only JsonSyntaxException is caught, logged with the raw text and turned into null.
     */
    public static JsonResp parseRaw(String rawJson)
    {
        JsonResp ret = null;
        
        try
        {
            ret = new Gson().fromJson(rawJson, new TypeToken<JsonResp>(){}.getType());
        }
        catch (JsonSyntaxException x)
        {
            Log.w(STAG, "parseRaw(): Invalid JSON data! " + x + ' ' + rawJson);
        }
        
        return ret;
    }
    
    /**
     * A null response gives status -1 and empty error fields.
     */
    protected JsonResp(JsonResp resp)
    {
        status       = (null == resp)? -1 : resp.status;
        errorCode    = (null == resp)? "" : JsonHelper.normalize(resp.errorCode   );
        errorMessage = (null == resp)? "" : JsonHelper.normalize(resp.errorMessage);
    }
    
    public static JsonResp normalize(JsonResp resp) { return new JsonResp(resp); }
    
    /**
     * Only status 1 is success and only 0 is failure; -1 from a missing response, or any other
     * value, makes both return false.
     */
    public boolean isSuccess() { return (1 == status); }
    public boolean isFailure() { return (0 == status); }
    
    public enum Error
    {
        E403 ("403",  "The request is not permitted! Please login first."),
        E1009("1009", "Can not find device_id."),
        E1014("1014", "Registration data are not correct."),
        UNKNOWN("",   "");
        
        public final String code;
        public final String message;
        
        public static Error toError(String var)
        {
            Error ret = UNKNOWN;
            
            // The lone semicolon is an empty statement, so a null code keeps ret at UNKNOWN.
            if (null == var);
            else if ((ret = E403) .equals(var)) {}
            else if ((ret = E1009).equals(var)) {}
            else if ((ret = E1014).equals(var)) {}
            else { ret = UNKNOWN; }
            
            return ret;
        }
        
        private Error(String code, String message)
        {
            this.code    = code;
            this.message = message;
        }
        
        /**
         * Uses String.equals, so a null code never matches.
         */
        public boolean equals(String var) { return code.equals(var); }
        public boolean equals(JsonResp resp)
        {
            // False for a null response.
            return ((null != resp) && equals(resp.errorCode));
        }
    }
}
