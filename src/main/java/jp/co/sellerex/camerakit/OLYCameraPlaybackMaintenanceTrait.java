/*
 * Carries out file protection, erasure, card formatting and GPS log jobs through a
 * PlaybackMaintenanceTraitContext. Single-file operations run on the caller's thread and throw;
 * the bulk and GPS jobs run on the context's event executor and report through a callback, so
 * their state checks surface there too. Every command goes through submit, which wraps any
 * failure, and status-string answers must be exactly "ok".
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.awaitEnd;
import static jp.co.sellerex.camerakit.TraitSupport.error;
import static jp.co.sellerex.camerakit.TraitSupport.prepare;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventWaiter;

/**
 * Protect, erase, format and GPS jobs. Each one needs a Wi-Fi connection and the
 * Playmaintenance run mode.
 */
public class OLYCameraPlaybackMaintenanceTrait {

    private static final double COMMAND_TIMEOUT = 10.0;

    private final OLYCamera.PlaybackMaintenanceTraitContext context;

    protected OLYCameraPlaybackMaintenanceTrait(OLYCamera.PlaybackMaintenanceTraitContext context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    public void protectContent(final String path) throws OLYCameraKitException {
        checkReady();
        // Throws when the camera answers anything but "ok", after checkReady has confirmed link
        // and mode.
        expectOk(submit(session -> session.protectContent(path, COMMAND_TIMEOUT)));
    }

    public void unprotectContent(final String path) throws OLYCameraKitException {
        checkReady();
        expectOk(submit(session -> session.unprotectContent(path, COMMAND_TIMEOUT)));
    }

    /**
     * A protected file is kept: the camera refuses the command, and that refusal is thrown.
     */
    public void eraseDcfContents(final String path) throws OLYCameraKitException {
        checkReady();
        expectOk(submit(session -> session.eraseContent(path, COMMAND_TIMEOUT)));
    }

    /**
     * The three bulk jobs differ only in the waiter source, the end event and the command;
     * runUntilEvent does the rest.
     */
    public void unprotectAllContents(final OLYCamera.ProgressCallback callback) {
        runUntilEvent(callback, context::getUnprotectEvents, CameraEvent.EventId.EndUnprotectingAllData,
                session -> session.unprotectAllContents(COMMAND_TIMEOUT));
    }

    public void eraseAllContents(final OLYCamera.ProgressCallback callback) {
        runUntilEvent(callback, context::getEraseCardEvents, CameraEvent.EventId.EndErasingAllDataFromCard,
                session -> session.eraseAllContents(COMMAND_TIMEOUT));
    }

    public void formatMedia(final OLYCamera.ProgressCallback callback) {
        runUntilEvent(callback, context::getFormatCardEvents, CameraEvent.EventId.EndFormatingCard,
                session -> session.formatMedia(COMMAND_TIMEOUT));
    }

    /**
     * Stores the NMEA sentences as the camera's GPS log of the given day, appended to that
     * day's log or replacing it. The day is taken in the device's default time zone.
     */
    public void writeCameraGpsLog(final Date date, final List<String> nmeaList, final boolean append,
            final OLYCamera.ProgressCallback callback) {
        // Running on the event executor means checks and failures arrive as onErrorOccurred, not
        // as an exception from this method.
        context.runOnEventExecutor(() -> {
            try {
                checkReady();
                // Sentences "A" and "B" become "A\r\nB\r\n"; an empty list sends an empty log.
                final String gpsLog = joinLines(nmeaList);
                submit(session -> {
                    // The default zone is read when the lambda runs on the executor, not when this
                    // method was called.
                    session.storeGpsLog(gpsLog, append, date, TimeZone.getDefault(), COMMAND_TIMEOUT);
                    return null;
                });
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
                return;
            }
            callback.onCompleted();
        });
    }

    /**
     * Sends the NMEA sentences to the camera, which writes the positions into the files taken
     * while the log ran; the callback receives the files it tagged.
     */
    public void attachGpsTagToDcfContents(final List<String> nmeaList, final OLYCamera.DcfGpsCallback callback) {
        context.runOnEventExecutor(() -> {
            List<OLYCameraFileInfo> files;
            try {
                checkReady();
                final String gpsLog = joinLines(nmeaList);
                // The file list is the command's return value, passed unchanged to onCompleted.
                files = submit(session -> session.attachGpsTag(gpsLog, COMMAND_TIMEOUT));
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
                return;
            }
            callback.onCompleted(files);
        });
    }

    /**
     * Sends the command, then reports each ProgressRate event until the end event arrives.
     * The waiter is prepared before the command so no event is missed.
     */
    private void runUntilEvent(final OLYCamera.ProgressCallback callback, final Supplier<EventWaiter> waiters,
            final CameraEvent.EventId endEvent, final OLYCamera.ThrowingFunction<String, CameraSession> command) {
        context.runOnEventExecutor(() -> {
            try {
                checkReady();
                // waiters.get() is called on each run, so every job gets the context's current
                // waiter.
                EventWaiter waiter = prepare(waiters.get());
                try {
                    // A refused command throws before awaitEnd, so no waiting happens, and the
                    // finally block still releases the waiter.
                    expectOk(submit(command));
                    // Progress events are forwarded through callback::onProgress until endEvent
                    // arrives.
                    awaitEnd(waiter, endEvent, callback::onProgress, null);
                } finally {
                    // Runs on success and on every failure after preparation, so no waiter is left
                    // prepared.
                    waiter.release();
                }
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
                return;
            }
            callback.onCompleted();
        });
    }

    /**
     * The checks run in this order, so a disconnected camera reports the connection message even
     * when the mode is also wrong.
     */
    private void checkReady() throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
        if (!context.isWifiConnection()) {
            throw error("The operation requires that the instance is connected to the camera over Wi-Fi.");
        }
        if (!context.isPlaybackMaintenanceMode()) {
            throw error("The operation requires that the camera entered 'OLYCamera.RunMode#Playmaintenance' mode.");
        }
    }

    private <T> T submit(OLYCamera.ThrowingFunction<T, CameraSession> command) throws OLYCameraKitException {
        try {
            return context.submitCommand(command);
        } catch (Exception cause) {
            throw error(cause);
        }
    }

    private static void expectOk(String result) throws OLYCameraKitException {
        // Exact and case-sensitive: "OK" or null counts as a refusal.
        if (!"ok".equals(result)) {
            throw error("The camera has rejected the operation.");
        }
    }

    /**
     * NMEA sentences each end with CR LF.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Every line gets the terminator, the last one included.
            text.append(line).append("\r\n");
        }
        return text.toString();
    }
}
