package com.sz.easyway.bluetooth;

import java.util.UUID;

public class BluetoothUuids {

	/**
	 * The Serial Port Profile, which the stereo answers on its RFCOMM channel.
	 */
	public static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
