/*
 * Shrinks a picture file to fit a width and height box. It first reads only the size, decodes at a
 * power-of-two sample size, scales to fit exactly and writes a JPEG to the cache directory.
 */
package com.welvalor.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    /**
     * Writes the picture scaled down to fit width x height as a JPEG in the app's cache. Returns
     * that file, or null when the picture can't be read or written.
     */
    public static File compressImage(Context context, String path, int width, int height) {
        if (context == null || path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This decode reads only outWidth and outHeight without allocating pixels; for an
        // unreadable file they are not positive, and the method ends at the next check.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the image halved once more still covers the box on both
        // sides. Example: 4000x3000 into 800x600 passes at 2 and at 4, then stops because 4000/8 =
        // 500 < 800, so it decodes at 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The scale never goes above 1, so small pictures keep their size. Continuing the example,
        // min(800/1000, 600/750) = 0.8 gives 800x600, and max(1, ...) keeps each side at least one
        // pixel.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // nanoTime in the name makes calls write separate files rather than one shared name.
        File file = new File(context.getCacheDir(), "feedback_" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 80 on the JPEG scale of 0 to 100.
            if (scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when compress returns false or the write throws, so the partial file is removed
        // before null is returned.
        file.delete();
        return null;
    }
}
