/*
 * Reads a video file's duration from its metadata with MediaMetadataRetriever, returning 0 for an
 * empty path, a missing file, or any read or parse failure.
 */
package imm.utils.graphics;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 视频文件处理。
 */
public class VideoUtil {

    private static final String TAG = VideoUtil.class.getSimpleName();

    /** 计算视频时长。 */
    public static long parseDuration(String file) {
        if (TextUtils.isEmpty(file)) {
            Log.w(TAG, "parseDuration(): Invalid file path! " + file);
            return 0L;
        }
        if (!new File(file).exists()) {
            Log.w(TAG, "parseDuration(): File not exist! " + file);
            return 0L;
        }
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                String time = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration value is in milliseconds; if it is absent, extractMetadata returns
                // null and parseLong throws NumberFormatException, which gives 0.
                return Long.parseLong(time);
            } finally {
                // Runs on both the return path and the exception path, so the retriever is
                // released before the outer handlers log.
                retriever.release();
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "parseDuration(): " + e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "parseDuration(): " + e);
        } catch (RuntimeException | java.io.IOException e) {
            Log.w(TAG, "parseDuration(): " + e);
        }
        return 0L;
    }
}
