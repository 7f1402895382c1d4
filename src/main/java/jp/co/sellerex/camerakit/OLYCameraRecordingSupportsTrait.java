/*
 * Runs recording-mode helper commands: zoom lens drive, digital zoom, magnified live view and the
 * download of the last captured image. Two volatile flags, drivingZoomLens and
 * magnifyingLiveImage, record what the camera is doing; the guard methods use them to refuse a
 * second start or a magnify command without a start, and start, stop and onStopDrivingZoomLens
 * reset them. Every public command first passes checkCommandAvailable, then runs through submit,
 * which wraps any failure in OLYCameraKitException. The zoom flag is raised before its command and
 * lowered on failure, while the magnify flag changes only after the command succeeds.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.error;
import static jp.co.sellerex.camerakit.TraitSupport.progressListener;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * Zoom lens drive, digital zoom, magnified live view and the download of the last captured image.
 * Every command needs a Wi-Fi connection in recording mode while no picture is being taken.
 */
public class OLYCameraRecordingSupportsTrait {

    private static final double COMMAND_TIMEOUT = 10.0;
    private static final double DOWNLOAD_TIMEOUT = 60.0;

    /**
     * Gives the connection and mode state, the live image size, the event executor, the zoom-stop
     * notification and the command submission.
     */
    private final OLYCamera.RecordingSupportsTraitContext context;

    /**
     * Raised by either start method; lowered by stopDrivingZoomLens, onStopDrivingZoomLens, a
     * failed start, start and stop.
     */
    private volatile boolean drivingZoomLens;
    /**
     * Raised only after a successful magnify start and lowered only after a successful magnify
     * stop, or by start and stop.
     */
    private volatile boolean magnifyingLiveImage;

    protected OLYCameraRecordingSupportsTrait(OLYCamera.RecordingSupportsTraitContext context) {
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
    }

    /**
     * Clears both flags so a new session begins with no zoom drive or magnification assumed.
     */
    public void start() {
        drivingZoomLens = false;
        magnifyingLiveImage = false;
    }

    public void stop() {
        drivingZoomLens = false;
        magnifyingLiveImage = false;
    }

    /**
     * Called on the EndZooming event: the drive stopped by command or ended by itself.
     */
    public void onStopDrivingZoomLens() {
        // Lowered first, so the flag already reads false when the context passes the notification
        // on.
        drivingZoomLens = false;
        context.notifyDrivingZoomLensStopped();
    }

    public boolean isDrivingZoomLens() {
        return drivingZoomLens;
    }

    public boolean isMagnifyingLiveImage() {
        return magnifyingLiveImage;
    }

    public void startDrivingZoomLensForDirection(OLYCamera.DrivingZoomLensDirection direction, OLYCamera.DrivingZoomLensSpeed speed) throws OLYCameraKitException {
        checkCommandAvailable();
        checkNotDrivingZoomLens();

        // Enum names are sent lower-cased with Locale.US as the direction and speed; a null
        // direction or speed throws NullPointerException here, before the flag is raised.
        final String dir = direction.name().toLowerCase(Locale.US);
        final String method = speed.name().toLowerCase(Locale.US);

        // The flag is raised before the command, so an EndZooming event arriving before the
        // reply is not overwritten.
        drivingZoomLens = true;
        try {
            submit(new OLYCamera.ThrowingFunction<String, CameraSession>() {
                @Override
                public String apply(CameraSession session) throws Exception {
                    return session.startDrivingZoomLens(dir, method, COMMAND_TIMEOUT);
                }
            });
        } catch (OLYCameraKitException e) {
            // Lowered so a failed start does not block the next one; the exception is rethrown
            // unchanged.
            drivingZoomLens = false;
            throw e;
        }
    }

    public void startDrivingZoomLensToFocalLength(final float focalLength) throws OLYCameraKitException {
        checkCommandAvailable();
        checkNotDrivingZoomLens();

        // Raised before the command for the same reason as in startDrivingZoomLensForDirection.
        drivingZoomLens = true;
        try {
            submit(new OLYCamera.ThrowingFunction<String, CameraSession>() {
                @Override
                public String apply(CameraSession session) throws Exception {
                    return session.startDrivingZoomLensToFocalLength(focalLength, COMMAND_TIMEOUT);
                }
            });
        } catch (OLYCameraKitException e) {
            drivingZoomLens = false;
            throw e;
        }
    }

    public void stopDrivingZoomLens() throws OLYCameraKitException {
        // There is no drive check, so the stop command is sent even when the flag is down.
        checkCommandAvailable();

        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.stopDrivingZoomLens(COMMAND_TIMEOUT);
                return null;
            }
        });
        // Lowered only after the command succeeds; if it fails, the flag keeps its value.
        drivingZoomLens = false;
    }

    public Map<String, Float> getDigitalZoomScaleRange() throws OLYCameraKitException {
        checkCommandAvailable();

        Map<String, Object> response = submit(new OLYCamera.ThrowingFunction<Map<String, Object>, CameraSession>() {
            @Override
            public Map<String, Object> apply(CameraSession session) throws Exception {
                return session.getDigitalZoomScaleRange(COMMAND_TIMEOUT);
            }
        });

        // A missing key hands parseFloat a null and throws, so a missing and a malformed value end
        // in the same error.
        Map<String, Float> range = new HashMap<>();
        try {
            range.put(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MINIMUM_KEY, Float.parseFloat((String) response.get("minimum")));
            range.put(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MAXIMUM_KEY, Float.parseFloat((String) response.get("maximum")));
        } catch (RuntimeException e) {
            throw error("The camera has returned a value that is broken or a value of the unexpected.");
        }
        return range;
    }

    public void changeDigitalZoomScale(float scale) throws OLYCameraKitException {
        // This also runs checkCommandAvailable and asks the camera for the range on every call.
        Map<String, Float> range = getDigitalZoomScaleRange();
        // Both bounds are inclusive: with a range of 1.0 to 2.0, 2.0 passes and 2.1 fails.
        if (scale < range.get(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MINIMUM_KEY)
                || scale > range.get(OLYCamera.DIGITAL_ZOOM_SCALE_RANGE_MAXIMUM_KEY)) {
            throw error("The value for parameter 'scale' is invalid.");
        }

        // The camera takes the scale times ten.
        final int scope = Math.round(scale * 10);
        submit(new OLYCamera.ThrowingFunction<String, CameraSession>() {
            @Override
            public String apply(CameraSession session) throws Exception {
                return session.changeDigitalZoomScale(scope, COMMAND_TIMEOUT);
            }
        });
    }

    public void startMagnifyingLiveImage(OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        checkCommandAvailable();
        checkNotMagnifying();

        final float value = scaleValue(scale);
        submit(new OLYCamera.ThrowingFunction<Map<String, Object>, CameraSession>() {
            @Override
            public Map<String, Object> apply(CameraSession session) throws Exception {
                return session.startMagnifyingLiveView(value, COMMAND_TIMEOUT);
            }
        });
        // Set only after the command returns, so a failed start leaves the live view counted as
        // not magnified.
        magnifyingLiveImage = true;
    }

    public void startMagnifyingLiveViewAtPoint(PointF point, OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        checkCommandAvailable();
        checkNotMagnifying();

        // The normalized point becomes a point on the live image.
        OLYCamera.LiveViewSize size = context.getLiveImageSize();
        // E.g. point (0.5, 0.25) on a 640x480 live image gives pixel (320, 120).
        final Point pixel = new Point(Math.round(point.x * size.getWidth()), Math.round(point.y * size.getHeight()));
        final float value = scaleValue(scale);
        submit(new OLYCamera.ThrowingFunction<Map<String, Object>, CameraSession>() {
            @Override
            public Map<String, Object> apply(CameraSession session) throws Exception {
                return session.startMagnifyingLiveView(value, pixel, COMMAND_TIMEOUT);
            }
        });
        magnifyingLiveImage = true;
    }

    public void stopMagnifyingLiveView() throws OLYCameraKitException {
        checkCommandAvailable();
        checkMagnifying();

        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.stopMagnifyingLiveView(COMMAND_TIMEOUT);
                return null;
            }
        });
        // Lowered only after the command succeeds, so a failed stop keeps the magnify commands
        // allowed.
        magnifyingLiveImage = false;
    }

    public void changeMagnifyingLiveViewScale(OLYCamera.MagnifyingLiveViewScale scale) throws OLYCameraKitException {
        checkCommandAvailable();
        checkMagnifying();

        // scaleValue maps the enum to its factor, from 5 to 14.
        final float value = scaleValue(scale);
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.changeMagnifyingLiveViewScale(value, COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    public void changeMagnifyingLiveImageArea(OLYCamera.MagnifyingLiveViewScrollDirection direction) throws OLYCameraKitException {
        checkCommandAvailable();
        checkMagnifying();

        // The scroll direction is the enum name lower-cased with Locale.US.
        final String scrollDirection = direction.name().toLowerCase(Locale.US);
        submit(new OLYCamera.ThrowingFunction<Void, CameraSession>() {
            @Override
            public Void apply(CameraSession session) throws Exception {
                session.scrollMagnifyingLiveView(scrollDirection, COMMAND_TIMEOUT);
                return null;
            }
        });
    }

    /**
     * Returns the size of the whole view ({@link Size}) and the displayed area in it ({@link Rect}),
     * both in the camera's pixels.
     */
    public Map<String, Object> getMagnifyingLiveViewArea() throws OLYCameraKitException {
        checkCommandAvailable();
        checkMagnifying();

        Map<String, Object> response = submit(new OLYCamera.ThrowingFunction<Map<String, Object>, CameraSession>() {
            @Override
            public Map<String, Object> apply(CameraSession session) throws Exception {
                return session.getMagnifyingLiveViewArea(COMMAND_TIMEOUT);
            }
        });

        Map<String, Object> area = new HashMap<>();
        try {
            // overallviewsize is "WxH", displayarearect is "X,Y,W,H".
            String[] size = ((String) response.get("overallviewsize")).split("x");
            String[] rect = ((String) response.get("displayarearect")).split(",");
            int x = Integer.parseInt(rect[0].trim());
            int y = Integer.parseInt(rect[1].trim());
            area.put(OLYCamera.MAGNIFYING_OVERALL_VIEW_SIZE_KEY,
                    new Size(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim())));
            area.put(OLYCamera.MAGNIFYING_DISPLAY_AREA_RECT_KEY,
                    new Rect(x, y, x + Integer.parseInt(rect[2].trim()), y + Integer.parseInt(rect[3].trim())));
        } catch (RuntimeException e) {
            throw error("The camera has returned a value that is broken or a value of the unexpected.");
        }
        return area;
    }

    public void downloadLastCapturedImage(final OLYCamera.DownloadImageCallback callback) {
        context.runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the event executor, so a failed check reaches onErrorOccurred
                    // instead of the caller.
                    checkCommandAvailable();

                    final OLYCameraCommandProgressListener listener = progressListener(callback::onProgress);
                    OLYCameraImage image = submit(new OLYCamera.ThrowingFunction<OLYCameraImage, CameraSession>() {
                        @Override
                        public OLYCameraImage apply(CameraSession session) throws Exception {
                            return session.downloadLastCapturedImage(DOWNLOAD_TIMEOUT, listener);
                        }
                    });
                    callback.onCompleted(image.getData(), image.getMetadata());
                } catch (Exception e) {
                    callback.onErrorOccurred(e);
                }
            }
        });
    }

    private static float scaleValue(OLYCamera.MagnifyingLiveViewScale scale) {
        // A null scale throws NullPointerException at the switch; only a constant outside these
        // four reaches the IllegalArgumentException.
        switch (scale) {
            case X5:
                return 5;
            case X7:
                return 7;
            case X10:
                return 10;
            case X14:
                return 14;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Every exception, an ExecutionException too, is wrapped as it is by error, without unwrapping
     * its cause.
     */
    private <T> T submit(OLYCamera.ThrowingFunction<T, CameraSession> function) throws OLYCameraKitException {
        try {
            return context.submitCommand(function);
        } catch (Exception cause) {
            throw error(cause);
        }
    }

    /**
     * The checks run in this order, so the first failing one decides the message; the last one
     * refuses these commands while a picture is being taken.
     */
    private void checkCommandAvailable() throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
        if (!context.isWifiConnection()) {
            throw error("The operation requires that the instance is connected to the camera over Wi-Fi.");
        }
        if (!context.isRecordingMode()) {
            throw error("The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");
        }
        if (context.isTakingPicture()) {
            throw error("The operation is allowed only when the camera is not performing the shooting.");
        }
    }

    /**
     * Each guard reads one flag and throws the matching error, leaving the flags unchanged.
     */
    private void checkNotDrivingZoomLens() throws OLYCameraKitException {
        if (drivingZoomLens) {
            throw error("The operation is allowed only when the zoom lens is not driving.");
        }
    }

    private void checkMagnifying() throws OLYCameraKitException {
        if (!magnifyingLiveImage) {
            throw error("The operation is allowed only when the live view is magnifying.");
        }
    }

    private void checkNotMagnifying() throws OLYCameraKitException {
        if (magnifyingLiveImage) {
            throw error("The operation is allowed only when the live view is not magnifying.");
        }
    }
}
