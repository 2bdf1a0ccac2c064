package com.zr.night.city.clock;

/**
 * The settings that the engine reads from the preferences, and the glow pass in progress.
 */
public class WallpaperConfig {
    public static boolean glowEnabled;
    public static boolean glowPass;
    public static boolean billboardVisible;
    public static boolean scanlineEnabled;
    public static boolean allFolders;
    /** The camera's orbit speed in radians per millisecond for each stored speed index. */
    public static float[] cameraSpeeds = new float[]{0.00005f, 0.0001f, 0.0002f};
}
