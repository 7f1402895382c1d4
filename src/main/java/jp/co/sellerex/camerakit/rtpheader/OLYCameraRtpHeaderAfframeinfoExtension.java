package jp.co.sellerex.camerakit.rtpheader;

import android.graphics.Rect;
import android.util.Log;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "afframeinfo" extension for RTP header.
 */
public final class OLYCameraRtpHeaderAfframeinfoExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "afframeinfo";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    private boolean mVisibleFocusFrame;

    /**
     * Returns a boolean to indicate that the camera should show the focus frame in the current preview.
     * @return A boolean to indicate that the focus frame is visible.
     * @see focusFrameRect
     */
    public boolean isVisibleFocusFrame() {
        return mVisibleFocusFrame;
    }

    private int mFocusFrameColor;

    /**
     * Returns the current focus frame color.
     * The result color is AARRGGBB format.
     * @return The current focus frame color.
     * @see isVisibleFocusFrame
     */
    public int focusFrameColor() {
        return mFocusFrameColor;
    }

    private Rect mFocusFrameRect;

    /**
     * Returns the rectangle of the focus frame.
     * @return The rectangle of the focus frame.
     * @see isVisibleFocusFrame
     */
    public Rect focusFrameRect() {
        return mFocusFrameRect;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderAfframeinfoExtension(byte[] data, int offset, int length) {
        // The data is five 32-bit words: color code, x, y, width, height.
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // Each unsigned 32-bit value is cast to int, so values above Integer.MAX_VALUE become
        // negative.
        int frameColor = (int)buffer.getUint32();
        int frameX = (int)buffer.getUint32();
        int frameY = (int)buffer.getUint32();
        int frameWidth = (int)buffer.getUint32();
        int frameHeight = (int)buffer.getUint32();

        // Code 0 means no frame. Codes 1 and 2 map to opaque ARGB green and red. Unknown codes are
        // treated as no frame, so focusFrameRect() never returns null.
        switch (frameColor) {
            case 0: // None
                mVisibleFocusFrame = false;
                mFocusFrameColor = 0;
                mFocusFrameRect = new Rect(0, 0, 0, 0);
                break;
            case 1: // Green
                mVisibleFocusFrame = true;
                mFocusFrameColor = 0xff00ff00;
                // Rect takes right and bottom, so width and height are added to the origin.
                // Example: x=100, y=50, w=40, h=30 gives Rect(100, 50, 140, 80).
                mFocusFrameRect = new Rect(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
                break;
            case 2: // Red
                mVisibleFocusFrame = true;
                mFocusFrameColor = 0xffff0000;
                mFocusFrameRect = new Rect(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
                break;
            default: {
                Log.d("", String.format("Unknown color: frameColor=%d", frameColor));
                mVisibleFocusFrame = false;
                mFocusFrameColor = 0;
                mFocusFrameRect = new Rect(0, 0, 0, 0);
                break;
            }
        }
    }
}
