/*
 * Holds one weekly device switch: a type, an enabled flag and one time-of-day timestamp per
 * weekday, indexed by Day.value. parseRawData fills it from seven pipe-separated "HH:mm" entries,
 * and parseData fills it from a seven-long array. Both start from the constructor's all-undefined
 * array and leave it unchanged on malformed input. hasTime and getTime read single slots, with
 * TIMESTAMP_UNDEFINE marking days without a time.
 */
package imm.cms.info.cmd;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DeviceSwitch
{
    /**
     * Monday comes first, and value equals the ordinal 0 to 6, which is the array index and the
     * column position in the raw list; reordering the constants remaps the columns.
     */
    public static enum Day    { MONDAY
                              , TUESDAY
                              , WEDNESDAY
                              , THURSDAY
                              , FRIDAY
                              , SATURDAY
                              , SUNDAY;
                                
                                public final int value;
                                private Day() {
                                    value = ordinal();
                                }
    }
    public static enum Type   { ON("1"), OFF("0"), UNKNOWN("")
                                ;
                                public final String value;
                                private Type(String value) {
                                    this.value = value;
                                }
    }
    
    /**
     * Seven, one slot per Day constant.
     */
    public static final int  DAY_OF_WEEK_MAX    = Day.values().length;
    /**
     * Sentinel meaning no time set for that day; every slot starts at this value.
     */
    public static final long TIMESTAMP_UNDEFINE = Long.MIN_VALUE;
    
    private static final String DATE_PATTERN    = "HH:mm";
    
    private final String  TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    
    private final boolean mEnable;
    private final Type    mType;
    /**
     * The array reference is final, but its contents are written by the static factories after
     * construction.
     */
    private final long[]  mTimestamps = new long[DAY_OF_WEEK_MAX];
    
    public static DeviceSwitch parseRawData(Type type, boolean enable, String delimited) {
        DeviceSwitch dp = new DeviceSwitch(type, enable);
        if (delimited == null) {
            return dp;
        }
        
        // Splits on a literal bar. Empty entries count toward the required seven, and any other
        // count, including an empty input string, is logged and leaves all days undefined.
        String[] row = TextUtils.split(delimited, "\\|");
        if (row == null || row.length != dp.mTimestamps.length) {
            Log.w(dp.TAG, "parseRawData(): Invalid format! " + delimited);
            return dp;
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        for (int i=0; i<dp.mTimestamps.length; i++) {
            try {
                // The parsed time falls on the epoch date in the default time zone, e.g. "08:30"
                // in UTC gives 30600000. An empty entry throws and is skipped silently, so that
                // day stays undefined.
                Date time = sdf.parse(row[i]);
                dp.mTimestamps[i] = time.getTime();
            } catch (ParseException e) {
                if (row[i] == null || row[i].isEmpty()) {
                    // Do Nothing
                } else {
                    Log.w(dp.TAG, "parseRawData(): " + i + " " + e.toString());
                }
            }
        }
        return dp;
    }
    
    /**
     * Copies the array only when it has exactly seven entries; otherwise every day stays
     * undefined.
     */
    public static DeviceSwitch parseData(Type type, boolean enable, long[] timestamps) {
        DeviceSwitch dp = new DeviceSwitch(type, enable);
        if (timestamps == null || timestamps.length != dp.mTimestamps.length) {
            return dp;
        }
        
        for (int i=0; i<dp.mTimestamps.length; i++) {
            dp.mTimestamps[i] = timestamps[i];
        }
        return dp;
    }
    
    private DeviceSwitch(Type type, boolean enable) {
        // A null type becomes UNKNOWN, so getType never returns null.
        mType = (type == null) ? Type.UNKNOWN : type;
        mEnable = enable;
        Arrays.fill(mTimestamps, TIMESTAMP_UNDEFINE);
    }
    
    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        // Days without a time print as empty slots between the bars, mirroring the raw input
        // format.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) 
                + " {" + mType + ", " + mEnable + ", "
                + (hasTime(Day.MONDAY   ) ? sdf.format(new Date(mTimestamps[Day.MONDAY   .value])) : "") + "|"
                + (hasTime(Day.TUESDAY  ) ? sdf.format(new Date(mTimestamps[Day.TUESDAY  .value])) : "") + "|"
                + (hasTime(Day.WEDNESDAY) ? sdf.format(new Date(mTimestamps[Day.WEDNESDAY.value])) : "") + "|"
                + (hasTime(Day.THURSDAY ) ? sdf.format(new Date(mTimestamps[Day.THURSDAY .value])) : "") + "|"
                + (hasTime(Day.FRIDAY   ) ? sdf.format(new Date(mTimestamps[Day.FRIDAY   .value])) : "") + "|"
                + (hasTime(Day.SATURDAY ) ? sdf.format(new Date(mTimestamps[Day.SATURDAY .value])) : "") + "|"
                + (hasTime(Day.SUNDAY   ) ? sdf.format(new Date(mTimestamps[Day.SUNDAY   .value])) : "")
                + "}";
    }
    
    public Type getType() {
        return mType;
    }
    
    /**
     * Returns the sentinel both for a null day and for an unset day, so callers should check
     * hasTime first.
     */
    public long getTime(Day day) {
        if (day == null) {
            Log.w(TAG, "getTime(): Invalid day!");
            return TIMESTAMP_UNDEFINE;
        }
        return mTimestamps[day.value];
    }
    
    public boolean hasTime(Day day) {
        if (day == null) {
            Log.w(TAG, "hasTime(): Invalid day!");
            return false;
        }
        return mTimestamps[day.value] != TIMESTAMP_UNDEFINE;
    }
    
    public boolean isDeviceON() {
        return mType == Type.ON;
    }
    
    public boolean isDeviceOFF() {
        return mType == Type.OFF;
    }
    
    public boolean isEnable() { 
        return mEnable;
    }
}
