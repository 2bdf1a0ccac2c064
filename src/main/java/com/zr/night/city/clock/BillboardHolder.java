package com.zr.night.city.clock;

import com.threed.jpct.Object3D;

/**
 * The billboard's object in the scene and the name of the texture that shows its photo.
 */
public class BillboardHolder {
    private Object3D object;
    private String textureName;

    public Object3D getObject() {
        return object;
    }

    public void setObject(Object3D object) {
        this.object = object;
    }

    public String getTextureName() {
        return textureName;
    }

    public void setTextureName(String textureName) {
        this.textureName = textureName;
    }
}
