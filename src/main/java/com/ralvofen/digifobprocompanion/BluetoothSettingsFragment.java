/*
 * Lets the user pick which bonded Bluetooth device the app pairs with, listing bonded devices
 * whose name starts with "DFP_". The list is rebuilt from the adapter each time the fragment
 * starts. Each entry's stored value is "address,name", which DigiCentralService and
 * SettingsFragment later split. A listener registered in onCreate and removed in onDestroy keeps
 * the summary showing the chosen device name.
 */
package com.ralvofen.digifobprocompanion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Set;

/**
 * Module Name	: BluetoothSettingsFragment.java
 * <p>
 * Description	: Provides the preferences for the Bluetooth
 */
public class BluetoothSettingsFragment extends PreferenceFragment {

	private static final String TAG = "BluetoothSettingsFrag";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = false;
	
	/**
	 * Key under which the chosen entry value, "address,name", is stored in the default shared
	 * preferences.
	 */
	public static final String PREF_PAIRED_DEVICE = "pref_paired_device";
	
	/*
	 * (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
	    addPreferencesFromResource(R.xml.bluetooth_preferences);
        
		// Register the listener to monitor preference changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
		
		// Runs after registration so the summary is filled once for the value already saved,
		// without waiting for a change.
		initialisePreferences();
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Refilled on every start so devices bonded while the page was away appear.
		populatePairedDevicesList();
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister preference change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Initialise the Bluetooth settings page
	 */
	private void initialisePreferences() {
		
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

		// Populate preference summaries
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_PAIRED_DEVICE);
	}

	/**
	 * Populate the paired devices list
	 */
	private void populatePairedDevicesList() {
		Set<BluetoothDevice> pairedDevices;
		ListPreference pref;
		ArrayList<String> devices;
		ArrayList<String> deviceValues;
		String sName;
		
		// Get the local Bluetooth adapter
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get the paired device preference
		pref = (ListPreference)findPreference(PREF_PAIRED_DEVICE);

		// With no adapter, or with Bluetooth off, the list keeps whatever entries it already had.
		if (bluetoothAdapter == null) {
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			return;
		}
		devices = new ArrayList<String>();
		deviceValues = new ArrayList<String>();
        pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice btDevice : pairedDevices) {
        	sName = btDevice.getName();
        	// Unnamed devices are skipped, as are names without the "DFP_" prefix; for example
        	// "DFP_12345" passes.
        	if (sName != null && sName.startsWith("DFP_")) {
        		devices.add(sName);
        		// The value joins address and name with a comma, for example
        		// "<address>,DFP_12345", so the listener can show the part after the comma.
        		deviceValues.add(btDevice.getAddress() + "," + sName);
        	}
        }

    	// If nothing matched, the preference keeps its current enabled state and entries.
    	if (devices.size() > 0) {
    		pref.setEnabled(true);
    		pref.setEntries(devices.toArray(new String[0]));
    		pref.setEntryValues(deviceValues.toArray(new String[0]));
        }
	}
	
	/**
	 * Listener for shared preference changes
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		// Only the paired-device key is acted on; other keys in the same preferences file are
		// ignored.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	        ListPreference curPref;
	    	String value;
				
			if (key.equals(PREF_PAIRED_DEVICE)) {
	        	curPref = (ListPreference)findPreference(key);
	        	value = sharedPreferences.getString(PREF_PAIRED_DEVICE, null);
	    		// With no saved choice the summary shows the "no paired device" text; otherwise it
	    		// shows the device name after the comma.
	    		if (value == null)
	        		curPref.setSummary(getString(R.string.pref_no_paired_device));
	        	else
	        		curPref.setSummary(value.split(",")[1]);
	        } 
		}
	};
}
