/*
 * The start: runs the app under Robolectric, its host here, doing the host's part only. Bluetooth
 * comes up off with the stand-in key (DigiFobStandIn, serving the files of the folder given)
 * bonded as DFP_<serial>; external storage is mounted and a Wi-Fi network connected; the settings
 * given as key=value are stored as the Settings and Bluetooth screens store them; MainActivity is
 * launched as the launcher icon does. The app's requests are answered as a user would (Bluetooth
 * enabled, storage permission granted), the services it starts are run as Android runs them, and
 * the main looper kept going. It prints what the main screen shows as it changes, alerts, toasts,
 * notifications and the intents the app starts for other apps, and ends when the comms process
 * completes (and the uploads it queued are done) or stops on an error.
 *
 *   Launcher <folder of downloads> [--upload-server <folder>] [key=value ...]
 *
 * --upload-server starts UploadServerStandIn on loopback, storing into that folder, and points the
 * app's host name and port settings at it.
 */
package com.ralvofen.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralvofen.digifobprocompanion.DigiCentralService;
import com.ralvofen.digifobprocompanion.MainActivity;
import com.ralvofen.digifobprocompanion.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyBluetoothDevice.class)
public class Launcher {
	public static final String SERIAL_NUMBER = "20012345";
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final long TIME_LIMIT = 120000;

	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Map<String, String> shown = new HashMap<>();
	private Application application;
	private ActivityController<MainActivity> screen;
	private Activity activity;
	private ServiceController<DigiCentralService> service;
	private int serviceStarts;

	@Test
	public void run() throws Exception {
		List<String> args = Arrays.asList(System.getProperty("launcher.args", "").split("\n"));
		Map<String, Object> settings = new HashMap<>();
		UploadServerStandIn server = null;
		File uploads = null;
		for (int i = 1; i < args.size(); i++) {
			String arg = args.get(i);
			if (arg.equals("--upload-server")) {
				uploads = new File(args.get(++i));
				server = new UploadServerStandIn(0, uploads, SERIAL_NUMBER);
				settings.put("pref_digiCentral_hostname", "127.0.0.1");
				settings.put("pref_digiCentral_portNumber", String.valueOf(server.getPort()));
			} else if (arg.contains("=")) {
				String value = arg.substring(arg.indexOf('=') + 1);
				settings.put(arg.substring(0, arg.indexOf('=')), value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
			}
		}
		start(new DigiFobStandIn(SERIAL_NUMBER, new File(args.get(0))), settings);
		runUntilDone(server != null);
		listFiles("local storage", new File(Environment.getExternalStorageDirectory(), "tacho"));
		if (server != null) {
			listFiles("upload server stored", uploads);
			server.close();
		}
		close();
	}

	/**
	 * Pairs the key, stores the settings as the Bluetooth and Settings screens store them
	 * (Boolean or String values), prepares the device and launches MainActivity.
	 */
	public Activity start(DigiFobStandIn key, Map<String, Object> settings) throws ReflectiveOperationException {
		application = RuntimeEnvironment.getApplication();
		// Each start is a new device: FileProvider's static roots from an earlier start in this
		// JVM name another device's folders
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		DigiFobStandIn.paired = key;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
		editor.putString("pref_paired_device", ADDRESS + ",DFP_" + key.getSerialNumber());
		for (Map.Entry<String, Object> setting : settings.entrySet()) {
			if (setting.getValue() instanceof Boolean) {
				editor.putBoolean(setting.getKey(), (Boolean) setting.getValue());
			} else {
				editor.putString(setting.getKey(), (String) setting.getValue());
			}
		}
		editor.commit();
		prepareDevice(key.getSerialNumber());
		screen = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
		activity = screen.get();
		return activity;
	}

	/** Leaves and closes the main screen, as pressing Back does */
	public void close() {
		screen.pause().stop().destroy();
	}

	/**
	 * Runs until the comms process completes (and, if asked, the uploads it queued are done) or
	 * an alert shows, or the time limit passes.
	 */
	public void runUntilDone(boolean waitForUploads) throws InterruptedException, ReflectiveOperationException {
		long end = System.currentTimeMillis() + TIME_LIMIT;
		boolean completed = false;
		while (System.currentTimeMillis() < end) {
			step();
			if (shown.containsKey("alert")) {
				break;
			}
			if (!completed && "status_background_green".equals(shown.get("comms light"))) {
				completed = true;
				say("comms process complete");
			}
			if (completed) {
				if (waitForUploads) {
					waitForUploadService();
				}
				break;
			}
		}
		step();
		if (System.currentTimeMillis() >= end) {
			say("time limit reached");
		}
	}

	public Activity activity() {
		return activity;
	}

	/** What was last printed for this part of the screen, or null */
	public String shown(String what) {
		return shown.get(what);
	}

	/** Bluetooth off with the key bonded, storage mounted, Wi-Fi connected */
	private static void prepareDevice(String serialNumber) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice key = adapter.getRemoteDevice(ADDRESS);
		shadowOf(key).setName("DFP_" + serialNumber);
		shadowOf(adapter).setBondedDevices(Collections.singleton(key));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Runs the main looper, answers the app's requests, runs its services, prints changes. */
	private void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity screen = shadowOf(activity);
		Intent started;
		while ((started = screen.getNextStartedActivity()) != null) {
			answer(started);
		}
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		if (request != null && !shown.containsKey("permission " + request.requestCode)) {
			shown.put("permission " + request.requestCode, "");
			say("asks for " + String.join(", ", request.requestedPermissions) + ": granted");
			shadowOf(application).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		while ((started = shadowOf(application).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(DigiCentralService.class, started).create();
			}
			say("upload service started");
			service.withIntent(started).startCommand(0, ++serviceStarts);
		}
		showScreen();
		Thread.sleep(50);
	}

	private void answer(Intent intent) {
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			say("asks to enable Bluetooth: yes");
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		} else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent email = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			show("chooser", "\"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + email.getAction()
					+ ", to " + Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL))
					+ ", subject \"" + email.getStringExtra(Intent.EXTRA_SUBJECT) + "\""
					+ ", attachments " + (Intent.ACTION_SEND_MULTIPLE.equals(email.getAction())
							? email.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : email.getParcelableExtra(Intent.EXTRA_STREAM)));
		} else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			say("starts " + intent);
		}
	}

	private void showScreen() {
		show("Bluetooth light", drawableName(R.id.imageBluetoothStatus));
		show("comms light", drawableName(R.id.imageCommsStatus));
		show("serial number", text(R.id.textSerialNumber));
		show("firmware", text(R.id.textFirmwareVersion));
		show("archive count", text(R.id.textArchiveCount));
		show("archive type", text(R.id.textArchiveType));
		show("archive name", text(R.id.textArchiveName));
		ProgressBar progress = activity.findViewById(R.id.progressBar);
		show("progress", progress.getVisibility() == View.VISIBLE ? progress.getProgress() + "%" : "hidden");
		show("spinner", activity.findViewById(R.id.progressSpin).getVisibility() == View.VISIBLE ? "on" : "off");
		ViewGroup log = activity.findViewById(R.id.log);
		int logged = shown.containsKey("log size") ? Integer.parseInt(shown.get("log size")) : 0;
		for (int i = logged; i < log.getChildCount(); i++) {
			TextView link = log.getChildAt(i).findViewById(R.id.logItemLinkText);
			show("log", ((TextView) log.getChildAt(i).findViewById(R.id.logItemText)).getText()
					+ (link == null ? "" : " [link " + link.getText() + "]"));
		}
		shown.put("log size", String.valueOf(log.getChildCount()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null) {
			show("alert", String.valueOf(shadowOf(alert).getMessage()));
		}
		if (ShadowToast.shownToastCount() > 0) {
			show("toast", ShadowToast.getTextOfLatestToast());
		}
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			show("notification " + notification.getChannelId(), notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private void show(String what, String value) {
		if (!value.equals(shown.get(what))) {
			shown.put(what, value);
			say(what + ": " + value);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String drawableName(int id) {
		int resource = shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
		return resource == 0 ? "" : application.getResources().getResourceEntryName(resource);
	}

	/**
	 * Waits until the upload service has handled every start it was given, then shows what it
	 * left before the main looper runs on: an upload error broadcast, and the completion notice
	 * that a later run with an empty queue clears
	 */
	private void waitForUploadService() throws ReflectiveOperationException {
		if (service != null) {
			Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
			serviceLooper.setAccessible(true);
			shadowOf((Looper) serviceLooper.get(service.get())).idle();
		}
		showScreen();
	}

	private static void listFiles(String what, File folder) {
		File[] files = folder.listFiles();
		say(what + " (" + folder + "):");
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				say("  " + file.getName() + " (" + file.length() + " bytes)");
			}
		}
	}

	private static void say(String line) {
		System.out.println("[app] " + line);
	}
}
