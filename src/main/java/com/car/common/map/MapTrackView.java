/*
 * Reads the map track switch from the default shared preferences; it is false until something
 * stores true under track_enabled.
 */
package com.car.common.map;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The track shown on the map. Only its "track enabled" setting is read here.
 */
public class MapTrackView {

    public static boolean isTrackEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("track_enabled", false);
    }

}
