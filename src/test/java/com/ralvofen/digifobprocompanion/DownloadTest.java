/*
 * Drives the app's download through Launcher against a DigiFobStandIn built over a temporary
 * folder of files, with preference values given in a settings map. Each test then checks the
 * outcome: names and bytes in the external tacho folder, archive marks on the key, the log's link,
 * the e-mail chooser, or the alert shown on failure. Every key file gets the fixed DOWNLOADED
 * modification time, and the timestamps in the expected names, 2503100830 and 20250310_0830, are
 * that same moment.
 */
package com.ralvofen.digifobprocompanion;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvofen.files.Downloads;
import com.ralvofen.stubs.DigiFobStandIn;
import com.ralvofen.stubs.KeyBluetoothDevice;
import com.ralvofen.stubs.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download from the key and its delivery to local storage and e-mail, with its error paths */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyBluetoothDevice.class)
public class DownloadTest {
	// 2025-03-10 08:30 UTC
	private static final long DOWNLOADED = 1741595400000L;

	/**
	 * A fresh folder for each test, deleted afterwards; download creates the key's files folder
	 * inside it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application application = RuntimeEnvironment.getApplication();
	private final Launcher host = new Launcher();
	/**
	 * Preference values handed to Launcher.start, keyed by the SettingsActivity key strings; each
	 * test puts in only the keys it needs.
	 */
	private final Map<String, Object> settings = new HashMap<>();
	private File files;

	/**
	 * Writes one file into the key's folder, creating that folder on first use, and stamps it with
	 * DOWNLOADED so every file carries the same fixed time.
	 */
	private File download(String name, byte[] contents) throws Exception {
		if (files == null) {
			files = folder.newFolder();
		}
		File file = new File(files, name);
		Files.write(file.toPath(), contents);
		file.setLastModified(DOWNLOADED);
		return file;
	}

	/**
	 * Puts a driver card file and a vehicle unit file into the folder and returns a key over it;
	 * the serial number passed in decides whether the app accepts the key, as the refusal test
	 * shows.
	 */
	private DigiFobStandIn twoDownloads(String serialNumber) throws Exception {
		download("card.bin", Downloads.driverCard("DF00000012345600", "JOHN", "SMITH"));
		download("vehicle.bin", Downloads.vehicleUnit("WDB9634031L123456", "B AB 1234", false));
		return new DigiFobStandIn(serialNumber, files);
	}

	/**
	 * The message of the most recent alert dialog, as text.
	 */
	private String alert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void downloadsNamesStoresLocallyAndMarksArchived() throws Exception {
		DigiFobStandIn key = twoDownloads(Launcher.SERIAL_NUMBER);
		settings.put("pref_use_local_storage", true);
		settings.put("pref_naming_convention", "1");
		host.start(key, settings);
		host.runUntilDone(false);

		File tacho = new File(Environment.getExternalStorageDirectory(), "tacho");
		String[] stored = tacho.list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(stored);
		assertArrayEquals(new String[] { "D__B_AB_1234____2503100830.v1b", "D__DF0000001234562503100830.c1b" }, stored);
		assertArrayEquals(Files.readAllBytes(new File(files, "card.bin").toPath()),
				Files.readAllBytes(new File(tacho, "D__DF0000001234562503100830.c1b").toPath()));
		// Both files are marked archived on the key once stored.
		assertTrue(key.isArchived("card.bin") && key.isArchived("vehicle.bin"));
		// The drafts folder must exist and end the run empty; if it were missing, list would
		// return null and this line would throw.
		assertEquals(0, new File(application.getFilesDir(), "drafts").list().length);

		// The third row of the log is the card file's entry, and its link text is the stored file
		// name.
		TextView link = ((ViewGroup) host.activity().findViewById(R.id.log)).getChildAt(2).findViewById(R.id.logItemLinkText);
		assertEquals("D__DF0000001234562503100830.c1b", link.getText().toString());
		// The link opens the viewer where it is installed
		link.performClick();
		// Nothing is started while no launcher activity of the viewer package can be resolved.
		assertNull(shadowOf(host.activity()).getNextStartedActivity());
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.ralvofen.viewer";
		viewer.activityInfo.name = "com.ralvofen.viewer.ViewerActivity";
		// Registers a launcher activity for the viewer package so that the next click can find it.
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ralvofen.viewer"), viewer);
		link.performClick();
		Intent view = shadowOf(host.activity()).getNextStartedActivity();
		// The file is handed over as a content URI under the app's file provider, aimed at the
		// viewer package.
		assertEquals("content://com.ralvofen.digifobprocompanion.fileprovider/tacho/D__DF0000001234562503100830.c1b", view.getDataString());
		assertEquals("com.ralvofen.viewer", view.getComponent().getPackageName());
	}

	@Test
	public void keepsTheKeysNameForOtherFiles() throws Exception {
		download("notes.txt", "Notes kept on the key".getBytes());
		settings.put("pref_use_local_storage", true);
		host.start(new DigiFobStandIn(Launcher.SERIAL_NUMBER, files), settings);
		host.runUntilDone(false);
		// No naming convention is set here, and the plain text file is stored under the name it
		// has on the key.
		assertArrayEquals(new String[] { "notes.txt" }, new File(Environment.getExternalStorageDirectory(), "tacho").list());
	}

	@Test
	public void emailsTheFilesToTheRecipient() throws Exception {
		settings.put("pref_send_email", true);
		settings.put("pref_send_email_recipient", "office@example.com");
		host.start(twoDownloads(Launcher.SERIAL_NUMBER), settings);
		host.runUntilDone(false);

		String chooser = host.shown("chooser");
		// The chooser text must hold the multiple-send action and the recipient in brackets.
		assertTrue(chooser, chooser.contains(Intent.ACTION_SEND_MULTIPLE) && chooser.contains("[office@example.com]"));
		// Attachments come from an outbox folder and follow another naming pattern than local
		// storage; the spaces in the registration appear as %20 in the URI.
		assertTrue(chooser, chooser.contains("outbox/C_20250310_0830_J_SMITH_DF00000012345600.ddd")
				&& chooser.contains("outbox/M_20250310_0830_B%20AB%201234_WDB9634031L123456.ddd"));
		// The log shows one info line naming the recipient and the file count, here 2.
		assertEquals(application.getString(R.string.info_send_email_recipient, "office@example.com", 2), host.shown("log"));
	}

	@Test
	public void refusesADeviceThatIsNoDigiFobPro() throws Exception {
		settings.put("pref_use_local_storage", true);
		// A serial number other than Launcher.SERIAL_NUMBER is refused.
		host.start(twoDownloads("10012345"), settings);
		host.runUntilDone(false);
		assertEquals(application.getString(R.string.errUnrecognisedDevice), alert());
		// list returns null because the tacho folder was never created, so nothing was stored.
		assertNull(new File(Environment.getExternalStorageDirectory(), "tacho").list());
	}

	@Test
	public void asksForSettingsWhenNoDestinationIsChosen() throws Exception {
		// An empty settings map leaves both local storage and e-mail off.
		host.start(twoDownloads(Launcher.SERIAL_NUMBER), settings);
		host.runUntilDone(false);
		assertEquals(application.getString(R.string.errNoSettings), alert());
		// Confirming the alert leads to SettingsActivity once the main looper has run its queue.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(host.activity()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stopsOnAnErrorReplyFromTheKey() throws Exception {
		DigiFobStandIn key = twoDownloads(Launcher.SERIAL_NUMBER);
		// Gone from the key's storage after it was listed: the key answers its read with an error
		assertTrue(new File(files, "card.bin").delete());
		settings.put("pref_use_local_storage", true);
		host.start(key, settings);
		host.runUntilDone(false);
		// The key's error reply is shown as its two code bytes in spaced hex.
		assertEquals(application.getString(R.string.errCommandError, "00 02"), alert());
		// The file whose read failed stays unarchived on the key.
		assertFalse(key.isArchived("card.bin"));
	}
}
