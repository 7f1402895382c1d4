package jp.co.sellerex.camerakit;

import java.util.Date;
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

    Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraCommandException;

    void setPropertyValue(String name, String value, double timeout) throws CameraCommandException;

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

}
