/*
 * Drives the main status screen: a Handler receives messages from BluetoothService and turns them
 * into status colours, processing-stage text, a download progress bar, dialogs, toasts and a
 * running log of entries, while a local broadcast receiver turns DigiCentralService status codes
 * into a single replaceable notification. The log list and the isComplete flag are shared state:
 * every new log entry is appended to the list and drawn as a view, and both are written to a cache
 * file on completion and on destroy, then read back in onCreate, where the saved entries are
 * redrawn. onCreate creates notification channels, starts DigiCentralService and registers the
 * receivers; onStart asks for Bluetooth to be enabled or starts BluetoothService and connects to
 * the paired device from preferences; onStop and onDestroy stop and then destroy that service.
 */
package com.ralvofen.digifobprocompanion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvofen.devices.DeviceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A digifobpro companion screen that provides status for the main digifobpro interface
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "digifobpro";

    private static final boolean D = false;
    private static final boolean I = false;
    private static final boolean E = true;

    /**
     * Request codes for startActivityForResult and the permission request; onActivityResult and
     * onRequestPermissionsResult switch on them to decide what to restart or forward.
     */
    private static final int REQUEST_BLUETOOTH_PREFERENCES = 1;
    private static final int REQUEST_SETTINGS_PREFERENCES = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    public static final int REQUEST_WRITE_PERMISSION = 4;
    public static final int REQUEST_SEND_EMAIL = 5;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_BLUETOOTH_STATE_CHANGE = 1;
    public static final int MESSAGE_COMMS_STATE_CHANGE = 2;
    public static final int MESSAGE_DEVICE_DETAILS = 3;
    public static final int MESSAGE_UNARCHIVED_FILES = 4;
    public static final int MESSAGE_START_DOWNLOAD = 5;
    public static final int MESSAGE_DOWNLOAD_PROGRESS = 6;
    public static final int MESSAGE_COMPLETED_DOWNLOAD = 7;
    public static final int MESSAGE_REQUEST_WRITE_PERMISSION = 8;
    public static final int MESSAGE_LOCAL_STORAGE = 9;
    public static final int MESSAGE_SEND_DIGICENTRAL = 10;
    public static final int MESSAGE_OUTBOX = 11;
    public static final int MESSAGE_SEND_EMAIL = 12;

    // Message types sent between Handlers
    public static final int MESSAGE_DEVICE_NAME = 17;
    /**
     * Values 15 to 19 do not overlap 1 to 12, so both sets can share the one switch in handler,
     * where of this set only MESSAGE_ALERT and MESSAGE_TOAST have a case.
     */
    public static final int MESSAGE_WRITE = 16;
    public static final int MESSAGE_READ = 15;
    public static final int MESSAGE_ALERT = 18;
    public static final int MESSAGE_TOAST = 19;

    // Key names received from the BluetoothService Handler
    public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";

    // Bluetooth service objects
    private BluetoothService bluetoothService;

    /**
     * Entries shown in the on-screen log, in display order; restored from the cache file in
     * onCreate, saved together with isComplete, and replaced by a new list when resetLog clears
     * the screen.
     */
    private ArrayList<LogItem> log;
    /**
     * True once a run reaches STATE_COMPLETE; the next MESSAGE_UNARCHIVED_FILES with a positive
     * count then clears the old log, and any MESSAGE_UNARCHIVED_FILES sets it back to false. It is
     * persisted, so a recreated activity keeps this behaviour.
     */
    private boolean isComplete;

	// Notifications
	public final static int NOTIFY_UPLOAD = 0;
	public final static int NOTIFY_SEND_DIGICENTRAL = 1;
	public final static int NOTIFY_DOWNLOAD_COMPLETE = 2;
	public final static String CHANNEL_ID_DIGICENTRAL = "DIGICENTRAL";
	public final static String CHANNEL_ID_DIGICENTRAL_PROGRESS = "DIGICENTRAL PROGRESS";
	/**
	 * Text of the last notification posted by showNotification, compared against the next text so
	 * that posting the same text again updates the notification without playing the sound.
	 */
	private String contentText = "";

	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;

	/**
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is built during activity construction on the main thread and uses that
            // thread's looper, so every case may touch views directly; msg.what selects the case,
            // and arg1, arg2, obj or the data bundle carry the payload as each case reads it.
            switch (msg.what) {
                // Colours the Bluetooth status icon: red while disconnecting, plain when idle,
                // amber while connecting, green when connected; any other state leaves it
                // unchanged.
                case MESSAGE_BLUETOOTH_STATE_CHANGE:
                    ImageView bluetoothStatus = findViewById(R.id.imageBluetoothStatus);
                    // arg1 holds the Bluetooth connection state
                    switch (msg.arg1) {
                        case BluetoothService.STATE_DISCONNECTING:
                            bluetoothStatus.setBackgroundResource(R.drawable.status_background_red);
                            break;
                        case BluetoothService.STATE_NONE:
                            bluetoothStatus.setBackgroundResource(R.drawable.status_background);
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            bluetoothStatus.setBackgroundResource(R.drawable.status_background_amber);
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            bluetoothStatus.setBackgroundResource(R.drawable.status_background_green);
                            break;
                    }
                    break;
                case MESSAGE_COMMS_STATE_CHANGE:
                    ImageView commsStatus = findViewById(R.id.imageCommsStatus);

					// arg1 holds the communication stage
					switch (msg.arg1) {
						// The preparation stage also shows the spinner, which resetDisplay and
						// showDownloadComplete hide again.
						case BluetoothService.STATE_PREPARE:
                            commsStatus.setBackgroundResource(R.drawable.status_background_amber);
                            findViewById(R.id.progressSpin).setVisibility(View.VISIBLE);
                            break;
						// These intermediate stages all show amber, and arg1 is passed on as an
						// index into the processing_stage_text array.
						case BluetoothService.STATE_DEVICE_CHECK:
						case BluetoothService.STATE_NEW_FILES:
						case BluetoothService.STATE_ARCHIVE:
						case BluetoothService.STATE_SEND:
						case BluetoothService.STATE_SEND_EMAIL:
							commsStatus.setBackgroundResource(R.drawable.status_background_amber);
                            showProcessingStage(msg.arg1);
							break;
						// Failure and missing settings both hide the spinner before showing a
						// dialog; the missing-settings dialog's OK button opens SettingsActivity,
						// whose return starts DigiCentralService again through onActivityResult.
						case BluetoothService.STATE_DEVICE_FAIL:
							commsStatus.setBackgroundResource(R.drawable.status_background_red);
                            resetDisplay();
                            showDeviceFail();
							break;
						case BluetoothService.STATE_NO_SETTINGS:
							commsStatus.setBackgroundResource(R.drawable.status_background_red);
                            resetDisplay();
                            showNoSettings();
							break;
						// The flag is set and saved before the screen updates, so the cached state
						// marks the run as finished even if the activity is destroyed straight
						// after; the spinner is then hidden.
						case BluetoothService.STATE_COMPLETE:
							isComplete = true;
                            serializePersistentData();
							showProcessingStage(msg.arg1);
                            commsStatus.setBackgroundResource(R.drawable.status_background_green);
							showDownloadComplete();
							break;
                        // Waiting and ready both return the icon to the neutral background and
                        // hide the spinner.
                        case BluetoothService.STATE_WAITING:
                        case BluetoothService.STATE_READY:
                            commsStatus.setBackgroundResource(R.drawable.status_background);
                            resetDisplay();
                            break;
					}

                    break;
                case MESSAGE_DEVICE_DETAILS:
                    showDeviceDetails(msg.getData());
                    break;
                case MESSAGE_UNARCHIVED_FILES:
                    // Clears the previous run's log only when new files are waiting and the last
                    // run completed: a completed run followed by 3 unarchived files clears the
                    // log, but a count of 0 keeps it on screen.
                    if (msg.arg1 > 0 && isComplete) {
                        resetLog();
                    }
                    showUnarchiveFiles(msg.arg1);
					isComplete = false;
                    break;
                case MESSAGE_START_DOWNLOAD:
                    // arg1 carries the DeviceFile type constant and obj the card or file name
                    // shown beside it.
                    showStartDownload(msg.arg1, (String) msg.obj);
                    break;
                case MESSAGE_DOWNLOAD_PROGRESS:
                    // arg1 is the current packet and arg2 the total; showDownloadProgress turns
                    // them into a percentage.
                    showDownloadProgress(msg.arg1, msg.arg2);
                    break;
				case MESSAGE_COMPLETED_DOWNLOAD:
					addLogItem(R.drawable.ic_menu_archive, getString(R.string.info_completed_download), (String) msg.obj);
                    break;
				// The answer arrives in onRequestPermissionsResult, which hands it back to
				// BluetoothService.
				case MESSAGE_REQUEST_WRITE_PERMISSION:
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_PERMISSION);
                    break;
                case MESSAGE_LOCAL_STORAGE:
                    // The bundle carries the saved file's Uri and name under the keys "Uri" and
                    // "Filename"; passing the Uri makes the log entry a clickable link.
                    Bundle data = msg.getData();
                    Uri uri = data.getParcelable("Uri");
                    String filename = data.getString("Filename");
					addLogItem(R.drawable.ic_menu_save, getString(R.string.info_local_storage, "/sdcard/tacho"), filename, uri);
                    break;
				case MESSAGE_SEND_DIGICENTRAL:
					addLogItem(R.drawable.ic_menu_upload, getString(R.string.info_send_digicentral), (String) msg.obj);
                    break;
				case MESSAGE_OUTBOX:
					addLogItem(R.drawable.ic_menu_attachment, getString(R.string.info_outbox), (String) msg.obj);
                    break;
				case MESSAGE_SEND_EMAIL:
					// obj holds the recipient and arg1 is formatted into the message; an empty or
					// null recipient selects the generic sent text instead.
					String email = (String) msg.obj;
					if (TextUtils.isEmpty(email)) {
						addLogItem(R.drawable.ic_menu_email, getString(R.string.info_email_sent, msg.arg1));
					} else {
						addLogItem(R.drawable.ic_menu_email, getString(R.string.info_send_email_recipient, email, msg.arg1));
					}
                    break;
                case MESSAGE_ALERT:
                    // The text comes from obj when set; otherwise arg1 is treated as a string
                    // resource id.
                    String message = msg.obj == null ? getString(msg.arg1) : (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.app_name)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    builder.create().show();
                    break;
                case MESSAGE_TOAST:
                    // Any positive arg2 selects a long toast; as with alerts, a null obj means
                    // arg1 is a string resource id.
                    int duration = msg.arg2 > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    if (msg.obj == null) {
                        Toast.makeText(getApplicationContext(), msg.arg1, duration).show();
                    } else {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, duration).show();
                    }
                    break;
            }
        }
    };

	/**
	 * Broadcast receiver which handles status and error messages sent as local broadcasts
	 */
	private final BroadcastReceiver digiCentralBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The status extra defaults to 0 when the broadcast carries none, and a status with no
			// case posts nothing.
			int status = intent.getIntExtra("com.ralvofen.digidownload.STATUS", 0);
			switch (status) {
				case DigiCentralService.STATE_NONE:
					cancelNotification(context);
					break;
				case DigiCentralService.STATE_NO_INTERNET:
					showNotification(context, context.getString(R.string.notify_error_digiCentral_no_internet));
					break;
				case DigiCentralService.STATE_NOT_PAIRED:
					showNotification(context, context.getString(R.string.notify_error_digiCentral_not_paired));
					break;
				case DigiCentralService.STATE_SETTINGS_MISSING:
					showNotification(context, context.getString(R.string.notify_error_digiCentral_settings_missing));
					break;
				case DigiCentralService.STATE_EXCEPTION:
					// STATE_EXCEPTION expects an exception bundle whose KEY_EXCEPTION list has at least
					// one entry. Only the first entry is shown.
					Bundle bundle = intent.getBundleExtra("com.ralvofen.digidownload.EXCEPTION");
					ArrayList<String> list = bundle.getStringArrayList("KEY_EXCEPTION");
					showNotification(context, list.get(0));
					break;
			}
		}

		// Every call posts under the same id, NOTIFY_SEND_DIGICENTRAL, so a newer status replaces
		// the previous one instead of stacking; tapping it opens MainActivity and removes the
		// notification.
		private void showNotification(Context context, String text) {
			Intent notifyIntent = new Intent(context, MainActivity.class);
			PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
			String title = context.getString(R.string.app_name);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DIGICENTRAL)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(notifyPendingIntent)
					.setAutoCancel(true);
			// Sound plays only when the text differs from the last one posted, so a repeated error
			// updates silently; contentText is updated only after posting.
			if (!contentText.equals(text)) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFY_SEND_DIGICENTRAL, builder.build());
			contentText = text;
		}

		// Removes the status notification when the broadcast reports STATE_NONE.
		private void cancelNotification(Context context) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFY_SEND_DIGICENTRAL);
		}

	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Channels are created before anything can post to them, including the receiver registered
		// below.
		createNotificationChannels();

        setContentView(R.layout.activity_main);
		// Keeps the screen on for as long as this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get local Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

		// Must run before the loop below, which redraws every saved entry; it always leaves log
		// non-null, falling back to an empty list.
		deserializePersistentData();

		// Uses displayLogItem rather than addLogItem, so restored entries are not appended to log
		// a second time.
		for (LogItem item : log) {
			displayLogItem(item.getImage(), item.getText(), item.getFilename(), item.getUri());
		}

		// Register for broadcast intents
		IntentFilter filter = new IntentFilter("com.ralvofen.digidownload.BROADCAST");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered with LocalBroadcastManager, so only broadcasts sent through that manager
		// within this process reach digiCentralBroadcastReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(digiCentralBroadcastReceiver, filter);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
		// Registered on the activity context for the system connectivity-change action, and
		// unregistered in onDestroy.
		registerReceiver(connectivityBroadcastReceiver, intentFilter);

		// A saved state means the activity is being recreated, for example after rotation, so the
		// service is only started on a fresh launch.
		if (savedInstanceState == null) {
			startDigiCentralService();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If Bluetooth is not on, request that it be enabled.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // The result comes back through onActivityResult with REQUEST_ENABLE_BT: refusal
            // closes the activity, and success starts the service there.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            startBluetoothService();
        }
    }

    @Override
    protected void onStop() {
		// Stopping here and starting again in onStart keeps the Bluetooth link running only while
		// the activity is started; the service object is kept and reused.
		if (bluetoothService != null) {
			bluetoothService.stop();
		}

		super.onStop();
	}

    @Override
    protected void onDestroy() {
        // Saves the log before the service is torn down, so the next onCreate can redraw it.
        serializePersistentData();
		if (bluetoothService != null) {
            bluetoothService.destroy();
        }

		LocalBroadcastManager.getInstance(this).unregisterReceiver(digiCentralBroadcastReceiver);
		// The receiver is not registered when onCreate finished early
		if (connectivityBroadcastReceiver != null) {
			unregisterReceiver(connectivityBroadcastReceiver);
		}

		super.onDestroy();
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from either settings screen starts DigiCentralService again, whatever the
            // result code.
            case REQUEST_BLUETOOTH_PREFERENCES:
            case REQUEST_SETTINGS_PREFERENCES:
                startDigiCentralService();
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    startBluetoothService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bluetooth_not_enabled_closing, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh stops the current link and runs the same start-and-connect sequence as
                // onStart.
                bluetoothService.stop();
                startBluetoothService();
                return true;
            case R.id.action_bluetooth:
                Intent intentBluetooth = new Intent(MainActivity.this.getApplicationContext(), BluetoothSettingsActivity.class);
                startActivityForResult(intentBluetooth, REQUEST_BLUETOOTH_PREFERENCES);
                return true;
            case R.id.action_settings:
                Intent intentPreferences = new Intent(MainActivity.this.getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intentPreferences, REQUEST_SETTINGS_PREFERENCES);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty result array, as when the request is interrupted, is passed on as a denial.
            if (grantResults.length > 0) {
                bluetoothService.permissionRequestResult(requestCode, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } else {
                bluetoothService.permissionRequestResult(requestCode, false);
            }
        }
    }

    /**
     * Set up the UI and Bluetooth service and start listening
     */
    private void startBluetoothService() {
        // Initialize the BluetoothService to perform bluetooth connections
        if (bluetoothService == null) {
            // Created once and reused across onStart calls, so stop and start act on the same
            // instance and report to the same handler.
            bluetoothService = new BluetoothService(this, handler);
        }

        // start runs on every call; a connection is then tried only if a paired device was saved,
        // with the preference split on commas and its first and second fields passed to connect.
        bluetoothService.start();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String pairedDevice = sharedPreferences.getString("pref_paired_device", null);
        if (pairedDevice != null) {
            bluetoothService.connect(pairedDevice.split(",")[0], pairedDevice.split(",")[1]);
        }
    }

	private void startDigiCentralService() {
		// Calling startService while the service is already running delivers another start intent
		// to it rather than creating a second instance.
		Intent intent = new Intent(this, DigiCentralService.class);
		startService(intent);
	}

	private void showDeviceDetails(Bundle bundle) {
        // A missing key yields null, which leaves the text view empty.
        String serialNumber = bundle.getString("SerialNumber");
        String firmwareVersion = bundle.getString("FirmwareVersion");
        displayText(R.id.textSerialNumber, serialNumber);
        displayText(R.id.textFirmwareVersion, firmwareVersion);
    }

	private void showUnarchiveFiles(int unarchivedCount) {
        // Picks a separate string for none and for exactly one, and a formatted count otherwise,
        // so 5 gives the count string filled with 5.
        if (unarchivedCount == 0) {
			displayText(R.id.textArchiveCount, getString(R.string.info_archive_none));
        } else if (unarchivedCount == 1) {
			displayText(R.id.textArchiveCount, getString(R.string.info_archive_one));
        } else {
			displayText(R.id.textArchiveCount, getString(R.string.info_archive_count, unarchivedCount));
        }
    }

	private void showStartDownload(int cardType, String cardNumber) {
		// An unrecognised type leaves the previous type text in place; the name is always shown,
		// and the progress bar restarts at 0.
		switch (cardType) {
			case DeviceFile.FILE_TYPE_DRIVER_CARD:
				displayText(R.id.textArchiveType, getString(R.string.info_archive_drivercard));
				break;
			case DeviceFile.FILE_TYPE_WORKSHOP_CARD:
				displayText(R.id.textArchiveType, getString(R.string.info_archive_workshopcard));
				break;
			case DeviceFile.FILE_TYPE_VEHICLE_UNIT:
				displayText(R.id.textArchiveType, getString(R.string.info_archive_vehicleunit));
				break;
			case DeviceFile.FILE_TYPE_CUSTOM:
				displayText(R.id.textArchiveType, getString(R.string.info_archive_file));
				break;
		}
		displayText(R.id.textArchiveName, cardNumber);
		ProgressBar progressBar = findViewById(R.id.progressBar);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showDownloadProgress(int packetNumber, int totalPackets) {
		ProgressBar progressBar = findViewById(R.id.progressBar);
        // Packet 0 resets the bar; later packets can only move it forward. For example, packet 37
        // of 50 gives 37 * 100 / 50 = 74, and a later lower value such as 70 is ignored;
        // setProgress runs only when the value changes.
        if (packetNumber == 0) {
			progressBar.setProgress(0);
        } else {
            int progress = progressBar.getProgress();
            progress = Math.max(progress, (int) ((double) packetNumber * 100 / totalPackets));
            if (progress != progressBar.getProgress()) {
				progressBar.setProgress(progress);
            }
        }
	}

	private void showProcessingStage(int stage) {
		// The stage value is used directly as an array index; a stage past the end of the array
		// shows empty text instead.
		String[] stages = getResources().getStringArray(R.array.processing_stage_text);
		displayText(R.id.textArchiveType, (stage < stages.length ? stages[stage] : ""));
		displayText(R.id.textArchiveName, "");
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	}

	private void showDownloadComplete() {
        // Cancel spinner
        findViewById(R.id.progressSpin).setVisibility(View.GONE);
    }

	private void showDeviceFail() {
		// Shown for STATE_DEVICE_FAIL; the OK button only dismisses the dialog.
		String message = getString(R.string.errUnrecognisedDevice);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.create().show();
	}

	private void showNoSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(R.string.errNoSettings)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Opened with REQUEST_SETTINGS_PREFERENCES, so on return onActivityResult
						// starts DigiCentralService again.
						Intent intent = new Intent(MainActivity.this.getApplicationContext(), SettingsActivity.class);
						startActivityForResult(intent, REQUEST_SETTINGS_PREFERENCES);
					}
				});
		builder.create().show();
	}

	private void resetDisplay() {
        // Cancel spinner
        findViewById(R.id.progressSpin).setVisibility(View.GONE);
    }

	private void resetLog() {
        // A new list replaces the old one, and the views are removed to match, so the screen and
        // log stay in step.
        log = new ArrayList<>();
        ((ViewGroup) findViewById(R.id.log)).removeAllViews();
    }

	private void displayText(int id, String text) {
        TextView textView = findViewById(id);
        // A view id not found in the current layout is ignored rather than throwing.
        if (textView != null) {
            textView.setText(text);
        }
    }

	/**
	 * Shorthand for an entry with neither a filename nor a link.
	 */
	private void addLogItem(int drawable, String message) {
		addLogItem(drawable, message, null, null);
	}

	private void addLogItem(int drawable, String message, String filename) {
		addLogItem(drawable, message, filename, null);
	}

	/**
	 * Every new entry goes both into log, which is persisted, and onto the screen; restoring in
	 * onCreate uses displayLogItem alone.
	 */
	private void addLogItem(int drawable, String message, String filename, Uri uri) {
		log.add(new LogItem(drawable, message, filename, uri));
		displayLogItem(drawable, message, filename, uri);
    }

	private void displayLogItem(int drawable, String message, String filename, final Uri uri) {
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflate the layout according to the view type
		View view = inflater.inflate((uri == null ? R.layout.log_item : R.layout.log_item_link), null);

		ImageView logItemImage = view.findViewById(R.id.logItemImage);
        // A drawable id that cannot be resolved leaves the image blank rather than failing the
        // whole entry; saved entries keep raw resource ids.
        try {
            logItemImage.setImageResource(drawable);
        } catch (Resources.NotFoundException e) {
			// Ignore the setImageResource error and leave a blank image
        }

        TextView logItemText = view.findViewById(R.id.logItemText);
        TextView logItemLinkText = view.findViewById(R.id.logItemLinkText);
		if (uri == null) {
			logItemText.setText(message + (filename == null ? "" : " " + filename));
        } else {
            logItemText.setText(message);
			// Underlined through HTML so the filename reads as a link.
			logItemLinkText.setText(Html.fromHtml("<u>" + filename + "</u>"));
        }

        // The image, message and link text share one listener that opens the viewer app with the
        // entry's Uri and read permission; if that app is not installed, getLaunchIntentForPackage
        // returns null and the tap does nothing.
        if (uri != null) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					Intent digiViewer = getPackageManager().getLaunchIntentForPackage("com.ralvofen.viewer");
					if (digiViewer != null) {
						digiViewer.setData(uri);
						digiViewer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(digiViewer);
					}
                }
            };
			logItemImage.setOnClickListener(onClickListener);
            logItemText.setOnClickListener(onClickListener);
            logItemLinkText.setOnClickListener(onClickListener);
        }

		((ViewGroup) findViewById(R.id.log)).addView(view);
	}

	private void serializePersistentData() {
		// Lives in the cache directory, which the system may clear, leaving the next start with an
		// empty log; the boolean is written first and then the list, the same order
		// deserializePersistentData reads them.
		File file = new File(getCacheDir(), "persistentData.bin");
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeBoolean(isComplete);
			// writeObject needs LogItem to be Serializable; any failure is an IOException, which
			// is logged and otherwise ignored.
			oos.writeObject(log);
		} catch (IOException e) {
			if (E) Log.e(TAG, "Unable to serialise Persistent Data", e);
		} finally {
			if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {

                }
            }
		}
	}

	@SuppressWarnings("unchecked")
	private void deserializePersistentData() {
		File file = new File(getCacheDir(), "persistentData.bin");
		ObjectInputStream ois = null;
		try {
			// On first run the file is missing, and the resulting IOException selects the empty
			// defaults below, as does a file that can no longer be read back into these classes.
			ois = new ObjectInputStream(new FileInputStream(file));
			isComplete = ois.readBoolean();
			log = (ArrayList<LogItem>) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			if (E) Log.e(TAG, "Unable to deserialise Persistent Data", e);
			isComplete = false;
			log = new ArrayList<>();
		} finally {
			if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {

                }
            }
		}
	}

	/**
	 * Two channels are created: one at default importance, used by the receiver's status
	 * notifications, and a second, named for progress, at low importance, which the system shows
	 * without sound.
	 */
	private void createNotificationChannels() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_DIGICENTRAL, getString(R.string.channel_name_digiCentral), NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			channel = new NotificationChannel(CHANNEL_ID_DIGICENTRAL_PROGRESS, getString(R.string.channel_name_digiCentral_Progress), NotificationManager.IMPORTANCE_LOW);
			notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
