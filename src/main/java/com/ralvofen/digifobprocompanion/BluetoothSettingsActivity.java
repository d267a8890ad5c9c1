/*
 * Lets the user pick which bonded Bluetooth device to pair with, and shows the chosen device's
 * name as the summary of that choice. Each time the activity starts, populatePairedDevicesList
 * fills the list preference with bonded devices whose names start with "DFP_". It stores each
 * choice as "address,name" and sets the summary from the name part of the stored value. The change
 * listener is registered in onCreate and onResume and removed in onPause, so summary updates only
 * happen while the screen is active. SettingsActivity reads the same stored value to work out its
 * activation code.
 */
package com.ralvofen.digifobprocompanion;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import android.view.MenuItem;

import java.util.ArrayList;

public class BluetoothSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key of the stored pairing, saved as "address,name". SettingsActivity reads it under the same
     * key, so both classes must share this constant.
     */
    public static final String PREF_PAIRED_DEVICE = "pref_paired_device";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.bluetooth_preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Set up the action bar back button
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns to the parent activity rather than only finishing this one, and the
                // item counts as handled.
                NavUtils.navigateUpFromSameTask(this);
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so that a paused screen does not react to preference writes.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(PREF_PAIRED_DEVICE)) {
            ListPreference pref = (ListPreference) findPreference(key);
            // getEntry gives the display title for the stored value, so the summary shows the
            // device name rather than the "address,name" string.
            pref.setSummary(pref.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt on every start, so devices bonded while the user was away appear on
        // return.
        populatePairedDevicesList();
    }

    private void populatePairedDevicesList() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        @SuppressWarnings("deprecation")
        ListPreference pref = (ListPreference) findPreference(PREF_PAIRED_DEVICE);
        // With no Bluetooth adapter, neither the list nor the summary is touched.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                ArrayList<String> titleList = new ArrayList<String>();
                ArrayList<String> valueList = new ArrayList<String>();

                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    String name = device.getName();
                    // Null names are skipped. A name such as "DFP_01234" is listed, and
                    // SettingsActivity later treats the text after the underscore as the serial
                    // number.
                    if (name != null && name.startsWith("DFP_")) {
                        titleList.add(name); // Add device to list selection
                        // Entries and values are added at the same index, so the title at position
                        // i matches the value at position i.
                        valueList.add(device.getAddress() + "," + name);
                    }
                }
                // When no matching device is found, the preference keeps the enabled state and
                // entries given by the XML resource.
                if (titleList.size() > 0) {
                    pref.setEnabled(true);
                    pref.setEntries(titleList.toArray(new String[titleList.size()]));
                    pref.setEntryValues(valueList.toArray(new String[valueList.size()]));
                }
            }

            // Update the summary display of the device selection with the previous value from storage
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BluetoothSettingsActivity.this);
            // This runs even when the adapter is disabled, so a previous choice is still shown.
            String previousValue = sharedPref.getString(PREF_PAIRED_DEVICE, null);
            // Splitting "address,DFP_01234" on the comma and taking index 1 yields "DFP_01234".
            if (previousValue == null)
                pref.setSummary(getString(R.string.pref_no_paired_device));
            else
                pref.setSummary(previousValue.split(",")[1]);
        }
    }
}
