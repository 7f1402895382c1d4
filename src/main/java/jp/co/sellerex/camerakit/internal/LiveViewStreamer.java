/*
 * Receives the camera's live view over RTP on a UDP port, rebuilds each JPEG frame from its
 * packets and hands it to an ImageListener, while passing RTP header extensions to an
 * RtpHeaderListener. start() binds the socket and runs receiveUdpPacketLoop() on a one-thread
 * executor. The loop calls parseUdpData() for every datagram and updates the receive rate and
 * speed every 100 packets. parseUdpData() keeps the partly built frame in mImageData,
 * mImageDataAssembledSize and mPacketValid across calls and compares each header with
 * mLastRtpHeader. stop() closes the socket and coordinates with the loop through the volatile
 * mExecutor flags.
 */
package jp.co.sellerex.camerakit.internal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sellerex.camerakit.OLYCameraKitException;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeader;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderContrecviewExtension;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderExtension;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderFramesizeExtension;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderRotationExtension;

/**
 * 映像ストリーミングを行うクラスです。<br>
 * <br>
 * ・コンストラクタ<br>
 * ポート番号の指定を必須とするため引数を持つコンストラクタのみ提供します。<br>
 */
public class LiveViewStreamer {
    //------------------------------------
    // 定数定義部
    //------------------------------------

    /** UDP パケット受信バッファサイズ */
    private static final int UDP_PACKET_BUFFER_SIZE = 65536;

    //------------------------------------
    // Inner Class定義部
    //------------------------------------

    /**
     * アプリケーションが受信した画像を受け取るためのイベントリスナです。
     */
    public interface ImageListener extends EventListener {

        /**
         * ライブビュー映像を受信した時に画像データの入った OLYCameraImage が返される。
         * @param image 受信した画像データが入っている
         */
        void onReceiveLiveImage(OLYCameraImage image);

        /**
         * REC VIEW 映像を受信した時に画像データの入った OLYCameraImage が返される。<br>
         * @param image 受信した REC VIEW 映像の画像
         */
        void onReceiveCapturedImagePreview(OLYCameraImage image);
    }

    /**
     * アプリケーションが受信したカメラパラメータの更新通知を受け取るためのイベントリスナです。
     */
    public interface RtpHeaderListener extends EventListener {

        /**
         * カメラパラメータに更新があった時に通知される。
         * @param extensions カメラパラメータの入っている OLYCameraRtpHeaderExtension の連想配列
         */
        public void onReceiveRtpHeader(Map<String, OLYCameraRtpHeaderExtension> extensions);
    }

    //------------------------------------
    // メンバー変数定義部
    //------------------------------------

    /** 接続済み RTP ソケット */
    private DatagramSocket                           mRtpSocket;

    /** 受信した RTP ヘッダ: 次のパケットでカメラパラメータが更新されていないか確認するのに使用する */
    private OLYCameraRtpHeader                       mLastRtpHeader;

    /** イメージサイズ */
    private int                                      mImageFrameSize;

    /** イメージの向き */
    private int                                      mImageOrientation;

    /** 受信したイメージデータを格納するバッファ */
    private byte[]                                   mImageData;

    /** 受信したイメージデータのバッファにおける格納位置 */
    private int                                      mImageDataAssembledSize;

    /** 接続済み RTP ポート番号 */
    private int                                      mRtpPort;

    /** 受信したのがライブビュー用パケットかどうか */
    private boolean                                  mImageForLiveview;

    /** 受信したのが REC VIEW 用パケットかどうか */
    private boolean                                  mImageForRecview;

    /** LiveViewStreamer が動作しているかどうかを表す */
    private boolean                                  mIsOpening;

    /** UDP パケットをバックグラウンドで受信するための ExecutorService */
    private ExecutorService                          mExecutor;

    /** UDP パケットを受信しているスレッドが終了したかどうかを表す */
    private volatile boolean                         mExecutorStopped;

    /** UDP パケットを受信しているスレッドが待機状態かどうかを表す */
    private volatile boolean                         mExecutorWaiting;

    /** UDP パケットを受信しているスレッドに終了を要求しているかどうかを表す */
    private volatile boolean                         mExecutorWillShutdown;

    /** UDP ソケットが受信したデータを格納するバッファ */
    private byte[]                                   mPacketBuffer;

    /** 受信したパケットが有効かどうかを表す */
    private boolean                                  mPacketValid;

    /** 受信成功率 */
    private float                                    mReceiveRate;

    /** 受信成功率の算出に使用する成功パケットの数 */
    private int                                      mReceiveRateReceivedCount;

    /** 受信速度の算出に使用する受信データの合計サイズ */
    private int                                      mReceiveSpeedReceivedSize;

    /** 受信成功率の算出に使用する受信パケットの中にイメージパケットでないものの数 */
    private int                                      mReceiveRateTrashCount;

    /** 受信速度 */
    private float                                    mReceiveSpeed;

    /** 受信速度の算出に使用する受信パケットの数 */
    private int                                      mReceiveSpeedReceivedCount;

    /** 受信速度の算出に使用する受信時間の開始時刻 */
    private Calendar                                 mReceiveSpeedFirstReceivedTime;

    /** アプリケーションに映像を通知するためのイベントリスナ */
    private ImageListener                   mOnReceiveImageListener;
    
    /** アプリケーションにカメラパラメータの更新を通知するためのイベントリスナ */
    protected RtpHeaderListener             mOnReceiveCameraParameterListener;

    //------------------------------------
    // プロパティ定義部
    //------------------------------------

    /**
     * 接続済み RTP ポート番号を設定する。
     * @param rtpPort 接続済み RTP ポート番号  1～65535
     */
    public void setPort(int rtpPort) {
        // Only start() reads this, so a new port takes effect on the next start() after stop().
        mRtpPort = rtpPort;
    }

    /**
     * 接続済み RTPポート番号を返す。
     * @return 接続済み RTP ポート番号
     */
    public int getPort() {
        return mRtpPort;
    }

    /**
     * LiveViewStreamer が動作中かを返す。
     * @return LiveViewStreamer が動作中の場合 true、それ以外 false
     */
    public boolean isStarted() {
        return mIsOpening;
    }

    /**
     * 受信成功率を返す。
     * @return 受信成功率
     */
    public float getReceiveRate() {
        return mReceiveRate;
    }

    /**
     * 受信速度を返す。
     * @return 受信速度
     */
    public float getReceiveSpeed() {
        return mReceiveSpeed;
    }

    /**
     * 受信した映像の通知を受け取るイベントリスナを設定する。<br>
     * 本イベントリスナで指定出来るのは一つのみです。
     * @param listener ImageListener
     */
    public void setImageListener(ImageListener listener) {
        mOnReceiveImageListener = listener;
    }

    /**
     * 受信したカメラパラメータの更新通知を受け取るイベントリスナを設定する。
     * @param listener RtpHeaderListener
     */
    public void setRtpHeaderListener(RtpHeaderListener listener) {
        mOnReceiveCameraParameterListener = listener;
    }

    //------------------------------------
    // 基本処理部（コンストラクタ・デストラクタ・ライフサイクル処理）
    //------------------------------------

    /**
     * リソースに初期値を指定するコンストラクタです。
     * @param rtpPort ポート番号の指定
     */
    public LiveViewStreamer(int rtpPort) {
        mRtpPort = rtpPort;

        mIsOpening = false;
        mRtpSocket = null;

        mOnReceiveImageListener = null;
        mOnReceiveCameraParameterListener = null;
    }

    /**
     * 映像ストリーミングを開始する。
     * @return 映像ストリーミングを開始(あるいはすでに開始済み)の場合は true
     * @throws OLYCameraKitException ポート番号が無効
     * @throws SocketException ソケットの生成に失敗
     */
    public boolean start() throws OLYCameraKitException, SocketException {
        if (mIsOpening) {
            // すでに開始済みの場合は成功とみなす
            return true;
        }
        if ((mRtpPort < 1) || (mRtpPort > 65535)) {
            // 無効なポート番号
            throw new OLYCameraKitException("Invalid RTP port number.");
        }

        mLastRtpHeader = null;
        mImageData = null;
        mImageDataAssembledSize = 0;

        // One thread is enough, and packets must be parsed in order, because the frame assembly
        // state is kept in fields.
        mExecutor = Executors.newFixedThreadPool(1);
        mExecutorStopped = false;
        mExecutorWaiting = false;
        mExecutorWillShutdown = false;

        mRtpSocket = new DatagramSocket(mRtpPort);
        // 65536 bytes holds any UDP datagram, so receive() does not cut a packet short.
        mPacketBuffer = new byte[UDP_PACKET_BUFFER_SIZE];
        mPacketValid = false;

        mExecutor.execute(
            new Runnable() {
                @Override
                public void run() {
                    receiveUdpPacketLoop();
                }
            }
        );

        // This is set only after the loop is submitted, so isStarted() is true once packets can be
        // received.
        mIsOpening = true;

        return true;
    }

    /**
     * 映像ストリーミングを終了する。
     * @return 映像ストリーミングを終了(あるいはすでに終了済み)の場合は true
     */
    public boolean stop() {
        if (!mIsOpening) {
            // すでに終了済みなら成功とみなす
            return true;
        }

        // Closing the socket first makes a blocked receive() throw, which breaks the loop and sets
        // mExecutorStopped.
        mRtpSocket.close();
        if (mExecutor != null) {
            if (mExecutorWaiting) {
                // スレッドが ソケット待ち状態の場合、ソケットを閉じて待ち
                // を中断させる
                mExecutor.shutdown();
            } else if (!mExecutorStopped){
                // スレッドが終了していない場合、終了を要求し、終了して
                // くれるのを待つ
                mExecutorWillShutdown = true;
                // Polls every 20 ms. An interrupt during sleep is printed and the wait goes on
                // until the loop finishes its current packet and sees mExecutorWillShutdown.
                while (!mExecutorStopped) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mExecutor.shutdown();
            }
            mExecutor = null;
        }
        mRtpSocket = null;

        // Reset so that a later start() begins without a partial frame or a stale header.
        mLastRtpHeader = null;
        mImageData = null;
        mImageDataAssembledSize = 0;

        mIsOpening = false;

        return true;
    }

    //------------------------------------
    // protected メソッド
    //------------------------------------

    /**
     * UDP パケットを受信するためのループ。start() で生成した Executor で動作する。
     */
    protected void receiveUdpPacketLoop() {
        DatagramPacket packet;
        Calendar calendar;

        // The statistics are reset on each run of the loop, so values from an earlier start() do
        // not carry over.
        mReceiveRate = 0;
        mReceiveRateReceivedCount = 0;
        mReceiveRateTrashCount = 0;

        mReceiveSpeed = 0;
        mReceiveSpeedReceivedCount = 0;
        mReceiveSpeedReceivedSize = 0;
        // Start of the first 100-packet speed window.
        mReceiveSpeedFirstReceivedTime = Calendar.getInstance();

        while (!mExecutorWillShutdown) {
            packet = new DatagramPacket(mPacketBuffer, UDP_PACKET_BUFFER_SIZE);
            try {
                // mExecutorWaiting tells stop() whether the thread is blocked in receive().
                mExecutorWaiting = true;
                mRtpSocket.receive(packet);
                mExecutorWaiting = false;
            } catch (Exception e) {
                e.printStackTrace();
                mExecutorWaiting = false;
                // Any receive failure, including the close done by stop(), ends the loop and falls
                // through to set mExecutorStopped.
                break;
            }

            // Only the first getLength() bytes of the shared buffer belong to this datagram.
            parseUdpData(mPacketBuffer, packet.getLength());

            // Rate window: after 100 valid packets, rate = valid / (valid + invalid). For example,
            // 100 valid and 25 invalid packets give 100 / 125 = 0.8. Packets that parseUdpData()
            // returns early for (unreadable headers, repeats, zero frame size) count in neither
            // number.
            if (mReceiveRateReceivedCount == 100) {
                mReceiveRate = (float)mReceiveRateReceivedCount / (float)(mReceiveRateReceivedCount + mReceiveRateTrashCount);
                mReceiveRateReceivedCount = 0;
                mReceiveRateTrashCount = 0;
            }

            // Every datagram counts toward the speed, whether valid or not.
            mReceiveSpeedReceivedCount++;
            mReceiveSpeedReceivedSize += packet.getLength();
            if (mReceiveSpeedReceivedCount == 100) {
                calendar = Calendar.getInstance();
                // Bytes per second over the window: 500000 bytes received in 250 ms give 500000 *
                // 1000 / 250 = 2000000.
                mReceiveSpeed = (mReceiveSpeedReceivedSize * 1000.0f) / (float)(calendar.getTimeInMillis() - mReceiveSpeedFirstReceivedTime.getTimeInMillis());
                mReceiveSpeedReceivedCount = 0;
                mReceiveSpeedReceivedSize = 0;
                // The end of this window starts the next one, so no time is lost between windows.
                mReceiveSpeedFirstReceivedTime = calendar;
            }
        }

        // stop() reads this while it polls; it is set both on a requested shutdown and on a
        // receive failure.
        mExecutorStopped = true;
    }

    /**
     * 受信した UDP パケットからRTP ヘッダーおよび画像データを取り出す。
     * @param byteArray 受信した UDP パケット
     * @param byteLength 受信したバッファの有効な長さ
     * @return フレームサイズが 0 の場合は false、それ以外は true
     */
    protected boolean parseUdpData(byte[] byteArray, int byteLength) {
        OLYCameraRtpHeader rtpHeader;
        try {
            // A header that fails with IllegalArgumentException is skipped without touching the
            // frame state or the counters.
            rtpHeader = new OLYCameraRtpHeader(byteArray);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        }

        if (rtpHeader.isIdenticalToHeader(mLastRtpHeader)) {
            // リトライで同じパケットが取得された場合は何もしない
            return true;
        }

        // A packet with extensions resets frame assembly according to which size extension it
        // carries; a packet without them continues the current frame.
        if (rtpHeader.extensions() != null) {
            // ヘッダに拡張情報が存在している場合は、必要な拡張ヘッダを取り出す
            OLYCameraRtpHeaderFramesizeExtension framesizeExtension = (OLYCameraRtpHeaderFramesizeExtension)
                                rtpHeader.extensions().get("framesize");
            OLYCameraRtpHeaderContrecviewExtension contrecviewExtension = (OLYCameraRtpHeaderContrecviewExtension)
                                rtpHeader.extensions().get("contrevciew");
            // Each of the three size branches restarts assembly at offset 0, so a partly assembled
            // frame is dropped when a new start packet arrives.
            if ((framesizeExtension != null) && (contrecviewExtension == null)) {
                // フレームサイズ拡張ヘッダだけが含まれている、ライブビュー用の処理を行う
                mImageForLiveview = true;
                mImageForRecview = false;
                mImageFrameSize = (int)framesizeExtension.imageFrameSize();
                // A frame size of 0 returns false before mImageDataAssembledSize, mPacketValid,
                // the counters or mLastRtpHeader change.
                if (mImageFrameSize == 0) {
                    return false;
                }
                mImageDataAssembledSize = 0;
                if (mImageFrameSize > 0) {
                    // The buffer only grows. It is reallocated when a frame is larger than any
                    // before and is otherwise reused, so its length can exceed mImageFrameSize.
                    if ((mImageData == null) || (mImageFrameSize > mImageData.length)) {
                        mImageData = new byte[mImageFrameSize];
                    }
                    mPacketValid = true;
                } else {
                    // A negative size after the cast to int marks the frame invalid, so its
                    // packets count as invalid until the next start packet.
                    mPacketValid = false;
                }
            } else if ((framesizeExtension == null) && (contrecviewExtension != null)) {
                // REC VIEW 拡張ヘッダだけが含まれている、画像を取得する際の処理を行う
                mImageForLiveview = false;
                mImageForRecview = true;
                mImageFrameSize = (int)contrecviewExtension.imageFrameSize();
                if (mImageFrameSize == 0) {
                    return false;
                }
                mImageDataAssembledSize = 0;
                if (mImageFrameSize > 0) {
                    if ((mImageData == null) || (mImageFrameSize > mImageData.length)) {
                        mImageData = new byte[mImageFrameSize];
                    }
                    mPacketValid = true;
                } else {
                    mPacketValid = false;
                }
            } else if ((framesizeExtension != null) && (contrecviewExtension != null)) {
                // フレームサイズ拡張ヘッダ、REC VIEW 拡張ヘッダの両方が含まれている、ライブビュー、画像を取得する際の処理
                // を行う
                mImageForLiveview = true;
                mImageForRecview = true;
                // With both extensions present, the size comes from the REC VIEW extension, and
                // the finished frame goes to both listener methods.
                mImageFrameSize = (int)contrecviewExtension.imageFrameSize();
                if (mImageFrameSize == 0) {
                    return false;
                }
                mImageDataAssembledSize = 0;
                if (mImageFrameSize > 0) {
                    if ((mImageData == null) || (mImageFrameSize > mImageData.length)) {
                        mImageData = new byte[mImageFrameSize];
                    }
                    mPacketValid = true;
                } else {
                    mPacketValid = false;
                }
            } else {
                // Extensions without either size extension invalidate the current frame, so its
                // remaining packets are discarded.
                mPacketValid = false;
            }

            // Orientation(画像の回転情報)を取り出す。回転拡張ヘッダが無ければ1を設定しておく
            OLYCameraRtpHeaderRotationExtension rotationExtension = (OLYCameraRtpHeaderRotationExtension)
                rtpHeader.extensions().get("rotation");
            if (rotationExtension != null) {
                mImageOrientation = rotationExtension.imageOrientation();
            } else {
                mImageOrientation = 1;
            }

            // Called for each packet with extensions that gets past the zero-size check, not only
            // when a value changed.
            if (mOnReceiveCameraParameterListener != null) {
                mOnReceiveCameraParameterListener.onReceiveRtpHeader(rtpHeader.extensions());
            }
        } else {
            // A packet without extensions that does not follow mLastRtpHeader breaks the frame,
            // and mPacketValid stays false until the next start packet.
            if (!rtpHeader.isContinuousFromHeader(mLastRtpHeader)) {
                // 飛び飛びのパケットは受信対象外とする
                mPacketValid = false;
            }
        }

        if (mPacketValid) {
            // Counted before the payload size check, so a packet rejected below still counts as
            // valid for the rate.
            mReceiveRateReceivedCount++;

            // RTPヘッダを除いたペイロードにある画像バイナリを取出し、バッファに連結していく
            int payloadLength = byteLength - rtpHeader.length();
            if (payloadLength > 0) {
                // Example: a frame size of 5000 with 4500 assembled leaves room for 500, so a
                // 600-byte payload invalidates the frame.
                if (payloadLength > mImageFrameSize - mImageDataAssembledSize) {
                    // フレームサイズを超えるデータは受信対象外とする
                    mPacketValid = false;
                } else {
                    System.arraycopy(byteArray, rtpHeader.length(), mImageData, mImageDataAssembledSize, payloadLength);
                    mImageDataAssembledSize += payloadLength;
                }
            }

            // The marker closes the frame. Whether or not it is delivered, mPacketValid ends
            // false, so nothing more is appended until a new start packet.
            if (mPacketValid && rtpHeader.marker()) {
                // RTP ヘッダ内に Marker が設定されているので、1フレームの映像分のパケットを受信しきったと判断し、
                // データ長の確認を行ってからイベントリスナーに受信した映像を返す
                if (mImageDataAssembledSize == mImageFrameSize) {
                    if (mOnReceiveImageListener != null) {
                        // The image is built over mImageData, which the next frame reuses.
                        OLYCameraImage image = new OLYCameraImage(mImageData, 0, mImageDataAssembledSize);
                        // Orientationを設定する
                        image.getMetadata().put("Orientation", String.valueOf(mImageOrientation));

                        // Both flags can be true, in which case the same image object goes to both
                        // callbacks.
                        if (mImageForLiveview) {
                            mOnReceiveImageListener.onReceiveLiveImage(image);
                        }
                        if (mImageForRecview) {
                            mOnReceiveImageListener.onReceiveCapturedImagePreview(image);
                        }
                    }
                    mPacketValid = false;
                } else {
                    // 予期せぬ位置に Marker が現れた場合は無視する
                    mPacketValid = false;
                }
            }
        } else {
            // Invalid packets, including those with broken continuity, count against the receive
            // rate.
            mReceiveRateTrashCount++;
        }

        // Stored for every parsed packet, valid or not, so continuity and repeats are checked
        // against the packet just before.
        mLastRtpHeader = rtpHeader;

        return true;
    }
}
