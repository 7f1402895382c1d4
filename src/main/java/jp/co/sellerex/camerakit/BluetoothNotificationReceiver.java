/*
 * Lets a Bluetooth LE receiver attach itself as a listener to a connected BluetoothConnection and
 * detach again; the volatile connection field also serves as the started flag.
 */
package jp.co.sellerex.camerakit;

/**
 * The part the Bluetooth LE receivers share: while started, the receiver listens to the
 * notifications of a connected {@link BluetoothConnection}.
 */
abstract class BluetoothNotificationReceiver implements BluetoothConnection.Listener {

    private volatile BluetoothConnection connection;

    public void start(BluetoothConnection connection) throws OLYCameraKitException {
        // Rejects an unconnected link before any state changes, so a failed start leaves the
        // receiver stopped.
        if (!connection.isConnected()) {
            throw new OLYCameraKitException("The Bluetooth LE connection is not connected.");
        }
        this.connection = connection;
        connection.addListener(this);
    }

    public void stop() {
        // Reads the field once into a local so the null check and the removal use the same
        // connection.
        BluetoothConnection connection = this.connection;
        if (connection != null) {
            connection.removeListener(this);
            this.connection = null;
        }
    }

    public boolean isStarted() {
        return connection != null;
    }
}
