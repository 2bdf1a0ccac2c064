package com.zr.night.city.clock;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.SkyBox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Creates one NightCityEngine for each wallpaper instance.
 */
public class NightCitySvc extends GLWallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new NightCityEngine();
    }

    /**
     * Renders a city with a clock tower, optional glow through two blur worlds, and an optional
     * billboard showing a random gallery image. Scene changes are guarded by app.sceneLock.
     */
    public class NightCityEngine extends GLWallpaperService.a_2 implements GLWallpaperService.b_2, SharedPreferences.OnSharedPreferenceChangeListener {
        private BillboardHolder bilboard;
        private SimpleVector lookTarget;
        private SkyBox skyBox;
        private World scene;
        private World horizontalBlurWorld;
        private float shaderTime;
        private World verticalBlurWorld;
        private Object3D horizontalQuad;
        private Object3D verticalQuad;
        private Texture horizontalTexture;
        private Texture verticalTexture;
        private GLSLShader blurShader;
        private GLSLShader scanlineShader;
        private ClockDisplay dateDisplay;
        private ClockDisplay timeDisplay;
        private Camera camera;
        private float aspectRatio;
        private int viewWidth;
        private int viewHeight;
        private long lastFrameTime;
        private FrameBuffer frameBuffer;
        private Random random;
        private NightCityApp app;
        private boolean pendingRefresh;
        private boolean resizing;
        private long frameDelta;
        private int textureSize;
        private float orbitAngle;
        private float bobPhase;
        private ArrayList<String> folderPaths;
        private PointF touchPos;
        private PointF touchDown;
        private boolean autoSpin;
        private int cameraSpeedIndex;
        private boolean spinRight;
        private boolean updating;
        private boolean unsupported;

        /**
         * The blur shader's uniforms. texelSize holds placeholder values until setupBlurPasses
         * derives it from the view size.
         */
        float[] texelSize = new float[]{0.008f, 0.00125f};
        int blurAmount = 5;
        float blurScale = 1.2f;
        float blurStrength = 0.8f;

        private GLSLShader loadShader (int vertexId, int fragmentId){
            InputStream vertexStream = getApplicationContext().getResources().openRawResource(vertexId);
            String vertexSource = Loader.loadTextFile(vertexStream);
            InputStream fragmentStream = getApplicationContext().getResources().openRawResource(fragmentId);
            String fragmentSource = Loader.loadTextFile(fragmentStream);
            GLSLShader shader = new GLSLShader(vertexSource, fragmentSource);
            try {
                vertexStream.close();
                fragmentStream.close();
            } catch (Exception ignored) { }
            return shader;
        }

        /**
         * Returns null when memory runs out twice or the texture name is not registered. Callers
         * treat null as "no billboard this time".
         */
        private TextureInfo loadBitmapTexture(String imagePath, String textureName) throws IOException {
            Bitmap sourceBitmap = null;
            Bitmap scaledBitmap = null;
            Bitmap rotatedBitmap = null;
            TextureInfo textureInfo = new TextureInfo();
            Texture texture = null;
            try {
                if (imagePath == "") {
                    sourceBitmap = loadFallbackBitmap();
                }else {
                    File imageFile = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is computed before decoding so only a reduced bitmap is
                    // allocated before rotation.
                    computeSampleSize(imagePath, options, textureSize);
                    sourceBitmap = BitmapFactory.decodeFile(imagePath, options);

                    imageFile = new File(imagePath);
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    // EXIF orientations 3, 6 and 8 are turned by 180, 90 and 270 degrees. Every
                    // other value, including the default 1, leaves the bitmap as decoded.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix = new Matrix();
                            matrix.postRotate(180);
                            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                            // The original is recycled as soon as the rotated copy exists, so only
                            // one full decoded bitmap stays alive.
                            sourceBitmap.recycle();
                            sourceBitmap = rotatedBitmap;
                            rotatedBitmap = null;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix = new Matrix();
                            matrix.postRotate(90);
                            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                            sourceBitmap.recycle();
                            sourceBitmap = rotatedBitmap;
                            rotatedBitmap = null;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix = new Matrix();
                            matrix.postRotate(270);
                            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                            sourceBitmap.recycle();
                            sourceBitmap = rotatedBitmap;
                            rotatedBitmap = null;
                            break;
                    }
                }
                // The texture is always textureSize by textureSize, 256 by default, whatever the
                // photo's shape. The billboard geometry undoes the stretch.
                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, textureSize, textureSize, true);
                // Width and height come from the rotated source, not from the square texture, so
                // attachBilboard can restore the photo's aspect ratio. For example, a 4000x3000
                // photo still yields a 4:3 quad.
                textureInfo.width = sourceBitmap.getWidth();
                textureInfo.height = sourceBitmap.getHeight();
                texture = new Texture(scaledBitmap);
                texture.keepPixelData(false);
            } catch (OutOfMemoryError ex) {
                // out of memory: use the placeholder image instead
                try {
                    sourceBitmap = loadFallbackBitmap();
                    texture = new Texture(sourceBitmap);
                    texture.keepPixelData(false);
                    textureInfo.width = sourceBitmap.getWidth();
                    textureInfo.height = sourceBitmap.getHeight();
                } catch (OutOfMemoryError oom) {
                    return null;
                }
            } finally {
                // This also runs on the out-of-memory path and before each early return, so both
                // bitmaps are recycled on every exit.
                if (sourceBitmap != null) {
                    sourceBitmap.recycle();
                }
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
            }
            TextureManager mgr;
            try{
                mgr = TextureManager.getInstance();
                // The name must already be registered, as refreshBilboard does first. Otherwise
                // the loaded texture is discarded and null is returned.
                if(!mgr.containsTexture(textureName)) {
                    return null;
                }else{
                    mgr.replaceTexture(textureName, texture);
                    textureInfo.textureName = textureName;
                    return textureInfo;
                }
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        /**
         * Builds one flat square of the given size in the y=0 plane, centred on the origin, with
         * the texture tiled textureRepeat times. For example, size 70 and repeat 7 give corners at
         * ±35 and UVs from 0 to 7.
         */
        private void buildStreetLights(float size, float textureRepeat) {
            float half = size / 2f;

            float[] vertices = new float[12];
            vertices[0] = -half;
            vertices[1] = 0f;
            vertices[2] = -half;

            vertices[3] = half;
            vertices[4] = 0f;
            vertices[5] = -half;

            vertices[6] = half;
            vertices[7] = 0f;
            vertices[8] = half;

            vertices[9] = -half;
            vertices[10] = 0f;
            vertices[11] = half;

            int[] indices = new int[6];
            indices[0] = 0;
            indices[1] = 2;
            indices[2] = 3;
            indices[3] = 0;
            indices[4] = 1;
            indices[5] = 2;

            float[] uv = new float[8];
            uv[0] = 0f;
            uv[1] = textureRepeat;
            uv[2] = textureRepeat;
            uv[3] = textureRepeat;
            uv[4] = textureRepeat;
            uv[5] = 0f;
            uv[6] = 0f;
            uv[7] = 0f;

            Object3D streetLights = new Object3D(vertices, uv, indices, TextureManager.getInstance().getTextureID("street_lights"));
            scene.addObject(streetLights);
        }

        private void updateCamera(long timeSinceLastFrame) {
            float orbitSpeed = WallpaperConfig.cameraSpeeds[cameraSpeedIndex];
            float userOrbitOffset = 0f;
            float radius = 0f;
            float pos_y = 0f;
            float pos_x = 0f;
            float pos_z = 0f;
            if (autoSpin) {
                if (spinRight) {
                    orbitAngle += timeSinceLastFrame * orbitSpeed;
                } else {
                    orbitAngle -= timeSinceLastFrame * orbitSpeed;
                }
                bobPhase += timeSinceLastFrame * 0.0002f;
            } else {
                // While dragging, the offset is applied on top of orbitAngle without changing it.
                // At 0.005 rad per pixel, a 200 px drag turns 1 rad.
                userOrbitOffset = (touchPos.x - touchDown.x) * 0.005f;
            }

            float twoPiF = (float) (Math.PI * 2.0); // 6.2831855f

            // Only one turn is subtracted or added per frame. This is enough because the per-frame
            // step is bounded by the 400 ms delta cap.
            if (orbitAngle > twoPiF) {
                orbitAngle -= twoPiF;
            } else if (orbitAngle < 0f) {
                orbitAngle += twoPiF;
            }
            if (bobPhase > twoPiF) {
                bobPhase -= twoPiF;
            }

            // The radius swings between 8 and 28. bobPhase gains 0.0002 rad/ms, so one in-and-out
            // cycle takes about 31 s.
            radius = (float) Math.sin(bobPhase) * 10.0f + 18.0f;

            pos_x = (float) Math.sin(orbitAngle + userOrbitOffset) * radius;
            pos_z = (float) Math.cos(orbitAngle + userOrbitOffset) * radius;

            // Negative y is up in this scene, with the tower top near -40. The height grows with
            // aspectRatio.
            pos_y = -41f - aspectRatio;

            camera.setPosition(pos_x, pos_y, pos_z);
            camera.lookAt(lookTarget);
        }

        private void attachBilboard(BillboardHolder holder, TextureInfo textureInfo) {
            float scaleFactor = 0f;

            float halfWidth = 0f;
            float halfHeight = 0f;

            // Fits the quad inside a 6 wide by 12 tall box, keeping the aspect ratio. A 4000x3000
            // photo gives scale 3/4000 and a 6 by 4.5 quad. A 1000x3000 photo (ratio 0.33) is
            // fitted by height to 2 by 6.
            if (0.5f < (float) textureInfo.width / textureInfo.height) {
                scaleFactor = 6f / textureInfo.width * 0.5f;
            } else {
                scaleFactor = 12f / textureInfo.height * 0.5f;
            }

            halfWidth = textureInfo.width * scaleFactor;
            halfHeight = textureInfo.height * scaleFactor;

            float depth = 0f;
            float topY = -40f;
            float frameGap = 2f;

            float[] vertices = new float[12];
            vertices[0] = -halfWidth;
            vertices[1] = -halfHeight;
            vertices[2] = depth;

            vertices[3] = halfWidth;
            vertices[4] = -halfHeight;
            vertices[5] = depth;

            vertices[6] = halfWidth;
            vertices[7] = halfHeight;
            vertices[8] = depth;

            vertices[9] = -halfWidth;
            vertices[10] = halfHeight;
            vertices[11] = depth;

            int[] indices = new int[6];
            indices[0] = 0;
            indices[1] = 3;
            indices[2] = 2;
            indices[3] = 2;
            indices[4] = 1;
            indices[5] = 0;

            float[] uv = new float[8];
            uv[0] = 0f;
            uv[1] = 0f;
            uv[2] = 1f;
            uv[3] = 0f;
            uv[4] = 1f;
            uv[5] = 1f;
            uv[6] = 0f;
            uv[7] = 1f;

            Object3D billboard = new Object3D(vertices, uv, indices, TextureManager.getInstance().getTextureID(textureInfo.textureName));
            billboard.setCulling(true);
            // Shifting by halfHeight puts one edge of the quad at topY + frameGap, that is -38,
            // for any photo height. The quad extends its full height from there.
            billboard.translate(0f, halfHeight + topY + frameGap, -3.4333332f);
            billboard.build();

            holder.setObject(billboard);
            holder.setTextureName(textureInfo.textureName);
        }

        /**
         * Picks the sample size from the smaller of the rounded height and width ratios. For
         * example, 4000x3000 with a maximum of 256 gives round(11.7)=12 and round(15.6)=16, so 12
         * is used. Images that fit within the maximum on both sides decode at full size (1).
         */
        private void computeSampleSize(String photoPath, BitmapFactory.Options options, int maxDimension) {
            // The first decode reads only the bounds. The flag is cleared again so the caller's
            // real decode returns pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            options.inJustDecodeBounds = false;

            int sampleSize = 1;

            if (!(options.outWidth > maxDimension || options.outHeight > maxDimension)) {
                options.inSampleSize = sampleSize;
                return;
            }

            int heightRatio = 0;
            int widthRatio = 0;

            heightRatio = Math.round((float) options.outHeight / maxDimension);
            widthRatio = Math.round((float) options.outWidth / maxDimension);

            if (heightRatio < widthRatio) {
                sampleSize = heightRatio;
            } else {
                sampleSize = widthRatio;
            }

            options.inSampleSize = sampleSize;
        }

        /**
         * Returns null if decoding throws. The stream is closed in every case.
         */
        private Bitmap decodeRawResource(int resourceId) {
            Bitmap decodedBitmap = null;
            InputStream inputStream = getApplicationContext().getResources().openRawResource(resourceId);
            try {
                decodedBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception ex) {
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            return decodedBitmap;
        }

        /**
         * Removes the old billboard before loading a new random image. Every exception is
         * swallowed, so a failed load leaves the scene with no billboard until the next refresh.
         */
        private void refreshBilboard() {
            try {
                if (bilboard.getObject() != null) {
                    scene.removeObject(bilboard.getObject());
                }
            } catch (Exception e) {
            }
            try {
                TextureManager tm = TextureManager.getInstance();
                if (!tm.containsTexture(bilboard.getTextureName())) {
                    tm.addTexture(bilboard.getTextureName());
                }
                TextureInfo textureInfo = loadBitmapTexture(pickRandomImagePath(), bilboard.getTextureName());
                if (textureInfo == null) {
                    return;
                }
                attachBilboard(bilboard, textureInfo);
                scene.addObject(bilboard.getObject());

                // The scanline shader is attached only when the effect is on. The hook advances
                // the shader's time uniform once per render of the billboard.
                if (WallpaperConfig.scanlineEnabled) {
                    bilboard.getObject().setShader(scanlineShader);
                    bilboard.getObject().setRenderHook(new IRenderHook() {
                        @Override
                        public void setTransparency(float t) {
                        }

                        @Override
                        public void setCurrentObject3D(Object3D o) {
                        }

                        @Override
                        public void setCurrentShader(GLSLShader shader) {
                        }

                        @Override
                        public void onDispose() {
                        }

                        @Override
                        public boolean repeatRendering() {
                            return false;
                        }

                        @Override
                        public void beforeRendering(int pass) {
                            scanlineShader.setUniform("time", shaderTime);
                            // Time advances 0.003 per millisecond of frame delta and resets above
                            // 100, which is about 33 s at a steady rate.
                            shaderTime += frameDelta * 0.003f;
                            if (shaderTime > 100) {
                                shaderTime = 0f;
                            }
                        }

                        @Override
                        public void afterRendering(int pass) {
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        /**
         * Two 256x256 render targets are registered under fixed names. A second call replaces them
         * instead of adding duplicates.
         */
        private void setupBlurPasses() {
            horizontalTexture = new Texture(256, 256, 0);
            verticalTexture = new Texture(256, 256, 0);

            // texelSize is two pixels in normalized units, for example 1080x1920 gives about
            // 0.00185 and 0.00104.
            texelSize[0] = 2f / viewWidth;
            texelSize[1] = 2f / viewHeight;

            horizontalTexture.setMipmap(false);
            horizontalTexture.setClamping(true);

            if (TextureManager.getInstance().containsTexture("renderTexture1")) {
                TextureManager.getInstance().replaceTexture("renderTexture1", horizontalTexture);
            } else {
                TextureManager.getInstance().addTexture("renderTexture1", horizontalTexture);
            }

            verticalTexture.setMipmap(false);
            verticalTexture.setClamping(true);

            if (TextureManager.getInstance().containsTexture("renderTexture2")) {
                TextureManager.getInstance().replaceTexture("renderTexture2", verticalTexture);
            } else {
                TextureManager.getInstance().addTexture("renderTexture2", verticalTexture);
            }

            blurShader = loadShader(R.raw.gaus2_vp, R.raw.gaus2_fp);

            // Both blur worlds are emptied so repeated setups do not stack quads.
            horizontalBlurWorld.removeAll();
            verticalBlurWorld.removeAll();

            float quadZ = 0f;
            // The full-screen quad spans -1..1 with the same geometry for both passes. The passes
            // differ only in source texture and the Orientation uniform, 0 for the horizontal pass
            // and 1 for the vertical pass.
            float[] vertices = new float[]{-1f, -1f, quadZ, -1f, 1f, quadZ, 1f, 1f, quadZ, 1f, -1f, quadZ};
            float[] uv = new float[]{0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f};
            int[] indices = new int[]{0, 1, 2, 0, 2, 3};

            horizontalQuad = new Object3D(vertices, uv, indices, TextureManager.getInstance().getTextureID("renderTexture1"));
            horizontalQuad.setCulling(false);
            float translateZ = 8f;
            horizontalQuad.translate(0f, 0f, translateZ);
            horizontalQuad.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            horizontalQuad.setShader(blurShader);
            horizontalQuad.setRenderHook(new IRenderHook() {

                @Override
                public void setTransparency(float t) {
                }

                @Override
                public void setCurrentObject3D(Object3D o) {
                }

                @Override
                public void setCurrentShader(GLSLShader shader) {
                }

                @Override
                public void onDispose() {
                }

                @Override
                public boolean repeatRendering() {
                    return false;
                }

                @Override
                public void beforeRendering(int pass) {
                    blurShader.setUniform("TexelSize", texelSize);
                    blurShader.setUniform("Orientation", 0);
                    blurShader.setUniform("BlurAmount", blurAmount);
                    blurShader.setUniform("BlurScale", blurScale);
                    blurShader.setUniform("BlurStrength", blurStrength);
                }

                @Override
                public void afterRendering(int pass) {
                }
            });

            horizontalBlurWorld.addObject(horizontalQuad);
            Camera blurCamera = horizontalBlurWorld.getCamera();
            blurCamera.setPosition(0f, 0f, 3f);
            horizontalBlurWorld.setAmbientLight(180, 180, 180);
            horizontalQuad.setVisibility(true);
            horizontalQuad.setTransparency(1);
            verticalQuad = new Object3D(vertices, uv, indices, TextureManager.getInstance().getTextureID("renderTexture2"));
            verticalQuad.setCulling(false);
            verticalQuad.translate(0f, 0f, translateZ);
            verticalQuad.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            verticalQuad.setShader(blurShader);
            verticalQuad.setTransparency(1);
            verticalQuad.setRenderHook(new IRenderHook() {

                @Override
                public void setTransparency(float t) {
                }

                @Override
                public void setCurrentObject3D(Object3D o) {
                }

                @Override
                public void setCurrentShader(GLSLShader shader) {
                }

                @Override
                public void onDispose() {
                }

                @Override
                public boolean repeatRendering() {
                    return false;
                }

                @Override
                public void beforeRendering(int pass) {
                    blurShader.setUniform("TexelSize", texelSize);
                    blurShader.setUniform("Orientation", 1);
                    blurShader.setUniform("BlurAmount", blurAmount);
                    blurShader.setUniform("BlurScale", blurScale);
                    blurShader.setUniform("BlurStrength", blurStrength);
                }

                @Override
                public void afterRendering(int pass) {
                }
            });

            verticalBlurWorld.addObject(verticalQuad);
            blurCamera = verticalBlurWorld.getCamera();
            blurCamera.setPosition(0f, 0f, 3f);
            verticalBlurWorld.setAmbientLight(180, 180, 180);
            // The final transparency of both quads is 15. It overrides the earlier value of 1.
            horizontalQuad.setTransparency(15);
            verticalQuad.setTransparency(15);
        }

        /**
         * The last mask is the separator, "dots" for the time and "one_dot" for the date. The time
         * faces one side at z=-2.5. The date is turned 180 degrees and placed at z=+2.5, so it
         * faces the opposite side.
         */
        private void createClocks() {
            String[] masks = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "dots"};
            float numberSpacingX = 1.12f;
            float segmentSpacing = 0.7f;
            float segmentWidth = 0.05f;

            timeDisplay = new ClockDisplay(segmentSpacing, numberSpacingX, segmentWidth, scene, masks, false);
            Object3D timeObject = timeDisplay.getObject();
            timeObject.translate(0f, -40.486958f, -2.5f);
            masks = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "one_dot"};

            dateDisplay = new ClockDisplay(segmentSpacing, numberSpacingX, segmentWidth, scene, masks, true);
            Object3D dateObject = dateDisplay.getObject();
            dateObject.rotateY((float) Math.PI);
            dateObject.translate(0f, -40.486958f, 2.5f);
        }

        /**
         * The scene is cleared first. Textures must be registered before the clocks, street and
         * buildings look up their IDs by name.
         */
        private void buildCity() {
            scene.removeAll();
            loadTextures();
            setupCamera();
            createClocks();
            float streetSize = 70f;
            float streetRepeat = 7f;
            buildStreetLights(streetSize, streetRepeat);

            CityBuilder cityBuilder = new CityBuilder();
            cityBuilder.setAreaSize(32f);
            cityBuilder.setSubdivisions(3);
            ArrayList<CityBuilder.BuildingSpec> buildingSpecs = cityBuilder.createBuildingSpecs();
            String[] textureNames = new String[]{"windows1", "windows3", "windows4", "windows2"};
            for (CityBuilder.BuildingSpec spec : buildingSpecs) {
                // textureIndex from each spec selects one of the four window textures, so it must
                // be 0..3.
                Object3D building = cityBuilder.createBuilding(spec, textureNames[spec.textureIndex], scene);
                building.setLighting(Object3D.LIGHTING_NO_LIGHTS);
                scene.addObject(building);
            }
            float baseSize = 3.3333333f;
            CityBuilder.BuildingSpec clockBase = cityBuilder.new BuildingSpec();
            clockBase.depth = baseSize;
            clockBase.width = clockBase.depth;
            clockBase.x = 0f;
            clockBase.z = 0f;
            clockBase.height = 40f;
            Object3D clockBaseObject = cityBuilder.createBuilding(clockBase, "windows1", scene);
            clockBaseObject.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            scene.addObject(clockBaseObject);
            // The stand is a short block moved to y=-40, the top of the 40-tall clock base.
            CityBuilder.BuildingSpec stand = cityBuilder.new BuildingSpec();
            stand.depth = 2.1276596f;
            stand.width = stand.depth;
            stand.x = 0f;
            stand.z = 0f;
            stand.height = 1.12f;
            Object3D standObject = cityBuilder.createBuilding(stand, "black", scene);
            standObject.setLighting(Object3D.LIGHTING_NO_LIGHTS);
            standObject.translate(0f, -40f, 0f);
            scene.addObject(standObject);
            skyBox = new SkyBox("west", "north", "east", "south", "up", "black", 250f);
        }

        private void loadScanlineShader() {
            scanlineShader = loadShader(R.raw.tv_vp, R.raw.tv_fp);
        }

        private boolean supportsGles2() {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
            // The version packs the major number in the upper 16 bits, so 0x20000 is OpenGL ES
            // 2.0.
            return configurationInfo.reqGlEsVersion >= 0x20000;
        }

        private Bitmap loadFallbackBitmap(){
            Bitmap fallbackBitmap = null;
            InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.failed);
            try{
                fallbackBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception ex) { }
            return fallbackBitmap;
        }

        /**
         * With allFolders set, an empty selection matches every image. Otherwise one saved folder
         * is picked at random and matched as a path prefix. Returns "" when nothing matches or the
         * query throws. This includes an empty folder list, for which nextInt(0) throws.
         */
        private String pickRandomImagePath() {
            String dataColumn = "_data";
            String[] projection = new String[]{dataColumn};
            String selection = "_data like(?)";
            String[] selectionArgs = null;
            Cursor cursor;
            try {
                if (WallpaperConfig.allFolders) {
                    selection = "";
                } else {
                    String folder = folderPaths.get(random.nextInt(folderPaths.size()));
                    selectionArgs = new String[]{folder + "%"};
                }
                ContentResolver cr = getContentResolver();
                cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                int count = cursor.getCount();
                String chosenPath = "";
                if (count == 0) {
                    cursor.close();
                    return chosenPath;
                }
                int randomIndex = random.nextInt(cursor.getCount());
                cursor.moveToPosition(randomIndex);
                int dataIndex = cursor.getColumnIndex(dataColumn);
                chosenPath = cursor.getString(dataIndex);
                cursor.close();
                return chosenPath;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("City", e.getMessage());
                return "";
            }
        }

        /**
         * Defaults are glow off, billboard on, scanline on and speed index 1. The stored speed
         * index is used directly into WallpaperConfig.cameraSpeeds, so it must stay within that
         * array. The folder list is only reread when the billboard is on and all-folders is off.
         */
        private void loadPreferences() {
            SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            WallpaperConfig.glowEnabled = prefsManager.getBoolean(getString(R.string.ENABLE_GLOW_PREFS), false);
            WallpaperConfig.billboardVisible = prefsManager.getBoolean(getString(R.string.BILBOARD_VISIBLE_PREFS), true);
            WallpaperConfig.scanlineEnabled = prefsManager.getBoolean(getString(R.string.SCANLINE_EFFECT_PREFS), true);

            int defaultSpeedIndex = 1;
            cameraSpeedIndex = prefsManager.getInt(getString(R.string.CAMERA_SPEED_PREFS), defaultSpeedIndex);

            if (WallpaperConfig.billboardVisible) {
                WallpaperConfig.allFolders = prefsManager.getBoolean(getString(R.string.ALL_FOLDERS_PREFS), true);
                if (!WallpaperConfig.allFolders) {
                    SharedPreferences folderPrefs = getSharedPreferences(getString(R.string.SELECTED_FOLDERS_PREFS), MODE_PRIVATE);
                    folderPaths = PrefsUtil.getStringList(folderPrefs, "k");
                }
            }
        }

        /**
         * Textures load once per process. The presence of "windows1" is taken to mean every other
         * texture is registered as well.
         */
        private void loadTextures() {
            TextureManager texMgr = TextureManager.getInstance();
            String windows1Key = "windows1";
            if (!texMgr.containsTexture(windows1Key)) {
                Bitmap windows1Bitmap = decodeRawResource(R.raw.windows1);
                Texture windows1Texture = new Texture(windows1Bitmap);
                texMgr.addTexture(windows1Key, windows1Texture);
                // resIds and names are parallel arrays and must keep the same length and order.
                int[] resIds = new int[]{R.raw.digit0, R.raw.digit1, R.raw.digit2, R.raw.digit3, R.raw.digit4, R.raw.digit5, R.raw.digit6, R.raw.digit7, R.raw.digit8, R.raw.digit9, R.raw.dots, R.raw.nightsky_east, R.raw.nightsky_north, R.raw.nightsky_south, R.raw.nightsky_up, R.raw.nightsky_west, R.raw.black, R.raw.roof1, R.raw.windows2, R.raw.windows3, R.raw.windows4, R.raw.gray, R.raw.one_dot, R.raw.street_lights};
                String[] names = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "dots", "east", "north", "south", "up", "west", "black", "roof1", "windows2", "windows3", "windows4", "gray", "one_dot", "street_lights"};
                for (int i = 0; i < resIds.length; i++) {
                    Bitmap bitmap = decodeRawResource(resIds[i]);
                    Texture texture = new Texture(bitmap);
                    texMgr.addTexture(names[i], texture);
                }
            }
        }

        private void setupCamera() {
            Camera cam = scene.getCamera();
            cam.setFOVLimits(0.5f, 3f);
            cam.setFOV(1.26f);
            cam.setPosition(0f, -40f, -30f);
            cam.lookAt(new SimpleVector(0f, -20f, -1f));
        }

        private void reloadScene() {
            // updating is set before the lock is taken so the frame callback returns early instead
            // of drawing a half-built scene.
            updating = true;
            app.sceneLock.lock();
            loadPreferences();
            buildCity();
            // Glow setup needs the virtual dimensions set first. It also reads viewWidth and
            // viewHeight for the texel size.
            if (WallpaperConfig.glowEnabled) {
                frameBuffer.setVirtualDimensions(viewWidth, viewHeight);
                setupBlurPasses();
            }
            // The scanline shader must be loaded before refreshBilboard, which attaches
            // scanlineShader to the new billboard.
            if (WallpaperConfig.scanlineEnabled) {
                loadScanlineShader();
            }
            if (WallpaperConfig.billboardVisible) {
                refreshBilboard();
            }
            updating = false;
            app.sceneLock.unlock();
        }

        private void updateClocks() {
            Calendar calendar = Calendar.getInstance();

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            timeDisplay.setValues(hour, minute, second);

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so 1 is added for display.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            dateDisplay.setValues(day, month, year);
        }

        @Override
        public void a(GL10 gl) {
            // Frames closer than 10 ms apart are skipped, as are frames during a rebuild or
            // resize. lastFrameTime is only reset after these checks, so a skipped frame's time is
            // added to the next delta.
            frameDelta = SystemClock.uptimeMillis() - lastFrameTime;
            if (frameDelta < 10 || updating || resizing)
                return;
            // The delta is capped at 400 ms so the camera and the scanline time advance at most
            // one 400 ms step after a pause.
            if (frameDelta > 400)
                frameDelta = 400L;
            lastFrameTime = SystemClock.uptimeMillis();

            // The scene lock is held for the whole update and draw, because reloadScene rebuilds
            // the same worlds on another thread under this lock.
            app.sceneLock.lock();
            updateCamera(frameDelta);
            updateClocks();

            // The glow passes chain through textures. The scene is drawn into horizontalTexture
            // with glowPass set. The horizontal blur world samples that texture ("renderTexture1")
            // and draws into verticalTexture. The vertical blur world later samples
            // verticalTexture ("renderTexture2") over the finished frame. Reordering these steps
            // would blur a stale or empty texture.
            if (WallpaperConfig.glowEnabled) {
                WallpaperConfig.glowPass = true;
                frameBuffer.setRenderTarget(horizontalTexture);
                frameBuffer.clear();
                scene.renderScene(frameBuffer);
                scene.draw(frameBuffer);
                WallpaperConfig.glowPass = false;
                frameBuffer.setRenderTarget(verticalTexture);
                frameBuffer.clear();
                horizontalBlurWorld.renderScene(frameBuffer);
                horizontalBlurWorld.draw(frameBuffer);
                frameBuffer.removeRenderTarget();
            }
            frameBuffer.clear();
            skyBox.render(scene, frameBuffer);
            scene.renderScene(frameBuffer);
            scene.draw(frameBuffer);
            // The vertical blur quad is drawn after the main scene so it is blended on top of it.
            if (WallpaperConfig.glowEnabled) {
                verticalBlurWorld.renderScene(frameBuffer);
                verticalBlurWorld.draw(frameBuffer);
            }
            frameBuffer.display();
            app.sceneLock.unlock();
        }

        @Override
        public void a(GL10 gl, int width, int height) {
            // Ignored while a resize is running or the device is unsupported. Each resize rebuilds
            // the frame buffer, glow targets and shader, and loads a new random billboard image.
            if (resizing || unsupported) {
                return;
            }
            resizing = true;
            app.sceneLock.lock();
            if (frameBuffer != null) {
                frameBuffer.dispose();
            }
            viewWidth = width;
            viewHeight = height;

            // whole-number width/height ratio
            aspectRatio = (viewWidth / viewHeight) * 4f;
            lookTarget.set(0f, -35f - ((viewWidth / viewHeight) * 3f), 0f);

            frameBuffer = new FrameBuffer(width, height);
            if (WallpaperConfig.glowEnabled) {
                frameBuffer.setVirtualDimensions(viewWidth, viewHeight);
                setupBlurPasses();
            }
            if (WallpaperConfig.scanlineEnabled) {
                loadScanlineShader();
            }
            if (WallpaperConfig.billboardVisible) {
                refreshBilboard();
            }
            // The lock is released before resizing is cleared, so frames resume only once the
            // rebuild is complete.
            app.sceneLock.unlock();
            resizing = false;
        }

        @Override
        public void a(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            app = (NightCityApp) getApplication();
            if (!supportsGles2()) {
                unsupported = true;
                CharSequence message = "Unfortunately your device doesn't support OpenGL ES 2.0";
                Toast toastForUnsupportedDevice = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toastForUnsupportedDevice.show();
                return;
            }
            int redSize = 5;
            int greenSize = 6;
            int blueSize = 5;
            int alphaSize = 0;
            int depthSize = 16;
            int stencilSize = 0;
            a(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
            autoSpin = true;
            pendingRefresh = false;
            resizing = false;
            scene = new World();
            scene.setFogging(World.FOGGING_ENABLED);
            scene.setFogParameters(35f, 70f, 0f, 0f, 0f);
            scene.setAmbientLight(170, 170, 170);
            horizontalBlurWorld = new World();
            verticalBlurWorld = new World();
            camera = scene.getCamera();
            lookTarget = new SimpleVector(0f, -35f, 0f);
            aspectRatio = 0f;
            bilboard = new BillboardHolder();
            bilboard.setTextureName("bilboard");
            random = new Random(SystemClock.uptimeMillis());
            textureSize = 256;
            touchDown = new PointF();
            touchPos = new PointF();
            folderPaths = new ArrayList<String>();
            try {
                // Any RuntimeException here marks the engine unsupported and stops before the
                // scene is built.
                a(this);
                unsupported = false;
            } catch (RuntimeException e) {
                unsupported = true;
                CharSequence message = "Unfortunately your device doesn't support OpenGL ES 2.0";
                Toast toastForUnsupportedDevice = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toastForUnsupportedDevice.show();
                return;
            }
            loadPreferences();
            buildCity();
            // Reloads are signaled through a separate preferences file, not the default one the
            // settings are read from.
            SharedPreferences signalingPrefs = getApplicationContext().getSharedPreferences(getString(R.string.SIGNALING_PREFS_NAME), MODE_PRIVATE);
            signalingPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            String targetKey = "SET";
            if (key != targetKey) return;
            if (updating) {
                return;
            }
            // While hidden, the reload is deferred and run when the wallpaper becomes visible
            // again.
            if (!isVisible()) {
                pendingRefresh = true;
                return;
            }
            // The rebuild runs off the calling thread. reloadScene serializes with drawing through
            // the scene lock.
            Thread reloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    reloadScene();
                }
            });
            reloadThread.start();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_UP:
                    int dragThreshold = 0;
                    autoSpin = true;
                    // Releasing the drag commits the offset to orbitAngle so the view does not
                    // snap back. Auto-spin resumes in the drag's direction, and a tap with zero
                    // movement spins left.
                    float dragDeltaX = (touchPos.x - touchDown.x) * 0.005f;
                    if (dragDeltaX > dragThreshold) {
                        spinRight = true;
                    } else {
                        spinRight = false;
                    }
                    orbitAngle += dragDeltaX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchPos.x = event.getX();
                    touchPos.y = event.getY();
                    break;
                // Touching stops auto-spin and resets touchPos so no offset is left over from the
                // previous drag.
                case MotionEvent.ACTION_DOWN:
                    touchDown.x = event.getX();
                    touchDown.y = event.getY();
                    touchPos.x = touchDown.x;
                    touchPos.y = touchDown.y;
                    autoSpin = false;
                    break;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                a(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                if (pendingRefresh) {
                    pendingRefresh = false;
                    new Thread(new Runnable() {
                        public void run() {
                            reloadScene();
                        }
                    }).start();
                }
            } else {
                a(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
    }
}
