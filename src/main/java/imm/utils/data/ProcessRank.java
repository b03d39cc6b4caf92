/*
 * Parses the text of a process listing into an Items snapshot of Item records, one per process
 * line. parse first searches for the column header and only then reads data lines. It builds each
 * Item and the final Items through private builder methods, which it can call because nested
 * members share access within the outer class. Every field keeps the raw column string, and both
 * Items and Item serialize to JSON through JsonSerialization.
 */
package imm.utils.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessRank {

    // Objects
    private static final Pattern PAT_UMS110 = Pattern.compile("\\s*(PID)\\s+(PR)\\s+(CPU%)\\s+(S)\\s+(#THR)\\s+(VSS)\\s+(RSS)\\s+(PCY)\\s+(UID)\\s+(Name)");
    /**
     * Ten runs of non-space text separated by whitespace, with optional leading space. matches()
     * needs the whole line, so a line with an eleventh token, such as a name containing a space,
     * is skipped.
     */
    private static final Pattern ITEM_USM110 = Pattern.compile("\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)");

    // Instructions
    private static boolean isMatch(String pLine, Pattern pPattern) {return pPattern.matcher(pLine).matches();}

    // Interfaces
    public static Items parse(String pInput) {
        // Output items
        final String[] inputArray = pInput == null ? new String[]{} : pInput.split("\n");
        // Null input yields no lines, so create() still returns an Items with a timestamp and zero
        // entries.
        final Items.Builder out = Items.Builder.newInstance();

        // Abstract result
        int mode = 0;
        Matcher m;

        // Parse lines
        for( String line : inputArray )
        {
            // Mode 0 searches for the header line, and mode 1, entered right after it, turns each
            // matching line into an Item. Nothing switches back to mode 0, and lines before the
            // header are ignored.
            if( mode == 0 )
            {
                if( isMatch(line, PAT_UMS110) )
                {
                    // The header line also fits ITEM_USM110, but because mode switches here in the
                    // same pass, the header is kept out of the results.
                    mode = 1;
                }
            }
            else if( mode == 1 )
            {
                m = ITEM_USM110.matcher(line);
                // For "1234 0 5% S 12 900K 300K fg u0_a5 myproc", groups 1 to 10 give pid 1234, pr
                // 0, cpu 5%, s S, thr 12, vss 900K, rss 300K, pcy fg, uid u0_a5 and name myproc.
                // Lines that don't match, such as blank ones, are skipped without leaving mode 1.
                if( m.matches() ) {
                    out.add(Item.Builder.newInstance()
                            .setPID (m.group(1))
                            .setPR  (m.group(2))
                            .setCPU (m.group(3))
                            .setS   (m.group(4))
                            .setTHR (m.group(5))
                            .setVSS (m.group(6))
                            .setRSS (m.group(7))
                            .setPCY (m.group(8))
                            .setUID (m.group(9))
                            .setName(m.group(10))
                            .create());
                }
            }
        }

        // The timestamp is taken when create runs, after all lines have been parsed.
        return out.create();
    }

    // Implementations - Items
    public static class Items extends JsonSerialization {

        // Objects
        public final long timestamp;
        @SerializedName("items")
        private final List<Item> items;

        // Methods - Static
        private Items(Builder pBuilder) {
            // Copies the builder's list, so the snapshot cannot change through the builder
            // afterwards.
            timestamp = pBuilder.timestamp;
            items = new ArrayList<>(pBuilder.items);
        }

        // Methods
        public List<Item> getItems() {return JsonHelper.normalize(items);}
        /**
         * A negative or past-the-end index returns null rather than throwing.
         */
        public Item getItem(int pIndex) {
            if( items == null || pIndex < 0 || pIndex >= items.size() ) {
                return null;
            }
            return items.get(pIndex);
        }
        public int getItemCount(){
            if( items == null ) {
                return 0;
            }
            return items.size();
        }

        // Implementations - Builder
        public static class Builder {

            // Objects
            private long timestamp;
            private final List<Item> items;

            // Methods - Static
            public static Builder newInstance() {return new Builder();}
            private Builder() {
                timestamp = 0;
                items = new ArrayList<>();
            }

            // Methods
            public Items create() {
                // Each create call stamps the current wall-clock millis, so two Items made from
                // one builder each get their own time.
                timestamp = System.currentTimeMillis();
                return new Items(this);
            }
            /**
             * Null items are ignored, which keeps the list free of null.
             */
            private Builder add(Item pItem) {
                if( pItem == null ) {
                    return this;
                }
                items.add(pItem);
                return this;
            }
            /**
             * Replaces the whole list; passing null just clears it.
             */
            private Builder set(List<Item> pItems) {
                items.clear();
                if( pItems != null ) {
                    items.addAll(pItems);
                }
                return this;
            }
        }
    }

    // Implementations - Items
    public static class Item extends JsonSerialization {

        // Objects
        @SerializedName("pid")
        public final String pid;
        @SerializedName("pr")
        public final String pr;
        @SerializedName("cpu")
        public final String cpu;
        @SerializedName("s")
        public final String s;
        @SerializedName("thr")
        public final String thr;
        @SerializedName("vss")
        public final String vss;
        @SerializedName("rss")
        public final String rss;
        @SerializedName("pcy")
        public final String pcy;
        @SerializedName("uid")
        public final String uid;
        @SerializedName("name")
        public final String name;

        // Methods - Static
        private Item(Builder pBuilder) {
            // Each field holds its column text unchanged and is never null, because the builder
            // starts with empty strings and its setters turn null into an empty string.
            pid  = pBuilder.pid;
            pr   = pBuilder.pr;
            cpu  = pBuilder.cpu;
            s    = pBuilder.s;
            thr  = pBuilder.thr;
            vss  = pBuilder.vss;
            rss  = pBuilder.rss;
            pcy  = pBuilder.pcy;
            uid  = pBuilder.uid;
            name = pBuilder.name;
        }

        // Implementations - Builder
        public static class Builder {

            // Objects
            private String pid;
            private String pr;
            private String cpu;
            private String s;
            private String thr;
            private String vss;
            private String rss;
            private String pcy;
            private String uid;
            private String name;

            // Methods - Static
            public static Builder newInstance() {return new Builder();}
            private Builder() {
                pid  = "";
                pr   = "";
                cpu  = "";
                s    = "";
                thr  = "";
                vss  = "";
                rss  = "";
                pcy  = "";
                uid  = "";
                name = "";
            }

            // Methods
            public Item create() {return new Item(this);}
            private Builder setPID(String pPID) {
                pid = (pPID == null ? "" : pPID);
                return this;
            }
            private Builder setPR(String pPR) {
                pr = (pPR == null ? "" : pPR);
                return this;
            }
            private Builder setCPU(String pCPU) {
                cpu = (pCPU == null ? "" : pCPU);
                return this;
            }
            private Builder setS(String pS) {
                s = (pS == null ? "" : pS);
                return this;
            }
            private Builder setTHR(String pTHR) {
                thr = (pTHR == null ? "" : pTHR);
                return this;
            }
            private Builder setVSS(String pVSS) {
                vss = (pVSS == null ? "" : pVSS);
                return this;
            }
            private Builder setRSS(String pRSS) {
                rss = (pRSS == null ? "" : pRSS);
                return this;
            }
            private Builder setPCY(String pPCY) {
                pcy = (pPCY == null ? "" : pPCY);
                return this;
            }
            private Builder setUID(String pUID) {
                uid = (pUID == null ? "" : pUID);
                return this;
            }
            private Builder setName(String pName) {
                name = (pName == null ? "" : pName);
                return this;
            }
        }
    }
}
