/*
 * Checked exception thrown by BluetoothConnection.connect, carrying only a message that names the
 * step that failed.
 */
package jp.co.sellerex.camerakit;

/**
 * Thrown when the Bluetooth LE link to the camera cannot be made: no device, no link or no
 * camera service.
 *
 * @see BluetoothConnection
 */
public class BluetoothConnectionException extends Exception {

    public BluetoothConnectionException(String detailMessage) {
        super(detailMessage);
    }

}
