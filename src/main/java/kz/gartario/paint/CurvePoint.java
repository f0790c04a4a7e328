/*
 * Mutable point; the constructor sets x and y, leaving dx, dy zero.
 */
package kz.gartario.paint;

public class CurvePoint {
    public float x;
    public float y;
    public float dx;
    public float dy;

    public CurvePoint (float x, float y) {
        this.x = x;
        this.y = y;
    }
}
