/*
 * Two steps: base64 text to bytes, then BitmapFactory decoding, which returns null when the bytes
 * hold no readable image.
 */
package com.bravotra.sdk.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapDecoder {
    /** Decodes base64 text holding an encoded image (a data: URI's payload) into a Bitmap. */
    public static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
