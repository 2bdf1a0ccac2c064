/*
 * Checks start-up. On a device reporting OpenGL ES 2.0, the scene exists after onCreate, a live GL
 * thread holds a renderer that passes its calls to the engine, a drawn frame moves the camera, and
 * onDestroy ends the thread. Below 2.0, a toast shows and no scene or frame buffer is made.
 */
package com.zr.night.city.clock;

import android.opengl.GLSurfaceView;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.SimpleVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnGles2DeviceAndItsGlThreadDrawsFrames() throws Exception {
        WallpaperHost host = new WallpaperHost(0x20000);
        assertFalse(host.objects(host.world("scene")).isEmpty());

        // The renderer that the GL thread calls, as it calls it.
        GLSurfaceView glView = ReflectionHelpers.getField(host.engine, "glView");
        Thread glThread = ReflectionHelpers.getField(glView, "mGLThread");
        assertTrue(glThread.isAlive());
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        // The renderer is called here on the test thread, with null GL objects, as WallpaperHost
        // passes them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        FrameBuffer frameBuffer = ReflectionHelpers.getField(host.engine, "frameBuffer");
        assertEquals(480, frameBuffer.getWidth());
        SimpleVector camera = host.world("scene").getCamera().getPosition();
        // Lets time pass on the clock the engine reads, so the orbit has moved when the frame is
        // drawn.
        android.os.SystemClock.sleep(50);
        renderer.onDrawFrame(null);
        assertNotEquals(camera, host.world("scene").getCamera().getPosition());

        // onDestroy ends the GLSurfaceView by detaching it, which stops its GL thread; join waits
        // up to 5 s for that.
        host.engine.onDestroy();
        glThread.join(5000);
        assertFalse(glThread.isAlive());
    }

    @Test
    public void deviceBelowGles2GetsToastAndNoCity() {
        WallpaperHost host = new WallpaperHost(0x10000);
        assertEquals("Unfortunately your device doesn't support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
        assertNull(host.world("scene"));
        host.surface(480, 800);
        assertNull(ReflectionHelpers.getField(host.engine, "frameBuffer"));
        // No GL thread runs to take a render mode.
        host.engine.onVisibilityChanged(true);
    }
}
