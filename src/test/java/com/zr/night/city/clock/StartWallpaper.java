/*
 * Prints the wallpaper's state after each step of a short run, from engine creation and a full-HD
 * surface through timed frames and a drag to a reload with glow on. Each printout gives the
 * scene's size, the camera position, the texture count, both clock readings, the billboard's
 * aspect and the blur worlds' sizes.
 */
package com.zr.night.city.clock;

import android.view.MotionEvent;

import com.threed.jpct.Object3D;
import com.threed.jpct.TextureManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import device.GalleryProvider;

/**
 * The README's start: the wallpaper under Robolectric, its host here, on a device that reports
 * OpenGL ES 2.0 and a gallery of two photos. Run it with: mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        WallpaperHost.photo(new File(folder.getRoot(), "DCIM/street.jpg"), 640, 480, 1);
        // Orientation 6 makes the second photo portrait as shown, so the billboard's printed
        // aspect tells which photo was picked.
        WallpaperHost.photo(new File(folder.getRoot(), "DCIM/tower.jpg"), 640, 480, 6);
        Robolectric.setupContentProvider(GalleryProvider.class, "media").serve(folder.getRoot());

        WallpaperHost host = new WallpaperHost(0x20000);
        print("onCreate", host);
        host.surface(1080, 1920);
        print("surface created and changed to 1080x1920", host);
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(1000);
            // A frame after a pause this long advances the orbit only by the 400 ms cap that
            // CityTest checks.
            host.frame(1000);
            print("frame " + i, host);
        }
        host.touch(MotionEvent.ACTION_DOWN, 100f);
        // 300 px at 200 px a radian turns the view by 1.5 rad.
        host.touch(MotionEvent.ACTION_MOVE, 400f);
        host.frame(100);
        print("dragged 300 px to the right", host);
        host.touch(MotionEvent.ACTION_UP, 400f);
        host.frame(100);
        print("released", host);

        // Marked visible so that the SET reload runs at once instead of waiting.
        ReflectionHelpers.setField(host.engine, "mReportedVisible", true);
        WallpaperHost.settings().edit().putBoolean(WallpaperHost.key(R.string.ENABLE_GLOW_PREFS), true).commit();
        Object3D old = host.objects(host.world("scene")).get(0);
        host.signal("SET");
        host.awaitReload(old);
        host.frame(100);
        print("glow turned on, SET signalled", host);
    }

    private static void print(String step, WallpaperHost host) {
        Object3D billboard = host.billboard();
        // billboardAspect reads billboard()'s mesh, so it is asked for only when the billboard is
        // in the scene.
        System.out.printf("%s:%n  scene objects %d, camera at %s, textures %d%n  time %s, date %s%n  billboard %s, glow objects %d + %d%n",
                step, host.world("scene").getSize(), host.world("scene").getCamera().getPosition(),
                TextureManager.getInstance().getTextureCount(), host.face("timeDisplay", 1), host.face("dateDisplay", -1),
                billboard == null ? "none" : String.format("%.2f wide for 1 high", host.billboardAspect()),
                host.world("horizontalBlurWorld").getSize(), host.world("verticalBlurWorld").getSize());
    }
}
