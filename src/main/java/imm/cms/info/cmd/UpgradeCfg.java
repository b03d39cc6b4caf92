/*
 * Models a JSON upgrade configuration with three parts: tasks (each naming a file, a path and a
 * package), fonts (each naming a family and a file), and a fontsSetup word that picks font
 * handling. PSAdmin is filled by Gson from a string or a file, or put together by hand through its
 * Builder from Task and Font objects made by theirs. On a parse error the copy constructors are
 * called with null and each field goes through JsonHelper.normalize, so the caller gets an object
 * rather than an exception. The outer class cannot be instantiated and only groups the nested
 * types.
 */
package imm.cms.info.cmd;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpgradeCfg {

    private static final String TAG = UpgradeCfg.class.getSimpleName();

    private UpgradeCfg() {
    }

    public static class PSAdmin extends JsonSerialization {
        private static final String TAG = UpgradeCfg.TAG + "." +
                PSAdmin.class.getSimpleName();

        /**
         * Gson fills these fields from the JSON keys named in the annotations, so a key absent
         * from the input leaves its field null; the count and fontsSetup checks below guard
         * against that.
         */
        @SerializedName("tasks")
        private final List<Task> tasks;

        @SerializedName("fonts")
        private final List<Font> fonts;

        @SerializedName("fontsSetup")
        public final String fontsSetup;

        private PSAdmin(PSAdmin obj) {
            this.fontsSetup = JsonHelper.normalize((obj == null) ? null : obj.fontsSetup);
            this.tasks = JsonHelper.normalize((obj == null) ? null : obj.tasks);
            this.fonts = JsonHelper.normalize((obj == null) ? null : obj.fonts);
        }

        private PSAdmin(Builder builder) {
            this.fontsSetup = JsonHelper.normalize((builder == null) ? null : builder.fontsSetup);
            this.tasks = JsonHelper.normalize((builder == null) ? null : builder.tasks);
            this.fonts = JsonHelper.normalize((builder == null) ? null : builder.fonts);
        }

        public List<Task> getTasks() {
            return JsonHelper.normalize(this.tasks);
        }

        /**
         * Counts the stored list, not the one getTasks returns, so a null list counts as 0 tasks.
         */
        public int getTaskCount() {
            return (this.tasks == null) ? 0 : this.tasks.size();
        }

        public boolean hasTask() {
            return (getTaskCount() > 0);
        }

        public List<Font> getFonts() {
            return JsonHelper.normalize(this.fonts);
        }

        public int getFontCount() {
            return (this.fonts == null) ? 0 : this.fonts.size();
        }

        public boolean hasFont() {
            return (getFontCount() > 0);
        }

        /**
         * Only the exact words "removeAll" and "upgrade" select an action. Any other fontsSetup,
         * including the Builder's "", selects neither, and the two checks cannot both be true.
         */
        public boolean isRemoveFonts() {
            return ((this.fontsSetup != null) && this.fontsSetup.equals("removeAll"));
        }

        public boolean isUpgradeFonts() {
            return ((this.fontsSetup != null) && this.fontsSetup.equals("upgrade"));
        }

        public static class Task extends JsonSerialization {
            private static final String TAG = PSAdmin.TAG + "." +
                    Task.class.getSimpleName();

            @SerializedName("fileName")
            public final String fileName;

            @SerializedName("filePath")
            public final String filePath;

            @SerializedName("packageName")
            public final String packageName;

            /**
             * Starts with empty strings and maps null to "" in each setter, so a Task built this
             * way has no null fields, unlike one Gson made from JSON missing a key.
             */
            public static class Builder {
                private String fileName = "";
                private String filePath = "";
                private String packageName = "";

                /**
                 * Given an existing Task it copies all three values, which is how getBuilder lets
                 * a caller make an edited copy while the original's final fields stay unchanged.
                 */
                public static Builder newInstance(Task obj) {
                    if (obj == null) {
                        return new Builder();
                    } else {
                        return new Builder()
                                .setFileName(obj.fileName)
                                .setFilePath(obj.filePath)
                                .setPackageName(obj.packageName);
                    }
                }

                private Builder() {
                }

                public Task create() {
                    return new Task(this);
                }

                public Builder setFileName(String fileName) {
                    this.fileName = (fileName == null) ? "" : fileName;
                    return this;
                }

                public Builder setFilePath(String filePath) {
                    this.filePath = (filePath == null) ? "" : filePath;
                    return this;
                }

                public Builder setPackageName(String packageName) {
                    this.packageName = (packageName == null) ? "" : packageName;
                    return this;
                }
            }

            /**
             * Gson returns null for null or empty input, so this can return null. Only a syntax
             * error takes the catch path, where task is still null and a Task built from nothing
             * is returned.
             */
            public static Task parseData(String raw) {
                Gson g = new Gson();
                Task task = null;
                try {
                    task = g.fromJson(raw, new TypeToken<Task>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    Log.w(TAG, "parseData(): " + e);
                    return new Task(task);
                }
                return task;
            }

            private Task(Task obj) {
                this.fileName = JsonHelper.normalize((obj == null) ? null : obj.fileName);
                this.filePath = JsonHelper.normalize((obj == null) ? null : obj.filePath);
                this.packageName = JsonHelper.normalize((obj == null) ? null : obj.packageName);
            }

            private Task(Builder builder) {
                this.fileName = builder.fileName;
                this.filePath = builder.filePath;
                this.packageName = builder.packageName;
            }

            /**
             * Two tasks match when they are the same object or share filePath, even if fileName or
             * packageName differ.
             */
            public boolean equals(Task obj) {
                if (this == obj)
                    return true;
                return this.filePath.equals(obj.filePath);
            }

            public Builder getBuilder() {
                return Builder.newInstance(this);
            }
        }

        public static class Font extends JsonSerialization {
            private static final String TAG = PSAdmin.TAG + "." +
                    Font.class.getSimpleName();

            @SerializedName("family")
            public final String family;

            @SerializedName("file")
            public final String file;

            public static class Builder {
                private String family = "";
                private String file = "";

                /**
                 * Same copy-or-empty rule as Task.Builder.newInstance, applied to the two font
                 * fields.
                 */
                public static Builder newInstance(Font obj) {
                    if (obj == null) {
                        return new Builder();
                    } else {
                        return new Builder()
                                .setFamily(obj.family)
                                .setFile(obj.file);
                    }
                }

                private Builder() {
                }

                public Font create() {
                    return new Font(this);
                }

                public Builder setFamily(String family) {
                    this.family = (family == null) ? "" : family;
                    return this;
                }

                public Builder setFile(String file) {
                    this.file = (file == null) ? "" : file;
                    return this;
                }
            }

            /**
             * Mirrors Task.parseData: a syntax error gives a Font built from null, while null or
             * empty input returns what Gson returns, which is null.
             */
            public static Font parseData(String raw) {
                Gson g = new Gson();
                Font font = null;
                try {
                    font = g.fromJson(raw, new TypeToken<Font>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    Log.w(TAG, "parseData(): " + e);
                    return new Font(font);
                }
                return font;
            }

            private Font(Font obj) {
                this.family = JsonHelper.normalize((obj == null) ? null : obj.family);
                this.file = JsonHelper.normalize((obj == null) ? null : obj.file);
            }

            private Font(Builder builder) {
                this.family = builder.family;
                this.file = builder.file;
            }

            public Builder getBuilder() {
                return Builder.newInstance(this);
            }
        }

        public static PSAdmin parseData(String raw) {
            Gson g = new Gson();
            PSAdmin psAdmin = null;
            try {
                // The anonymous TypeToken subclass carries the full PSAdmin type to Gson, which
                // then fills the nested lists with Task and Font objects.
                psAdmin = g.fromJson(raw, new TypeToken<PSAdmin>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                Log.w(TAG, "parseData(): " + e);
                // psAdmin is still null here because the assignment above did not complete, so the
                // fallback object is built from nothing.
                return new PSAdmin(psAdmin);
            }
            return psAdmin;
        }

        public static PSAdmin parseFile(String filepath) {
            PSAdmin psAdmin = null;
            try {
                // The inner finally closes both readers whether Gson succeeds or throws, before
                // the outer catches log the error.
                FileReader fr = new FileReader(filepath);
                JsonReader jr = new JsonReader(fr);
                try {
                    Gson g = new Gson();
                    psAdmin = g.fromJson(jr, new TypeToken<PSAdmin>() {
                    }.getType());
                    // A file that parses is returned as Gson built it, which is null for an empty
                    // document; only the caught errors reach the fallback below.
                    return psAdmin;
                } finally {
                    jr.close();
                    fr.close();
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "parseFile(): " + e);
            } catch (JsonSyntaxException e) {
                Log.w(TAG, "parseFile(): " + e);
            } catch (IOException e) {
                Log.w(TAG, "parseFile(): " + e);
            }
            // The cast selects the copy constructor over the Builder one, since a bare null would
            // match both.
            return new PSAdmin((PSAdmin) null);
        }

        public static class Builder {
            /**
             * Each Builder owns these lists; add skips null entries and keeps the order of its
             * calls.
             */
            private final List<Task> tasks = new ArrayList<Task>();
            private final List<Font> fonts = new ArrayList<Font>();
            private String fontsSetup = "";

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
            }

            /**
             * create can be called more than once; each PSAdmin receives the builder's current
             * tasks, fonts and fontsSetup.
             */
            public PSAdmin create() {
                return new PSAdmin(this);
            }

            public Builder add(Task task) {
                if (task == null)
                    return this;
                this.tasks.add(task);
                return this;
            }

            public Builder add(Font font) {
                if (font == null)
                    return this;
                this.fonts.add(font);
                return this;
            }

            public Builder setFontsSetup(String fontsSetup) {
                this.fontsSetup = (fontsSetup == null) ? "" : fontsSetup;
                return this;
            }
        }
    }
}
