/*
 * Models a dispatch file that Gson reads through Builder.loadJsonDispatchFile. The lookups chain
 * together: a schedule item's programID finds a Program, the program's id selects its Partitions,
 * and a partition's defaultPlaylistID finds a PlayList. JsonDispatch has no no-arg constructor, so
 * Gson can create it without running one, and any top-level key missing from the file is left
 * null. For that reason every accessor checks for null, and list getters return copies. The nested
 * classes have private no-arg constructors, which Gson calls, so their defaults remain for keys
 * the JSON omits.
 */
package imm.cms.info.interaction;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatch description read from JSON: a schedule, programs, partitions of the
 * programs and playlists of the partitions.
 */
public class JsonDispatch
{

    /**
     * Public, but it can be null after loading. Callers should check hasSchedule() before reading
     * it.
     */
    @SerializedName("schedule") public final Schedule schedule;

    @SerializedName("programs") private final List<Program> programs;

    @SerializedName("partitions") private final List<Partition> partitions;

    @SerializedName("playlists") private final List<PlayList> playLists;

    private JsonDispatch(Builder aBuilder)
    {
        schedule = new Schedule();
        programs = new ArrayList<>();
        partitions = new ArrayList<>();
        playLists = new ArrayList<>();
    }

    /**
     * Uses a default Gson, which writes the SerializedName keys and, by default, leaves out fields
     * that are null.
     */
    public String toJson()
    {
        return new Gson().toJson(this);
    }

    @Override
    public String toString()
    {
        return "JsonDispatch " + toJson();
    }

    public boolean hasSchedule()
    {
        // False when the schedule is absent or has no items.
        return schedule != null && schedule.hasItem();
    }

    public boolean hasProgram()
    {
        return getProgramCount() > 0;
    }

    public boolean hasPartition()
    {
        return getPartitionCount() > 0;
    }

    public boolean hasPlayList()
    {
        return getPlayListCount() > 0;
    }

    public Program getProgram(int Index)
    {
        // An index out of range gives null instead of an exception. For example, with two
        // programs, getProgram(2) and getProgram(-1) both return null.
        return programs != null && Index >= 0 && Index < programs.size() ? programs.get(Index) : null;
    }

    public Program getProgram(Schedule.Item rhs)
    {
        // Follows a schedule item to its program through programID. Returns null for a null item
        // or an id that matches nothing.
        return (rhs == null) ? null : getProgram(rhs.programID);
    }

    public Program getProgram(String ID)
    {
        // A null or empty ID returns null without scanning. The first program with an equal id
        // wins, so with duplicate ids the later programs are never returned.
        if ((ID != null) && (!ID.isEmpty()))
        {
            if (programs != null)
            {
                for (Program program : programs)
                {
                    if (ID.equals(program.id))
                    {
                        return program;
                    }
                }
            }
        }
        return null;
    }

    public int getScheduleCount()
    {
        // Returns 0, not an exception, when the schedule is absent.
        return hasSchedule() ? schedule.getItemCount() : 0;
    }

    public List<Program> getPrograms()
    {
        // Returns a new list, so adding or removing entries does not touch the dispatch. The
        // Program objects inside are shared, not copied.
        return (programs == null) ? (new ArrayList<Program>()) : (new ArrayList<>(programs));
    }

    public int getProgramCount()
    {
        return programs == null ? 0 : programs.size();
    }

    public Partition getPartition(int Index)
    {
        return partitions != null && Index >= 0 && Index < partitions.size() ? partitions.get(Index) : null;
    }

    public List<Partition> getPartition(Program rhs)
    {
        // Selects the partitions of a program by its id. A null program gives an empty list.
        return (rhs == null) ? (new ArrayList<Partition>()) : (getPartitionByProgramID(rhs.id));
    }

    public List<Partition> getPartitionByProgramID(String ProgramID)
    {
        // Collects every match in file order and skips null entries. The result is never null; it
        // is empty for a null or empty id or when nothing matches.
        List<Partition> tmpPartitions = new ArrayList<>();
        if ((ProgramID != null) && (!ProgramID.isEmpty()))
        {
            if (partitions != null)
            {
                for (Partition partition : partitions)
                {
                    if ((partition != null) && (ProgramID.equals(partition.programID)))
                    {
                        tmpPartitions.add(partition);
                    }
                }
            }
        }
        return tmpPartitions;
    }

    public int getPartitionCount()
    {
        return partitions == null ? 0 : partitions.size();
    }

    public PlayList getPlayList(int Index)
    {
        return playLists != null && Index >= 0 && Index < playLists.size() ? playLists.get(Index) : null;
    }

    public PlayList getPlayList(String ID)
    {
        if ((ID != null) && (!ID.isEmpty()))
        {
            if (playLists != null)
            {
                for (PlayList playList : playLists)
                {
                    // Skips null entries and returns the first playlist whose id equals ID.
                    if ((playList != null) && (ID.equals(playList.id)))
                    {
                        return playList;
                    }
                }
            }
        }
        return null;
    }

    public List<PlayList> getPlayLists()
    {
        return (playLists == null) ? (new ArrayList<PlayList>()) : (new ArrayList<>(playLists));
    }

    public int getPlayListCount()
    {
        return playLists == null ? 0 : playLists.size();
    }

    public PlayList getDefaultPlayList(Partition rhs)
    {
        // Resolves a partition's default playlist by its defaultPlaylistID. Returns null if the
        // partition is null or no playlist has that id.
        return (rhs == null) ? null : getPlayList(rhs.defaultPlaylistID);
    }

    // --------------------------------------------------------------------------------------------------------
    public static class Schedule
    {

        @SerializedName("items")
        private final List<Item> items;

        /**
         * Gson calls this private constructor, so items starts as an empty list when the JSON has
         * no items key. An explicit null in the JSON still leaves it null, which is why the
         * getters check.
         */
        private Schedule()
        {
            items = new ArrayList<>();
        }

        public String toJson()
        {
            return new Gson().toJson(this);
        }

        @Override
        public String toString()
        {
            return toJson();
        }

        public boolean hasItem()
        {
            return getItemCount() > 0;
        }

        public Item getItem(int Index)
        {
            // Checks the bounds in the same way as JsonDispatch.getProgram(int): an index out of
            // range returns null.
            return items != null && Index >= 0 && Index < items.size() ? items.get(Index) : null;
        }

        public List<Item> getItems()
        {
            return (items == null) ? (new ArrayList<Item>()) : new ArrayList<>(items);
        }

        public int getItemCount()
        {
            return items == null ? 0 : items.size();
        }

        // ----------------------------------------------------------------------------------------------------
        public static class Item
        {

            @SerializedName("programId")
            public final String programID;

            @SerializedName("startDate")
            public final String startDate;

            @SerializedName("endDate")
            public final String endDate;

            @SerializedName("dayOfWeek")
            public final int dayOfWeek;

            @SerializedName("startTime")
            public final String startTime;

            @SerializedName("endTime")
            public final String endTime;

            /**
             * Gson keeps these defaults for keys the JSON leaves out. dayOfWeek is -1 in that
             * case.
             */
            private Item()
            {
                programID = "";
                startDate = "";
                endDate = "";
                dayOfWeek = -1;
                startTime = "";
                endTime = "";
            }

            public String toJson()
            {
                return new Gson().toJson(this);
            }

            @Override
            public String toString()
            {
                return toJson();
            }

        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class Program
    {

        @SerializedName("id")
        public final String id;

        @SerializedName("name")
        public final String name;

        @SerializedName("left")
        public final int left;

        @SerializedName("top")
        public final int top;

        @SerializedName("width")
        public final int width;

        @SerializedName("height")
        public final int height;

        @SerializedName("bgColor")
        public final String bgColor;

        @SerializedName("bgMusicFileName")
        public final String bgMusicFileName;

        @SerializedName("bgImageFileName")
        public final String bgImageFileName;

        /**
         * These defaults stay for any key the JSON omits. Position and size default to 0.
         */
        private Program()
        {
            id = "";
            name = "";
            left = 0;
            top = 0;
            width = 0;
            height = 0;
            bgColor = "";
            bgMusicFileName = "";
            bgImageFileName = "";
        }

        public String toJson()
        {
            return new Gson().toJson(this);
        }

        @Override
        public String toString()
        {
            return toJson();
        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class Partition
    {

        @SerializedName("id")
        public final String id;

        @SerializedName("name")
        public final String name;

        @SerializedName("left")
        public final int left;

        @SerializedName("top")
        public final int top;

        @SerializedName("width")
        public final int width;

        @SerializedName("height")
        public final int height;

        @SerializedName("programId")
        public final String programID;

        @SerializedName("type")
        public final String type;

        @SerializedName("index")
        public final int index;

        @SerializedName("defaultPlaylistId")
        public final String defaultPlaylistID;

        @SerializedName("text")
        public final String text;

        @SerializedName("volume")
        public final int volume;

        @SerializedName("isMajor")
        public final boolean isMajor;

        @SerializedName("videoPlayer")
        public final String videoPlayer;

        @SerializedName("browser")
        public final String browser;

        @SerializedName("browserScale")
        public final int browserScale;

        @SerializedName("labelProperty")
        public final LabelProperty labelProperty;

        /**
         * Defaults for omitted keys are index -1, volume 100 and browserScale 100. labelProperty
         * gets its own default object, so it is non-null unless the JSON gives it as null.
         */
        private Partition()
        {
            id = "";
            name = "";
            left = 0;
            top = 0;
            width = 0;
            height = 0;
            programID = "";
            type = "";
            index = -1;
            defaultPlaylistID = "";
            text = "";
            volume = 100;
            isMajor = false;
            videoPlayer = "";
            browser = "";
            browserScale = 100;
            labelProperty = new LabelProperty();
        }

        public String toJson()
        {
            return new Gson().toJson(this);
        }

        @Override
        public String toString()
        {
            return toJson();
        }

        public boolean hasLabelProperty()
        {
            // False only when the JSON set labelProperty to null, since the constructor always
            // supplies one.
            return (labelProperty != null);
        }

        // ----------------------------------------------------------------------------------------------------
        public static class LabelProperty
        {

            @SerializedName("color")
            public final String color;

            @SerializedName("bgColor")
            public final String bgColor;

            @SerializedName("textAlign")
            public final int textAlign;

            @SerializedName("fontFamily")
            public final String fontFamily;

            @SerializedName("fontStyle")
            public final int fontStyle;

            @SerializedName("fontSize")
            public final int fontSize;

            /**
             * Defaults kept when the JSON object lacks these keys: textAlign 5, fontStyle 0 and
             * fontSize 32.
             */
            private LabelProperty()
            {
                color = "";
                bgColor = "";
                textAlign = 5;
                fontFamily = "";
                fontStyle = 0;
                fontSize = 32;
            }

            public String toJson()
            {
                return new Gson().toJson(this);
            }

            @Override
            public String toString()
            {
                return toJson();
            }

        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class PlayList
    {

        @SerializedName("id")
        public final String id;

        @SerializedName("name")
        public final String name;

        @SerializedName("items")
        private final List<Item> items;

        /**
         * Gson uses this constructor, so a playlist without an items key gets an empty list.
         */
        private PlayList()
        {
            id = "";
            name = "";
            items = new ArrayList<>();
        }

        public String toJson()
        {
            return new Gson().toJson(this);
        }

        @Override
        public String toString()
        {
            return toJson();
        }

        public boolean hasItem()
        {
            return getItemCount() > 0;
        }

        public Item getItem(int Index)
        {
            // Index bounds are checked the same way as elsewhere in this class: out of range
            // returns null.
            return items != null && Index >= 0 && Index < items.size() ? items.get(Index) : null;
        }

        public List<Item> getItems()
        {
            return (items == null) ? (new ArrayList<Item>()) : new ArrayList<>(items);
        }

        public int getItemCount()
        {
            return items == null ? 0 : items.size();
        }

        // ----------------------------------------------------------------------------------------------------
        public static class Item
        {

            @SerializedName("index")
            public final int index;

            @SerializedName("type")
            public final String type;

            @SerializedName("title")
            public final String title;

            @SerializedName("fileName")
            public final String fileName;

            @SerializedName("url")
            public final String url;

            @SerializedName("duration")
            public final int duration;

            @SerializedName("effect")
            public final int effect;

            /**
             * Defaults kept for omitted keys: index -1, duration 10 and effect 0.
             */
            private Item()
            {
                index = -1;
                type = "";
                title = "";
                fileName = "";
                url = "";
                duration = 10;
                effect = 0;
            }

            public String toJson()
            {
                return new Gson().toJson(this);
            }

            @Override
            public String toString()
            {
                return toJson();
            }

        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class Builder
    {

        /**
         * Log tag, formed as "JsonDispatch.Builder".
         */
        private static final String TAG = JsonDispatch.class.getSimpleName() + '.' + Builder.class.getSimpleName();

        private Builder()
        {
        }

        public static Builder newInstance()
        {
            return new Builder();
        }

        /**
         * The JsonDispatch constructor ignores the builder, so this always gives an empty
         * dispatch: an empty schedule and three empty lists.
         */
        public JsonDispatch create()
        {
            return new JsonDispatch(this);
        }

        /**
         * Reads and parses the file at FilePath. Returns null when the file cannot be opened or
         * the JSON is malformed, and logs a warning either way. Other exceptions, such as a
         * JsonIOException from a read error, are not caught here.
         */
        public static JsonDispatch loadJsonDispatchFile(String FilePath)
        {
            try
            {
                FileReader fileReader = new FileReader(FilePath);
                JsonReader jsonReader = new JsonReader(fileReader);
                try
                {
                    // Gson builds the object itself and does not go through create(), so JSON keys
                    // that are missing stay null, unlike the empty lists that create() gives.
                    return new Gson().fromJson(jsonReader, new TypeToken<JsonDispatch>()
                    {
                    }.getType());
                } finally
                {
                    try
                    {
                        // Closing the JsonReader also closes the FileReader under it. A close
                        // failure is only logged, so a parse that succeeded is still returned.
                        jsonReader.close();
                    } catch (IOException CloseEx)
                    {
                        Log.w(TAG, "loadJsonDispatch(): " + CloseEx);
                    }
                }
            } catch (FileNotFoundException FileIOEx)
            {
                Log.w(TAG, "loadJsonDispatch(): " + FileIOEx);
                return null;
            } catch (JsonSyntaxException JsonEx)
            {
                // The file path is logged together with the syntax error to show which file
                // failed.
                Log.w(TAG, "loadJsonDispatch(): " + FilePath + " " + JsonEx);
                return null;
            }

        }

    }

}
