/*
 * Shows the app's general settings and keeps each setting's summary in step with its stored value.
 * One listener fills the summaries once in initialisePreferences and again on every later change
 * while it is registered between onCreate and onDestroy. DigiCentralService reads its enable flag,
 * Wi-Fi-only flag, host name and port through these key constants.
 */
package com.ralvofen.digifobprocompanion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.pelravia.cryptography.Numeric;

/**
 * Module Name	: SettingsFragment.java
 * <p>
 * Description	: Provides the settings preferences
 */
public class SettingsFragment extends PreferenceFragment {

	private static final String TAG = "SettingsFragment";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = false;
	
	/**
	 * Keys in the default shared preferences; each one the listener handles must exist in the
	 * settings XML, since it casts findPreference(key) to a fixed type.
	 */
	public static final String PREF_NAMING_CONVENTION = "pref_naming_convention";
	public static final String PREF_USE_LOCAL_STORAGE = "pref_use_local_storage";
	public static final String PREF_SEND_EMAIL = "pref_send_email";
	public static final String PREF_SEND_EMAIL_RECIPIENT = "pref_send_email_recipient";
	public static final String PREF_SEND_DIGICENTRAL = "pref_send_digiCentral";
	public static final String PREF_DC_USE_WIFI_ONLY = "pref_dc_use_wifi_only";
	public static final String PREF_DIGICENTRAL_HOSTNAME = "pref_digiCentral_hostname";
	public static final String PREF_DIGICENTRAL_PORTNUMBER = "pref_digiCentral_portNumber";
	
	/*
	 * (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
	    addPreferencesFromResource(R.xml.settings_preferences);
        
		// Register the listener to monitor preference changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
		
		initialisePreferences();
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
	 * Initialise the settings page
	 */
	private void initialisePreferences() {
		
		// PREF_SEND_EMAIL and PREF_DC_USE_WIFI_ONLY are not passed below and have no case in the
		// listener, so their summaries stay as the XML gives them.
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

		// Populate preference summaries
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_NAMING_CONVENTION);
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_USE_LOCAL_STORAGE);
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_SEND_EMAIL_RECIPIENT);
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_SEND_DIGICENTRAL);
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_DIGICENTRAL_HOSTNAME);
		listener.onSharedPreferenceChanged(sharedPreferences, PREF_DIGICENTRAL_PORTNUMBER);
	}

	/**
	 * Listener for shared preference changes
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	        CheckBoxPreference cbPref;
	        ListPreference lPref;
	        EditTextPreference etPref;
	    	String value;
	    	String pairedDevice;
	    	int mSNO;
	    	
			// Keys with no case pass through the switch untouched.
			switch (key) {
			case SettingsFragment.PREF_SEND_EMAIL_RECIPIENT:
	        	etPref = (EditTextPreference)findPreference(key);
	        	value = etPref.getText();
	        	// An empty or unset recipient shows the default hint string instead of a blank
	        	// summary.
	        	if (value == null || value.equals("")) {
	        		etPref.setSummary(R.string.pref_send_email_recipient_summary);
	        	} else {
	        		etPref.setSummary(value);
	        	}
				break;
			case SettingsFragment.PREF_NAMING_CONVENTION:
	        	lPref = (ListPreference)findPreference(key);
	        	// Shows the display label of the chosen entry, not its stored value.
	        	lPref.setSummary(lPref.getEntry());
	            break;
			case SettingsFragment.PREF_USE_LOCAL_STORAGE:
	        	cbPref = (CheckBoxPreference)findPreference(key);
	        	// The summary is a fixed path string when checked and empty otherwise.
	        	if (cbPref.isChecked())
	        		cbPref.setSummary("/sdcard/tacho");
	        	else
	        		cbPref.setSummary("");
	        	break;
			case SettingsFragment.PREF_SEND_DIGICENTRAL:
	        	cbPref = (CheckBoxPreference)findPreference(key);
	        	
	        	// Get paired device
	        	pairedDevice = sharedPreferences.getString(BluetoothSettingsFragment.PREF_PAIRED_DEVICE, null);
	    		try {
	        		if (pairedDevice == null) {
		        		cbPref.setSummary("");
		    		} else {
		    			// The serial is the text after the first underscore of the stored value,
		    			// so "<address>,DFP_12345" gives "12345"; DigiCentralService splits the
		    			// same way.
		    			value = pairedDevice.split("_")[1];
			    		// Encrypt the paired device serial number for the summary
			    		mSNO = Integer.valueOf(value);
			    		// With mSNO 12345 the second argument is 12345 % 1000 + 1 = 346; for
			    		// non-negative serials it lies between 1 and 1000.
			    		value = Numeric.encrypt(mSNO, (mSNO % 1000) + 1);
		    			// The summary string is formatted with the plain serial and the
		    			// Numeric.encrypt result.
		    			cbPref.setSummary(getResources().getString(R.string.pref_send_digiCentral_summary, pairedDevice.split("_")[1], value));
	        		}
	    		} catch (Exception e) {
	        		// A value with no underscore, or a non-numeric serial, ends up here and clears
	        		// the summary instead of failing the page.
	        		cbPref.setSummary("");
	        	}
	    		break;
			case SettingsFragment.PREF_DIGICENTRAL_HOSTNAME:
			// Host name and port share one case: the summary is the raw stored text.
			case SettingsFragment.PREF_DIGICENTRAL_PORTNUMBER:
	        	etPref = (EditTextPreference)findPreference(key);
	        	etPref.setSummary(etPref.getText());
			}
		}
	};
}
