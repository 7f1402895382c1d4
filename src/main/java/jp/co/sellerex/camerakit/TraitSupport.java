/*
 * Shared helpers for the traits. error builds an OLYCameraKitException and logs its message before
 * returning it, so callers write throw error(...). The helpers work in a fixed order: prepare the
 * waiter, send the command, then awaitEnd consumes events until the wanted end event. Along the
 * way it turns ProgressRate events into ProgressEvents for a sink, and sends a cancel through the
 * Canceller when the sink asks for one. progressListener does the same bridging for the command
 * layer's progress events.
 */
package jp.co.sellerex.camerakit;

import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.OLYCameraEventExtension;

/**
 * Helpers the traits share: logged errors, the waiter of a job that ends with a camera event,
 * and the forwarding of progress.
 */
final class TraitSupport {

    private static final long EVENT_TIMEOUT_MILLIS = 180000L;

    interface ProgressSink {
        void onProgress(OLYCamera.ProgressEvent event);
    }

    interface Canceller {
        void cancel() throws OLYCameraKitException;
    }

    private TraitSupport() {
    }

    static OLYCameraKitException error(String message) {
        OLYCameraKitException e = new OLYCameraKitException(message);
        OLYCameraLog.e(e.getMessage());
        return e;
    }

    static OLYCameraKitException error(Throwable cause) {
        OLYCameraKitException e = new OLYCameraKitException(cause);
        OLYCameraLog.e(e.getMessage());
        return e;
    }

    /** Prepares the waiter before the command is sent, so no event is missed. */
    static EventWaiter prepare(EventWaiter waiter) throws OLYCameraKitException {
        if (waiter == null) {
            throw error("The instance is not connected to the camera.");
        }
        waiter.prepare();
        return waiter;
    }

    /**
     * Waits for the end event, handing each ProgressRate to the sink (cancellable when a canceller
     * is given). Returns true on the end event, false once a requested cancellation was sent.
     */
    static boolean awaitEnd(EventWaiter waiter, CameraEvent.EventId end, ProgressSink sink, Canceller canceller)
            throws OLYCameraKitException {
        while (true) {
            CameraEvent event;
            try {
                // Each wait gets its own 180 seconds, so the total time is unbounded while events
                // keep arriving.
                event = waiter.await(EVENT_TIMEOUT_MILLIS);
            } catch (TimeoutException e) {
                throw error("The camera did not respond in time.");
            }
            // The waiter is released when the instance disconnects.
            if (event == null) {
                throw error("The instance is not connected to the camera.");
            }
            if (event.getEventType() == end) {
                return true;
            }
            // Events other than the end event and ProgressRate are ignored, and the loop goes on.
            if (event.getEventType() == CameraEvent.EventId.ProgressRate) {
                float rate = ((OLYCameraEventExtension.ProgressRateExtension) event.getPayload()).getProgressRate();
                // The event is marked cancellable only when a canceller was given.
                OLYCamera.ProgressEvent progress = new OLYCamera.ProgressEvent(rate, canceller != null);
                sink.onProgress(progress);
                // After a requested cancel is sent, the method returns false without waiting for
                // the end event.
                if (progress.isCancellationRequested()) {
                    canceller.cancel();
                    return false;
                }
            }
        }
    }

    /** Forwards the command layer's download progress, and a requested cancellation back to it. */
    static OLYCameraCommandProgressListener progressListener(final ProgressSink sink) {
        return e -> {
            OLYCamera.ProgressEvent progress = new OLYCamera.ProgressEvent(e.getProgress(), e.isCancellable());
            sink.onProgress(progress);
            if (progress.isCancellationRequested()) {
                // The request is passed back to the command layer's own event rather than acted on
                // here.
                e.requestCancellation();
            }
        };
    }
}
