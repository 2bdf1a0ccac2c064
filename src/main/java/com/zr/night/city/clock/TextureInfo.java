package com.zr.night.city.clock;

/**
 * A loaded photo's size before it was scaled to a square texture, and that texture's name.
 */
public class TextureInfo {
    public int width;
    public int height;
    public String textureName;
}
