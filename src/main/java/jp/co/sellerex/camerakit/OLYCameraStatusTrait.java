package jp.co.sellerex.camerakit;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.camerakit.rtpheader.*;

/**
 * Keeps the last known camera status from two sources, RTP header extensions and get-state command
 * results. It notifies the adapter only when a value actually changes, so listeners never see
 * repeated values.
 */
public class OLYCameraStatusTrait {

    private String mediaMountStatus;
    private String lensMountStatus;
    private boolean highTemperatureWarning;

    private int actualFocalLength;
    private int minimumFocalLength;
    private int maximumFocalLength;

    private boolean mediaBusy;
    private boolean mediaError;
    private long remainingMediaCapacity;
    private int remainingImageCapacity;
    private double remainingVideoCapacity;

    private OLYCamera.StatusTraitContext adapter;

    private String actualApertureValue;
    private double currentApertureValue;
    private double minimumApertureValue;
    private double maximumApertureValue;

    private String actualShutterSpeed;
    private double currentShutterSpeed;
    private double minimumShutterSpeed;
    private double maximumShutterSpeed;

    private String actualExposureCompensation;
    private double currentExposureCompensation;
    private double minimumExposureCompensation;
    private double maximumExposureCompensation;

    private String actualIsoSensitivity;
    private double currentIsoSensitivity;
    private boolean actualIsoSensitivityWarning;

    private boolean exposureWarning;
    private boolean exposureMeteringWarning;

    private int liveImageOrientation;

    private Map<String,Object> levelGauge;
    private Map<String, RectF> detectedHumanFaces;

    /**
     * The adapter is required because every notification goes through it; null throws
     * NullPointerException.
     */
    protected OLYCameraStatusTrait(OLYCamera.StatusTraitContext adapter) {
        this();
        if( adapter == null ) {
            throw new NullPointerException();
        }
        else if( !(adapter instanceof OLYCamera.StatusTraitContext) ) {
            throw new IllegalAccessError();
        }
        this.adapter = adapter;
    }

    public String getMediaMountStatus() {
        return mediaMountStatus;
    }

    public String getLensMountStatus() {
        return lensMountStatus;
    }

    public boolean isHighTemperatureWarning() {
        return highTemperatureWarning;
    }

    public float getActualFocalLength() {
        return actualFocalLength;
    }

    public float getMinimumFocalLength() {
        return minimumFocalLength;
    }

    public float getMaximumFocalLength() {
        return maximumFocalLength;
    }

    public boolean isMediaBusy() {
        return mediaBusy;
    }

    public boolean isMediaError() {
        return mediaError;
    }

    public long getRemainingMediaCapacity() {
        return remainingMediaCapacity;
    }

    public int getRemainingImageCapacity() {
        return remainingImageCapacity;
    }

    public double getRemainingVideoCapacity() {
        return remainingVideoCapacity;
    }

    public String getActualApertureValue() {
        return actualApertureValue;
    }

    public double getCurrentApertureValue() {
        return currentApertureValue;
    }

    public double getMinimumApertureValue() {
        return minimumApertureValue;
    }

    public double getMaximumApertureValue() {
        return maximumApertureValue;
    }

    public String getActualShutterSpeed() {
        return actualShutterSpeed;
    }

    public double getCurrentShutterSpeed() {
        return currentShutterSpeed;
    }

    public double getMinimumShutterSpeed() {
        return minimumShutterSpeed;
    }

    public double getMaximumShutterSpeed() {
        return maximumShutterSpeed;
    }

    public String getActualExposureCompensation() {
        return actualExposureCompensation;
    }

    public double getCurrentExposureCompensation() {
        return currentExposureCompensation;
    }

    public double getMinimumExposureCompensation() {
        return minimumExposureCompensation;
    }

    public double getMaximumExposureCompensation() {
        return maximumExposureCompensation;
    }

    public String getActualIsoSensitivity() {
        return actualIsoSensitivity;
    }

    public double getCurrentIsoSensitivity() {
        return currentIsoSensitivity;
    }

    public boolean isActualIsoSensitivityWarning() {
        return actualIsoSensitivityWarning;
    }

    public boolean isExposureWarning() {
        return exposureWarning;
    }

    public boolean isExposureMeteringWarning() {
        return exposureMeteringWarning;
    }

    public int getLiveImageOrientation() {
        return liveImageOrientation;
    }

    public Map<String,Object> getLevelGauge() {
        return levelGauge;
    }

    public Map<String,RectF> getDetectedHumanFaces() {
        return detectedHumanFaces;
    }

    private OLYCameraStatusTrait() {
        clearCameraStatus();
    }

    /**
     * Resets the card, lens and focal-length fields and then the recording fields. No change
     * notifications are sent.
     */
    public void clearCameraStatus() {
        highTemperatureWarning = false;
        mediaMountStatus = null;
        lensMountStatus = null;
        mediaBusy = false;
        mediaError = false;
        remainingMediaCapacity = 0;
        remainingImageCapacity = 0;
        remainingVideoCapacity = 0;
        actualFocalLength = 0;
        maximumFocalLength = 0;
        minimumFocalLength = 0;
        clearCameraStatusForRecording();
    }

    /**
     * Unknown doubles become NaN, unknown strings null and orientation -1, so the update methods
     * treat the first real value as a change.
     */
    public void clearCameraStatusForRecording() {
        actualApertureValue = null;
        currentApertureValue = Double.NaN;
        minimumApertureValue = Double.NaN;
        maximumApertureValue = Double.NaN;
        actualShutterSpeed = null;
        currentShutterSpeed = Double.NaN;
        minimumShutterSpeed = Double.NaN;
        maximumShutterSpeed = Double.NaN;
        actualExposureCompensation = null;
        currentExposureCompensation = Double.NaN;
        minimumExposureCompensation = Double.NaN;
        maximumExposureCompensation = Double.NaN;
        actualIsoSensitivity = null;
        currentIsoSensitivity = Double.NaN;
        actualIsoSensitivityWarning = false;
        exposureWarning = false;
        exposureMeteringWarning = false;
        liveImageOrientation = -1;
    }

    /**
     * Applies whichever extensions are present; a missing key leaves its fields unchanged, except
     * for faces. Range changes go to notifyCameraPropertyChanged as SHUTTER, APERTURE or EXPREV,
     * and current values go to notifyCameraStatusChanged.
     */
    @SuppressLint("DefaultLocale")
    public void updateWithRtpHeaderExtensions(Map<String,OLYCameraRtpHeaderExtension> extensions) {

        abstract class ChangeNotifier {
            abstract void onChanged(String propertyName);
        }

        ChangeNotifier updateValueListNotifier = new ChangeNotifier() {
            @Override
            void onChanged(String propertyName) {
                adapter.notifyCameraPropertyChanged(propertyName);
            }
        };

        ChangeNotifier updateStatusNotifier = new ChangeNotifier() {
            @Override
            void onChanged(String statusName) {
                adapter.notifyCameraStatusChanged(statusName);
            }
        };

        // Each extension is looked up by a fixed key and cast to its expected type; a value of
        // another type under that key throws ClassCastException.
        OLYCameraRtpHeaderMntmediainfoExtension mntMediainfo = (OLYCameraRtpHeaderMntmediainfoExtension)extensions.get("mntmediainfo");
        if( mntMediainfo != null ) {
            if (mediaBusy != mntMediainfo.isMediaBusy()) {
                mediaBusy = mntMediainfo.isMediaBusy();
                updateStatusNotifier.onChanged("MediaBusy");
            }

            if (mediaError != mntMediainfo.isMediaError()) {
                mediaError = mntMediainfo.isMediaError();
                updateStatusNotifier.onChanged("MediaError");
            }
        }

        OLYCameraRtpHeaderRotationExtension rotation = (OLYCameraRtpHeaderRotationExtension)extensions.get("rotation");
        if( rotation != null ) {
            if( liveImageOrientation != rotation.imageOrientation() ) {
                liveImageOrientation = rotation.imageOrientation();
                updateStatusNotifier.onChanged("LiveImageOrientation");
            }
        }

        OLYCameraRtpHeaderMaxtakenumExtension maxtakenum = (OLYCameraRtpHeaderMaxtakenumExtension)extensions.get("maxtakenum");
        if( maxtakenum != null ) {
            int remainingRecordableImages = (int)maxtakenum.remainingRecordableImages();
            // The recordable-image count is forced to zero unless the card status from the last
            // get-state result is exactly "normal". Before any get-state result has arrived, this
            // count is always zero.
            if( mediaMountStatus == null || !mediaMountStatus.equals("normal") ) {
                remainingRecordableImages = 0;
            }

            if( remainingImageCapacity != remainingRecordableImages ) {
                remainingImageCapacity = remainingRecordableImages;
                updateStatusNotifier.onChanged("RemainingImageCapacity");
            }
        }

        OLYCameraRtpHeaderShutspeedvalueExtension shutterspeedvalue = (OLYCameraRtpHeaderShutspeedvalueExtension)extensions.get("shutspeedvalue");
        if( shutterspeedvalue != null ) {
            boolean updateList = false;
            double sv;

            if (shutterspeedvalue.currentShutterSpeedIsHidden()) {
                sv = Double.NaN;
            } else {
                sv = (double)shutterspeedvalue.minimumShutterSpeedNumerator() / (double)shutterspeedvalue.minimumShutterSpeedDenominator();
            }

            // NaN never equals anything, so != alone would report a change on every packet while
            // the value stays unknown. The second clause suppresses the notification when both the
            // old and new values are NaN. Every double comparison below uses the same guard.
            if (minimumShutterSpeed != sv && (!Double.isNaN(minimumShutterSpeed) || !Double.isNaN(sv))) {
                minimumShutterSpeed = sv;
                updateList = true;
            }

            if (shutterspeedvalue.currentShutterSpeedIsHidden()) {
                sv = Double.NaN;
            } else {
                sv = (double)shutterspeedvalue.maximumShutterSpeedNumerator() / (double)shutterspeedvalue.maximumShutterSpeedDenominator();
            }
            if (maximumShutterSpeed != sv && (!Double.isNaN(maximumShutterSpeed) || !Double.isNaN(sv))) {
                maximumShutterSpeed = sv;
                updateList = true;
            }

            if (updateList) {
                updateValueListNotifier.onChanged("SHUTTER");
            }

            double currentSV;
            String actualSV;

            if (!shutterspeedvalue.currentShutterSpeedIsHidden()) {
                if( shutterspeedvalue.shutterSpeedMode() == OLYCameraRtpHeaderShutspeedvalueExtension.ShutterSpeedMode.Normal ) {
                    currentSV = (double)shutterspeedvalue.currentShutterSpeedNumerator() / (double)shutterspeedvalue.currentShutterSpeedDenominator();
                    // Speeds under one second are shown as their reciprocal. For example, 1/250
                    // gives 0.004 and the text "250", and 10/25 gives 0.4, then 2.5 and "2.5".
                    if( currentSV < 1.0 ) {
                        currentSV = (1 / currentSV);
                        // The int cast test detects a whole number, which is printed without a
                        // decimal.
                        if( ((int)currentSV) == currentSV ) {
                            actualSV = String.format(Locale.US, "%1.0f", currentSV);
                        }
                        else {
                            actualSV = String.format(Locale.US, "%1.1f", currentSV);
                        }
                    }
                    else {
                        // Speeds of a second or more keep their value and get a trailing double
                        // quote. For example, 2/1 gives 2" and 13/10 gives 1.3".
                        if( ((int)currentSV) == currentSV ) {
                            actualSV = String.format(Locale.US, "%1.0f\"", currentSV);
                        }
                        else {
                            actualSV = String.format(Locale.US, "%1.1f\"", currentSV);
                        }
                    }
                } else { // Display as 0.0
                    // Any speed type other than Normal is reported as zero, not as unknown, so it
                    // still counts as a valid reading.
                    currentSV = Double.valueOf(0);
                    actualSV = "0.0";
                }
                // Every display string is wrapped as <NAME/value>, for example "<SHUTTER/250>".
                actualSV = String.format("<%s/%s>", "SHUTTER", actualSV);

            } else {
                currentSV = Double.NaN;
                actualSV = null;
            }

            // The display string is replaced only when the numeric value changes, so
            // actualShutterSpeed always matches currentShutterSpeed.
            if( (currentShutterSpeed != currentSV) &&
                    (!Double.isNaN(currentShutterSpeed) || !Double.isNaN(currentSV)) )
            {
                currentShutterSpeed = currentSV;
                actualShutterSpeed = actualSV;
                updateStatusNotifier.onChanged("ActualShutterSpeed");
            }
        }

        OLYCameraRtpHeaderFocalvalueExtension focalvalue = (OLYCameraRtpHeaderFocalvalueExtension)extensions.get("focalvalue");
        if( focalvalue != null )
        {
            boolean fupdateList = false;
            double av = Double.NaN;

            if( focalvalue.currentFNumberIsHidden() ) {
                av = Double.NaN;
            } else {
                av = focalvalue.minimumFNumber();
            }
            if (minimumApertureValue != av && (!Double.isNaN(minimumApertureValue) || !Double.isNaN(av))) {
                minimumApertureValue = av;
                fupdateList = true;
            }

            if( focalvalue.currentFNumberIsHidden() ) {
                av = Double.NaN;
            } else {
                av = focalvalue.maximumFNumber();
            }
            if (maximumApertureValue != av && (!Double.isNaN(maximumApertureValue) || !Double.isNaN(av))) {
                maximumApertureValue = av;
                fupdateList = true;
            }

            if (fupdateList) {
                updateValueListNotifier.onChanged("APERTURE");
            }

            double ca;
            String aa;

            if (!focalvalue.currentFNumberIsHidden()) {
                ca = focalvalue.currentFNumber();
                // Apertures below ten get one decimal and larger ones get none. For example, 5.6
                // gives "5.6" and 11.0 gives "11", with a dot whatever the default locale, as in the
                // value lists.
                if( focalvalue.currentFNumber() < 10.0f) {
                    aa = String.format(Locale.US, "%1.1f", ca);
                } else {
                    aa = String.format(Locale.US, "%1.0f", ca);
                }
                aa = String.format("<%s/%s>", "APERTURE", aa);
            } else {
                ca = Double.NaN;
                aa = null;
            }

            if( (currentApertureValue != ca) &&
                    (!Double.isNaN(currentApertureValue) || !Double.isNaN(ca)) )
            {
                currentApertureValue = ca;
                actualApertureValue = aa;
                updateStatusNotifier.onChanged("ActualApertureValue");
            }
        }

        OLYCameraRtpHeaderExpcompExtension expcomp = (OLYCameraRtpHeaderExpcompExtension)extensions.get("expcomp");
        if( expcomp != null )
        {
            boolean updateList = false;
            double ev = Double.NaN;

            if (expcomp.currentExposureCompensationIsHidden()) {
                ev = Double.NaN;
            } else {
                ev = expcomp.minimumExposureCompensation();
            }
            if (minimumExposureCompensation != ev && (!Double.isNaN(minimumExposureCompensation) || !Double.isNaN(ev))) {
                minimumExposureCompensation = ev;
                updateList = true;
            }

            if (expcomp.currentExposureCompensationIsHidden()) {
                ev = Double.NaN;
            } else {
                ev = expcomp.maximumExposureCompensation();
            }
            if (maximumExposureCompensation != ev && (!Double.isNaN(maximumExposureCompensation) || !Double.isNaN(ev))) {
                maximumExposureCompensation = ev;
                updateList = true;
            }

            if (updateList) {
                updateValueListNotifier.onChanged("EXPREV");
            }

            double ce;
            String ae;

            if (!expcomp.currentExposureCompensationIsHidden()) {
                ce = expcomp.currentExposureCompensation();
                // %+ forces a sign, so -0.7 gives "-0.7" and 1.0 gives "+1.0". Zero is written
                // "0.0" without a sign.
                if( ce != 0.0 ) {
                    ae = String.format(Locale.US, "%+1.1f", ce);
                } else {
                    ae = "0.0";
                }
                ae = String.format("<%s/%s>", "EXPREV", ae);
            } else {
                ce = Double.NaN;
                ae = null;
            }

            if( (currentExposureCompensation != ce) &&
                    (!Double.isNaN(currentExposureCompensation) || !Double.isNaN(ce)) )
            {
                currentExposureCompensation = ce;
                actualExposureCompensation = ae;
                updateStatusNotifier.onChanged("ActualExposureCompensation");
            }
        }

        OLYCameraRtpHeaderIsospeedvalueExtension isospeedvalue = (OLYCameraRtpHeaderIsospeedvalueExtension)extensions.get("isospeedvalue");
        if( isospeedvalue != null )
        {
            // The warning flag is only touched when the camera marks it valid; otherwise the
            // previous state is kept.
            if (isospeedvalue.isAutoIsoSpeed()) {
                boolean iswarn = isospeedvalue.isAutoIsoSpeedWarning();
                if (actualIsoSensitivityWarning != iswarn) {
                    actualIsoSensitivityWarning = iswarn;
                    updateStatusNotifier.onChanged("ActualIsoSensitivityWarning");
                }
            }

            double is;
            String ai;

            if (!isospeedvalue.currentIsoSpeedIsHidden()) {
                is = isospeedvalue.currentIsoSpeed();
                // A low setting is shown as "Low", but currentIsoSensitivity still holds the
                // numeric value from the header.
                if (isospeedvalue.isCurrentIsoSpeedIsLow()) {
                    ai = "Low";
                } else {
                    ai = String.format(Locale.US, "%1.0f", is);
                }
                ai = String.format("<%s/%s>", "ISO", ai);
            } else {
                is = Double.NaN;
                ai = null;
            }
            if ((currentIsoSensitivity != is) &&
                    (!Double.isNaN(currentIsoSensitivity) || !Double.isNaN(is))) {
                currentIsoSensitivity = is;
                actualIsoSensitivity = ai;
                updateStatusNotifier.onChanged("ActualIsoSensitivity");
            }
        }

        OLYCameraRtpHeaderExpphotowarningExtension expphotowarning = (OLYCameraRtpHeaderExpphotowarningExtension)extensions.get("expphotowarning");
        if( expphotowarning != null )
        {
            if( exposureWarning != expphotowarning.exposureWarning() ) {
                exposureWarning = expphotowarning.exposureWarning();
                updateStatusNotifier.onChanged("ExposureWarning");
            }

            if( exposureMeteringWarning != expphotowarning.photometryWarning() ) {
                exposureMeteringWarning = expphotowarning.photometryWarning();
                updateStatusNotifier.onChanged("ExposureMeteringWarning");
            }
        }

        // The header supplies the actual focal length only when both the header and zoom info are
        // available. Otherwise updateWithCommandResultOfGetState supplies it, so the two sources
        // never both write it.
        if( adapter.isRtpHeaderAvailable() && adapter.isZoomInfoAvailable() )
        {
            OLYCameraRtpHeaderZoominfoExtension zoominfo = (OLYCameraRtpHeaderZoominfoExtension)extensions.get("zoominfo");
            if( zoominfo != null ) {
                if( actualFocalLength != zoominfo.getFocalLength() ) {
                    actualFocalLength = zoominfo.getFocalLength();
                    updateStatusNotifier.onChanged("ActualFocalLength");
                }
            }
        }

        OLYCameraRtpHeaderMaxmovietime2Extension maxmovietime2 = (OLYCameraRtpHeaderMaxmovietime2Extension)extensions.get("maxmovietime2");
        if( maxmovietime2 != null ) {
            if( remainingVideoCapacity != maxmovietime2.getRemainingRecordableTime() ) {
                remainingVideoCapacity = maxmovietime2.getRemainingRecordableTime();
                updateStatusNotifier.onChanged("RemainingVideoCapacity");
            }
        }

        OLYCameraRtpHeaderSpiritLevelExtension spiritLevel = (OLYCameraRtpHeaderSpiritLevelExtension)extensions.get("levelvial");
        if( spiritLevel != null ) {

            // A fresh map is built on every call and swapped in only on change, so a map already
            // returned by getLevelGauge is never modified afterwards.
            Map<String,Object> digitalSpiritLevel = new HashMap<String, Object>();

            String orientation;
            // Orientation codes 0 to 5 map to fixed names; any other code becomes "?".
            switch( spiritLevel.getPosition() ) {
                case 0: orientation = "landscape"; break;
                case 1: orientation = "portrait_left"; break;
                case 2: orientation = "landscape_upside_down"; break;
                case 3: orientation = "portrait_right"; break;
                case 4: orientation = "facedown"; break;
                case 5: orientation = "faceup"; break;
                default: orientation = "?"; break;
            }
            digitalSpiritLevel.put("orientation", orientation);

            // An invalid axis is stored as Float.NaN so the map always has both keys. Pitch and
            // roll are read back by casting to float, so both must be stored as Float.
            if( spiritLevel.isPitchAngleReliable() ) {
                digitalSpiritLevel.put("pitch", spiritLevel.getPitchAngleInDegrees());
            }
            else {
                digitalSpiritLevel.put("pitch", Float.NaN);
            }

            if( spiritLevel.isRollAngleReliable() ) {
                digitalSpiritLevel.put("roll", spiritLevel.getRollAngleInDegrees());
            }
            else {
                digitalSpiritLevel.put("roll", Float.NaN);
            }

            boolean update = false;
            // With no earlier reading, the first one always notifies.
            if( levelGauge != null ) {

                String or = (String)digitalSpiritLevel.get("orientation");
                String lor = (String)levelGauge.get("orientation");
                if( !or.equals(lor) ) {
                    update = true;
                }

                if( !update ) {
                    // roll
                    float r = (float)digitalSpiritLevel.get("roll");
                    float lr = (float)levelGauge.get("roll");
                    // NaN needs explicit handling here: two NaNs count as equal, and NaN against a
                    // number counts as a change.
                    if( (Float.isNaN(r) && !Float.isNaN(lr)) || (!Float.isNaN(r) && Float.isNaN(lr)) ) {
                        update = true;
                    }
                    else if( !Float.isNaN(r) && !Float.isNaN(lr) && r != lr) {
                        update = true;
                    }
                }

                if( !update ) {
                    // pitch
                    float p = (float)digitalSpiritLevel.get("pitch");
                    float lp = (float)levelGauge.get("pitch");
                    if( (Float.isNaN(p) && !Float.isNaN(lp)) || (!Float.isNaN(p) && Float.isNaN(lp)) ) {
                        update = true;
                    }
                    else if( !Float.isNaN(p) && !Float.isNaN(lp) && p != lp) {
                        update = true;
                    }
                }
            }
            else {
                update = true;
            }

            if( update ) {
                levelGauge = digitalSpiritLevel;
                updateStatusNotifier.onChanged("LevelGauge");
            }
        }

        // Unlike the other values, faces are rebuilt from scratch on every call. A face key absent
        // from this packet therefore disappears from the result.
        Map<String, RectF> detectedHumanFaces = new HashMap<String, RectF>();
        OLYCamera.LiveViewSize liveViewSize = adapter.getLiveViewSize();
        for( String key : new String[]{"facerecognize1", "facerecognize2", "facerecognize3", "facerecognize4",
                "facerecognize5", "facerecognize6", "facerecognize7", "facerecognize8"} ) {
            OLYCameraRtpHeaderFaceRecognitionExtension facerecognize = (OLYCameraRtpHeaderFaceRecognitionExtension) extensions.get(key);
            if (facerecognize != null) {
                Rect detectedRect = facerecognize.getRect();
                // An all-zero rectangle marks an empty slot and is left out.
                if (!(detectedRect.left == 0 && detectedRect.top == 0 && detectedRect.right == 0 && detectedRect.bottom == 0)) {
                    // Coordinates are divided by the live-view size to give fractions. For
                    // example, left 160 on a 640-pixel width gives 0.25.
                    float left = (float) detectedRect.left / (float) liveViewSize.getWidth();
                    float top = (float) detectedRect.top / (float) liveViewSize.getHeight();
                    float right = (float) detectedRect.right / (float) liveViewSize.getWidth();
                    float bottom = (float) detectedRect.bottom / (float) liveViewSize.getHeight();
                    RectF normalizedRect = new RectF(left, top, right, bottom);
                    detectedHumanFaces.put(key, normalizedRect);
                }
            }
        }

        boolean updateDetectedHumanFaces = false;
        // The first call always notifies, even when no faces are found.
        if( this.detectedHumanFaces != null ) {
            // Two maps are equal when they have the same size and equal rectangles under every
            // key. A key missing from the old map shows up as a null oldRect and counts as a
            // change.
            if( detectedHumanFaces.size() == this.detectedHumanFaces.size() ) {
                for( String key : detectedHumanFaces.keySet() ) {
                    RectF newRect = detectedHumanFaces.get(key);
                    RectF oldRect = this.detectedHumanFaces.get(key);
                    if( newRect == null || oldRect == null || !newRect.equals(oldRect) ) {
                        updateDetectedHumanFaces = true;
                        break;
                    }
                }
            }
            else {
                updateDetectedHumanFaces = true;
            }
        }
        else {
            updateDetectedHumanFaces = true;
        }

        if( updateDetectedHumanFaces ) {
            this.detectedHumanFaces = detectedHumanFaces;
            updateStatusNotifier.onChanged("DetectedHumanFaces");
        }
    }

    /**
     * Applies a get-state result. Card and lens status are updated first because the focal-length
     * and capacity blocks below are gated on the new values.
     */
    public void updateWithCommandResultOfGetState(Map<String,Object> cameraStatus) {

        abstract class ChangeNotifier {
            abstract void onChanged(String statusName);
        }

        ChangeNotifier updateStatusNotifier = new ChangeNotifier() {
            @Override
            void onChanged(String statusName) {
                adapter.notifyCameraStatusChanged(statusName);
            }
        };

        // high temperature warning
        String _imagingstate = (String)cameraStatus.get("imagingstate");
        // An absent imagingstate clears the warning, unlike most other fields, which keep their
        // last value when a key is missing.
        boolean _hightemperature = false;
        if( _imagingstate != null ) {
            if( _imagingstate.equals("hightemp") ) {
                _hightemperature = true;
            }
        }
        if( highTemperatureWarning != _hightemperature ) {
            highTemperatureWarning = _hightemperature;
            updateStatusNotifier.onChanged("HighTemperatureWarning");
        }

        // mediaMountStatus
        String _CS = (String)cameraStatus.get("cardstatus");
        // A missing cardstatus key resets the status to null, and any change between null and
        // non-null always notifies.
        if( _CS != null || mediaMountStatus != null )
        {
            if( _CS != null && mediaMountStatus != null )
            {
                if( !_CS.equals(mediaMountStatus) )
                {
                    mediaMountStatus = _CS;
                    updateStatusNotifier.onChanged("MediaMountStatus");
                }
            }
            else
            {
                mediaMountStatus = _CS;
                updateStatusNotifier.onChanged("MediaMountStatus");
            }
        }

        // lensMountStatus
        String _LMS = (String)cameraStatus.get("lensmountstatus");
        // The mount status is extended with flags. For example, "normal" with electriczoom and
        // macrosetting both "OK" becomes "normal+electriczoom+macro".
        if( _LMS != null )
        {
            String _ETZ = (String)cameraStatus.get("electriczoom");
            String _MS = (String)cameraStatus.get("macrosetting");
            _LMS = String.format("%s%s%s",
                    _LMS,
                    "OK".equals(_ETZ) ? "+electriczoom" : "",
                    "OK".equals(_MS) ? "+macro" : "");
        }
        if( _LMS != null || lensMountStatus != null )
        {
            if( _LMS != null && lensMountStatus != null )
            {
                if( !_LMS.equals(lensMountStatus) )
                {
                    lensMountStatus = _LMS;
                    updateStatusNotifier.onChanged("LensMountStatus");
                }
            }
            else
            {
                lensMountStatus = _LMS;
                updateStatusNotifier.onChanged("LensMountStatus");
            }
        }
        // This uses startsWith so the suffixes added above still count as a mounted lens. Any
        // other status, including none, resets all three focal lengths to zero.
        if( lensMountStatus != null && lensMountStatus.startsWith("normal") )
        {
            // actualFocalLength
            // minimumFocalLength
            // maximumFocalLength
            if( !(adapter.isRtpHeaderAvailable() && adapter.isZoomInfoAvailable()) ) // focal length not delivered via RTP header
            {
                // This is read only when the RTP header does not carry zoom info.
                String _FL = (String) cameraStatus.get("focallength");
                if (_FL != null) {
                    try {
                        // A value that fails to parse is ignored and the previous value is kept;
                        // the same applies to every parsed field below.
                        int fl = Integer.parseInt(_FL);
                        if (actualFocalLength != fl) {
                            actualFocalLength = fl;
                            updateStatusNotifier.onChanged("ActualFocalLength");
                        }
                    } catch (NumberFormatException ex) {
                        // QUIET
                    }
                }
            }
            String _MFL = (String)cameraStatus.get("widefocallength");
            if( _MFL != null )
            {
                try
                {
                    int mfl = Integer.parseInt(_MFL);
                    if( minimumFocalLength != mfl )
                    {
                        minimumFocalLength = mfl;
                        updateStatusNotifier.onChanged("MinimumFocalLength");
                    }
                }
                catch( NumberFormatException ex )
                {
                    // QUIET
                }
            }
            String _XFL = (String)cameraStatus.get("telefocallength");
            if( _XFL != null )
            {
                try
                {
                    int xfl = Integer.parseInt(_XFL);
                    if( maximumFocalLength != xfl )
                    {
                        maximumFocalLength = xfl;
                        updateStatusNotifier.onChanged("MaximumFocalLength");
                    }
                }
                catch( NumberFormatException ex )
                {
                    // QUIET
                }
            }
        }
        else
        {
            if( actualFocalLength != 0 ) {
                actualFocalLength = 0;
                updateStatusNotifier.onChanged("ActualFocalLength");
            }
            if( minimumFocalLength != 0 ) {
                minimumFocalLength = 0;
                updateStatusNotifier.onChanged("MinimumFocalLength");
            }
            if( maximumFocalLength != 0 ) {
                maximumFocalLength = 0;
                updateStatusNotifier.onChanged("MaximumFocalLength");
            }
        }

        // remainingMediaCapacity
        // remainingImageCapacity
        // remainingVideoCapacity
        if( mediaMountStatus != null && mediaMountStatus.equals("normal") )
        {
            // Capacities are read only while the card status is exactly "normal"; any other
            // status, including none, zeroes all three.
            String _RB = (String)cameraStatus.get("cardremainbyte");
            if( _RB != null )
            {
                try
                {
                    long rb = Long.parseLong(_RB);
                    if( remainingMediaCapacity != rb )
                    {
                        remainingMediaCapacity = rb;
                        updateStatusNotifier.onChanged("RemainingMediaCapacity");
                    }
                }
                catch( NumberFormatException ex )
                {
                    // QUIET
                }
            }
            String _RN = (String)cameraStatus.get("cardremainnum");
            if( _RN != null )
            {
                try
                {
                    int rn = Integer.parseInt(_RN);
                    if( remainingImageCapacity != rn )
                    {
                        remainingImageCapacity = rn;
                        updateStatusNotifier.onChanged("RemainingImageCapacity");
                    }
                }
                catch( NumberFormatException ex )
                {
                    // QUIET
                }
            }
            String _RS = (String)cameraStatus.get("cardremainsec");
            if( _RS != null )
            {
                try
                {
                    // The remaining seconds are parsed as an int and stored in the double field.
                    int rs = Integer.parseInt(_RS);
                    if( remainingVideoCapacity != rs )
                    {
                        remainingVideoCapacity = rs;
                        updateStatusNotifier.onChanged("RemainingVideoCapacity");
                    }
                }
                catch( NumberFormatException ex )
                {
                    // QUIET
                }
            }
        }
        else
        {
            if( remainingMediaCapacity != 0 ) {
                remainingMediaCapacity = 0;
                updateStatusNotifier.onChanged("RemainingMediaCapacity");
            }
            if( remainingImageCapacity != 0 ) {
                remainingImageCapacity = 0;
                updateStatusNotifier.onChanged("RemainingImageCapacity");
            }
            if( remainingVideoCapacity != 0 ) {
                remainingVideoCapacity = 0;
                updateStatusNotifier.onChanged("RemainingVideoCapacity");
            }
        }
    }
}
