package com.sz.easyway.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last stored MAC address in memory, backed by the "last_mac" key in the private
 * "setting" preferences file.
 */
public class LastMacStore {

	private String mac;
	private SharedPreferences prefs;

	public LastMacStore(Context cxt) {
		prefs = cxt.getSharedPreferences("setting", Context.MODE_PRIVATE);
		loadMac();
	}

	private void loadMac() {
		// With no stored value, getMac returns an empty string rather than null.
		mac = prefs.getString("last_mac", "");
	}

	public String getMac() {
		return mac;
	}

	@SuppressLint("CommitPrefEdits") public void setMac(String mac) {
		this.mac = mac;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("last_mac", mac);
		// commit() writes synchronously before returning; its boolean result is not checked.
		edit.commit();
	}
}
