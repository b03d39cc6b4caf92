/*
 * Gives subclasses Gson toJson of their fields, and a toString of canonical name plus JSON.
 */
package imm.utils.data;

import com.google.gson.Gson;

public abstract class JsonSerialization {
    @Override
    public String toString() {
        return getClass().getCanonicalName()+toJson();
    }
    public String toJson() {
        return new Gson().toJson(this);
    }
}
