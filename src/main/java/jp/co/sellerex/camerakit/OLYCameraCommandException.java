package jp.co.sellerex.camerakit;

/**
 * <p>
 * 内部処理でエラーが発生した場合にスローされます。
 * </p>
 *
 * @see OLYCamera
 */
public class OLYCameraCommandException extends CameraCommandException {

    /**
     * <p>
     * インスタンスの生成を行います。
     * </p>
     *
     * @param detailMessage エラー詳細
     */
    public OLYCameraCommandException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * <p>
     * インスタンスの生成を行います。
     * </p>
     *
     * @param throwable エラー時にスローされた例外
     */
    public OLYCameraCommandException(Throwable throwable) {
        // With only a cause, getMessage() returns the cause's toString(), or null when the cause
        // is null.
        super(throwable);
    }

    /**
     * <p>
     * インスタンスの生成を行います。
     * </p>
     *
     * @param detailMessage エラー詳細
     * @param throwable エラー時にスローされた例外
     */
    public OLYCameraCommandException(String detailMessage, Throwable throwable) {
        // Keeps the given message rather than the cause's, and getCause() returns the throwable.
        super(detailMessage, throwable);
    }

}
