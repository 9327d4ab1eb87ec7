/*
 * Holds one crescent's settings, a colour, three rotation angles and a bitmap. They are set once
 * through the constructor and only read back through getters, since no field has a setter.
 */
package cc.evrilor.library;

import android.graphics.Bitmap;

/**
 * One crescent of a {@link CrossingView}: its colour, its fixed tilt and turn in degrees, and the
 * bitmap it is drawn into.
 */
public class CrossingChild {

    private int color;
    private int rotateX;
    private int rotateY;
    private int rotateZ;
    private Bitmap bitmap;

    public CrossingChild(int color, int rotateX, int rotateY, int rotateZ, Bitmap bitmap) {
        this.color = color;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
        this.bitmap = bitmap;
    }

    public int getColor() {
        return color;
    }

    public int getRotateX() {
        return rotateX;
    }

    public int getRotateY() {
        return rotateY;
    }

    public int getRotateZ() {
        return rotateZ;
    }

    /**
     * The same Bitmap reference is handed to every caller, so drawing into it changes what all
     * holders of this child see.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
