package jp.co.sellerex.camerakit.rtpheader;

import android.graphics.Rect;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents a face recognition extension of RTP header.
 */
public final class OLYCameraRtpHeaderFaceRecognitionExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private String mKey;

    @Override
    public String getKey() {
        return mKey;
    }

    private Rect mRect;

    /**
     * Returns the rectangle of the recognized face.
     * @return The rectangle of the recognized face.
     */
    public Rect getRect() {
        return mRect;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     * @param functionId Function identifier of the face recognition frame
     */
    public OLYCameraRtpHeaderFaceRecognitionExtension(byte[] data, int offset, int length, int functionId) {
        // The key is chosen from functionId before any data is read, so each face frame gets its
        // own map entry. Any other ID throws IllegalArgumentException("id") without reading.
        switch (functionId) {
            case FUNCTION_ID_FACE_RECOGNITION1:
                mKey = FACE_RECOGNITION1_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION2:
                mKey = FACE_RECOGNITION2_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION3:
                mKey = FACE_RECOGNITION3_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION4:
                mKey = FACE_RECOGNITION4_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION5:
                mKey = FACE_RECOGNITION5_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION6:
                mKey = FACE_RECOGNITION6_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION7:
                mKey = FACE_RECOGNITION7_EXTENSION_KEY;
                break;
            case FUNCTION_ID_FACE_RECOGNITION8:
                mKey = FACE_RECOGNITION8_EXTENSION_KEY;
                break;
            default:
                throw new IllegalArgumentException("id");
        }

        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // The data is four unsigned 16-bit values (x, y, width, height), two words in all. They
        // fit in int without a change of sign.
        int faceX = buffer.getUint16();
        int faceY = buffer.getUint16();
        int faceW = buffer.getUint16();
        int faceH = buffer.getUint16();

        // Example: x=10, y=20, w=30, h=40 gives Rect(10, 20, 40, 60).
        mRect = new Rect(faceX, faceY, faceX + faceW, faceY + faceH);
    }
}
