/*
 * Checked exception that the public operations throw or hand to callbacks, carrying either a
 * message or a wrapped cause.
 */
package jp.co.sellerex.camerakit;

/**
 * <p>
 * カメラの操作でエラーが発生した場合にスローされます。
 * </p>
 *
 * @see OLYCamera
 */
public class OLYCameraKitException extends Exception {

    public OLYCameraKitException(String detailMessage) {
        super(detailMessage);
    }

    public OLYCameraKitException(Throwable throwable) {
        super(throwable);
    }

}
