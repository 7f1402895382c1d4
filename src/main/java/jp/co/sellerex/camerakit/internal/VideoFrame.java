/*
 * Plain holder with getters and setters and no checks; until set, image is null, timestamp is 0.0
 * and last is false.
 */
package jp.co.sellerex.camerakit.internal;

/**
 * One video frame of a played movie: the image (null for the end marker), its media time in
 * seconds, and whether it marks the end.
 */
public class VideoFrame {

    private OLYCameraImage image;
    private double timestamp;
    private boolean last;

    public OLYCameraImage getImage() {
        return image;
    }

    public void setImage(OLYCameraImage image) {
        this.image = image;
    }

    public double getTimestamp() {
        return timestamp;
    }

    /**
     * Seconds as a double, unlike the long RTP tick timestamps that VideoStreamReceiver passes on.
     */
    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
