/*
 * Checks whether text parses as a JSON array or a JSON object using org.json, and replaces null
 * values with empty defaults.
 */
package imm.utils.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Decides by attempting a full parse; any parse error means false.
     */
    public static boolean isJsonArray(String pText) {
        if( pText == null ) {
            return false;
        }
        try {
            new JSONArray(pText);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }
    public static boolean isJsonObject(String pText) {
        if( pText == null ) {
            return false;
        }
        try {
            new JSONObject(pText);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    public static String normalize(String pText) {
        return (pText == null ? "" : pText);
    }
    /**
     * A non-null list is copied, so the caller can change the result without touching the source;
     * the raw type leaves the element type unchecked.
     */
    public static List normalize(List pList) {
        return (pList == null ? new ArrayList() : new ArrayList(pList));
    }
    public static Object normalize(Object pObject) {
        return (pObject == null ? new Object() : pObject);
    }
}
