/*
 * Callback pair for one image fetch: the decoded Bitmap with its status and headers, or the
 * failure.
 */
package com.bravotra.sdk.network;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public interface BitmapListener {
    void onSuccess(int responseCode, Bitmap bitmap, Map<String, List<String>> headers);

    void onError(Exception e);
}
