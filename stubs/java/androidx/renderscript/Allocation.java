// Stand-in for AndroidX RenderScript support's androidx.renderscript.Allocation, not the real library: a copy
// of a bitmap's ARGB pixels that the stand-in scripts read and write; copyTo puts them into a bitmap, an
// immutable one too (as the real allocation writes the bitmap's memory).
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        Bitmap writableBitmap = bitmap.isMutable() ? bitmap : Bitmap.createBitmap(width, height, bitmap.getConfig());
        writableBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (writableBitmap != bitmap) {
            // Raw pixels of the same format, so the bitmap gets them in its own memory layout.
            ByteBuffer rawPixels = ByteBuffer.allocate(writableBitmap.getByteCount());
            writableBitmap.copyPixelsToBuffer(rawPixels);
            rawPixels.rewind();
            bitmap.copyPixelsFromBuffer(rawPixels);
        }
    }

    // The pixels are plain Java memory, so there is nothing native to free.
    public void destroy() {
    }
}
