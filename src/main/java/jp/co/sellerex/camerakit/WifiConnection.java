package jp.co.sellerex.camerakit;

import android.content.Context;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * The command session over Wi-Fi: each method is one CGI command of {@link OLYCameraCgiCommand}.
 */
class WifiConnection extends OLYCameraCgiCommand implements CameraSession {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isOpened() {
        return isOpening();
    }

    public String getHost() {
        return getCgiHost();
    }

    public void setHost(String host) {
        setCgiHost(host);
    }

    public int getCommandPort() {
        return getCgiPort();
    }

    public void setCommandPort(int port) {
        setCgiPort(port);
    }

    public void registerEventPort(int port, double timeout) throws CameraCommandException {
        startPushevent(port, timeout);
    }

    public void unregisterEventPort(double timeout) throws CameraCommandException {
        stopPushevent(timeout);
    }

    @Override
    public String getConnectMode(double timeout) throws CameraCommandException {
        return getConnectmode(timeout);
    }

    @Override
    public void switchConnection(String path, double timeout) throws CameraCommandException {
        switchCommpath(path, timeout);
    }

    @Override
    public void powerOff(double timeout) throws CameraCommandException {
        execPwoff(timeout);
    }

    @Override
    public Map<String, Object> inquireHardwareInformation(double timeout) throws CameraCommandException {
        return getCamindstate(timeout);
    }

    @Override
    public void changeTime(Date time, TimeZone timeZone, double timeout) throws CameraCommandException {
        setUtctimediff(time, timeZone, timeout);
    }

    @Override
    public void setGeolocation(boolean valid, String location, double timeout) throws CameraCommandException {
        sendLocationinfo(valid, location, timeout);
    }

    @Override
    public void executeRecordingModeCommand(double timeout) throws CameraCommandException {
        registerMyset(timeout);
    }

    @Override
    public String changeToStandaloneMode(double timeout) throws CameraCommandException {
        return switchCammodeStandalone(timeout);
    }

    @Override
    public String changeToPlaybackMode(double timeout) throws CameraCommandException {
        return switchCammodePlay(timeout);
    }

    @Override
    public String changeToRecordingMode(SizeParameter liveViewSize, double timeout) throws CameraCommandException {
        return switchCammodeRec(liveViewSize, timeout);
    }

    @Override
    public String changeToMaintenanceMode(double timeout) throws CameraCommandException {
        return switchCammodeMaintenance(timeout);
    }

    @Override
    public String changeToPlayMaintenanceMode(double timeout) throws CameraCommandException {
        return switchCammodePlaymaintenance(timeout);
    }

    @Override
    public String changeToPlayStreamMode(double timeout) throws CameraCommandException {
        return switchCammode("playstream", timeout);
    }

    @Override
    public void startLiveView(int port, double timeout) throws CameraCommandException {
        execTakemiscStartliveview(port, timeout);
    }

    @Override
    public void stopLiveView(double timeout) throws CameraCommandException {
        execTakemiscStopliveview(timeout);
    }

    @Override
    public String changeLiveViewSize(SizeParameter liveViewSize, double timeout) throws CameraCommandException {
        return execTakemiscChangelvqty(liveViewSize, timeout);
    }

    @Override
    public Map<String, Object> getPropertyDescription(String name, double timeout) throws CameraCommandException {
        return getCampropDesc(name, timeout);
    }

    @Override
    public String getPropertyValue(String name, double timeout) throws CameraCommandException {
        return getCamprop(name, timeout);
    }

    @Override
    public Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraCommandException {
        return getCampropList(names, timeout);
    }

    @Override
    public void setPropertyValue(String name, String value, double timeout) throws CameraCommandException {
        setCamprop(name, value, timeout);
    }

    @Override
    public void setPropertyValues(Map<String, String> values, double timeout) throws CameraCommandException {
        setCampropList(values, timeout);
    }

    @Override
    public OLYCameraImage downloadOriginalImage(double timeout) throws CameraCommandException {
        return execTakemiscGetlastjpg(timeout, null);
    }

    @Override
    public OLYCameraImage downloadRecviewImage(double timeout) throws CameraCommandException {
        return execTakemiscGetrecview(timeout);
    }

    @Override
    public void cancelTakingPicture(double timeout) throws CameraCommandException {
        execTakemotionNewStoptake(timeout);
    }

    @Override
    public void stopRecordingVideo(double timeout) throws CameraCommandException {
        execTakemotionNewstopmovietake(timeout);
    }

    @Override
    public void stopDrivingZoomLens(double timeout) throws CameraCommandException {
        execTakemiscNewctrlzoomStop(timeout);
    }

    @Override
    public void stopMagnifyingLiveView(double timeout) throws CameraCommandException {
        stopLv(timeout);
    }

    @Override
    public void startStreaming(String audioProtocol, String videoProtocol, int audioPort, int videoPort, double timeout) throws CameraCommandException {
        readyMoviestream(audioProtocol, videoProtocol, audioPort, videoPort, timeout);
    }

    @Override
    public void stopPlayingVideo(double timeout) throws CameraCommandException {
        stopMoviestream(timeout);
    }

    @Override
    public void stopStreaming(double timeout) throws CameraCommandException {
        exitMoviestream(timeout);
    }

}
