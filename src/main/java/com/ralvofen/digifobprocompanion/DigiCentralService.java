package com.ralvofen.digifobprocompanion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvofen.digicentral.Client;
import com.ralvofen.digicentral.DigiCentralException;
import com.ralvofen.system.RalvofenException;
import com.ralvofen.system.TimeReal;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Module Name	: DigiCentralService.java
 * <p>
 * Description	: Handles uploading cards to digiCentral in a background service
 */
public class DigiCentralService extends IntentService {
	private static final String TAG = "digiCentral Service";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = false;

	// Broadcast action and extras for status updates
	public static final String BROADCAST_ACTION = "com.ralvofen.digidownload.BROADCAST";
	public static final String EXTENDED_DATA_STATUS = "com.ralvofen.digidownload.STATUS";
	public static final String EXTENDED_DATA_EXCEPTION = "com.ralvofen.digidownload.EXCEPTION";
	public static final String KEY_EXCEPTION = "KEY_EXCEPTION";
	
	/**
	 * These values are sent in EXTENDED_DATA_STATUS. Only STATE_EXCEPTION also carries a bundle of
	 * messages under EXTENDED_DATA_EXCEPTION.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_SETTINGS_MISSING = 1;
	public static final int STATE_NOT_PAIRED = 2;
	public static final int STATE_NO_INTERNET = 3;
	public static final int STATE_EXCEPTION = 4;

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Client digiCentral;
		String serialNumber;
		Integer portNumber;
		File[] cardFiles;
		File uploadDirectory;
		ConnectivityManager connManager;
		NetworkInfo netInfo;
		UploadNotification notification;
		SharedPreferences sharedPref;
		String hostname;
		
		// Get the shared preferences
		sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Check whether digiCentral is enabled
		if (!sharedPref.getBoolean(SettingsFragment.PREF_SEND_DIGICENTRAL, getResources().getBoolean(R.bool.default_send_digiCentral)))
		{	
			// Even when sending is disabled, a state is broadcast, so listeners see no error.
			broadcastState(STATE_NONE);
			return;
		}
		
		// Get settings
		hostname = sharedPref.getString(SettingsFragment.PREF_DIGICENTRAL_HOSTNAME, getResources().getString(R.string.default_digiCentral_hostname));
		try {
			// The port is stored as text. A non-numeric value becomes null and is reported as
			// missing settings, the same as 0.
			portNumber = Integer.valueOf(sharedPref.getString(SettingsFragment.PREF_DIGICENTRAL_PORTNUMBER, getResources().getString(R.string.default_digiCentral_portNumber)));			
		} catch (NumberFormatException nfe) {
			portNumber = null;
		}
		if (hostname.equals("") || (portNumber==null || portNumber == 0)) {
			broadcastState(STATE_SETTINGS_MISSING);
			return;
		}
		try {
			// This takes the digits after the first underscore of the stored "address,DFP_serial"
			// value, e.g. "12345". An unset preference or a value without an underscore throws and
			// is reported as not paired.
			serialNumber = sharedPref.getString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, null).split("_")[1];
		} catch (Exception e) {
			broadcastState(STATE_NOT_PAIRED);
			return;
		}
	
		// Begin processing state
		broadcastState(STATE_NONE);

		// List card files in upload directory
		uploadDirectory = new File(getApplicationContext().getFilesDir(), "upload");
		if (!uploadDirectory.exists()) {
			return;
		}
		cardFiles = uploadDirectory.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
		        // Any name containing ".ddd" matches, not only names that end with it.
		        return(filename.contains(".ddd"));
			}
		});
		if (cardFiles.length == 0) {
			return;
		}
		
		// Check network is available and we have permission to use it
		connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			broadcastState(STATE_NO_INTERNET);
			return;
		}
		netInfo = connManager.getActiveNetworkInfo();
		if (netInfo==null || !netInfo.isConnected()) {
			broadcastState(STATE_NO_INTERNET);
			return;
		}		
		// With Wi-Fi only set, any other active network type counts as having no internet.
		if (sharedPref.getBoolean(SettingsFragment.PREF_DC_USE_WIFI_ONLY, getResources().getBoolean(R.bool.default_dc_use_wifi_only)))
		{
			if (connManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
				broadcastState(STATE_NO_INTERNET);
				return;
			}
		}

		// Show notification for processing
		notification = new UploadNotification(this);
		digiCentral = null;
		try {
			// Connect to digiCentral
			digiCentral = new Client();
			digiCentral.connect(this, hostname, portNumber);

			// Send the card files
			digiCentral.askAcknowledge();
			digiCentral.setSerialNumber(serialNumber);
			for(File cardFile: cardFiles) {
				// Show upload progress notification
				notification.show();

				// Upload the card file, dated from the start of its file name
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				digiCentral.uploadFile(notification, cardFile, TimeReal.valueOf(dateFormat.parse(cardFile.getName().split("_")[0])));

				// Delete the card file
				cardFile.delete();

				// Send complete
				notification.showComplete();				
			}
		} catch (DigiCentralException e) {
			// Any failure stops the batch. Files uploaded before it are already deleted and the
			// rest remain.
			handleException(notification, e);
		} catch (RalvofenException e) {
			handleException(notification, e);
		} catch (ParseException e) {
			handleException(notification, e);
		}	finally {
			// Disconnect from digiCentral
			if (digiCentral != null) {
				// This runs on success and on failure. digiCentral is null only if the Client
				// constructor threw.
				digiCentral.disconnect();
			}
		}
	}
	
	/**
	 * Broadcast the processing state
	 * 
	 * @param state the state to broadcast
	 */
	private void broadcastState(int state) {
	    Intent localIntent =
	            new Intent(BROADCAST_ACTION)
	            // Add the new state value
	            .putExtra(EXTENDED_DATA_STATUS, state)
	            .addCategory(Intent.CATEGORY_DEFAULT);
	    // Broadcasts the Intent to receivers in this app.
	    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);  
	}

	/**
	 * Broadcast an exception
	 * 
	 * @param e the exception whose messages, including its causes, are broadcast
	 */
	private void broadcastException(Throwable e) {
	    Intent localIntent;
	    Bundle localExtras;
	    ArrayList<String> exceptions;

	    // Build bundle of exceptions
		localExtras = new Bundle();
		exceptions = new ArrayList<String>();
        // The cause chain is walked from the outermost exception inward. An exception without a
        // message adds a null entry.
        for(; e != null; e = e.getCause()) {
        	exceptions.add(e.getMessage());
        }
        localExtras.putStringArrayList(KEY_EXCEPTION, exceptions);

	    // Set intent attributes
	    localIntent =
	            new Intent(BROADCAST_ACTION)
	            // Add the new state value
	            .putExtra(EXTENDED_DATA_STATUS, STATE_EXCEPTION)
	            // Puts the exceptions into the Intent
	            .putExtra(EXTENDED_DATA_EXCEPTION, localExtras)
	            .addCategory(Intent.CATEGORY_DEFAULT);
	    // Broadcasts the Intent to receivers in this app.
	    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);  		
	}

	/**
	 * Handle an exception
	 * 
	 * @param notification the upload notification to cancel
	 * @param e the exception
	 */
	private void handleException(UploadNotification notification, Throwable e) {
		Log.e(TAG, "Send to digiCentral failed", e);
		// Only the progress notification (id 0) is removed. A completion notification from an
		// earlier file stays.
		notification.cancel();
		broadcastException(e);			
	}
	
	public DigiCentralService() {
		// The tag also names the IntentService worker thread.
		super(TAG);
	}
}
