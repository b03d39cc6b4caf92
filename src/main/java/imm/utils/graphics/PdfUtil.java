/*
 * Reads PDF files through the platform PdfRenderer, either to count their pages or to draw one
 * page into a new bitmap. Both methods open the file read-only, create a renderer over the
 * descriptor, and close it before returning. Devices below API level 21 lack PdfRenderer and get 0
 * or null. Errors are logged and swallowed.
 */
package imm.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * PDF文件处理。
 */
public class PdfUtil {

    private static final String TAG = PdfUtil.class.getSimpleName();

    /** 计算总页数。 */
    public static int getPdfPageCount(String file) {
        if (Build.VERSION.SDK_INT < 21) {
            Log.w(TAG, "getPdfPageCount(): Device not support!");
            return 0;
        }
        int pageCount = 0;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(new File(file),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new android.graphics.pdf.PdfRenderer(pfd);
            pageCount = pdfRenderer.getPageCount();
            pdfRenderer.close();
        } catch (Exception e) {
            Log.w(TAG, "getPdfPageCount(): " + e);
            // On failure the descriptor is closed here; pageCount stays 0 if the failure came
            // before getPageCount.
            closeQuietly(pfd);
        }
        return pageCount;
    }

    /** 绘制PDF页。 */
    public static Bitmap render(String file, int pageIndex, int width, int height) {
        if (Build.VERSION.SDK_INT < 21) {
            Log.w(TAG, "render(): Device not support!");
            return null;
        }
        Bitmap bitmap = null;
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        try {
            fd = ParcelFileDescriptor.open(new File(file),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new android.graphics.pdf.PdfRenderer(fd);
            // Only the upper bound is checked; an index past the end leaves bitmap null, and a
            // negative one fails in openPage and is caught.
            if (pageIndex < renderer.getPageCount()) {
                // The target rect covers the whole bitmap, so the page is stretched to width x
                // height whatever its own aspect ratio.
                Rect rect = new Rect(0, 0, width, height);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                page = renderer.openPage(pageIndex);
                page.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
            } else {
                Log.w(TAG, "render(): Page error! "
                        + pageIndex + "/" + renderer.getPageCount() + " at " + file);
            }
            renderer.close();
            fd.close();
        } catch (Exception e) {
            Log.w(TAG, "render(): " + file + " " + e);
            // Drops a bitmap that may be only partly drawn, then closes page, renderer and
            // descriptor in reverse order of opening.
            bitmap = null;
            closeQuietly(page);
            closeQuietly(renderer);
            closeQuietly(fd);
        }
        return bitmap;
    }

    private static void closeQuietly(AutoCloseable c) {
        // Null is skipped because a failure can happen before each resource has been assigned.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
