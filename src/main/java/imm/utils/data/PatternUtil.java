/*
 * Validation helpers for user-entered text: URL, IPv4 address, port, color and text size. Also
 * formats the current time with a pattern the caller supplies.
 */
package imm.utils.data;

import android.graphics.Color;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PatternUtil {
    public static boolean isValidUrl(String pText) {
        return URLUtil.isValidUrl(pText);
    }
    public static boolean isValidIP(String pText) {
        if( pText == null ) {
            return false;
        }
        return Patterns.IP_ADDRESS.matcher(pText).matches();
    }
    public static boolean isValidPort(String pText) {
        if( pText == null ) {
            return false;
        }
        try {
            int value = Integer.parseInt(pText);
            // A port is valid from 0 to 65535 inclusive; "70000" or non-numeric text gives false.
            return value >= 0 && value <= 65535;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    public static boolean isValidPort(int pText) {return pText >= 0 && pText <= 65535;}
    public static boolean isValidColor(String pText) {
        if( pText == null ) {
            return false;
        }
        try {
            // Valid means whatever Color.parseColor accepts; it throws IllegalArgumentException on
            // text it does not recognize, which becomes false.
            Color.parseColor(pText);
            return true;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }
    public static boolean isValidTextSize(String pText) {
        if( pText == null ) {
            return false;
        }
        try {
            return Integer.parseInt(pText) >= 0;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    public static String getCurrentTime(String pFormat) {
        try {
            // An invalid or null pattern makes SimpleDateFormat throw a runtime exception, which
            // becomes an empty string; the default locale and time zone apply.
            return new SimpleDateFormat(pFormat).format(new Date());
        }
        catch (RuntimeException e) {
            return "";
        }
    }
}
