/*
 * Decodes image files into Bitmaps, optionally bounded to a requested size. With positive limits
 * it first decodes only the bounds, picks a power-of-two sample size, decodes the subsampled
 * pixels as RGB_565 and then scales to exactly the requested size. Any exception is logged and
 * becomes null.
 */
package com.miui.zeus.utils.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.file.FileUtils;

public final class BitmapUtils {
    private static final String TAG = "BU";

    private BitmapUtils() {
    }

    /**
     * Passing -1 for both limits turns off sampling and scaling, so the image decodes at full
     * size.
     */
    public static Bitmap decodeFile(String path) {
        return decodeFile(path, -1, -1);
    }

    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(path) || !FileUtils.isPathExists(path)) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap;
            // Both limits must be positive; a single positive limit is ignored.
            boolean needSample = maxWidth > 0 && maxHeight > 0;
            options.inJustDecodeBounds = needSample;
            // In the sampling path this call only fills outWidth and outHeight, so its result is
            // replaced below.
            bitmap = BitmapFactory.decodeFile(path, options);
            if (needSample) {
                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(path, options);
                // The result is stretched to exactly maxWidth by maxHeight, so the aspect ratio is
                // not kept.
                bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.error(TAG, "decode file exception, " + path, e);
            return null;
        }
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it stay above the request.
     * Example: 4000x3000 with a 500x500 request gives halves 2000 and 1500; at 2 they are 1000 and
     * 750, at 4 the height gives 375 and the loop stops, returning 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        int inSampleSize = 1;

        if (outHeight > reqHeight || outWidth > reqWidth) {
            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap scaleBitmap(Bitmap original, int width, int height) {
        Bitmap bitmap = Bitmap.createScaledBitmap(original, width, height, false);
        // createScaledBitmap can hand back the same instance, which must not be recycled.
        if (original != bitmap) {
            original.recycle();
        }
        return bitmap;
    }
}
