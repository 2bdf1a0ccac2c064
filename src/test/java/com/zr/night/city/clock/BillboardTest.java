/*
 * Checks how the billboard picks and shapes its photo: the quad takes the photo's aspect as
 * displayed, after its EXIF orientation, and the scanline time grows with frames. With all folders
 * turned off, only photos under saved folders are chosen, and a failed image of aspect 1 stands in
 * when none match.
 */
package com.zr.night.city.clock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import device.GalleryProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BillboardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A gallery of a 4:3 photo under landscape/ and a turned 4:3 one, 3:4 as shown, under portrait/. */
    private GalleryProvider gallery() throws Exception {
        WallpaperHost.photo(new File(folder.getRoot(), "landscape/a.jpg"), 400, 300, 1);
        // Orientation 1 leaves the photo as stored and 6 is the EXIF code for a quarter turn,
        // which is why the same 400 by 300 pixels load as 3:4.
        WallpaperHost.photo(new File(folder.getRoot(), "portrait/b.jpg"), 400, 300, 6);
        return Robolectric.setupContentProvider(GalleryProvider.class, "media");
    }

    @Test
    public void showsAGalleryPhotoAtItsAspectWithMovingScanlines() throws Exception {
        GalleryProvider gallery = gallery();
        WallpaperHost host = new WallpaperHost(0x20000);
        gallery.serve(new File(folder.getRoot(), "landscape"));
        // Each surface call sets up the surface again, and the assertion after the second one
        // shows that the billboard photo is loaded anew from what the gallery now serves.
        host.surface(480, 800);
        assertEquals(4 / 3f, host.billboardAspect(), 0.001f);
        gallery.serve(new File(folder.getRoot(), "portrait"));
        host.surface(480, 800);
        assertEquals(3 / 4f, host.billboardAspect(), 0.001f);

        host.frame(100);
        float time = ReflectionHelpers.getField(host.engine, "shaderTime");
        // The first frame only sets a baseline; between two frames 100 ms apart, shaderTime rises
        // by 0.3.
        host.frame(100);
        assertEquals(time + 0.3f, (Float) ReflectionHelpers.getField(host.engine, "shaderTime"), 0.001f);
    }

    @Test
    public void picksOnlyFromSavedFoldersAndShowsFailedWhenNothingMatches() throws Exception {
        WallpaperHost.settings().edit().putBoolean(WallpaperHost.key(R.string.ALL_FOLDERS_PREFS), false).commit();
        // No gallery at all.
        assertEquals(1f, aspectWithSavedFolders(folder.getRoot().getPath()), 0.001f);

        gallery().serve(folder.getRoot());
        // Four picks in a row, since a pick that strayed to the landscape photo would give 4:3
        // instead.
        for (int i = 0; i < 4; i++) {
            assertEquals(3 / 4f, aspectWithSavedFolders(folder.getRoot() + "/portrait"), 0.001f);
        }
        // A saved folder holding no photo and an empty saved set both fall back to the failed
        // image.
        assertEquals(1f, aspectWithSavedFolders(folder.getRoot() + "/elsewhere"), 0.001f);
        assertEquals(1f, aspectWithSavedFolders(), 0.001f);
    }

    /** The billboard's aspect on a new engine with these saved folders; 1 is the failed image's. */
    private float aspectWithSavedFolders(String... folders) {
        WallpaperHost.prefs(R.string.SELECTED_FOLDERS_PREFS).edit()
                .putStringSet("k", new HashSet<String>(Arrays.asList(folders))).commit();
        WallpaperHost host = new WallpaperHost(0x20000);
        host.surface(480, 800);
        return host.billboardAspect();
    }
}
