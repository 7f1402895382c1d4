/*
 * Checks each picture, video, focus and exposure operation against the connection, the recording
 * mode, the action type and the local takingPicture/recordingVideo flags, then sends it as a
 * command through submit with a ten-second timeout. The context's shared taking-event waiter links
 * the two halves of a shot: the start prepares it and consumes events up to EndFocusing, and the
 * stop consumes the rest up to Finished and then releases it. lockAutoFocus uses the same waiter
 * but releases it within one call. The recording flag is set by whichever comes first, a
 * successful start command or the camera event, and is cleared by the stop or by
 * EndCapturingVideo.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.error;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.OLYCameraEventExtension;

/**
 * Taking pictures, recording video, focus and exposure control.
 * <p>
 * The callback members run on the event executor and report through their callback; the others
 * run on the caller's thread and throw. Commands go through the context's command executor.
 * A shot is split in two: the start sends the start command, reports BeginFocusing and EndFocusing
 * (with the focus result) and completes; the stop sends the stop command and reports the camera's
 * taking events from ReadyCapturing to Finished.
 */
class OLYCameraRecordingTrait {

    /** Timeout of one command, in seconds. */
    private static final double COMMAND_TIMEOUT = 10.0;

    /** Timeout of an awaited camera event, in milliseconds. */
    private static final long EVENT_TIMEOUT_MILLIS = 180000L;

    /**
     * Supplies connection and mode state, the command and event executors, the taking-event waiter
     * and the listener notifications; the constructor guarantees it is never null.
     */
    private final OLYCamera.RecordingTraitContext context;

    /**
     * Set only after a start command has succeeded, and cleared when the stop sees Finished, on an
     * error, or by reset; checkNotShooting rejects any new shot, recording or focus lock while it
     * is set.
     */
    private volatile boolean takingPicture;

    /**
     * Shared between the event executor, OLYCamera's event listener and callers' threads, so it is
     * volatile; its set path is guarded in onStartRecordingVideo.
     */
    private volatile boolean recordingVideo;

    /** The point set by setAutoFocusPoint, normalized to the live image; null when cleared. */
    private volatile PointF focusPoint;

    /**
     * Fails at construction so that no later method needs a null check on context.
     */
    protected OLYCameraRecordingTrait(OLYCamera.RecordingTraitContext context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    public boolean isTakingPicture() {
        return takingPicture;
    }

    public boolean isRecordingVideo() {
        return recordingVideo;
    }

    /**
     * Returns the stored object itself rather than a copy; setAutoFocusPoint replaces it with a
     * new object instead of changing it.
     */
    public PointF getActualFocusPoint() {
        return focusPoint;
    }

    /*
     * Taking pictures
     */

    public void startTakingPicture(final HashMap<String, Object> options, final OLYCamera.TakePictureCallback callback) {
        // Every failure goes to callback.onErrorOccurred on the event executor; nothing is thrown
        // to the caller of this method.
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                EventWaiter waiter = null;
                boolean started = false;
                try {
                    // The connection and mode are checked before the busy flags, so a disconnected
                    // camera reports that rather than a busy state.
                    checkRecording();
                    checkNotShooting();
                    OLYCamera.ActionType actionType = context.getActionType();
                    if (actionType != OLYCamera.ActionType.Single && actionType != OLYCamera.ActionType.Sequential) {
                        throw error("The operation is allowed only when the action type is 'OLYCamera.ActionType#Single' or 'OLYCamera.ActionType#Sequential'.");
                    }

                    // The number of shots; none or zero leaves the camera's own limit.
                    int limit = 0;
                    Object value = (options != null) ? options.get(OLYCamera.START_TAKING_PICTURE_OPTION_LIMIT_SHOOTINGS_KEY) : null;
                    if (value instanceof Number) {
                        // Any Number is accepted and truncated: a Double of 2.9 becomes a limit of
                        // 2, while a String value is ignored and leaves 0.
                        limit = ((Number) value).intValue();
                    }
                    final int shotLimit = limit;

                    // The waiter must be prepared before the command is sent, otherwise an
                    // EndFocusing that arrives as the command returns could be lost.
                    waiter = takingEvents();
                    waiter.prepare();
                    submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                        @Override
                        public Void apply(CameraSession session) throws Exception {
                            session.startTakingPicture(shotLimit, COMMAND_TIMEOUT);
                            return null;
                        }
                    });
                    // started tells the catch block whether it must undo this flag; a failure
                    // before this point leaves the flag as it was.
                    takingPicture = true;
                    started = true;

                    // The camera has no event for the beginning of the focusing. The waiter stays
                    // prepared until the stop has seen Finished, so no taking event is lost between
                    // the two.
                    callback.onProgress(context.getCamera(), OLYCamera.TakingProgress.BeginFocusing, null);
                    // Blocks the event executor until EndFocusing arrives, or throws on timeout or
                    // when the waiter is released.
                    OLYCameraAutoFocusResult result = awaitEndFocusing(waiter);
                    callback.onProgress(context.getCamera(), OLYCamera.TakingProgress.EndFocusing, result);

                } catch (OLYCameraKitException e) {
                    // The waiter is released on failure only; on success it stays prepared for
                    // stopTakingPicture.
                    if (waiter != null) {
                        waiter.release();
                    }
                    if (started) {
                        takingPicture = false;
                    }
                    callback.onErrorOccurred(e);
                    return;
                }
                // Completion means focusing has ended; the shot continues until stopTakingPicture
                // is called.
                callback.onCompleted();
            }
        });
    }

    public void stopTakingPicture(final OLYCamera.TakePictureCallback callback, final double currentShutterSpeed) {
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                EventWaiter waiter = null;
                try {
                    checkConnected();
                    // Only a start that sent its command successfully allows a stop; otherwise no
                    // prepared waiter would be waiting for the events.
                    if (!takingPicture) {
                        throw error("The operation is allowed only when the camera is performing the shooting.");
                    }

                    // Prepared by the start; released by OLYCamera when it winds the shot down.
                    waiter = takingEvents();
                    submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                        @Override
                        public Void apply(CameraSession session) throws Exception {
                            session.stopTakingPicture(COMMAND_TIMEOUT);
                            return null;
                        }
                    });

                    // An event may take as long as the exposure (seconds; NaN when unknown).
                    long timeout = EVENT_TIMEOUT_MILLIS;
                    // NaN and zero fail this test and keep the base timeout; a 30-second exposure
                    // gives 180000 + 30000 = 210000 ms for each awaited event.
                    if (currentShutterSpeed > 0) {
                        timeout += (long) (currentShutterSpeed * 1000.0);
                    }

                    OLYCamera.TakingProgress progress;
                    // Each event gets the full timeout on its own; events that takingProgressOf
                    // does not map are skipped, and the loop exits just after Finished has been
                    // reported.
                    do {
                        CameraEvent event = await(waiter, timeout);
                        progress = takingProgressOf(event.getEventType());
                        if (progress != null) {
                            callback.onProgress(context.getCamera(), progress, null);
                        }
                    } while (progress != OLYCamera.TakingProgress.Finished);

                    // The waiter is released before the flag is cleared, so a new start that sees
                    // the flag clear can prepare the waiter again.
                    waiter.release();
                    takingPicture = false;

                } catch (OLYCameraKitException e) {
                    if (waiter != null) {
                        waiter.release();
                    }
                    // Cleared on every error, including a failed precondition check, so a stop
                    // always leaves the trait able to start a new shot.
                    takingPicture = false;
                    callback.onErrorOccurred(e);
                    return;
                }
                callback.onCompleted();
            }
        });
    }

    /*
     * Recording video
     */

    public void startRecordingVideo(HashMap<String, Object> options, final OLYCamera.CompletedCallback callback) {
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    checkRecording();
                    checkNotShooting();
                    // Video is allowed only in Movie action type, just as pictures are allowed
                    // only in Single or Sequential.
                    if (context.getActionType() != OLYCamera.ActionType.Movie) {
                        throw error("The operation is allowed only when the action type is 'OLYCamera.ActionType#Movie'.");
                    }

                    submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                        @Override
                        public Void apply(CameraSession session) throws Exception {
                            session.startRecordingVideo(COMMAND_TIMEOUT);
                            return null;
                        }
                    });

                } catch (OLYCameraKitException e) {
                    callback.onErrorOccurred(e);
                    return;
                }
                // The camera sends no event when a recording begins, so the listener is told here.
                onStartRecordingVideo();
                callback.onCompleted();
            }
        });
    }

    public void stopRecordingVideo(final OLYCamera.CompletedCallback callback) {
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnected();
                    // This flag may have been set either by the start command or by the camera's
                    // event, so a recording started on the camera body can also be stopped here.
                    if (!recordingVideo) {
                        throw error("The operation is allowed only when the camera is recording a video.");
                    }

                    submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                        @Override
                        public Void apply(CameraSession session) throws Exception {
                            session.stopRecordingVideo(COMMAND_TIMEOUT);
                            return null;
                        }
                    });

                } catch (OLYCameraKitException e) {
                    callback.onErrorOccurred(e);
                    return;
                }
                // The listener is told by the camera's EndCapturingVideo event.
                recordingVideo = false;
                callback.onCompleted();
            }
        });
    }

    /*
     * Focus
     */

    public void lockAutoFocus(final OLYCamera.TakePictureCallback callback) {
        // Uses the same busy and mode checks as a picture start, but has no action-type check and
        // does not set takingPicture.
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                EventWaiter waiter = null;
                try {
                    checkRecording();
                    checkNotShooting();

                    waiter = takingEvents();
                    waiter.prepare();
                    submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
                        @Override
                        public Void apply(CameraSession session) throws Exception {
                            session.lockAutoFocus(COMMAND_TIMEOUT);
                            return null;
                        }
                    });

                    callback.onProgress(context.getCamera(), OLYCamera.TakingProgress.BeginFocusing, null);
                    OLYCameraAutoFocusResult result = awaitEndFocusing(waiter);
                    // Released before EndFocusing is reported, so the callback may start a shot
                    // that prepares the waiter again.
                    waiter.release();
                    callback.onProgress(context.getCamera(), OLYCamera.TakingProgress.EndFocusing, result);

                } catch (OLYCameraKitException e) {
                    if (waiter != null) {
                        waiter.release();
                    }
                    callback.onErrorOccurred(e);
                    return;
                }
                callback.onCompleted();
            }
        });
    }

    /**
     * Runs on the caller's thread and returns only once submit has returned; failures come back as
     * a thrown OLYCameraKitException.
     */
    public void unlockAutoFocus() throws OLYCameraKitException {
        checkRecording();
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.unlockAutoFocus(COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    /**
     * Requires Wi-Fi as well as recording mode; the point is checked against the effective focus
     * area and scaled to live-image pixels before anything is sent.
     */
    public void setAutoFocusPoint(PointF point) throws OLYCameraKitException {
        checkWifiRecording();
        final Point pixel = toLiveImagePixel(point, context.getAutoFocusArea());
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.setAutoFocusPoint(pixel, COMMAND_TIMEOUT);
                return null;
            }
        });
        // Stored only after the command has succeeded, as a new object, so later changes to the
        // caller's PointF do not alter it.
        focusPoint = new PointF(point.x, point.y);
    }

    public void clearAutoFocusPoint() throws OLYCameraKitException {
        checkRecording();
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.clearAutoFocusPoint(COMMAND_TIMEOUT);
                return null;
            }
        });
        // Cleared only after the camera accepted the command; a failure keeps the old point.
        focusPoint = null;
    }

    /*
     * Exposure
     */

    public void lockAutoExposure() throws OLYCameraKitException {
        checkRecording();
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.lockAutoExposure(COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    public void unlockAutoExposure() throws OLYCameraKitException {
        checkRecording();
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.unlockAutoExposure(COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    /**
     * Validated and converted in the same way as the focus point, but the point is not remembered.
     */
    public void setAutoExposurePoint(PointF point) throws OLYCameraKitException {
        checkWifiRecording();
        final Point pixel = toLiveImagePixel(point, context.getAutoExposureArea());
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.setAutoExposurePoint(pixel, COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    public void clearAutoExposurePoint() throws OLYCameraKitException {
        checkRecording();
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.clearAutoExposurePoint(COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    /*
     * Camera events (called by OLYCamera's event listener)
     */

    /**
     * The rectangle of an "ok" result is already normalized to the live image by OLYCamera.
     */
    public void onChangeAutoFocusResult(OLYCameraEventExtension.AutoFocusExtension result) {
        // Called from OLYCamera's event listener; the result is copied before the listener is
        // notified.
        context.notifyAutoFocusResult(autoFocusResultOf(result));
    }

    /**
     * Also called when the start command succeeds; the listener is told once per recording.
     */
    public void onStartRecordingVideo() {
        // The check and the set happen under one lock, so when the start command and the camera
        // event both arrive only the first notifies; the notification itself runs outside the
        // lock.
        synchronized (this) {
            if (recordingVideo) {
                return;
            }
            recordingVideo = true;
        }
        context.notifyRecordingStarted();
    }

    /**
     * EndCapturingVideo: after a stop command or when the camera ended the recording by itself.
     */
    public void onStopRecordingVideo() {
        // Clears the flag and notifies every time, even if the flag was already false.
        recordingVideo = false;
        context.notifyRecordingStopped();
    }

    /*
     * Recording mode entered / left: local state only, OLYCamera sends the wind-down commands.
     */

    public void start() {
        // Entering and leaving recording mode both clear the flags and the focus point; the waiter
        // is not touched here.
        reset();
    }

    public void stop() {
        reset();
    }

    private void reset() {
        takingPicture = false;
        recordingVideo = false;
        focusPoint = null;
    }

    /*
     * Helpers
     */

    private OLYCameraAutoFocusResult awaitEndFocusing(EventWaiter waiter) throws OLYCameraKitException {
        // Discards every other event, such as CreatedRecview, and gives each wait the full
        // 180-second timeout.
        CameraEvent event;
        do {
            event = await(waiter, EVENT_TIMEOUT_MILLIS);
        } while (event.getEventType() != CameraEvent.EventId.EndFocusing);
        return autoFocusResultOf(event.getFocusResult());
    }

    /**
     * Null from the waiter means it was released (recording mode left or disconnected).
     */
    private static CameraEvent await(EventWaiter waiter, long timeoutMillis) throws OLYCameraKitException {
        // Turns a timeout and a released waiter (null) into logged OLYCameraKitExceptions, so
        // callers handle one exception type.
        CameraEvent event;
        try {
            event = waiter.await(timeoutMillis);
        } catch (TimeoutException e) {
            throw error("The camera did not respond in time.");
        }
        if (event == null) {
            throw error("The operation was interrupted because the camera stopped the shooting.");
        }
        return event;
    }

    /**
     * Only the camera's taking events map to progress values; a null result tells the stop loop to
     * skip the event.
     */
    private static OLYCamera.TakingProgress takingProgressOf(CameraEvent.EventId eventId) {
        switch (eventId) {
        case ReadyCapturing:
            return OLYCamera.TakingProgress.ReadyCapturing;
        case BeginCapturing:
            return OLYCamera.TakingProgress.BeginCapturing;
        case BeginNoiseReduction:
            return OLYCamera.TakingProgress.BeginNoiseReduction;
        case EndNoiseReduction:
            return OLYCamera.TakingProgress.EndNoiseReduction;
        case EndCapturing:
            return OLYCamera.TakingProgress.EndCapturing;
        case Finished:
            return OLYCamera.TakingProgress.Finished;
        default:
            // CreatedRecview and EndFocusing are posted to the same waiter.
            return null;
        }
    }

    private static OLYCameraAutoFocusResult autoFocusResultOf(OLYCameraEventExtension.AutoFocusExtension result) {
        // The rectangle is copied, so the result does not share it with the event payload; a null
        // rectangle stays null.
        RectF rect = (result.getRect() != null) ? new RectF(result.getRect()) : null;
        return new OLYCameraAutoFocusResult(result.getResult(), rect);
    }

    /**
     * A normalized point inside the effective area becomes a pixel of the live image.
     */
    private Point toLiveImagePixel(PointF point, RectF area) throws OLYCameraKitException {
        // RectF.contains includes the left and top edges but excludes the right and bottom ones,
        // so x equal to area.right is rejected, and an empty area rejects every point.
        if (point == null || !area.contains(point.x, point.y)) {
            throw error("The value for parameter 'point' is invalid.");
        }
        OLYCamera.LiveViewSize size = context.getLiveImageSize();
        // Truncates toward zero: (0.5, 0.25) on a 640×480 live image gives pixel (320, 120).
        return new Point((int) (point.x * size.getWidth()), (int) (point.y * size.getHeight()));
    }

    private EventWaiter takingEvents() throws OLYCameraKitException {
        // A null waiter means no connection exists, so it reports the same error as
        // checkConnected.
        EventWaiter waiter = context.getTakingEvents();
        if (waiter == null) {
            throw error("The instance is not connected to the camera.");
        }
        return waiter;
    }

    /**
     * An ExecutionException is replaced by its cause, so the caller sees the command's own
     * failure; any other exception, such as an interruption or timeout, is wrapped as it is.
     */
    private <T> T submit(OLYCamera.ThrowingFunction<T, CameraSession> function) throws OLYCameraKitException {
        try {
            return context.submitCommand(function);
        } catch (ExecutionException e) {
            throw error(e.getCause());
        } catch (Exception e) {
            throw error(e);
        }
    }

    private void checkConnected() throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
    }

    private void checkRecording() throws OLYCameraKitException {
        checkConnected();
        if (!context.isRecordingMode()) {
            throw error("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
        }
    }

    /**
     * Checks in this order: connection, then transport, then mode, so the first unmet requirement
     * decides the error message.
     */
    private void checkWifiRecording() throws OLYCameraKitException {
        checkConnected();
        if (!context.isWifiConnection()) {
            throw error("The operation requires that the instance is connected to the camera over Wi-Fi.");
        }
        checkRecording();
    }

    /**
     * A picture and a video block each other, and both block a focus lock.
     */
    private void checkNotShooting() throws OLYCameraKitException {
        if (takingPicture || recordingVideo) {
            throw error("The operation is allowed only when the camera is not performing the shooting.");
        }
    }
}
