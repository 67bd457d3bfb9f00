package com.sz.easyway.bluetooth;

/**
 * Told about one device's link. BluetoothManager gets these calls from every connection and hands
 * them on to the screens that called addListener. Calls arrive on the main thread.
 */
public interface ConnectionListener {

	void onBleConnected(BluetoothConnection device);

	void onStateChanged(BluetoothConnection device, int state);

	void onBleDisconnected(BluetoothConnection device);
}
