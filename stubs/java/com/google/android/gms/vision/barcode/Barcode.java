// Stand-in for Google Play services' Mobile Vision com.google.android.gms.vision.barcode.Barcode, not the
// real library: one code found in a picture.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
