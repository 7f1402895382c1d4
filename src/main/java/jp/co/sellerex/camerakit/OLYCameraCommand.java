package jp.co.sellerex.camerakit;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * <p>
 * 駆動実装用のインタフェースです。<br />
 * 本クラスのインスタンスは、内部実装に依存する手段で取得します。
 * </p>
 * @see OLYCamera
 */
public interface OLYCameraCommand {

    /**
     * <p>
     * カメラとの通信用リソースを開いているかの取得を行います。<br />
     * </p>
     * @return 通信用リソースを開いていればtrue
     * @see #close()
     */
    public boolean isOpening();

    /**
     * <p>
     * 各種通信用リソースを閉じます。
     * </p>
     * @return 処理結果
     * @see #isOpening()
     */
    public boolean close();

    /**
     * <p>
     * DCFファイルの取得を行います。
     * </p>
     * @param pathName 対象ファイルのパス
     * @param useFastTransfer 独自の転送プロトコルを使用するか
     * @param timeout タイムアウト
     * @param listener 進捗状況を受け取るリスナ
     * @return 画像ファイル
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage getDcfFile(String pathName, boolean useFastTransfer, double timeout, OLYCameraCommandProgressListener listener) throws OLYCameraCommandException;

    /**
     * <p>
     * 接続モードの取得を行います。
     * </p>
     * @param timeout タイムアウト
     * @return 接続モード
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String getConnectmode(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 再生モードへの切り替えコマンドの発行を行います。
     * </p>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String switchCammodePlay(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 撮影モードへの切り替えコマンドの発行を行います。
     * </p>
     * @param quality ライブビュー画像品質
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @see OLYCameraCommandLiveViewQuality
     */
    public String switchCammodeRec(OLYCameraCommandLiveViewQuality quality, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * スタンドアロンモードへの切り替えコマンドの発行を行います。<br />
     * スタンドアロンモードからケーブルを接続し、その後にこのコマンドを利用し、カメラをスタンドアロンモードへ戻します。
     * </p>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String switchCammodeStandalone(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * メンテナンスモードへの切り替えコマンドの発行を行います。
     * </p>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String switchCammodeMaintenance(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 隠し再生メンテナンスモードへの切り替えコマンドの発行を行います。
     * </p>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String switchCammodePlaymaintenance(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * パワーオフのコマンドの発行を行います。
     * </p>
     * <ul>
     * <li>コマンド発行後にカメラより自動的に切断されるため、処理完了は、コマンドのタイムアウトを検知することで確認してください。</li>
     * </ul>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execPwoff(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 拡大縮小リサイズ済みの静止画像の取得を行います。<br />
     * 本コマンドは独自の転送プロトコルを使用しています。
     * </p>
     * @param pathName 静止画ファイルのパス
     * @param size リサイズ後の長辺のピクセル数
     * @param timeout タイムアウト
     * @param listener 進捗状況を受け取るリスナ
     * @return 画像ファイル
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage getResizeimg(String pathName, float size, double timeout, OLYCameraCommandProgressListener listener) throws OLYCameraCommandException;

    /**
     * <p>
     * 静止画像ファイルのリストの取得を行います。
     * </p>
     * @param pathName 対象ディレクトリのパス
     * @param timeout タイムアウト
     * @return ファイル情報の一覧
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public List<OLYCameraFileInfo> getImglist(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * サムネイル画像の取得を行います。<br />
     * 本コマンドは独自の転送プロトコルを使用しています。
     * </p>
     * @param pathName 対象ファイルのパス
     * @param timeout タイムアウト
     * @return サムネイル画像
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage getThumbnail(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * スクリーンネイル画像の取得を行います。<br />
     * 本コマンドは独自の転送プロトコルを使用しています。
     * </p>
     * @param pathName 対象ファイルのパス
     * @param timeout タイムアウト
     * @return スクリーンネイル画像
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage getScreennail(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 撮影コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * <ul>
     * <li>本コマンド発行後に、アプリ側からカメラへの通信が出来なくなるため、execTakemotionNewStoptake(double timeout) を発行し、撮影処理を完了させてください。</li>
     * </ul>
     * @param upperLimit 撮影枚数の上限。0以下の場合は指定しません
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execTakemotionNewstarttake(int upperLimit, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 撮影コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * <ul>
     * <li>本コマンド発行後に、アプリ側からカメラへの通信が出来なくなるため、execTakemotionNewStoptake(double timeout) を発行し、撮影処理を完了させてください。</li>
     * </ul>
     * @param point 指定する座標
     * @param upperLimit 撮影枚数の上限。0以下の場合は指定しません
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execTakemotionNewstarttakePoint(Point point, int upperLimit, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 撮影処理の完了コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * <ul>
     * <li>コマンドタイムアウトを 0 にした場合、 {@link OLYCamera#isWaitingStatus()}が falseになった後に通信が可能になります。</li>
     * </ul>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execTakemotionNewStoptake(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画撮影コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * <ul>
     * <li>本コマンド発行後に、アプリ側からカメラへの通信が出来なくなるため、execTakemotionNewstopmovietake(double timeout) を発行し、撮影処理を完了させてください。</li>
     * <li>コマンドタイムアウトを 0 にした場合、 {@link OLYCamera#isWaitingStatus()}が falseになった後に通信が可能になります。</li>
     * </ul>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execTakemotionNewstartmovietake(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画撮影の完了コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * <ul>
     * <li>コマンドタイムアウトを 0 にした場合、 {@link OLYCamera#isWaitingStatus()}が falseになった後に通信が可能になります。</li>
     * </ul>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execTakemotionNewstopmovietake(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AF対象フレームの指定コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param point 指定する座標
     * @param timeout タイムアウト
     */
    public void execTakemotionNewassignafframe(Point point, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AFフレーム解除コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewreleaseafframe(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AF動作の実行（AFロック）コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewexecaflock(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AF動作の解除（AF解除）コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewreleaseaflock(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AE対象フレームの指定（測光）コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewassignaeframe(Point point, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AE対象フレームの解除コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewreleaseaeframe(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AE動作の実行（AEロック）コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewexecaelock(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * AE動作の解除（AE解除）コマンド（フルプレスAPIを使用）の発行を行います。
     * </p>
     * @param timeout タイムアウト
     */
    public void execTakemotionNewreleaseaelock(double timeout) throws OLYCameraCommandException;

    /**
     * @param port ライブビューを受信するポート番号
     * @param timeout タイムアウト
     */
    public void execTakemiscStartliveview(int port, double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     */
    public void execTakemiscStopliveview(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage execTakemiscGetrecview(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @param listener 進捗状況を受け取るリスナ
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage execTakemiscGetlastjpg(double timeout, OLYCameraCommandProgressListener listener) throws OLYCameraCommandException;

    /**
     * @param direction 拡大・縮小方向
     * @param mode ズームモード
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execTakemiscNewctrlzoomStart(String direction, String mode, double timeout) throws OLYCameraCommandException;

    /**
     * @param focalLength 焦点距離
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execTakemiscNewctrlzoomStartFix(float focalLength, double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execTakemiscNewctrlzoomStop(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return デジタルズームの範囲 OLYCameraDigitalZoom
     */
    public Map<String, Object> execTakemiscNewdigizoomscope(double timeout) throws OLYCameraCommandException;

    /**
     * @param scope 倍率を10倍した値
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execTakemiscNewctrldigizoom(int scope, double timeout) throws OLYCameraCommandException;

    /**
     * @param quality ライブビュー画像品質
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     * @see OLYCameraCommandLiveViewQuality
     */
    public String execTakemiscChangelvqty(OLYCameraCommandLiveViewQuality quality, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのリセット処理を実行します。
     * </p>
     * <ul>
     * <li>本コマンド発行後にカメラより自動的に切断されるため、処理完了は、コマンドのタイムアウトを検知することで確認してください。</li>
     * </ul>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execReset(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * ストレージのフォーマットコマンドの発行を行います。
     * </p>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String execFormat(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 全ファイルの消去コマンドの発行を行います。
     * </p>
     * <ul>
     * <li>プロテクトされたファイルは消去されません。</li>
     * </ul>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String execAllerase(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * ファイルの消去コマンドの発行を行います。
     * </p>
     * <ul>
     * <li>プロテクトされたファイルは消去されません。</li>
     * </ul>
     * @param pathName 対象ファイルのパス
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String execErase(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * ファームのアップデートモードへの切り替えコマンドの発行を行います。
     * </p>
     * @param timeout タイムアウト
     * @return 処理結果
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String fwupUpdatemode(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラが保有するファームのバージョンを取得します。
     * </p>
     * <ul>
     * <li>カメラ本体に内蔵されたファームのバージョン情報や、起動中のファームの情報を取得します。</li>
     * </ul>
     * @param timeout タイムアウト
     * @return ファームのバージョン情報
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public Map<String, Object> fwupGetversions(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 送信するファームの容量の設定コマンドを発行します。
     * </p>
     * @param size 容量
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void fwupSendinfo(int size, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * ファームの分割送信を行います。
     * </p>
     * @param offset 送信するデータのオフセット
     * @param data 送信するデータ
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void fwupSendsplit(int offset, byte[] data, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 送信したファームの確認コマンドを発行します。
     * </p>
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void fwupCheck(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public String fwupGetfirmstatus(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void fwupUpdate(double timeout) throws OLYCameraCommandException;

    /**
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execPixelmapping(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 同期時刻設定コマンドの処理を行います。
     * </p>
     * <ul>
     * <li>カメラ内の時刻設定を行います。</li>
     * </ul>
     *
     * @param dateTime 設定時刻
     * @param timeZone タイムゾーン
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void setUtctimediff(Date dateTime, TimeZone timeZone, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * GPSの座標単位データの取得を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return GPSの座標単位データ
     */
    public int getGpsdivunit(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ内の未使用容量を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return カメラ内の未使用容量
     */
    public long getUnusedcapacity(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 静止画ファイルの数を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 静止画ファイルの数
     */
    public int getDcffilenum(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * GPS情報を付加した時のEXIF情報を取得します。
     * </p>
     *
     * @param gpsLog GPSログ
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return ファイル情報の一覧
     */
    public ArrayList<OLYCameraFileInfo> reqAttachexifgps(String gpsLog, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ内の静止画に対しGPS情報を追記します。
     * </p>
     *
     * @param gpsLog GPSログ
     * @param append その日のGPSログに追記するか
     * @param date GPSログの日付
     * @param timeZone タイムゾーン
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void reqStoregpsinfo(String gpsLog, boolean append, Date date, TimeZone timeZone, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ内でスクリーンネイルを作成し、ウェブ転送用のデータとして最適化処理を実行し、取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public OLYCameraImage execStoreimage(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラの状態を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return カメラの状態 OLYCameraCameraState
     */
    public Map<String, Object> getState(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのモデルと機種を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return カメラのモデルと機種 OLYCameraCameraInfoModel,OLYCameraCameraInfoInfo
     */
    public Map<String, Object> getCamindstate(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * プッシュイベント情報コマンドの処理を行います。
     * </p>
     *
     * @param port イベントを受信するポート番号
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void startPushevent(int port, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * プッシュイベント停止コマンドの処理を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void stopPushevent(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 現像処理コマンドの処理を行います。
     * </p>
     *
     * @param filePath 現像ファイルパス
     * @param editXml 現像内容のXML
     * @param isPreview trueならばサムネイル用データに含まれる画像を出力
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void editRaw(String filePath, String editXml, boolean isPreview, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 編集中のRAW現像ファイルのサムネイル画像を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return サムネイル画像
     */
    public OLYCameraImage getRaweditprev(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * ライブビューでの選択枠表示（fps1の場合）や、表示中の画像内の座標の取得処理を行います。
     * </p>
     *
     * @param zoomrate ズーム倍率
     * @param point 要求座標
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 選択枠の座標 OLYCameraLiveviewLocation
     */
    public Map<String, Object> startLvAssignAvailable(float zoomrate, Point point, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * GPSエリアメモのポイントとして使用出来ない選択枠の表示処理を行います。
     * </p>
     *
     * @param zoomrate ズーム倍率
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 選択枠の座標 OLYCameraLiveviewLocation
     */
    public Map<String, Object> startLvAssignInvalid(float zoomrate, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 選択枠の表示位置を取得処理を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 選択枠の座標 OLYCameraLiveviewLocation
     */
    public Map<String, Object> getLvlocation(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 選択枠の移動処理を行います。
     * </p>
     *
     * @param direction 方向
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void execLvscroll(String direction, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 画像内の座標の表示位置を取得処理を行います。
     * </p>
     *
     * @param zoomrate ズーム倍率
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void changeLvscale(float zoomrate, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * GPSエリアメモ表示モードを解除処理を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void stopLv(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ内の動画に対しGPS情報を追記した後に、GPS情報を追加した結果ファイルの属性情報を取得します。
     * </p>
     *
     * @param pathName GPS情報を付加する動画ファイルのパス
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public Map<String, Object> getMovfileinfo(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画の転送処理実行準備を行います。
     * </p>
     *
     * @param audioMethod 音声の配信方式
     * @param videoMethod 映像の配信方式
     * @param audioPort 音声の配信先のポート番号
     * @param videoPort 映像の配信先のポート番号
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void readyMoviestream(String audioMethod, String videoMethod, int audioPort, int videoPort, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画の転送処理実行を行います。
     * </p>
     *
     * @param pathName 対象ファイルのパス
     * @param audioCodec 音声のコーデック
     * @param audioSample 音声のサンプリングレート
     * @param audioChannel 音声のチャンネル数
     * @param videoCodec 映像のコーデック
     * @param videoQuality 映像の品質
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void startMoviestream(String pathName, String audioCodec, int audioSample, int audioChannel, String videoCodec, String videoQuality, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画の転送処理停止を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void stopMoviestream(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画の転送処理実行モード解除を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void exitMoviestream(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画に対する編集処理を行います。
     * </p>
     *
     * @param editXml 編集内容のXML
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void storeEditmovie(String editXml, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 動画の編集処理・編集モード解除を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void cancelEditmovie(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 書き込み対象の静止画ファイルの選択・予約処理を行います。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 最大サイズ OLYCameraMaxDataSize
     */
    public Map<String, Object> getWritebacksize(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 予約処理で設定した数を取得します。
     * </p>
     *
     * @param dataSize 書き込む画像のデータサイズ
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 保有するファイルの数
     */
    public int getWriteenablenum(int dataSize, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 予約処理以外の書き込み処理を行います。
     * </p>
     *
     * @param jpeg 書き込むJPEGデータ
     * @param creDate 更新日時
     * @param updDate 最終更新日時
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void postWriteback(byte[] jpeg, Date creDate, Date updDate, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定を取得します。
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return タイトルと値のプロパティ
     */
    public LinkedHashMap<String, Object> getCampropDescAll(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定の設定可能な項目の取得を行います。
     * </p>
     *
     * @param propname プロパティ名
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return タイトルと値のプロパティ
     */
    public LinkedHashMap<String, Object> getCampropDesc(String propname, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定を取得します。
     * </p>
     *
     * @param propname プロパティ名
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 値
     */
    public String getCamprop(String propname, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定を一括で取得します。
     * </p>
     *
     * @param propnames プロパティ名のセット
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 値
     */
    public Map<String, String> getCampropList(Set<String> propnames, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定を設定します。
     * </p>
     *
     * @param propname プロパティ名
     * @param propvalue 値
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void setCamprop(String propname, String propvalue, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラ設定を一括で設定します。
     * </p>
     *
     * @param props プロパティ名、値のMap
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void setCampropList(Map<String, String> props, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラに位置情報を渡します。
     * </p>
     *
     * @param isOn true の場合は、位置情報を設定します。
     * @param lonlat カメラに渡す位置情報
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void sendLocationinfo(boolean isOn, String lonlat, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのパスワードを初期値に戻します
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String resetPwd(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのパスワードを変更します
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String modifyPwd(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのファイル保護状態を設定します
     * </p>
     *
     * @param type 保護状態
     * @param pathName ファイルのパス
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String execProtect(String type, String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのファイル保護状態を解除します
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 処理結果
     */
    public String releaseAllProtect(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 通信チャネルを変更します
     * </p>
     *
     * @param channel 通信チャネル
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void switchCommpath(String channel, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 通信チャネルを取得します
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 通信チャネル
     */
    public String getCommpath(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 画像(画面)に表示中の画像の焦点距離と35mm判換算焦点距離を取得します
     * </p>
     *
     * @param pathName 対象ファイルのパス
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     * @return 焦点距離 OLYCameraFocusInfo
     */
    public Map<String, Object> getImageinfo(String pathName, double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * カメラのMyModeに登録します
     * </p>
     *
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void registerMyset(double timeout) throws OLYCameraCommandException;

    /**
     * <p>
     * 画面表示の回転補正（表示方向の修正）を行います
     * </p>
     *
     * @param mode 処理の種類
     * @param timeout タイムアウト
     * @throws OLYCameraCommandException カメラからエラーが発生した場合
     */
    public void reqCalibration(String mode, double timeout) throws OLYCameraCommandException;

}
