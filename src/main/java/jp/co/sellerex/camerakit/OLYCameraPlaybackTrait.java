/*
 * Runs the playback-mode jobs against the camera: content listing, thumbnail, screennail, image
 * and content downloads, content information, write-back upload, RAW development and video edits.
 * Every job first passes checkPlayback, then sends its commands through submit, which turns
 * failures into OLYCameraKitException. Callback jobs run on the event executor and report an
 * OLYCameraKitException through onErrorOccurred instead of throwing it. Jobs that wait for a
 * camera event prepare an EventWaiter on the matching event source before the command, wait with
 * awaitEnd for the end event, and release the waiter in finally. countNumberOfContents and
 * inquireContentInformation run on the caller's thread.
 */
package jp.co.sellerex.camerakit;

import static jp.co.sellerex.camerakit.TraitSupport.awaitEnd;
import static jp.co.sellerex.camerakit.TraitSupport.error;
import static jp.co.sellerex.camerakit.TraitSupport.prepare;
import static jp.co.sellerex.camerakit.TraitSupport.progressListener;

import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.OLYCameraImage;

/**
 * Playback jobs: content list, thumbnails, images, contents, information, edits and upload.
 * Every member needs a Wi-Fi connection and the camera in playback mode. The callback members run
 * on the camera's event executor and report there.
 */
public class OLYCameraPlaybackTrait {

    /**
     * Written lower-cased into the resize XML's quality element by resizeVideoFrame.
     */
    public enum ResizeQuality {
        Fine,
        Normal
    }

    /**
     * Timeouts passed to each session command: the short one for queries and edit commands, the
     * long one for transfers.
     */
    private static final double COMMAND_TIMEOUT = 10.0;
    private static final double DOWNLOAD_TIMEOUT = 60.0;

    /** The folder whose sub folders hold the contents. */
    private static final String CONTENT_ROOT = "/DCIM";

    /** Size of the pieces downloadLargeContent hands to onProgress. */
    private static final int LARGE_CONTENT_CHUNK_SIZE = 64 * 1024;

    /**
     * Gives the connection and mode state, the event executor, the event sources for the waiters
     * and the command submission.
     */
    private final OLYCamera.PlaybackTraitContext context;

    protected OLYCameraPlaybackTrait(OLYCamera.PlaybackTraitContext context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    public void downloadContentList(final OLYCamera.DownloadContentListCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                // The whole two-level listing runs as one submitted command; an empty root gives
                // an empty list, and contents keep the order of their folders.
                List<OLYCameraFileInfo> files = submit(session -> {
                    // Each entry of the root is a folder; the contents are the files in them.
                    List<OLYCameraFileInfo> list = new ArrayList<>();
                    for (OLYCameraFileInfo folder : session.getContentList(CONTENT_ROOT, COMMAND_TIMEOUT)) {
                        // Joins the directory the entry reports and its name with "/" to list that
                        // folder.
                        String path = folder.getDirectoryPath() + "/" + folder.getFilename();
                        list.addAll(session.getContentList(path, COMMAND_TIMEOUT));
                    }
                    return list;
                });
                callback.onCompleted(files);
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    public void downloadContentThumbnail(final String path, final OLYCamera.DownloadImageCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                // A thumbnail uses the short timeout, unlike the screennail and downloads below.
                OLYCameraImage image = submit(session -> session.downloadContentThumbnail(path, COMMAND_TIMEOUT));
                callback.onCompleted(image.getData(), image.getMetadata());
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    public void downloadContentScreennail(final String path, final OLYCamera.DownloadImageCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                OLYCameraImage image = submit(session -> session.downloadContentScreennail(path, DOWNLOAD_TIMEOUT));
                callback.onCompleted(image.getData(), image.getMetadata());
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    public void downloadImage(final String path, final float resize, final OLYCamera.DownloadImageCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                // progressListener adapts the callback's onProgress so the session can report the
                // transfer as it runs.
                final OLYCameraCommandProgressListener listener = progressListener(callback::onProgress);
                OLYCameraImage image = submit(session -> {
                    // An exact float comparison with IMAGE_RESIZE_NONE picks the full-size
                    // download; any other value asks the camera for a resized image.
                    if (resize == OLYCamera.IMAGE_RESIZE_NONE) {
                        return session.downloadContent(path, DOWNLOAD_TIMEOUT, listener);
                    }
                    return session.downloadResizedImage(path, resize, DOWNLOAD_TIMEOUT, listener);
                });
                callback.onCompleted(image.getData(), image.getMetadata());
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    public void downloadContent(final String path, final OLYCamera.DownloadContentCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                final OLYCameraCommandProgressListener listener = progressListener(callback::onProgress);
                OLYCameraImage image = submit(session -> session.downloadContent(path, DOWNLOAD_TIMEOUT, listener));
                callback.onCompleted(image.getData());
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    /**
     * The camera sends a file in one piece; this downloads it and then hands it on in consecutive
     * chunks, each with the share of the file delivered so far.
     */
    public void downloadLargeContent(final String path, final OLYCamera.DownloadLargeContentCallback callback) {
        context.runOnEventExecutor(() -> {
            try {
                checkPlayback();
                // No progress listener is passed, so onProgress is called only after the whole
                // file has arrived.
                OLYCameraImage image = submit(session -> session.downloadContent(path, DOWNLOAD_TIMEOUT, null));
                byte[] data = image.getData();
                // Example: 150000 bytes give chunks 0–65536, 65536–131072 and 131072–150000, with
                // progress about 0.437, 0.874 and 1.0; an empty file gives no onProgress call
                // before onCompleted.
                for (int offset = 0; offset < data.length; offset += LARGE_CONTENT_CHUNK_SIZE) {
                    int end = Math.min(data.length, offset + LARGE_CONTENT_CHUNK_SIZE);
                    byte[] chunk = Arrays.copyOfRange(data, offset, end);
                    // The rate is end over the total, so the last chunk always reports 1.0.
                    callback.onProgress(chunk, new OLYCamera.ProgressEvent((float) end / data.length, false));
                }
                callback.onCompleted();
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            }
        });
    }

    /**
     * Blocks the caller's thread until the camera replies.
     */
    public int countNumberOfContents() throws OLYCameraKitException {
        checkPlayback();
        return submit(session -> session.countNumberOfContents(COMMAND_TIMEOUT));
    }

    /**
     * A movie (by its file extension) is described by the movie information command, which gives
     * among others its "playtime"; any other content by the image information command.
     */
    public Map<String, Object> inquireContentInformation(final String path) throws OLYCameraKitException {
        checkPlayback();
        // Locale.US keeps upper-casing independent of the device locale, so "clip.mp4" matches
        // ".MP4"; a null path throws NullPointerException here, after the checks.
        String name = path.toUpperCase(Locale.US);
        final boolean movie = name.endsWith(".MOV") || name.endsWith(".MP4");
        return submit(session -> movie
                ? session.inquireMovieInformation(path, COMMAND_TIMEOUT)
                : session.inquireImageInformation(path, COMMAND_TIMEOUT));
    }

    /**
     * Checks the camera's write-back limits (data size, and the image size against "maxresolution",
     * WIDTHxHEIGHT) and its room, uploads the JPEG, and completes on EndWriteBackTransfer.
     * The aspect arguments have no wire parameter.
     */
    public void uploadImage(final byte[] data, int aspectWidth, int aspectHeight, final Date inAt, final Date outAt,
            final OLYCamera.ProgressCallback callback) {
        context.runOnEventExecutor(() -> {
            EventWaiter waiter = null;
            try {
                checkPlayback();
                // The limits come as Strings; a missing key or a value that does not parse throws
                // a RuntimeException, which the catch below reports through error.
                Map<String, Object> limits = submit(session -> session.getWriteBackLimits(COMMAND_TIMEOUT));
                long maxDataSize = Long.parseLong((String) limits.get(OLYCameraCgiCommand.CommandResultWritebackMaxdatasizeKey));
                // E.g. "4000x3000" gives maxWidth 4000 and maxHeight 3000.
                String[] maxResolution = ((String) limits.get(OLYCameraCgiCommand.CommandResultWritebackMaxresolutionKey)).split("x");
                int maxWidth = Integer.parseInt(maxResolution[0]);
                int maxHeight = Integer.parseInt(maxResolution[1]);
                // inJustDecodeBounds reads only the size without building a bitmap; when the data
                // cannot be decoded, outWidth and outHeight are not positive, which the check
                // below rejects.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // The image fits when its longer and shorter sides fit those of the maximum.
                if (data.length > maxDataSize || bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || Math.max(bounds.outWidth, bounds.outHeight) > Math.max(maxWidth, maxHeight)
                        || Math.min(bounds.outWidth, bounds.outHeight) > Math.min(maxWidth, maxHeight)) {
                    throw error("The value for parameter 'data' is invalid.");
                }
                // The camera counts how many images of this data size it can still store; zero or
                // fewer refuses the upload.
                int writable = submit(session -> session.countWritableImages(data.length, COMMAND_TIMEOUT));
                if (writable <= 0) {
                    throw error("The camera has no room for the image.");
                }
                // Prepared before the upload command so an EndWriteBackTransfer sent during or
                // right after it is not missed.
                waiter = prepare(context.getWriteBackEvents());
                submit(session -> {
                    session.uploadImage(data, inAt, outAt, DOWNLOAD_TIMEOUT);
                    return null;
                });
                // No cancel action is given and the result is not checked; progress events reach
                // the callback until the end event.
                awaitEnd(waiter, CameraEvent.EventId.EndWriteBackTransfer, callback::onProgress, null);
                callback.onCompleted();
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            } catch (RuntimeException e) {
                callback.onErrorOccurred(error(e));
            } finally {
                // Once prepared, the waiter is released on every path, failures included.
                if (waiter != null) {
                    waiter.release();
                }
            }
        });
    }

    /**
     * Develops a RAW content with the edit XML. For a preview the developed JPEG is downloaded
     * after EndEditingRawImage; when stored, onCompleted gets no data and empty metadata.
     */
    public void developRawImage(final String path, final String optionXml, final boolean preview,
            final OLYCamera.DownloadImageCallback callback) {
        context.runOnEventExecutor(() -> {
            EventWaiter waiter = null;
            try {
                checkPlayback();
                // Prepared before the develop command, as in uploadImage, so EndEditingRawImage is
                // not missed.
                waiter = prepare(context.getRawImageEditEvents());
                submit(session -> {
                    session.developRawImage(path, optionXml, preview, COMMAND_TIMEOUT);
                    return null;
                });
                awaitEnd(waiter, CameraEvent.EventId.EndEditingRawImage, callback::onProgress, null);
                // The preview is downloaded only after the end event, once the camera has finished
                // developing.
                OLYCameraImage image = preview
                        ? submit(session -> session.downloadRawEditPreview(DOWNLOAD_TIMEOUT))
                        : new OLYCameraImage(null);
                callback.onCompleted(image.getData(), image.getMetadata());
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            } finally {
                if (waiter != null) {
                    waiter.release();
                }
            }
        });
    }

    /**
     * The caller's XML goes to the camera unchanged.
     */
    public void mergeVideoClips(String optionXml, OLYCamera.ProgressCallback callback) {
        editVideo(optionXml, callback);
    }

    public void resizeVideoFrame(String path, float resize, ResizeQuality quality,
            OLYCamera.ProgressCallback callback) {
        // %1.0f writes the resize without decimals, e.g. 1920.0 becomes "1920"; the quality
        // becomes "fine" or "normal", and a null quality is written as "null".
        String xml = String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<edit><resize><file>%s</file><size>%1.0f</size><quality>%s</quality></resize></edit>",
                path, resize, quality == null ? null : quality.name().toLowerCase(Locale.US));
        editVideo(xml, callback);
    }

    /**
     * Sends the video edit, reports ProgressRate as cancellable progress and completes on
     * EndEditingVideo. A requested cancellation sends the cancel command and ends with an error.
     */
    private void editVideo(final String xml, final OLYCamera.ProgressCallback callback) {
        context.runOnEventExecutor(() -> {
            EventWaiter waiter = null;
            try {
                checkPlayback();
                waiter = prepare(context.getVideoEditEvents());
                submit(session -> {
                    session.editVideo(xml, COMMAND_TIMEOUT);
                    return null;
                });
                // awaitEnd gets a cancel action that sends cancelVideoEditing; it returns true
                // when EndEditingVideo arrives and false after a cancellation, which becomes the
                // error below.
                if (awaitEnd(waiter, CameraEvent.EventId.EndEditingVideo, callback::onProgress, () -> {
                    submit(session -> {
                        session.cancelVideoEditing(COMMAND_TIMEOUT);
                        return null;
                    });
                })) {
                    callback.onCompleted();
                } else {
                    // Thrown inside the try so the catch reports it through onErrorOccurred and
                    // the finally still releases the waiter.
                    throw error("The operation was cancelled.");
                }
            } catch (OLYCameraKitException e) {
                callback.onErrorOccurred(e);
            } finally {
                if (waiter != null) {
                    waiter.release();
                }
            }
        });
    }

    /**
     * The checks run in this order, so the first failing condition decides the message.
     */
    private void checkPlayback() throws OLYCameraKitException {
        if (!context.isConnected()) {
            throw error("The instance is not connected to the camera.");
        }
        if (!context.isWifiConnection()) {
            throw error("The operation requires that the instance is connected to the camera over Wi-Fi.");
        }
        if (!context.isPlaybackMode()) {
            throw error("The operation requires that the camera entered 'OLYCamera.RunMode#Playback' mode.");
        }
    }

    /**
     * An ExecutionException carrying an OLYCameraKitException is rethrown as that exception, so
     * callers see the camera's own error; any other cause or exception is wrapped by error.
     */
    private <T> T submit(OLYCamera.ThrowingFunction<T, CameraSession> command) throws OLYCameraKitException {
        try {
            return context.submitCommand(command);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof OLYCameraKitException ? (OLYCameraKitException) cause : error(cause);
        } catch (Exception e) {
            throw error(e);
        }
    }
}
