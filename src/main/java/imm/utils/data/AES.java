/*
 * Wraps javax.crypto AES around one IV and one key, both fixed when the object is built and taken
 * as the UTF-8 bytes of strings. The public encrypt and decrypt pass the stored byte arrays to
 * private helpers. Those helpers build a fresh Cipher on every call, so an instance keeps no
 * cipher state between calls. Any failure is logged and returned as null rather than thrown.
 */
package imm.utils.data;

import android.util.Log;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    // Objects
    private final String TAG = getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());

    // Methods
    public static boolean isNull(byte[] pData) {
        // Returns true for null, empty or all-zero data: {0,0} gives true, while {0,1} returns
        // false at the second byte.
        if( !(pData == null || pData.length == 0) )
        {
            for(int i=0; i<pData.length; ++i) {if(pData[i] != 0) {return false;}}
        }

        return true;
    }

    // Facilities
    private final String mTransformation;

    // Key Part
    private final String mIV ;
    private final String mKEY;
    private final byte[] mIVBytes;
    private final byte[] mKEYBytes;

    // Constants
    public static final String TRANSFORMATION_AES_CBC_PKCS7 = "AES/CBC/PKCS7Padding";

    // Instructions
    public AES(String pIV, String pKEY, String pTransformation) {
        // format
        pIV  = (pIV  == null ? "" : pIV );
        pKEY = (pKEY == null ? "" : pKEY);
        // A null transformation falls back to AES/CBC/PKCS7Padding, and a null IV or key becomes
        // an empty string, so the byte arrays below are empty, never null.
        pTransformation = (pTransformation == null ? TRANSFORMATION_AES_CBC_PKCS7 : pTransformation);

        // assign
        mIV  = pIV ;
        mKEY = pKEY;
        mTransformation = pTransformation;
        mIVBytes  = DataConverter.getBytesFromUTF8(pIV );
        mKEYBytes = DataConverter.getBytesFromUTF8(pKEY);
    }

    // Intefaces
    public byte[] encrypt(byte[] pData) {return encrypt(mIVBytes, mKEYBytes, pData);}
    public byte[] decrypt(byte[] pData) {return decrypt(mIVBytes, mKEYBytes, pData);}

    // Implementations
    private byte[] encrypt(byte[] pIV, byte[] pKEY, byte[] pData) {
        // AES needs a 16, 24 or 32 byte key and CBC needs a 16 byte IV. What must fit is the UTF-8
        // byte length of the strings, not their char count; otherwise init throws and null comes
        // back.
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(pIV);
            SecretKey sk = new SecretKeySpec(pKEY, "AES");
            Cipher ci = Cipher.getInstance(mTransformation);
            ci.init(Cipher.ENCRYPT_MODE, sk, aps);
            return ci.doFinal(pData);
        }
        catch (Exception e) {
            Log.w(TAG, "encrypt(): " + e.toString());
            return null;
        }
    }
    private byte[] decrypt(byte[] pIV, byte[] pKEY, byte[] pText) {
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(pIV);
            SecretKey sk = new SecretKeySpec(pKEY, "AES");
            Cipher ci = Cipher.getInstance(mTransformation);
            ci.init(Cipher.DECRYPT_MODE, sk, aps);
            return ci.doFinal(pText);
        }
        catch (Exception e) {
            Log.w(TAG, "decrypt(): " + e.toString());
            return null;
        }
    }
}
