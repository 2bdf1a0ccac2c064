package com.zr.night.city.clock;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A live wallpaper service whose engines draw with OpenGL ES 2.0 on a GL thread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {

    /**
     * The GL engine. Its GL thread is a GLSurfaceView's, bound to this engine's own surface: it
     * calls the renderer when the surface is created and changed, and for each frame, and ends
     * when the engine is destroyed.
     */
    public class a_2 extends Engine {
        private GLView glView;
        private boolean started;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The host delivers touches only to an engine that asks for them.
            setTouchEventsEnabled(true);
            glView = new GLView();
            glView.setEGLContextClientVersion(2);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glView.end();
        }

        /** Chooses the EGL config with these bit sizes. */
        public void a(int red, int green, int blue, int alpha, int depth, int stencil) {
            glView.setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
        }

        /** Sets the renderer and starts the GL thread. */
        public void a(final b_2 renderer) {
            glView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    renderer.a(gl, config);
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    renderer.a(gl, width, height);
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    renderer.a(gl);
                }
            });
            started = true;
        }

        /**
         * 1 draws continuously, 0 only on request. Without a started GL thread there is nothing
         * to set.
         */
        public void a(int renderMode) {
            if (started) {
                glView.setRenderMode(renderMode);
            }
        }

        private class GLView extends GLSurfaceView {
            GLView() {
                super(GLWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void end() {
                onDetachedFromWindow();
            }
        }
    }

    /** The renderer that the GL thread calls. */
    public interface b_2 {
        /** Draws a frame. */
        void a(GL10 gl);

        /** The surface changed size. */
        void a(GL10 gl, int width, int height);

        /** The surface was created. */
        void a(GL10 gl, EGLConfig config);
    }
}
