/*
 * Feeds a list of Bluetooth connections into list rows, each showing the device name, its address,
 * a state label and one action button. getView picks the button's label and visibility from the
 * connection state: 3 is connected, 1 or 2 is connecting, and anything else is idle. The click
 * handler checks the state again when tapped and calls onConnect or onDisconnect on the registered
 * listener. Idle rows get a connect button only after enableConnectButtons, and no call here turns
 * this off again.
 */
package com.sz.easyway.ewaylink;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sz.easyway.bluetooth.BluetoothConnection;
import com.sz.easyway.ewaylink.aiwa.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

    private Context context;

    /**
     * setDevices stores the caller's list itself, so clearDevices afterwards empties that same
     * list; neither method notifies the list view, so the caller has to.
     */
    private ArrayList<BluetoothConnection> devices;

    private DeviceActionListener actionListener;

    private boolean connectEnabled = false;

    /**
     * Caches the row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {

        TextView nameView;

        TextView macView;

        LinearLayout connectedLayout;

        TextView stateView;

        Button disconnectButton;
    }

    /**
     * Returns the name unchanged, including an empty or null one.
     */
    public static String formatDeviceName(String name) {
        return name;
    }

    public DeviceAdapter(Context context) {
        this.context = context;
        this.devices = new ArrayList<BluetoothConnection>();
    }

    /**
     * Positions at or past the end give null; a negative position reaches ArrayList.get and
     * throws.
     */
    public BluetoothConnection getDevice(int position) {
        if (position >= this.devices.size()) {
            return null;
        }
        return this.devices.get(position);
    }

    public void enableConnectButtons() {
        this.connectEnabled = true;
    }

    public void setActionListener(DeviceActionListener listener) {
        this.actionListener = listener;
    }

    public void setDevices(ArrayList<BluetoothConnection> deviceList) {
        this.devices = deviceList;
    }

    public void clearDevices() {
        this.devices.clear();
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0L;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder in its tag; a new row is inflated and its
        // holder is filled once.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = View.inflate(context, R.layout.adapter_device, null);
            holder = new ViewHolder();
            view.setTag(holder);
            holder.nameView = view
                    .findViewById(R.id.txt_name);
            holder.macView = view
                    .findViewById(R.id.txt_mac);
            holder.stateView = view
                    .findViewById(R.id.tv_state);
            holder.connectedLayout = view
                    .findViewById(R.id.layout_connected);
            holder.disconnectButton = view
                    .findViewById(R.id.btn_disconnect);
        }
        // With no device at this position the row keeps whatever texts and button state it showed
        // before.
        final BluetoothConnection device = getDevice(position);
        if (device != null) {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();
            holder.nameView.setText(formatDeviceName(deviceName));
            holder.macView.setText(deviceAddress);

            switch (device.getState()) {
            // Any state other than 1, 2 or 3 counts as idle: a connect button when connect is
            // enabled, otherwise no button, and an empty label either way.
            default:
                if (connectEnabled) {
                    holder.disconnectButton
                            .setText(R.string.bt_disp_state_connect);
                    holder.disconnectButton.setVisibility(View.VISIBLE);
                    holder.stateView.setText("");
                } else {
                    holder.disconnectButton.setVisibility(View.GONE);
                    holder.stateView.setText("");
                }
                break;
            case 3: // 已连接
                holder.disconnectButton
                        .setText(R.string.bt_disp_disconnect);
                holder.disconnectButton.setVisibility(View.VISIBLE);
                holder.stateView
                        .setText(R.string.bt_disp_connected);
                break;

            case 1: // 连接中
            case 2:
                holder.stateView
                        .setText(R.string.title_connecting);
                holder.disconnectButton.setVisibility(View.GONE);
                break;
            }
        }
        // A new listener replaces the old one on every bind, and it reads the state at tap time,
        // so a device whose state changed since the bind is handled by its new state rather than
        // the label shown.
        holder.disconnectButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            switch (device.getState()) {
                            default:
                                if(connectEnabled)
                                    actionListener.onConnect(device);
                                break;
                            case 1:
                            case 2:
                                break;
                            case 3:
                                actionListener.onDisconnect(device);
                                break;
                            }
                        }
                    }
                });
        return view;
    }

    public static interface DeviceActionListener {

        public void onConnect(BluetoothConnection device);

        public void onDisconnect(BluetoothConnection device);
    }
}
