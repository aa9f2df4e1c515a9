package com.android.musicfx;

import java.io.File;

public class EqualizerUtils {

    // Deletes a player's stored equalizer prefs, found corrupt.
    public static boolean deleteCache(File file) {
        return file.delete();
    }
}
