package jp.co.sellerex.camerakit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.sellerex.camerakit.internal.AudioStreamReceiver;
import jp.co.sellerex.camerakit.internal.BluetoothSupport;
import jp.co.sellerex.camerakit.internal.CameraEvent;
import jp.co.sellerex.camerakit.internal.OLYCameraEventExtension;
import jp.co.sellerex.camerakit.internal.EventStream;
import jp.co.sellerex.camerakit.internal.EventWaiter;
import jp.co.sellerex.camerakit.internal.OLYCameraImage;
import jp.co.sellerex.camerakit.internal.LiveViewStreamer;
import jp.co.sellerex.camerakit.internal.VideoStreamReceiver;
import jp.co.sellerex.camerakit.rtpheader.OLYCameraRtpHeaderExtension;

/**
 * The communication with events from the camera always occurs
 * asynchronously by using separate threads.
 */
@OLYPublicAPI
public class OLYCamera {

	protected static final String VERSION = "1.1.2";

	protected static final String BUILD_NUMBER = "20160301";

	/**
	 * Returns a brief description of the {@link OLYCamera} object.
	 *
	 * @return the string description of the object.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Returns a string that represents the OLYCameraKit version.
	 *
	 * @return a string that represents the OLYCameraKit version.
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Returns a string that represents the OLYCameraKit build number.
	 *
	 * @return a string that represents the OLYCameraKit build number.
	 */
	public static String getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * Creates an {@link OLYCamera} object.
	 */
	public OLYCamera() {

		if (BuildFlags.isAdministrator()) {
			OLYCameraLog.d("OLYCameraKit for administrator");
		}

		OLYCameraLog.i("OLYCameraKit Version=%s", getVersion());

		OLYCameraLog.d("OLYCameraKit BuildNumber=%s", getBuildNumber());

		// The executor fields are null when the constructor runs, so every instance gets its own
		// three executors. Work sent with submit(...).get() runs one task at a time in submission
		// order, and the caller blocks until its task finishes.
		if (eventExecutor == null) {
			// This executor runs one task at a time.
			eventExecutor = Executors.newFixedThreadPool(1);
		}

		if (commandExecutor == null) {
			// This executor runs one task at a time.
			commandExecutor = Executors.newFixedThreadPool(1);
		}

		if (downloadExecutor == null) {
			// This executor runs one task at a time.
			downloadExecutor = Executors.newFixedThreadPool(1);
		}

		appContext = null;

		connected = false;

		runMode = RunMode.Unknown;

		currentConnectionType = ConnectionType.NotConnected;

		// bluetoothConnection is null when Bluetooth LE is unavailable.
		if (BluetoothSupport.isBluetoothLeAvailable()) {
			bluetoothConnection = new BluetoothConnection();
		} else {
			bluetoothConnection = null;
		}

		wifiConnection = new WifiConnection();

		bluetoothLeSession = new BluetoothLeSession();

		// 5555 is the initial live view port. setLiveViewStreamingPort changes it.
		liveViewStreamer = new LiveViewStreamer(5555);

		videoRecorder = new VideoRecorder();

		eventStream = new EventStream();

		bleEventSession = new BleEventSession();

		audioReceiver = new AudioStreamReceiver();

		videoReceiver = new VideoStreamReceiver();

		liveViewStreamer.setImageListener(new LiveViewStreamer.ImageListener() {

			@Override
			public void onReceiveLiveImage(OLYCameraImage image) {

				// Measure the size of the live image without decoding its pixels.

				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;

				BitmapFactory.decodeByteArray(image.getData(), 0,
						image.getData().length, options);

				// This is kept apart from the requested liveViewSize: it is the size measured from
				// the latest frame. Focus rectangles are normalized against it, and it is
				// refreshed on every frame.
				liveImageSize = new LiveViewSize(options.outWidth, options.outHeight);

				if (liveViewListener != null) {

					liveViewListener.onUpdateLiveView(
							OLYCamera.this, image.getData(), image.getMetadata());
				}
			}

			@Override
			public void onReceiveCapturedImagePreview(OLYCameraImage image) {

				if (recordingSupportsListener != null) {

					recordingSupportsListener
						.onReceiveCapturedImagePreview(OLYCamera.this, image.getData(), image.getMetadata());
				}
			}
		});

		// One listener serves both live view sources, so RTP header extensions reach statusTrait
		// over Wi-Fi and over Bluetooth LE alike.
		final LiveViewStreamer.RtpHeaderListener onReceiveRtpHeaderListener = new LiveViewStreamer.RtpHeaderListener() {

			@Override
			public void onReceiveRtpHeader(Map<String, OLYCameraRtpHeaderExtension> extensions) {
				statusTrait.updateWithRtpHeaderExtensions(extensions);
			}
		};

		liveViewStreamer.setRtpHeaderListener(onReceiveRtpHeaderListener);

		videoRecorder.setRtpHeaderListener(onReceiveRtpHeaderListener);

		// The same listener is set on the Wi-Fi event stream and on the Bluetooth LE event session
		// below, so every case must work over either transport.
		final EventStream.EventListener onPushEventListener = new EventStream.EventListener() {

			@Override
			public void onReceiveEvent(EventStream stream, final CameraEvent e) {

				OLYCameraLog.d("e.eventId=%s", e.getEventType().name());

				switch (e.getEventType()) {

				case ChangedBatteryLevel: {
					// A battery level event is handled as a change of the BATTERY_LEVEL property.
					handleCameraPropertyChanged("BATTERY_LEVEL");
					break;
				}

				case DidChangeCameraPropertyValue: {
					// CameraPropertyListener: notify the change
					handleCameraPropertyChanged(((OLYCameraEventExtension.CameraPropertyValueExtension) e.getPayload()).getName());
					break;
				}

				// The listener is told first that an image is coming. The download runs on
				// downloadExecutor so this callback is not held for up to 60 seconds. If the
				// session is gone by the time the task runs, neither the receive callback nor the
				// failure callback is called.
				case RequiredSavingImageForShutterMode:
				case RequiredSavingImage: {

					if (recordingSupportsListener != null) {
						recordingSupportsListener.onReadyToReceiveCapturedImage(OLYCamera.this);
					}

					downloadExecutor.execute(new Runnable() {

						@Override
						public void run() {

							if (getCurrentSession() == null) {
								return;
							}

							try {

								final double timeout = 60.0;

								OLYCameraLog.d("start action that download original image");

								OLYCameraImage image = getCurrentSession().downloadOriginalImage(timeout);

								OLYCameraLog.d("finish action that download original image");

								if (recordingSupportsListener != null) {

									recordingSupportsListener
										.onReceiveCapturedImage(OLYCamera.this, image.getData(), image.getMetadata());
								}

							} catch (Exception cause) {

								if (recordingSupportsListener != null) {

									recordingSupportsListener
										.onFailToReceiveCapturedImage(OLYCamera.this, cause);
								}
							}
						}
					});
					break;
				}

				case EndFocusing: {

					// The size is read once so all four divisions use the same size even if a new
					// frame replaces liveImageSize meanwhile. Only an "ok" result with a rectangle
					// is converted. For example, (80, 60, 240, 180) on a 320x240 image becomes
					// (0.25, 0.25, 0.75, 0.75).
					LiveViewSize imageSize = liveImageSize;

					OLYCameraEventExtension.AutoFocusExtension result = e.getFocusResult();

					// Convert the coordinates on live image into the normalized coordinates.

					if (result.getResult().equals("ok") && result.getRect() != null) {

						RectF rect = new RectF(result.getRect());

						rect.left /= (float) imageSize.getWidth();
						rect.top /= (float) imageSize.getHeight();
						rect.right /= (float) imageSize.getWidth();
						rect.bottom /= (float) imageSize.getHeight();

						// It updates the instance only.
						result.setRect(rect);
					}

					recordingTrait.onChangeAutoFocusResult(e.getFocusResult());

					takingEvents.post(e);
					break;
				}

				case ReadyCapturing:
				case BeginCapturing:
				case BeginNoiseReduction:
				case EndNoiseReduction:
				case EndCapturing:
				case Finished: {
					takingEvents.post(e);
					break;
				}

				case CreatedRecview: {

					if (recordingSupportsListener != null) {
						recordingSupportsListener.onReadyToReceiveCapturedImagePreview(OLYCamera.this);
					}

					// takingEvents.post runs on the download thread after the session check, so a
					// recview event handled after a disconnect is not posted.
					downloadExecutor.execute(new Runnable() {

						@Override
						public void run() {

							if (getCurrentSession() == null) {
								return;
							}

							takingEvents.post(e);

							try {

								final double timeout = 60.0;

								OLYCameraLog.d("start action that download recview image");

								OLYCameraImage image = getCurrentSession().downloadRecviewImage(timeout);

								OLYCameraLog.d("finish action that download recview image");

								if (recordingSupportsListener != null) {

									if (statusTrait.getLiveImageOrientation() != -1) {
										image.getMetadata().put("Orientation", String.valueOf(statusTrait.getLiveImageOrientation()));
									}

									recordingSupportsListener
										.onReceiveCapturedImagePreview(OLYCamera.this, image.getData(), image.getMetadata());
								}

							} catch (Exception cause) {

								if (recordingSupportsListener != null) {

									recordingSupportsListener
										.onFailToReceiveCapturedImagePreview(OLYCamera.this, cause);
								}
							}
						}
					});
					break;
				}

				case EndCapturingVideo: {

					recordingTrait.onStopRecordingVideo();

					break;
				}

				case ProgressRate: {
					rawImageEditEvents.post(e);

					progressEvents.post(e);

					videoEditEvents.post(e);

					writeBackEvents.post(e);

					unprotectEvents.post(e);

					eraseCardEvents.post(e);

					formatCardEvents.post(e);

					pixelMappingEvents.post(e);

					break;
				}

				case ChangedLensState:
				case ChangedMediaState:
				case ChangedCameraTemperature: {

					// The status is refreshed on eventExecutor so this callback does not wait for
					// the command. A failed refresh is dropped without notice, and the cached
					// status stays as it was.
					eventExecutor.execute(new Runnable() {

						@Override
						public void run() {
							Map<String, Object> cameraStatus;
							try {
								cameraStatus = commandExecutor.submit(new Callable<Map<String, Object>> () {
										public Map<String, Object> runCommandForMap() throws Exception {

											final double timeout = 10.0;

											return getCurrentSession().getState(timeout);
										}

										@Override
										public Map<String, Object> call() throws Exception {
											return runCommandForMap();
										}
									}).get();

							} catch (Exception cause) {
								return;
							}

							// Notify changes of the camera status into the current instance.
							statusTrait.updateWithCommandResultOfGetState(cameraStatus);
						}
					});
					break;
				}

				case EndEditingRawImage: {
					rawImageEditEvents.post(e);
					break;
				}

				case EndZooming: {

					recordingSupportsTrait.onStopDrivingZoomLens();

					break;
				}

				case EndPlayingVideo: {

					// This uses the network connection, so it runs on the event thread.
					eventExecutor.execute(new Runnable() {

						@Override
						public void run() {

							// This does nothing unless a video is still marked as playing. If the
							// trait fails to stop, the listener is not told.
							if (!playbackStreamingTrait.isPlayingVideo()) {
								return;
							}

							try {

								playbackStreamingTrait.didStopPlayingVideo();

							} catch (OLYCameraKitException cause) {
								return;
							}

							if (playbackStreamListener != null) {

								playbackStreamListener.onFinishPlayingVideo(true);
							}
						}
					});
					break;
				}

				case EndPlayingVideoForcefully: {

					// We do not process this event.

					break;
				}

				case UnlockedAutoFocus: {

					// An unlock is reported as a change of AF_LOCK_STATE, so its cached value is
					// dropped and the property listener is notified.
					handleCameraPropertyChanged("AF_LOCK_STATE");

					break;
				}

				case UnlockedAutoExposure: {

					handleCameraPropertyChanged("AE_LOCK_STATE");

					break;
				}

				case EndEditingVideo: {

					progressEvents.post(e);

					videoEditEvents.post(e);

					break;
				}

				case EndWriteBackTransfer: {
					writeBackEvents.post(e);
					break;
				}

				case EndUnprotectingAllData: {
					unprotectEvents.post(e);
					break;
				}

				case BeginRecordingVideo: {

					recordingTrait.onStartRecordingVideo();

					break;
				}

				case ChangedCameraMode: {
					cameraModeEvents.post(e);
					break;
				}

				case EndFormatingCard: {
					formatCardEvents.post(e);
					break;
				}

				case EndErasingAllDataFromCard: {

					eraseCardEvents.post(e);
					break;
				}

				case EndPixelMapping: {

					pixelMappingEvents.post(e);
					break;
				}

				default: {
					// Any event type not listed only logs a warning.
					OLYCameraLog.w("Unexpected condition has occurred. There may be a problem with the library.");
					break;
				}

				}
			}

			@Override
			public void onDisconnect(EventStream stream) {

				// The event stream reporting its end is treated as the camera dropping the
				// connection.
				onDisconnectedByCamera();
			}

			// Drops the cached value of the named property, and also its cached value list unless
			// its list is in the static set. It then notifies the property listener. A null name
			// is ignored.
			private void handleCameraPropertyChanged(
					final String name) {

				OLYCameraLog.d(String.format("a property is changed: %s", name));

				if (name == null) {
					return;
				}

				propertyTrait.clearValueCache(new HashSet<String>() {
					// An anonymous HashSet subclass is Serializable, hence the serialVersionUID.
					private static final long serialVersionUID = 5265428741702708645L;

					{
						add(name);
					}
				});

				if (!PropertyNames.getStaticListPropertyNames().contains(name)) {
					propertyTrait.clearListCache(new HashSet<String>() {
						private static final long serialVersionUID = 5265428741702708645L;

						{
							add(name);
						}
					});
				}

				// CameraPropertyListener: notify the change
				if (cameraPropertyListener != null) {

					OLYCameraLog.d(String.format("The instance notifies didChangeCameraProperty:%s", name));

					cameraPropertyListener.onUpdateCameraProperty(OLYCamera.this, name);
				}
			}
		};

		eventStream.setEventListener(onPushEventListener);

		bleEventSession.setEventListener(onPushEventListener);

		AudioStreamReceiver.PacketListener audioPacketListener = new AudioStreamReceiver.PacketListener() {

			@Override
			public void onReceivePacket(byte[] packet, long timestamp) {

				// Audio is passed on only while a video is playing; packets arriving at any other
				// time are discarded.
				if (playbackStreamListener == null) {
					return;
				}

				if (!playbackStreamingTrait.isPlayingVideo()) {
					return;
				}

				playbackStreamListener.onReceiveAudio(packet, timestamp);
			}

			// This only logs. The playback state is left as it is.
			@Override
			public void onDisconnect() {
				if (playbackStreamingTrait.isPlayingVideo()) {
					OLYCameraLog.e("The instance is disconnected by the camera.");
					return;
				}

				if (runMode == RunMode.Playstream) {
					OLYCameraLog.e("The instance is disconnected by the camera.");
					return;
				}
			}
		};

		audioReceiver.setPacketListener(audioPacketListener);

		VideoStreamReceiver.FrameListener videoFrameListener = new VideoStreamReceiver.FrameListener() {

			@Override
			public void onReceiveFrame(OLYCameraImage image, long timestamp) {

				if (playbackStreamListener == null) {
					return;
				}

				if (!playbackStreamingTrait.isPlayingVideo()) {
					return;
				}

				playbackStreamListener.onReceiveVideo(image, timestamp);
			}
		};

		videoReceiver.setFrameListener(videoFrameListener);

		// autoStartLiveView starts out true; administrator builds turn it off.
		if (BuildFlags.isAdministrator()) {
			autoStartLiveView = false;
		}
	}

	/**
	 * Returns the session that matches the current connection type,
	 * or null when the instance is not connected.
	 */
	private CameraSession getCurrentSession() {
		if (getConnectionType() == ConnectionType.WiFi) {
			return wifiConnection;
		}
		if (getConnectionType() == ConnectionType.BluetoothLE) {
			return bluetoothLeSession;
		}
		// Tasks already queued on an executor can get null here once a disconnect has reset the
		// connection type.
		return null;
	}

	/**
	 * The context that used to create or configure the sessions of
	 * the camera.
	 */
	private Context appContext;

	/**
	 * Returns the context that used to create or configure the sessions of the camera.
	 *
	 * @return the context that used to create or configure the sessions of the camera.
	 * The default value is null.
	 */
	@OLYPublicAPI
	public Context getContext() {

		OLYCameraLog.i("");
		return appContext;
	}

	/**
	 * Sets the context that used to create or configure the sessions of the camera.
	 *
	 * @param context the context that used to create or configure the sessions of the camera.
	 * The default value is null.
	 */
	@OLYPublicAPI
	public void setContext(Context context) {

		OLYCameraLog.i("context=%s", context);

		// This is only a warning. The new context is stored even while connected.
		if (connected) {
			OLYCameraLog.w("You should not change the context during connected to the camera.");
		}

		appContext = context;
	}

	/**
	 * The connection type of the wireless communication to the camera.
	 */
	@OLYPublicAPI
	public static enum ConnectionType {
		/**
		 * The instance is not connected to the camera.
		 */
		NotConnected,

		/**
		 * The instance is connected to the camera over Wi-Fi.
		 */
		WiFi,

		/**
		 * The instance is connected to the camera over Bluetooth LE.
		 */
		BluetoothLE
	}

	/**
	 * Bluetooth service UUIDs to use scanning.
	 */
	private static final UUID[] BLUETOOTH_SERVICE_UUIDS = new UUID[] {
			UUID.fromString("0391D26E-625B-4736-B4DA-3BB0910ECEC5") };

	/**
	 * Returns the Bluetooth service UUIDs to use scanning to discover
	 * the camera's device.
	 *
	 * @return the Bluetooth service UUIDs to use scanning to discover
	 * the camera's device.
	 */
	public static UUID[] getBluetoothServices() {
		// Returns the shared array itself, so a caller that writes into it changes it for every
		// later caller.
		return BLUETOOTH_SERVICE_UUIDS;
	}

	/**
	 * Returns the Bluetooth device of the camera.
	 *
	 * @return the Bluetooth device of the camera.
	 */
	@OLYPublicAPI
	public BluetoothDevice getBluetoothDevice() {

		OLYCameraLog.i("");
		return bluetoothConnection.getDevice();
	}

	/**
	 * Sets the Bluetooth device of the camera.
	 *
	 * @param device the Bluetooth device of the camera.
	 */
	@OLYPublicAPI
	public void setBluetoothDevice(BluetoothDevice device) {

		OLYCameraLog.i("device=%s", device);

		bluetoothConnection.setDevice(device);
	}

	/**
	 * Bluetooth password to connect to the camera. Nullable.
	 */
	private String bluetoothPassword;

	/**
	 * The flag that indicates whether to prepare for recording when
	 * the camera is powered on.
	 */
	private boolean prepareForRecordingWhenPowerOn;

	/**
	 * Returns the Bluetooth password to connect to the camera.
	 *
	 * @return the Bluetooth password to connect to the camera. The
	 * default value is null.
	 */
	@OLYPublicAPI
	public String getBluetoothPassword() {

		OLYCameraLog.i("");
		return bluetoothPassword;
	}

	/**
	 * Sets the Bluetooth password to connect to the camera.
	 *
	 * @param password the Bluetooth password to connect to the camera.
	 */
	@OLYPublicAPI
	public void setBluetoothPassword(String password) {

		// The password itself is never written to the log.
		OLYCameraLog.i("password=%s", password != null ? "********" : null);

		bluetoothPassword = password;
	}

	/**
	 * Returns the flag that indicates whether to prepare for
	 * recording when the camera is powered on.
	 *
	 * @return the flag that indicates whether to prepare for
	 * recording when the camera is powered on. The default value is
	 * false.
	 */
	@OLYPublicAPI
	public boolean isBluetoothPrepareForRecordingWhenPowerOn() {

		OLYCameraLog.i("");
		return prepareForRecordingWhenPowerOn;
	}

	/**
	 * Sets the flag that indicates whether to prepare for recording
	 * when the camera is powered on.
	 *
	 * @param prepareForRecordingWhenPowerOn the flag that indicates
	 * whether to prepare for recording when the camera is powered on.
	 */
	@OLYPublicAPI
	public void setBluetoothPrepareForRecordingWhenPowerOn(
			boolean prepareForRecordingWhenPowerOn) {

		OLYCameraLog.i("prepareForRecordingWhenPowerOn=%s",
				String.valueOf(prepareForRecordingWhenPowerOn));

		this.prepareForRecordingWhenPowerOn = prepareForRecordingWhenPowerOn;
	}

	/**
	 * Checks whether the camera requires a password for authentication
	 * before connecting to it.
	 *
	 * @return true if the camera requires bluetooth password, otherwise
	 * false.
	 * @throws OLYCameraKitException if this instance is already
	 * connected to the camera or if it is impossible to check the
	 * camera configuration due to an error.
	 */
	@OLYPublicAPI
	public boolean isConnectingRequiresBluetoothPassword() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is already connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// A temporary Bluetooth LE connection is opened just for this query. Each failure undoes
		// exactly the steps done so far, in reverse order, and the success path closes everything
		// as well.
		bluetoothConnection.setContext(appContext);

		try {

			bluetoothConnection.connect();

		} catch (BluetoothConnectionException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			bluetoothLeSession.open(bluetoothConnection);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothConnection.disconnect();

			throw theException;
		}

		String resultValue;

		try {

			final double timeout = 10.0;

			resultValue = bluetoothLeSession.inquirePasswordSetting(timeout);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothLeSession.close();

			bluetoothConnection.disconnect();

			throw theException;
		}

		// Only the exact string "ON" counts. Any other reply, including null, yields false.
		boolean result = "ON".equals(resultValue);

		bluetoothLeSession.close();

		bluetoothConnection.disconnect();

		return result;
	}

	/**
	 * Wakes up a turned-off camera over Bluetooth LE.
	 *
	 * <p>Supposed to be called only when the instance is
	 * disconnected from the camera. The Bluetooth LE connection is
	 * closed afterwards.</p>
	 *
	 * @throws OLYCameraKitException if the error occurs during Bluetooth
	 * connection or the authentication fails.
	 */
	@OLYPublicAPI
	public void wakeup() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
							"The instance is already connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// The context has to be set because the Bluetooth connection is configured with it just
		// below.
		if (appContext == null) {

			OLYCameraKitException theException = new OLYCameraKitException(
							"Application must set Context before to wakeup camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		bluetoothConnection.setContext(appContext);

		try {

			bluetoothConnection.connect();

		} catch (BluetoothConnectionException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			bluetoothLeSession.open(bluetoothConnection);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothConnection.disconnect();

			throw theException;
		}

		// Send command
		String result;

		// connectBluetooth maps the same flag to the same two modes.
		int mode = prepareForRecordingWhenPowerOn ? 1 : 2;

		try {

			final double timeout = 15.0;

			result = bluetoothLeSession.wakeup(mode, timeout);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothLeSession.close();

			bluetoothConnection.disconnect();

			throw theException;
		}

		// The result is unauthorized.
		if ("Denied".equals(result)) {

			// We can not continue the process, because there is no password yet.

			if (bluetoothPassword == null) {
				OLYCameraKitException theException = new OLYCameraKitException(
						"Failed to authenticate. Please confirm the value of the property 'bluetoothPassword'.");

				OLYCameraLog.e(theException.getMessage());

				bluetoothLeSession.close();

				bluetoothConnection.disconnect();

				throw theException;
			}

			// Send authentication
			try {

				final double timeout = 10.0;

				// After authenticating, the wakeup is retried exactly once. A second "Denied"
				// means the password was rejected.
				bluetoothLeSession.authenticate(bluetoothPassword, false, timeout);

			} catch (CameraCommandException cause) {
				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				bluetoothLeSession.close();

				bluetoothConnection.disconnect();

				throw theException;
			}

			// Send the command again.
			try {

				final double timeout = 15.0;

				result = bluetoothLeSession.wakeup(mode, timeout);

			} catch (CameraCommandException cause) {
				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				bluetoothLeSession.close();

				bluetoothConnection.disconnect();

				throw theException;
			}

			// The result is unauthorized.
			if ("Denied".equals(result)) {

				// The password is invalid.
				OLYCameraKitException theException = new OLYCameraKitException(
						"Failed to authenticate. Please confirm the value of the property 'bluetoothPassword'.");

				OLYCameraLog.e(theException.getMessage());

				bluetoothLeSession.close();

				bluetoothConnection.disconnect();

				throw theException;
			}
		}

		// Release the bluetooth connection and other resources.
		bluetoothLeSession.close();

		bluetoothConnection.disconnect();
	}

	/**
	 * Bluetooth connectivity to connect over Bluetooth LE. Nullable.
	 */
	private BluetoothConnection bluetoothConnection;

	/**
	 * Connectivity to connect over Wi-Fi. Nonnull.
	 */
	private WifiConnection wifiConnection;

	/**
	 * Session to send the commands to the camera over Bluetooth LE. Nonnull.
	 */
	private BluetoothLeSession bluetoothLeSession;

	/**
	 * Live view streamer over Wi-Fi.
	 */
	private LiveViewStreamer liveViewStreamer;

	/**
	 * Live view receiver over Bluetooth LE.
	 */
	private VideoRecorder videoRecorder;

	/**
	 * Instance to observe the events from the camera over Wi-Fi.
	 * Nonnull.
	 */
	private EventStream eventStream;

	/**
	 * Instance to handle the events from the camera over
	 * Bluetooth LE. Nonnull.
	 */
	private BleEventSession bleEventSession;

	/**
	 * Receiver of the audio during playback streaming. Nonnull.
	 */
	private AudioStreamReceiver audioReceiver;

	/**
	 * Receiver of the video during playback streaming. Nonnull.
	 */
	private VideoStreamReceiver videoReceiver;

	/**
	 * A flag to indicate whether the connection is already
	 * established or not.
	 */
	private boolean connected;

	/**
	 * Current connection type of this instance.
	 *
	 * <p>The initial value is <code>NotConnected</code>.</p>
	 */
	private ConnectionType currentConnectionType;

	/**
	 * The connection listener that receives events from the
	 * camera.
	 */
	private OLYCameraConnectionListener connectionListener;

	/**
	 * Sets the connection listener that receives events from the
	 * camera such as that a connection is disconnected.
	 *
	 * @param l the connection listener that receives events from
	 * the camera.
	 */
	@OLYPublicAPI
	public void setConnectionListener(
			OLYCameraConnectionListener l) {

		connectionListener = l;
	}

	/**
	 * Current connection type of this instance.
	 *
	 * @return the current connection type of this instance.
	 *
	 * @see ConnectionType
	 */
	@OLYPublicAPI
	public ConnectionType getConnectionType() {
		return currentConnectionType;
	}

	/**
	 * Returns whether the instance is already connected to the camera
	 * or not.
	 *
	 * @return true if the instance is already connected to the
	 * camera, otherwise false.
	 */
	@OLYPublicAPI
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Checks whether the camera is reachable via Wi-Fi.
	 *
	 * @param connectionType the type of connection. Only Wi-Fi is accepted.
	 * @param timeout the timeout in msec to try to connect to the camera.
	 * A negative value selects the default timeout.
	 * @return true if the camera is reachable via Wi-Fi.
	 */
	@OLYPublicAPI
	public boolean canConnect(ConnectionType connectionType, long timeout) {

		// This never throws. Every failure is logged and reported as false, and the exceptions
		// built below exist only for their messages. The Wi-Fi session opened for the probe is
		// closed on every path, including success.
		OLYCameraLog.i("connectionType=%s", connectionType);

		// Only Wi-Fi can be probed. Any other type, null included, gives false.
		if (connectionType != ConnectionType.WiFi) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The value for parameter 'connectionType' is invalid.");

			OLYCameraLog.e(theException.getMessage());

			return false;
		}

		if (connected) {

			OLYCameraLog.w("The instance is already connected to the camera.");

			return false;
		}

		double commandTimeout;

		// A negative timeout selects the default. Otherwise the milliseconds are divided by 1000,
		// so 1500 becomes 1.5, matching the double timeouts the commands take.
		if (timeout < 0L) {
			commandTimeout = 2.0;
		} else {
			commandTimeout = timeout / 1000.0;
		}

		wifiConnection.setContext(appContext);

		try {

			wifiConnection.open();

		} catch (CameraCommandException cause) {
			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.w(theException.getMessage());

			return false;
		}

		String connectMode;

		try {

			final double probeTimeout = commandTimeout;

			// This calls wifiConnection directly instead of getCurrentSession.
			// currentConnectionType is NotConnected during a probe, so getCurrentSession would
			// return null here.
			connectMode = commandExecutor.submit(new Callable<String>() {

                    public String runCommandForResult() throws Exception {

                        final double timeout = probeTimeout;

                        return wifiConnection.getConnectMode(timeout);
                    }

                    @Override
                    public String call() throws Exception {
                        return runCommandForResult();
                    }
                }).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.w(theException.getMessage());

			wifiConnection.close();

			return false;
		}

		if (!"OPC".equals(connectMode)) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera is not supported.");

			OLYCameraLog.w(theException.getMessage());

			wifiConnection.close();

			return false;
		}

		wifiConnection.close();

		return true;
	}

	/**
	 * Connects to the camera with the specified connection type.
	 *
	 * @param connectionType the type of connection.
	 * @throws OLYCameraKitException if the connection fails.
	 */
	@OLYPublicAPI
	public void connect(ConnectionType connectionType)
			throws OLYCameraKitException {

		OLYCameraLog.i("connectionType=%s", connectionType);

		doConnect(connectionType);
	}

	private void doConnect(final ConnectionType connectionType)
			throws OLYCameraKitException {

		// The Bluetooth LE availability check comes first, so it is reported even when the
		// instance is already connected.
		if (connectionType == ConnectionType.BluetoothLE
				&& !BluetoothSupport.isBluetoothLeAvailable()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"To connect via Bluetooth LE requires 18 or higher level API set.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (connected) {

			OLYCameraKitException theException;

			// Connecting again over the transport already in use is a no-op with a warning. A
			// different transport throws.
			if (currentConnectionType == connectionType) {
				if (currentConnectionType == ConnectionType.BluetoothLE) {
					OLYCameraLog
							.w("The instance is already connected to the camera over Bluetooth LE.");
				} else if (currentConnectionType == ConnectionType.WiFi) {
					OLYCameraLog
							.w("The instance is already connected to the camera over Wi-Fi.");
				} else {
					theException = new OLYCameraKitException(
							"Unexpected condition has occurred. There may be a problem with the library.");

					OLYCameraLog.e(theException.getMessage());

					throw theException;
				}

				return;
			}

			if (currentConnectionType == ConnectionType.BluetoothLE) {
				theException = new OLYCameraKitException(
						"The instance is already connected the camera over Bluetooth LE.");

				OLYCameraLog.e(theException.getMessage());
			} else if (currentConnectionType == ConnectionType.WiFi) {
				theException = new OLYCameraKitException(
						"The instance is already connected to the camera over Wi-Fi.");

				OLYCameraLog.e(theException.getMessage());
			} else {
				theException = new OLYCameraKitException(
						"Unexpected condition has occurred. There may be a problem with the library.");

				OLYCameraLog.e(theException.getMessage());
			}

			throw theException;
		}

		if (appContext == null) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"Application must set Context before to connect to a camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// A null or NotConnected type is rejected here, before any waiter is created.
		if (connectionType != ConnectionType.WiFi
				&& connectionType != ConnectionType.BluetoothLE) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The value for parameter 'connectionType' is invalid.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// The waiters are created before any event source starts. The push-event listener posts
		// straight into these fields and must find them set once events begin to arrive. Each
		// connect attempt replaces whatever set an earlier attempt left.
		cameraModeEvents = EventWaiter.create();
		takingEvents = EventWaiter.create();
		rawImageEditEvents = EventWaiter.create();
		progressEvents = EventWaiter.create();
		videoEditEvents = EventWaiter.create();
		writeBackEvents = EventWaiter.create();
		unprotectEvents = EventWaiter.create();
		eraseCardEvents = EventWaiter.create();
		formatCardEvents = EventWaiter.create();
		pixelMappingEvents = EventWaiter.create();

		/*
		 * "isConnected" returns false while the instance is connecting
		 * to the camera. Only the current connection type is updated here.
		 */

		currentConnectionType = connectionType;

		/*
		 * First, release the event waiters only.
		 */
		final ValueCallback<OLYCamera> releaseEventWaiters = new ValueCallback<OLYCamera>() {

			@Override
			public void accept(OLYCamera camera) {

				camera.cameraModeEvents.release();
				camera.cameraModeEvents = null;

				camera.takingEvents.release();
				camera.takingEvents = null;

				camera.rawImageEditEvents.release();
				camera.rawImageEditEvents = null;

				camera.progressEvents.release();
				camera.progressEvents = null;

				camera.videoEditEvents.release();
				camera.videoEditEvents = null;

				camera.writeBackEvents.release();
				camera.writeBackEvents = null;

				camera.unprotectEvents.release();
				camera.unprotectEvents = null;

				camera.eraseCardEvents.release();
				camera.eraseCardEvents = null;

				camera.formatCardEvents.release();
				camera.formatCardEvents = null;

				camera.pixelMappingEvents.release();
				camera.pixelMappingEvents = null;

				camera.currentConnectionType = ConnectionType.NotConnected;
			}
		};

		// currentConnectionType was set just above and before this call because connectWifi and
		// connectBluetooth send commands through getCurrentSession. That method returns null while
		// the type is NotConnected. connected stays false the whole time, so isConnected reports
		// false until every step has succeeded.
		try {

			if (currentConnectionType == ConnectionType.WiFi) {

				connectWifi();

			} else if (currentConnectionType == ConnectionType.BluetoothLE) {

				connectBluetooth();
			}

		} catch (OLYCameraKitException cause) {

			// releaseEventWaiters resets currentConnectionType to NotConnected. On any later failure
			// it must therefore run after closeSessions, which reads that field to decide which
			// sessions to close.
			releaseEventWaiters.accept(this);

			throw cause;
		}

		/*
		 * Second, close all sessions of Bluetooth and Wi-Fi.
		 */
		final ValueCallback<OLYCamera> closeSessions = new ValueCallback<OLYCamera>() {

			@Override
			public void accept(OLYCamera camera) {

				if (camera.currentConnectionType == ConnectionType.WiFi) {

					camera.eventStream.stop();

					camera.wifiConnection.close();

				} else if (camera.currentConnectionType == ConnectionType.BluetoothLE) {

					camera.bleEventSession.stop();

					camera.bluetoothLeSession.close();

					camera.bluetoothConnection.disconnect();
				}
			}
		};

		// This is called directly rather than through changeRunMode, which throws while connected
		// is still false. It never throws: a failed or rejected command only skips the wait for
		// the mode-change event, and runMode still ends at Standalone.
		enterStandaloneMode();

		Map<String, Object> cameraStatus = null;

		// The previous status is dropped before the first getState, so a failed connect does not
		// leave an older camera's status behind.
		statusTrait.clearCameraStatus();

		try {

			cameraStatus = commandExecutor.submit(new Callable<Map<String, Object>> () {

					public Map<String, Object> runCommandForMap() throws Exception {

						final double timeout = 10.0;

						// Command: update the camera status.
						return getCurrentSession().getState(timeout);
					}

					@Override
					public Map<String, Object> call() throws Exception {
						return runCommandForMap();
					}

				}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			// The sessions are closed first, while currentConnectionType still names the
			// transport. Only then are the waiters released and the type reset.
			closeSessions.accept(this);

			releaseEventWaiters.accept(this);

			throw theException;
		}

		statusTrait.updateWithCommandResultOfGetState(cameraStatus);

		Set<String> cameraPropertyNames = null;

		Set<String> readonlyCameraPropertyNames = null;

		// The property name sets depend on the transport. propertyTrait is set up only after the
		// camera status has loaded.
		if (currentConnectionType == ConnectionType.WiFi) {

			cameraPropertyNames = PropertyNames.getWifiPropertyNames();

			readonlyCameraPropertyNames = PropertyNames.getWifiReadOnlyPropertyNames();

		} else if (currentConnectionType == ConnectionType.BluetoothLE) {

			cameraPropertyNames = PropertyNames.getBluetoothPropertyNames();

			readonlyCameraPropertyNames = PropertyNames.getBluetoothReadOnlyPropertyNames();
		}

		propertyTrait.setupCameraProperty(cameraPropertyNames,
				readonlyCameraPropertyNames);

		// This is set last, so a failure at any earlier step leaves the instance reported as
		// disconnected.
		connected = true;
	}

	/**
	 * The steps are: open the command session, require connect mode "OPC", switch the connection
	 * to Wi-Fi, register the event port, and start the event stream. Any failure closes the Wi-Fi
	 * session and rethrows. The event stream starts last, so no path has to stop it.
	 */
	private void connectWifi() throws OLYCameraKitException {

		wifiConnection.setContext(appContext);

		try {

			wifiConnection.open();

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		String connectMode;

		try {

			connectMode = commandExecutor.submit(new Callable<String> () {

                	public String runCommandForResult() throws Exception {

                        final double timeout = 2.0;

                        // Command: a camera connect mode.
                        return getCurrentSession().getConnectMode(timeout);
                	}

                	@Override
                	public String call() throws Exception {
						return runCommandForResult();
					}
			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			/*
			 * Close the Wi-Fi command session which is already opened.
			 */
			wifiConnection.close();

			throw theException;
		}

		if (!"OPC".equals(connectMode)) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera is not supported.");

			OLYCameraLog.e(theException.getMessage());

			/*
			 * Close the Wi-Fi command session which is already opened.
			 */
			wifiConnection.close();

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					// Command: switch the connection to Wi-Fi.
					getCurrentSession().switchConnection("wifi", timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			/*
			 * Close the Wi-Fi command session which is already opened.
			 */
			wifiConnection.close();

			throw theException;
		}

		/*
		 * Release the event port that may still be registered, then
		 * register the event port again.
		 */
		try {

			final double timeout = 10.0;

			// A failure here does not abort the connection, since no port may be registered at
			// all.
			try {
				wifiConnection.unregisterEventPort(timeout);
			} catch (CameraCommandException cause) {
				// suppress the exception
			}

			// The port registered is the one eventStream listens on, as set through setEventPort.
			wifiConnection.registerEventPort(getEventPort(), timeout);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());
			/*
			 * Close the Wi-Fi command session which is already opened.
			 */
			wifiConnection.close();

			throw theException;
		}

		eventStream.setContext(appContext);

		try {

			eventStream.start();

		} catch (OLYCameraKitException theException) {

			OLYCameraLog.e(theException.getMessage());

			/*
			 * Close the Wi-Fi command session which is already opened.
			 */
			wifiConnection.close();

			throw theException;
		}
	}

	/**
	 * The steps are: connect the link, open the session, start the event session, wake the camera
	 * (authenticating once on "Denied"), then switch the connection to "ble". A failure undoes the
	 * completed steps in reverse order: stop the events, close the session, disconnect the link.
	 */
	private void connectBluetooth() throws OLYCameraKitException {

		bluetoothConnection.setContext(appContext);

		try {

			bluetoothConnection.connect();

		} catch (BluetoothConnectionException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			bluetoothLeSession.open(bluetoothConnection);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothConnection.disconnect();

			throw theException;
		}

		try {

			bleEventSession.start(bluetoothConnection);

		} catch (OLYCameraKitException cause) {
			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bluetoothLeSession.close();

			bluetoothConnection.disconnect();

			throw theException;
		}

		// Send command
		String result;

		// wakeup maps the same flag to the same two modes.
		int mode = prepareForRecordingWhenPowerOn ? 1 : 2;

		try {

			final double timeout = 15.0;

			result = bluetoothLeSession.wakeup(mode, timeout);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bleEventSession.stop();

			bluetoothLeSession.close();

			bluetoothConnection.disconnect();

			throw theException;
		}

		// The result is unauthorized.
		if ("Denied".equals(result)) {

			// We can not continue the process, because there is no password yet.

			if (bluetoothPassword == null) {
				OLYCameraKitException theException = new OLYCameraKitException(
						"Failed to authenticate. Please confirm the value of the property 'bluetoothPassword'.");

				OLYCameraLog.e(theException.getMessage());

				bleEventSession.stop();
				bluetoothLeSession.close();
				bluetoothConnection.disconnect();

				throw theException;
			}

			// Send authentication
			try {

				final double timeout = 10.0;

				bluetoothLeSession.authenticate(bluetoothPassword, false, timeout);

			} catch (CameraCommandException cause) {
				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				bleEventSession.stop();
				bluetoothLeSession.close();
				bluetoothConnection.disconnect();

				throw theException;
			}

			// Send the command again.
			try {

				final double timeout = 15.0;

				result = bluetoothLeSession.wakeup(mode, timeout);

			} catch (CameraCommandException cause) {
				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				bleEventSession.stop();
				bluetoothLeSession.close();
				bluetoothConnection.disconnect();

				throw theException;
			}

			// The result is unauthorized.
			if ("Denied".equals(result)) {

				// The password is invalid.
				OLYCameraKitException theException = new OLYCameraKitException(
						"Failed to authenticate. Please confirm the value of the property 'bluetoothPassword'.");

				OLYCameraLog.e(theException.getMessage());

				bleEventSession.stop();
				bluetoothLeSession.close();
				bluetoothConnection.disconnect();

				throw theException;
			}
		}

		// Send command
		try {

			final double timeout = 10.0;

			bluetoothLeSession.switchConnection("ble", timeout);

		} catch (CameraCommandException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			bleEventSession.stop();
			bluetoothLeSession.close();
			bluetoothConnection.disconnect();

			throw theException;
		}
	}

	/**
	 * Disconnects from the camera.
	 *
	 * @param powerOff true to turn off the camera.
	 * @throws OLYCameraKitException the camera is disconnected from the
	 * host with some errors.
	 */
	@OLYPublicAPI
	public void disconnectWithPowerOff(boolean powerOff)
			throws OLYCameraKitException {

		OLYCameraLog.i("powerOff=%s", String.valueOf(powerOff));

		// This returns quietly when already disconnected, so a second call is harmless.
		if (!connected) {

			OLYCameraLog.w("The instance is already disconnected from the camera.");

			return;
		}

		/*
		 * Invalidate the event waiters.
		 */
		if (cameraModeEvents != null) {
			cameraModeEvents.release();
		}

		if (takingEvents != null) {
			takingEvents.release();
		}

		if (rawImageEditEvents != null) {
			rawImageEditEvents.release();
		}

		if (progressEvents != null) {
			progressEvents.release();
		}

		if (videoEditEvents != null) {
			videoEditEvents.release();
		}

		if (writeBackEvents != null) {
			writeBackEvents.release();
		}

		if (unprotectEvents != null) {
			unprotectEvents.release();
		}

		if (eraseCardEvents != null) {
			eraseCardEvents.release();
		}

		if (formatCardEvents != null) {
			formatCardEvents.release();
		}

		if (pixelMappingEvents != null) {
			pixelMappingEvents.release();
		}

		// Only the first failure is kept. Every later step still runs, so the instance always ends
		// up disconnected, and the kept error is thrown only after all cleanup is done.
		OLYCameraKitException error = null;

		// Back to the standalone mode.
		try {

			// This runs while connected is still true, because changeRunMode throws on a
			// disconnected instance. That is why connected is cleared only further down.
			changeRunMode(RunMode.Standalone);

		} catch (OLYCameraKitException cause) {

			if (error == null) {
				error = cause;
			}
		}

		if (getConnectionType() == ConnectionType.WiFi) {

			eventStream.stop();

			try {

				final double timeout = 10.0;

				wifiConnection.unregisterEventPort(timeout);

			} catch (CameraCommandException cause) {

				if (error == null) {

					error = new OLYCameraKitException(cause);
				}
			}

		} else if (getConnectionType() == ConnectionType.BluetoothLE) {

			/*
			 * Close the bluetooth event session.
			 */
			bleEventSession.stop();
		}

		// Power off operation.
		if (powerOff) {

			// The power-off command needs the command session, so it is sent before the session is
			// closed below.
			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						getCurrentSession().powerOff(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {

				if (error == null) {

					error = new OLYCameraKitException(cause);
				}
			}
		}

		// getCurrentSession depends on currentConnectionType, so the session has to be closed
		// before the type is reset.
		if (getCurrentSession() != null) {
            getCurrentSession().close();
        }

        if (currentConnectionType == ConnectionType.BluetoothLE) {
            bluetoothConnection.disconnect();
        }

		runMode = RunMode.Unknown;

		connected = false;

		// Once the type is NotConnected, download tasks still queued on downloadExecutor find no
		// session and return without calling any listener.
		currentConnectionType = ConnectionType.NotConnected;

		/***** Recreate executors. *****/
		if (commandExecutor != null) {

			/*
			 * Prohibits new tasks from being submitted. Does not
			 * interrupt the task which is currently running.
			 */
			commandExecutor.shutdown();

			try {
				/*
				 * Blocks the caller for up to 5 seconds to await completion
				 * of the commands which are currently running.
				 */
				commandExecutor.awaitTermination(5L, TimeUnit.SECONDS);

			} catch (InterruptedException cause) {
				// suppress
			}

			// Each of the three executors waits up to 5 seconds for its running task, so this
			// method can block its caller for up to 15 seconds in total. A fresh single-thread
			// executor replaces each shut-down one so that the instance can connect again.
			commandExecutor = Executors.newFixedThreadPool(1);
		}

		if (downloadExecutor != null) {

			downloadExecutor.shutdown();

			try {
				downloadExecutor.awaitTermination(5L, TimeUnit.SECONDS);
			} catch (InterruptedException cause) {
				// suppress
			}

			downloadExecutor = Executors.newFixedThreadPool(1);
		}

		if (eventExecutor != null) {

			eventExecutor.shutdown();

			try {
				eventExecutor.awaitTermination(5L, TimeUnit.SECONDS);
			} catch (InterruptedException cause) {
				// suppress
			}

			eventExecutor = Executors.newFixedThreadPool(1);
		}

		/*
		 * Clear all caches so that they are reloaded on the next
		 * connection.
		 */
		statusTrait.clearCameraStatus();
		propertyTrait.teardownCameraProperty();

		// Reset so that startLiveView is accepted again after the next connection enters recording
		// mode.
		liveViewEnabled = false;

		/********** Clear the instance variables for event waiters **********/
		cameraModeEvents = null;
		takingEvents = null;
		rawImageEditEvents = null;
		progressEvents = null;
		videoEditEvents = null;
		writeBackEvents = null;
		unprotectEvents = null;
		eraseCardEvents = null;
		formatCardEvents = null;
		pixelMappingEvents = null;

		if (error != null) {

			throw error;
		}
	}

	/**
	 * Teardown for a connection lost on the camera side. Unlike disconnectWithPowerOff, it sends
	 * no command to the camera. It resets the state, recreates the executors and stops every local
	 * session, stream and receiver that reports itself open or started.
	 */
	private void onDisconnectedByCamera() {

		OLYCameraLog.i("The instance is disconnected by the camera.");

		// A second report of the same loss, or one arriving after a deliberate disconnect, does
		// nothing.
		if (!connected) {

			return;
		}

		/*
		 * Invalidate the event waiters.
		 */
		if (cameraModeEvents != null) {
			cameraModeEvents.release();
		}

		if (takingEvents != null) {
			takingEvents.release();
		}

		if (rawImageEditEvents != null) {
			rawImageEditEvents.release();
		}

		if (progressEvents != null) {
			progressEvents.release();
		}

		if (videoEditEvents != null) {
			videoEditEvents.release();
		}

		if (writeBackEvents != null) {
			writeBackEvents.release();
		}

		if (unprotectEvents != null) {
			unprotectEvents.release();
		}

		if (eraseCardEvents != null) {
			eraseCardEvents.release();
		}

		if (formatCardEvents != null) {
			formatCardEvents.release();
		}

		if (pixelMappingEvents != null) {
			pixelMappingEvents.release();
		}

		// The state is reset before the executors are drained, so queued download tasks see no
		// session and return.
		runMode = RunMode.Unknown;

		currentConnectionType = ConnectionType.NotConnected;

		connected = false;

		/***** Recreate executors. *****/

		if (commandExecutor != null) {

			/*
			 * Prohibits new tasks from being submitted. Does not
			 * interrupt the task which is currently running.
			 */
			commandExecutor.shutdown();

			try {
				/*
				 * Blocks the caller for up to 5 seconds to await completion
				 * of the commands which are currently running.
				 */
				commandExecutor.awaitTermination(5L, TimeUnit.SECONDS);

			} catch (InterruptedException cause) {
				// suppress
			}

			commandExecutor = Executors.newFixedThreadPool(1);
		}

		if (downloadExecutor != null) {

			downloadExecutor.shutdown();

			try {
				downloadExecutor.awaitTermination(5L, TimeUnit.SECONDS);
			} catch (InterruptedException cause) {
				// suppress
			}

			downloadExecutor = Executors.newFixedThreadPool(1);
		}

		if (eventExecutor != null) {

			eventExecutor.shutdown();

			try {
				eventExecutor.awaitTermination(5L, TimeUnit.SECONDS);
			} catch (InterruptedException cause) {
				// suppress
			}

			eventExecutor = Executors.newFixedThreadPool(1);
		}

		/***** Close sessions. *****/

		if (wifiConnection.isOpened()) {

			wifiConnection.close();
		}

		if (bluetoothLeSession.isOpened()) {

			bluetoothLeSession.close();
		}

		if (liveViewStreamer.isStarted()) {

			liveViewStreamer.stop();
		}

		if (videoRecorder.isStarted()) {

			videoRecorder.stop();
		}

		if (eventStream.isStarted()) {

			eventStream.stop();
		}

		if (bleEventSession.isStarted()) {

			bleEventSession.stop();
		}

		// bluetoothConnection is null when Bluetooth LE is unavailable, hence the extra check.
		if (bluetoothConnection != null && bluetoothConnection.isConnected()) {

			bluetoothConnection.disconnect();
		}

		/********** Clear:recording **********/
		recordingTrait.stop();

		/********** Clear:recording supports **********/
		recordingSupportsTrait.stop();

		/********** Close the playback stream **********/
		if (audioReceiver.isStarted()) {

			audioReceiver.stop();
		}

		if (videoReceiver.isStarted()) {

			videoReceiver.stop();
		}

		/********** Clear:playback stream **********/
		playbackStreamingTrait.stop();

		/***** Clear the caches. *****/

		statusTrait.clearCameraStatus();
		propertyTrait.teardownCameraProperty();

		liveViewEnabled = false;

		/********** Clear the instance variables for event waiters **********/
		cameraModeEvents = null;
		takingEvents = null;
		rawImageEditEvents = null;
		progressEvents = null;
		videoEditEvents = null;
		writeBackEvents = null;
		unprotectEvents = null;
		eraseCardEvents = null;
		formatCardEvents = null;
		pixelMappingEvents = null;

		/***** Notify to the listener. *****/

		if (connectionListener != null) {

			OLYCameraLog
					.d("The instance notifies OLYCameraConnectionListener#onDisconnectedByError(OLYCamera, OLYCameraKitException)");

			// The error argument is always null on this path.
			connectionListener.onDisconnectedByError(this, null);
		}
	}

	/**
	 * The states on that the camera runs.
	 */
	@OLYPublicAPI
	public static enum RunMode {

		/**
		 * Unknown mode of the camera. It is the value on creation of an
		 * instance.
		 */
		Unknown,

		/**
		 * Standalone mode of the camera.
		 */
		Standalone,

		/**
		 * Playback mode of the camera.
		 */
		Playback,

		/**
		 * Recording mode of the camera.
		 */
		Recording,

		/**
		 * Maintenance mode of the camera.
		 */
		Maintenance,

		/**
		 * Playmaintenance mode of the camera.
		 */
		Playmaintenance,

		/**
		 * Playstream mode of the camera.
		 */
		Playstream
	}

	/**
	 * The library's current run mode state.
	 *
	 * <p>The default value on an instance creation is
	 * <code>Unknown</code>.</p>
	 */
	private RunMode runMode;

	/**
	 * Returns the run mode of the camera.
	 *
	 * @return the run mode of the camera.
	 */
	@OLYPublicAPI
	public RunMode getRunMode() {

		return runMode;
	}

	/**
	 * Changes the run mode of the camera.
	 *
	 * <p>The camera may require a few seconds to change a state
	 * from the former state to the new one.</p>
	 *
	 * @param mode the new run mode.
	 * @throws IllegalArgumentException if you pass an invalid value
	 * as the parameter.
	 * @throws OLYCameraKitException if it is impossible to change a
	 * state of the camera.
	 */
	@OLYPublicAPI
	public void changeRunMode(RunMode mode)
			throws IllegalArgumentException, OLYCameraKitException {

		OLYCameraLog.i("mode=%s", mode);

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Unknown only results from a failure or a disconnect and cannot be requested.
		if (mode == null || mode == RunMode.Unknown) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The value for parameter 'mode' is invalid.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// It clears the state and the internal caches
		// when the camera exits the recording
		// or play stream mode.
		if (mode != RunMode.Recording && runMode == RunMode.Recording) {

			// At most one of these two cleanups applies, since runMode holds a single mode.
			stopRecordingTasks();

		} else if (mode != RunMode.Playstream && runMode == RunMode.Playstream) {

			stopPlaybackStreaming();
		}

		// Playmaintenance and Playstream are reached only through Playback. From any other mode
		// the camera is taken to Standalone and then to Playback first. Each step updates runMode,
		// so a failure part way leaves runMode at the last mode reached, or at Unknown if the
		// camera did not confirm a change.
		if (mode == RunMode.Playmaintenance && runMode != RunMode.Playback) {

			if (runMode != RunMode.Standalone) {

				enterStandaloneMode();

				runMode = RunMode.Standalone;
			}

			enterPlaybackMode();

		} else if (mode == RunMode.Playstream && runMode != RunMode.Playback) {

			if (runMode != RunMode.Standalone) {

				enterStandaloneMode();

				runMode = RunMode.Standalone;
			}

			enterPlaybackMode();

		} else if (mode != RunMode.Standalone && runMode != RunMode.Standalone
				&& mode != RunMode.Playmaintenance && mode != RunMode.Playstream) {

			// Playback, Recording and Maintenance are entered from Standalone, so any other
			// current mode is left first. enterStandaloneMode sets runMode to Standalone even when
			// the camera rejected the command.
			enterStandaloneMode();
		}

		switch (mode) {
		case Standalone: {
			if (runMode == RunMode.Standalone) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Standalone' mode.");
				return;
			}

			enterStandaloneMode();
			break;
		}

		case Playback: {
			if (runMode == RunMode.Playback) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Playback' mode.");
				return;
			}

			enterPlaybackMode();
			break;
		}

		case Recording: {
			if (runMode == RunMode.Recording) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Recording' mode.");
				return;
			}

			enterRecordingMode();
			break;
		}

		case Maintenance: {
			if (runMode == RunMode.Maintenance) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Maintenance' mode.");
				return;
			}

			enterMaintenanceMode();
			break;
		}

		case Playmaintenance: {
			if (runMode == RunMode.Playmaintenance) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Playmaintenance' mode.");
				return;
			}

			enterPlayMaintenanceMode();
			break;
		}

		case Playstream: {
			if (runMode == RunMode.Playstream) {
				OLYCameraLog.w("The camera already entered 'OLYCamera.RunMode#Playstream' mode.");
				return;
			}

			enterPlaybackStreamMode();
			break;
		}

		default:
			break;
		}

		// Recording-only state is cleared after every change that does not end in Recording.
		if (runMode != RunMode.Recording) {

			clearRecordingState();
		}

		// All property caches are dropped after a completed mode change. The early returns in the
		// switch above skip this.
		propertyTrait.clearCacheAll();
	}

	/**
	 * Winds down everything recording mode may have running before that mode is left. A failed
	 * stop command is ignored so the mode change can go ahead. The local live view receivers and
	 * the recording traits are stopped regardless.
	 */
	private void stopRecordingTasks() {

		if (isTakingPicture()) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 60.0;

						// Command: cancel current capturing.
						getCurrentSession().cancelTakingPicture(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}

			// takingEvents is released whether or not the cancel command succeeded.
			takingEvents.release();
		}

		if (isRecordingVideo()) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 60.0;

						// Command: stop current recording.
						getCurrentSession().stopRecordingVideo(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}
		}

		if (isDrivingZoomLens()) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: stop driving the zoom lens.
						getCurrentSession().stopDrivingZoomLens(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}
		}

		if (isMagnifyingLiveView()) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: stop magnifying the live view.
						getCurrentSession().stopMagnifyingLiveView(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}
		}

		if (liveViewEnabled) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: stop the live view.
						getCurrentSession().stopLiveView(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}

			// This is cleared even when the stop command failed.
			liveViewEnabled = false;
		}

		/********** Close the live view session **********/

		if (liveViewStreamer.isStarted()) {

			liveViewStreamer.stop();

		}

		if (videoRecorder.isStarted()) {

			videoRecorder.stop();
		}

		/********** Clear:recording **********/
		recordingTrait.stop();

		/********** Clear:recording supports **********/
		recordingSupportsTrait.stop();
	}

	/**
	 * This only resets local recording state and status. No command is sent to the camera.
	 */
	private void clearRecordingState() {

		/********** Clear:recording **********/

		recordingTrait.stop();

		statusTrait.clearCameraStatusForRecording();
	}

	/**
	 * stopStreaming is sent even when no video is playing. Every command failure here is ignored,
	 * and the receivers and the trait are stopped regardless.
	 */
	private void stopPlaybackStreaming() {

		if (isPlayingVideo()) {

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: stop current playback.
						getCurrentSession().stopPlayingVideo(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {
				// suppress the error
			}
		}

		/********** Close the playback stream **********/
		try {

			commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: stop streaming.
						getCurrentSession().stopStreaming(timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

		} catch (Exception cause) {
			// suppress the error
		}

		if (audioReceiver.isStarted()) {
			audioReceiver.stop();
		}

		if (videoReceiver.isStarted()) {
			videoReceiver.stop();
		}

		/********** Clear the playback stream **********/
		playbackStreamingTrait.stop();
	}

	/**
	 * Unlike the other enter methods, this never throws and always leaves runMode at Standalone,
	 * which lets connect and teardown paths call it unconditionally.
	 */
	private void enterStandaloneMode() {

		String result = null;

		// The waiter is prepared before the command is sent, ahead of the ChangedCameraMode event
		// that the command leads to.
		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                    public String runCommandForResult() throws Exception {

                        final double timeout = 10.0;

                        // Command: change the mode to standalone.
                        return getCurrentSession().changeToStandaloneMode(timeout);
                    }

                    @Override
                    public String call() throws Exception {
                        return runCommandForResult();
                    }

                }).get();

		} catch (Exception cause) {
			// The result stays null and the mode change is not awaited.
		}

		if ("OK".equals(result)) {

			// 30.0 * 6.0 * 1000 = 180000 ms, that is three minutes for the camera to report the
			// mode change.
			long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

			CameraEvent event = null;

			try {
				event = cameraModeEvents.await(timeoutInMillis);
			} catch (TimeoutException cause) {
				// suppress the exception
			}

			if (event == null
					|| event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {
				OLYCameraLog.w("The camera did not respond in time.");
			}
		}

		// The waiter is released on every path: event received, wait timed out, or wait never
		// started.
		cameraModeEvents.release();

		runMode = RunMode.Standalone;
	}

	/**
	 * A failed or rejected command throws with runMode unchanged. When the camera accepts but
	 * never confirms the change, runMode becomes Unknown, since either mode is then possible.
	 */
	private void enterPlaybackMode() throws OLYCameraKitException {

		String result = null;

		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                	public String runCommandForResult() throws Exception {

                        final double timeout = 10.0;

                        return getCurrentSession().changeToPlaybackMode(timeout);
                	}

                	@Override
                	public String call() throws Exception {
						return runCommandForResult();
					}

			}).get();

		} catch (Exception cause) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!"OK".equals(result)) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera has been rejected by the mode change.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

		CameraEvent event = null;

		try {
			event = cameraModeEvents.await(timeoutInMillis);
		} catch (TimeoutException cause) {
			// Suppress the error
		}

		if (event == null || event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {

			// The camera accepted the change but did not confirm it, so its mode is no longer
			// known.
			runMode = RunMode.Unknown;

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera did not respond in time.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		cameraModeEvents.release();

		/*
		 * Fetch the current camera status, because it changed the
		 * state into the playback mode.
		 */

		Map<String, Object> cameraStatus = null;

		try {

			cameraStatus = commandExecutor.submit(new Callable<Map<String, Object>> () {

					public Map<String, Object> runCommandForMap() throws Exception {

						final double timeout = 10.0;

						// Command: update the camera status.
						return getCurrentSession().getState(timeout);
					}

					@Override
					public Map<String, Object> call() throws Exception {
						return runCommandForMap();
					}
			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		statusTrait.updateWithCommandResultOfGetState(cameraStatus);

		// runMode becomes Playback only after the status refresh succeeded. A failed refresh
		// throws with runMode unchanged.
		runMode = RunMode.Playback;
	}

	/**
	 * Set this property true to start live view automatically when
	 * this instance enters recording mode.
	 */
	private boolean autoStartLiveView = true;

	private void enterRecordingMode() throws OLYCameraKitException {

		String result = null;

		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                public String runCommandForResult() throws Exception {

                    final double timeout = 10.0;

                    // The requested live view size travels with the mode change. A size set
                    // through changeLiveViewSize outside recording mode takes effect here.
                    SizeParameter liveViewSize = new SizeParameter(
                            OLYCamera.this.liveViewSize.getWidth(),
                            OLYCamera.this.liveViewSize.getHeight());

                    return getCurrentSession().changeToRecordingMode(liveViewSize, timeout);
                }

                @Override
                public String call() throws Exception {
                    return runCommandForResult();
                }

            }).get();

		} catch (Exception cause) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!"OK".equals(result)) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera has been rejected by the mode change.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

		CameraEvent event = null;

		try {
			event = cameraModeEvents.await(timeoutInMillis);
		} catch (TimeoutException cause) {
			// Suppress the error
		}

		if (event == null || event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {

			runMode = RunMode.Unknown;

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera did not respond in time.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		cameraModeEvents.release();

		// The local receiver is started before startLiveView sends its port to the camera. Wi-Fi
		// uses liveViewStreamer and Bluetooth LE uses videoRecorder.
		if (currentConnectionType == ConnectionType.WiFi) {

			try {

				liveViewStreamer.start();

			} catch (Exception cause) {

				runMode = RunMode.Unknown;

				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}

		} else if (currentConnectionType == ConnectionType.BluetoothLE) {

			try {

				videoRecorder.start(bluetoothConnection);

			} catch (Exception cause) {

				runMode = RunMode.Unknown;

				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}
		}

		// From here on, every failure stops the receiver started above before throwing, and leaves
		// runMode at Unknown.
		try {

			propertyTrait.updateInactiveCameraPropertyNames();

		} catch (OLYCameraKitException cause) {

			if (currentConnectionType == ConnectionType.WiFi) {

				liveViewStreamer.stop();

			} else if (currentConnectionType == ConnectionType.BluetoothLE) {

				videoRecorder.stop();
			}

			runMode = RunMode.Unknown;

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		/*
		 * When no lens is reported, the camera status is fetched again.
		 */

		if (statusTrait.getLensMountStatus().equals("nolens")) {

			Map<String, Object> cameraStatus = null;

			try {

				cameraStatus = commandExecutor.submit(new Callable<Map<String, Object>> () {

							public Map<String, Object> runCommandForMap() throws Exception {

								final double timeout = 10.0;

								// Command: update the camera status.
								return getCurrentSession().getState(timeout);
							}

							@Override
							public Map<String, Object> call() throws Exception {
								return runCommandForMap();
							}

						}).get();

			} catch (Exception cause) {

				if (currentConnectionType == ConnectionType.WiFi) {

					liveViewStreamer.stop();

				} else if (currentConnectionType == ConnectionType.BluetoothLE) {

					videoRecorder.stop();
				}

				runMode = RunMode.Unknown;

				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}

			statusTrait.updateWithCommandResultOfGetState(cameraStatus);
		}

		/*
		 * It starts the live view immediately when the instance enters
		 * the Recording mode.
		 */
		if (autoStartLiveView) {
			// The port sent is the one liveViewStreamer is configured with, as set through
			// setLiveViewStreamingPort.
			final int port = liveViewStreamer.getPort();

			try {

				commandExecutor.submit(new Callable<Void> () {

					public Void runCommand() throws Exception {

						final double timeout = 10.0;

						// Command: start live view
						getCurrentSession().startLiveView(port, timeout);

						return null;
					}

					@Override
					public Void call() throws Exception {
						return runCommand();
					}

				}).get();

			} catch (Exception cause) {

				if (currentConnectionType == ConnectionType.WiFi) {

					liveViewStreamer.stop();

				} else if (currentConnectionType == ConnectionType.BluetoothLE) {

					videoRecorder.stop();
				}

				runMode = RunMode.Unknown;

				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}

			// This is set only when the start command succeeded. With autoStartLiveView off, the
			// application has to call startLiveView itself.
			liveViewEnabled = true;

			OLYCameraLog.i("The live view started.");

		} else {

			OLYCameraLog.i("The live view hasn't started yet.");
		}

		// runMode is already Recording when the traits start, so their contexts report recording
		// mode from the start.
		runMode = RunMode.Recording;

		recordingTrait.start();

		recordingSupportsTrait.start();
	}

	/**
	 * The command, the wait and the failure handling are the same as in enterPlaybackMode.
	 * Afterwards the inactive property names are refreshed, and a failure there leaves runMode at
	 * Unknown.
	 */
	private void enterMaintenanceMode() throws OLYCameraKitException {

		String result = null;

		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                	public String runCommandForResult() throws Exception {

                        final double timeout = 10.0;

                        return getCurrentSession().changeToMaintenanceMode(timeout);
                	}

                	@Override
                	public String call() throws Exception {
						return runCommandForResult();
					}

			}).get();

		} catch (Exception cause) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!"OK".equals(result)) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera has been rejected by the mode change.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

		CameraEvent event = null;

		try {
			event = cameraModeEvents.await(timeoutInMillis);
		} catch (TimeoutException cause) {
			// Suppress the error
		}

		if (event == null
				|| event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {

			runMode = RunMode.Unknown;

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera did not respond in time.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		cameraModeEvents.release();

		try {

			propertyTrait.updateInactiveCameraPropertyNames();

		} catch (OLYCameraKitException cause) {

			runMode = RunMode.Unknown;

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		runMode = RunMode.Maintenance;
	}

	/**
	 * The command, the wait and the failure handling are the same as in enterPlaybackMode. Nothing
	 * else is refreshed afterwards.
	 */
	private void enterPlayMaintenanceMode() throws OLYCameraKitException {

		String result = null;

		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                	public String runCommandForResult() throws Exception {

                        final double timeout = 10.0;

                        return getCurrentSession().changeToPlayMaintenanceMode(timeout);
                	}

                	@Override
                	public String call() throws Exception {
						return runCommandForResult();
					}

			}).get();

		} catch (Exception cause) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!"OK".equals(result)) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera has been rejected by the mode change.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

		CameraEvent event = null;

		try {
			event = cameraModeEvents.await(timeoutInMillis);
		} catch (TimeoutException cause) {
			// Suppress the error
		}

		if (event == null
				|| event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {

			runMode = RunMode.Unknown;

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera did not respond in time.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		cameraModeEvents.release();

		runMode = RunMode.Playmaintenance;
	}

	private void enterPlaybackStreamMode() throws OLYCameraKitException {

		String result = null;

		cameraModeEvents.prepare();

		try {

			result = commandExecutor.submit(new Callable<String> () {

                	public String runCommandForResult() throws Exception {

                        final double timeout = 10.0;

                        return getCurrentSession().changeToPlayStreamMode(timeout);
                	}

                	@Override
                	public String call() throws Exception {
						return runCommandForResult();
					}

			}).get();

		} catch (Exception cause) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!"OK".equals(result)) {

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera has been rejected by the mode change.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		long timeoutInMillis = (long) (30.0 * 6.0 * 1000);

		CameraEvent event = null;

		try {
			event = cameraModeEvents.await(timeoutInMillis);
		} catch (TimeoutException cause) {
			// Suppress the error
		}

		if (event == null
				|| event.getEventType() != CameraEvent.EventId.ChangedCameraMode) {

			runMode = RunMode.Unknown;

			cameraModeEvents.release();

			OLYCameraKitException theException = new OLYCameraKitException("The camera did not respond in time.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		cameraModeEvents.release();

		// The receivers' protocols and ports are sent to the camera before the receivers start
		// listening.
		final String audioProtocol = audioReceiver.getProtocol();

		final String videoProtocol = videoReceiver.getProtocol();

		final int audioPort = audioReceiver.getPort();

		final int videoPort = videoReceiver.getPort();

		final double timeout = 10.0;

		try {

			commandExecutor.submit(new Callable<Void> () {

                	public Void runCommand() throws Exception {

                        getCurrentSession().startStreaming(audioProtocol, videoProtocol,
                            audioPort, videoPort, timeout);

                        return null;
                	}

                	@Override
                	public Void call() throws Exception {
						return runCommand();
					}

			}).get();

		} catch (Exception cause) {

			runMode = RunMode.Unknown;

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		audioReceiver.setContext(appContext);

		try {

			audioReceiver.start();

		} catch (Exception cause) {

			runMode = RunMode.Unknown;

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		videoReceiver.setContext(appContext);

		try {

			videoReceiver.start();

		} catch (Exception cause) {

			runMode = RunMode.Unknown;

			audioReceiver.stop();

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Playstream is set only after both receivers have started.
		runMode = RunMode.Playstream;
	}

	/*
	 * ======================================================================
	 * Events
	 * ======================================================================
	 */

	/** Waiter to mode events. */
	private EventWaiter cameraModeEvents;

	/** Waiter to taking events: Picture capturing. */
	private EventWaiter takingEvents;

	/** Waiter to editing events: Raw image developing */
	private EventWaiter rawImageEditEvents;

	/** Waiter to editing events: Video editing progress */
	private EventWaiter progressEvents;

	/** Waiter to editing events: Video editing */
	private EventWaiter videoEditEvents;

	/** Waiter to write back events */
	private EventWaiter writeBackEvents;

	/** Waiter to unprotecting all contents events */
	private EventWaiter unprotectEvents;

	/** Waiter to erasing all contents events */
	private EventWaiter eraseCardEvents;

	/** Waiter to formatting card events */
	private EventWaiter formatCardEvents;

	/** Waiter to pixel mapping events */
	private EventWaiter pixelMappingEvents;

	/**
	 * Executor on which the commands are sent to the camera.
	 */
	private ExecutorService commandExecutor;

	/**
	 * Executor on which the captured images are downloaded.
	 */
	private ExecutorService downloadExecutor;

	/**
	 * Executor on which the events and the trait tasks are processed.
	 */
	private ExecutorService eventExecutor;

	/** =========================================================== */
	/** Instance variables for live view */
	/** =========================================================== */

	/**
	 * Whether the live view has been started by the instance.
	 */
	private boolean liveViewEnabled = false;

	/**
	 * The live view size requested to the camera.
	 */
	private LiveViewSize liveViewSize = LiveViewSize.QVGA;

	/**
	 * The size of the live image received from the camera.
	 */
	private LiveViewSize liveImageSize = LiveViewSize.QVGA;

	/** The listener of the live view. */
	private OLYCameraLiveViewListener liveViewListener;

	/**
	 * Returns whether the live view starts automatically when the
	 * camera enters the recording mode.
	 */
	@OLYPublicAPI
	public boolean isAutoStartLiveView() {
		return autoStartLiveView;
	}

	@OLYPublicAPI
	public void setAutoStartLiveView(boolean autoStartLiveView) {
		this.autoStartLiveView = autoStartLiveView;
	}

	@OLYPublicAPI
	public boolean isLiveViewEnabled() {
		return liveViewEnabled;
	}

	/**
	 * The live view size requested to the camera.
	 *
	 * @return the live view size.
	 */
	@OLYPublicAPI
	public LiveViewSize getLiveViewSize() {

		return liveViewSize;
	}

	/**
	 * Sets the listener that receives the live view images.
	 *
	 * @see OLYCameraLiveViewListener
	 */
	@OLYPublicAPI
	public void setLiveViewListener(
			OLYCameraLiveViewListener l) {

		liveViewListener = l;
	}

	/**
	 * Live view port to receive the live view data.
	 *
	 * @return the live view port.
	 */
	@OLYPublicAPI
	public int getLiveViewStreamingPort() {
		OLYCameraLog.i("");
		return liveViewStreamer.getPort();
	}

	/**
	 * Sets the live view port to receive the live view data.
	 *
	 * @param port the number of the live view port. The value should lie in the range from 1024 to 65535.
	 * @throws IllegalArgumentException if the specified port is out of
	 * range.
	 */
	@OLYPublicAPI
	public void setLiveViewStreamingPort(int port) {

		OLYCameraLog.i("port=%d", port);

		// Only ports from 1024 to 65535 are accepted.
		if (port < 1024 || port > 65535) {

			IllegalArgumentException theException = new IllegalArgumentException(
					"The streaming port is out of range.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		liveViewStreamer.setPort(port);
	}

	/** =========================================================== */
	/** Customizable parameters (Wi-Fi connection type) */
	/** =========================================================== */

	/**
	 * The Wi-Fi target host name.
	 *
	 * @return Wi-Fi target host name.
	 */
	@OLYPublicAPI
	public String getHost() {

		OLYCameraLog.i("");
		return wifiConnection.getHost();
	}

	/**
	 * Sets Wi-Fi target host name.
	 *
	 * @param host the Wi-Fi target host name.
	 * @throws IllegalArgumentException the host is <code>null</code> or empty.
	 */
	@OLYPublicAPI
	public void setHost(String host) {

		OLYCameraLog.i("host=%s", host);

		if (host == null || host.isEmpty()) {

			IllegalArgumentException theException = new IllegalArgumentException(
							"The host name is empty.");

			OLYCameraLog.w(theException.getMessage());

			throw theException;
		}

		// One host is shared by the command connection, the event stream and both playback
		// receivers.
		wifiConnection.setHost(host);

		eventStream.setHost(host);

		audioReceiver.setHost(host);

		videoReceiver.setHost(host);
	}

	/**
	 * Returns the command port.
	 *
	 * @return the command port.
	 */
	@OLYPublicAPI
	public int getCommandPort() {

		OLYCameraLog.i("");
		return wifiConnection.getCommandPort();
	}

	@OLYPublicAPI
	public void setCommandPort(int port) {

		OLYCameraLog.i("port=%d", port);

		// Unlike the live view and event ports, any port from 1 up is accepted here.
		if (port < 1 || port > 65535) {

			IllegalArgumentException theException = new IllegalArgumentException(
					"The command port is out of range.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		wifiConnection.setCommandPort(port);
	}

	/**
	 * The port to receive the events from the camera.
	 *
	 * @return the event port.
	 */
	@OLYPublicAPI
	public int getEventPort() {
		OLYCameraLog.i("");
		return eventStream.getPort();
	}

	/**
	 * Sets the port to receive the events from the camera.
	 *
	 * @param port the number of the event port. The value
	 * should lie in the range from 1024 to 65535.
	 * @throws IllegalArgumentException if the specified port is out of
	 * range.
	 */
	@OLYPublicAPI
	public void setEventPort(int port) {

		OLYCameraLog.i("port=%d", port);

		if (port < 1024 || port > 65535) {

			IllegalArgumentException theException = new IllegalArgumentException(
					"The event port is out of range.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// connectWifi registers this port with the camera, so it has to be set before connecting.
		eventStream.setPort(port);
    }

	/*
	 * =====================================================================
	 * Camera status trait
	 * =====================================================================
	 */

	protected static final class StatusTraitContext {

		private StatusTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isZoomInfoAvailable() {
			return camera.currentConnectionType == ConnectionType.WiFi;
		}

		public boolean isRtpHeaderAvailable() {
			return camera.isLiveViewEnabled();
		}

		public LiveViewSize getLiveViewSize() {
			return camera.liveImageSize;
		}

		public void notifyCameraPropertyChanged(String propertyName) {
			if (camera.cameraPropertyListener != null) {
				camera.cameraPropertyListener.onUpdateCameraProperty(camera, propertyName);
			}
		}

		public void notifyCameraStatusChanged(String statusName) {
			if (camera.cameraStatusListener != null) {
				camera.cameraStatusListener.onUpdateStatus(camera, statusName);
			}
		}

		private OLYCamera camera;
	}

	/**
	 * The listener for the camera status.
	 */
	private OLYCameraStatusListener cameraStatusListener;

	/**
	 * Sets the listener receiving notifications when the camera status is
	 * changed.
	 *
	 * @param l the listener to set.
	 * @see OLYCameraStatusListener
	 */
	@OLYPublicAPI
    public void setCameraStatusListener(
    		OLYCameraStatusListener l) {

    	cameraStatusListener = l;
    }

	/**
	 * Field initializers run before the constructor body, so this trait exists before the
	 * listeners created there can call it.
	 */
	private OLYCameraStatusTrait statusTrait = new OLYCameraStatusTrait(new StatusTraitContext(this));

	@OLYPublicAPI
	public boolean isHighTemperatureWarning() {
		return statusTrait.isHighTemperatureWarning();
	}

	@OLYPublicAPI
	public String getLensMountStatus() {
	    return statusTrait.getLensMountStatus();
	}

	@OLYPublicAPI
	public String getMediaMountStatus() {
		return statusTrait.getMediaMountStatus();
	}

	@OLYPublicAPI
	public boolean isMediaBusy() {
		return statusTrait.isMediaBusy();
	}

	@OLYPublicAPI
	public boolean isMediaError() {
		return statusTrait.isMediaError();
	}

	@OLYPublicAPI
	public long getRemainingMediaCapacity() {
		return statusTrait.getRemainingMediaCapacity();
	}

	@OLYPublicAPI
	public int getRemainingImageCapacity() {
		return statusTrait.getRemainingImageCapacity();
	}

	@OLYPublicAPI
	public double getRemainingVideoCapacity() {
		return statusTrait.getRemainingVideoCapacity();
	}

	/*
	 * =====================================================================
	 * Hardware information
	 * =====================================================================
	 */

	/** Key for the camera model name. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_CAMERA_MODEL_NAME_KEY = "cameramodel";

	/** Key for the camera firmware version. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_CAMERA_FIRMWARE_VERSION_KEY = "fwversion";

	/** Key for the lens type. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_LENS_TYPE_KEY = "lenstype";

	/** Key for the lens id. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_LENS_ID_KEY = "lensID";

	/** Key for the lens firmware version. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_LENS_FIRMWARE_VERSION_KEY = "lensfwversion";

	/** Key for the flash id. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_FLASH_ID_KEY = "stbID";

	/** Key for the flash firmware version. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_FLASH_FIRMWARE_VERSION_KEY = "stbfwversion";

	/** Key for the accessory id. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_ACCESSORY_ID_KEY = "acclensID";

	/** Key for the accessory firmware version. */
	@OLYPublicAPI
	public static final String HARDWARE_INFORMATION_ACCESSORY_FIRMWARE_VERSION_KEY = "acclensfwversion";

	protected static final String MODE = "mode";

	protected static final String BODY = "Body";

	protected static final String LENS = "Lens";

	protected static final String FLASH = "Flash";

	/**
	 * Inquires the hardware information of the camera.
	 *
	 * @return the hardware information indexed by the
	 * HARDWARE_INFORMATION_*_KEY keys.
	 * @throws OLYCameraKitException if the instance is not connected or
	 * the command fails.
	 */
	@OLYPublicAPI
	public Map<String, Object> inquireHardwareInformation()
			throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		final Map<String, Object> result;

		try {

			result = commandExecutor.submit(
					new Callable<Map<String, Object>> () {

						public Map<String, Object> runCommandForMap() throws Exception {

							final double timeout = 10.0;

							return getCurrentSession().inquireHardwareInformation(timeout);
						}

						@Override
						public Map<String, Object> call() throws Exception {
							return runCommandForMap();
						}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// A null reply from the session is raised as AssertionError, not as OLYCameraKitException.
		if (result == null) {
			throw new AssertionError();
		}

		return result;
	}

	/*
	 * =====================================================================
	 * Camera property trait
	 * =====================================================================
	 */

	protected static final class PropertyTraitContext {

		private PropertyTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isBluetoothConnection() {
			return camera.getConnectionType() == ConnectionType.BluetoothLE ;
		}

		public boolean isRecordingMode() {
			return camera.getRunMode() == RunMode.Recording;
		}

		public boolean isMaintenanceMode() {
			return camera.getRunMode() == RunMode.Maintenance;
		}

		public boolean isLiveViewStarted() {
			return camera.isLiveViewEnabled();
		}

		/**
		 * Runs the function on commandExecutor and blocks until it returns, so trait commands
		 * queue behind every other command. The session is looked up when the task runs, not when
		 * it is submitted, and is null if the connection ended in between. Failures come back
		 * wrapped in ExecutionException by get(). This must not be called from a task already on
		 * commandExecutor: with one thread, get() would wait forever.
		 */
		public <T> T invoke(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		/**
		 * This always uses the Bluetooth LE session, whatever the current connection type.
		 */
		public <T> T invokeBluetooth(ThrowingFunction<T, BluetoothLeSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {
				@Override
				public T call() throws Exception {

					BluetoothLeSession session = camera.bluetoothLeSession;

					return function.apply(session);
				}
			}).get();
		}

		public LiveViewSize getLiveImageSize() {
			return camera.liveImageSize;
		}

		public OLYCameraStatusTrait getStatusTrait() {
			return camera.statusTrait;
		}

		private OLYCamera camera;
	}

	private OLYCameraPropertyTrait propertyTrait = new OLYCameraPropertyTrait(new PropertyTraitContext(this));

	/**
	 * The listener of the camera property changes.
	 */
	private OLYCameraPropertyListener cameraPropertyListener;

	/**
	 * Sets the listener that receives any property changes from the camera.
	 *
	 * @see OLYCameraPropertyListener
	 */
	@OLYPublicAPI
	public void setCameraPropertyListener(
			OLYCameraPropertyListener l) {

		cameraPropertyListener = l;
	}

	private OLYCameraPropertyTranslator propertyTitleFormatter = new OLYCameraPropertyTranslator();

	@OLYPublicAPI
	public Set<String> getCameraPropertyNames() {
		return propertyTrait.getCameraPropertyNames();
	}

	@OLYPublicAPI
	public List<String> getCameraPropertyValueList(
			final String name) throws OLYCameraKitException {

		return propertyTrait.getCameraPropertyValueList(name);
	}

	/**
	 * Gets the value of the specified property in the camera.
	 *
	 * @param name the name of the property to get.
	 * @return the current value of the property.
	 */
	@OLYPublicAPI
	public String getCameraPropertyValue(
			final String name) throws OLYCameraKitException {

		return propertyTrait.getCameraPropertyValue(name);
	}

	/**
	 * Gets the values of the specified properties in the camera.
	 *
	 * @param names the set of the property names to get.
	 * @return the dictionary of the property values.
	 */
	@OLYPublicAPI
	public Map<String, String> getCameraPropertyValues(
			final Set<String> names) throws OLYCameraKitException {

		return propertyTrait.getCameraPropertyValues(names);
	}

	/**
	 * Returns the title of the specified property.
	 *
	 * @param name the name of the property.
	 * @return the title of the property.
	 */
	@OLYPublicAPI
	public String getCameraPropertyTitle(
			final String name) {

		return propertyTitleFormatter.translateCameraPropertyName(name);
	}

	@OLYPublicAPI
	public String getCameraPropertyValueTitle(
			final String value) {

		return propertyTitleFormatter.translateCameraPropertyValue(value);
	}

	/**
	 * Checks whether the specified property is settable.
	 *
	 * @param name the name of the property.
	 * @return true if the property is settable and otherwise false.
	 */
	@OLYPublicAPI
	public boolean canSetCameraProperty(String name) {

		return propertyTrait.canSetCameraProperty(name);
	}

	/**
	 * Sets the value of the specified property.
	 *
	 * @param name the name of the property.
	 * @param value a value for the property.
	 */
	@OLYPublicAPI
	public void setCameraPropertyValue(
			String name,
			final String value) throws OLYCameraKitException {

		propertyTrait.setCameraPropertyValue(name, value);
	}

	/**
	 * Sets the values into each property of the camera according to the
	 * values which are contained in the map. A key of the map indicates a
	 * name of property.
	 *
	 * @param values the map which contains the names of the
	 *            properties and their values.
	 * @see OLYCamera#setCameraPropertyValue(String, String)
	 */
	@OLYPublicAPI
	public void setCameraPropertyValues(
			final Map<String, String> values) throws OLYCameraKitException {

		propertyTrait.setCameraPropertyValues(values);
	}

	/*
	 * =====================================================================
	 * Camera property parser extension
	 * =====================================================================
	 */

	/**
	 * Encodes the combined value of the name and data for the property.
	 *
	 * @param name the name of the property
	 * @param data the data part of the property's value
	 * @return the encoded value for the property
	 */
	public static String encodeCameraPropertyValue(
			String name, String data) {

		OLYCameraPropertyTrait.PropertyValue property =
				OLYCameraPropertyTrait.PropertyValue.of(name, data);

		return property.encode();
	}

	/**
	 * Decodes a value for the property.
	 *
	 * @param value the encoded value for the property
	 * @return the name and the data of the property value
	 */
	public static String[] decodeCameraPropertyValue(
			String value) {

		OLYCameraPropertyTrait.PropertyValue property =
				OLYCameraPropertyTrait.PropertyValue.parse(value);

		return new String[] {property.getName(), property.getData()};
	}

	/*
	 * =====================================================================
	 * Basic commands
	 * =====================================================================
	 */

	@OLYPublicAPI
	public void changeTime(Date date) throws OLYCameraKitException {

		OLYCameraLog.i("date=%s", date);

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Only Standalone, Playback and Playmaintenance accept a clock change.
		if (getRunMode() != RunMode.Standalone && getRunMode() != RunMode.Playback
				&& getRunMode() != RunMode.Playmaintenance) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the camera entered 'OLYCamera.RunMode#Standalone' mode, 'OLYCamera.RunMode#Playback' mode or 'OLYCamera.RunMode#Playmaintenance' mode.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (date == null) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The value for parameter 'date' is invalid.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					// The device's default time zone is sent along with the date.
					getCurrentSession().changeTime(date, TimeZone.getDefault(), timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}
	}

	@OLYPublicAPI
	public void setGeolocation(String location) throws OLYCameraKitException {

		OLYCameraLog.i("location=%s", location);

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Bluetooth LE connections are refused for this command.
		if (getConnectionType() != ConnectionType.WiFi) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the instance is connected to the camera over Wi-Fi.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					getCurrentSession().setGeolocation(true, location, timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}
	}

	public void clearGeolocation() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (getConnectionType() != ConnectionType.WiFi) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the instance is connected to the camera over Wi-Fi.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					getCurrentSession().setGeolocation(false, null, timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}
	}

	/**
	 * Sends a command that requires the recording mode.
	 */
	protected void executeRecordingModeCommand() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (getRunMode() != RunMode.Recording) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					getCurrentSession().executeRecordingModeCommand(timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}
	}

	/*
	 * =====================================================================
	 * Maintenance trait
	 * =====================================================================
	 */

	protected static final class MaintenanceTraitContext {

		private MaintenanceTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isBluetoothConnection() {
			return camera.getConnectionType() == ConnectionType.BluetoothLE;
		}

		public boolean isMaintenanceMode() {
			return camera.getRunMode() == RunMode.Maintenance;
		}

		/**
		 * The runnable is dropped silently when the executor field is null.
		 */
		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		public OLYCameraPropertyTrait getPropertyTrait() {
			return camera.propertyTrait;
		}

		/**
		 * Null while the instance is disconnected.
		 */
		public EventWaiter getPixelMappingEvents() {
			return camera.pixelMappingEvents;
		}

		private OLYCamera camera;
	}

	private OLYCameraMaintenanceTrait maintenanceTrait = new OLYCameraMaintenanceTrait(new MaintenanceTraitContext(this));

	protected String resetWifiPassword(boolean randomly) throws OLYCameraKitException {

		return maintenanceTrait.resetWiFiPassword(randomly);
	}

	protected void resetBluetoothSettings()
			throws OLYCameraKitException {

		maintenanceTrait.resetBluetoothSettings();
	}

	/**
	 * Resets the level gauge.
	 *
	 * @param calibration a flag set <i>true</i> to calibrate the sensor.
	 */
	protected void resetLevelGauge(boolean calibration)
			throws OLYCameraKitException {

		maintenanceTrait.resetLevelGauge(calibration);
	}

	protected void performPixelMapping(
			final ProgressCallback completion) {

		maintenanceTrait.performPixelMapping(completion);
	}

	protected void restoreFactorySettings() throws OLYCameraKitException {

		maintenanceTrait.restoreFactorySettings();
	}

	protected Map<String, Object> inquireFirmwareInformation() throws OLYCameraKitException {

		return maintenanceTrait.inquireFirmwareInformation();
	}

	/**
	 * Updates the firmware.
	 *
	 * @param data a buffer containing the entire firmware file.
	 * @param completion a callback to receive the progress and the result.
	 */
	protected void updateFirmware(final byte[] data,
			final ProgressCallback completion) {

		maintenanceTrait.updateFirmware(data, completion);
	}

	/*
	 * ======================================================================
	 * Recording trait
	 * ======================================================================
	 */

	protected static final class RecordingTraitContext {

		private RecordingTraitContext(OLYCamera camera) {
			this.camera = camera;

		}

		public OLYCamera getCamera() {
			return camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isRecordingMode() {
			return camera.getRunMode() == RunMode.Recording;
		}

		public boolean isLiveViewEnabled() {
			return camera.isLiveViewEnabled();
		}

		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		/**
		 * Null while the instance is disconnected.
		 */
		public EventWaiter getTakingEvents() {
			return camera.takingEvents;
		}

		public ActionType getActionType() {

			return camera.getActionType();
		}

		public LiveViewSize getLiveImageSize() {
			return camera.liveImageSize;
		}

		public int getLiveImageOrientation() {
			return camera.statusTrait.getLiveImageOrientation();
		}

		public String getTakeModeValue() throws OLYCameraKitException {

			return camera.getCameraPropertyValue("TAKEMODE");
		}

		public String getFocusStillValue() throws OLYCameraKitException {

			return camera.getCameraPropertyValue("FOCUS_STILL");
		}

		public String getFocusMovieValue() throws OLYCameraKitException {

			return camera.getCameraPropertyValue("FOCUS_MOVIE");
		}

		public RectF getAutoFocusArea() throws OLYCameraKitException {

			return camera.getAutoFocusEffectiveArea();
		}

		public RectF getAutoExposureArea() throws OLYCameraKitException {

			return camera.getAutoExposureEffectiveArea();
		}

		public void notifyRecordingStarted() {

			if (camera.recordingListener != null) {

				camera.recordingListener.onStartRecordingVideo(camera);
			}
		}

		public void notifyRecordingStopped() {

			if (camera.recordingListener != null) {

				camera.recordingListener.onStopRecordingVideo(camera);
			}
		}

		public void notifyAutoFocusResult(OLYCameraAutoFocusResult result) {

			if (camera.recordingListener != null) {

				camera.recordingListener.onChangeAutoFocusResult(camera, result);
			}
		}

		private OLYCamera camera;
	}

	private OLYCameraRecordingTrait recordingTrait = new OLYCameraRecordingTrait(new RecordingTraitContext(this));

	@OLYPublicAPI
	public enum ActionType {
		Unknown,
		Single,
		Sequential,
		Movie
	}

	@OLYPublicAPI
	public enum TakingProgress {
		BeginFocusing,
		EndFocusing,
		ReadyCapturing,
		BeginCapturing,
		BeginNoiseReduction,
		EndNoiseReduction,
		EndCapturing,
		Finished
	}

	@OLYPublicAPI
	public static final String LEVEL_GAUGE_ORIENTATION_KEY = "orientation";

	@OLYPublicAPI
	public static final String LEVEL_GAUGE_ROLLING_KEY = "roll";

	@OLYPublicAPI
	public static final String LEVEL_GAUGE_PITCHING_KEY = "pitch";

	@OLYPublicAPI
	public static final String DIGITAL_ZOOM_SCALE_RANGE_MINIMUM_KEY = "minimumZoomScale";

	@OLYPublicAPI
	public static final String DIGITAL_ZOOM_SCALE_RANGE_MAXIMUM_KEY = "maximumZoomScale";

	@OLYPublicAPI
	public static final String MAGNIFYING_OVERALL_VIEW_SIZE_KEY = "_overallviewsize";

	@OLYPublicAPI
	public static final String MAGNIFYING_DISPLAY_AREA_RECT_KEY = "_displayarearect";

	/**
	 * The listener of the recording events.
	 */
	private OLYCameraRecordingListener recordingListener;

	/**
	 * Sets the listener receiving notifications related to recording.
	 *
	 * @param l the listener to set.
	 * @see OLYCameraRecordingListener
	 */
	@OLYPublicAPI
	public void setRecordingListener(OLYCameraRecordingListener l) {
		recordingListener = l;
	}

	@OLYPublicAPI
	public boolean isTakingPicture() {
		return recordingTrait.isTakingPicture();
	}

	@OLYPublicAPI
	public boolean isRecordingVideo() {
		return recordingTrait.isRecordingVideo();
	}

	@OLYPublicAPI
	public PointF getActualAutoFocusPoint() {
		return recordingTrait.getActualFocusPoint();
	}

	@OLYPublicAPI
	public float getActualFocalLength() {
		return statusTrait.getActualFocalLength();
	}

	@OLYPublicAPI
	public float getMinimumFocalLength() {
		return statusTrait.getMinimumFocalLength();
	}

	@OLYPublicAPI
	public float getMaximumFocalLength() {
		return statusTrait.getMaximumFocalLength();
	}

	@OLYPublicAPI
	public String getActualApertureValue() {
		return statusTrait.getActualApertureValue();
	}

	@OLYPublicAPI
	public String getActualShutterSpeed() {
		return statusTrait.getActualShutterSpeed();
	}

	@OLYPublicAPI
	public String getActualExposureCompensation() {
		return statusTrait.getActualExposureCompensation();
	}

	@OLYPublicAPI
	public String getActualIsoSensitivity() {
		return statusTrait.getActualIsoSensitivity();
	}

	@OLYPublicAPI
	public boolean isActualIsoSensitivityWarning() {
		return statusTrait.isActualIsoSensitivityWarning();
	}

	@OLYPublicAPI
	public boolean isExposureWarning() {
		return statusTrait.isExposureWarning();
	}

	@OLYPublicAPI
	public boolean isExposureMeteringWarning() {
		return statusTrait.isExposureMeteringWarning();
	}

	@OLYPublicAPI
	public void startLiveView() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (runMode != RunMode.Recording) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (isTakingPicture()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the camera is not performing the shooting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (isRecordingVideo()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the camera is not performing the shooting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Starting twice is an error, not a no-op. liveViewEnabled tracks only the starts made by
		// this instance.
		if (liveViewEnabled) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the live view is not starting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		final int port = liveViewStreamer.getPort();

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					getCurrentSession().startLiveView(port, timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// This is set only after the camera accepted the start command.
		liveViewEnabled = true;
	}

	@OLYPublicAPI
	public void stopLiveView() throws OLYCameraKitException {

		OLYCameraLog.i("");

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (runMode != RunMode.Recording) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the camera entered 'OLYCamera.RunMode#Recording' mode.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (isTakingPicture()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the camera is not performing the shooting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (isRecordingVideo()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the camera is not performing the shooting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		if (!liveViewEnabled) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation is allowed only when the live view is starting.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		try {

			commandExecutor.submit(new Callable<Void> () {

				public Void runCommand() throws Exception {

					final double timeout = 10.0;

					getCurrentSession().stopLiveView(timeout);

					return null;
				}

				@Override
				public Void call() throws Exception {
					return runCommand();
				}

			}).get();

		} catch (Exception cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		liveViewEnabled = false;
	}

	@OLYPublicAPI
	public void changeLiveViewSize(LiveViewSize size) throws OLYCameraKitException {

		OLYCameraLog.i("size=%s", size);

		if (!isConnected()) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The instance is not connected to the camera.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Over Bluetooth LE the size may be changed only outside recording mode, where it is only
		// stored.
		if (getRunMode() == RunMode.Recording && getConnectionType() != ConnectionType.WiFi) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The operation requires that the instance is connected to the camera over Wi-Fi.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// The LiveViewSize constructor is private, so every non-null size is one of the five
		// constants.
		if (size == null || !(size.equals(LiveViewSize.QVGA) || size.equals(LiveViewSize.VGA)
				|| size.equals(LiveViewSize.SVGA) || size.equals(LiveViewSize.XGA) || size.equals(LiveViewSize.QUAD_VGA))) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The value for parameter 'size' is invalid.");

			OLYCameraLog.e(theException.getMessage());

			throw theException;
		}

		// Outside recording mode nothing is sent. The stored size goes to the camera with the next
		// change to recording mode.
		if (getRunMode() == RunMode.Recording) {

			String result;

			try {

				final double timeout = 10.0;

				result = getCurrentSession().changeLiveViewSize(
						new SizeParameter(size.getWidth(), size.getHeight()), timeout);

			} catch (CameraCommandException cause) {

				OLYCameraKitException theException = new OLYCameraKitException(cause);

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}

			if (!"OK".equals(result)) {

				OLYCameraKitException theException = new OLYCameraKitException(
						"The camera has been rejected by the live view size change.");

				OLYCameraLog.e(theException.getMessage());

				throw theException;
			}
		}

		liveViewSize = size;

		// liveImageSize assumes the new size until the next frame is measured.
		liveImageSize = size;

		// The effective areas depend on the live view size.
		HashSet<String> clearPropertyNames = new HashSet<String>() {
			private static final long serialVersionUID = 2113775546846956964L;

			{
				add("TOUCH_EFFECTIVE_AREA_UPPER_LEFT");
				add("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT");
				add("TOUCH_AE_EFFECTIVE_AREA_UPPER_LEFT");
				add("TOUCH_AE_EFFECTIVE_AREA_LOWER_RIGHT");
			}
		};

		propertyTrait.clearValueCache(clearPropertyNames);

		propertyTrait.clearListCache(clearPropertyNames);
	}

	/**
	 * Returns the action type derived from the take mode and the drive
	 * mode of the camera.
	 *
	 * @return the current action type, or
	 * <code>OLYCamera.ActionType#Unknown</code> when it can not be
	 * determined.
	 */
	@OLYPublicAPI
	public ActionType getActionType() {

		// Keys are in the encoded name and value form, so they match values as returned by
		// getCameraPropertyValue. A take mode mapped to Single defers to the drive mode, while
		// movie ignores it. For example, TAKEMODE P with TAKE_DRIVE DRIVE_CONTINUE gives
		// Sequential. A failed read or any unlisted value gives Unknown rather than an exception.
		Map<String, ActionType> takemodeActionTypes = new HashMap<String, ActionType>() {
			{
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "iAuto").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "P").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "A").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "S").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "M").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "ART").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "movie").encode(), ActionType.Movie);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKEMODE", "Genius").encode(), ActionType.Single);
			}
		};

		Map<String, ActionType> drivemodeActionTypes = new HashMap<String, ActionType>() {
			{
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKE_DRIVE", "DRIVE_NORMAL").encode(), ActionType.Single);
				put(OLYCameraPropertyTrait.PropertyValue.of("TAKE_DRIVE", "DRIVE_CONTINUE").encode(), ActionType.Sequential);
			}
		};

		String takemode;

		try {

			takemode = getCameraPropertyValue("TAKEMODE");

		} catch (OLYCameraKitException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			return ActionType.Unknown;
		}

		String drivemode;

		try {

			drivemode = getCameraPropertyValue("TAKE_DRIVE");

		} catch (OLYCameraKitException cause) {

			OLYCameraKitException theException = new OLYCameraKitException(cause);

			OLYCameraLog.e(theException.getMessage());

			return ActionType.Unknown;
		}

		if (!takemodeActionTypes.containsKey(takemode)) {

			OLYCameraKitException theException = new OLYCameraKitException(
					"The camera has returned a value that is broken or a value of the unexpected.");

			OLYCameraLog.e(theException.getMessage());

			return ActionType.Unknown;
		}

		ActionType actionType = null;

		switch (takemodeActionTypes.get(takemode)) {
		case Single: {
			if (!drivemodeActionTypes.containsKey(drivemode)) {

				OLYCameraKitException theException = new OLYCameraKitException(
						"The camera has returned a value that is broken or a value of the unexpected.");

				OLYCameraLog.e(theException.getMessage());

				return ActionType.Unknown;
			}

			actionType = drivemodeActionTypes.get(drivemode);
			break;
		}
		case Movie: {
			actionType = ActionType.Movie;
			break;
		}
		default: {
			OLYCameraKitException theException = new OLYCameraKitException(
					"Unexpected condition has occurred. There may be a problem with the library.");

			OLYCameraLog.e(theException.getMessage());

			return ActionType.Unknown;
		}
		}

		return actionType;
	}

	@OLYPublicAPI
	public static final float IMAGE_RESIZE_1024 = 1024.0f;

	@OLYPublicAPI
	public static final float IMAGE_RESIZE_1600 = 1600.0f;

	@OLYPublicAPI
	public static final float IMAGE_RESIZE_1920 = 1920.0f;

	@OLYPublicAPI
	public static final float IMAGE_RESIZE_2048 = 2048.0f;

	/**
	 * Float.MAX_VALUE is larger than any image side, which is how "no resize" is expressed next to
	 * the fixed sizes above.
	 */
	@OLYPublicAPI
	public static final float IMAGE_RESIZE_NONE = Float.MAX_VALUE;

	@OLYPublicAPI
	public static final String START_TAKING_PICTURE_OPTION_LIMIT_SHOOTINGS_KEY = "_limit";

	/**
	 * Starts taking a picture.
	 *
	 * @param options the options for taking the picture.
	 * @param callback the callback.
	 */
	@OLYPublicAPI
	public void startTakingPicture(
			HashMap<String, Object> options, TakePictureCallback callback) {

		recordingTrait.startTakingPicture(options, callback);
	}

	@OLYPublicAPI
	public void stopTakingPicture(TakePictureCallback callback) {

		// The current shutter speed is read at the moment of the stop and handed to the trait.
		recordingTrait.stopTakingPicture(callback, statusTrait.getCurrentShutterSpeed());
	}

	/**
	 * Takes a picture: starts taking and stops it when the start completes.
	 */
	@OLYPublicAPI
	public void takePicture(HashMap<String, Object> options, TakePictureCallback callback) {

		// A null callback returns without taking anything.
		if (callback == null) {
			return;
		}

		startTakingPicture(options, new TakePictureCallback() {

			@Override
			public void onProgress(
					OLYCamera camera,
					TakingProgress progress,
					OLYCameraAutoFocusResult autoFocusResult) {

				callback.onProgress(camera, progress, autoFocusResult);
			}

			@Override
			public void onErrorOccurred(Exception e) {

				callback.onErrorOccurred(e);
			}

			@Override
			public void onCompleted() {

				// Completion of the start phase triggers the stop phase with the caller's
				// callback. The caller's onCompleted therefore comes from stopTakingPicture, not
				// from the start.
				OLYCamera.this.stopTakingPicture(callback);
			}
		});
	}

	@OLYPublicAPI
	public void startRecordingVideo(HashMap<String, Object> options, CompletedCallback callback) {
		recordingTrait.startRecordingVideo(options, callback);
	}

	@OLYPublicAPI
	public void stopRecordingVideo(CompletedCallback callback) {
		recordingTrait.stopRecordingVideo(callback);
	}

	@OLYPublicAPI
	public void lockAutoFocus(TakePictureCallback callback) {
		recordingTrait.lockAutoFocus(callback);
	}

	@OLYPublicAPI
	public void unlockAutoFocus() throws OLYCameraKitException {
		recordingTrait.unlockAutoFocus();
	}

	@OLYPublicAPI
	public void setAutoFocusPoint(PointF point) throws OLYCameraKitException {
		recordingTrait.setAutoFocusPoint(point);
	}

	@OLYPublicAPI
	public void clearAutoFocusPoint() throws OLYCameraKitException {
		recordingTrait.clearAutoFocusPoint();
	}

	@OLYPublicAPI
	public void lockAutoExposure() throws OLYCameraKitException {
		recordingTrait.lockAutoExposure();
	}

	@OLYPublicAPI
	public void unlockAutoExposure() throws OLYCameraKitException {
		recordingTrait.unlockAutoExposure();
	}

	@OLYPublicAPI
	public void setAutoExposurePoint(PointF point) throws OLYCameraKitException {
		recordingTrait.setAutoExposurePoint(point);
	}

	@OLYPublicAPI
	public void clearAutoExposurePoint() throws OLYCameraKitException {
		recordingTrait.clearAutoExposurePoint();
	}

	@OLYPublicAPI
	public RectF getAutoFocusEffectiveArea() throws OLYCameraKitException {
		return propertyTrait.getCameraPropertyValueAutoFocusEffectiveAreaRect();
	}

	@OLYPublicAPI
	public RectF getAutoExposureEffectiveArea() throws OLYCameraKitException {
		return propertyTrait.getCameraPropertyValueAutoExposureEffectiveAreaRect();
	}

	/*
	 * ======================================================================
	 * Recording supports trait
	 * ======================================================================
	 */

	@OLYPublicAPI
	public enum DrivingZoomLensDirection {
		Wide,
		Tele
	}

	@OLYPublicAPI
	public enum DrivingZoomLensSpeed {
		Slow,
		Fast,
		Normal,
		Burst
	}

	@OLYPublicAPI
	public enum MagnifyingLiveViewScale {
		X5,
		X7,
		X10,
		X14
	}

	@OLYPublicAPI
	public enum MagnifyingLiveViewScrollDirection {
		Up,
		Left,
		Right,
		Down
	}

	protected static final class RecordingSupportsTraitContext {

		private RecordingSupportsTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isRecordingMode() {
			return camera.getRunMode() == RunMode.Recording;
		}

		public boolean isTakingPicture() {
			return camera.recordingTrait.isTakingPicture();
		}

		/**
		 * Blocks until the callable finishes on eventExecutor. It returns null when there is no
		 * executor, which looks the same as a callable returning null. Calling it from a task
		 * already on eventExecutor would wait forever, since that executor has one thread.
		 */
		public <T> T submitOnEventExecutor(Callable<T> task) throws Exception {
			if (camera.eventExecutor != null) {
				return camera.eventExecutor.submit(task).get();
			}
			return null;
		}

		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		public LiveViewSize getLiveImageSize() {
			return camera.liveImageSize;
		}

		public void notifyDrivingZoomLensStopped() {
			if (camera.recordingSupportsListener != null) {
				camera.recordingSupportsListener.onStopDrivingZoomLens(camera);
			}
		}

		private OLYCamera camera;
	}

	private OLYCameraRecordingSupportsTrait recordingSupportsTrait = new OLYCameraRecordingSupportsTrait(new RecordingSupportsTraitContext(this));

	/**
	 * The listener of the recording supports features.
	 */
	private OLYCameraRecordingSupportsListener recordingSupportsListener;

	@OLYPublicAPI
	public void setRecordingSupportsListener(OLYCameraRecordingSupportsListener l) {
		recordingSupportsListener = l;
	}

	@OLYPublicAPI
	public boolean isDrivingZoomLens() {
		return recordingSupportsTrait.isDrivingZoomLens();
	}

	@OLYPublicAPI
	public boolean isMagnifyingLiveView() {
		return recordingSupportsTrait.isMagnifyingLiveImage();
	}

	@OLYPublicAPI
	public Map<String, Object> getLevelGauge() {
		return statusTrait.getLevelGauge();
	}

	@OLYPublicAPI
	public Map<String, RectF> getDetectedHumanFaces() {
		return statusTrait.getDetectedHumanFaces();
	}

	@OLYPublicAPI
	public void startDrivingZoomLensForDirection(DrivingZoomLensDirection direction, DrivingZoomLensSpeed speed)
			throws OLYCameraKitException {
		recordingSupportsTrait.startDrivingZoomLensForDirection(direction, speed);
	}

	@OLYPublicAPI
	public void startDrivingZoomLensToFocalLength(float focalLength) throws OLYCameraKitException {
		recordingSupportsTrait.startDrivingZoomLensToFocalLength(focalLength);
	}

	@OLYPublicAPI
	public void stopDrivingZoomLens() throws OLYCameraKitException {
		recordingSupportsTrait.stopDrivingZoomLens();
	}

	@OLYPublicAPI
	public Map<String, Float> getDigitalZoomScaleRange() throws OLYCameraKitException {
		return recordingSupportsTrait.getDigitalZoomScaleRange();
	}

	@OLYPublicAPI
	public void changeDigitalZoomScale(float scale) throws OLYCameraKitException {
		recordingSupportsTrait.changeDigitalZoomScale(scale);
	}

	@OLYPublicAPI
	public void startMagnifyingLiveView(MagnifyingLiveViewScale scale) throws OLYCameraKitException {
		recordingSupportsTrait.startMagnifyingLiveImage(scale);
	}

	@OLYPublicAPI
	public void startMagnifyingLiveViewAtPoint(PointF point, MagnifyingLiveViewScale scale) throws OLYCameraKitException {
		recordingSupportsTrait.startMagnifyingLiveViewAtPoint(point, scale);
	}

	@OLYPublicAPI
	public void stopMagnifyingLiveView() throws OLYCameraKitException {
		recordingSupportsTrait.stopMagnifyingLiveView();
	}

	@OLYPublicAPI
	public void changeMagnifyingLiveViewScale(MagnifyingLiveViewScale scale) throws OLYCameraKitException {
		recordingSupportsTrait.changeMagnifyingLiveViewScale(scale);
	}

	@OLYPublicAPI
	public void changeMagnifyingLiveViewArea(MagnifyingLiveViewScrollDirection direction) throws OLYCameraKitException {
		recordingSupportsTrait.changeMagnifyingLiveImageArea(direction);
	}

	@OLYPublicAPI
	public Map<String, Object> getMagnifyingLiveViewArea() throws OLYCameraKitException {
		return recordingSupportsTrait.getMagnifyingLiveViewArea();
	}

	/**
	 * Downloads the last captured image.
	 */
	@OLYPublicAPI
	public void downloadLastCapturedImage(
			final DownloadImageCallback completion) {

		recordingSupportsTrait.downloadLastCapturedImage(completion);
	}

	/*
	 * ======================================================================
	 * Playback trait
	 * ======================================================================
	 */

	protected static final class PlaybackTraitContext {

		private PlaybackTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isPlaybackMode() {
			return camera.getRunMode() == RunMode.Playback;
		}

		public boolean isRecordingMode() {
			return camera.getRunMode() == RunMode.Recording;
		}

		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		public OLYCameraStatusTrait getStatusTrait() {
			return camera.statusTrait;
		}

		/**
		 * This and the other waiter getters return null while the instance is disconnected.
		 */
		public EventWaiter getRawImageEditEvents() {
			return camera.rawImageEditEvents;
		}

		public EventWaiter getProgressEvents() {
			return camera.progressEvents;
		}

		public EventWaiter getVideoEditEvents() {
			return camera.videoEditEvents;
		}

		public EventWaiter getWriteBackEvents() {
			return camera.writeBackEvents;
		}

		private OLYCamera camera;
	}

	private OLYCameraPlaybackTrait playbackTrait = new OLYCameraPlaybackTrait(new PlaybackTraitContext(this));

	private OLYCameraPlaybackListener playbackListener;

	/**
	 * Sets the listener receiving notifications related to playback.
	 *
	 * @param l the listener to set.
	 * @see OLYCameraPlaybackListener
	 */
	@OLYPublicAPI
	public void setPlaybackListener(
			OLYCameraPlaybackListener l) {

		playbackListener = l;
	}

	@OLYPublicAPI
	public void downloadContentList(
			final DownloadContentListCallback completion) {

		playbackTrait.downloadContentList(completion);
	}

	@OLYPublicAPI
	public void downloadContentThumbnail(
			final String path, final DownloadImageCallback completion) {

		playbackTrait.downloadContentThumbnail(path, completion);
	}

	@OLYPublicAPI
	public void downloadContentScreennail(
			final String path, final DownloadImageCallback completion) {

		playbackTrait.downloadContentScreennail(path, completion);
	}

	@OLYPublicAPI
	public void downloadImage(
			final String path, float resize, final DownloadImageCallback completion) {

		playbackTrait.downloadImage(path, resize, completion);
	}

	@OLYPublicAPI
	public void downloadContent(
			String path, final DownloadContentCallback completion) {

		playbackTrait.downloadContent(path, completion);
	}

	@OLYPublicAPI
	public void downloadLargeContent(
			String path, DownloadLargeContentCallback completion) {

		playbackTrait.downloadLargeContent(path, completion);
	}

	@OLYPublicAPI
	public int countNumberOfContents()
			throws OLYCameraKitException {

		return playbackTrait.countNumberOfContents();
	}

	@OLYPublicAPI
	public Map<String, Object> inquireContentInformation(
			String path)
			throws OLYCameraKitException {

		return playbackTrait.inquireContentInformation(path);
	}

	protected void uploadImage(
			byte[] data, int aspectWidth, int aspectHeight,
			Date inAt, Date outAt,
			ProgressCallback completion) {

		playbackTrait.uploadImage(
				data, aspectWidth, aspectHeight, inAt, outAt, completion);
	}

	protected void developRawImage(
			String path, String optionString,
			boolean preview, DownloadImageCallback completion) {

		playbackTrait.developRawImage(path, optionString, preview, completion);
	}

	protected void mergeVideoClips(
			String optionString, ProgressCallback completion) {

		playbackTrait.mergeVideoClips(optionString, completion);
	}

	@OLYPublicAPI
	public static enum ResizeVideoQuality {
		Fine,
		Normal
	}

	@OLYPublicAPI
	public void resizeVideoFrame(
			String path, float resize, ResizeVideoQuality quality, ProgressCallback completion) {

		OLYCameraPlaybackTrait.ResizeQuality internalQuality = null;

		// Maps the public quality onto the playback trait's own enum.
		switch (quality) {
		case Fine: {
			internalQuality = OLYCameraPlaybackTrait.ResizeQuality.Fine;
			break;
		}
		case Normal: {
			internalQuality = OLYCameraPlaybackTrait.ResizeQuality.Normal;
			break;
		}
		default:
			break;
		}

		playbackTrait.resizeVideoFrame(
				path, resize, internalQuality, completion);
	}

	/*
	 * ======================================================================
	 * PlaybackMaintenance trait
	 * ======================================================================
	 */

	protected interface DcfGpsCallback {
		void onProgress(ProgressEvent progress);

		void onCompleted(List<OLYCameraFileInfo> fileList);

		void onErrorOccurred(Exception cause);
	}

	protected static final class PlaybackMaintenanceTraitContext {

		private PlaybackMaintenanceTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isWifiConnection() {
			return camera.getConnectionType() == ConnectionType.WiFi;
		}

		public boolean isPlaybackMaintenanceMode() {
			return camera.getRunMode() == RunMode.Playmaintenance;
		}

		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		/**
		 * This and the other waiter getters return null while the instance is disconnected.
		 */
		public EventWaiter getUnprotectEvents() {
			return camera.unprotectEvents;
		}

		public EventWaiter getEraseCardEvents() {
			return camera.eraseCardEvents;
		}

		public EventWaiter getFormatCardEvents() {
			return camera.formatCardEvents;
		}

		private OLYCamera camera;
	}

	private OLYCameraPlaybackMaintenanceTrait playbackMaintenanceTrait = new OLYCameraPlaybackMaintenanceTrait(new PlaybackMaintenanceTraitContext(this));

	protected void attachGpsTagToDcfContents(
			final List<String> nmeaList, final DcfGpsCallback completion) {

		playbackMaintenanceTrait.attachGpsTagToDcfContents(nmeaList, completion);
	}

	protected void writeCameraGpsLog(
			Date date, List<String> nmeaList, boolean append, final ProgressCallback completion) {

		playbackMaintenanceTrait.writeCameraGpsLog(date, nmeaList, append, completion);
	}

	@OLYPublicAPI
	public void protectContent(
			String path) throws OLYCameraKitException {

		playbackMaintenanceTrait.protectContent(path);
	}

	@OLYPublicAPI
	public void unprotectContent(
			String path) throws OLYCameraKitException {

		playbackMaintenanceTrait.unprotectContent(path);
	}

	@OLYPublicAPI
	public void unprotectAllContents(
			final ProgressCallback completion) {

		playbackMaintenanceTrait.unprotectAllContents(completion);
	}

	@OLYPublicAPI
	public void eraseContent(
			String path) throws OLYCameraKitException {

		playbackMaintenanceTrait.eraseDcfContents(path);
	}

	protected void eraseAllContents(
			final ProgressCallback completion) {

		playbackMaintenanceTrait.eraseAllContents(completion);
	}

	protected void formatMedia(
			final ProgressCallback completion) {

		playbackMaintenanceTrait.formatMedia(completion);
	}

	/*
	 * =====================================================================
	 * Playback streaming trait
	 * =====================================================================
	 */

	protected static final class PlaybackStreamingTraitContext {

		private PlaybackStreamingTraitContext(OLYCamera camera) {
			this.camera = camera;
		}

		public boolean isConnected() {
			return camera.isConnected();
		}

		public boolean isPlaystreamMode() {
			return camera.getRunMode() == RunMode.Playstream;
		}

		public AudioStreamReceiver getAudioReceiver() {
			return camera.audioReceiver;
		}

		public VideoStreamReceiver getVideoReceiver() {
			return camera.videoReceiver;
		}

		public void runOnEventExecutor(Runnable runnable) {
			if (camera.eventExecutor != null) {
				camera.eventExecutor.execute(runnable);
			}
		}

		/**
		 * Same rules as PropertyTraitContext.invoke: it blocks, the session is resolved
		 * when the task runs, and it must not be called from the command thread.
		 */
		public <T> T submitCommand(ThrowingFunction<T, CameraSession> function)
				throws Exception {

			return camera.commandExecutor.submit(new Callable<T>() {

				@Override
				public T call() throws Exception {

					CameraSession session = camera.getCurrentSession();

					return function.apply(session);
				}

			}).get();
		}

		private OLYCamera camera;
	}

	private OLYCameraPlaybackStreamingTrait playbackStreamingTrait = new OLYCameraPlaybackStreamingTrait(new PlaybackStreamingTraitContext(this));

	/**
	 * The playback audio stream port (the audio receiver's).
	 */
	protected int getPlaybackStreamingAudioPort() {
		return audioReceiver.getPort();
	}

	protected void setPlaybackStreamingAudioPort(int port) {
		audioReceiver.setPort(port);
	}

	/**
	 * The playback video stream port (the video receiver's).
	 */
	protected int getPlaybackStreamingVideoPort() {
		return videoReceiver.getPort();
	}

	protected void setPlaybackStreamingVideoPort(
			int port) {

		videoReceiver.setPort(port);
	}

	/**
	 * The listener that receives the audio and video data of the
	 * playback stream.
	 */
	private FrameSink playbackStreamListener;

	protected FrameSink getPlaybackStreamListener() {
		return playbackStreamListener;
	}

	protected void setPlaybackStreamListener(FrameSink l) {
		playbackStreamListener = l;
	}

	protected boolean isPlayingVideo() {
		return playbackStreamingTrait.isPlayingVideo();
	}

	/**
	 * Starts playing a video content.
	 *
	 * @param path the path of the content on the camera.
	 * @param position the offset to start playing from.
	 * @param options the format options.
	 */
	protected void startPlaybackVideo(
			String path, double position, final HashMap<String, Object> options)
			throws OLYCameraKitException {

		playbackStreamingTrait.startPlayingVideo(path, position, options);
	}

	protected void stopPlaybackVideo()
			throws OLYCameraKitException {

		playbackStreamingTrait.stopPlayingVideo();
	}

	protected static final class UtilsTraitContext {

		/**
		 * The camera argument is taken but not kept.
		 */
		private UtilsTraitContext(OLYCamera camera) {
		}
	}

	/*
	 * =====================================================================
	 * Coordinate conversion utilities
	 * =====================================================================
	 */

	public static PointF convertPointOnLiveImageIntoViewfinder(PointF point, float width, float height,
			int rotatedDegrees) {
		return OLYCameraUtilsTrait.convertPointOnLiveImageIntoViewfinder(point, width, height, rotatedDegrees);
	}

	public static PointF convertPointOnViewfinderIntoLiveImage(PointF point, float width, float height,
			int rotatedDegrees) {
		return OLYCameraUtilsTrait.convertPointOnViewfinderIntoLiveImage(point, width, height, rotatedDegrees);
	}

	public static RectF convertRectOnLiveImageIntoViewfinder(RectF rect, float width, float height, int rotatedDegrees) {
		return OLYCameraUtilsTrait.convertRectOnLiveImageIntoViewfinder(rect, width, height, rotatedDegrees);
	}

	public static RectF convertRectOnViewfinderIntoLiveImage(RectF rect, float width, float height, int rotatedDegrees) {
		return OLYCameraUtilsTrait.convertRectOnViewfinderIntoLiveImage(rect, width, height, rotatedDegrees);
	}

	/*
	 * ======================================================================
	 * Local class / structure
	 * ======================================================================
	 */

	@OLYPublicAPI
	public static final class LiveViewSize {

		/**
		 * Instances exist only as these five constants, and equality between them is identity
		 * since equals is not overridden.
		 */
		@OLYPublicAPI
		public static final LiveViewSize QVGA = new LiveViewSize(320, 240);

		@OLYPublicAPI
		public static final LiveViewSize VGA = new LiveViewSize(640, 480);

		@OLYPublicAPI
		public static final LiveViewSize SVGA = new LiveViewSize(800, 600);

		@OLYPublicAPI
		public static final LiveViewSize XGA = new LiveViewSize(1024, 768);

		@OLYPublicAPI
		public static final LiveViewSize QUAD_VGA = new LiveViewSize(1280, 960);

		@OLYPublicAPI
		public int getWidth() {
			return width;
		}

		@OLYPublicAPI
		public int getHeight() {
			return height;
		}

		private int width;

		private int height;

		private LiveViewSize(int width, int height) {

			this.width = width;
			this.height = height;
		}
	}

	@OLYPublicAPI
	public static class ProgressEvent {

		private float progress;

		private boolean cancellable;

		private boolean cancellationRequested;

		@OLYPublicAPI
		public float getProgress() {
			return progress;
		}

		@OLYPublicAPI
		public boolean isCancellable() {
			return cancellable;
		}

		protected boolean isCancellationRequested() {
			return cancellationRequested;
		}

		@OLYPublicAPI
		public void requestCancellation() {
			// A request on an event that is not cancellable is ignored without an error.
			if (cancellable) {
				cancellationRequested = true;
			}
		}

		public ProgressEvent(float progress, boolean isCancellable) {

			this.progress = progress;
			this.cancellable = isCancellable;
			this.cancellationRequested = false;
		}
	}

	/**
	 * A function that may throw an exception.
	 */
	protected interface ThrowingFunction<T, V> {

		T apply(V input) throws Exception;
	}

	protected interface ValueCallback<V> {

		void accept(V input);
	}

	@OLYPublicAPI
	public interface DownloadLargeContentCallback {
		void onProgress(byte[] data, ProgressEvent progressEvent);

		void onCompleted();

		void onErrorOccurred(Exception cause);
	}

	@OLYPublicAPI
	public interface DownloadContentCallback {
		void onProgress(ProgressEvent progressEvent);

		void onCompleted(byte[] data);

		void onErrorOccurred(Exception cause);
	}

	@OLYPublicAPI
	public interface DownloadImageCallback {
		void onProgress(ProgressEvent progressEvent);

		void onCompleted(byte[] data, Map<String, Object> metadata);

		void onErrorOccurred(Exception cause);
	}

	@OLYPublicAPI
	public interface DownloadContentListCallback {
		void onCompleted(List<OLYCameraFileInfo> list);

		void onErrorOccurred(Exception cause);
	}

	@OLYPublicAPI
	public interface ProgressCallback {
		void onProgress(ProgressEvent progressEvent);

		void onCompleted();

		void onErrorOccurred(OLYCameraKitException cause);
	}

	@OLYPublicAPI
	public interface CompletedCallback {
		void onCompleted();

		void onErrorOccurred(OLYCameraKitException cause);
	}

	@OLYPublicAPI
	public interface TakePictureCallback {
		void onProgress(
				OLYCamera camera, TakingProgress progress,
				OLYCameraAutoFocusResult autoFocusResult);

		void onCompleted();

		void onErrorOccurred(Exception cause);
	}
}
