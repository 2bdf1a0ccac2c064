/*
 * Checks the reload that the signalling preferences trigger: SET rebuilds the scene with the
 * settings saved since, other keys change nothing, and a SET that arrives while the engine is
 * hidden runs once it shows again. A reload is detected by an object of the old scene leaving it.
 */
package com.zr.night.city.clock;

import android.opengl.GLSurfaceView;

import com.threed.jpct.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReloadTest {
    private WallpaperHost visibleHost() {
        WallpaperHost host = new WallpaperHost(0x20000);
        host.surface(480, 800);
        // The engine's isVisible() reads this framework field, so the engine counts as shown
        // without a real host.
        ReflectionHelpers.setField(host.engine, "mReportedVisible", true);
        return host;
    }

    private static void turnGlowOnAndBillboardOff() {
        WallpaperHost.settings().edit()
                .putBoolean(WallpaperHost.key(R.string.ENABLE_GLOW_PREFS), true)
                .putBoolean(WallpaperHost.key(R.string.BILBOARD_VISIBLE_PREFS), false).commit();
    }

    @Test
    public void setSignalRebuildsTheSceneWithTheNewSettings() throws Exception {
        WallpaperHost host = visibleHost();
        assertNotNull(host.billboard());
        assertEquals(0, host.world("horizontalBlurWorld").getSize());
        turnGlowOnAndBillboardOff();
        // Any object of the old scene serves as the marker that awaitReload waits to see gone.
        Object3D old = host.objects(host.world("scene")).get(0);
        host.signal("SET");
        host.awaitReload(old);
        // With glow on, each blur world holds one object, and the billboard, now turned off, is
        // left out of the scene.
        assertEquals(1, host.world("horizontalBlurWorld").getSize());
        assertEquals(1, host.world("verticalBlurWorld").getSize());
        assertNull(host.billboard());
        // The glow chain draws.
        host.frame(100);
    }

    @Test
    public void otherKeysAreIgnoredAndAReloadWhileHiddenWaitsForVisibility() throws Exception {
        WallpaperHost host = visibleHost();
        turnGlowOnAndBillboardOff();
        Object3D old = host.objects(host.world("scene")).get(0);
        host.signal("OTHER");
        // 300 ms gives a reload time to happen if the key had started one.
        Thread.sleep(300);
        assertTrue(host.objects(host.world("scene")).contains(old));

        GLSurfaceView glView = ReflectionHelpers.getField(host.engine, "glView");
        ReflectionHelpers.setField(host.engine, "mReportedVisible", false);
        host.engine.onVisibilityChanged(false);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
        host.signal("SET");
        Thread.sleep(300);
        assertTrue(host.objects(host.world("scene")).contains(old));
        host.engine.onVisibilityChanged(true);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
        // Becoming visible is what lets the waiting reload run.
        host.awaitReload(old);
        assertEquals(1, host.world("horizontalBlurWorld").getSize());
    }
}
