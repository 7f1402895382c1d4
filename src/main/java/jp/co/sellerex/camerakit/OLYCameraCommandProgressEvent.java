package jp.co.sellerex.camerakit;

/**
 * <p>
 * 進捗状況を受け取るイベントです。
 * </p>
 *
 * @see OLYCamera
 */
public class OLYCameraCommandProgressEvent {

    /**
     * 進捗状況
     */
    private float mProgress;

    /**
     * <p>
     * 進捗状況を取得します。<br />
     * 本メソッドが返す値の示す意味は、コマンドごとで異なります。
     * </p>
     *
     * @return 進捗状況
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * コマンドのキャンセル可能可否を指す値。
     */
    private boolean mIsCancellable;

    /**
     * <p>
     * このイベントを出力しているコマンドがキャンセル可能かを取得します。<br />
     * </p>
     *
     * @return コマンドがキャンセル可能ならtrue
     * @see OLYCameraCommandProgressEvent#requestCancellation()
     */
    public boolean isCancellable() {
        return mIsCancellable;
    }


    /**
     * コマンドのキャンセルを指す値。指示を出した場合はtrue。
     */
    private boolean mIsCancellationRequested;

    /**
     * <p>
     * このイベントを出力しているコマンドがキャンセルを指示されているかを取得します。<br />
     * コマンドの実装クラスから指示を取得するために使用します。<br />
     * </p>
     *
     * @return コマンドがキャンセル指示されているならtrue
     */
    protected boolean isCancellationRequested() {
        // Only code in this package or a subclass can read the request; the listener can only set
        // it through requestCancellation().
        return mIsCancellationRequested;
    }

    /**
     * <p>
     * コマンド実行イベントに対して、イベントのキャンセル指示を行います。<br />
     * 本メソッド呼び出し後の挙動はコマンド側の実装に依存します。<br />
     * </p>
     * @see OLYCameraCommandProgressEvent#isCancellable()
     */
    public void requestCancellation() {
        // A request on a non-cancellable event is ignored, so isCancellationRequested() stays
        // false for it.
        if (mIsCancellable == true) {
            // Once set, the flag is never cleared for this event.
            mIsCancellationRequested = true;
        }
        return;
    }

    /**
     * <p>
     * インスタンスの生成を行います。
     * </p>
     * @param progress 進捗状況
     * @param isCancellable コマンドがキャンセル可能な場合はtrue
     */
    public OLYCameraCommandProgressEvent(float progress, boolean isCancellable) {
        mProgress = progress;
        mIsCancellable = isCancellable;
        // Every event starts uncancelled, so a request made on one event does not carry over to a
        // later event instance.
        mIsCancellationRequested = false;
    }
}
