/*
 * Turns inputs into Android Bitmaps: a QR code drawn from an AtQRCode, still images decoded at
 * reduced size, and a frame or thumbnail from a video file. Every method is static and keeps no
 * state between calls. Both image decoders follow one pattern: read only the bounds, pick a sample
 * size from them, then decode again. Failures are logged and returned as null instead of being
 * thrown.
 */
package imm.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import imm.utils.data.AtQRCode;

/**
 * 图像处理。
 */
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();
    /**
     * Requested QR size in pixels; the bitmap itself is sized from the returned matrix, not from
     * these constants.
     */
    private static final int QR_CODE_WIDTH  = 256;
    private static final int QR_CODE_HEIGHT = 256;

    /** 生成二维码。 */
    public static Bitmap getQRCodeBitmap(AtQRCode qrCode) {
        if (qrCode == null) {
            return null;
        }
        BitMatrix bits;
        try {
            // Encodes the string from qrCode.toJson() with no hints; a bad argument or an encoding
            // failure yields null.
            bits = new MultiFormatWriter().encode(
                    qrCode.toJson(),
                    BarcodeFormat.QR_CODE,
                    QR_CODE_WIDTH, QR_CODE_HEIGHT,
                    null);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "getQRCodeBitmap(): " + e);
            return null;
        } catch (WriterException e) {
            Log.w(TAG, "getQRCodeBitmap(): " + e);
            return null;
        }
        int width = bits.getWidth();
        int height = bits.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so each row starts at y * width, which matches the
            // stride passed to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bits.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** 获取图片。 */
    public static Bitmap getImage(String file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(file, options);

        // If the image is larger than destination image, we will compress it.
        if (options.outWidth > width || options.outHeight > height) {
            // Takes the smaller of the two rounded ratios, then multiplies by 0.9 and truncates
            // back to int; a 4000x3000 file into 1000x1000 gives min(4, 3) = 3, and 2.7 becomes 2.
            options.inSampleSize = Math.min(
                    Math.round((float) options.outWidth / (float) width),
                    Math.round((float) options.outHeight / (float) height));
            options.inSampleSize *= 0.9f;
        } else {
            options.inSampleSize = 1;
        }
        // Reset so that the second decode returns real pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    private static final int THUMBNAIL_REQ_WIDTH  = 512;
    private static final int THUMBNAIL_REQ_HEIGHT = 512;

    /** 获取图片缩略图。 */
    public static Bitmap getImageThumbnail(String file) {
        return getImageThumbnail(file, THUMBNAIL_REQ_WIDTH, THUMBNAIL_REQ_HEIGHT);
    }

    /** 获取图片缩略图。 */
    public static Bitmap getImageThumbnail(String file, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        // Calculate inSampleSize.
        options.inSampleSize = getImageSampleSize(reqWidth, reqHeight, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    /** 计算采样率。 */
    private static int getImageSampleSize(int reqWidth, int reqHeight,
                                          BitmapFactory.Options options) {
        // Raw height and width of image
        final int width = options.outWidth, height = options.outHeight;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // For a 2048x1536 image and a 512x512 request, widthRatio is 4 and heightRatio is 3,
            // giving 4; an image already within bounds keeps 1.
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    /** 读取视频帧。 */
    public static Bitmap getVideoFrame(String file) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file);
            // With no time argument the retriever picks the frame itself; a null result is
            // returned as is.
            Bitmap bmp = mmr.getFrameAtTime();
            mmr.release();
            return bmp;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "getVideoFrame(): " + e);
            // Each failure path releases the retriever through releaseQuietly, so an error during
            // release is logged instead of thrown and the method returns null.
            releaseQuietly(mmr);
        } catch (RuntimeException | java.io.IOException e) {
            Log.w(TAG, "getVideoFrame(): " + e);
            releaseQuietly(mmr);
        }
        return null;
    }

    private static void releaseQuietly(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (RuntimeException | java.io.IOException e) {
            Log.w(TAG, "releaseQuietly(): " + e);
        }
    }

    /** 读取缩略图。 */
    public static Bitmap getVideoThumbnail(String file) {
        // MINI_KIND requests the platform's smaller thumbnail preset; the platform may return null
        // when the video cannot be read.
        return ThumbnailUtils.createVideoThumbnail(file,
                MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
