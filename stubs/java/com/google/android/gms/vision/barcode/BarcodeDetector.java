// Stand-in for Google Play services' Mobile Vision com.google.android.gms.vision.barcode.BarcodeDetector, not
// the real library: reads QR codes in a picture with ZXing; it knows no other format.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads every QR code in each camera picture with ZXing, keyed 0, 1, 2 in the order found. Unlike
 * the real detector, it reads no other format, so a mask without QR_CODE gives empty results each
 * frame.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private int barcodeFormats = 0;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }

    // 0 means every format, as in the real detector.
    private final int barcodeFormats;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap picture) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        boolean readsQrCodes = barcodeFormats == 0 || (barcodeFormats & Barcode.QR_CODE) != 0;
        if (picture == null || !readsQrCodes) {
            return barcodes;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(binaryBitmap, hints);
            for (int index = 0; index < results.length; index++) {
                barcodes.put(index, new Barcode(results[index].getText()));
            }
        } catch (NotFoundException e) {
            // no QR code in this picture
        }
        return barcodes;
    }
}
