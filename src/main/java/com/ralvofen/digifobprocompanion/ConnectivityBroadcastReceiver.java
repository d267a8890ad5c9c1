package com.ralvofen.digifobprocompanion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectivityReceiver";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent digiCentral;
		
		//getting a ConnectivityManager (which has the information of all the connections)
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return;
	
		//Getting the Network info which has the information about the current connection
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The upload service is started only when a network is connected. The service then repeats
		// its own settings and network checks.
		if (netInfo != null && netInfo.isConnected()) {
			// Try to start digiCentral service
			try {
				digiCentral = new Intent(context, DigiCentralService.class);
				context.startService(digiCentral);
			} catch (IllegalStateException ise) {
				Log.e(TAG, "Not in an appropriate state for the requested operation.");
			}
		} 
	}
}
