package com.dorvoto.topapp.wta.camera;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Silences the system sound stream around a camera shot and restores it afterwards. The class
 * name clashes with android.media.AudioManager, so that type is written in full here.
 */
public class AudioManager {

    private static final String TAG = "AudioManager";

    private AudioManager() {
    }

    public static void mute(Context context) {
        setSystemMuted(context, true);
    }

    public static void unmute(Context context) {
        setSystemMuted(context, false);
    }

    private static void setSystemMuted(Context context, boolean muted) {
        if (context == null) return;
        android.media.AudioManager audio =
                (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audio.adjustStreamVolume(android.media.AudioManager.STREAM_SYSTEM,
                        muted ? android.media.AudioManager.ADJUST_MUTE
                                : android.media.AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audio.setStreamMute(android.media.AudioManager.STREAM_SYSTEM, muted);
            }
        } catch (SecurityException e) {
            // The system stream can follow the ringer, which Do Not Disturb may forbid changing.
            Log.w(TAG, "Could not change system stream mute", e);
        }
    }
}
