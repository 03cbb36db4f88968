/*
 * Runs work that needs the Android main Looper. postOnUiThread queues a Runnable there, and beep
 * starts a notification tone at full volume, then schedules the generator's release on the main
 * thread once the tone's length has passed.
 */
package com.rentarix.android.shared;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Bridges background work to the Android main thread and plays short notification tones.
 */
public class AndroidThreadHelper {

    /**
     * The tone's length in milliseconds, and also the delay before the generator is released.
     */
    private static final int BEEP_MILLIS = 150;

    private AndroidThreadHelper() {}

    /**
     * Posts the runnable to the main Looper. It runs once the main thread handles its queue.
     */
    public static void postOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Plays a short notification tone and releases the generator once it has played.
     */
    public static void beep() {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        // The release is delayed by the tone's own length, so the tone plays out before the
        // generator is freed.
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, BEEP_MILLIS);
    }
}
