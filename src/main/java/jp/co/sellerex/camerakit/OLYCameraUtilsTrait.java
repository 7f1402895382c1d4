/*
 * Converts points and rectangles between normalized live-image coordinates and viewfinder units
 * for the four quarter-turn rotations. The rectangle methods convert two opposite corners with the
 * point methods and then reorder them, because a rotation can swap which corner lies top-left.
 */
package jp.co.sellerex.camerakit;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Coordinate conversion between the live image and a viewfinder. A point on the live image is
 * normalized (0..1 across and down the image); a point on the viewfinder is in the view's units,
 * the view being width by height. The live image appears in the view turned clockwise by
 * rotatedDegrees (0, 90, 180 or 270; other values are taken modulo 360, and one that is not a
 * multiple of 90 counts as 0). Each pair of conversions are inverses. Static members only.
 */
public class OLYCameraUtilsTrait {

    private OLYCameraUtilsTrait() {
    }

    /**
     * With rotation 90, the live point (0.2, 0.1) in a 400×300 view becomes ((1 − 0.1) × 400, 0.2
     * × 300) = (360, 60).
     */
    public static PointF convertPointOnLiveImageIntoViewfinder(PointF point, float width, float height, int rotatedDegrees) {
        float u = point.x;
        float v = point.y;
        switch (normalize(rotatedDegrees)) {
            case 90:
                return new PointF((1.0f - v) * width, u * height);
            case 180:
                return new PointF((1.0f - u) * width, (1.0f - v) * height);
            case 270:
                return new PointF(v * width, (1.0f - u) * height);
            default:
                return new PointF(u * width, v * height);
        }
    }

    /**
     * Divides by the view size first, then undoes the rotation: (360, 60) in 400×300 at rotation
     * 90 gives x = 0.9, y = 0.2, which becomes (0.2, 0.1).
     */
    public static PointF convertPointOnViewfinderIntoLiveImage(PointF point, float width, float height, int rotatedDegrees) {
        float x = point.x / width;
        float y = point.y / height;
        switch (normalize(rotatedDegrees)) {
            case 90:
                return new PointF(y, 1.0f - x);
            case 180:
                return new PointF(1.0f - x, 1.0f - y);
            case 270:
                return new PointF(1.0f - y, x);
            default:
                return new PointF(x, y);
        }
    }

    /**
     * At rotation 180 in a 100×100 view, live (0.1, 0.2, 0.3, 0.4) gives corners (90, 80) and (70,
     * 60), which are ordered into (70, 60, 90, 80).
     */
    public static RectF convertRectOnLiveImageIntoViewfinder(RectF rect, float width, float height, int rotatedDegrees) {
        PointF a = convertPointOnLiveImageIntoViewfinder(new PointF(rect.left, rect.top), width, height, rotatedDegrees);
        PointF b = convertPointOnLiveImageIntoViewfinder(new PointF(rect.right, rect.bottom), width, height, rotatedDegrees);
        return ordered(a, b);
    }

    public static RectF convertRectOnViewfinderIntoLiveImage(RectF rect, float width, float height, int rotatedDegrees) {
        PointF a = convertPointOnViewfinderIntoLiveImage(new PointF(rect.left, rect.top), width, height, rotatedDegrees);
        PointF b = convertPointOnViewfinderIntoLiveImage(new PointF(rect.right, rect.bottom), width, height, rotatedDegrees);
        return ordered(a, b);
    }

    /**
     * Java's % keeps the sign of the dividend, so 360 is added before the second modulo: −90
     * becomes 270 and 450 becomes 90.
     */
    private static int normalize(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    /** The rectangle spanned by two opposite corners, with left <= right and top <= bottom. */
    private static RectF ordered(PointF a, PointF b) {
        return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }
}
