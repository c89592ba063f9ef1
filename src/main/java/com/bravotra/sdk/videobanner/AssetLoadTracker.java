/*
 * Records which asset types have finished loading and calls the LoadCallback once every type
 * seeded in the map is marked true. After that, the finished flag makes later markLoaded calls
 * return without effect.
 */
package com.bravotra.sdk.videobanner;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class AssetLoadTracker {
    /**
     * Callers increment this directly (see createMuteButton); markLoaded resets it to 0 on
     * completion.
     */
    int loadedCount = 0;
    boolean finished = false;

    Map<AssetType, Boolean> loadStates = new EnumMap<AssetType, Boolean>(AssetType.class);

    LoadCallback callback;

    public AssetLoadTracker(LoadCallback callback) {
        loadStates.put(AssetType.GET_DRAWABLES, false);
        this.callback = callback;
    }

    public void markLoaded(AssetType assetType) {
        try {
            Log.d("BravoTraBanner", "init done for " + assetType.toString());
        } catch (Exception e) {}
        synchronized (this) {
            if (finished) {
                return;
            }
        }

        loadStates.put(assetType, true);

        boolean allDone = true;
        for (AssetType type : loadStates.keySet()) {
            allDone = allDone && loadStates.get(type);
        }

        if (allDone) {
            finished = true;
            loadedCount = 0;
            callback.onComplete();
        }
    }

    public enum AssetType {
        GET_DRAWABLES
    }

    public interface LoadCallback {
        void onComplete();
    }
}
