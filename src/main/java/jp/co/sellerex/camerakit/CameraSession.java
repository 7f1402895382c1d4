/*
 * Declares the command set shared by every camera transport, so the traits work against one
 * session type whatever the link. Each call carries its own timeout and reports failure as
 * CameraCommandException. The traits reach a session only through a context's submitCommand,
 * passing a lambda that may chain several calls, as the firmware update does with update mode then
 * size. Many results are the camera's raw answer: a status string that callers compare with "ok",
 * or a map of response fields.
 */
package jp.co.sellerex.camerakit;

import android.graphics.Point;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * A command session with the camera, over Wi-Fi ({@link WifiConnection}) or Bluetooth LE
 * ({@link BluetoothLeSession}). Every timeout is in seconds.
 */
interface CameraSession {

    boolean close();

    String getConnectMode(double timeout) throws CameraCommandException;

    void switchConnection(String path, double timeout) throws CameraCommandException;

    void powerOff(double timeout) throws CameraCommandException;

    Map<String, Object> getState(double timeout) throws CameraCommandException;

    Map<String, Object> inquireHardwareInformation(double timeout) throws CameraCommandException;

    void changeTime(Date time, TimeZone timeZone, double timeout) throws CameraCommandException;

    void setGeolocation(boolean valid, String location, double timeout) throws CameraCommandException;

    void executeRecordingModeCommand(double timeout) throws CameraCommandException;

    // Run modes

    String changeToStandaloneMode(double timeout) throws CameraCommandException;

    String changeToPlaybackMode(double timeout) throws CameraCommandException;

    /**
     * The only mode change that takes a live view size, so the size is fixed as recording mode is
     * entered.
     */
    String changeToRecordingMode(SizeParameter liveViewSize, double timeout) throws CameraCommandException;

    String changeToMaintenanceMode(double timeout) throws CameraCommandException;

    String changeToPlayMaintenanceMode(double timeout) throws CameraCommandException;

    String changeToPlayStreamMode(double timeout) throws CameraCommandException;

    // Live view

    void startLiveView(int port, double timeout) throws CameraCommandException;

    void stopLiveView(double timeout) throws CameraCommandException;

    String changeLiveViewSize(SizeParameter liveViewSize, double timeout) throws CameraCommandException;

    // Properties

    Map<String, Object> getPropertyDescription(String name, double timeout) throws CameraCommandException;

    String getPropertyValue(String name, double timeout) throws CameraCommandException;

    /**
     * Batch form of getPropertyValue: one call for a set of names, answering a map from name to
     * value.
     */
    Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraCommandException;

    void setPropertyValue(String name, String value, double timeout) throws CameraCommandException;

    /**
     * Batch form of setPropertyValue: the map holds name to value pairs to apply in one call.
     */
    void setPropertyValues(Map<String, String> values, double timeout) throws CameraCommandException;

    // Recording

    OLYCameraImage downloadOriginalImage(double timeout) throws CameraCommandException;

    OLYCameraImage downloadRecviewImage(double timeout) throws CameraCommandException;

    void cancelTakingPicture(double timeout) throws CameraCommandException;

    void stopRecordingVideo(double timeout) throws CameraCommandException;

    void stopDrivingZoomLens(double timeout) throws CameraCommandException;

    void stopMagnifyingLiveView(double timeout) throws CameraCommandException;

    // Movie streaming

    void startStreaming(String audioProtocol, String videoProtocol, int audioPort, int videoPort, double timeout) throws CameraCommandException;

    void stopPlayingVideo(double timeout) throws CameraCommandException;

    void stopStreaming(double timeout) throws CameraCommandException;

    // Recording supports

    String startDrivingZoomLens(String direction, String speed, double timeout) throws CameraCommandException;

    String startDrivingZoomLensToFocalLength(float focalLength, double timeout) throws CameraCommandException;

    Map<String, Object> getDigitalZoomScaleRange(double timeout) throws CameraCommandException;

    String changeDigitalZoomScale(int scope, double timeout) throws CameraCommandException;

    Map<String, Object> startMagnifyingLiveView(float scale, double timeout) throws CameraCommandException;

    /**
     * Same as the other overload, with a Point added for where to magnify.
     */
    Map<String, Object> startMagnifyingLiveView(float scale, Point point, double timeout) throws CameraCommandException;

    void changeMagnifyingLiveViewScale(float scale, double timeout) throws CameraCommandException;

    void scrollMagnifyingLiveView(String direction, double timeout) throws CameraCommandException;

    Map<String, Object> getMagnifyingLiveViewArea(double timeout) throws CameraCommandException;

    /**
     * Unlike the other downloads in the recording group, it reports progress through the listener
     * while the image arrives.
     */
    OLYCameraImage downloadLastCapturedImage(double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException;

    // Playback maintenance

    String protectContent(String path, double timeout) throws CameraCommandException;

    String unprotectContent(String path, double timeout) throws CameraCommandException;

    /**
     * The playback maintenance trait treats an "ok" answer to the all-contents forms and
     * formatMedia as acceptance, then waits for the matching end event, EndUnprotectingAllData,
     * EndErasingAllDataFromCard or EndFormatingCard, with progress events in between.
     */
    String unprotectAllContents(double timeout) throws CameraCommandException;

    String eraseContent(String path, double timeout) throws CameraCommandException;

    String eraseAllContents(double timeout) throws CameraCommandException;

    String formatMedia(double timeout) throws CameraCommandException;

    /**
     * gpsLog is CR LF terminated NMEA text as the trait builds it; append chooses adding to that
     * day's log over replacing it, and the trait passes the device's default zone as timeZone.
     */
    void storeGpsLog(String gpsLog, boolean append, Date date, TimeZone timeZone, double timeout) throws CameraCommandException;

    /**
     * The returned files are the ones the camera tagged, handed unchanged to
     * DcfGpsCallback.onCompleted.
     */
    List<OLYCameraFileInfo> attachGpsTag(String gpsLog, double timeout) throws CameraCommandException;

    // Playback streaming

    void startPlayingVideo(String path, String audioCodec, int audioSample, int audioChannel, String videoCodec, String videoQuality, double timeout) throws CameraCommandException;

    // Recording trait

    void startTakingPicture(int limit, double timeout) throws CameraCommandException;

    void stopTakingPicture(double timeout) throws CameraCommandException;

    void startRecordingVideo(double timeout) throws CameraCommandException;

    void lockAutoFocus(double timeout) throws CameraCommandException;

    void unlockAutoFocus(double timeout) throws CameraCommandException;

    void setAutoFocusPoint(Point point, double timeout) throws CameraCommandException;

    void clearAutoFocusPoint(double timeout) throws CameraCommandException;

    void lockAutoExposure(double timeout) throws CameraCommandException;

    void unlockAutoExposure(double timeout) throws CameraCommandException;

    void setAutoExposurePoint(Point point, double timeout) throws CameraCommandException;

    void clearAutoExposurePoint(double timeout) throws CameraCommandException;

    // Playback

    List<OLYCameraFileInfo> getContentList(String directory, double timeout) throws CameraCommandException;

    OLYCameraImage downloadContentThumbnail(String path, double timeout) throws CameraCommandException;

    OLYCameraImage downloadContentScreennail(String path, double timeout) throws CameraCommandException;

    /**
     * Both whole-file downloads report progress to the listener; the resized form also takes a
     * target size as a float.
     */
    OLYCameraImage downloadContent(String path, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException;

    OLYCameraImage downloadResizedImage(String path, float size, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException;

    int countNumberOfContents(double timeout) throws CameraCommandException;

    Map<String, Object> inquireImageInformation(String path, double timeout) throws CameraCommandException;

    Map<String, Object> inquireMovieInformation(String path, double timeout) throws CameraCommandException;

    void developRawImage(String path, String editXml, boolean preview, double timeout) throws CameraCommandException;

    OLYCameraImage downloadRawEditPreview(double timeout) throws CameraCommandException;

    void editVideo(String editXml, double timeout) throws CameraCommandException;

    void cancelVideoEditing(double timeout) throws CameraCommandException;

    Map<String, Object> getWriteBackLimits(double timeout) throws CameraCommandException;

    int countWritableImages(int dataSize, double timeout) throws CameraCommandException;

    /**
     * Takes the JPEG bytes together with both the created and modified times for the file.
     */
    void uploadImage(byte[] jpeg, Date createdAt, Date modifiedAt, double timeout) throws CameraCommandException;

    // Maintenance

    String resetWifiPassword(double timeout) throws CameraCommandException;

    /**
     * The maintenance trait calls this when a random new password is wanted and resetWifiPassword
     * otherwise, returning the answer unchanged.
     */
    String changeWifiPassword(double timeout) throws CameraCommandException;

    /**
     * mode is "calibration" or "reset", as OLYCameraMaintenanceTrait maps its boolean flag.
     */
    void resetLevelGauge(String mode, double timeout) throws CameraCommandException;

    /**
     * The maintenance trait requires the answer "ok" (case ignored) and then waits for
     * EndPixelMapping, so this return does not mean the job is finished.
     */
    String performPixelMapping(double timeout) throws CameraCommandException;

    /**
     * The maintenance trait treats a SocketTimeoutException anywhere in the failure's cause chain
     * as success.
     */
    void restoreFactorySettings(double timeout) throws CameraCommandException;

    Map<String, Object> inquireFirmwareInformation(double timeout) throws CameraCommandException;

    /**
     * The maintenance trait uses the firmware calls in this order: this, sendFirmwareSize,
     * sendFirmwareSplit per 64 KiB split, checkFirmware, getFirmwareStatus, then updateFirmware.
     */
    String changeToFirmwareUpdateMode(double timeout) throws CameraCommandException;

    void sendFirmwareSize(int size, double timeout) throws CameraCommandException;

    /**
     * offset is the byte position of data within the whole image; the trait sends splits in
     * ascending order, for example offsets 0, 65536, 131072.
     */
    void sendFirmwareSplit(int offset, byte[] data, double timeout) throws CameraCommandException;

    void checkFirmware(double timeout) throws CameraCommandException;

    /**
     * The update goes ahead only when this answers "2" right after checkFirmware.
     */
    String getFirmwareStatus(double timeout) throws CameraCommandException;

    void updateFirmware(double timeout) throws CameraCommandException;

}
