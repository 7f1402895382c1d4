/*
 * Plain mutable holder for one audio frame. The getters return the same array and values the
 * setters stored, with no copying or validation.
 */
package jp.co.sellerex.camerakit.internal;

/**
 * One audio frame of a played movie: PCM data, its media time in seconds, and whether it marks
 * the end.
 */
public class AudioFrame {

    private byte[] data;
    private double timestamp;
    private boolean last;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public double getTimestamp() {
        return timestamp;
    }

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
