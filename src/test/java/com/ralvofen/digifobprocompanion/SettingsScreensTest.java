/*
 * Checks the two preference screens under Robolectric. Each test writes any values it needs to the
 * default shared preferences, builds and sets up its own activity, then reads the screen's
 * summaries through findPreference or reads the stored values back. SettingsActivity is checked
 * for the summary of each setting, for following later edits and for writing a default naming
 * convention. BluetoothSettingsActivity is checked for which bonded devices it offers, what
 * picking one stores, and what happens when nothing is bonded.
 */
package com.ralvofen.digifobprocompanion;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelravia.cryptography.Numeric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Settings and Bluetooth screens: what they store and what their summaries show */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Both fields use the store the screens read, so values committed here are the ones a screen
	 * finds at setup.
	 */
	private final Application application = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

	/**
	 * String.valueOf turns a null summary into the text "null", so asserting "" below shows the
	 * summary is an empty string, not a missing one.
	 */
	@SuppressWarnings("deprecation")
	private static String summary(PreferenceActivity screen, String key) {
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsShowEachValueAndFollowChanges() {
		// Committed before the activity is built so that every summary below comes from these
		// values at setup; commit finishes the write before it returns.
		preferences.edit().putString("pref_naming_convention", "1").putBoolean("pref_use_local_storage", true)
				.putBoolean("pref_send_digiCentral", true).putString("pref_paired_device", "00:11:22:33:44:55,DFP_20012345")
				.putString("pref_digiCentral_hostname", "127.0.0.1").putString("pref_digiCentral_portNumber", "7780").commit();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// The stored value "1" picks entry 1 of the naming-convention text array, so the summary
		// shows that entry's text rather than the raw value.
		assertEquals(application.getResources().getStringArray(R.array.pref_naming_convention_text)[1], summary(screen, "pref_naming_convention"));
		assertEquals("/sdcard/tacho", summary(screen, "pref_use_local_storage"));
		// No recipient is stored, so the screen keeps its default summary string.
		assertEquals(application.getString(R.string.pref_send_email_recipient_summary), summary(screen, "pref_send_email_recipient"));
		// The serial 20012345 appears in the stored device name DFP_20012345, and the expected
		// activation code is whatever Numeric.encrypt returns for that serial and 346.
		assertEquals("Serial 20012345, activation code " + Numeric.encrypt(20012345, 346), summary(screen, "pref_send_digiCentral"));
		assertEquals("127.0.0.1", summary(screen, "pref_digiCentral_hostname"));
		assertEquals("7780", summary(screen, "pref_digiCentral_portNumber"));

		((EditTextPreference) screen.findPreference("pref_send_email_recipient")).setText("office@example.com");
		((CheckBoxPreference) screen.findPreference("pref_use_local_storage")).setChecked(false);
		// Edits made through the preference objects must update the summaries at once: the new
		// recipient replaces the default text, and unchecking local storage clears the path.
		assertEquals("office@example.com", summary(screen, "pref_send_email_recipient"));
		assertEquals("", summary(screen, "pref_use_local_storage"));
	}

	@Test
	public void settingsStoreTheDefaultNamingConventionWhenFirstOpened() {
		// Nothing is written before setup, so the stored "0" can only come from the screen writing
		// the default when it opens.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("0", preferences.getString("pref_naming_convention", null));
		assertEquals(application.getResources().getStringArray(R.array.pref_naming_convention_text)[0], summary(screen, "pref_naming_convention"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void bluetoothListsOnlyBondedKeysAndStoresAddressAndName() {
		// The shadow adapter is switched on and given named remote devices, so the screen's list
		// has something to filter.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice key = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(key).setName("DFP_20012345");
		BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(headset).setName("Headset");
		// A device whose name the adapter does not know yet
		BluetoothDevice unnamed = adapter.getRemoteDevice("CC:DD:EE:FF:00:11");
		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(key);
		bonded.add(headset);
		bonded.add(unnamed);
		// All three devices are bonded, so being bonded alone does not get a device into the list.
		shadowOf(adapter).setBondedDevices(bonded);

		BluetoothSettingsActivity screen = Robolectric.buildActivity(BluetoothSettingsActivity.class).setup().get();
		ListPreference device = (ListPreference) screen.findPreference("pref_paired_device");
		// Before any pick, pref_paired_device holds no value and the summary says so.
		assertEquals(application.getString(R.string.pref_no_paired_device), String.valueOf(device.getSummary()));
		// Of the three bonded devices only the key is listed; the headset and the device without a
		// name are left out.
		assertEquals(1, device.getEntries().length);

		// Choosing the single entry through setValue stores its entry value, which joins the
		// address and the name with a comma.
		device.setValue(String.valueOf(device.getEntryValues()[0]));
		assertEquals("00:11:22:33:44:55,DFP_20012345", preferences.getString("pref_paired_device", null));
		// Once a device is picked, the summary shows only the name part of the stored value.
		assertEquals("DFP_20012345", String.valueOf(device.getSummary()));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void bluetoothKeepsTheListDisabledWithoutABondedKey() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothSettingsActivity screen = Robolectric.buildActivity(BluetoothSettingsActivity.class).setup().get();
		// The adapter is on but has no bonded devices, so there is nothing to pick and the list
		// stays disabled.
		assertFalse(screen.findPreference("pref_paired_device").isEnabled());
	}
}
