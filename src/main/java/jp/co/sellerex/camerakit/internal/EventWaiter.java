/*
 * Buffers CameraEvent objects between threads that call post() and a thread that calls await(),
 * using a fair Semaphore as a signal that events are waiting rather than as a count of them.
 * prepare() must run before post(), or events are dropped, and release() wakes a blocked await()
 * so that it returns null. The list and the running flag are guarded by the instance monitor,
 * while mDequeueLock lets only one await() at a time wait on the semaphore.
 */
package jp.co.sellerex.camerakit.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * カメライベントキュークラス
 * <p>
 * このクラスはイベントをバッファリングするためのキューである。<br>
 * イベントの追加にはpost()を呼び出す。<br>
 * イベントの取出にはawait()を呼び出す。<br>
 * 追加されたイベントは先に追加されたものから取出されるfirst-in/first-out(FIFO)である。<br>
 * イベントの格納量は上限がある。上限に達するとキューは最も古いイベントを削除する。<br>
 * </p>
 * 使用後は必ずrelease()を呼び出すこと。<br>
 */
public class EventWaiter {

    /**
     * 無制限キューサイズ
     */
    private static final int QUEUE_SIZE_INFINITY = 0;

    /**
     * デキューの空きブロック
     */
    protected final Semaphore mDequeueAvailable = new Semaphore(0, true);

    /**
     * デキューのロック
     */
    private Object mDequeueLock = new Object();

    /**
     * 実行中フラグ
     */
    private boolean mIsRunning = false;

    /**
     * カメライベントキュー
     */
    private List<CameraEvent> mQueueList;

    /**
     * キューの最大数
     */
    private int mQueueListCapacity;

    /**
     * コンストラクタ
     *
     * @param queueSize
     *            キューの最大数
     */
    private EventWaiter(int queueSize) {
        mQueueList = new ArrayList<>();
        // A value of 0 means unlimited; otherwise post() drops the oldest event once the list is
        // full.
        mQueueListCapacity = queueSize;

    }

    /**
     * 有効化する。
     */
    public void prepare() {
        synchronized (this) {
            clear();
            mIsRunning = true;
        }
    }

    /**
     * 無効化する。
     */
    public void release() {
        synchronized (this) {
            // clear() drains the permits first, so the release below leaves exactly one permit for
            // a waiter to take.
            clear();
            mIsRunning = false;
            // 待機中のawait()を起こしてnullを返させる
            mDequeueAvailable.release();
        }
    }

    /**
     * イベントキューを生成する
     *
     * @return イベントキュー
     */
    public static EventWaiter create() {
        return new EventWaiter(QUEUE_SIZE_INFINITY);
    }

    /**
     * イベントキューを生成する
     *
     * @param queueSize
     *            キューの最大数
     * @return イベントキュー
     */
    public static EventWaiter create(int queueSize) {
        assert (queueSize >= 0) : "capacity = " + queueSize;
        return new EventWaiter(queueSize);
    }

    /**
     * キューにカメライベントを追加する。
     * @param event 追加するカメライベント
     */
    public void post(CameraEvent event) {
        // Example with capacity 3: while holding A, B and C, posting D removes A and leaves B, C,
        // D.
        synchronized (this) {
            if (!mIsRunning) {
                return;
            }

            // キュー容量に達する
            if (mQueueListCapacity != QUEUE_SIZE_INFINITY && mQueueList.size() >= mQueueListCapacity) {
                // 最も古い値を削除
                mQueueList.remove(0);
            }

            // キューに追加
            mQueueList.add(event);

            // デキューのブロック解除
            if (mDequeueAvailable.availablePermits() == 0) {
                // A permit is only added when none is held, so permits do not pile up one per
                // event; await() passes the permit on while events remain.
                mDequeueAvailable.release();
            }
        }
    }

    /**
     * キューから先頭のカメライベントを取得する。<br>
     * キューが空の場合はタイムアウトまで待ち、タイムアウトしたらTimeoutExceptionをスローする。<br>
     * これはブロックされたままスレッドが戻らない事象を防ぐためのものである。<br>
     * また、別スレッドからrelease()を呼び出した時にはnullが返される。
     * @param timeout タイムアウト時間
     * @return カメライベント
     * @throws TimeoutException キューが空の場合でタイムアウトした場合にスローする。
     */
    public CameraEvent await(long timeout) throws TimeoutException {
        // Another caller blocks here with no timeout until the current await() returns, and its
        // own timeout starts only after it gets the lock.
        synchronized (mDequeueLock) {
            CameraEvent event;

            synchronized (this) {
                if (!mIsRunning) {
                    return null;
                }
                event = null;
            }

            // このブロックでwaitする
            try {
                // タイムアウトの場合はfalse
                if (!mDequeueAvailable.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException();
                }

                synchronized (this) {
                    // A permit with an empty list means release() woke this call.
                    if (mQueueList.size() == 0) {
                        return null;
                    }

                    // 先頭のカメライベントを取得する
                    event = mQueueList.get(0);
                    mQueueList.remove(0);

                    // 次のイベントがある
                    if (mQueueList.size() > 0) {
                        mDequeueAvailable.release();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt flag is restored and event is still null, so the caller gets null.
                Thread.currentThread().interrupt();
            }

            return event;
        }
    }

    /**
     * キューをクリアする。
     */
    private void clear() {
        synchronized (this) {
            mQueueList.clear();
            mDequeueAvailable.drainPermits();
        }
    }

}
