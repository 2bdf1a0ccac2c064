package com.zr.night.city.clock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.threed.jpct.Object3D;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the start example under Robolectric: binds NightCitySvc,
 * starts an engine, and calls the renderer as the GL thread does. The scene is read through
 * jPCT's public calls.
 */
class WallpaperHost {
    final Context context = RuntimeEnvironment.getApplication();
    final NightCitySvc.NightCityEngine engine;

    /** Starts an engine on a device that reports this OpenGL ES version, 0x20000 being 2.0. */
    WallpaperHost(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        engine = (NightCitySvc.NightCityEngine) Robolectric.setupService(NightCitySvc.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
    }

    void surface(int width, int height) {
        engine.a((GL10) null, (EGLConfig) null);
        engine.a(null, width, height);
    }

    /** Lets millis pass on the clock, then draws a frame. */
    void frame(long millis) {
        SystemClock.sleep(millis);
        engine.a((GL10) null);
    }

    void touch(int action, float x) {
        engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100f, 0));
    }

    /** Changes key in the preferences file that signals a reload. */
    void signal(String key) {
        prefs(R.string.SIGNALING_PREFS_NAME).edit().putLong(key, SystemClock.uptimeMillis()).commit();
    }

    static SharedPreferences prefs(int nameId) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(key(nameId), Context.MODE_PRIVATE);
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    World world(String name) {
        return ReflectionHelpers.getField(engine, name);
    }

    ArrayList<Object3D> objects(World world) {
        ArrayList<Object3D> objects = new ArrayList<Object3D>();
        for (Enumeration<?> e = world.getObjects(); e.hasMoreElements(); ) {
            objects.add((Object3D) e.nextElement());
        }
        return objects;
    }

    static String textureOf(Object3D object) {
        return TextureManager.getInstance().getNameByID(object.getPolygonManager().getPolygonTexture(0));
    }

    /** The digits of a face, read along the face's x, which the date's half turn reverses. */
    String face(String name, int direction) {
        Object3D face = ((ClockDisplay) ReflectionHelpers.getField(engine, name)).getObject();
        ArrayList<Object3D> digits = new ArrayList<Object3D>();
        for (Object3D object : objects(world("scene"))) {
            if (object.hasParent(face) && textureOf(object).length() == 1) {
                digits.add(object);
            }
        }
        digits.sort((a, b) -> Float.compare(direction * a.getTransformedCenter().x, direction * b.getTransformedCenter().x));
        StringBuilder text = new StringBuilder();
        for (Object3D digit : digits) {
            text.append(textureOf(digit));
        }
        return text.toString();
    }

    /** The billboard in the scene, or null. */
    Object3D billboard() {
        Object3D billboard = ((BillboardHolder) ReflectionHelpers.getField(engine, "bilboard")).getObject();
        return objects(world("scene")).contains(billboard) ? billboard : null;
    }

    /** Width over height of the billboard's quad. */
    float billboardAspect() {
        float[] box = billboard().getMesh().getBoundingBox();
        return (box[1] - box[0]) / (box[3] - box[2]);
    }

    /** Waits until a reload on another thread has replaced the scene that held old. */
    void awaitReload(Object3D old) throws InterruptedException {
        NightCityApp app = (NightCityApp) context;
        for (int i = 0; i < 1000; i++) {
            app.sceneLock.lock();
            boolean done = !(Boolean) ReflectionHelpers.getField(engine, "updating") && !objects(world("scene")).contains(old);
            app.sceneLock.unlock();
            if (done) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reload");
    }

    /** A JPEG photo of a colour gradient with this EXIF orientation. */
    static void photo(File file, int width, int height, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 96);
            }
        }
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }
}
