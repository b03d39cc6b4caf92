/*
 * Holds one log-switch setting: a category, an on/off flag and an upload time of day stored as
 * epoch milliseconds, with Long.MIN_VALUE meaning no time is known. The private constructor is
 * reached only through the two static factories. The string factory turns "HHmm" text into
 * milliseconds, and toString formats them back with the same pattern.
 */
package imm.cms.info.cmd;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSwitch {
    
    private static final String STAG = LogSwitch.class.getSimpleName();
    
    /**
     * Sentinel tested by isValidUploadTime; it is set when the time string is null or fails to
     * parse.
     */
    public static final long TIMESTAMP_UNDEFINE = Long.MIN_VALUE;
    private static final String DATE_PATTERN = "HHmm";
    
    public enum Type { PLAY, TOUCH, UNKNOWN };
    
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    
    public final Type type;
    public final boolean enable;
    public final long uploadTime;
    
    public static LogSwitch parseRawData(Type type, boolean enable, String uploadTime) {
        if (uploadTime == null) {
            return new LogSwitch(type, enable, TIMESTAMP_UNDEFINE);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        long ts = TIMESTAMP_UNDEFINE;
        try {
            // Only hours and minutes are read, in the default time zone, so "0130" becomes 1 h 30
            // min after midnight of the epoch day, which is 5,400,000 in a UTC zone.
            Date date = sdf.parse(uploadTime);
            ts = date.getTime();
        } catch (ParseException e) {
            Log.w(STAG, "parseRawData(): " + e.toString());
        }
        return new LogSwitch(type, enable, ts);
    }
    
    public static LogSwitch parseData(Type type, boolean enable, long uploadTime) {
        return new LogSwitch(type, enable, uploadTime);
    }
    
    private LogSwitch(Type type, boolean enable, long uploadTime) {
        // A null type becomes UNKNOWN, so the public field is never null.
        this.type = (type == null) ? Type.UNKNOWN : type;
        this.enable = enable;
        this.uploadTime = uploadTime;
    }
    
    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        StringBuilder buf = new StringBuilder();
        buf.append(TAG)
           .append(" {")
           .append(type)
           .append(", ")
           .append(enable);
        buf.append(", ").append(sdf.format(new Date(this.uploadTime)));
        buf.append("}");
        return buf.toString();
    }
    
    public boolean isValidUploadTime() {
        return (this.uploadTime != TIMESTAMP_UNDEFINE);
    }

}
