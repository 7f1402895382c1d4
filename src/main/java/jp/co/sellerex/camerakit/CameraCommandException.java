/*
 * Checked exception that CameraSession methods declare for a failed command; its three
 * constructors pass a message, a cause, or both straight to Exception.
 */
package jp.co.sellerex.camerakit;

/**
 * <p>
 * カメラとのセッションでコマンドが失敗した場合にスローされます。
 * </p>
 *
 * @see OLYCamera
 */
public class CameraCommandException extends Exception {

    public CameraCommandException(String detailMessage) {
        super(detailMessage);
    }

    public CameraCommandException(Throwable throwable) {
        super(throwable);
    }

    public CameraCommandException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
