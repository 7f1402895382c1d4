package jp.co.sellerex.camerakit;

/**
 * <p>
 * 撮影時のライブビューの画像品質を定義します。
 * </p>
 *
 * @see OLYCamera
 */
public class OLYCameraCommandLiveViewQuality {

    /**
     * <p>
     * ライブビュー画像の横幅を取得します。
     * </p>
     *
     * @return ライブビュー画像の横幅
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * ライブビュー画像の横幅。
     */
    private int mWidth;

    /**
     * <p>
     * ライブビュー画像の縦幅を取得します。
     * </p>
     *
     * @return ライブビュー画像の縦幅
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * ライブビュー画像の縦幅。
     */
    private int mHeight;

    /**
     * <p>
     * インスタンスの生成を行います。
     * </p>
     *
     * @param width ライブビュー画像の横幅
     * @param height ライブビュー画像の縦幅
     */
    public OLYCameraCommandLiveViewQuality(int width, int height) {
        // Width and height are not checked, so zero or negative sizes are accepted. No setters
        // exist, so the shared constants below keep their sizes.
        mWidth = width;
        mHeight = height;
    }

    /**
     * <p>
     * 横320ピクセル×縦240ピクセル。
     * </p>
     */
    public static final OLYCameraCommandLiveViewQuality QVGA = new OLYCameraCommandLiveViewQuality(320, 240);

    /**
     * <p>
     * 横640ピクセル×縦480ピクセル。
     * </p>
     */
    public static final OLYCameraCommandLiveViewQuality VGA = new OLYCameraCommandLiveViewQuality(640, 480);

    /**
     * <p>
     * 横800ピクセル×縦600ピクセル。
     * </p>
     */
    public static final OLYCameraCommandLiveViewQuality SVGA = new OLYCameraCommandLiveViewQuality(800, 600);

    /**
     * <p>
     * 横1024ピクセル×縦768ピクセル。
     * </p>
     */
    public static final OLYCameraCommandLiveViewQuality XGA = new OLYCameraCommandLiveViewQuality(1024, 768);

    /**
     * <p>
     * String型に変換します。
     * </p>
     *
     * @return "(width, height)"
     */
    @Override
    public String toString() {
        // For example, VGA formats as "(640, 480)". The text is formatted with the default locale.
        return String.format("(%d, %d)", mWidth, mHeight);
    }

}
