/*
 * Keeps a TCP connection to a push-event port and turns its byte stream into CameraEvent
 * callbacks. start creates the socket, and beginRead connects it on a single-thread executor while
 * the caller spins until the attempt ends. On success the same thread runs readLoop, which frames
 * 4-byte-header records out of a growing buffer and hands each through CameraEvent.parse to the
 * listener. stop closes the socket and shuts the executor down. A null mSocket marks a requested
 * stop and decides whether the listener hears onDisconnect; callbacks run on the executor thread.
 */
package jp.co.sellerex.camerakit.internal;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.sellerex.camerakit.OLYCameraKitException;
import jp.co.sellerex.camerakit.OLYCameraLog;

/**
 * プッシュイベントから変換されたカメライベントを生成するクラス
 */
public class EventStream {
    /**
     * イベントヘッダのバイト数
     */
    private static final int EVENT_HEADER_BYTE_COUNT = 4;

    /**
     * イベント受信時のリスナ
     */
    public interface EventListener extends java.util.EventListener {

        /**
         * イベント受信時にコールされる
         * @param stream イベントを受信したストリーム
         * @param event 受信したイベント
         */
        void onReceiveEvent(EventStream stream, CameraEvent event);

        /**
         * 切断された時にコールされる
         * @param stream 切断されたストリーム
         */
        void onDisconnect(EventStream stream);
    }

    /**
     * ホスト名
     */
    protected String mHost = "192.168.0.10";

    /**
     * ポート番号
     */
    private int mPort = 65000;

    /**
     * 接続するソケット
     */
    private volatile Socket mSocket;

    /**
     * エグゼキュータ
     */
    private ExecutorService mExecutor;

    /**
      * エグゼキュータがシャットダウンすべきかどうか
     */
    private boolean mExecutorWillShutdown;

    /**
     * イベント受信時のリスナ
     */
    protected EventListener mOnEventListener;

    /**
     * ホスト名のセッタ
     * @param value ホスト名
     */
    public void setHost(String value) {
        // Null is rejected with NullPointerException and an empty string with
        // IllegalArgumentException. The connect task reads the host, so it must be set before
        // start.
        if (value == null) {
            throw new NullPointerException();
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException();
        }

        mHost = value;
    }

    /**
     * ポート番号のゲッタ
     * @return ポート番号
     */
    public int getPort() {
        return mPort;
    }

    /**
     * ポート番号のセッタ
     * @param value ポート番号
     */
    public void setPort(int value) {
        // Not validated here; like the host, the connect task reads it, so it must be set before
        // start.
        mPort = value;
    }

    /**
     * イベントリスナのセッタ
     * @param listener イベントリスナ
     */
    public void setEventListener(EventListener listener) {
        this.mOnEventListener = listener;
    }

    /**
     * コンテキストのセッタ
     * @param context コンテキスト
     */
    public void setContext(Context context) {
        mContext = context;
    }

    private Context mContext;

    /**
     * 現在接続しているかどうかを取得する
     * @return ソケットがセットされていたら true を返す
     */
    public boolean isStarted() {
        // True from the moment start assigns a fresh, still unconnected socket until stop clears
        // it.
        return (mSocket != null);
    }

    /**
     * 指定されたホスト名とポート番号で接続し、イベントの受信を開始する
     * @throws OLYCameraKitException 接続に失敗した時にスローされる
     */
    public void start() throws OLYCameraKitException {
        // The socket must exist before beginRead, because the connect task calls connect on
        // mSocket.
        mSocket = new Socket();

        if (!beginRead()) {
            throw new OLYCameraKitException("error occurred.");
        }
    }

    /**
     * ソケットを接続し、読み込みを開始する
     */
    protected boolean beginRead() {
        // One thread runs the connect task and then the read loop, so the two never overlap.
        mExecutor = Executors.newFixedThreadPool(1);
        mExecutorWillShutdown = false;

        // 接続待ち同期
        class Box {
            /**
             * waitFlag is volatile and written after error, so once the caller sees waitFlag false
             * it also sees the final error value.
             */
            public volatile boolean waitFlag = true;
            public boolean error = false;
        }
        final Box box = new Box();

        mExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // The connect attempt gives up after 10000 ms, which bounds how long start
                    // spins below.
                    mSocket.connect(new InetSocketAddress(mHost, mPort), 10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    box.error = true;
                }
                box.waitFlag = false;
            }
        });

        // Busy-waits, yielding the CPU, until the connect task clears waitFlag, so start blocks
        // its caller for the whole attempt.
        while (box.waitFlag) {
            Thread.yield();
        }

        if (box.error) {
            // A failed connect closes the socket and shuts the executor, leaving isStarted false
            // before start throws.
            stop();
            return false;
        }

        mExecutor.execute(new Runnable() {
            public void run() {
                // getInetAddress is null only for an unconnected socket, so the loop starts only
                // after a completed connect.
                if (mSocket.getInetAddress() == null) {
                    return;
                }

                readLoop();
            }
        });

        return true;
    }

    /**
     * イベントの受信を繰り返す
     * @return 正常にスレッドを閉じた時は true を返す
     */
    protected boolean readLoop() {
        InputStream inputStream = null;
        try {
            inputStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (inputStream == null) {
            return false;
        }

        DataInputStream stream = new DataInputStream(inputStream);
        // Holds bytes of records not yet handed on. dataCount is how many of its front bytes are
        // valid, and the array grows when one record is larger than it.
        byte[] data      = new byte[1024];
        int    dataCount = 0;

        try {
            while (!mExecutorWillShutdown) {
                // ストリームからデータを読み取る
                // バイトストリームにデータがなければ待つ
                int readCount = stream.read(data, dataCount, data.length - dataCount);

                // End of stream from the peer leaves the loop and goes on to cleanup and the
                // disconnect check.
                if (readCount == -1) {
                    break; // ストリームが終了
                }

                dataCount += readCount;

                // ヘッダ分受信したら処理する
                while (dataCount >= EVENT_HEADER_BYTE_COUNT) {
                    int appId = data[0];
                    int eventId = data[1] & 0xFF;
                    // Same header layout as CameraEvent.parseWithBytes: for 0x01 0x02 in bytes 2
                    // and 3, extensionLength is 258 and eventTotalLength 262.
                    int extensionLength = (((int) data[2] & 0xFF) << 8) | ((int) data[3] & 0xFF); // 符号なし16bit 最大2^16
                    int eventTotalLength = EVENT_HEADER_BYTE_COUNT + extensionLength; // イベントの総数

                    // イベント総数分あれば処理する
                    if (dataCount >= eventTotalLength) {
                        // イベント or その追加情報の総数分の受信データ取り出し
                        byte[] extension = null;
                        if (extensionLength > 0) {
                            extension = Arrays.copyOfRange(data, EVENT_HEADER_BYTE_COUNT, eventTotalLength);
                        }

                        // イベント総数分の受信データ廃棄
                        for (int i = 0; i < dataCount - eventTotalLength; i++) {
                            // Moves the bytes left after this record to the front. With dataCount
                            // 30 and a 20-byte record, bytes 20 to 29 become 0 to 9 and dataCount
                            // drops to 10, so the next inner pass reads the following header.
                            data[i] = data[eventTotalLength + i];
                        }
                        dataCount -= eventTotalLength;

                        // イベント受信
                        onEventReceived(appId, eventId, extension);
                    } else {
                        // イベント総数がバッファに収まらない場合はバッファを拡張する
                        if (eventTotalLength > data.length) {
                            // Growing to exactly the record's size keeps data.length - dataCount
                            // above zero while a record is incomplete, so the next read always has
                            // room. The largest size is 4 + 65535.
                            data = Arrays.copyOf(data, eventTotalLength);
                        }
                        // 残りのデータを受信するまで待つ
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException, including the one a blocked read gets when stop closes the socket
            // from another thread, ends the loop the same way as end of stream.
            e.printStackTrace();
        }

        try {
            inputStream.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // mSocket is still set only when the loop ended without stop being called, since stop
        // clears it first. Only then does this thread clean up and report onDisconnect.
        if (mSocket != null) {
            this.stop();
            if (mOnEventListener != null) {
                mOnEventListener.onDisconnect(this);
            }
        }

        return true;
    }

    private void onEventReceived(int appId, int eventId, byte[] extension) {
        OLYCameraLog.d("Received a push event: id=%d", eventId);

        // Unknown event ids parse to null and are dropped after logging; known ones reach the
        // listener on the reader thread.
        CameraEvent event = CameraEvent.parse(appId, eventId, extension);
        if (event == null) {
            return;
        }

        if (mOnEventListener != null) {
            mOnEventListener.onReceiveEvent(this, event);
        }
    }

    /**
     * 接続を閉じる
     */
    public void stop() {
        // 受信スレッドが切断を通知しないよう、閉じる前に外す
        Socket socket = mSocket;
        mSocket = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 受信スレッドが先に閉じている場合がある
        if (mExecutor != null) {
            // shutdown does not interrupt the running task; the read loop ends because its socket
            // was closed above. When readLoop itself calls stop, the executor finishes once that
            // task returns.
            mExecutor.shutdown();
        }
        // With the executor cleared, a second stop leaves it alone, and the next start builds a
        // fresh one in beginRead.
        mExecutor = null;
    }
}
