/*
 * Maps the generic camera-session interface onto the camera's CGI command set. Every public method
 * forwards its arguments, unchanged and in the same order, to one inherited command method. It
 * then returns that method's result or lets its CameraCommandException propagate. No session state
 * is kept here beyond what the superclass holds, so host, port and push-event registration all
 * live in the CGI layer. Paired operations such as live view, zoom, streaming and magnified live
 * view map each half to its own command, so starting and ending one are separate calls.
 */
package jp.co.sellerex.camerakit;

import android.content.Context;
import android.graphics.Point;

import java.util.Date;
import java.util.List;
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

    /**
     * Openness is whatever the inherited isOpening reports; the session keeps no flag of its own.
     */
    public boolean isOpened() {
        return isOpening();
    }

    /**
     * Host and command port are stored only in the CGI layer, so these getters and setters read
     * and write that state directly.
     */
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

    /**
     * The event port goes to startPushevent together with the timeout; unregisterEventPort calls
     * stopPushevent and needs no port.
     */
    public void registerEventPort(int port, double timeout) throws CameraCommandException {
        startPushevent(port, timeout);
    }

    public void unregisterEventPort(double timeout) throws CameraCommandException {
        stopPushevent(timeout);
    }

    @Override
    public String getConnectMode(double timeout) throws CameraCommandException {
        // Returns the connect mode string exactly as getConnectmode gives it; nothing is parsed
        // here.
        return getConnectmode(timeout);
    }

    @Override
    public void switchConnection(String path, double timeout) throws CameraCommandException {
        // The path string is forwarded to switchCommpath unchanged.
        switchCommpath(path, timeout);
    }

    @Override
    public void powerOff(double timeout) throws CameraCommandException {
        execPwoff(timeout);
    }

    @Override
    public Map<String, Object> inquireHardwareInformation(double timeout) throws CameraCommandException {
        // The hardware information map is the result of getCamindstate, passed back as is.
        return getCamindstate(timeout);
    }

    @Override
    public void changeTime(Date time, TimeZone timeZone, double timeout) throws CameraCommandException {
        // Date and time zone are both handed to setUtctimediff in a single command.
        setUtctimediff(time, timeZone, timeout);
    }

    @Override
    public void setGeolocation(boolean valid, String location, double timeout) throws CameraCommandException {
        // valid and location are forwarded as a pair to sendLocationinfo.
        sendLocationinfo(valid, location, timeout);
    }

    @Override
    public void executeRecordingModeCommand(double timeout) throws CameraCommandException {
        // Sends only the registerMyset command.
        registerMyset(timeout);
    }

    @Override
    public String changeToStandaloneMode(double timeout) throws CameraCommandException {
        // Each mode switch returns the string reply of its command; standalone, play, rec,
        // maintenance and playmaintenance each have a dedicated helper.
        return switchCammodeStandalone(timeout);
    }

    @Override
    public String changeToPlaybackMode(double timeout) throws CameraCommandException {
        return switchCammodePlay(timeout);
    }

    @Override
    public String changeToRecordingMode(SizeParameter liveViewSize, double timeout) throws CameraCommandException {
        // Recording mode is the only mode switch that takes a live view size, which goes to
        // switchCammodeRec.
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
        // Play-stream mode has no dedicated helper and goes through switchCammode with the literal
        // mode name playstream.
        return switchCammode("playstream", timeout);
    }

    @Override
    public void startLiveView(int port, double timeout) throws CameraCommandException {
        // Live view starts on the given port via execTakemiscStartliveview; stopLiveView sends the
        // matching stop command and takes no port.
        execTakemiscStartliveview(port, timeout);
    }

    @Override
    public void stopLiveView(double timeout) throws CameraCommandException {
        execTakemiscStopliveview(timeout);
    }

    @Override
    public String changeLiveViewSize(SizeParameter liveViewSize, double timeout) throws CameraCommandException {
        // The new size goes to execTakemiscChangelvqty, and that command's reply string is
        // returned.
        return execTakemiscChangelvqty(liveViewSize, timeout);
    }

    @Override
    public Map<String, Object> getPropertyDescription(String name, double timeout) throws CameraCommandException {
        // Single-property reads: the description comes back as a map and the value as a string.
        return getCampropDesc(name, timeout);
    }

    @Override
    public String getPropertyValue(String name, double timeout) throws CameraCommandException {
        return getCamprop(name, timeout);
    }

    @Override
    public Map<String, String> getPropertyValues(Set<String> names, double timeout) throws CameraCommandException {
        // The whole set of names goes to getCampropList in one command, which returns a
        // name-to-value map.
        return getCampropList(names, timeout);
    }

    @Override
    public void setPropertyValue(String name, String value, double timeout) throws CameraCommandException {
        setCamprop(name, value, timeout);
    }

    @Override
    public void setPropertyValues(Map<String, String> values, double timeout) throws CameraCommandException {
        // Several values are written with one setCampropList command rather than one setCamprop
        // per entry.
        setCampropList(values, timeout);
    }

    @Override
    public OLYCameraImage downloadOriginalImage(double timeout) throws CameraCommandException {
        // Uses the same command as downloadLastCapturedImage but passes a null progress listener.
        return execTakemiscGetlastjpg(timeout, null);
    }

    @Override
    public OLYCameraImage downloadRecviewImage(double timeout) throws CameraCommandException {
        return execTakemiscGetrecview(timeout);
    }

    @Override
    public void cancelTakingPicture(double timeout) throws CameraCommandException {
        // Sends the same execTakemotionNewStoptake command as stopTakingPicture, so the two do the
        // same thing here.
        execTakemotionNewStoptake(timeout);
    }

    @Override
    public void stopRecordingVideo(double timeout) throws CameraCommandException {
        // Ends recording begun by startRecordingVideo; the pair uses the newstartmovietake and
        // newstopmovietake commands.
        execTakemotionNewstopmovietake(timeout);
    }

    @Override
    public void stopDrivingZoomLens(double timeout) throws CameraCommandException {
        // One stop command serves both zoom drives, by direction and speed or to a focal length.
        execTakemiscNewctrlzoomStop(timeout);
    }

    @Override
    public void stopMagnifyingLiveView(double timeout) throws CameraCommandException {
        // Ends magnified live view begun by either startMagnifyingLiveView overload, via stopLv.
        stopLv(timeout);
    }

    @Override
    public void startStreaming(String audioProtocol, String videoProtocol, int audioPort, int videoPort, double timeout) throws CameraCommandException {
        // The movie stream methods map to readyMoviestream, startMoviestream, stopMoviestream and
        // exitMoviestream; protocols and ports pass through unchanged.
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

    // Recording supports

    @Override
    public String startDrivingZoomLens(String direction, String speed, double timeout) throws CameraCommandException {
        // The direction and speed strings are forwarded as given, and the reply string is
        // returned.
        return execTakemiscNewctrlzoomStart(direction, speed, timeout);
    }

    @Override
    public String startDrivingZoomLensToFocalLength(float focalLength, double timeout) throws CameraCommandException {
        // Driving to a focal length uses the separate command execTakemiscNewctrlzoomStartFix.
        return execTakemiscNewctrlzoomStartFix(focalLength, timeout);
    }

    @Override
    public Map<String, Object> getDigitalZoomScaleRange(double timeout) throws CameraCommandException {
        // The range map from execTakemiscNewdigizoomscope is returned without interpretation; the
        // int given to changeDigitalZoomScale is forwarded as its scope.
        return execTakemiscNewdigizoomscope(timeout);
    }

    @Override
    public String changeDigitalZoomScale(int scope, double timeout) throws CameraCommandException {
        return execTakemiscNewctrldigizoom(scope, timeout);
    }

    @Override
    public Map<String, Object> startMagnifyingLiveView(float scale, double timeout) throws CameraCommandException {
        // Without a point the command is startLvAssignInvalid; the overload with a Point uses
        // startLvAssignAvailable. Both return the command's map.
        return startLvAssignInvalid(scale, timeout);
    }

    @Override
    public Map<String, Object> startMagnifyingLiveView(float scale, Point point, double timeout) throws CameraCommandException {
        return startLvAssignAvailable(scale, point, timeout);
    }

    @Override
    public void changeMagnifyingLiveViewScale(float scale, double timeout) throws CameraCommandException {
        // Changing the scale, scrolling by direction and reading the area each map to one command
        // on the magnified view.
        changeLvscale(scale, timeout);
    }

    @Override
    public void scrollMagnifyingLiveView(String direction, double timeout) throws CameraCommandException {
        execLvscroll(direction, timeout);
    }

    @Override
    public Map<String, Object> getMagnifyingLiveViewArea(double timeout) throws CameraCommandException {
        return getLvlocation(timeout);
    }

    @Override
    public OLYCameraImage downloadLastCapturedImage(double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        // Forwards the caller's progress listener, which downloadOriginalImage replaces with null.
        return execTakemiscGetlastjpg(timeout, listener);
    }

    // Playback maintenance

    @Override
    public String protectContent(String path, double timeout) throws CameraCommandException {
        // Protect and unprotect share execProtect and differ only in the verb passed as the first
        // argument.
        return execProtect("protect", path, timeout);
    }

    @Override
    public String unprotectContent(String path, double timeout) throws CameraCommandException {
        return execProtect("unprotect", path, timeout);
    }

    @Override
    public String unprotectAllContents(double timeout) throws CameraCommandException {
        // Protection is cleared on all contents at once with releaseAllProtect.
        return releaseAllProtect(timeout);
    }

    @Override
    public String eraseContent(String path, double timeout) throws CameraCommandException {
        // A single erase takes a path; eraseAllContents and formatMedia take none, and all three
        // return the command reply.
        return execErase(path, timeout);
    }

    @Override
    public String eraseAllContents(double timeout) throws CameraCommandException {
        return execAllerase(timeout);
    }

    @Override
    public String formatMedia(double timeout) throws CameraCommandException {
        return execFormat(timeout);
    }

    @Override
    public void storeGpsLog(String gpsLog, boolean append, Date date, TimeZone timeZone, double timeout) throws CameraCommandException {
        // Storing a GPS log passes the log text, the append flag, and the date and time zone to
        // reqStoregpsinfo.
        reqStoregpsinfo(gpsLog, append, date, timeZone, timeout);
    }

    @Override
    public List<OLYCameraFileInfo> attachGpsTag(String gpsLog, double timeout) throws CameraCommandException {
        // Returns the file info list that reqAttachexifgps gives for the given log.
        return reqAttachexifgps(gpsLog, timeout);
    }

    // Playback streaming

    @Override
    public void startPlayingVideo(String path, String audioCodec, int audioSample, int audioChannel, String videoCodec, String videoQuality, double timeout) throws CameraCommandException {
        // All codec and quality settings go to startMoviestream in the order received.
        startMoviestream(path, audioCodec, audioSample, audioChannel, videoCodec, videoQuality, timeout);
    }

    // Recording trait

    @Override
    public void startTakingPicture(int limit, double timeout) throws CameraCommandException {
        // The limit is forwarded as is to execTakemotionNewstarttake.
        execTakemotionNewstarttake(limit, timeout);
    }

    @Override
    public void stopTakingPicture(double timeout) throws CameraCommandException {
        execTakemotionNewStoptake(timeout);
    }

    @Override
    public void startRecordingVideo(double timeout) throws CameraCommandException {
        execTakemotionNewstartmovietake(timeout);
    }

    @Override
    public void lockAutoFocus(double timeout) throws CameraCommandException {
        // Focus and exposure each have lock and unlock commands, plus commands to assign or
        // release a frame at a Point; all map one to one.
        execTakemotionNewexecaflock(timeout);
    }

    @Override
    public void unlockAutoFocus(double timeout) throws CameraCommandException {
        execTakemotionNewreleaseaflock(timeout);
    }

    @Override
    public void setAutoFocusPoint(Point point, double timeout) throws CameraCommandException {
        // The point is passed unchanged; no coordinate check happens here.
        execTakemotionNewassignafframe(point, timeout);
    }

    @Override
    public void clearAutoFocusPoint(double timeout) throws CameraCommandException {
        execTakemotionNewreleaseafframe(timeout);
    }

    @Override
    public void lockAutoExposure(double timeout) throws CameraCommandException {
        execTakemotionNewexecaelock(timeout);
    }

    @Override
    public void unlockAutoExposure(double timeout) throws CameraCommandException {
        execTakemotionNewreleaseaelock(timeout);
    }

    @Override
    public void setAutoExposurePoint(Point point, double timeout) throws CameraCommandException {
        execTakemotionNewassignaeframe(point, timeout);
    }

    @Override
    public void clearAutoExposurePoint(double timeout) throws CameraCommandException {
        execTakemotionNewreleaseaeframe(timeout);
    }

    // Playback

    @Override
    public List<OLYCameraFileInfo> getContentList(String directory, double timeout) throws CameraCommandException {
        // Lists the given directory's contents via getImglist.
        return getImglist(directory, timeout);
    }

    @Override
    public OLYCameraImage downloadContentThumbnail(String path, double timeout) throws CameraCommandException {
        // Thumbnail and screennail downloads differ only in the command used.
        return getThumbnail(path, timeout);
    }

    @Override
    public OLYCameraImage downloadContentScreennail(String path, double timeout) throws CameraCommandException {
        return getScreennail(path, timeout);
    }

    @Override
    public OLYCameraImage downloadContent(String path, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        // Downloads with getDcfFile, always passing true as its second argument along with the
        // caller's listener.
        return getDcfFile(path, true, timeout, listener);
    }

    @Override
    public OLYCameraImage downloadResizedImage(String path, float size, double timeout, OLYCameraCommandProgressListener listener) throws CameraCommandException {
        // The size goes as a float to getResizeimg together with the progress listener.
        return getResizeimg(path, size, timeout, listener);
    }

    @Override
    public int countNumberOfContents(double timeout) throws CameraCommandException {
        // Returns the count from getDcffilenum.
        return getDcffilenum(timeout);
    }

    @Override
    public Map<String, Object> inquireImageInformation(String path, double timeout) throws CameraCommandException {
        // Image and movie information come from getImageinfo and getMovfileinfo, and their maps
        // are returned.
        return getImageinfo(path, timeout);
    }

    @Override
    public Map<String, Object> inquireMovieInformation(String path, double timeout) throws CameraCommandException {
        return getMovfileinfo(path, timeout);
    }

    @Override
    public void developRawImage(String path, String editXml, boolean preview, double timeout) throws CameraCommandException {
        // The edit XML and preview flag go to editRaw; downloadRawEditPreview then fetches the
        // result with getRaweditprev.
        editRaw(path, editXml, preview, timeout);
    }

    @Override
    public OLYCameraImage downloadRawEditPreview(double timeout) throws CameraCommandException {
        return getRaweditprev(timeout);
    }

    @Override
    public void editVideo(String editXml, double timeout) throws CameraCommandException {
        // Video editing sends its edit XML with storeEditmovie; cancelVideoEditing maps to
        // cancelEditmovie.
        storeEditmovie(editXml, timeout);
    }

    @Override
    public void cancelVideoEditing(double timeout) throws CameraCommandException {
        cancelEditmovie(timeout);
    }

    @Override
    public Map<String, Object> getWriteBackLimits(double timeout) throws CameraCommandException {
        // Write-back limits come from getWritebacksize; countWritableImages passes dataSize to
        // getWriteenablenum.
        return getWritebacksize(timeout);
    }

    @Override
    public int countWritableImages(int dataSize, double timeout) throws CameraCommandException {
        return getWriteenablenum(dataSize, timeout);
    }

    @Override
    public void uploadImage(byte[] jpeg, Date createdAt, Date modifiedAt, double timeout) throws CameraCommandException {
        // The JPEG bytes and both dates go to postWriteback in one call.
        postWriteback(jpeg, createdAt, modifiedAt, timeout);
    }

    // Maintenance

    @Override
    public String resetWifiPassword(double timeout) throws CameraCommandException {
        // Password reset and change return the reply strings of resetPwd and modifyPwd.
        return resetPwd(timeout);
    }

    @Override
    public String changeWifiPassword(double timeout) throws CameraCommandException {
        return modifyPwd(timeout);
    }

    @Override
    public void resetLevelGauge(String mode, double timeout) throws CameraCommandException {
        // The mode string goes to reqCalibration unchanged.
        reqCalibration(mode, timeout);
    }

    @Override
    public String performPixelMapping(double timeout) throws CameraCommandException {
        // Pixel mapping and factory reset map to execPixelmapping and execReset.
        return execPixelmapping(timeout);
    }

    @Override
    public void restoreFactorySettings(double timeout) throws CameraCommandException {
        execReset(timeout);
    }

    @Override
    public Map<String, Object> inquireFirmwareInformation(double timeout) throws CameraCommandException {
        // Firmware version information is the map returned by fwupGetversions.
        return fwupGetversions(timeout);
    }

    @Override
    public String changeToFirmwareUpdateMode(double timeout) throws CameraCommandException {
        // Firmware transfer is split into a size and chunks at offsets; these methods add no order
        // or bounds checks between the calls.
        return fwupUpdatemode(timeout);
    }

    @Override
    public void sendFirmwareSize(int size, double timeout) throws CameraCommandException {
        fwupSendinfo(size, timeout);
    }

    @Override
    public void sendFirmwareSplit(int offset, byte[] data, double timeout) throws CameraCommandException {
        fwupSendsplit(offset, data, timeout);
    }

    @Override
    public void checkFirmware(double timeout) throws CameraCommandException {
        // Check, status and update map to fwupCheck, fwupGetfirmstatus and fwupUpdate.
        fwupCheck(timeout);
    }

    @Override
    public String getFirmwareStatus(double timeout) throws CameraCommandException {
        return fwupGetfirmstatus(timeout);
    }

    @Override
    public void updateFirmware(double timeout) throws CameraCommandException {
        fwupUpdate(timeout);
    }

}
