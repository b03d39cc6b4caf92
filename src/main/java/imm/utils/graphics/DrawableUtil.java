/*
 * Loads an animated GIF from a file path into a GifDrawable and later recycles it, returning null
 * or false instead of throwing on bad input.
 */
package imm.utils.graphics;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class DrawableUtil {

    private static final String TAG = DrawableUtil.class.getSimpleName();

    /** 加载Gif图。 */
    public static Drawable getGifDrawable(String file) {
        if (file == null) return null;
        GifDrawable gifDrawable;
        try {
            gifDrawable = new GifDrawable(file);
        } catch (IOException e) {
            Log.w(TAG, "getGifDrawable(): " + e);
            return null;
        }
        return gifDrawable;
    }

    /** 释放Gif图。 */
    public static boolean recycleGifDrawable(Drawable d) {
        // Any drawable that is not a GifDrawable, including null, is left alone and reported as
        // false.
        if (!(d instanceof GifDrawable)) {
            return false;
        }
        GifDrawable gifDrawable = (GifDrawable) d;
        gifDrawable.recycle();
        return true;
    }
}
