package com.bravotra.sdk.task;

import android.content.Context;

import com.bravotra.sdk.settings.SdkSettings;

public abstract class FieldCheckTask extends GuardedRunnable {
    String fieldName;
    SdkSettings settings;
    public FieldCheckTask(Context context,SdkSettings settings, String fieldName) {
        super(context);
        this.settings=settings;
        this.fieldName=fieldName;
    }

    // Runs only if the settings class declares a field with the given name.
    @Override
    protected boolean shouldRun() {
        try {
            return SdkSettings.class.getDeclaredField(fieldName) != null;
        }catch (Exception e) {
        }
        return false;
    }
}
