/*
 * Keeps one process-wide Bluetooth controller that finds nearby devices, tracks bonded ones and
 * reconnects to the last used MAC. init() picks BLE scanning or classic discovery once, from the
 * SDK level and the BLE feature flag. Devices move between scannedDevices and boundDevices as the
 * same BluetoothConnection objects: a bond or BLE connect moves an entry into boundDevices, and an
 * unbond or BLE disconnect moves it back. Adapter broadcasts, per-connection callbacks and a
 * Handler drive the flow; message 0 ends a BLE scan after 30 s and message 1 runs startReconnect,
 * which re-posts itself every 15 s. init() must run before getInstance(), and registerBtReceiver()
 * before any path that reads prefs without a null check.
 */
package com.sz.easyway.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.sz.easyway.util.LastMacStore;
import com.sz.easyway.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class BluetoothManager {
	/**
	 * Devices seen but not bound. In BLE mode insertByRssi keeps this list ordered by signal
	 * strength; in classic mode entries are appended in arrival order.
	 */
	private ArrayList<BluetoothConnection> scannedDevices = new ArrayList<BluetoothConnection>();
	/**
	 * In classic mode this is filled from the adapter's bonded set; in BLE mode it is filled only
	 * through onBleConnected.
	 */
	private ArrayList<BluetoothConnection> boundDevices = new ArrayList<BluetoothConnection>();
	private Context context;
	private static BluetoothManager instance;
	/**
	 * Set only in init when BLE is supported and null otherwise, so every use sits behind a
	 * bleSupported check.
	 */
	private static LeScanManager bleScanner;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothConnection connectedDevice;

	private boolean receiverRegistered = false;
	private ArrayList<ConnectionListener> listeners =new ArrayList<ConnectionListener>();
	/**
	 * No-op default, so listener is never null; setBluetoothEventListener(null) puts it back.
	 */
	private BluetoothEventListener emptyListener =new BluetoothEventListener() {

		@Override
		public void onBluetoothOn() {

		}

		@Override
		public void onDeviceBonded(String address) {

		}

		@Override
		public void onNewDeviceAdded(BluetoothConnection device) {

		}

		@Override
		public void onBluetoothOff() {

		}

		@Override
		public void onNewDeviceRemoved(BluetoothConnection device) {

		}

		@Override
		public void onDiscoveryFinished() {

		}

		@Override
		public void onPairedDeviceAdded(BluetoothConnection device) {

		}

		@Override
		public void onDiscoveryStarted() {

		}

		@Override
		public void onPairedDeviceRemoved(BluetoothConnection device) {

		}

		@Override
		public void onScanModeChanged() {

		}

	};
	private BluetoothEventListener listener;
	/**
	 * Global switch read only by the BLE scan callback before it auto-connects to a matching MAC.
	 */
	public static boolean autoConnect = true;
	/**
	 * Blocks a second automatic connect attempt. reconnectLastDevice and a BLE scan match set it;
	 * state 4, STATE_ON, startReconnect and destroy clear it.
	 */
	private boolean autoConnectStarted = false;
	private boolean manualStop = false;
	/**
	 * Static copy of the last state passed to connectionCallback. startReconnect acts only on 0 or
	 * 4, and createBond refuses to connect while it is 2.
	 */
	private static int connectState = 0;
	private LastMacStore prefs;
	/**
	 * new Handler() binds to the Looper of the thread that creates this manager, so both messages
	 * run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by startBleScan 30 s after each scan starts.
			case 0: {//扫描超时，停止扫描
				stopDiscovery();
				break;
			}
			// Sent at once from onStateChanged on state 0 or 4, then re-posted by startReconnect.
			// removeMessages(1) on state 3 or in destroy ends the loop.
			case 1: {//开始进行自动连接

				startReconnect();
			}
			}
		}
	};
	
	private boolean destroyed = false;
	/**
	 * Written once in init, before the constructor runs, so loadBoundDevices in the constructor
	 * already sees the right mode.
	 */
	private static boolean bleSupported = false;
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("receive action:" + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//蓝牙开关监听，主要处理蓝牙开启和蓝牙关闭

				Logger.debug("get bt state:" + bluetoothAdapter.getState());
				switch (bluetoothAdapter.getState()) {
				// Scanned entries still in state 2 are kept; all other scanned entries and every
				// bound entry are stopped and dropped before listeners hear of it.
				case BluetoothAdapter.STATE_OFF:
					stopStaleConnections();
					disconnectBoundDevices();
					listener.onBluetoothOff();
					break;
					// loadBoundDevices must run before reconnectLastDevice, because autoConnectTo
					// looks the MAC up in boundDevices. Resetting manualStop and
					// autoConnectStarted lets that attempt go ahead.
					case BluetoothAdapter.STATE_ON:
				stopStaleConnections();
				
				listener.onBluetoothOn();
				setManualStop(false);
				autoConnectStarted = false;
				loadBoundDevices();
				reconnectLastDevice();
				startDiscovery();
				break;
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {

				listener.onScanModeChanged();

			}
		}
	};

	/**
	 * Registered only in classic mode, so found, discovery-finished and bond events are ignored
	 * when BLE is used.
	 */
	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("receive action:" + action);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) { //蓝牙设备搜索
				BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.debug("bluetooth device found:" + newDevice.getName());
				if (newDevice != null && bluetoothAdapter.isEnabled()) {
					addScannedDevice(newDevice);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				listener.onDiscoveryFinished();
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {//配对发生变化
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.debug("getBondState:" + device.getBondState());
				switch (device.getBondState()) {
					// A new bond moves the device into boundDevices and cancels discovery. If
					// nothing is connected, autoConnectTo then sets the serial-port UUID, which
					// starts the classic connect.
					case BluetoothDevice.BOND_BONDED: {
						addBoundDevice(device);
						listener.onDeviceBonded(device.getAddress());
						bluetoothAdapter.cancelDiscovery();
						if (connectedDevice == null) {
							autoConnectTo(device.getAddress());
						}

						break;
					}
					// Losing a bond sends the entry back to scannedDevices through
					// removeBoundDevice.
					case BluetoothDevice.BOND_NONE:
						removeBoundDevice(device);
						break;
				}
			}
		}
	};
	/**
	 * Passed to every BluetoothConnection built here, so all per-device state changes arrive in
	 * this one object.
	 */
	private ConnectionListener connectionCallback = new ConnectionListener() {
		@Override
		public void onBleConnected(BluetoothConnection client) {
			Logger.debug("EwManager onBleConnect:" + client);
			setManualStop(false);
			// addBoundDevice reuses the scanned object if present, so the same connection moves
			// lists instead of being recreated.
			addBoundDevice(client.getDevice());
			client.enableNotification();
			connectState = 3;
		}

		@Override
		public void onStateChanged(BluetoothConnection client, int state) {
			Logger.debug("connectStateChange:" + client.toString());
			switch (state) {
				// States 5 and 0 both drop connectedDevice and set connectState to 0, which queues
				// a reconnect below.
				case 5:
				case 0:
					connectedDevice = null;
					connectState = 0;
					break;
				// On state 3 the client becomes connectedDevice, and its MAC is saved once prefs
				// exists. The pending reconnect is cancelled so the 15 s loop stops.
				case 3:
					connectState = 3;
					setManualStop(false);
					connectedDevice =client;
					if(prefs!=null){
						prefs.setMac(connectedDevice.getAddress());
					}
					if(isBleSupported()){
						connectedDevice.readRssi();
					}
					handler.removeMessages(1);
					break;
				case 2:
					connectState = 2;
					break;
				// Clearing autoConnectStarted lets the next reconnect attempt start a connect
				// again.
				case 4:
					autoConnectStarted = false;
					connectState = 4;
					setManualStop(false);
					break;
			}

	// Locks the same monitor as addListener and removeListener, so those cannot change the list
	// while it is being walked.
	synchronized (BluetoothManager.this) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onStateChanged(client, state);
		}
	}
			// Removing first keeps only one immediate message 1 queued from here when states 0 and
			// 4 arrive close together.
			if(connectState ==0 || connectState ==4){
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onBleDisconnected(BluetoothConnection device) {
			// removeBoundDevice puts the entry back into scannedDevices, reinserted by RSSI in BLE
			// mode.
			Logger.debug("EwManager onBleDisconnect:" + device);
			removeBoundDevice(device.getDevice());
			connectState = 0;
		}
	};

	/**
	 * In BLE mode loadBoundDevices only clears the list, so the bound list starts empty.
	 */
	private BluetoothManager(Context c) {
		context = c;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		listener = emptyListener;
		if (bluetoothAdapter.isEnabled()) {
			loadBoundDevices();
		}
	}

	/**
	 * Dereferences prefs without a check, so registerBtReceiver() must have run first. While the adapter is
	 * on, manualStop is false and a MAC is stored, this re-posts itself every 15 s. The loop ends
	 * when state 3 clears message 1, when manualStop is set, or when the classic bound lookup
	 * succeeds.
	 */
	private void startReconnect(){
		Logger.debug("=== start reconnect:"+manualStop+" mState:"+connectState
						+" isDiscovering():"+isDiscovering()+prefs.getMac());
		if (bluetoothAdapter.isEnabled()) {
							if(!manualStop){
								if((connectState ==0 || connectState ==4) && prefs.getMac() != null){
									autoConnectStarted = false;
									//从已经绑定的设备里查找上次连接的设备并连接，找到了就不再重新安排自动连接
									if (!bleSupported && autoConnectTo(prefs.getMac())) {
										return;
									}
									//没有找到上次连接的设备，就开始搜索
									if (!isDiscovering()) {
										startDiscovery();
									}
								}
								if( prefs.getMac() != null){
									// The re-post happens whatever the connect state, as long as a
									// MAC is stored.
									handler.sendEmptyMessageDelayed(1,15000);//开始自动连接延时15s
								}
								
							}
						}
	 }
	/**
	 * Classic mode only. In BLE mode the list starts empty and is filled through onBleConnected.
	 */
	private void loadBoundDevices() {
		// Cleared without firing onPairedDeviceRemoved for the old entries.
		boundDevices.clear();
		if (!bleSupported) {
			Set<BluetoothDevice> btDevices = bluetoothAdapter.getBondedDevices();

			Iterator<BluetoothDevice> it = btDevices.iterator();
			Logger.error("init boundedDevice:");
			while (it.hasNext()) {
				BluetoothDevice d = it.next();
				addBoundDevice(d);
			}
		}
	}

	/**
	 * Does nothing until registerBtReceiver has created prefs. autoConnectStarted becomes true
	 * only when autoConnectTo found a bound match.
	 */
	private void reconnectLastDevice() {
		if(prefs != null){
		String lastConnectedMac = prefs.getMac();
		Logger.debug("last conect mac is:" + lastConnectedMac);
		if (lastConnectedMac != null && !autoConnectStarted) {
			autoConnectStarted = autoConnectTo(lastConnectedMac);
		}}
	}

	/**
	 * Classic discovery path: a device already listed is skipped, and new ones are appended with
	 * no RSSI ordering.
	 */
	private void addScannedDevice(BluetoothDevice newDevice) {
		if (!hasScannedDevice(newDevice)) {
			BluetoothConnection conn = new BluetoothConnection(newDevice, connectionCallback);
			scannedDevices.add(conn);
			listener.onNewDeviceAdded(conn);
		}
	}

	public static void init(Context c) {
		
		if (instance == null) {
			// BLE mode needs API 18 (JELLY_BEAN_MR2) and the FEATURE_BLUETOOTH_LE system feature.
			// Later init calls change nothing once an instance exists.
			bleSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && c.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			instance = new BluetoothManager(c);
			if (bleSupported) {
				bleScanner =LeScanManager.getInstance();
			}
			
		}
	}

	/**
	 * Keeps scannedDevices in descending getRssi order and inserts the new entry before the
	 * first smaller one, so ties go after existing equal entries. For example, [-40,-60,-80] plus
	 * -60 gives [-40,-60,new -60,-80]. There is no check for an existing entry here.
	 */
	private void insertByRssi(BluetoothConnection conn) {
		boolean added = false;
		int rssi = conn.getRssi();
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (rssi > scannedDevices.get(i).getRssi()) {
				Logger.debug("add devic to " + i + " rssi:" + rssi + ">" + scannedDevices.get(i).getRssi());
				scannedDevices.add(i, conn);
				added = true;
				break;
			}
		}
		if (!added) {
			Logger.debug("add to last:" + rssi);
			scannedDevices.add(conn);
		}
		listener.onNewDeviceAdded(conn);
	}

	/**
	 * Fires onNewDeviceRemoved before removing the entry and returns the existing object, or null
	 * if it is not listed.
	 */
	private BluetoothConnection removeScannedDevice(BluetoothDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).isSameDevice(device)) {
				listener.onNewDeviceRemoved(scannedDevices.get(i));
				BluetoothConnection conn = scannedDevices.get(i);
				scannedDevices.remove(i);
				return conn;
			}
		}
		return null;
	}

	/**
	 * Classic-mode counterpart of insertByRssi: it appends only when the device is not already
	 * listed.
	 */
	private void addDeviceIfAbsent(BluetoothConnection scanned) {
		if (!hasScannedDevice(scanned.getDevice())) {
			scannedDevices.add(scanned);
			listener.onNewDeviceAdded(scanned);
		}
	}

	/**
	 * Does nothing for a device already bound. Otherwise it takes the scanned object if one
	 * exists, so its state and callback carry over.
	 */
	private void addBoundDevice(BluetoothDevice device) {
		if (!hasBoundDevice(device)) {

			//先在scanneddevices里找这个设备，找到了就使用这个，没找到就new这个
			BluetoothConnection conn = removeScannedDevice(device);
			if (conn == null) {

				conn = new BluetoothConnection(device, connectionCallback);
			}
			boundDevices.add(conn);
			Logger.error(boundDevices.size() + " add bounded device:" + device.toString());
			listener.onPairedDeviceAdded(conn);
		}
	}

	/**
	 * Compares getAddress with String.equals, so the match is exact and case-sensitive; the first
	 * match wins.
	 */
	private BluetoothConnection findBoundDevice(String mac) {
		for (int i = 0; i < boundDevices.size(); i++) {
			if (boundDevices.get(i).getAddress().equals(mac)) {
				return boundDevices.get(i);
			}
		}
		return null;
	}

	/**
	 * Listeners hear of the removal first, then the object goes back into scannedDevices, and only
	 * then is it taken out of boundDevices. Only the first matching entry is handled.
	 */
	private void removeBoundDevice(BluetoothDevice device) {
		for (int i = 0; i < boundDevices.size(); i++) {
			if (boundDevices.get(i).isSameDevice(device)) {
				listener.onPairedDeviceRemoved(boundDevices.get(i));
				if (bleSupported) {
					insertByRssi(boundDevices.get(i));
				} else {
					addDeviceIfAbsent(boundDevices.get(i));
				}
				boundDevices.remove(i);
				break;
			}
		}

	}

	private boolean hasScannedDevice(BluetoothDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).isSameDevice(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when nothing is connected and the MAC is in boundDevices. On the classic
	 * path a match sets the serial-port UUID, and that starts the socket connect.
	 */
	private boolean autoConnectTo(String mac) {
		boolean found = false;
		Logger.debug("start auto connect ,connect client:" + getConnectedDevice()
						+ "haveAutoConnect:" + autoConnectStarted);
		// When something is already connected, no new connect starts and the method returns false.
		// In BLE mode notifications are re-enabled on the current device.
		if (getConnectedDevice() != null) {
			if (isBleSupported()) {
				getConnectedDevice().enableNotification();
			}

		} else {

			//在已绑定的设备里查找，找到了就直接连接
			BluetoothConnection bound = findBoundDevice(mac);
			Logger.debug("get boundedDevice:" + bound + "mac:" + mac);
			if (bound != null) {
				if (bleSupported) {
					bound.connectBle();
				} else {
					bound.setUuid(BluetoothUuids.serialPortUuid);
				}
				found = true;

			}
		}

		return found;
	}

	private boolean hasBoundDevice(BluetoothDevice device) {
		for (int i = 0; i < boundDevices.size(); i++) {
			if (boundDevices.get(i).isSameDevice(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null until init has run.
	 */
	public static BluetoothManager getInstance() {

		return instance;
	}

	private void unregisterReceivers() {
		if (receiverRegistered) {
			context.unregisterReceiver(stateReceiver);
			if (!bleSupported) {
				context.unregisterReceiver(bondReceiver);
			}
			receiverRegistered = false;

		}
	}
	/**
	 * Keeps only entries whose getState() is 2. The index advances only on a keep because remove
	 * shifts later entries left. Example: states [2,0,2] keep index 0, remove index 1 (the list
	 * becomes [2,2]), then keep the new index 1.
	 */
	private void stopStaleConnections() {
		//正在连接的设备保留，其余的停止并移除
		for (int i = 0; i < scannedDevices.size(); ) {

			if (scannedDevices.get(i).getState() == 2) {
				i++;
				Logger.debug("is connectting index:" + i);
			} else {

				Logger.debug("stop index:" + i);
				scannedDevices.get(i).stop();
				scannedDevices.remove(i);
			}
		}
	}

	//删除已经绑定的设备
	private void disconnectBoundDevices() {

		for (int i = 0; i < boundDevices.size(); i++) {
			boundDevices.get(i).stop();
		}
		boundDevices.clear();
	}

	/**
	 * The scan callback is created only while the scanner has none, and is then reused for later
	 * scans. Devices already listed or without a name are ignored.
	 */
	@TargetApi(18)
	//添加扫描回调函数,扫描搜索不断地回调，因此需要判断是否已经回调过
	private void startBleScan() {
		
//如果仍然在扫描中，就取消搜索
		if(bleScanner.getScanState()==6){

			bleScanner.stopScan();
        }
		if(bleScanner.isScanCallbackNull())
		{
			BluetoothAdapter.LeScanCallback scanCallback =new BluetoothAdapter.LeScanCallback(){
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					Logger.debug("onLeScan:"+device+" enable:"+bluetoothAdapter.isEnabled()
									+" name:"+device.getName());
					if(device != null && bluetoothAdapter.isEnabled() && !hasScannedDevice(device)
									&& device.getName()!=null){
						final BluetoothConnection conn = new BluetoothConnection(device, connectionCallback,
										scanRecord, rssi, System.currentTimeMillis());
						insertByRssi(conn);
						Logger.debug("connectClient:"+connectedDevice+" haveAutoConnect:"+autoConnectStarted+" isSupportBle:"+isBleSupported()
										+"AUTOConnect:"+autoConnect+" mSpUtil:"+prefs);

						// Auto-connects only when nothing is connected, no attempt is under way,
						// BLE is in use, the global autoConnect is on and prefs exists. It then
						// also needs the stored MAC to equal this device's address.
						if (connectedDevice == null && !autoConnectStarted && bleSupported && autoConnect && prefs != null) {
							Logger.debug("last ConnctMac:" + prefs.getMac() + " new device:" + conn);
							if (prefs.getMac().equals(conn.getAddress())) {
								autoConnectStarted = true;
								Logger.debug("start auto connect :" + conn);
								// The scan is stopped before connectBle is called on the new
								// entry.
								stopDiscovery();
								conn.connectBle();
							}
						}
					}
				}
			};
			bleScanner.setScanCallback(scanCallback);

		}
		bleScanner.startScan(null);
		// Restarts the 30 s timeout, so each new scan gets a full window before message 0 stops
		// it.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 30000);
	}

	/**
	 * Calls adapter methods that are not public through reflection. Any failure, such as a missing
	 * method, is printed and ignored.
	 */
	public void setDiscoverable(int duration) {
		if (bluetoothAdapter != null) {    //设置蓝牙设备被发现
			//设置蓝牙允许被查找才能被发现
			try {

				Method discoverTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);

				discoverTimeout.setAccessible(true);
				Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
				setScanMode.setAccessible(true);
				discoverTimeout.invoke(bluetoothAdapter, duration);
				setScanMode.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, duration);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	//注意注册一次侦听器
	public synchronized void addListener(ConnectionListener l) {
		boolean found = false;
		for (int i = 0; i < listeners.size(); i++) {
			if(listeners.get(i)==l) {
				found = true;
				Logger.debug("find a register Listener");
				break;
			}

		}
		if(!found){
			listeners.add(l);

		}
		}

	public void setBluetoothEventListener(BluetoothEventListener l) {
		if (l == null) {
			listener = emptyListener;
		} else {
			listener = l;
		}
	}



	public void setManualStop(boolean v) {
		Logger.error("setManualStop:" + v);
		manualStop = v;
	}

	public boolean isManualStop() {
		return manualStop;
	}

	/**
	 * In BLE mode nothing is bonded: the scanned entry with this MAC is connected directly, unless
	 * connectState is 2. True means connectBle was called. In classic mode createBond is invoked
	 * by reflection, and true only means the call did not throw; the result arrives later as
	 * ACTION_BOND_STATE_CHANGED in bondReceiver.
	 */
	public boolean createBond(String mac) {
		boolean result = false;
		if (bluetoothAdapter != null) {
			stopDiscovery();
			if (bleSupported) {
				//从列表中凑出一个连接
				BluetoothConnection conn = null;
				for (int i = 0; i < scannedDevices.size(); i++) {
					if (scannedDevices.get(i).getAddress().equals(mac)) {
						conn = scannedDevices.get(i);
						break;
					}
				}
				Logger.debug("current States==:" + connectState);
				if (conn != null && connectState != 2) {

					setManualStop(false);
					conn.connectBle();
					result = true;
				}
			} else {
				try {
					Method createBond = BluetoothDevice.class.getMethod("createBond");
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
					createBond.invoke(device);
					result = true;

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}

		return result;

	}

	/**
	 * Only the first entry that is the same object is removed.
	 */
	public synchronized void removeListener(ConnectionListener callBacks) {
		//删除，避免内存泄露
		for (int i = 0; i < listeners.size(); i++) {
			if(listeners.get(i)==callBacks){
				listeners.remove(i);
				Logger.debug("connect Listener removed");
				break;

			}
		}
	}

	/**
	 * In BLE mode this only stops the bound connection. In classic mode removeBond is invoked by
	 * reflection, and the later BOND_NONE broadcast moves the device back to the scanned list.
	 */
	public void removeBond(String mac) {
		if(bluetoothAdapter!=null){
			stopDiscovery();
			if(bleSupported){
				BluetoothConnection conn = findBoundDevice(mac);
				if(conn != null){
					conn.stop();
				}
			}else{
				try {
					Method removeBond = BluetoothDevice.class.getMethod("removeBond");
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
					removeBond.invoke(device);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isBleSupported() {
		return bleSupported;
	}

	/**
	 * True where the platform asks for runtime permissions (Android 6.0 and later), so scanning
	 * needs fine location granted first.
	 */
	public boolean shouldRequestPermission() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
	}

	public boolean isDestroyed() {
		return destroyed;
	}


	/**
	 * Returns autoConnectTo's result, so it is false when another device is already connected or
	 * the MAC is not bound.
	 */
	public boolean connect(String mac) {
		Logger.error("start connect:" + mac);

		setManualStop(false);

		return autoConnectTo(mac);

	}

	/**
	 * Receivers are unregistered and manualStop is set before connections are stopped. This keeps
	 * adapter broadcasts and startReconnect from starting new work during teardown. The instance
	 * stays in place, and registerBtReceiver() can revive it.
	 */
	public void destroy() {
		destroyed = true;
		autoConnectStarted = false;
		Logger.error("onDestroy...");
		unregisterReceivers();
		setManualStop(true);
		listeners.clear();
		if (connectedDevice != null) {
			connectedDevice.stop();
		}
		handler.removeMessages(1);
		stopDiscovery();
		stopStaleConnections();
		disconnectBoundDevices();
	}

	/**
	 * Safe to call again after destroy(): it clears destroyed, registers receivers only if they
	 * are not registered, creates prefs once, and then tries the last MAC.
	 */
	public void registerBtReceiver() {
		destroyed = false;
		if (!this.receiverRegistered) {//接收器只注册一次
			this.receiverRegistered = true;
			// bond & state
			IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(stateReceiver, intentFilter);
			// Register for bond events. 只有非ble才会用到
			if (!bleSupported) {
				IntentFilter bondFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				bondFilter.addAction(BluetoothDevice.ACTION_FOUND);
				bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				context.registerReceiver(bondReceiver, bondFilter);
			}
		}
		if (prefs == null) {
			prefs = new LastMacStore(context);
		}
		setManualStop(false);
		reconnectLastDevice();
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	public Context getContext() {
		return context;
	}

	public boolean hasAdapter() {
		return bluetoothAdapter != null;

	}

	public boolean isBluetoothEnabled() {
		if (bluetoothAdapter == null) {
			return false;
		} else {
			return bluetoothAdapter.isEnabled();
		}
	}

	public void enableBluetooth() {
		setManualStop(false);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.enable();
		}
	}

	/**
	 * manualStop is set first, so startReconnect stops re-posting itself.
	 */
	public void disableBluetooth() {
		setManualStop(true);
		if (bluetoothAdapter != null) {
			bluetoothAdapter.disable();
		}
	}

	public boolean isDiscoverable() {
		return bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}

	/**
	 * If the adapter is not on, this only requests enabling. The STATE_ON broadcast then starts
	 * discovery, provided registerBtReceiver() has run.
	 */
	public void startDiscovery() {//自动连接或者手动连接或者刷新列表，这时候再重新搜索
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			Logger.debug(" start discovery isDiscovering:" + bluetoothAdapter.isDiscovering());
			stopStaleConnections();
			if (bleSupported) {
				startBleScan();
			} else {

				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}
				bluetoothAdapter.startDiscovery();

			}
			listener.onDiscoveryStarted();
		} else {
			bluetoothAdapter.enable();
		}
	}

	/**
	 * In BLE mode scanner state 6 counts as scanning; in classic mode the adapter's own flag is
	 * used.
	 */
	public boolean isDiscovering() {
		return bleSupported ? bleScanner.getScanState() == 6 :
						bluetoothAdapter.isDiscovering();
	}

	/**
	 * BLE mode fires onDiscoveryFinished here directly. Classic mode relies on the
	 * ACTION_DISCOVERY_FINISHED broadcast handled by bondReceiver.
	 */
	public void stopDiscovery() {
		if (bluetoothAdapter != null) {
			if (bleSupported) {
				bleScanner.stopScan();
				listener.onDiscoveryFinished();
			} else {
				bluetoothAdapter.cancelDiscovery();
			}
		}
	}

	/**
	 * Same reflection calls as setDiscoverable, but the adapter is left connectable only, with a
	 * timeout of 1.
	 */
	public void setNotDiscoverable() {
		if (bluetoothAdapter != null) {
			try {

				Method discoverTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);

				discoverTimeout.setAccessible(true);
				Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
				setScanMode.setAccessible(true);
				discoverTimeout.invoke(bluetoothAdapter, 1);
				setScanMode.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the internal list itself, so callers see later changes, and any changes they make
	 * also change this manager's state.
	 */
	public ArrayList<BluetoothConnection> getNewDevices() {
		return scannedDevices;
	}

	public ArrayList<BluetoothConnection> getPairedDevices() {
		return boundDevices;
	}

	public BluetoothConnection getConnectedDevice() {
		return connectedDevice;
	}

}
