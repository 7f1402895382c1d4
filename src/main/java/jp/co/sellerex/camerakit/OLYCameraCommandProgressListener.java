package jp.co.sellerex.camerakit;

/**
 * <p>
 * 進捗情報が更新されたことを通知します。<br />
 * </p>
 */
public interface OLYCameraCommandProgressListener {

    /**
     * <p>
     * イベント発生時に呼び出されます。
     * </p>
     *
     * @param event イベント
     * @see OLYCameraCommandProgressEvent
     */
    public void onProgress(OLYCameraCommandProgressEvent event);

}
