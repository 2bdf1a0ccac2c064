package com.zr.night.city.clock;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lays the city's buildings out on a square area around the clock tower and builds each one as a
 * textured box. Negative y is up.
 */
public class CityBuilder {
    /** The window textures repeat once every this many units. */
    private static final float WINDOW_TILE = 4f;
    private final Random random = new Random();
    private float areaSize;
    private int subdivisions;

    public class BuildingSpec {
        public float x;
        public float z;
        public float width;
        public float depth;
        public float height;
        /** Which of the four window textures the building wears, 0 to 3. */
        public int textureIndex;
    }

    public void setAreaSize(float areaSize) {
        this.areaSize = areaSize;
    }

    /** The area is halved this many times along each side, giving one building a cell. */
    public void setSubdivisions(int subdivisions) {
        this.subdivisions = subdivisions;
    }

    /**
     * One building of random size, height and window texture in each cell of the area, centred
     * on the origin, but for the four centre cells, which stay free for the clock tower.
     */
    public ArrayList<BuildingSpec> createBuildingSpecs() {
        int cells = 1 << subdivisions;
        float cellSize = areaSize / cells;
        ArrayList<BuildingSpec> specs = new ArrayList<BuildingSpec>();
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                float x = (i + 0.5f) * cellSize - areaSize / 2f;
                float z = (j + 0.5f) * cellSize - areaSize / 2f;
                if (Math.abs(x) < cellSize && Math.abs(z) < cellSize) {
                    continue;
                }
                BuildingSpec spec = new BuildingSpec();
                spec.x = x;
                spec.z = z;
                spec.width = cellSize * (0.5f + 0.3f * random.nextFloat());
                spec.depth = cellSize * (0.5f + 0.3f * random.nextFloat());
                // Lower than the 40-high tower, under the camera that orbits above y=-41.
                spec.height = 4f + 26f * random.nextFloat();
                spec.textureIndex = random.nextInt(4);
                specs.add(spec);
            }
        }
        return specs;
    }

    /**
     * A box centred on spec.x and spec.z, spec.width by spec.depth, standing on y=0 and rising to
     * y=-spec.height: its sides wear textureName, its roof roof1.
     */
    public Object3D createBuilding(BuildingSpec spec, String textureName, World world) {
        TextureManager textureManager = TextureManager.getInstance();
        int sideTexture = textureManager.getTextureID(textureName);
        float top = -spec.height;
        float x0 = spec.x - spec.width / 2f;
        float x1 = spec.x + spec.width / 2f;
        float z0 = spec.z - spec.depth / 2f;
        float z1 = spec.z + spec.depth / 2f;
        // The corners in turn around the box; each pair of neighbours makes one side.
        float[] xs = new float[]{x0, x1, x1, x0};
        float[] zs = new float[]{z0, z0, z1, z1};
        Object3D box = new Object3D(10);
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            float length = i % 2 == 0 ? spec.width : spec.depth;
            addQuad(box, new SimpleVector(xs[i], top, zs[i]), new SimpleVector(xs[next], top, zs[next]),
                    new SimpleVector(xs[next], 0f, zs[next]), new SimpleVector(xs[i], 0f, zs[i]),
                    length / WINDOW_TILE, spec.height / WINDOW_TILE, sideTexture);
        }
        addQuad(box, new SimpleVector(x1, top, z0), new SimpleVector(x0, top, z0), new SimpleVector(x0, top, z1),
                new SimpleVector(x1, top, z1), 1f, 1f, textureManager.getTextureID("roof1"));
        box.build();
        return box;
    }

    /** Two triangles with the corners named as seen from the side that faces out. */
    private static void addQuad(Object3D box, SimpleVector topLeft, SimpleVector topRight, SimpleVector bottomRight,
                                SimpleVector bottomLeft, float u, float v, int textureId) {
        box.addTriangle(topLeft, 0f, 0f, bottomLeft, 0f, v, bottomRight, u, v, textureId);
        box.addTriangle(bottomRight, u, v, topRight, u, 0f, topLeft, 0f, 0f, textureId);
    }
}
