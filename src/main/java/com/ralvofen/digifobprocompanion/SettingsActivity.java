/*
 * Shows the general settings and keeps each preference's summary in line with its stored value.
 * onCreate loads the XML, registers the change listener and calls initialisePreferences to fill
 * every summary once. After that, onSharedPreferenceChanged refreshes only the summary of the key
 * that changed. The digiCentral activation summary comes from the paired device name saved by
 * BluetoothSettingsActivity: the digits after its underscore form a serial number, and that number
 * and the serial modulo 1000 plus one are passed to Numeric.encrypt.
 */
package com.ralvofen.digifobprocompanion;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import android.view.MenuItem;

import com.pelravia.cryptography.Numeric;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * findPreference and the listener look preferences up by these keys, so each must match a key
     * in the loaded preference resource.
     */
    public static final String PREF_NAMING_CONVENTION = "pref_naming_convention";
    public static final String PREF_USE_LOCAL_STORAGE = "pref_use_local_storage";
    public static final String PREF_SEND_EMAIL = "pref_send_email";
    public static final String PREF_SEND_EMAIL_RECIPIENT = "pref_send_email_recipient";
    public static final String PREF_SEND_DIGICENTRAL = "pref_send_digiCentral";
    public static final String PREF_DIGICENTRAL_HOSTNAME = "pref_digiCentral_hostname";
    public static final String PREF_DIGICENTRAL_PORTNUMBER = "pref_digiCentral_portNumber";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Set up the action bar back button
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run after addPreferencesFromResource, because it finds preferences by key.
        initialisePreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        switch (item.getItemId()) {
            case android.R.id.home:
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
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(PREF_NAMING_CONVENTION)) { // update summary description of changed preference
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
        } else if (key.equals(PREF_USE_LOCAL_STORAGE)) { // display path/location if enabled
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            // The same path literal appears in initialisePreferences; the two must be changed
            // together.
            pref.setSummary(pref.isChecked() ? "/sdcard/tacho" : "");
        } else if (key.equals(PREF_SEND_EMAIL_RECIPIENT)) { // display e-mail address of changed preference
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            String s = pref.getText();
            // A cleared address falls back to the prompt text from resources instead of showing an
            // empty summary.
            if (s == null || s.equals(""))
                pref.setSummary(R.string.pref_send_email_recipient_summary);
            else
                pref.setSummary(s);
        } else if (key.equals(PREF_SEND_DIGICENTRAL)) { // update summary description of activation preference
            // Unlike initialisePreferences, this recomputes the summary whether the box was just
            // checked or unchecked.
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            String paired = sharedPreferences.getString(BluetoothSettingsActivity.PREF_PAIRED_DEVICE, null);
            try {
                // For a stored value "address,DFP_01234", index 1 after splitting on "_" is
                // "01234". A missing value, a name without an underscore, or non-digit text
                // throws, and the catch below blanks the summary.
                String serNo = paired.split("_")[1];
                int serialNumber = Integer.valueOf(serNo);
                // Keeps the activation number between 1 and 1000 for non-negative serials. For
                // example, 1234 gives 234 + 1 = 235, and 5000 gives 0 + 1 = 1.
                int activation = (serialNumber % 1000) + 1;
                String encrypted = Numeric.encrypt(serialNumber, activation);
                // serNo is passed as the original text, so leading zeros such as in "01234" stay
                // in the summary.
                pref.setSummary(getResources().getString(R.string.pref_send_digiCentral_summary, serNo, encrypted));
            } catch (Exception e) {
                pref.setSummary("");
            }
        } else if (key.equals(PREF_DIGICENTRAL_HOSTNAME)) { // display host name of changed preference
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummary(pref.getText());
        } else if (key.equals(PREF_DIGICENTRAL_PORTNUMBER)) { // display port number of changed preference
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummary(pref.getText());
        }
    }

    @SuppressWarnings("deprecation")
    private void initialisePreferences() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Populate the summary display of the naming convention selection with the previous value from storage
        ListPreference listPref = (ListPreference) findPreference(PREF_NAMING_CONVENTION);
        // The stored value is a string holding an index into the pref_naming_convention_text
        // array, so "2" selects the third label.
        int value = Integer.valueOf(sharedPref.getString(PREF_NAMING_CONVENTION, null));
        listPref.setSummary(getResources().getStringArray(R.array.pref_naming_convention_text)[value]);

        // Display the storage path if local storing of files is enabled
        CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(PREF_USE_LOCAL_STORAGE);
        checkPref.setSummary(checkPref.isChecked() ? "/sdcard/tacho" : "");

        // Display the e-mail address for file sending
        EditTextPreference editPref = (EditTextPreference) findPreference(PREF_SEND_EMAIL_RECIPIENT);
        String s = sharedPref.getString(PREF_SEND_EMAIL_RECIPIENT, null);
        if (s == null || s.equals("")) {
            editPref.setSummary(R.string.pref_send_email_recipient_summary);
        } else {
            editPref.setSummary(s);
        }

        // Calculate & display the activation code
        checkPref = (CheckBoxPreference) findPreference(PREF_SEND_DIGICENTRAL);
        // The code is computed only when the option is enabled. Otherwise the summary stays as the
        // XML resource defines it.
        if (sharedPref.getBoolean(PREF_SEND_DIGICENTRAL, false)) {
            String paired = sharedPref.getString(BluetoothSettingsActivity.PREF_PAIRED_DEVICE, null);
            try {
                // Same derivation as in onSharedPreferenceChanged; keep the two in step so both
                // paths show the same code.
                String serNo = paired.split("_")[1];
                int serialNumber = Integer.valueOf(serNo);
                int activation = (serialNumber % 1000) + 1;
                String encrypted = Numeric.encrypt(serialNumber, activation);
                checkPref.setSummary(getResources().getString(R.string.pref_send_digiCentral_summary, serNo, encrypted));
            } catch (Exception e) {
                checkPref.setSummary("");
            }
        }

        // Display the host name for file sending
        editPref = (EditTextPreference) findPreference(PREF_DIGICENTRAL_HOSTNAME);
        s = sharedPref.getString(PREF_DIGICENTRAL_HOSTNAME, null);
        // The stored host name is shown as is. The port below is handled the same way, with no
        // fallback text.
        editPref.setSummary(s);

        // Display the port number for file sending
        editPref = (EditTextPreference) findPreference(PREF_DIGICENTRAL_PORTNUMBER);
        s = sharedPref.getString(PREF_DIGICENTRAL_PORTNUMBER, null);
        editPref.setSummary(s);
    }
}
