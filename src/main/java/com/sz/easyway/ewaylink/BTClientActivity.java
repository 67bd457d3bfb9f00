/*
 * Shows the Bluetooth device screen: one list of paired devices, one list of newly discovered
 * devices, and switches for Bluetooth power, discoverability and scanning, all driven through the
 * shared BluetoothManager singleton. onCreate builds the adapters and lists, then fills them from
 * the manager and registers two listeners; their callbacks redraw the lists and update the
 * switches and the progress bar. Scanning starts only through the location path: onResume may
 * request fine location, and a granted permission then leads to discovery, or first to a GPS
 * settings prompt on API 23 and above. The activity finishes with RESULT_OK once a connection
 * reports state 3.
 */
package com.sz.easyway.ewaylink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sz.easyway.bluetooth.BluetoothConnection;
import com.sz.easyway.bluetooth.BluetoothEventListener;
import com.sz.easyway.bluetooth.BluetoothManager;
import com.sz.easyway.bluetooth.ConnectionListener;
import com.sz.easyway.util.Logger;
import com.sz.easyway.ewaylink.aiwa.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class BTClientActivity extends Activity {
	public static String deviceAddressKey = "device_address";
	private BTListView newDevicesList;
	private ProgressBar progressBar;
	private BTListView pairedDevicesList;
	private DeviceAdapter newDevicesAdapter;
	private DeviceAdapter pairedDevicesAdapter;
	TextView scanButton;
	private ImageView discoverableButton;
	private ImageView enableStateButton;
	private TextView discoverableText;
	private TextView newDevicesTitle;
	private ImageView returnButton;
	/**
	 * Tapping a paired device stops any running discovery first, then asks the manager to connect
	 * to that device's address.
	 */
	private AdapterView.OnItemClickListener pairedDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View item, int pos, long id) {
			BluetoothManager service = BluetoothManager.getInstance();
			service.stopDiscovery();

			// The position is checked against the manager's current paired list, so a tap on a row
			// that no longer exists does nothing.
			if (pos < service.getPairedDevices().size()) {
				String mac = service.getPairedDevices().get(pos).getAddress();
				service.connect(mac);
			}
		}
	};
	/**
	 * A long press on a paired device asks for confirmation before the manager removes the bond
	 * for that address.
	 */
	private AdapterView.OnItemLongClickListener pairedDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override public boolean onItemLongClick(AdapterView<?> listView, View item, int pos, long id) {
			boolean handle = false;
			BluetoothManager service = BluetoothManager.getInstance();
			if (pos < service.getPairedDevices().size()) {
				final String mac = service.getPairedDevices().get(pos).getAddress();
				new AlertDialog.Builder(BTClientActivity.this).setMessage(R.string.unpair_title)
						.setPositiveButton(R.string.button_positive_text, new DialogInterface.OnClickListener() {

							@Override public void onClick(DialogInterface dialog, int which) {
								BluetoothManager service = BluetoothManager.getInstance();
								service.removeBond(mac);
							}
						}).setNegativeButton(R.string.button_negative_text, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				// Returning true consumes the long press, so Android does not also deliver it as a
				// normal click and start a connection.
				handle = true;
			}
			return handle;
		}
	};
	/**
	 * Tapping a discovered device asks the manager to bond with it; the position guard works the
	 * same way as for paired devices.
	 */
	private AdapterView.OnItemClickListener newDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View item, int pos, long id) {
			BluetoothManager service = BluetoothManager.getInstance();
			if (pos < service.getNewDevices().size()) {
				BluetoothConnection device = service.getNewDevices().get(pos);
				String mac = device.getAddress();

				// A false result from createBond() is reported with the busy toast; nothing else
				// happens.
				if (!service.createBond(mac)) {
					Toast.makeText(BTClientActivity.this, R.string.toast_info_busy, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Holds 1 when the device is shown as discoverable and 0 otherwise. updateDiscoverableState
	 * sets it from the manager, and the switch click in initViews flips it at once.
	 */
	int discoverableState = 0;
	/**
	 * Manager events that reach this screen. List callbacks only ask the matching adapter to
	 * redraw; power and scan-mode callbacks refresh the switch images; discovery start and finish
	 * drive setScanning.
	 */
	private BluetoothEventListener bluetoothListener = new BluetoothEventListener() {

		@Override public void onBluetoothOn() {
			Logger.debug("onBluetoothOpen");
			updateBluetoothSwitch();
		}

		@Override
		public void onNewDeviceAdded(BluetoothConnection device) {
			Logger.debug("onBluetoothNewDeviceAdd");
			newDevicesAdapter.notifyDataSetChanged();
		}

		@Override public void onDeviceBonded(String address) {
			Logger.debug("onBluetoothBounded");
		}

		@Override public void onBluetoothOff() {
			Logger.debug("onBluetoothClose");
			// When Bluetooth goes off, the discoverable switch and progress bar are refreshed as
			// well, since the manager's discoverable state is read again.
			updateBluetoothSwitch();
			updateDiscoverableState();
		}

		@Override public void onNewDeviceRemoved(BluetoothConnection device) {
			Logger.debug("onBluetoothNewDeviceRemove");
			newDevicesAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDiscoveryFinished() {
			setScanning(false);
		}

		@Override public void onPairedDeviceAdded(BluetoothConnection device) {
			Logger.debug("onBluetoothPairDeviceAdd");
			pairedDevicesAdapter.notifyDataSetChanged();

		}

		@Override public void onDiscoveryStarted() {
			Logger.debug("discover start..");
			setScanning(true);
		}

		@Override public void onPairedDeviceRemoved(BluetoothConnection device) {
			Logger.debug("onBluetoothPairDeviceRemove");
			pairedDevicesAdapter.notifyDataSetChanged();
		}

		@Override public void onScanModeChanged() {
			updateDiscoverableState();
		}
	};
	/**
	 * Connection events from the manager. Every state change redraws both lists so the rows can
	 * show the new connection state.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {

		@Override public void onBleConnected(BluetoothConnection dev) {
			Logger.debug("client onBleConnect:" + dev);
		}

		@Override
		public void onStateChanged(BluetoothConnection dev, int state) {
			Logger.debug("connect state change:");
			pairedDevicesAdapter.notifyDataSetChanged();
			newDevicesAdapter.notifyDataSetChanged();
			// display an error to the user

			switch (state) {
				// State 3 replaces the RESULT_CANCELED set in onCreate with RESULT_OK and closes
				// the screen. States 4, 5 and 7 only show a toast, and any other state does
				// nothing more.
				case 3:
					setResult(RESULT_OK);
					finish();
					break;

				case 4: {
					showToast(R.string.Unable_to_connect_device);
					break;
				}

				case 5: {
					showToast(R.string.Device_connection_was_lost);
					break;
				}

				case 7: {
					showToast(R.string.toast_device_unsupport);
					break;
				}

				default:
					break;
			}
		}

		@Override public void onBleDisconnected(BluetoothConnection dev) {
			Logger.debug("onBleDisconnect:" + dev);
		}
	};
	/**
	 * Handles the connect and disconnect buttons, which are enabled only on the paired-devices
	 * adapter.
	 */
	private DeviceAdapter.DeviceActionListener pairListener = new DeviceAdapter.DeviceActionListener() {

		@Override
		public void onConnect(BluetoothConnection device) {
			BluetoothManager.getInstance().connect(device.getAddress());
		}

		@Override
		public void onDisconnect(BluetoothConnection device) {
			// The manager's manual-stop flag is set before the device is told to disconnect, so
			// the flag is already in place when the disconnect happens.
			BluetoothManager.getInstance().setManualStop(true);
			device.disconnect();
		}
	};

	private void showToast(int resId) {
		Toast.makeText(BTClientActivity.this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs once the fine location permission is granted. It either prompts to turn on GPS or
	 * starts discovery.
	 */
	private void handlePermission(String permissionstring) {
		switch (permissionstring) {
			case Manifest.permission.ACCESS_FINE_LOCATION:
				// On API 23 and above with GPS off, a dialog that cannot be dismissed forces a
				// choice: Cancel closes the activity, and the settings button opens the location
				// settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGpsEnabled()) {
					new AlertDialog.Builder(BTClientActivity.this).setTitle(R.string.notifyTitle)
							.setMessage(R.string.gpsNotifyMsg)
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 取消开启GPS
									finish();
								}
							}).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 跳转GPS设置界面
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Request code 1 is handled in onActivityResult, which starts
							// discovery if GPS is on when the user comes back.
							startActivityForResult(intent, 1);
						}
					}).setCancelable(false).show();
				} else {
					// Discovery is started only when it is not already running.
					if (!BluetoothManager.getInstance().isDiscovering()) {
						BluetoothManager.getInstance().startDiscovery();
					}
				}
				break;
		}
	}

	/**
	 * Sets the scan button label and the progress bar to match the scan state.
	 */
	private void setScanning(boolean scanning) {
		if (scanning) {
			scanButton.setText(R.string.button_stopscan_text);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			scanButton.setText(R.string.button_scan_text);
		}
	}

	/**
	 * Returns true only when an adapter exists and Bluetooth is on. With no adapter it shows a
	 * toast; with Bluetooth off it starts the system enable request with request code 0. onCreate
	 * finishes the activity whenever this returns false.
	 */
	private boolean checkBluetoothReady() {
		String errorMessage = null;
		boolean isReady = false;

		if (!BluetoothManager.getInstance().hasAdapter()) {
			errorMessage = getString(R.string.Bluetooth_is_not_available);
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		} else if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 0);
		} else {
			isReady = true;
		}

		return isReady;
	}

	/**
	 * Sets the power switch image. When Bluetooth is off, both lists are also redrawn.
	 */
	private void updateBluetoothSwitch() {
		if (BluetoothManager.getInstance().isBluetoothEnabled()) {
			enableStateButton.setImageResource(R.drawable.switch_on);
		} else {
			Logger.debug("bluetooth enable off");
			enableStateButton.setImageResource(R.drawable.switch_off);
			pairedDevicesAdapter.notifyDataSetChanged();
			newDevicesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads discoverability from the manager and sets the switch, the text, the progress bar and
	 * discoverableState to match.
	 */
	private void updateDiscoverableState() {
		if (BluetoothManager.getInstance().isDiscoverable()) {
			progressBar.setVisibility(View.VISIBLE);
			discoverableButton.setImageResource(R.drawable.switch_on);
			discoverableText.setText(R.string.button_blue_discoverable_text_2);
			discoverableState = 1;
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			discoverableButton.setImageResource(R.drawable.switch_off);
			discoverableText.setText(R.string.button_blue_undiscoverable_text_2);
			discoverableState = 0;
		}
	}

	/**
	 * Hands the manager's current new-device and paired-device lists to the adapters, then redraws
	 * both lists.
	 */
	private void refreshDeviceLists() {
		newDevicesAdapter.setDevices(BluetoothManager.getInstance().getNewDevices());
		pairedDevicesAdapter.setDevices(BluetoothManager.getInstance().getPairedDevices());

		newDevicesAdapter.notifyDataSetChanged();
		pairedDevicesAdapter.notifyDataSetChanged();
	}

	/**
	 * Permissions already granted go straight to handlePermission. The rest are requested together
	 * with request code 2, and the answer arrives in onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		List<String> permissionsnotgranted = new ArrayList<String>();

		String[] permissions;
		permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
				handlePermission(permission);
			} else {
				permissionsnotgranted.add(permission);
			}
		}
		if (!permissionsnotgranted.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					permissionsnotgranted.toArray(new String[permissionsnotgranted.size()]), 2);
		}
	}

	/**
	 * Returns false when no LocationManager is available; otherwise reports whether the GPS
	 * provider is enabled.
	 */
	private boolean isGpsEnabled() {
		LocationManager lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		return lm == null ? false : lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Binds the switches and return button, then reads the current state from the manager. It
	 * needs the adapters from onCreate to exist, because refreshDeviceLists and
	 * updateBluetoothSwitch use them.
	 */
	void initViews() {
		newDevicesTitle = findViewById(R.id.title_new_devices);
		progressBar = findViewById(R.id.progressBar1);
		discoverableButton = findViewById(R.id.btn_device_state);
		discoverableButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clicks are ignored while Bluetooth is off.
				if (BluetoothManager.getInstance().isBluetoothEnabled()) {
					Logger.debug("click bluetooth BtnDeviceState");
					if (discoverableState == 1) {
						BluetoothManager.getInstance().setNotDiscoverable();
						discoverableState = 0;
					} else {
						// The click flips discoverableState at once; onScanModeChanged later sets
						// it again from the manager.
						BluetoothManager.getInstance().setDiscoverable(120);
						discoverableState = 1;
					}
				}
			}
		});
		returnButton = findViewById(R.id.blue_return_btn);
		enableStateButton = findViewById(R.id.btn_blue_enable_state);
		enableStateButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Logger.debug("click bluetooth enable");
				if (BluetoothManager.getInstance().isBluetoothEnabled()) {
					BluetoothManager.getInstance().disableBluetooth();
				} else {
					BluetoothManager.getInstance().enableBluetooth();
				}
			}
		});
		discoverableText = findViewById(R.id.discoverable_text);
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				finish();
			}
		});
		updateBluetoothSwitch();

		refreshDeviceLists();
		updateDiscoverableState();
	}

	/**
	 * Only request code 1, the return from the location settings screen, is handled here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// back from the location settings screen
		if (requestCode == 1) {
			if (isGpsEnabled()) {
				BluetoothManager.getInstance().startDiscovery();
			}
		}
	}

	/**
	 * Order matters: the adapters and lists are set up before initViews, and the listeners are
	 * registered after it, so callbacks find their views ready.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.blue_setting_scan);
		// RESULT_CANCELED is the default result; only state 3 in connectionListener replaces it
		// with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		// Initialize the button to perform device discovery
		scanButton = findViewById(R.id.btn_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Scan state is read from the manager, since updateDiscoverableState also shows
				// the progress bar.
				if (BluetoothManager.getInstance().isDiscovering()) {
					BluetoothManager.getInstance().stopDiscovery();
				} else {
					BluetoothManager.getInstance().startDiscovery();
				}
			}
		});
		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		newDevicesAdapter = new DeviceAdapter(this);
		pairedDevicesAdapter = new DeviceAdapter(this);
		pairedDevicesAdapter.setActionListener(pairListener);
		pairedDevicesAdapter.enableConnectButtons();
		// Find and set up the ListView for newly discovered devices
		newDevicesList = findViewById(R.id.new_devices);
		newDevicesList.setAdapter(newDevicesAdapter);
		TextView textView = new TextView(this);
		textView.setText(R.string.none_found);
		newDevicesList.setEmptyView(textView);
		newDevicesList.setOnItemClickListener(newDeviceClickListener);
		// Find and set up the ListView for paired devices
		pairedDevicesList = findViewById(R.id.paired_devices);
		pairedDevicesList.setAdapter(pairedDevicesAdapter);
		pairedDevicesList.setOnItemClickListener(pairedDeviceClickListener);
		pairedDevicesList.setOnItemLongClickListener(pairedDeviceLongClickListener);
		pairedDevicesList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		pairedDevicesList.setItemsCanFocus(false);

		// initViews fills the lists and switches from the manager's current state before any
		// events arrive.
		initViews();
		BluetoothManager.getInstance().setBluetoothEventListener(bluetoothListener);
		BluetoothManager.getInstance().addListener(connectionListener);

		((MApplication) getApplication()).registerActivity(this);

		// finish() here still comes after registration, so onDestroy undoes both the listeners and
		// the registration.
		if (!checkBluetoothReady()) {
			finish();
		}
	}

	/**
	 * Removes both listeners and unregisters this activity; if it was the last registered
	 * activity, the application destroys the manager.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("onDestroy clint act");
		BluetoothManager.getInstance().setBluetoothEventListener(null);
		BluetoothManager.getInstance().removeListener(connectionListener);
		((MApplication) getApplication()).unregisterActivity(this);
	}

	/**
	 * For request code 2, each permission whose result is granted goes on to handlePermission;
	 * denied permissions are ignored.
	 */
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							handlePermission(permissions[i]);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	protected void onResume() {
		super.onResume();
		// The scan state is read from the manager, since discovery events may have been missed
		// while the screen was paused.
		setScanning(BluetoothManager.getInstance().isDiscovering());
		if (BluetoothManager.getInstance().shouldRequestPermission()) {
			requestLocationPermission();
		}
	}

	/**
	 * scanButton is assigned in onCreate, which runs before onStart, so the discovered-device list
	 * is cleared each time the screen starts.
	 */
	protected void onStart() {
		super.onStart();
		if (scanButton != null) {
			newDevicesAdapter.clearDevices();
		}
	}
}
