/*
 * The same callback pair as BitmapListener, except that success delivers the image already wrapped
 * as a Drawable.
 */
package com.bravotra.sdk.network;

import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Map;

public interface DrawableListener {
    void onSuccess(int responseCode, Drawable drawable, Map<String, List<String>> headers);

    void onError(Exception e);
}
