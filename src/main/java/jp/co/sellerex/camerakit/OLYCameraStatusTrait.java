/*
 * Keeps a cached snapshot of camera status (media and lens mount state, focal lengths, remaining
 * capacity, exposure readings, spirit-level data and detected faces) and reports each change by
 * name through the StatusTraitContext adapter. Two update paths feed it.
 * updateWithRtpHeaderExtensions reads header extensions keyed by name, and
 * updateWithCommandResultOfGetState reads a string map from a state query. The paths share fields:
 * the media mount status set by the state path decides whether the header path may report a
 * non-zero image capacity, and the adapter's header and zoom-info flags decide which path parses
 * the actual focal length. Every update compares new values against cached ones and notifies only
 * on a difference, and the clear methods reset the cache to baselines that those comparisons treat
 * as unset.
 */
package jp.co.sellerex.camerakit;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.camerakit.rtpheader.*;

public class OLYCameraStatusTrait {

    /**
     * Card status string copied as received from the state query's cardstatus entry. The value
     * "normal" gates all remaining-capacity figures in both update paths.
     */
    private String mediaMountStatus;
    /**
     * Lens mount status from the state query, with "+electriczoom" and "+macro" suffixes appended.
     * A "normal" prefix enables focal-length parsing.
     */
    private String lensMountStatus;
    private boolean highTemperatureWarning;

    /**
     * Focal lengths are held as ints, whether parsed from strings or read from the header, and
     * their getters widen them to float.
     */
    private int actualFocalLength;
    private int minimumFocalLength;
    private int maximumFocalLength;

    private boolean mediaBusy;
    private boolean mediaError;
    private long remainingMediaCapacity;
    private int remainingImageCapacity;
    /**
     * Written both from cardremainsec in the state path and from the maxmovietime2 header
     * extension. Whichever path runs last leaves its value here.
     */
    private double remainingVideoCapacity;

    /**
     * Receives every change notification and answers the header-availability, zoom-info and
     * live-view-size queries. It is set once in the constructor.
     */
    private OLYCamera.StatusTraitContext adapter;

    /**
     * For aperture, shutter speed, exposure compensation and ISO, the actual* string is the
     * display form wrapped as "<NAME/value>" and the current* double is its number. Both are null
     * and NaN while the camera hides the value.
     */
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

    /**
     * Set to -1 by a clear; otherwise it holds the last imageOrientation from the rotation
     * extension.
     */
    private int liveImageOrientation;

    /**
     * Keys are orientation, pitch and roll. Pitch and roll hold Float.NaN when the camera marks
     * the angle unreliable.
     */
    private Map<String,Object> levelGauge;
    /**
     * Face rectangles keyed facerecognize1 to facerecognize8, with coordinates as fractions of the
     * live view size. The field is null until the first header update.
     */
    private Map<String, RectF> detectedHumanFaces;

    /**
     * Runs the private constructor first so every field holds its cleared value, then rejects a
     * null adapter with NullPointerException before storing it.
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

    /**
     * Widens the stored int to float, so the result is always a whole number.
     */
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

    /**
     * Returns the cached map itself. Updates replace the field with a fresh map instead of editing
     * this one, so a caller holding an earlier result keeps seeing the old values.
     */
    public Map<String,Object> getLevelGauge() {
        return levelGauge;
    }

    public Map<String,RectF> getDetectedHumanFaces() {
        return detectedHumanFaces;
    }

    /**
     * Reached only through this() in the adapter constructor. It sets the cleared baseline and
     * leaves adapter null for the caller to fill.
     */
    private OLYCameraStatusTrait() {
        clearCameraStatus();
    }

    /**
     * Resets the mount, media and focal fields, then the exposure group. No notifications are
     * sent, so listeners are not told of the reset.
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
     * NaN here means unset. The update comparisons treat a NaN-to-NaN transition as no change, so
     * after a clear a still-hidden value stays silent while the first visible value notifies.
     * Orientation -1 makes the next differing rotation value notify.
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
     * Applies one set of header extensions looked up by fixed names. An absent key leaves its
     * fields untouched, except the face map, which is rebuilt on every call and becomes empty when
     * no face entries arrive. A value stored under a name with a different extension type fails
     * its cast with ClassCastException.
     */
    @SuppressLint("DefaultLocale")
    public void updateWithRtpHeaderExtensions(Map<String,OLYCameraRtpHeaderExtension> extensions) {

        abstract class ChangeNotifier {
            abstract void onChanged(String propertyName);
        }

        // Range changes go to notifyCameraPropertyChanged under the property names SHUTTER,
        // APERTURE and EXPREV. Reading changes go to notifyCameraStatusChanged under status names.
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

        OLYCameraRtpHeaderMntmediainfoExtension mntMediainfo = (OLYCameraRtpHeaderMntmediainfoExtension)extensions.get("mntmediainfo");
        if( mntMediainfo != null ) {
            // Each flag is compared before assignment, so a repeated value sends no notification.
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
            // The header count is forced to 0 unless the state path last saw the card as "normal".
            // Before any state result arrives, mediaMountStatus is null, so this path reports 0.
            int remainingRecordableImages = (int)maxtakenum.remainingRecordableImages();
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

            // Both range ends follow the current value's hidden flag: while it is hidden, minimum
            // and maximum become NaN. Each end is numerator over denominator in double arithmetic,
            // so 1 and 4000 give 0.00025, and a zero denominator yields infinity or NaN rather
            // than an exception.
            if (shutterspeedvalue.currentShutterSpeedIsHidden()) {
                sv = Double.NaN;
            } else {
                sv = (double)shutterspeedvalue.minimumShutterSpeedNumerator() / (double)shutterspeedvalue.minimumShutterSpeedDenominator();
            }

            // NaN never equals itself, so the second clause stops a NaN-to-NaN pair from counting
            // as a change. Any other difference, including NaN to a number, sets updateList.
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

            // One SHUTTER notification covers a change to either end of the range.
            if (updateList) {
                updateValueListNotifier.onChanged("SHUTTER");
            }

            double currentSV;
            String actualSV;

            if (!shutterspeedvalue.currentShutterSpeedIsHidden()) {
                if( shutterspeedvalue.shutterSpeedMode() == OLYCameraRtpHeaderShutspeedvalueExtension.ShutterSpeedMode.Normal ) {
                    // Speeds under one second are inverted and shown as their denominator; longer
                    // ones keep their seconds with a trailing quote. For example, 1/250 gives
                    // 0.004, which is inverted to 250 and shown as "250", while 25/10 gives 2.5,
                    // shown as "2.5\"". The cached current value for fast speeds is the inverted
                    // number, so 1/250 is stored as 250.
                    currentSV = (double)shutterspeedvalue.currentShutterSpeedNumerator() / (double)shutterspeedvalue.currentShutterSpeedDenominator();
                    if( currentSV < 1.0 ) {
                        currentSV = (1 / currentSV);
                        // Casting to int and comparing detects a whole number, which chooses
                        // between no decimals and one.
                        if( ((int)currentSV) == currentSV ) {
                            actualSV = String.format(Locale.US, "%1.0f", currentSV);
                        }
                        else {
                            actualSV = String.format(Locale.US, "%1.1f", currentSV);
                        }
                    }
                    else {
                        if( ((int)currentSV) == currentSV ) {
                            actualSV = String.format(Locale.US, "%1.0f\"", currentSV);
                        }
                        else {
                            actualSV = String.format(Locale.US, "%1.1f\"", currentSV);
                        }
                    }
                } else { // Display as 0.0
                    // Any mode other than Normal also stores 0.0 as the number, so a switch
                    // between two non-Normal readings sends no notification.
                    currentSV = 0.0;
                    actualSV = "0.0";
                }
                // Wraps the text as, for example, "<SHUTTER/250>". Only %s is used here, so the
                // default locale does not change the result.
                actualSV = String.format("<%s/%s>", "SHUTTER", actualSV);

            } else {
                currentSV = Double.NaN;
                actualSV = null;
            }

            // Text and number are stored together, and only when the number changes, so a new
            // string paired with an equal number is not stored.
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
            boolean updateList = false;
            double av = Double.NaN;

            // Same NaN-aware range handling as shutter speed. A hidden current aperture clears
            // both ends, and one APERTURE notification covers either end changing.
            if( focalvalue.currentFNumberIsHidden() ) {
                av = Double.NaN;
            } else {
                av = focalvalue.minimumFNumber();
            }
            if (minimumApertureValue != av && (!Double.isNaN(minimumApertureValue) || !Double.isNaN(av))) {
                minimumApertureValue = av;
                updateList = true;
            }

            if( focalvalue.currentFNumberIsHidden() ) {
                av = Double.NaN;
            } else {
                av = focalvalue.maximumFNumber();
            }
            if (maximumApertureValue != av && (!Double.isNaN(maximumApertureValue) || !Double.isNaN(av))) {
                maximumApertureValue = av;
                updateList = true;
            }

            if (updateList) {
                updateValueListNotifier.onChanged("APERTURE");
            }

            double currentAV;
            String actualAV;

            if (!focalvalue.currentFNumberIsHidden()) {
                currentAV = focalvalue.currentFNumber();
                // Apertures below ten get one decimal and larger ones get none. For example, 5.6
                // gives "5.6" and 11.0 gives "11", with a dot whatever the default locale, as in the
                // value lists.
                if( focalvalue.currentFNumber() < 10.0f) {
                    actualAV = String.format(Locale.US, "%1.1f", currentAV);
                } else {
                    actualAV = String.format(Locale.US, "%1.0f", currentAV);
                }
                actualAV = String.format("<%s/%s>", "APERTURE", actualAV);
            } else {
                currentAV = Double.NaN;
                actualAV = null;
            }

            if( (currentApertureValue != currentAV) &&
                    (!Double.isNaN(currentApertureValue) || !Double.isNaN(currentAV)) )
            {
                currentApertureValue = currentAV;
                actualApertureValue = actualAV;
                updateStatusNotifier.onChanged("ActualApertureValue");
            }
        }

        OLYCameraRtpHeaderExpcompExtension expcomp = (OLYCameraRtpHeaderExpcompExtension)extensions.get("expcomp");
        if( expcomp != null )
        {
            boolean updateList = false;
            double ev = Double.NaN;

            // A hidden compensation clears both range ends to NaN, and one EXPREV notification
            // covers either end changing.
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

            double currentEV;
            String actualEV;

            if (!expcomp.currentExposureCompensationIsHidden()) {
                currentEV = expcomp.currentExposureCompensation();
                // The plus flag signs non-zero values, so 0.3 gives "+0.3" and -1.0 gives "-1.0".
                // Zero is written as an unsigned "0.0", and the result is then wrapped as, for
                // example, "<EXPREV/+0.3>".
                if( currentEV != 0.0 ) {
                    actualEV = String.format(Locale.US, "%+1.1f", currentEV);
                } else {
                    actualEV = "0.0";
                }
                actualEV = String.format("<%s/%s>", "EXPREV", actualEV);
            } else {
                currentEV = Double.NaN;
                actualEV = null;
            }

            if( (currentExposureCompensation != currentEV) &&
                    (!Double.isNaN(currentExposureCompensation) || !Double.isNaN(currentEV)) )
            {
                currentExposureCompensation = currentEV;
                actualExposureCompensation = actualEV;
                updateStatusNotifier.onChanged("ActualExposureCompensation");
            }
        }

        OLYCameraRtpHeaderIsospeedvalueExtension isospeedvalue = (OLYCameraRtpHeaderIsospeedvalueExtension)extensions.get("isospeedvalue");
        if( isospeedvalue != null )
        {
            // The warning is refreshed only while auto ISO is on; otherwise the previous warning
            // value stays cached.
            if (isospeedvalue.isAutoIsoSpeed()) {
                boolean isoWarning = isospeedvalue.isAutoIsoSpeedWarning();
                if (actualIsoSensitivityWarning != isoWarning) {
                    actualIsoSensitivityWarning = isoWarning;
                    updateStatusNotifier.onChanged("ActualIsoSensitivityWarning");
                }
            }

            double currentISO;
            String actualISO;

            if (!isospeedvalue.currentIsoSpeedIsHidden()) {
                currentISO = isospeedvalue.currentIsoSpeed();
                // The Low flag replaces the text, but the number still comes from currentIsoSpeed.
                // A speed of 200 without the flag shows as "<ISO/200>".
                if (isospeedvalue.isCurrentIsoSpeedIsLow()) {
                    actualISO = "Low";
                } else {
                    actualISO = String.format(Locale.US, "%1.0f", currentISO);
                }
                actualISO = String.format("<%s/%s>", "ISO", actualISO);
            } else {
                currentISO = Double.NaN;
                actualISO = null;
            }
            if ((currentIsoSensitivity != currentISO) &&
                    (!Double.isNaN(currentIsoSensitivity) || !Double.isNaN(currentISO))) {
                currentIsoSensitivity = currentISO;
                actualIsoSensitivity = actualISO;
                updateStatusNotifier.onChanged("ActualIsoSensitivity");
            }
        }

        OLYCameraRtpHeaderExpphotowarningExtension expphotowarning = (OLYCameraRtpHeaderExpphotowarningExtension)extensions.get("expphotowarning");
        if( expphotowarning != null )
        {
            // The header's photometry warning is stored as exposureMeteringWarning, and each of
            // the two flags notifies separately.
            if( exposureWarning != expphotowarning.exposureWarning() ) {
                exposureWarning = expphotowarning.exposureWarning();
                updateStatusNotifier.onChanged("ExposureWarning");
            }

            if( exposureMeteringWarning != expphotowarning.photometryWarning() ) {
                exposureMeteringWarning = expphotowarning.photometryWarning();
                updateStatusNotifier.onChanged("ExposureMeteringWarning");
            }
        }

        // Focal length comes from the header only when the adapter reports both header and
        // zoom-info availability. The state path parses focallength only under the opposite
        // condition.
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
            // Shares remainingVideoCapacity with the state path's cardremainsec value, and any
            // difference from the cached number notifies.
            if( remainingVideoCapacity != maxmovietime2.getRemainingRecordableTime() ) {
                remainingVideoCapacity = maxmovietime2.getRemainingRecordableTime();
                updateStatusNotifier.onChanged("RemainingVideoCapacity");
            }
        }

        OLYCameraRtpHeaderSpiritLevelExtension spiritLevel = (OLYCameraRtpHeaderSpiritLevelExtension)extensions.get("levelvial");
        if( spiritLevel != null ) {

            // A fresh map is built on every call and installed only if it differs, so a previously
            // returned gauge map is never modified.
            Map<String,Object> digitalSpiritLevel = new HashMap<String, Object>();

            String orientation;
            // Position codes 0 to 5 map to orientation names, and any other code becomes "?".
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

            // Unreliable angles are stored as Float.NaN so the comparison below can tell them
            // apart from real readings.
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
            // The first gauge always notifies. After that, orientation is compared first, and roll
            // and pitch are checked only while no change has been found yet.
            if( levelGauge != null ) {

                String newOrientation = (String)digitalSpiritLevel.get("orientation");
                String lastOrientation = (String)levelGauge.get("orientation");
                if( !newOrientation.equals(lastOrientation) ) {
                    update = true;
                }

                if( !update ) {
                    // roll
                    float roll = (float)digitalSpiritLevel.get("roll");
                    // The casts unbox the stored values. The explicit NaN checks make a NaN-to-NaN
                    // pair count as equal, while NaN against a number, or two different numbers,
                    // count as a change.
                    float lastRoll = (float)levelGauge.get("roll");
                    if( (Float.isNaN(roll) && !Float.isNaN(lastRoll)) || (!Float.isNaN(roll) && Float.isNaN(lastRoll)) ) {
                        update = true;
                    }
                    else if( !Float.isNaN(roll) && !Float.isNaN(lastRoll) && roll != lastRoll) {
                        update = true;
                    }
                }

                if( !update ) {
                    // pitch
                    float pitch = (float)digitalSpiritLevel.get("pitch");
                    // Same three-way comparison as for roll.
                    float lastPitch = (float)levelGauge.get("pitch");
                    if( (Float.isNaN(pitch) && !Float.isNaN(lastPitch)) || (!Float.isNaN(pitch) && Float.isNaN(lastPitch)) ) {
                        update = true;
                    }
                    else if( !Float.isNaN(pitch) && !Float.isNaN(lastPitch) && pitch != lastPitch) {
                        update = true;
                    }
                }
            }
            else {
                update = true;
            }

            // The whole new map replaces the cached one, even if only one angle moved.
            if( update ) {
                levelGauge = digitalSpiritLevel;
                updateStatusNotifier.onChanged("LevelGauge");
            }
        }

        // Rebuilt from scratch on every call, so faces missing from this set of extensions
        // disappear from the result.
        Map<String, RectF> detectedHumanFaces = new HashMap<String, RectF>();
        OLYCamera.LiveViewSize liveViewSize = adapter.getLiveViewSize();
        // Exactly eight fixed keys are probed; other names in the extension map are ignored here.
        for( String key : new String[]{"facerecognize1", "facerecognize2", "facerecognize3", "facerecognize4",
                "facerecognize5", "facerecognize6", "facerecognize7", "facerecognize8"} ) {
            OLYCameraRtpHeaderFaceRecognitionExtension facerecognize = (OLYCameraRtpHeaderFaceRecognitionExtension) extensions.get(key);
            if (facerecognize != null) {
                Rect detectedRect = facerecognize.getRect();
                // An all-zero rectangle counts as no face and is left out of the map.
                if (!(detectedRect.left == 0 && detectedRect.top == 0 && detectedRect.right == 0 && detectedRect.bottom == 0)) {
                    // Pixel edges become fractions of the live view size. For example, left 160 on
                    // a width of 640 gives 0.25, and bottom 360 on a height of 480 gives 0.75.
                    // This is float division, so a zero width or height yields infinite or NaN
                    // fractions.
                    float left = (float) detectedRect.left / (float) liveViewSize.getWidth();
                    float top = (float) detectedRect.top / (float) liveViewSize.getHeight();
                    float right = (float) detectedRect.right / (float) liveViewSize.getWidth();
                    float bottom = (float) detectedRect.bottom / (float) liveViewSize.getHeight();
                    RectF normalizedRect = new RectF(left, top, right, bottom);
                    detectedHumanFaces.put(key, normalizedRect);
                }
            }
        }

        // Equal sizes, with every new key matching an equal rectangle under the same old key, mean
        // the maps are identical. Anything else, or no previous map, replaces the cache and
        // notifies; on the first call this happens even when the new map is empty.
        boolean updateDetectedHumanFaces = false;
        if( this.detectedHumanFaces != null ) {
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
     * Reads string values from the state query map, converts them and compares each against the
     * cache. The order of sections matters: cardstatus and the lens status are stored before the
     * focal-length and capacity sections test them, so those sections see this call's mount state.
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
        String imagingState = (String)cameraStatus.get("imagingstate");
        // Only the exact imagingstate "hightemp" sets the warning; any other or missing value
        // clears it.
        boolean highTemperature = false;
        if( imagingState != null ) {
            if( imagingState.equals("hightemp") ) {
                highTemperature = true;
            }
        }
        if( highTemperatureWarning != highTemperature ) {
            highTemperatureWarning = highTemperature;
            updateStatusNotifier.onChanged("HighTemperatureWarning");
        }

        // mediaMountStatus
        String cardStatus = (String)cameraStatus.get("cardstatus");
        // Null-aware change test. Nothing happens when both are null; exactly one null means
        // assign and notify; when both are present, the strings are compared.
        if( cardStatus != null || mediaMountStatus != null )
        {
            if( cardStatus != null && mediaMountStatus != null )
            {
                if( !cardStatus.equals(mediaMountStatus) )
                {
                    mediaMountStatus = cardStatus;
                    updateStatusNotifier.onChanged("MediaMountStatus");
                }
            }
            else
            {
                mediaMountStatus = cardStatus;
                updateStatusNotifier.onChanged("MediaMountStatus");
            }
        }

        // lensMountStatus
        String lensStatus = (String)cameraStatus.get("lensmountstatus");
        if( lensStatus != null )
        {
            // Suffixes are appended only for the exact value "OK". For example, "normal" with
            // electriczoom "OK" and any other macrosetting becomes "normal+electriczoom".
            String electricZoom = (String)cameraStatus.get("electriczoom");
            String macroSetting = (String)cameraStatus.get("macrosetting");
            lensStatus = String.format("%s%s%s",
                    lensStatus,
                    "OK".equals(electricZoom) ? "+electriczoom" : "",
                    "OK".equals(macroSetting) ? "+macro" : "");
        }
        // Same null-aware change test as for the card status, applied to the composed lens string.
        if( lensStatus != null || lensMountStatus != null )
        {
            if( lensStatus != null && lensMountStatus != null )
            {
                if( !lensStatus.equals(lensMountStatus) )
                {
                    lensMountStatus = lensStatus;
                    updateStatusNotifier.onChanged("LensMountStatus");
                }
            }
            else
            {
                lensMountStatus = lensStatus;
                updateStatusNotifier.onChanged("LensMountStatus");
            }
        }
        // startsWith accepts the suffixed forms built above, such as "normal+macro". Any other
        // status, or none, zeroes all three focal lengths in the else branch.
        if( lensMountStatus != null && lensMountStatus.startsWith("normal") )
        {
            // actualFocalLength
            // minimumFocalLength
            // maximumFocalLength
            if( !(adapter.isRtpHeaderAvailable() && adapter.isZoomInfoAvailable()) ) // focal length not delivered via RTP header
            {
                String focalLength = (String) cameraStatus.get("focallength");
                if (focalLength != null) {
                    try {
                        // A value that fails to parse is ignored and the previous focal length
                        // stays cached. The same holds for the wide and tele values below.
                        int fl = Integer.parseInt(focalLength);
                        if (actualFocalLength != fl) {
                            actualFocalLength = fl;
                            updateStatusNotifier.onChanged("ActualFocalLength");
                        }
                    } catch (NumberFormatException ex) {
                        // QUIET
                    }
                }
            }
            // The wide and tele ends are read from the state map whichever path supplies the
            // actual length, since the header path never sets them.
            String wideFocalLength = (String)cameraStatus.get("widefocallength");
            if( wideFocalLength != null )
            {
                try
                {
                    int mfl = Integer.parseInt(wideFocalLength);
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
            String teleFocalLength = (String)cameraStatus.get("telefocallength");
            if( teleFocalLength != null )
            {
                try
                {
                    int xfl = Integer.parseInt(teleFocalLength);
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
            // Capacities are parsed only while the card status is exactly "normal"; otherwise the
            // else branch zeroes all three.
            String cardRemainByte = (String)cameraStatus.get("cardremainbyte");
            if( cardRemainByte != null )
            {
                try
                {
                    // Parsed as a long so byte counts beyond the int range fit. A parse failure
                    // keeps the previous value.
                    long rb = Long.parseLong(cardRemainByte);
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
            String cardRemainNum = (String)cameraStatus.get("cardremainnum");
            if( cardRemainNum != null )
            {
                try
                {
                    // Overwrites any count written by the maxtakenum header extension.
                    int rn = Integer.parseInt(cardRemainNum);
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
            String cardRemainSec = (String)cameraStatus.get("cardremainsec");
            if( cardRemainSec != null )
            {
                try
                {
                    // Seconds are parsed as an int and widened for the double comparison, so
                    // "3600" is stored as 3600.0.
                    int rs = Integer.parseInt(cardRemainSec);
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
            // Each capacity notifies only if it was non-zero, so repeated calls without a normal
            // card stay silent.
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
