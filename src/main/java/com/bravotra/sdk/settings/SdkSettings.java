/*
 * Field names matter here: in TaskTest, a FieldCheckTask does its work only for a name declared in
 * this class.
 */
package com.bravotra.sdk.settings;

/** The settings the SDK takes, with the defaults the video banner starts from. */
public class SdkSettings {
    public boolean skipAllowed = false;
    public boolean autoplay = true;
    public boolean startMuted = false;
}
