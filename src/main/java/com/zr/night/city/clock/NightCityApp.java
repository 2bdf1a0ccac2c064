package com.zr.night.city.clock;

import android.app.Application;

import java.util.concurrent.locks.ReentrantLock;

public class NightCityApp extends Application {
    /** Taken by the GL thread while it draws and by the reload thread while it rebuilds the scene. */
    public final ReentrantLock sceneLock = new ReentrantLock();
}
