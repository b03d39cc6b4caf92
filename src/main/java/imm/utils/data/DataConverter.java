/*
 * Converts between strings and byte arrays, as UTF-8 text in both directions and as hexadecimal
 * text in both directions. Bad input is logged, then the UTF-8 methods return an empty result and
 * the hex methods return null, instead of throwing.
 */
package imm.utils.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class DataConverter {

    // Objects
    private static final String TAG = "DataConverter";
    private static final String HEX_REGEX = "-?[0-9a-fA-F]+";
    private static final char[] HEX_TABLE = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F',
    };

    // Methods - Static
    public static boolean isHexExpression(String pData) {
        return pData != null && pData.matches(HEX_REGEX);
    }
    public static byte[] getBytesFromUTF8(String pText) {
        if( pText == null || pText.length() <= 0 ) {
            return new byte[]{};
        }
        try {
            return pText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "getBytesFromUTF8(): " + e.toString());
            return new byte[]{};
        }
    }
    public static String getUTF8FromBytes(byte[] pData) {
        if( pData == null || pData.length <= 0 ) {
            return "";
        }
        try {
            return new String(pData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "getUTF8FromBytes(): " + e.toString());
            return "";
        }
    }
    public static byte[] getBytesFromHEX(String pData) {
        // The regex allows a leading minus and needs at least one hex digit, so an empty string
        // fails it; a leading sign is then rejected here as well.
        if( !isHexExpression(pData) || pData.startsWith("-") ) {
            Log.w(TAG, "getBytesFromHEX(): Invalid expression! " + pData);
            return null;
        }
        if( pData.length() % 2 > 0 ) {
            // An odd length gets a leading zero so the digits pair up: "ABC" becomes "0ABC" and
            // yields {0x0A, 0xBC}.
            pData = "0" + pData;
        }
        final byte[] data = new byte[pData.length()/2];
        for(int i=0; i<pData.length(); i+=2) {
            data[i/2] = (byte) ((Character.digit(pData.charAt(i), 16) << 4) + Character.digit(pData.charAt(i+1), 16));
        }
        return data;
    }
    public static String getHexFromBytes(byte[] pData) {
        if( pData == null ) {
            Log.w(TAG, "getHexFromBytes(): Invalid data! " + pData);
            return null;
        }
        final char[] chars = new char[pData.length * 2];
        for(int i=0; i<pData.length; ++i) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and gives "FF", instead
            // of a negative int whose shift would index past the table.
            int v = pData[i] & 0xFF;
            chars[i*2  ] = HEX_TABLE[v >>> 4];
            chars[i*2+1] = HEX_TABLE[v & 0x0F];
        }
        return new String(chars);
    }
}
