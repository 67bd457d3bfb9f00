/*
 * Counts the activities that use the BluetoothManager singleton and ties the manager's lifetime to
 * that count. onCreate initialises the manager and registers its receiver. Registering an activity
 * registers the receiver again if the manager was destroyed, and unregistering the last activity
 * destroys the manager.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.app.Application;

import com.sz.easyway.bluetooth.BluetoothManager;
import com.sz.easyway.util.Logger;

import java.util.HashMap;

public class MApplication extends Application {

	/**
	 * Keyed by activity instance; the value is the map size when the activity was added, so the
	 * first activity gets 0.
	 */
	private HashMap<Activity, Integer> activeActivities = new HashMap<Activity, Integer>();

	/**
	 * Adding the same activity twice keeps the map unchanged.
	 */
	public void registerActivity(Activity act) {
		if (!activeActivities.containsKey(act)) {
			activeActivities.put(act, activeActivities.size());
		}
		if (activeActivities.size() > 0) {
			if (BluetoothManager.getInstance().isDestroyed()) {
				Logger.error("addAliveAct .registerBtReceiver.");
				BluetoothManager.getInstance().registerBtReceiver();
			}
		}

	}

	/**
	 * Only an activity that was registered can shrink the map and trigger destroy.
	 */
	public void unregisterActivity(Activity act) {
		if (activeActivities.containsKey(act)) {
			activeActivities.remove(act);
			Logger.debug("activity removed.." + act.getLocalClassName() + " current size:" + activeActivities.size());

			if (activeActivities.size() == 0) {
				BluetoothManager.getInstance().destroy();
			}
		}
	}

	public void onCreate() {
		super.onCreate();
		Logger.error("onCreate..");
		BluetoothManager.init(getApplicationContext());
		BluetoothManager.getInstance().registerBtReceiver();
	}
}
