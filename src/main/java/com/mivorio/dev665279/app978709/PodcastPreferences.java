package com.mivorio.dev665279.app978709;

import android.content.Context;

import unnamed.StreamMode;

/** The user's playback choices. The app has no settings screen for them, so they keep their defaults. */
public class PodcastPreferences {

    /** Remote tracks are streamed. */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
