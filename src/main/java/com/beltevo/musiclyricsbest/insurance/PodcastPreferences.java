/*
 * Reads the user's playback type from the app's default shared preferences and falls back to
 * streaming when no valid choice is stored.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The playback type stored under "playback_type" in the default preferences, matched to a
     * PlaybackType name ignoring case; STREAM when none is stored or the value names none.
     */
    public static PlaybackType getPlaybackType(Context context)
    {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_type", null);
        for (PlaybackType type : PlaybackType.values())
        {
            // A missing key gives null here, which equalsIgnoreCase never matches, so both a
            // missing value and an unknown name fall through to STREAM; "stream" and "Stream" both
            // match.
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return PlaybackType.STREAM;
    }
}
