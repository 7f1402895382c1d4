/*
 * Turns one push-event record into a typed event: the numeric id is looked up in a fixed table,
 * and three ids also get a parsed extension object. parseWithBytes reads the 4-byte header (app
 * id, event id, 16-bit big-endian extension length) from a raw frame and hands off to parse.
 * EventStream calls parse directly after doing its own framing. Unknown ids yield null rather than
 * an Unknown event, so callers must check for null.
 */
package jp.co.sellerex.camerakit.internal;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashMap;

/**
 * プッシュイベント
 */
@SuppressLint("UseSparseArrays")
public class CameraEvent {

    /**
     * イベントID列挙型
     */
    public enum EventId {
        /**
         * Default for mEventId; parse never returns an event with this id, nor with
         * BeginRecordingVideo, because neither appears in the table.
         */
        Unknown,

        ChangedBatteryLevel,
        RequiredSavingImageForShutterMode,
        EndFocusing,
        ReadyCapturing,
        BeginCapturing,
        BeginNoiseReduction,
        EndNoiseReduction,
        EndCapturing,
        Finished,
        CreatedRecview,
        EndCapturingVideo,
        ProgressRate,
        RequiredSavingImage,
        ChangedLensState,
        EndEditingRawImage,
        EndZooming,
        EndPlayingVideo,
        EndEditingVideo,
        EndWriteBackTransfer,
        EndPlayingVideoForcefully,
        UnlockedAutoFocus,
        UnlockedAutoExposure,
        ChangedMediaState,
        ChangedCameraTemperature,
        EndUnprotectingAllData,

        ChangedCameraMode,
        EndFormatingCard,
        EndErasingAllDataFromCard,
        EndPixelMapping,
        PowerOn,

        DidChangeCameraPropertyValue,

        BeginRecordingVideo,
    }

    /** イベントID列挙型 */
    protected EventId mEventId = EventId.Unknown;
    /** 拡張結果を保持しているオブジェクト */
    protected OLYCameraEventExtension mExtension = null;

    /*
     * ゲッタ・セッタ
     */

    /**
     * イベントID列挙型を取得する
     */
    public EventId getEventType() {
        return mEventId;
    }

    /**
     * Returns the extension only when it is an AutoFocusExtension; for every other event the
     * result is null.
     */
    public OLYCameraEventExtension.AutoFocusExtension getFocusResult() {
        if(mExtension == null) {
            return null;
        }

        if(!(mExtension instanceof OLYCameraEventExtension.AutoFocusExtension)) {
            return null;
        }

        return (OLYCameraEventExtension.AutoFocusExtension)mExtension;
    }

    /**
     * Unlike getFocusResult, this returns the extension whatever its type. It stays null for all
     * ids except EndFocusing, ProgressRate and DidChangeCameraPropertyValue, the only ones parse
     * assigns an extension for.
     */
    public OLYCameraEventExtension getPayload() {
        return mExtension;
    }

    /**
     * イベントの解釈を行ったインスタンスを取得する
     * @param appId アプリID
     * @param eventId イベントID
     * @param extension イベントに付帯する追加情報（無ければnullで良い）
     * @return イベントを解釈したインスタンス（失敗時はnullを返す）
     */
    public static CameraEvent parse(int appId, int eventId, byte[] extension) {
        CameraEvent event = null;

        // An id missing from the table leaves event null, and null is returned as the failure
        // signal.
        if (mEventIdTable.containsKey(eventId)) {
            event = new CameraEvent();

            event.mEventId = mEventIdTable.get(eventId);

            // When one of the three extension-bearing events arrives without payload bytes, an
            // empty default instance is built instead of parsing.
            if (event.mEventId == EventId.EndFocusing) {
                if (extension != null) {
                    event.mExtension = OLYCameraEventExtension.AutoFocusExtension.parse(extension);
                } else {
                    event.mExtension = new OLYCameraEventExtension.AutoFocusExtension();
                }
            } else if (event.mEventId == EventId.ProgressRate) {
                if (extension != null) {
                    event.mExtension = OLYCameraEventExtension.ProgressRateExtension.parse(extension);
                } else {
                    event.mExtension = new OLYCameraEventExtension.ProgressRateExtension();
                }
            } else if (event.mEventId == EventId.DidChangeCameraPropertyValue) {
                if (extension != null) {
                    event.mExtension = OLYCameraEventExtension.CameraPropertyValueExtension.parse(extension);
                } else {
                    event.mExtension = new OLYCameraEventExtension.CameraPropertyValueExtension();
                }
            }
        }

        return event;
    }

    /**
     * バイト列のパースを行ったインスタンスを取得する
     * @param bytes バイト列の先頭イベント
     * @return イベントを解釈したインスタンス（失敗時はnullを返す）
     */
    public static CameraEvent parseWithBytes(byte[] bytes) {
        // bytes must hold at least the four header bytes, or an ArrayIndexOutOfBoundsException is
        // thrown here. The app id is read as a signed byte, while the event id is masked to 0 to
        // 255.
        int appId     = bytes[0];
        int eventId   = bytes[1] & 0xFF;
        // For header bytes 0x00 0x65 0x00 0x03 this gives event id 101 (EndFocusing) and extLength
        // 3, so the array must be at least 7 bytes long.
        int extLength = (((int) bytes[2] & 0xFF) << 8) | ((int) bytes[3] & 0xFF); // 符号なし16bit

        // The frame must hold the whole payload its length field announces; bytes past it are not
        // part of this event. No payload is passed as null, as the push-event stream does.
        if(extLength < 0 || bytes.length < 4 + extLength) {
            return null;
        }

        byte[] extension = null;
        // A zero length passes null on, so parse builds its default extension object.
        if (extLength > 0) {
            extension = Arrays.copyOfRange(bytes, 4, 4 + extLength);
        }

        return CameraEvent.parse(appId, eventId, extension);
    }

    /**
     * イベント番号とイベントID列挙型の対応表
     */
    private static final HashMap<Integer, EventId> mEventIdTable = new HashMap<Integer, EventId>() {{
        this.put(5,   EventId.ChangedBatteryLevel);
        this.put(6,   EventId.RequiredSavingImageForShutterMode);
        this.put(101, EventId.EndFocusing);
        this.put(102, EventId.ReadyCapturing);
        this.put(103, EventId.BeginCapturing);
        this.put(104, EventId.BeginNoiseReduction);
        this.put(105, EventId.EndNoiseReduction);
        this.put(106, EventId.EndCapturing);
        this.put(107, EventId.Finished);
        this.put(108, EventId.CreatedRecview);
        this.put(110, EventId.EndCapturingVideo);
        this.put(111, EventId.ProgressRate);
        this.put(117, EventId.RequiredSavingImage);
        this.put(120, EventId.ChangedLensState);
        this.put(121, EventId.EndEditingRawImage);
        this.put(122, EventId.EndZooming);
        this.put(123, EventId.EndPlayingVideo);
        this.put(124, EventId.EndEditingVideo);
        this.put(126, EventId.EndWriteBackTransfer);
        this.put(129, EventId.EndPlayingVideoForcefully);
        this.put(130, EventId.UnlockedAutoFocus);
        this.put(131, EventId.UnlockedAutoExposure);
        this.put(132, EventId.ChangedMediaState);
        this.put(133, EventId.ChangedCameraTemperature);
        this.put(134, EventId.EndUnprotectingAllData);
        this.put(201, EventId.ChangedCameraMode);
        this.put(202, EventId.EndFormatingCard);
        this.put(203, EventId.EndErasingAllDataFromCard);
        this.put(204, EventId.EndPixelMapping);
        this.put(205, EventId.PowerOn);
        this.put(206, EventId.DidChangeCameraPropertyValue);
    }};

}
