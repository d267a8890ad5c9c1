/*
 * Builds MainActivity under Robolectric, either through Launcher with a DigiFobStandIn key or
 * directly, and checks what the screen does in each case. The cases are start-up (the upload
 * service, the key's details and the Bluetooth light), closing without an adapter or after
 * enabling is refused, removal of the broadcast receiver on destroy, the log kept across a
 * relaunch, and the menu's routes to both settings screens. Key files are driver cards built by
 * key.
 */
package com.ralvofen.digifobprocompanion;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvofen.files.Downloads;
import com.ralvofen.stubs.DigiFobStandIn;
import com.ralvofen.stubs.KeyBluetoothDevice;
import com.ralvofen.stubs.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, the log across relaunches, and the menu */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyBluetoothDevice.class)
public class MainActivityTest {
	/**
	 * Each test gets its own folder for key files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Builds a key whose folder holds one driver card per name: holder JOHN, surname the name, and
	 * a card number ending in the count of names, so key("SMITH") gives DF00000012345601. With no
	 * names the folder stays empty.
	 */
	private DigiFobStandIn key(String... names) throws Exception {
		File files = folder.newFolder();
		for (String name : names) {
			Files.write(new File(files, name).toPath(), Downloads.driverCard("DF0000001234560" + names.length, "JOHN", name));
		}
		return new DigiFobStandIn(Launcher.SERIAL_NUMBER, files);
	}

	@Test
	public void launchStartsTheUploadServiceAndConnectsToThePairedKeyAndRefreshReconnects() throws Exception {
		Launcher host = new Launcher();
		Activity activity = host.start(key(), Collections.singletonMap("pref_use_local_storage", true));
		// Launch alone starts DigiCentralService, before the key exchange is run.
		assertEquals(DigiCentralService.class.getName(), shadowOf(application).peekNextStartedService().getComponent().getClassName());
		host.runUntilDone(false);
		// After the run, the key's serial number, firmware text and archive state are shown with a
		// green Bluetooth light; the empty key gives No new files.
		assertEquals(Launcher.SERIAL_NUMBER, host.shown("serial number"));
		assertEquals("2.07 S", host.shown("firmware"));
		assertEquals("No new files", host.shown("archive count"));
		assertEquals("status_background_green", host.shown("Bluetooth light"));

		// Refresh turns the light amber; the check reads the drawable resource the background was
		// created from.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.status_background_amber, shadowOf(activity.findViewById(R.id.imageBluetoothStatus).getBackground()).getCreatedFromResId());
		host.close();
	}

	@Test
	public void closesWithoutAnAdapter() {
		// With no adapter, the activity finishes during onCreate and explains why in a toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(application.getString(R.string.bluetooth_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closesWhenBluetoothIsRefused() {
		// The adapter is not enabled here, so setup leads to a request to enable Bluetooth.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Refusing that request finishes the activity with a toast.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(application.getString(R.string.bluetooth_not_enabled_closing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedScreenNoLongerHearsUploadStates() throws Exception {
		// A broadcast manager of this test's own: screens that other tests left open are not in it
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static singleton makes the next getInstance build a new manager.
		instance.set(null, null);
		// Create registers the screen's receiver, and destroy must remove it.
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		// sendBroadcast returns false when no receiver matched the action and category, which
		// shows that destroy unregistered the screen.
		assertFalse(LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("com.ralvofen.digidownload.BROADCAST").addCategory(Intent.CATEGORY_DEFAULT)));
	}

	@Test
	public void keepsTheLogAcrossARelaunchUntilANewBatchAfterCompletion() throws Exception {
		Launcher first = new Launcher();
		Activity activity = first.start(key("SMITH"), Collections.singletonMap("pref_use_local_storage", true));
		first.runUntilDone(false);
		// One run of a key with a single file leaves two log rows.
		int logged = ((ViewGroup) activity.findViewById(R.id.log)).getChildCount();
		assertEquals(2, logged);
		first.close();

		// A relaunch with create only and no new run shows the same rows, restored from the saved
		// log.
		ActivityController<MainActivity> relaunch = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(logged, ((ViewGroup) relaunch.get().findViewById(R.id.log)).getChildCount());
		relaunch.destroy();

		Launcher second = new Launcher();
		activity = second.start(key("JONES"), Collections.singletonMap("pref_use_local_storage", true));
		second.runUntilDone(false);
		ViewGroup log = activity.findViewById(R.id.log);
		// A new run after the finished one starts the log over: still two rows, the first now
		// naming JONES, rather than four.
		assertEquals(2, log.getChildCount());
		assertTrue(((TextView) log.getChildAt(0).findViewById(R.id.logItemText)).getText().toString().contains("JONES"));
	}

	@Test
	public void menuOpensEachScreenAndComingBackStartsTheUploadService() {
		// Enabling the adapter first keeps setup from asking to enable Bluetooth.
		BluetoothAdapter.getDefaultAdapter().enable();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the services started during launch, so the checks below see only those started on
		// return.
		shadowOf(application).clearStartedServices();

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// An OK result from the settings screen starts the upload service again.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(DigiCentralService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_bluetooth);
		Intent bluetooth = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothSettingsActivity.class.getName(), bluetooth.getComponent().getClassName());
		// A cancelled result from the Bluetooth screen does the same, so the result code makes no
		// difference.
		shadowOf(activity).receiveResult(bluetooth, Activity.RESULT_CANCELED, null);
		assertEquals(DigiCentralService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
	}
}
