package com.syveto.cardreaderutil;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of the "请选择读卡器" dialog, bound to BluetoothUtil's deviceList. Each row shows the
 * reader's name and address, since a BluetoothDevice's toString is its address alone.
 */
public class BlueToothAdapter extends ArrayAdapter<BluetoothDevice> {

    public BlueToothAdapter(Context context, int resource, List<BluetoothDevice> deviceList) {
        super(context, resource, deviceList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super builds the row from the resource, which must be a lone TextView for this cast to
        // hold.
        TextView view = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        // A device with no name shows "null" before its address.
        view.setText(device.getName() + "\n" + device.getAddress());
        return view;
    }
}
