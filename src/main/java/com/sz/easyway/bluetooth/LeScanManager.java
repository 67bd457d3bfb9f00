/*
 * Keeps one BLE scan callback for the whole process and records whether a scan is running;
 * startScan and stopScan both pass whichever callback setScanCallback last stored to the default
 * adapter.
 */
package com.sz.easyway.bluetooth;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/**
 * Runs the BLE scan of the default adapter with one callback, kept across scans.
 */
public class LeScanManager {
	private static LeScanManager instance;
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * 6 while a scan runs, otherwise 0.
	 */
	private int scanState = 0;

	public static synchronized LeScanManager getInstance() {
		if (instance == null) {
			instance = new LeScanManager();
		}
		return instance;
	}

	public void setScanCallback(BluetoothAdapter.LeScanCallback callback) {
		scanCallback = callback;
	}

	public boolean isScanCallbackNull() {
		return scanCallback == null;
	}

	/**
	 * The state becomes 6 only when the adapter accepts the scan, so a refused start leaves the
	 * previous state.
	 */
	public void startScan(UUID[] serviceUuids) {
		if (BluetoothAdapter.getDefaultAdapter().startLeScan(serviceUuids, scanCallback)) {
			scanState = 6;
		}
	}

	/**
	 * With no callback set nothing is passed to the adapter, but the state still drops to 0.
	 */
	public void stopScan() {
		if (scanCallback != null) {
			BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
		}
		scanState = 0;
	}

	public int getScanState() {
		return scanState;
	}
}
