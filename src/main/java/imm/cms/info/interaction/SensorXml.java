/*
 * Models a sensor-reading reply and renders it as indented UTF-8 XML. Readings are assembled
 * through Sensor.Builder and fed one at a time into SensorXml.Builder.setSensor. setSensor keeps
 * at most one entry per name and output pair, updating or dropping it as new readings arrive.
 * create copies the resulting list together with an optional error code. toString writes a
 * response root with the superclass code and message, then one sensor element per entry in list
 * order. Sensor also offers numeric access to its string value.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SensorXml extends XmlResponse {

    /**
     * Copied from the builder at construction and only read afterwards.
     */
    private final List<Sensor> sensors = new ArrayList<>();

    private SensorXml(final Builder builder) {
        // A null builder gives an empty list and a null error code to the superclass.
        super(builder == null ? null : builder.errorCode);

        if (builder != null) {
            this.sensors.addAll(builder.sensors);
        }
    }

    /**
     * Out-of-range indices return null instead of throwing.
     */
    public Sensor getSensor(final int index) {
        return index >= 0 && index < this.sensors.size() ? this.sensors.get(index) : null;
    }

    public int getSensorCount() {
        return this.sensors.size();
    }

    @Override
    public String toString() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "response");
            serializer.attribute(null, "code", this.code);
            serializer.attribute(null, "message", this.message);
            // Each entry becomes one childless sensor element holding its three stored strings as
            // attributes.
            for (int i = 0; i < this.sensors.size(); i++) {
                serializer.startTag(null, "sensor");
                serializer.attribute(null, "name", this.sensors.get(i).name);
                serializer.attribute(null, "output", this.sensors.get(i).output);
                serializer.attribute(null, "value", this.sensors.get(i).value);
                serializer.endTag(null, "sensor");
            }
            serializer.endTag(null, "response");
            serializer.endDocument();
            serializer.flush();
        } catch (IOException e) {
            // A serializer IOException yields an empty string rather than partial XML.
            return "";
        }

        return writer.getBuffer().toString();
    }

    public static class Sensor {

        /**
         * Built per instance from the identity hash, so toString output tells apart Sensor objects
         * that hold equal values.
         */
        private final String TAG = "SensorXml." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

        /**
         * Accepts an optional sign, optional integer digits, an optional point and at least one
         * trailing digit: "42", "-3.5" and ".5" match, while "5.", "1e3" and " 7" do not.
         */
        private static final String NUMBER_REGEX = "[-+]?[0-9]*\\.?[0-9]+";

        public final String name;
        public final String output;
        public final String value;

        private Sensor(final Builder builder) {
            // Missing builder values become empty strings, so the fields are never null and
            // setSensor can call isEmpty on them.
            this.name = builder != null && builder.name != null ? builder.name : "";
            this.output = builder != null && builder.output != null ? builder.output : "";
            this.value = builder != null && builder.value != null ? builder.value : "";
        }

        @Override
        public String toString() {
            return TAG + "{" +
                    "name=" + this.name +
                    ", output=" + this.output +
                    ", value=" + this.value +
                    "}";
        }

        public boolean isFloatValue() {
            return this.value.matches(NUMBER_REGEX);
        }

        public float getFloatValue() {
            // "+2.25" reads as 2.25, while a value failing the pattern reads as 0, so "0" and a
            // non-number look alike without isFloatValue.
            return this.isFloatValue() ? Float.parseFloat(this.value) : 0F;
        }

        public static class Builder {

            private String name;
            private String output;
            private String value;

            public static Builder newInstance() {
                return new Builder();
            }

            public Builder setName(final String name) {
                this.name = name;
                return this;
            }

            public Builder setOutput(final String output) {
                this.output = output;
                return this;
            }

            public Builder setValue(final String value) {
                this.value = value;
                return this;
            }

            public Sensor create() {
                return new Sensor(this);
            }
        }
    }

    public static class Builder {

        /**
         * Stays null unless setErrorCode is called; create passes it on unchanged.
         */
        private ErrorCode errorCode = null;
        private final List<Sensor> sensors = new ArrayList<>();

        public static Builder newInstance() {
            return new Builder();
        }

        private Builder() {
        }

        public SensorXml create() {
            return new SensorXml(this);
        }

        public Builder setErrorCode(final ErrorCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setSensor(final Sensor sensor) {
            if (sensor == null) {
                return this;
            }
            // Entries without a name or an output are ignored, since the two together form the key
            // that later readings are matched on.
            if (sensor.name.isEmpty() || sensor.output.isEmpty()) {
                return this;
            }
            // Sensor does not override equals, so this only catches adding the same object again.
            if (this.sensors.contains(sensor)) {
                return this;
            }
            // With an empty list, a reading that has a value is appended at once, skipping the
            // search.
            if (this.sensors.size() <= 0 && !sensor.value.isEmpty()) {
                this.sensors.add(sensor);
                return this;
            }
            // A sensor with the same name and output is replaced, or removed when the new value is empty
            for (int i = 0; i < this.sensors.size(); i++) {
                // With an entry temp/a valued 20, passing temp/a valued 21 replaces it at the same
                // index, and passing temp/a with an empty value removes it.
                if (sensor.name.equals(this.sensors.get(i).name) && sensor.output.equals(this.sensors.get(i).output)) {
                    if (sensor.value.isEmpty()) {
                        this.sensors.remove(i);
                    } else {
                        this.sensors.set(i, sensor);
                    }
                    return this;
                }
            }
            // No entry shares this name and output, so the sensor is appended at the end.
            this.sensors.add(sensor);
            return this;
        }
    }
}
