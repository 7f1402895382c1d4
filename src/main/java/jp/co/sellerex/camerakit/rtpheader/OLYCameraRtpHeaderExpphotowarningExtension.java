package jp.co.sellerex.camerakit.rtpheader;

import android.util.Log;

import jp.co.sellerex.camerakit.internal.OLYCameraByteBuffer;

/**
 * This class represents "expphotowarning" extension for RTP header.
 */
public class OLYCameraRtpHeaderExpphotowarningExtension extends OLYCameraRtpHeaderExtension {
    /**
     * Extension key
     * @see getKey
     */
    private static final String EXTENSION_KEY = "expphotowarning";

    @Override
    public String getKey() {
        return EXTENSION_KEY;
    }

    private boolean mExposureWarning;

    /**
     * Returns a boolean to indicate that the camera has the exposure problem in the current preview.
     * @return A boolean to indicate that the camera has the exposure problem in the current preview.
     */
    public boolean exposureWarning() {
        return mExposureWarning;
    }

    private boolean mPhotometryWarning;

    /**
     * Returns a boolean to indicate that the camera has the photometry problem in the current preview.
     * @return A boolean to indicate that the camera has the photometry problem in the current preview.
     */
    public boolean photometryWarning() {
        return mPhotometryWarning;
    }

    /**
     * Constructor
     * @param data Data block
     * @param offset Data offset
     * @param length Data length
     */
    public OLYCameraRtpHeaderExpphotowarningExtension(byte[] data, int offset, int length) {
        OLYCameraByteBuffer buffer = OLYCameraByteBuffer.wrap(data, offset, length);

        // Two unsigned 16-bit fields in one word: exposure warning first, then photometry warning.
        int expwarn = buffer.getUint16();
        int photowarn = buffer.getUint16();

        // 0 means off and 1 means on. Any other value is logged and treated as off, so an unknown
        // state never raises a warning.
        switch (expwarn) {
            case 0:
                mExposureWarning = false;
                break;
            case 1:
                mExposureWarning = true;
                break;
            default: {
                Log.d(toString(), String.format("Unknown status: exposureWarning=%d", expwarn));
                mExposureWarning = false;
                break;
            }
        }
        // Same rule as above: unknown values are logged and read as no warning.
        switch (photowarn) {
            case 0:
                mPhotometryWarning = false;
                break;
            case 1:
                mPhotometryWarning = true;
                break;
            default: {
                Log.d(toString(), String.format("Unknown status: photometryWarning=%d", photowarn));
                mPhotometryWarning = false;
                break;
            }
        }
    }
}
