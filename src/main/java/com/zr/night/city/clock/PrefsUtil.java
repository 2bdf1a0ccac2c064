package com.zr.night.city.clock;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;

public class PrefsUtil {
    /** The strings saved as a string set under key, or an empty list. */
    public static ArrayList<String> getStringList(SharedPreferences prefs, String key) {
        return new ArrayList<String>(prefs.getStringSet(key, new HashSet<String>()));
    }
}
