/*
 * Checks the built city, the two clock faces and the camera orbit, reading scene objects through
 * their textures, bounding boxes and the camera position. The default time zone is JVM-wide, so it
 * is saved when the test object is made and put back after each test.
 */
package com.zr.night.city.clock;

import android.view.MotionEvent;
import android.view.WindowManager;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CityTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void buildsBuildingsAroundTheTowerWithBothClocks() {
        WallpaperHost host = new WallpaperHost(0x20000);
        int buildings = 0;
        HashSet<String> windows = new HashSet<String>();
        ArrayList<String> textures = new ArrayList<String>();
        for (Object3D object : host.objects(host.world("scene"))) {
            String texture = WallpaperHost.textureOf(object);
            textures.add(texture);
            // jPCT's bounding box lists min x, max x, min y, max y, min z, max z, so a zero sum on
            // x and on z means an object centred on the tower's axis.
            float[] box = object.getMesh().getBoundingBox();
            if (texture.startsWith("windows") && box[0] + box[1] == 0f && box[4] + box[5] == 0f) {
                // The tower base, 40 high, ends where the stand stands.
                assertEquals(-40f, box[2], 0.001f);
            } else if (texture.startsWith("windows")) {
                windows.add(texture);
                buildings++;
                // Half the sum is the centre coordinate; the four centre cells are left empty, so
                // each building's centre lies beyond 4 on x or z.
                assertTrue(Math.max(Math.abs(box[0] + box[1]), Math.abs(box[4] + box[5])) / 2 > 4f);
                assertTrue(box[0] >= -16f && box[1] <= 16f && box[4] >= -16f && box[5] <= 16f);
                // Negative y is up: every building is lower than the 40-high tower and stands on
                // y=0.
                assertTrue(box[2] > -40f && box[3] == 0f);
            }
        }
        // 60 is an 8 by 8 grid less its four centre cells.
        assertEquals(60, buildings);
        // The window texture is drawn at random for each building, but missing one of four over 60
        // draws has a chance of about 4 × 0.75^60, roughly 1e-7.
        assertEquals(4, windows.size());
        assertTrue(textures.contains("black") && textures.contains("street_lights"));
        // Each face has two separator quads between its three numbers, four in all, split evenly
        // over these two textures.
        assertEquals(2, textures.stream().filter("dots"::equals).count());
        assertEquals(2, textures.stream().filter("one_dot"::equals).count());
    }

    @Test
    public void clocksShowTheCurrentTimeAndDate() {
        WallpaperHost host = new WallpaperHost(0x20000);
        host.surface(480, 800);
        String shownBefore = null;
        // These zones are UTC+14 and UTC-12, 26 hours apart, so the shown time and date must
        // differ between the two passes.
        for (String zoneId : new String[]{"Etc/GMT-14", "Etc/GMT+12"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
            String before = now();
            host.frame(20);
            String shown = host.face("timeDisplay", 1) + host.face("dateDisplay", -1);
            // A second may tick between reading now() and drawing, so either reading is accepted.
            assertTrue(shown, shown.equals(before) || shown.equals(now()));
            assertNotEquals(shownBefore, shown);
            shownBefore = shown;
        }
    }

    private static String now() {
        return String.format("%1$tH%1$tM%1$tS%1$td%1$tm%1$tY", Calendar.getInstance());
    }

    @Test
    public void cameraOrbitsAtTheStoredSpeedAndFollowsADrag() {
        WallpaperHost.settings().edit().putInt(WallpaperHost.key(R.string.CAMERA_SPEED_PREFS), 2).commit();
        WallpaperHost host = new WallpaperHost(0x20000);
        host.surface(480, 800);
        float speed = WallpaperConfig.cameraSpeeds[2];
        // The camera starts spinning to the left, the angle falling.
        host.frame(100);
        // At speed index 2 the orbit turns 0.0002 rad per ms, so each 100 ms frame moves the angle
        // by 0.02 rad.
        float angle = angle(host);
        host.frame(100);
        assertEquals(angle - 100 * speed, angle(host), 1e-4f);
        // Frames under 10 ms apart are skipped, and a long pause counts as 400 ms.
        host.frame(5);
        assertEquals(angle - 100 * speed, angle(host), 1e-4f);
        host.frame(3000);
        // The 5 ms frame moved nothing, and the 3000 ms frame is held to 400 ms, so since the
        // saved angle 100 + 400 ms have passed, 0.1 rad in all.
        angle -= 500 * speed;
        assertEquals(angle, angle(host), 1e-4f);

        // A 200 px drag to the right turns the view by 1 rad and holds it there.
        host.touch(MotionEvent.ACTION_DOWN, 100f);
        host.touch(MotionEvent.ACTION_MOVE, 300f);
        host.frame(100);
        assertEquals(angle + 1f, angle(host), 1e-4f);
        // On release it spins on to the right.
        host.touch(MotionEvent.ACTION_UP, 300f);
        host.frame(100);
        angle += 1f + 100 * speed;
        assertEquals(angle, angle(host), 1e-4f);
        // A drag to the left spins on to the left.
        host.touch(MotionEvent.ACTION_DOWN, 300f);
        host.touch(MotionEvent.ACTION_MOVE, 280f);
        host.touch(MotionEvent.ACTION_UP, 280f);
        host.frame(100);
        // A 20 px drag to the left turns the view by 0.1 rad at the same 200 px a radian, then the
        // orbit runs leftward for 100 ms.
        assertEquals(angle - 0.1f - 100 * speed, angle(host), 1e-4f);
        // Spinning on to the left for a while keeps the angle within one turn.
        for (int i = 0; i < 100; i++) {
            host.frame(400);
        }
        float orbitAngle = ReflectionHelpers.getField(host.engine, "orbitAngle");
        // A hundred 400 ms frames turn 8 rad, more than a full turn, so orbitAngle must have been
        // wrapped back into 0 to 2π.
        assertTrue(orbitAngle >= 0f && orbitAngle <= 2 * Math.PI);
        // The host sends touches only to an engine that enabled them.
        int flags = ReflectionHelpers.getField(host.engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private static float angle(WallpaperHost host) {
        SimpleVector position = host.world("scene").getCamera().getPosition();
        return (float) Math.atan2(position.x, position.z);
    }
}
