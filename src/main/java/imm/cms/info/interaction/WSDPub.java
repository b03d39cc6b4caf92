package imm.cms.info.interaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Message keyed by "cmd". Each nested subtype adds its own fields and a builder that fixes cmd for
 * that type. Fields are final once built. The parse methods return a default instance instead of
 * throwing on malformed JSON.
 */
public class WSDPub {
    private static final String STAG = WSDPub.class.getSimpleName();

    /* * * A T T R I B U T E S */

    @SerializedName("cmd")
    public final String cmd;

    /* * * S T A T I C   M E T H O D S */

    public static WSDPub parse(String json) {
        try {
            // Gson returns null, not the fallback, for null or empty input, so callers must still
            // check for null. Only "cmd" is mapped on this type and Gson skips unknown keys, so
            // this reads the command of any subtype's JSON.
            return new Gson().fromJson(json, new TypeToken<WSDPub>() {}.getType());
        } catch (JsonSyntaxException ignore) {
            // Malformed JSON yields an instance whose cmd is the Unknown key, so getCmd() reports
            // Unknown.
            return new WSDPub();
        }
    }

    private static String normalize(String value) {
        // Builder setters route every string through this, so built instances never hold null
        // strings. Parsed ones still can.
        return null == value ? "" : value;
    }

    private static List normalize(List value) {
        // Always returns a new list, even for a non-null argument, so the caller can change it
        // without touching the source.
        return null == value ? new ArrayList() : new ArrayList(value);
    }

    /* * * C O N S T R U C T O R */

    private WSDPub(Builder builder) {
        cmd = builder.cmd;
    }

    private WSDPub() {
        // Serves the parse fallbacks and is the no-arg constructor Gson uses. Gson then overwrites
        // cmd whenever the JSON carries it.
        cmd = Cmd.Unknown.key;
    }

    /* * * O B J E C T   M E T H O D S */

    @Override
    public String toString() {
        return STAG + " " + toJson();
    }

    public String toJson() {
        // Gson serializes the runtime class, so subtype fields and the inherited cmd are all
        // written. Static STAG is excluded by Gson's defaults.
        return new Gson().toJson(this);
    }

    public Cmd getCmd() {
        // The raw string is kept for serialization and mapped on each call, so unrecognized values
        // read as Unknown.
        return Cmd.getInstance(cmd);
    }

    /* * * O B J E C T S */

    public enum Cmd {
        Client("client"),
        Device("device"),
        Program("program"),
        Partition("partition"),
        Unknown(""),;

        public final String key;

        Cmd(String key) {
            this.key = key;
        }

        /**
         * Overloads Object.equals rather than overriding it. It applies only to a String argument
         * and compares it with key.
         */
        public boolean equals(String key) {
            return this.key.equals(key);
        }

        /**
         * Matching is exact and case-sensitive. Null or any other key falls through to Unknown, so
         * this never returns null.
         */
        public static Cmd getInstance(String key) {
            if (Client.equals(key)) return Client;
            else
            if (Device.equals(key)) return Device;
            else
            if (Program.equals(key)) return Program;
            else
            if (Partition.equals(key)) return Partition;
            else
            return Unknown;
        }
    }

    // pub.cmd.client
    public static class Client extends WSDPub {
        public static final String ACTION_UNKNOWN = "unknown";
        public static final String ACTION_DISPLAY = "display";
        public static final String ACTION_STOP = "stop";

        @SerializedName("action")
        public final String action;

        @SerializedName("id")
        public final String id;

        @SerializedName("version")
        public final String version;

        @SerializedName("license")
        public final String license;

        /* * * F A C T O R Y */

        public static class Builder extends WSDPub.Builder {
            private String action = "";
            private String id = "";
            private String version = "";
            private String license = "";

            /* * * S T A T I C   M E T H O D S */

            public static Builder newInstance() {
                return new Builder();
            }

            public static Builder newInstance(Client data) {
                // A null source gives a blank builder instead of throwing. Otherwise values go
                // through the setters, so nulls become empty strings.
                if (null == data) return newInstance();

                return newInstance()
                        .setAction(data.action)
                        .setID(data.id)
                        .setVersion(data.version)
                        .setLicense(data.license);
            }

            public static Client parse(String json) {
                try {
                    return new Gson().fromJson(json, new TypeToken<Client>() {}.getType());
                } catch (JsonSyntaxException ignore) {
                    // The fallback goes through WSDPub() and so carries the Unknown cmd, not
                    // Client. Check getCmd() to tell a failed parse from a real one.
                    return new Client();
                }
            }

            /* * * C O N S T R U C T O R */

            private Builder() {
                super();
                // There is no public cmd setter, so the builder type alone fixes cmd. Every Client
                // built here serializes with "client".
                super.setCmd(Cmd.Client.key);
            }

            /* * * C R E A T I O N */

            public Client create() {
                return new Client(this);
            }

            /* * * S E T T E R S */

            public Builder setAction(String value) {
                action = normalize(value);
                return this;
            }

            public Builder setID(String value) {
                id = normalize(value);
                return this;
            }

            public Builder setVersion(String value) {
                version = normalize(value);
                return this;
            }

            public Builder setLicense(String value) {
                license = normalize(value);
                return this;
            }
        }

        /* * * C O N S T R U C T O R */

        private Client(Builder builder) {
            super(builder);
            action = builder.action;
            id = builder.id;
            version = builder.version;
            license = builder.license;
        }

        private Client() {
            super();

            action = "";
            id = "";
            version = "";
            license = "";
        }

        /* * * O B J E C T   M E T H O D S */

        @Override
        public String toString() {
            // getClass() gives the runtime type, so output looks like "WSDPub.Client {...}".
            return STAG + "." + getClass().getSimpleName() + " " + toJson();
        }

        /* * * S E R I A L I Z A T I O N */

        public Builder toBuilder() {
            return Builder.newInstance(this);
        }
    }

    // pub.cmd.device
    public static class Device extends WSDPub {

        @SerializedName("os")
        public final String os;

        @SerializedName("model")
        public final String model;

        @SerializedName("version")
        public final String version;

        @SerializedName("time")
        public final String time;

        @SerializedName("time_zone")
        public final String timeZone;

        /* * * F A C T O R Y */

        public static class Builder extends WSDPub.Builder {
            private String os = "";
            private String model = "";
            private String version = "";
            private String time = "";
            private String timeZone = "";

            /* * * S T A T I C   M E T H O D S */

            public static Builder newInstance() {
                return new Builder();
            }

            public static Builder newInstance(Device data) {
                if (null == data) return newInstance();

                return newInstance()
                        .setOS(data.os)
                        .setModel(data.model)
                        .setVersion(data.version)
                        .setTime(data.time)
                        .setTimeZone(data.timeZone);
            }

            public static Device parse(String json) {
                try {
                    return new Gson().fromJson(json, new TypeToken<Device>() {}.getType());
                } catch (JsonSyntaxException ignore) {
                    // As with Client, the fallback's cmd is Unknown, not Device.
                    return new Device();
                }
            }

            /* * * C O N S T R U C T O R */

            private Builder() {
                super();
                super.setCmd(Cmd.Device.key);
            }

            /* * * C R E A T I O N */

            public Device create() {
                return new Device(this);
            }

            /* * * S E T T E R S */

            public Builder setOS(String value) {
                os = normalize(value);
                return this;
            }

            public Builder setVersion(String value) {
                version = normalize(value);
                return this;
            }

            public Builder setModel(String value) {
                model = normalize(value);
                return this;
            }

            public Builder setTime(String value) {
                time = normalize(value);
                return this;
            }

            public Builder setTimeZone(String value) {
                timeZone = normalize(value);
                return this;
            }
        }

        /* * * C O N S T R U C T O R */

        private Device(Builder builder) {
            super(builder);
            os = builder.os;
            model = builder.model;
            version = builder.version;
            time = builder.time;
            timeZone = builder.timeZone;
        }

        private Device() {
            super();

            os = "";
            model = "";
            version = "";
            time = "";
            timeZone = "";
        }

        /* * * O B J E C T   M E T H O D S */

        @Override
        public String toString() {
            return STAG + "." + getClass().getSimpleName() + " " + toJson();
        }

        /* * * S E R I A L I Z A T I O N */

        public Builder toBuilder() {
            return Builder.newInstance(this);
        }
    }

    // pub.cmd.program
    public static class Program extends WSDPub {
        public static final String ACTION_START = "start";
        public static final String ACTION_STOP = "stop";

        @SerializedName("action")
        public final String action;

        @SerializedName("id")
        public final String id;

        @SerializedName("name")
        public final String name;

        @SerializedName("tables")
        private final List<Table> tables;

        /* * * F A C T O R Y */

        public static class Builder extends WSDPub.Builder {
            private String action = "";
            private String id = "";
            private String name = "";
            private List<Table> tables = new ArrayList<>();

            /* * * S T A T I C   M E T H O D S */

            public static Builder newInstance() {
                return new Builder();
            }

            public static Builder newInstance(Program data) {
                if (null == data) return newInstance();

                return newInstance()
                        .setAction(data.action)
                        .setId(data.id)
                        .setName(data.name)
                        .setTables(data.tables);
            }

            public static Program parse(String json) {
                try {
                    return new Gson().fromJson(json, new TypeToken<Program>() {}.getType());
                } catch (JsonSyntaxException ignore) {
                    // The fallback's cmd is Unknown, not Program, and its tables list is empty.
                    return new Program();
                }
            }

            /* * * C O N S T R U C T O R */

            private Builder() {
                super();
                super.setCmd(Cmd.Program.key);
            }

            /* * * C R E A T I O N */

            public Program create() {
                return new Program(this);
            }

            /* * * S E T T E R S */

            public Builder setAction(String value) {
                action = normalize(value);
                return this;
            }

            public Builder setId(String value) {
                id = normalize(value);
                return this;
            }

            public Builder setName(String value) {
                name = normalize(value);
                return this;
            }

            public Builder setTables(List<Table> value) {
                // The list is replaced, not appended to. A null argument leaves it empty rather
                // than keeping earlier tables.
                tables.clear();
                tables.addAll(normalize(value));
                return this;
            }

            public Builder addTable(Table value) {
                // Null tables are dropped here, so addTable never puts null into the list.
                if (null == value) return this;

                tables.add(value);
                return this;
            }
        }

        /* * * C O N S T R U C T O R */

        private Program(Builder builder) {
            super(builder);
            action = builder.action;
            id = builder.id;
            name = builder.name;
            // Copies the builder's list, so tables added to the builder afterwards do not change
            // this Program.
            tables = new ArrayList<>(builder.tables);
        }

        private Program() {
            super();

            action = "";
            id = "";
            name = "";

            tables = new ArrayList<>();
        }

        /* * * O B J E C T   M E T H O D S */

        @Override
        public String toString() {
            return STAG + "." + getClass().getSimpleName() + " " + toJson();
        }

        /* * * S E R I A L I Z A T I O N */

        public Builder toBuilder() {
            return Builder.newInstance(this);
        }

        public int getTableCount() {
            // A parsed instance may hold null here, which counts as zero tables.
            return null == tables ? 0 : tables.size();
        }

        public List<Table> getTables() {
            // Returns a copy, so changes to the returned list never reach this Program. Null gives
            // an empty list.
            return normalize(tables);
        }

        public Table getTableByPrefix(String value) {
            // An empty prefix would match every name, so null and empty both return null instead
            // of the first table.
            if (null == value || value.isEmpty()) return null;

            // Returns the first match in list order. With tables "abc" then "abd", prefix "ab"
            // returns "abc".
            for (Table table : getTables()) {
                if (null == table || null == table.name || !table.name.startsWith(value)) continue;

                return table;
            }

            return null;
        }

        /* * * O B J E C T S */

        public static class Table {

            @SerializedName("name")
            public final String name;

            @SerializedName("cell_count")
            public final String cellCount;

            @SerializedName("duration")
            public final String duration;

            /* * * F A C T O R Y */

            public static class Builder extends WSDPub.Builder {
                private String name = "";
                private String cellCount = "";
                private String duration = "";

                /* * * S T A T I C   M E T H O D S */

                public static Builder newInstance() {
                    return new Builder();
                }

                /* * * C O N S T R U C T O R */

                private Builder() {
                    super();
                }

                /* * * C R E A T I O N */

                public Table create() {
                    return new Table(this);
                }

                /* * * S E T T E R S */

                public Builder setName(String value) {
                    name = normalize(value);
                    return this;
                }

                public Builder setCellCount(String value) {
                    cellCount = normalize(value);
                    return this;
                }

                public Builder setDuration(String value) {
                    duration = normalize(value);
                    return this;
                }
            }

            /* * * C O N S T R U C T O R */

            private Table(Builder builder) {
                name = builder.name;
                cellCount = builder.cellCount;
                duration = builder.duration;
            }

            /* * * O B J E C T   M E T H O D S */

            @Override
            public String toString() {
                return "Program.Table " + toJson();
            }

            /* * * S E R I A L I Z A T I O N */

            public String toJson() {
                return new Gson().toJson(this);
            }

            /* * * P R O P E R T I E S */

            public int getCellCount() {
                // Integer.parseInt throws NumberFormatException for null as well, so a missing
                // value, non-numeric text or one beyond int range gives 0. Negatives clamp to 0:
                // "12" gives 12, "-5" gives 0.
                try {
                    int value = Integer.parseInt(cellCount);
                    return value < 0 ? 0 : value;
                } catch (NumberFormatException ignore) {}

                return 0;
            }

            /**
             * Same rule as getCellCount. "30" gives 30, "-1" gives 0, and "1.5" gives 0 because
             * parseInt rejects decimals.
             */
            public int getDuration() {
                try {
                    int value = Integer.parseInt(duration);
                    return value < 0 ? 0 : value;
                } catch (NumberFormatException ignore) {}

                return 0;
            }
        }
    }

    // pub.cmd.partition
    public static class Partition extends WSDPub {

        @SerializedName("action")
        public final String action;

        @SerializedName("id")
        public final String id;

        @SerializedName("name")
        public final String name;

        @SerializedName("type")
        public final String type;

        /* * * F A C T O R Y */

        public static class Builder extends WSDPub.Builder {
            private String action = "";
            private String id = "";
            private String name = "";
            private String type = "";

            /* * * S T A T I C   M E T H O D S */

            public static Builder newInstance() {
                return new Builder();
            }

            public static Builder newInstance(Partition data) {
                if (null == data) return newInstance();

                return newInstance()
                        .setAction(data.action)
                        .setID(data.id)
                        .setName(data.name)
                        .setType(data.type);
            }

            public static Partition parse(String json) {
                try {
                    return new Gson().fromJson(json, new TypeToken<Partition>() {}.getType());
                } catch (JsonSyntaxException ignore) {
                    // The fallback's cmd is Unknown, not Partition.
                    return new Partition();
                }
            }

            /* * * C O N S T R U C T O R */

            private Builder() {
                super();
                super.setCmd(Cmd.Partition.key);
            }

            /* * * C R E A T I O N */

            public Partition create() {
                return new Partition(this);
            }

            /* * * S E T T E R S */

            public Builder setAction(String value) {
                action = normalize(value);
                return this;
            }

            public Builder setID(String value) {
                id = normalize(value);
                return this;
            }

            public Builder setName(String value) {
                name = normalize(value);
                return this;
            }

            public Builder setType(String value) {
                type = normalize(value);
                return this;
            }
        }

        /* * * C O N S T R U C T O R */

        private Partition(Builder builder) {
            super(builder);
            action = builder.action;
            id = builder.id;
            name = builder.name;
            type = builder.type;
        }

        private Partition() {
            super();

            action = "";
            id = "";
            name = "";
            type = "";
        }

        /* * * O B J E C T   M E T H O D S */

        @Override
        public String toString() {
            return STAG + "." + getClass().getSimpleName() + " " + toJson();
        }

        /* * * S E R I A L I Z A T I O N */

        public Builder toBuilder() {
            return Builder.newInstance(this);
        }
    }

    // pub.cmd.partition -> button
    public static class PartButton extends Partition {

        @SerializedName("intent")
        public final String intent;

        @SerializedName("invoke_url")
        public final String invokeUrl;

        /* * * F A C T O R Y */

        public static class Builder extends Partition.Builder {
            private String intent = "";
            private String invokeUrl = "";

            /* * * S T A T I C   M E T H O D S */

            public static Builder newInstance() {
                return new Builder();
            }

            public static Builder newInstance(PartButton data) {
                if (null == data) return newInstance();

                return newInstance()
                        .setAction(data.action)
                        .setID(data.id)
                        .setName(data.name)
                        .setType(data.type)
                        .setIntent(data.intent)
                        .setInvokeUrl(data.invokeUrl);
            }

            public static PartButton parse(String json) {
                try {
                    return new Gson().fromJson(json, new TypeToken<PartButton>() {}.getType());
                } catch (JsonSyntaxException ignore) {
                    // The fallback's cmd is Unknown, and intent and invokeUrl are empty.
                    return new PartButton();
                }
            }

            /* * * C O N S T R U C T O R */

            private Builder() {
                // There is no setCmd call here. Partition.Builder's constructor already sets the
                // partition key, so a PartButton serializes with cmd "partition" and getCmd()
                // returns Partition.
                super();
            }

            /* * * C R E A T I O N */

            public PartButton create() {
                return new PartButton(this);
            }

            /* * * S E T T E R S */

            @Override
            public Builder setAction(String value) {
                // These overrides only narrow the return type to PartButton.Builder. Without them,
                // chaining after setAction yields Partition.Builder, and newInstance(PartButton)
                // could not reach setIntent.
                super.setAction(value);
                return this;
            }

            @Override
            public Builder setID(String value) {
                super.setID(value);
                return this;
            }

            @Override
            public Builder setName(String value) {
                super.setName(value);
                return this;
            }

            @Override
            public Builder setType(String value) {
                super.setType(value);
                return this;
            }

            public Builder setIntent(String value) {
                intent = normalize(value);
                return this;
            }

            public Builder setInvokeUrl(String value) {
                invokeUrl = normalize(value);
                return this;
            }
        }

        /* * * C O N S T R U C T O R */

        private PartButton(Builder builder) {
            super(builder);
            intent = builder.intent;
            invokeUrl = builder.invokeUrl;
        }

        private PartButton() {
            super();

            intent = "";
            invokeUrl = "";
        }

        /* * * O B J E C T   M E T H O D S */

        @Override
        public String toString() {
            return STAG + "." + getClass().getSimpleName() + " " + toJson();
        }

        /* * * S E R I A L I Z A T I O N */

        @Override
        public Builder toBuilder() {
            // Without this override, calling toBuilder on a PartButton would use
            // Partition.Builder.newInstance and drop intent and invokeUrl.
            return Builder.newInstance(this);
        }
    }

    /* * * C L A S S E S */

    private static abstract class Builder {
        /**
         * Subtype builder constructors overwrite this with their Cmd key.
         */
        private String cmd = "";

        /* * * S E T T E R S */

        private Builder setCmd(String value) {
            cmd = normalize(value);
            return this;
        }
    }
}
