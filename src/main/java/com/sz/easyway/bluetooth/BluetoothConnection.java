package com.sz.easyway.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.sz.easyway.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One device's link: an RFCOMM socket started by setUuid, or a GATT link started by connectBle.
 * States: 0 idle, 2 connecting, 3 connected, 4 connect failed, 5 link lost, 7 unsupported (no
 * NOTIFY and WRITE characteristic pair). Listener calls are posted to the main thread.
 */
public class BluetoothConnection {
	/**
	 * Client Characteristic Configuration descriptor, written to turn notifications on.
	 */
	private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int MESSAGE_READ = 100;

	private final BluetoothDevice device;
	private final ConnectionListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile int state = 0;
	private int rssi;
	private UUID uuid;
	private volatile BluetoothSocket socket;
	private volatile BluetoothGatt gatt;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private BluetoothGattCharacteristic writeCharacteristic;
	private volatile Handler dataHandler;

	public BluetoothConnection(BluetoothDevice device, ConnectionListener listener) {
		this(device, listener, null, 0, 0);
	}

	/**
	 * A BLE scan result; the scan record and the time it was found are not kept.
	 */
	public BluetoothConnection(BluetoothDevice device, ConnectionListener listener, byte[] scanRecord,
			int rssi, long foundAt) {
		this.device = device;
		this.listener = listener;
		this.rssi = rssi;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getAddress() {
		return device.getAddress();
	}

	public String getName() {
		String name = device.getName();
		return name == null ? "" : name;
	}

	public boolean isSameDevice(BluetoothDevice other) {
		return other != null && getAddress().equals(other.getAddress());
	}

	/**
	 * The signal strength of the scan result, refreshed by readRssi on a BLE link.
	 */
	public int getRssi() {
		return rssi;
	}

	public int getDeviceType() {
		return device.getType();
	}

	public int getState() {
		return state;
	}

	public void setDataHandler(Handler handler) {
		dataHandler = handler;
	}

	public void clearDataHandler() {
		dataHandler = null;
	}

	/**
	 * Classic link: connects an RFCOMM socket to the UUID on a background thread, which then
	 * reads until the link ends. Does nothing more while already connecting or connected.
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
		if (state == 2 || state == 3) {
			return;
		}
		setState(2);
		new Thread("connect " + getAddress()) {
			@Override
			public void run() {
				runSocket();
			}
		}.start();
	}

	private void runSocket() {
		BluetoothSocket s = null;
		boolean connected = false;
		try {
			s = device.createRfcommSocketToServiceRecord(uuid);
			socket = s;
			s.connect();
			connected = true;
			setState(3);
			InputStream in = s.getInputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int count = in.read(buffer);
				if (count < 0) {
					throw new IOException("stream ended");
				}
				deliver(Arrays.copyOf(buffer, count));
			}
		} catch (IOException e) {
			Logger.error("socket of " + getAddress() + " ended: " + e.getMessage());
			// A socket that stop() or disconnect() closed is no longer this connection's.
			if (s == null || socket == s) {
				closeQuietly();
				setState(connected ? 5 : 4);
			}
		}
	}

	/**
	 * BLE link: the GATT callback discovers the services and reports 3, 4, 5 or 7.
	 */
	public void connectBle() {
		setState(2);
		gatt = device.connectGatt(BluetoothManager.getInstance().getContext(), false, gattCallback);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g != gatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				final boolean wasConnected = state == 3;
				closeQuietly();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBleDisconnected(BluetoothConnection.this);
					}
				});
				setState(wasConnected ? 5 : 4);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (g != gatt) {
				return;
			}
			notifyCharacteristic = null;
			writeCharacteristic = null;
			for (BluetoothGattService service : g.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int properties = c.getProperties();
					if (notifyCharacteristic == null
							&& (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						notifyCharacteristic = c;
					}
					if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writeCharacteristic = c;
					}
				}
			}
			if (notifyCharacteristic == null || writeCharacteristic == null) {
				closeQuietly();
				setState(7);
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onBleConnected(BluetoothConnection.this);
				}
			});
			setState(3);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value != null) {
				deliver(value.clone());
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				rssi = value;
			}
		}
	};

	public void enableNotification() {
		BluetoothGatt g = gatt;
		if (g == null || notifyCharacteristic == null) {
			return;
		}
		g.setCharacteristicNotification(notifyCharacteristic, true);
		BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(clientConfigUuid);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(descriptor);
		}
	}

	public void readRssi() {
		BluetoothGatt g = gatt;
		if (g != null) {
			g.readRemoteRssi();
		}
	}

	/**
	 * Sends to the socket or to the WRITE characteristic; nothing is sent unless connected.
	 */
	public void write(byte[] bytes) {
		if (state != 3) {
			return;
		}
		BluetoothGatt g = gatt;
		BluetoothSocket s = socket;
		try {
			if (g != null) {
				writeCharacteristic.setValue(bytes);
				g.writeCharacteristic(writeCharacteristic);
			} else if (s != null) {
				s.getOutputStream().write(bytes);
			}
		} catch (IOException e) {
			Logger.error("write to " + getAddress() + " failed", e);
		}
	}

	/**
	 * Closes the link quietly: listeners hear of it (state 0) only if it was connecting or
	 * connected.
	 */
	public void stop() {
		int old = state;
		closeQuietly();
		if (old == 2 || old == 3) {
			setState(0);
		} else {
			state = 0;
		}
	}

	/**
	 * The user's disconnect: closes the link and reports it lost (5).
	 */
	public void disconnect() {
		closeQuietly();
		setState(5);
	}

	private void closeQuietly() {
		BluetoothSocket s = socket;
		BluetoothGatt g = gatt;
		socket = null;
		gatt = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Logger.error("close failed: " + e.getMessage());
			}
		}
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	private void deliver(byte[] bytes) {
		Handler h = dataHandler;
		if (h != null) {
			h.obtainMessage(MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
		}
	}

	private void setState(final int newState) {
		state = newState;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStateChanged(BluetoothConnection.this, newState);
			}
		});
	}
}
