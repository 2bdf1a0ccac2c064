package com.zr.night.city.clock;

import com.threed.jpct.Object3D;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.Locale;

/**
 * A clock face: three numbers of digit quads with a separator quad between them, centred on the
 * object that getObject() returns, whose children they are, so that moving or turning it moves
 * the whole face. The time shows HH MM SS, the date DD MM YYYY.
 */
public class ClockDisplay {
    private final Object3D face = Object3D.createDummyObj();
    private final Object3D[] digits;
    private final String[] masks;

    /**
     * @param segmentSpacing the distance between the centres of two digits of a number
     * @param numberSpacingX the width of the gap between two numbers, where the separator stands
     * @param segmentWidth   the space left between two digit quads
     * @param masks          the texture names of the digits 0 to 9, then of the separator
     */
    public ClockDisplay(float segmentSpacing, float numberSpacingX, float segmentWidth, World world, String[] masks, boolean date) {
        this.masks = masks;
        int[] numberLengths = date ? new int[]{2, 2, 4} : new int[]{2, 2, 2};
        digits = new Object3D[date ? 8 : 6];
        float quadWidth = segmentSpacing - segmentWidth;
        float x = (segmentSpacing - digits.length * segmentSpacing - 2 * numberSpacingX) / 2f;
        int digit = 0;
        for (int number = 0; number < numberLengths.length; number++) {
            for (int i = 0; i < numberLengths[number]; i++) {
                digits[digit++] = addQuad(world, x, quadWidth, masks[0]);
                x += segmentSpacing;
            }
            if (number < numberLengths.length - 1) {
                addQuad(world, x + (numberSpacingX - segmentSpacing) / 2f, quadWidth, masks[10]);
                x += numberSpacingX;
            }
        }
    }

    /** Adds a quad, twice as tall as wide, centred at x on the face. */
    private Object3D addQuad(World world, float x, float width, String textureName) {
        float w = width / 2f;
        float h = width;
        float[] vertices = new float[]{-w, -h, 0f, w, -h, 0f, w, h, 0f, -w, h, 0f};
        float[] uv = new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
        int[] indices = new int[]{0, 3, 2, 2, 1, 0};
        Object3D quad = new Object3D(vertices, uv, indices, TextureManager.getInstance().getTextureID(textureName));
        quad.translate(x, 0f, 0f);
        quad.build();
        face.addChild(quad);
        world.addObject(quad);
        return quad;
    }

    public Object3D getObject() {
        return face;
    }

    /** Shows the first two numbers with two digits each, the third with as many as remain. */
    public void setValues(int first, int second, int third) {
        String text = String.format(Locale.US, "%02d%02d%0" + (digits.length - 4) + "d", first, second, third);
        for (int i = 0; i < digits.length; i++) {
            digits[i].setTexture(masks[text.charAt(i) - '0']);
        }
    }
}
