package com.sz.easyway.bluetooth;

/**
 * Adapter and device-list events from BluetoothManager; only one is set at a time, through
 * setBluetoothEventListener.
 */
public interface BluetoothEventListener {

	void onStart();

	void onError(String message);

	void onDeviceConnected(BluetoothConnection device);

	void onStop();

	void onConnecting(BluetoothConnection device);

	void onScanStart();

	void onDeviceFound(BluetoothConnection device);

	void onScanStop();

	void onDeviceDisconnected(BluetoothConnection device);

	void onReset();
}
