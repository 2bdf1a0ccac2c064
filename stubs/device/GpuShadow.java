/*
 * Stand-in for the device's GPU, which this machine does not have. Robolectric's GLES20 shadow
 * answers the calls that create things; this adds those that jPCT-AE makes and reads back: a
 * driver name, -1 (not found) for each uniform location, and new texture names. Nothing is drawn.
 */
package device;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {
    private static int lastTexture;

    @Implementation
    protected static String glGetString(int name) {
        return "GPU stand-in";
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return -1;
    }

    @Implementation
    protected static void glGenTextures(int count, IntBuffer textures) {
        for (int i = 0; i < count; i++) {
            textures.put(textures.position() + i, ++lastTexture);
        }
    }
}
