/*
 * Exercises the path from a key's files to the upload server and each check before it. Launcher
 * runs the app against DigiFobStandIn, which serves a temporary folder over a shadowed Bluetooth
 * socket, while UploadServerStandIn writes what it receives into a folder the tests compare with
 * the key's files. Other tests drive single pieces: Client against the server directly,
 * DigiCentralService run once so its notification text shows which check stopped it, and
 * MainActivity's reaction to a connectivity broadcast. Settings go in as preference values, the
 * network through the shadow ConnectivityManager.
 */
package com.ralvofen.digifobprocompanion;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralvofen.digicentral.Client;
import com.ralvofen.digicentral.DigiCentralException;
import com.ralvofen.files.Downloads;
import com.ralvofen.stubs.DigiFobStandIn;
import com.ralvofen.stubs.KeyBluetoothDevice;
import com.ralvofen.stubs.Launcher;
import com.ralvofen.stubs.UploadServerStandIn;
import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The upload job: queued downloads reach the server, and each check before it */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyBluetoothDevice.class)
public class UploadTest {
	/**
	 * Key folders and server storage are all created under this rule and removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application application = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
	/**
	 * Its shadow is what setNetwork uses to choose the active network.
	 */
	private final ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

	/**
	 * A key folder with one driver card and one vehicle unit download, so a full run queues two
	 * files.
	 */
	private File keyFiles() throws Exception {
		File files = folder.newFolder();
		Files.write(new File(files, "card.bin").toPath(), Downloads.driverCard("DF00000012345600", "JOHN", "SMITH"));
		Files.write(new File(files, "vehicle.bin").toPath(), Downloads.vehicleUnit("WDB9634031L123456", "B AB 1234", false));
		return files;
	}

	private Launcher downloadAndUpload(File keyFiles, UploadServerStandIn server) throws Exception {
		Map<String, Object> settings = new HashMap<>();
		settings.put("pref_send_digiCentral", true);
		settings.put("pref_digiCentral_hostname", "127.0.0.1");
		// The server was created with port 0 and takes a free port; getPort gives the one it took,
		// stored as a string like the other settings here.
		settings.put("pref_digiCentral_portNumber", String.valueOf(server.getPort()));
		Launcher host = new Launcher();
		host.start(new DigiFobStandIn(Launcher.SERIAL_NUMBER, keyFiles), settings);
		host.runUntilDone(true);
		return host;
	}

	/**
	 * Each file is read as ISO-8859-1, where every byte maps to exactly one char, so equal strings
	 * mean equal bytes; a set compares contents regardless of file names or order.
	 */
	private static Set<String> contents(File folder) throws Exception {
		Set<String> contents = new HashSet<>();
		for (File file : folder.listFiles()) {
			contents.add(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		}
		return contents;
	}

	@Test
	public void uploadsTheDownloadByteForByteAndEmptiesTheQueue() throws Exception {
		// A vehicle unit with a section the app does not read: 2.6 kB, written in three parts
		byte[] tail = new byte[2000];
		// Values i*7+0x76 wrapped to a byte change from byte to byte, so a part that is lost,
		// repeated or put out of order would change what the server stores.
		for (int i = 0; i < tail.length; i++) {
			tail[i] = (byte) (i * 7 + 0x76);
		}
		File keyFiles = folder.newFolder();
		Files.write(new File(keyFiles, "vehicle.bin").toPath(), ByteArray.concat(Downloads.vehicleUnit("WDB9634031L123456", "B AB 1234", false), tail));
		File stored = folder.newFolder();
		try (UploadServerStandIn server = new UploadServerStandIn(0, stored, Launcher.SERIAL_NUMBER)) {
			Launcher host = downloadAndUpload(keyFiles, server);
			assertEquals(contents(keyFiles), contents(stored));
			// After a successful upload, the upload queue in the app's files directory is empty.
			assertEquals(0, new File(application.getFilesDir(), "upload").list().length);
			assertEquals("Upload: " + application.getString(R.string.notify_send_digiCentral_complete), host.shown("notification DIGICENTRAL"));
		}
	}

	@Test
	public void showsThatAnUnknownKeyIsNotAuthorised() throws Exception {
		// The server knows only serial 20099999 and the key reports another, so the upload is
		// refused.
		try (UploadServerStandIn server = new UploadServerStandIn(0, folder.newFolder(), "20099999")) {
			Launcher host = downloadAndUpload(keyFiles(), server);
			assertEquals(application.getString(R.string.app_name) + ": " + application.getString(R.string.errDeviceNotAuthorised),
					host.shown("notification DIGICENTRAL"));
			// Refused files stay queued: both downloads from keyFiles are still in the upload
			// folder.
			assertEquals(2, new File(application.getFilesDir(), "upload").list().length);
		}
	}

	@Test
	public void clientAuthenticatesWhenTheServerTimesLowByteIsZeroAndFailsAFileItCannotRead() throws Exception {
		try (UploadServerStandIn server = new UploadServerStandIn(0, folder.newFolder(), Launcher.SERIAL_NUMBER)) {
			// 2025-03-10 08:29:52 UTC, a multiple of 256 seconds: a challenge key of 0
			server.setHelloTime(1741595392L);
			// The session runs in this order: connect, wait for the acknowledgement, then give the
			// serial before sending any file.
			Client client = new Client();
			client.connect(application, "127.0.0.1", server.getPort());
			client.askAcknowledge();
			client.setSerialNumber(Launcher.SERIAL_NUMBER);
			try {
				// gone.ddd is never created, so reading it fails, and the client must report that
				// as a DigiCentralException with the send-error text rather than as an upload.
				client.uploadFile(new UploadNotification(application), new File(folder.getRoot(), "gone.ddd"), new TimeReal(1741595400L));
				fail("An unreadable file counted as uploaded");
			} catch (DigiCentralException e) {
				assertEquals(application.getString(R.string.errDigiCentralSendError), e.getMessage());
			}
			// The server is closed by try-with-resources, so the client hangs up first.
			client.disconnect();
		}
	}

	/**
	 * A negative type means no active network at all; any other type becomes a connected active
	 * network of that type.
	 */
	private void setNetwork(int type) {
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private String uploadNotice() {
		// Runs one pass of the service synchronously, then idles the main looper so anything it
		// posted to the main thread has run before the notification is read.
		Robolectric.buildIntentService(DigiCentralService.class, new Intent()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Every run posts under the same id, so each call reads the notice left by the latest
		// pass.
		Notification notice = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.NOTIFY_SEND_DIGICENTRAL);
		return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void checksSettingsPairingAndNetworkBeforeUploading() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		// One queued driver card download gives each run a file to send, so it stops only at the
		// check the step leaves unmet.
		File queue = new File(application.getFilesDir(), "upload");
		queue.mkdirs();
		Files.write(new File(queue, "202503100830.ddd").toPath(), Downloads.driverCard("DF00000012345600", "JOHN", "SMITH"));

		// Each step supplies what the previous notice asked for, so the next notice reports the
		// next check in turn: settings, then pairing, then network.
		preferences.edit().putBoolean("pref_send_digiCentral", true).commit();
		assertEquals(application.getString(R.string.notify_error_digiCentral_settings_missing), uploadNotice());

		preferences.edit().putString("pref_digiCentral_hostname", "127.0.0.1").putString("pref_digiCentral_portNumber", "7780").commit();
		assertEquals(application.getString(R.string.notify_error_digiCentral_not_paired), uploadNotice());

		preferences.edit().putString("pref_paired_device", "00:11:22:33:44:55,DFP_20012345").commit();
		setNetwork(-1);
		assertEquals(application.getString(R.string.notify_error_digiCentral_no_internet), uploadNotice());

		// With Wi-Fi only set, a connected mobile network still counts as no internet.
		preferences.edit().putBoolean("pref_dc_use_wifi_only", true).commit();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(application.getString(R.string.notify_error_digiCentral_no_internet), uploadNotice());
	}

	@Test
	public void aConnectedNetworkStartsTheUploadService() {
		Robolectric.buildActivity(MainActivity.class).create();
		// Clearing the services started while the activity was created means the checks below see
		// only those started by the broadcasts.
		shadowOf(application).clearStartedServices();

		setNetwork(-1);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With no active network, the broadcast starts nothing.
		assertNull(shadowOf(application).getNextStartedService());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Once Wi-Fi is connected, the same broadcast starts DigiCentralService.
		assertEquals(DigiCentralService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
	}
}
