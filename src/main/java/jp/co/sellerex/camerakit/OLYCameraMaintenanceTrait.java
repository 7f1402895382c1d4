/*
 * Runs the camera's maintenance jobs over a MaintenanceTraitContext, which supplies the connection
 * and mode checks, the command queue and the event executor. Synchronous jobs check the state and
 * send their command through submit, which turns any failure into an OLYCameraKitException. The
 * two long jobs, pixel mapping and firmware update, run on the event executor and report only
 * through the ProgressCallback: progress, then either onErrorOccurred or onCompleted, never both.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.error;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.OLYCameraEventExtension;

/**
 * Maintenance jobs: Wi-Fi password, Bluetooth settings, level gauge, pixel mapping, factory reset
 * and firmware. Everything needs maintenance mode; everything but the Bluetooth settings goes over
 * Wi-Fi.
 */
public class OLYCameraMaintenanceTrait {

    /** Seconds, per command. */
    private static final double COMMAND_TIMEOUT = 10.0;

    /** Milliseconds to wait for each camera event of the pixel mapping. */
    private static final long EVENT_TIMEOUT_MILLIS = 180 * 1000;

    /** Bytes per fwup_sendsplit request. */
    private static final int FIRMWARE_SPLIT_SIZE = 64 * 1024;

    /** fwup_getfirmstatus after a successful fwup_check (the value the CGI layer's comment shows). */
    private static final String FIRMWARE_CHECKED = "2";

    private final OLYCamera.MaintenanceTraitContext context;

    protected OLYCameraMaintenanceTrait(OLYCamera.MaintenanceTraitContext context) {
        // Fails at construction rather than at the first job.
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    /**
     * Randomly: the camera makes a new password (modify_pwd); otherwise it goes back to its
     * initial one (reset_pwd). Returns the password now in effect.
     */
    public String resetWiFiPassword(final boolean randomly) throws OLYCameraKitException {
        OLYCameraLog.i("randomly=%s", randomly);
        checkWifiMaintenance();
        // The string returned is the camera's answer, passed through untouched.
        return submit(session -> randomly ? session.changeWifiPassword(COMMAND_TIMEOUT) : session.resetWifiPassword(COMMAND_TIMEOUT));
    }

    /**
     * There is no command for it: the password protection of the Bluetooth link is turned off
     * through the property, as an app would do.
     */
    public void resetBluetoothSettings() throws OLYCameraKitException {
        OLYCameraLog.i("");
        // These checks mirror checkWifiMaintenance except that the link must be Bluetooth LE, the
        // one job here that does not use Wi-Fi.
        check(context.isConnected(), "The instance is not connected to the camera.");
        check(context.isBluetoothConnection(), "The operation requires that the instance is connected to the camera over Bluetooth LE.");
        check(context.isMaintenanceMode(), "The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
        // The property trait does the sending and its own checks; the value names the property and
        // its OFF setting inside angle brackets.
        context.getPropertyTrait().setCameraPropertyValue("BLE_PSWD_ENABLE", "<BLE_PSWD_ENABLE/OFF>");
    }

    public void resetLevelGauge(boolean calibration) throws OLYCameraKitException {
        OLYCameraLog.i("calibration=%s", calibration);
        checkWifiMaintenance();
        // Maps the flag onto the mode word the session command takes.
        final String com = calibration ? "calibration" : "reset";
        submit(session -> {
            session.resetLevelGauge(com, COMMAND_TIMEOUT);
            // Returns null only to satisfy the value-returning ThrowingFunction.
            return null;
        });
    }

    /**
     * Progress comes from ProgressRate events; the job is complete on EndPixelMapping.
     */
    public void performPixelMapping(final OLYCamera.ProgressCallback callback) {
        OLYCameraLog.i("");
        // Everything, the state checks included, runs on the event executor, so a failed check
        // reaches the callback instead of the caller and the method itself never throws.
        context.runOnEventExecutor(() -> {
            EventWaiter events = null;
            try {
                checkWifiMaintenance();
                events = context.getPixelMappingEvents();
                // A null waiter is read as no live connection.
                check(events != null, "The instance is not connected to the camera.");
                // Prepared before the command is sent, so events the camera emits right after
                // accepting it are not lost.
                events.prepare();
                String result = submit(session -> session.performPixelMapping(COMMAND_TIMEOUT));
                // Compared case-insensitively, unlike the exact "ok" the playback maintenance
                // trait demands.
                check("ok".equalsIgnoreCase(result), "The camera has been rejected by the pixel mapping.");
                // Events other than ProgressRate and EndPixelMapping are skipped; each wait may
                // last up to 180 seconds, and a timeout or disconnect leaves the loop by
                // exception.
                while (true) {
                    CameraEvent event = awaitEvent(events);
                    if (event.getEventType() == CameraEvent.EventId.ProgressRate) {
                        // The cast relies on a ProgressRate event carrying a ProgressRateExtension
                        // payload.
                        float rate = ((OLYCameraEventExtension.ProgressRateExtension) event.getPayload()).getProgressRate();
                        callback.onProgress(new OLYCamera.ProgressEvent(rate, false));
                    } else if (event.getEventType() == CameraEvent.EventId.EndPixelMapping) {
                        break;
                    }
                }
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
                // Returning here skips onCompleted, while the finally block still releases the
                // waiter.
                return;
            } finally {
                // events stays null when a check failed before it was fetched, so release is
                // called only on a waiter that was obtained.
                if (events != null) {
                    events.release();
                }
            }
            // Reached only after the loop broke on EndPixelMapping and the waiter was released.
            callback.onCompleted();
        });
    }

    /**
     * The camera resets and drops the connection, so a command timeout means it was done.
     */
    public void restoreFactorySettings() throws OLYCameraKitException {
        OLYCameraLog.i("");
        checkWifiMaintenance();
        try {
            // Calls context.submitCommand directly instead of submit so the raw cause chain can be
            // searched before it is wrapped.
            context.submitCommand(session -> {
                session.restoreFactorySettings(COMMAND_TIMEOUT);
                return null;
            });
        } catch (Exception cause) {
            // Walks every cause, since the timeout can sit at any depth; any other failure is
            // rethrown wrapped.
            for (Throwable t = cause; t != null; t = t.getCause()) {
                if (t instanceof SocketTimeoutException) {
                    OLYCameraLog.i("The camera stopped answering after the reset.");
                    return;
                }
            }
            throw error(cause);
        }
    }

    /**
     * The fwup_getversions.cgi response as a map.
     */
    public Map<String, Object> inquireFirmwareInformation() throws OLYCameraKitException {
        OLYCameraLog.i("");
        checkWifiMaintenance();
        return submit(session -> session.inquireFirmwareInformation(COMMAND_TIMEOUT));
    }

    /**
     * Update mode, size, the data in splits (progress after each), check, status, update. Each
     * step is its own command so that other commands may run in between.
     */
    public void updateFirmware(final byte[] data, final OLYCamera.ProgressCallback callback) {
        // Logs only the length, never the bytes; null data is logged as null.
        OLYCameraLog.i("data=%s", data == null ? null : data.length);
        context.runOnEventExecutor(() -> {
            try {
                checkWifiMaintenance();
                // Null or empty data is reported to the callback before any command is sent, so
                // the camera stays in its current mode.
                check(data != null && data.length > 0, "The value for parameter 'data' is invalid.");
                // Mode change and size go in one queued command, so nothing else runs between
                // them.
                submit(session -> {
                    session.changeToFirmwareUpdateMode(COMMAND_TIMEOUT);
                    session.sendFirmwareSize(data.length, COMMAND_TIMEOUT);
                    return null;
                });
                // With 64 KiB splits, a 150000-byte image goes as offsets 0, 65536 and 131072, the
                // last split being 18928 bytes; progress reads about 0.437, 0.874 and 1.0.
                for (int offset = 0; offset < data.length; offset += FIRMWARE_SPLIT_SIZE) {
                    final int splitOffset = offset;
                    // Each split is a fresh copy captured by its lambda; Math.min trims the final
                    // one to the bytes that remain.
                    final byte[] split = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + FIRMWARE_SPLIT_SIZE));
                    submit(session -> {
                        session.sendFirmwareSplit(splitOffset, split, COMMAND_TIMEOUT);
                        return null;
                    });
                    // Reported only after the split's command returned; the float cast before
                    // dividing keeps the value in (0, 1], exactly 1 on the last split.
                    callback.onProgress(new OLYCamera.ProgressEvent((float) (offset + split.length) / data.length, false));
                }
                // Check and status read share one command, so the status read directly follows the
                // check.
                String status = submit(session -> {
                    session.checkFirmware(COMMAND_TIMEOUT);
                    return session.getFirmwareStatus(COMMAND_TIMEOUT);
                });
                // Any status but "2" stops before updateFirmware; a null status shows in the
                // message as status=null.
                check(FIRMWARE_CHECKED.equals(status), "The camera has rejected the firmware (status=" + status + ").");
                submit(session -> {
                    session.updateFirmware(COMMAND_TIMEOUT);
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
     * The order of the checks fixes which message is reported when several fail: connection first,
     * then link type, then mode.
     */
    private void checkWifiMaintenance() throws OLYCameraKitException {
        check(context.isConnected(), "The instance is not connected to the camera.");
        check(context.isWifiConnection(), "The operation requires that the instance is connected to the camera over Wi-Fi.");
        check(context.isMaintenanceMode(), "The operation requires that the camera entered 'OLYCamera.RunMode#Maintenance' mode.");
    }

    private static void check(boolean condition, String message) throws OLYCameraKitException {
        if (!condition) {
            throw error(message);
        }
    }

    /**
     * Every failure from the command, checked or unchecked, leaves as an OLYCameraKitException
     * built by error(cause).
     */
    private <T> T submit(OLYCamera.ThrowingFunction<T, CameraSession> function) throws OLYCameraKitException {
        try {
            return context.submitCommand(function);
        } catch (Exception cause) {
            throw error(cause);
        }
    }

    /**
     * Null from the waiter means it was released by a disconnect.
     */
    private static CameraEvent awaitEvent(EventWaiter events) throws OLYCameraKitException {
        CameraEvent event = null;
        try {
            event = events.await(EVENT_TIMEOUT_MILLIS);
        } catch (TimeoutException ignored) {
            // check(false, ...) always throws, so a timeout never reaches the null check below.
            check(false, "The camera did not respond in time.");
        }
        check(event != null, "The instance is disconnected by the camera.");
        return event;
    }
}
