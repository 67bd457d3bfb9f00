package com.sz.easyway.bluetooth;

/**
 * Adapter and device-list events from BluetoothManager; only one is set at a time, through
 * setBluetoothEventListener.
 */
public interface BluetoothEventListener {

	void onBluetoothOn();

	void onDeviceBonded(String address);

	void onNewDeviceAdded(BluetoothConnection device);

	void onBluetoothOff();

	void onNewDeviceRemoved(BluetoothConnection device);

	void onDiscoveryFinished();

	void onPairedDeviceAdded(BluetoothConnection device);

	void onDiscoveryStarted();

	void onPairedDeviceRemoved(BluetoothConnection device);

	void onScanModeChanged();
}
