/*
 * Keeps three string maps that share one set of label keys: text, text color and text size. A
 * Builder collects the entries and create() copies them into the object. getBuilder() copies them
 * back out, so a label set can be edited and rebuilt without changing the original. Lookups return
 * "" for a null key, a missing key or a missing value, so callers never get null.
 */
package imm.cms.info.interaction;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class JsonLabels
{
    /**
     * Serialized as "data" and read through getText. The accessors still check this and the other
     * two maps for null.
     */
    @SerializedName("data")
    private final Map<String, String> data;

    @SerializedName("text_color")
    private final Map<String, String> textColor;

    @SerializedName("text_size")
    private final Map<String, String> textSize;


    private JsonLabels(JsonLabels.Builder aBuilder)
    {
        // Copies each map, so later put, remove or clear calls on the builder do not change this
        // object.
        data = new HashMap<>(aBuilder.data);
        textColor = new HashMap<>(aBuilder.textColor);
        textSize = new HashMap<>(aBuilder.textSize);
    }

    @Override
    public String toString()
    {
        return "JsonLabels " + toJson();
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    /**
     * Starts from a new builder and copies every non-null map into it. Changes made through the
     * returned builder leave this object as it is.
     */
    public Builder getBuilder()
    {
        Builder builder = Builder.newInstance();
        if (data != null)
        {
            builder.data.putAll(data);
        }
        if (textColor != null)
        {
            builder.textColor.putAll(textColor);
        }
        if (textSize != null)
        {
            builder.textSize.putAll(textSize);
        }
        return builder;
    }

    public String getText(String key)
    {
        // Returns "" when the key is null, absent or mapped to null. For example, with data
        // {"a":"x"}, getText("a") gives "x" and getText("b") gives "".
        return (hasText(key) && data.get(key) != null) ? data.get(key) : "";
    }

    public String getTextColor(String key)
    {
        return (hasTextColor(key) && textColor.get(key) != null) ? textColor.get(key) : "";
    }

    public String getTextSize(String key)
    {
        return (hasTextSize(key) && textSize.get(key) != null) ? textSize.get(key) : "";
    }

    public boolean hasText()
    {
        // True when data has at least one key, even if every value is "".
        return data != null && data.keySet().size() > 0;
    }

    public boolean hasText(String key)
    {
        return (key != null && data != null && data.containsKey(key));
    }

    public boolean hasTextColor(String key)
    {
        return (key != null && textColor != null && textColor.containsKey(key));
    }

    public boolean hasTextSize(String key)
    {
        return (key != null && textSize != null && textSize.containsKey(key));
    }

    public static class Builder
    {
        private final Map<String, String> data;

        private final Map<String, String> textColor;

        private final Map<String, String> textSize;

        private Builder()
        {
            data = new HashMap<>();
            textColor = new HashMap<>();
            textSize = new HashMap<>();
        }

        public static Builder newInstance()
        {
            return new Builder();
        }

        public JsonLabels create()
        {
            return new JsonLabels(this);
        }

        /**
         * Empties all three maps but keeps the same builder, so one builder can be reused for a
         * new label set.
         */
        public Builder clear()
        {
            data.clear();
            textColor.clear();
            textSize.clear();
            return this;
        }

        /**
         * A null key is ignored and a null value is stored as "". The other two put methods follow
         * the same rules.
         */
        public Builder putText(String key, String value)
        {
            if (key == null)
            {
                return this;
            }
            data.put(key, (value == null ? "" : value));
            return this;
        }

        /**
         * A null key does nothing, and removing a key that is absent changes nothing.
         */
        public Builder removeText(String key)
        {
            if (key == null)
            {
                return this;
            }
            data.remove(key);
            return this;
        }

        public Builder putTextColor(String key, String value)
        {
            if (key == null)
            {
                return this;
            }
            textColor.put(key, (value == null ? "" : value));
            return this;
        }

        public Builder removeTextColor(String key)
        {
            if (key == null)
            {
                return this;
            }
            textColor.remove(key);
            return this;
        }

        public Builder putTextSize(String key, String value)
        {
            if (key == null)
            {
                return this;
            }
            textSize.put(key, (value == null ? "" : value));
            return this;
        }

        public Builder removeTextSize(String key)
        {
            if (key == null)
            {
                return this;
            }
            textSize.remove(key);
            return this;
        }

    }

}
