/*
 * Serves the tests that list it among their shadows, such as the face test, whose mirrored frames
 * need their pixels. It builds the copy pixel by pixel through the inverse of the matrix.
 */
package talravel.by.alcoshow.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy graphics (its mode on every machine) keep no pixels for a copy of a bitmap drawn through a
 * matrix, as the frame analyzers turn their frames: the copy's pixels are mapped through the matrix here, the
 * nearest pixel for each, as a device draws them.
 */
@Implements(Bitmap.class)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        // bounds start as the source region and become the region the matrix maps it to. The copy
        // takes their rounded width and height, with bounds.left and bounds.top as its origin.
        RectF bounds = new RectF(0, 0, width, height);
        Matrix inverse = new Matrix();
        // With a null matrix the bounds stay put and the inverse stays the identity, so the copy
        // is a plain crop of the region.
        if (matrix != null) {
            matrix.mapRect(bounds);
            matrix.invert(inverse);
        }
        float[] m = new float[9];
        inverse.getValues(m);
        Bitmap copy = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), source.getConfig());
        int[] from = new int[width * height];
        source.getPixels(from, 0, width, x, y, width, height);
        int[] to = new int[copy.getWidth() * copy.getHeight()];
        for (int i = 0; i < to.length; i++) {
            // Each target pixel's centre is mapped back through the inverse. For example,
            // postScale(-1, 1) on a width of 720 gives bounds.left -720, so target 0 has px
            // -719.5; the inverse gives 719.5, and sx becomes 719, the last source column.
            float px = i % copy.getWidth() + bounds.left + 0.5f, py = i / copy.getWidth() + bounds.top + 0.5f;
            // Source coordinates are relative to the region read into from and are clamped into
            // it, so edge pixels repeat instead of indexing outside.
            int sx = Math.min(width - 1, Math.max(0, (int) (m[0] * px + m[1] * py + m[2])));
            int sy = Math.min(height - 1, Math.max(0, (int) (m[3] * px + m[4] * py + m[5])));
            to[i] = from[sy * width + sx];
        }
        copy.setPixels(to, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
        return copy;
    }
}
