/*
 * Turns Bluetooth link broadcasts into a start of SayMyTextService that carries the device and a
 * flag. The flag is true only for ACL_CONNECTED, so any other action delivered here, such as a
 * disconnect, arrives with the flag false.
 */
package org.lorrerel.android.saymytexts;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		Intent serviceIntent = new Intent(context, SayMyTextService.class);
		serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_BT_DEVICE, device);
		serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_ADD_BT_DEVICE, BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()));
		context.startService(serviceIntent);
	}

}
