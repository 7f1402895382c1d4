/*
 * Immutable holder pairing an auto focus result string with its focused rectangle; the
 * package-private constructor means only library code creates one and callers only read it.
 */
package jp.co.sellerex.camerakit;

import android.graphics.RectF;

/**
 * The result of an auto focus: the result string ("ok", "ng" or "none") and, for "ok", the focused
 * rectangle normalized to the live image (0..1 on both axes); null otherwise.
 */
@OLYPublicAPI
public class OLYCameraAutoFocusResult {

    private final String result;
    private final RectF rect;

    OLYCameraAutoFocusResult(String result, RectF rect) {
        this.result = result;
        this.rect = rect;
    }

    @OLYPublicAPI
    public String getResult() {
        return result;
    }

    @OLYPublicAPI
    public RectF getRect() {
        return rect;
    }
}
