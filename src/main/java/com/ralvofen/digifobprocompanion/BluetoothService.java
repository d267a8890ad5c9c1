package com.ralvofen.digifobprocompanion;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.ralvofen.devices.DeviceFile;
import com.ralvofen.devices.DeviceIdentity;
import com.ralvofen.devices.DeviceTypes;
import com.ralvofen.devices.DirectoryListItem;
import com.ralvofen.files.TachographFile;
import com.ralvofen.protocol.ConfigSections;
import com.ralvofen.protocol.Instruction;
import com.ralvofen.protocol.Instructions;
import com.ralvofen.protocol.Memory;
import com.ralvofen.protocol.Packet;
import com.ralvofen.protocol.RalvofenProtocol;
import com.ralvofen.system.ByteArray;
import com.ralvofen.system.FirmwareVersion;
import com.ralvofen.system.SyncBuffer;
import com.ralvofen.system.RalvofenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handle all the bluetooth functions
 */
public class BluetoothService
{	
	private static final String TAG 					= "Bluetooth Service";
    private static final boolean ENABLED				= true;		// Enable/Disable log
	private static final boolean INFO					= false;	
	private static final boolean DEBUG					= false;	
	private static final int DEFAULT_REQUEST_TIMEOUT	= 5000;
	
	// Main activity that requested the bluetooth service
    private final Activity context;
    // Handler used to send messages back to the UI activity context
    private final Handler handler;

    // SyncBuffer for transferring data from the Connected Thread to the Poll Thread
    private SyncBuffer buffer;
    // Thread responsible for checking the state of the connection
    private PollThread pollThread;
    // Thread responsible for connecting to another device
    private ConnectThread connectThread;
    // Thread responsible for handling the connection
    private ConnectedThread connectedThread;
    
    // Indicates the current bluetooth connection state
    private int bluetoothState;
    public static final int STATE_NONE					= 0;	// we're doing nothing
    public static final int STATE_CONNECTING			= 1;	// now initiating an outgoing connection
    public static final int STATE_CONNECTED				= 2;	// now connected to a remote device
    public static final int STATE_DISCONNECTING			= 3;	// now disconnecting from remote device
    
    // Indicates the current comms state
    private int commsState;			
    public static final int STATE_WAITING				= 0;	// doing nothing
    public static final int STATE_READY					= 1;	// Connected and ready to begin comms with the digiFob Pro
    public static final int STATE_DEVICE_CHECK			= 2;	// Checking we are connected to a digiFob Pro
    public static final int STATE_PREPARE				= 3;	// Preparing receiving files from the digiFob Pro
    public static final int STATE_NEW_FILES				= 4; 	// Checking for new files on the digiFob Pro
    public static final int STATE_WRITE_PERMISSION_DOWNLOAD = 5;
    public static final int STATE_ARCHIVE				= 6; 	// Downloading and archiving files from the digiFob Pro
    public static final int STATE_SEND					= 7; 	// Sending the archived files to their destinations
    public static final int STATE_SEND_EMAIL			= 8;// Emailing digiFob Pro files
    public static final int STATE_COMPLETE				= 9; 	// All process complete
    public static final int STATE_DEVICE_FAIL			= 11; 	// The device is not compatible with Tacho Companion
    public static final int STATE_NO_SETTINGS			= 12; 	// No destination for the files has been selected
    public static final int STATE_STOPPING				= 15;
    
    // Device name of last connected
    private String deviceName;
    // List of the directory files found during the NEW_FILES stage 
    private ArrayList<DirectoryListItem> unarchivedFiles;

    // The timeout for commands sent to the digiFob Pro 
    private int requestTimeout;
    
    // The minimum time between connection and disconnecting from a digiFob Pro device
    private Calendar readyToConnect = Calendar.getInstance();   
    
    // Has another activity been launched to request permissions
    private boolean permissionRequested;

    /**
     * Constructor. Prepares a new BluetoothSerial session.
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public BluetoothService(Activity context, Handler handler)
    {
    	// Defaults
        this.context			= context;
        this.handler			= handler;
        bluetoothState			= STATE_NONE;
        commsState				= STATE_WAITING;
        requestTimeout			= DEFAULT_REQUEST_TIMEOUT;
        
        // Delay the first connection to give time for it to be initialized properly
        readyToConnect.add(Calendar.MILLISECOND,2500);
    }
    
    /**
     * Set the current state of the bluetooth connection
     * @param state An integer (one of the STATE_ constants)
     */
    private synchronized void setBluetoothState(int state) 
    {
    	if (ENABLED)
    	{
    		if (INFO) Log.i(TAG, "setBluetoothState() " + state);
    		
    		this.bluetoothState = state;
	        notifyAll();
	
	        // Give the new state to the Handler so the UI Activity can update
	        handler.obtainMessage(MainActivity.MESSAGE_BLUETOOTH_STATE_CHANGE, state, -1).sendToTarget();
	        
	        // Automatically start the comms once we are connected
	        if(this.bluetoothState == STATE_CONNECTED)
	        {
	        	setCommsState(STATE_READY);
	        }
	        else
	        {
	        	setCommsState(STATE_WAITING);
	        }
    	}
    }

    /**
     * Return the current state of the comms process
     * @return An integer (one of the STATE_ variable constants)
     */
    private synchronized int getCommsState()
    {
    	return this.commsState;
    }
    
    /**
     * Set the current state of the comms process
     * @param state An integer (one of the STATE_ variable constants)
     */
    private synchronized void setCommsState(int state)
    {
    	if (ENABLED)
    	{
    		if (INFO) Log.i(TAG, "setCommsState() " + state);
    		if (this.commsState == STATE_WAITING && state != STATE_READY) return;
    		
    		this.commsState = state;
	        notifyAll();
	
	        // Give the new state to the Handler so the UI Activity can update
	        handler.obtainMessage(MainActivity.MESSAGE_COMMS_STATE_CHANGE, state, -1).sendToTarget();
    	}
    }
    
    /**
     * Starts the bluetooth service. Specifically start PollThread to run
     * the comms process.
     */
    public synchronized void start() 
    {
    	if (ENABLED)
    	{
    		if (INFO) Log.i(TAG, "start()");
    		
    		// Start the thread to check the comms state
	        pollThread = new PollThread();
	        pollThread.start();
    	}
    }

	/**
     * Start the ConnectThread to initiate a connection to a remote device.
     * @param address The hardware address of the BluetoothDevice to connect
     * @param deviceName The name of the device
     */
    public void connect(String address, String deviceName) 
    {
    	synchronized (this) 
    	{
    		// Disconnect from any existing comms process
        	commsState = STATE_STOPPING;
            setCommsState(STATE_STOPPING);
            
            // If we are stopping servicing then wait for it to stop
            synchronized (this) {
                while (commsState == STATE_STOPPING) {
                	try {
						wait();
					} catch (InterruptedException e) {
					}
                }
            }
    	
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   		 
            // Get the BluetoothDevice object
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            
    	    if (ENABLED)
	    	{
	            // Cancel any thread attempting to make a connection
	            if (bluetoothState == STATE_CONNECTING)
	            {
	                if (connectThread != null) 
	                {
	                	if (INFO) Log.i(TAG, "connectThread.cancel");
	                	connectThread.cancel(); 
	                	connectThread = null;
	                }
	            }
	    	
	            // Cancel any thread currently running a connection
	            if (connectedThread != null) 
	            {
	            	if (INFO) Log.i(TAG, "connectedThread.cancel");
	            	connectedThread.cancel(); 
	            	connectedThread = null;
	            }
	    	
	            // Wait for the connection state to be None
	            synchronized (this) {
	                while (bluetoothState != STATE_NONE) {
	                	try {
							wait();
						} catch (InterruptedException e) {
						}
	                }
	            }
	            
		        if (INFO) Log.i(TAG, "connectThread = new ConnectThread");
		        connectThread = new ConnectThread(device);
		        connectThread.start();
		        setBluetoothState(STATE_CONNECTING);
	    	}
    	}
    }
    
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {
    	if (ENABLED)
    	{
	    	if (INFO) Log.i(TAG, "connected");
	    	
	        // Cancel the thread that completed the connection
	        if (connectThread != null) 
	        {
	        	if (INFO) Log.i(TAG, "connectThread.cancel");
	        	connectThread.cancel();
	        	connectThread = null;
	        }
	
	        // Cancel any thread currently running a connection
	        if (connectedThread != null) 
	        {
	        	if (INFO) Log.i(TAG, "connectedThread.cancel");
	        	connectedThread.cancel();
	        	connectedThread = null;
	        }
	
	        // Start the thread to manage the connection and perform transmissions
	        if (INFO) Log.i(TAG, "connectedThread = new ConnectedThread");
	        connectedThread = new ConnectedThread(socket);
	        connectedThread.start();
	
	        // Remember the connected device name.
	        deviceName = device.getName();
	        
	        // Send the name of the connected device back to the main activity
	        Message msg = handler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
	        Bundle bundle = new Bundle();
	        bundle.putString("device_name", deviceName);
	        msg.setData(bundle);
	        handler.sendMessage(msg);
	
	        setBluetoothState(STATE_CONNECTED);
    	}
    }
    
    /**
     * Stop all threads
     */
    public void stop() 
    {
    	synchronized (this) 
    	{
    		if (ENABLED)
	    	{
	    		if (INFO) Log.i(TAG, "stop()");
	    		
	        	if (commsState != STATE_WAITING)
	        	{
		            setCommsState(STATE_STOPPING);
	        	}
	            
	            // If we are stopping servicing then wait for it to stop
	            synchronized (this) {
	                while (commsState == STATE_STOPPING) {
	                	try {
							wait();
						} catch (InterruptedException e) {
						}
	                }
	            }
	        
	            if (bluetoothState == STATE_CONNECTING)
	            {
	            	if (INFO) Log.i(TAG, "Stop ConnectThread");
	                
	            	if (connectThread != null) 
	                {
	                	connectThread.cancel(); 
	                	connectThread = null;
	                }
	            }
	            
	            if (connectedThread != null) 
	            {
	            	if (INFO) Log.i(TAG, "Stop Connected Thread");
	                
	            	connectedThread.cancel(); 
	            	connectedThread = null;
	            }
	            
	            pollThread.interrupt();
	    	}
    	}
    }
    
    /**
     * Called when the service is no longer needed
     */
    public synchronized void destroy() 
    {
    	if (ENABLED)
    	{
    		if (INFO) Log.i(TAG, "destroy");
        }
    }
    
    /**
     * Indicates the result of a permission request
     */
    public synchronized void permissionRequestResult(int requestCode, boolean permissionGranted)
    {
    	// If permission has been refused for the currently running comms state
    	// then restart the comms
    	if(requestCode == MainActivity.REQUEST_WRITE_PERMISSION)
    	{
    		if(permissionGranted == false && getCommsState() == STATE_WRITE_PERMISSION_DOWNLOAD)
    		{
    			setCommsState(STATE_READY);
    		}
    	}
    	
    	permissionRequested = false;
    }
    
    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    public void connectionFailed()
    {
    	if (ENABLED)
    	{
        	if (INFO) Log.i(TAG, "connectionFailed");
    		
        	handler.obtainMessage(MainActivity.MESSAGE_TOAST, R.string.bluetooth_connection_failed, -1).sendToTarget();
        	setBluetoothState(STATE_NONE);
    	}
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    public void connectionLost() 
    {
    	if (ENABLED)
    	{
    		if (INFO) Log.i(TAG, "connectionLost");
    		
       		readyToConnect = Calendar.getInstance();   
            readyToConnect.add(Calendar.MILLISECOND,2500);
    		setBluetoothState(STATE_NONE);
    	}
    }
    
    /**
     * Thread responsible for running the comms process with the digiFob Pro
     */
    private class PollThread extends Thread 
    {
    	public void run() 
    	{
    		if (ENABLED)
	    	{
	    		this.setName("Bluetooth Service PollThread");
	    		
	            try {
					while(true)
					{
						if(permissionRequested)
						{
							Thread.sleep(500);
						}
						else
						{
					    	switch(getCommsState())
					    	{
								case STATE_READY:
									setCommsState(STATE_DEVICE_CHECK);
									break;
								case STATE_STOPPING:
									setCommsState(STATE_WAITING);
									break;
								case STATE_DEVICE_FAIL:
									setCommsState(STATE_STOPPING);
									break;
			    				case STATE_WAITING:
			    					Thread.sleep(500);
			    					break;
								// Check the digiFob Pro is connected
					    		case STATE_DEVICE_CHECK:
					    			if(isConnectedTodigiFobPro() == false)
					    			{
					    				setCommsState(STATE_DEVICE_FAIL);
					    			}
					    			else
					    			{
					    				setCommsState(STATE_PREPARE);
					    			}
					    			break;
								// Prepare the folders for receiving the files
					    		case STATE_PREPARE:
					    			if(isPrepared())
					    			{
					    				if(getCommsState() != STATE_STOPPING)
					    				{
					    					setCommsState(STATE_NEW_FILES);
					    				}
					    			}
					    			break;
					    		case STATE_NEW_FILES:
					    			if(getUnarchivedFiles() == false)
					    			{
						    			if(getCommsState() != STATE_STOPPING)
						    			{
						    				setCommsState(STATE_WAITING);
						    			}
					    			}
					    			break;
					    		case STATE_WRITE_PERMISSION_DOWNLOAD:
					    			if(getWritePermission() == false)
					    			{
										if(getCommsState() != STATE_STOPPING)
										{
											setCommsState(STATE_READY);
										}
					    			}
					    			break;
					    		case STATE_ARCHIVE:
					    			if (archiveFiles() == false)
					    			{
					    				if(getCommsState() != STATE_STOPPING)
					    				{
					    					setCommsState(STATE_WAITING);
					    				}
					    			}
					    			break;
					    		case STATE_SEND:
					    			if (sendFiles() == false)
					    			{
					    				if(getCommsState() != STATE_STOPPING)
					    				{
					    					setCommsState(STATE_WAITING);
					    				}
					    			}
					    			break;
					    		case STATE_SEND_EMAIL:
					    			if (sendEmail() == false)
					    			{
					    				if(getCommsState() != STATE_STOPPING)
					    				{
					    					setCommsState(STATE_WAITING);
					    				}
					    			}
					    			break;
					    	}
						}
				    	
				    	Thread.sleep(500);
					}	
				} catch (InterruptedException e) {
					if (ENABLED) Log.e(TAG, "Interrupted Exception during poll.", e);
				} catch (NullPointerException e) {
					if (ENABLED) Log.e(TAG, "Null Pointer during poll.", e);
				} catch (ParseException e) {
					if (ENABLED) Log.e(TAG, "Parse Exception during poll.", e);
				}
	    	}
    	}
    
    	// Check the digiFob Pro hardware is connected
    	private boolean isConnectedTodigiFobPro() throws InterruptedException
    	{
    		Thread.sleep(500);
    		
			try 
			{
				byte[] response;
				executeCommand(RalvofenProtocol.acknowledge());
				response = executeCommand(RalvofenProtocol.configRead(ConfigSections.DeviceIdentity));
				DeviceIdentity identity = new DeviceIdentity(response);
				if(identity.getDeviceType() != DeviceTypes.digifobpro2)
				{
					return false;
				}
				
				response = executeCommand(RalvofenProtocol.firmwareVersion());
	    		FirmwareVersion firmwareVersion = new FirmwareVersion(response);
	    		
	    		Bundle bundle = new Bundle();
	    		bundle.putString("SerialNumber", identity.getSerialNumber());
	    		bundle.putString("FirmwareVersion", firmwareVersion.toString());
	    		
				// Send details about the connected device back to the main activity
	            Message msg = handler.obtainMessage(MainActivity.MESSAGE_DEVICE_DETAILS);
	            msg.setData(bundle);
	            handler.sendMessage(msg);
			} catch (RalvofenException e) {
				if (ENABLED) Log.e(TAG, "isConnectedTodigiFobPro", e);	
				return false;
			}

			return true;
    	}
    	
    	// Create the folders needed for the selected destinations
    	private boolean isPrepared()
    	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean localStorageEnabled = prefs.getBoolean("pref_use_local_storage", false);
			boolean sendDigiCentralEnabled = prefs.getBoolean("pref_send_digiCentral", false);
			boolean sendEmailEnabled = prefs.getBoolean("pref_send_email", false);
			
			// Create a drafts folder
			File appDirectory = new File(context.getFilesDir(), "drafts");
			appDirectory.mkdir();
			
			if(localStorageEnabled)
			{
				String state = Environment.getExternalStorageState();
				if(Environment.MEDIA_MOUNTED.equals(state) == false)
				{
					handler.obtainMessage(MainActivity.MESSAGE_ALERT, R.string.errUnableToWriteToLocalStorage, -1).sendToTarget();
					if(getCommsState() != STATE_STOPPING)
					{
						setCommsState(STATE_WAITING);
					}
					
					return false;
				}	
			}
			
			if(sendDigiCentralEnabled)
			{
				// Create a folder for files to be uploaded to digi Central
				appDirectory = new File(context.getFilesDir(), "upload");
				appDirectory.mkdir();
			}
			
			if(sendEmailEnabled)
			{
				// Create an outbox folder of files waiting to be sent by email
				appDirectory = new File(context.getFilesDir(), "outbox");
				appDirectory.mkdir();
				for(File file : appDirectory.listFiles())
				{
					file.delete();
				}
			}	
			
			// If nothing is selected then ask the user to choose the storage device
			if(localStorageEnabled == false &&
				sendDigiCentralEnabled == false &&
				sendEmailEnabled == false)
			{
				if(getCommsState() != STATE_STOPPING)
				{
					setCommsState(STATE_NO_SETTINGS);
				}
				return false;
			}
			
			return true;
    	}
    	
    	// Get a list of all the files currently on the device
    	private boolean getUnarchivedFiles() throws InterruptedException
    	{
        		try 
        		{
					unarchivedFiles = new ArrayList<DirectoryListItem>();
					
					// Loop through and read all the file directory
					for(int i=0; i< 4096; i++)
					{
						byte[] response = executeCommand(RalvofenProtocol.sdUnarchivedFiles(i));

						if(response.length == 0)
						{
							break;
						}
						else
						{
							// Parse the directory block returned from the digiFob Pro
							DirectoryListItem fileItem = new DirectoryListItem(
									ByteArray.toUInt16(response, 0),    						// File ID
									response[2],
									response[3],
									ByteArray.toUInt24(response, 4),
									ByteArray.toTimeReal(response,7),							// Date downloaded
									ByteArray.subbyte(response, 11, 120));		// Name
							unarchivedFiles.add(fileItem);
						}
					}
					
            		// Send a message back to the main activity with the count of unarchived files
					handler.obtainMessage(MainActivity.MESSAGE_UNARCHIVED_FILES, unarchivedFiles.size(), -1).sendToTarget();
					
					if(getCommsState() != STATE_STOPPING)
					{
						setCommsState(STATE_WRITE_PERMISSION_DOWNLOAD);
					}
					
	    			return true;
				} 
        		catch (RalvofenException e) 
				{
					if (ENABLED) Log.e(TAG, "getUnarchivedFiles", e);
					handler.obtainMessage(MainActivity.MESSAGE_ALERT, e.getMessage()).sendToTarget();
					return false;
				}
    	}
    	    	
    	// Check the user has granted permission to write to external storage
    	private boolean getWritePermission()
    	{
    		String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state) == false)
			{
				return false;
			}
			
			// Running in Android 6+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				if (ActivityCompat.checkSelfPermission(BluetoothService.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					permissionRequested = true;
					handler.obtainMessage(MainActivity.MESSAGE_REQUEST_WRITE_PERMISSION).sendToTarget();
					return true;
				}
			}
			
			// Continue
			if(getCommsState() == STATE_WRITE_PERMISSION_DOWNLOAD)
			{
				setCommsState(STATE_ARCHIVE);
			}
			
			return true;
    	}    	

    	// Download and archive a file from the digiFob Pro
    	private boolean archiveFiles() throws InterruptedException
    	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
    		// Date format for archive file names
    		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));    		
    		File rootDirectory = new File(context.getFilesDir(), "drafts");
    		
    		// Loop through all the files
			try 
			{
				for (DirectoryListItem fileItem : unarchivedFiles)
				{
					int fileID = fileItem.getFileID();
					handler.obtainMessage(MainActivity.MESSAGE_START_DOWNLOAD, fileItem.getType(), -1, fileItem.getName()).sendToTarget();
					
					// Read the whole file
					byte[] data = downloadFile(fileItem);
					
					TachographFile tachoFile = new TachographFile(data);
					
					// Select naming convention for new filename
					String namingConvention = prefs.getString("pref_naming_convention", "0");
					String filename = tachoFile.getFilename(fileItem.getDownloadDate().toDate(), Integer.valueOf(namingConvention));
					
					// If we can't generate a valid file name then use the name form the digiFob Pro
					if(filename == null)
					{
						filename = fileItem.getName();
					}
					filename = toFileNameComponent(filename);
					
					// Write to a file
					File file = writeToFile(data, rootDirectory, "" + fileItem.getType() + "^" + dateFormat.format(fileItem.getDownloadDate().toDate()) + "^" + filename);
					if(file == null)
					{
						handler.obtainMessage(MainActivity.MESSAGE_ALERT, R.string.errUnableToWriteFile, -1).sendToTarget();
						return false;
					}
					
					// Mark the file as archived
					executeCommand(RalvofenProtocol.sdFileArchived(fileID, true));
					handler.obtainMessage(MainActivity.MESSAGE_COMPLETED_DOWNLOAD, filename).sendToTarget();
				}
				
				if(getCommsState() != STATE_STOPPING)
				{
					setCommsState(STATE_SEND);
				}
				
				return true;
			} 
    		catch (RalvofenException e) 
			{
				if (ENABLED) Log.e(TAG, "archivedFiles", e);
				handler.obtainMessage(MainActivity.MESSAGE_ALERT, e.getMessage()).sendToTarget();
				return false;
			}
    	}
    	
    	// Move archived files to be sent to digi Central or as email
    	private boolean sendFiles() throws ParseException
    	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
    		// Date format for archive file names
    		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		File storageDirectory = new File(Environment.getExternalStorageDirectory(), "tacho");	
    		storageDirectory.mkdir();
    		File rootDirectory = new File(context.getFilesDir(), "drafts");
    		
		    // Loop through all the files
			try 
			{
				int nextState = STATE_COMPLETE;
				for (File file : rootDirectory.listFiles())
				{
					String[] fileArray = file.getName().split("\\^", 3);
					int fileType = Integer.parseInt(fileArray[0]);
					Date fileDate = dateFormat.parse(fileArray[1]);
					String filename = fileArray[2];
					
					// Copy the file to the local storage
	    			if(prefs.getBoolean("pref_use_local_storage", false) == true)
	    			{
						File filenew = new File(storageDirectory, filename);
	    				if(copyFile(file, filenew) == false)
	    				{
	        				handler.obtainMessage(MainActivity.MESSAGE_ALERT, R.string.errUnableToWriteFile, -1).sendToTarget();
	    		    		return false;	    					
	    				}
	    				
	    				Bundle bundle = new Bundle();
	    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
	    				{
	    					bundle.putParcelable("Uri", Uri.fromFile(filenew));
	    				}
	    				else
	    				{
	    					bundle.putParcelable("Uri", FileProvider.getUriForFile(context, "com.ralvofen.digifobprocompanion.fileprovider", filenew));
	    				}
	    				bundle.putString("Filename", filename);
	
	    				// Send a message back to the main activity with the location of the stored file
	    				Message msg = handler.obtainMessage(MainActivity.MESSAGE_LOCAL_STORAGE);
	    				msg.setData(bundle);
	            		handler.sendMessage(msg);
	    			}
				
					// Upload to digi Central
					if(prefs.getBoolean("pref_send_digiCentral", false) == true)
					{
						if(DeviceFile.isTachographFile(fileType))
						{
							// Copy to the upload folder
			    			if(senddigiCentral(file, fileDate) == false)
			    			{
			    				handler.obtainMessage(MainActivity.MESSAGE_ALERT, R.string.errUnableToSendTodigiCentral, -1).sendToTarget();
			    		    	return false;					
		    				}	    			
			    			
			    			// Send a message back to the main activity with the name of the uploaded file
			        		handler.obtainMessage(MainActivity.MESSAGE_SEND_DIGICENTRAL, filename).sendToTarget();
						}
					}
					
					// Copy the files into the email folder to be sent later
	    			if(prefs.getBoolean("pref_send_email", false) == true)
	    			{
			    		if(copyToEmailOutbox(file, filename) == false)
			    		{
			    			handler.obtainMessage(MainActivity.MESSAGE_ALERT, R.string.errUnableToWriteOutbox, -1).sendToTarget();
			    			return false;
			    		}
			    		
			    		nextState = STATE_SEND_EMAIL;

			    		// Send a message back to the main activity with the name of the file queued for email
			    		handler.obtainMessage(MainActivity.MESSAGE_OUTBOX, filename).sendToTarget();
	    			}	
    				
    				// Delete the archived file
					file.delete();
				}
				
				if(getCommsState() != STATE_STOPPING)
				{
					setCommsState(nextState);
				}

				return true;
			} 
    		catch (IOException e) 
			{
				if (ENABLED) Log.e(TAG, "sendFiles", e);
				handler.obtainMessage(MainActivity.MESSAGE_ALERT, e.getMessage()).sendToTarget();
				return false;
			}
    	}
    	
    	// Send files as an email
    	private boolean sendEmail()
    	{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String emailTo = prefs.getString("pref_send_email_recipient", "");
    		
    		// Email the downloaded files
    		File outboxDirectory = new File(context.getFilesDir(), "outbox");
    		int attachmentCount = outboxDirectory.listFiles().length;    		
    		if(attachmentCount > 0)
    		{
    			sendEmailWithAttachments(emailTo, outboxDirectory.listFiles());
    			
    			// Send a message back to the main activity with the number of files sent
    			handler.obtainMessage(MainActivity.MESSAGE_SEND_EMAIL, attachmentCount, -1, emailTo).sendToTarget();
    		}
		
    		if(getCommsState() != STATE_STOPPING)
			{
				setCommsState(STATE_COMPLETE);
			}

    		return true;
    	}

		// Download a single file read from the digiFob Pro
	    // @return Byte array containing contents of the tacho driver file 
		private byte[] downloadFile(DirectoryListItem fileItem) throws InterruptedException, RalvofenException
		{	
	    	byte[] file = {};

			// Build a byte array to store the entire file, 512 bytes per block
			int blockNum = 0;
			do
			{
				byte[] response = executeCommand(RalvofenProtocol.sdFileRead(fileItem.getFileID(), blockNum++));
				file = ByteArray.concat(file, ByteArray.subbyte(response, 0, Math.min(Memory.SDPageSize,fileItem.getSize() - file.length)));
	            
	            // Send a message back to the main activity so it can update its progress
	            handler.obtainMessage(MainActivity.MESSAGE_DOWNLOAD_PROGRESS, file.length, fileItem.getSize()).sendToTarget();
			}
			// Keep looping until we have all the bytes
			while(file.length < fileItem.getSize());
			
			
			return file;
	    }
	    
	    // Reduce a name to a single file name component within its folder
	    private String toFileNameComponent(String name)
	    {
	    	if (name == null)
	    	{
	    		return null;
	    	}
	    	String component = name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	    	if (component.equals(".") || component.equals(".."))
	    	{
	    		component = component.replace('.', '_');
	    	}
	    	return component;
	    }
	    
	    private File writeToFile(byte[] data, File parentFolder, String filename)
    	{
			// Write the data to a new file
	    	File filenew = new File(parentFolder, filename);
		    try (FileOutputStream stream = new FileOutputStream(filenew))
		    {
		    	stream.write(data); 
				return filenew;
			} 
		    catch (IOException e) 
			{
				if (ENABLED) Log.e(TAG, "writeToFile", e);
			}
		    
		    return null;
    	}
    
    	private boolean senddigiCentral(File source, Date fileDate) throws IOException
    	{
    		// Date format for upload file names
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		File appDirectory = new File(context.getFilesDir(), "upload");
    		File filenew = new File(appDirectory, dateFormat.format(fileDate) + ".ddd");
			int i = 0;
			
			// Add a number to the filename if there is more than one file of the same name
			while(filenew.isFile())
			{
				i++;
				filenew = new File(appDirectory, dateFormat.format(fileDate) + "_" + i + ".ddd");
			}

			if(copyFile(source, filenew) == false)
			{
				return false;
			}
			
    		Intent startIntent = new Intent(context, DigiCentralService.class);
    		context.startService(startIntent);
    		
			return true;
    	}
    	
    	// Send new files as an email
    	private boolean copyToEmailOutbox(File source, String filename) throws IOException
    	{
			File outboxDirectory = new File(context.getFilesDir(), "outbox");

			// Copy an archive file to be sent as an email attachment later in the process
			return copyFile(source, new File(outboxDirectory, filename));
    	}

    	private boolean copyFile(File src, File dst) throws IOException
    	{
    		FileChannel inChannel = null;
    	    FileChannel outChannel = null;
			try {
				inChannel = new FileInputStream(src).getChannel();
	    	    outChannel = new FileOutputStream(dst).getChannel();
	            long size = inChannel.size();
	            long position = 0;
	            while (position < size) {
	                position += outChannel.transferFrom(inChannel, position, size - position);
	            }
			}
			finally 
			{
				try
				{
					if (inChannel != null) inChannel.close();
					if (outChannel != null) outChannel.close();
				}
				catch(IOException e)
				{
					if (ENABLED) Log.e(TAG, "copyFile", e);
				}
			}
			
			return true;
    	}
    	
    	private void sendEmailWithAttachments(String emailTo, File... files) 
    	{
    		final String subject = context.getString(R.string.email_subject);
    		final String body = context.getString(R.string.email_text);
    		
    		if(files.length == 0) 
			{
    			return;
    		}
    		
    		Intent intent;
    		if(files.length > 1) 
    		{
    			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo, });
    			intent.setType("text/plain");
    		} 
    		else 
    		{
    			String uriString = "mailto:" + emailTo + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
    			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
    		}
    		
    		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    		intent.putExtra(Intent.EXTRA_TEXT, body);
    		
    		if(files.length > 1) 
    		{
    			ArrayList<Uri> uris = new ArrayList<Uri>();
    			for (File file : files)
    			{
    				Uri uri = FileProvider.getUriForFile(context, "com.ralvofen.digifobprocompanion.fileprovider", file);
    				
    				// In order to share the file with the target activity for API older than 19
    				// we need to manually grant permission to it.
    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    				{
    					grantReadPermission(intent, uri);
    				}
    				
    				uris.add(uri);
    			}
    			
    			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		} 
    		else 
    		{
    			File file = files[0];
    			Uri uri = FileProvider.getUriForFile(context, "com.ralvofen.digifobprocompanion.fileprovider", file);
    			grantReadPermission(intent, uri);
    			intent.putExtra(Intent.EXTRA_STREAM, uri);
    		}

    		context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.intent_send_email)), MainActivity.REQUEST_SEND_EMAIL);		
    	}
    	
    	// Grant read access to the file for every activity that can handle the intent
    	private void grantReadPermission(Intent intent, Uri uri) 
    	{
    		for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
    		{
    			String packageName = resolveInfo.activityInfo.packageName;
    			context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
		}
	    
	    // Execute a command and return the response
	    private byte[] executeCommand(byte[] command) throws InterruptedException, RalvofenException 
	    {
	    	buffer.clear();
			
	    	// Send the command back to the main activity
	    	handler.obtainMessage(MainActivity.MESSAGE_WRITE, command.length, -1, command).sendToTarget();
			connectedThread.write(command);

			Calendar timeoutTimer = Calendar.getInstance();   
			timeoutTimer.add(Calendar.MILLISECOND,requestTimeout);
			byte[] response = new byte[1024];
			int byteCounter = 0;
			Integer responseLength = null;
			
			// Read hex data from the tacho driver until complete packet received
			for(;;)
			{	
				// Wait for some data to arrive
				if(buffer.getLength() > 0)
				{
					byte newByte = buffer.getByte();

					// Skip data until we see the start byte
					if(byteCounter == 0)
					{
						// Is this the starting byte
						if(newByte == Instruction.START)
						{
							response[byteCounter++] = newByte;
						}
					}
					// Else we already have the start byte, so read the packet
					// until the entire packet has been read
					else
					{
						// Read the entire header
						if(responseLength == null)
						{
							response[byteCounter] = newByte;

				            // Increase the length
				            byteCounter++;
				            
				            // Get the response length: 4 byte header, data and checksum
				            if(byteCounter == 4)
				            {
				            	int dataLength = ByteArray.toUInt16(response, 2);
				            	responseLength = dataLength + 4 + 1;
				            }
						}
						// Read packet (until we have read the correct number of bytes
						else
						{
							response[byteCounter] = newByte;
							byteCounter++;
							
							if(byteCounter == responseLength)
							{
								// Truncate the response array
								byte[] rawData = new byte[responseLength];
								System.arraycopy(response, 0, rawData, 0, responseLength);
								handler.obtainMessage(MainActivity.MESSAGE_READ, responseLength, -1, rawData).sendToTarget();
								
								// Check the checksum
								if(Packet.CheckChecksum(rawData) == false)
								{
									throw new RalvofenException(context.getString(R.string.errChecksumFailure));
								}
								// Return the data we got
								else
								{
									switch(rawData[1])
									{
									// Error reply
									case Instructions.Acknowledge.Error:
									{
										int errorLength = ByteArray.toUInt16(rawData, 2);
										if(errorLength == 0)
										{
                                            throw new RalvofenException(context.getString(R.string.errCommandError, "00 00"));
										}
										else
										{
                                            String errorString = ByteArray.toHexString(response, 4, 2, " ");
                                            throw new RalvofenException(context.getString(R.string.errCommandError, errorString), ByteArray.subbyte(response, 4, 2));
                                        }
                                    }
									// Data reply
									case Instructions.Acknowledge.OK:
						    		{
						    			int dataLen = ByteArray.toUInt16(rawData, 2);
					    				byte[] data = new byte[dataLen];
					    				System.arraycopy(rawData, 4, data, 0, dataLen);
					    				return data;
						    		}
									default:
										throw new RalvofenException(context.getString(R.string.errCommandReplyNotRecognised));
									}
								}
							}
						}
					}
				}
				
				// If we have timed out then throw an exception
				else if(Calendar.getInstance().getTimeInMillis() > timeoutTimer.getTimeInMillis())
				{
					throw new RalvofenException(context.getString(R.string.errAcknowledgeTimeout),RalvofenException.TIMEOUT_ERROR_CODE);
				}
				else
				{
					Thread.sleep(10);
				}
			}
	    }
    }
    
    /**
     * Thread responsible for handling bluetooth communication with the connected device
     */
    private class ConnectedThread extends Thread 
    {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) 
        {
        	if (INFO) Log.i(TAG, "ConnectThread, New Connected Thread");
        	
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            	if (ENABLED) Log.e(TAG, "Unable to create streams for new connection.", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() 
        {
        	this.setName("ConnectedThread");
        	
            if (INFO) Log.i(TAG, "run");
            
    		// Wait for the device to send data and send the data to the poll thread
    		buffer = new SyncBuffer();
    		byte[] tempBuffer = new byte[512];
    		int readBytes = 0;
    		for(;;)
    		{
    			try 
    			{
    				readBytes = inputStream.read(tempBuffer, 0, 512);
    				if(readBytes > 0)
    				{
    					buffer.appendBytes(tempBuffer,readBytes);
    				}
    			} 
    			catch (IOException e) {
    				if (ENABLED) Log.e(TAG, "Connection lost.", e);
                    connectionLost();
    				return;
    			}
    		}
        }

        /**
         * Write to the connected OutputStream.
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
            	if (ENABLED) Log.e(TAG, "Exception during write.", e);
            }
        }

        public void cancel() 
        {
        	if(bluetoothState != STATE_NONE)
        	{
        		if (INFO) Log.i(TAG, "cancel ConnectedThread");
        		
            	setBluetoothState(STATE_DISCONNECTING);
        	}
            
        	if(inputStream != null)
            {
                try {inputStream.close();} catch (Exception e) {}
            }
            
            if(outputStream != null)
            {
                try {outputStream.close();} catch (Exception e) {}
            }
            
        	try {
                socket.close();
            } catch (IOException e) {}
        }
    }
    
    /**
     * Thread responsible for connecting to a target device 
     */
    private class ConnectThread extends Thread 
    {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
 
        public ConnectThread(BluetoothDevice device) 
        {
        	if (INFO) Log.i(TAG, "ConnectThread, device " +  device.getName());
            this.device = device;
 
            BluetoothSocket tempsocket = null;
         
            try 
            {
            	// Get a socket to the device
            	Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                tempsocket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
            } 
            catch (Exception e) 
            {
            	if (ENABLED) Log.e(TAG, "Socket create failed.", e);
            }
            
            socket = tempsocket;
        }
 
        public void run() 
        {
        	this.setName("ConnectThread");
        	
			if (INFO) Log.i(TAG, "run");

            // Always cancel discovery because it will slow down a connection
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.cancelDiscovery();
            
            // Delay the connection to give time for it to be initialized properly
            long delay = Math.max(0,readyToConnect.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
            try {
				Thread.sleep(delay);
			} catch (Exception e1) {
			}
 
            // Make a connection to the BluetoothSocket
            try 
            {
                // This is a blocking call and will only return on a successful connection or an exception
                socket.connect();
            } 
            catch (IOException e) 
            {
            	try 
            	{
	                socket.close();
            	} 
            	catch (IOException e2) 
	            {
	                if (ENABLED) Log.e(TAG, "Unable to close socket during connection failure", e2);
	            }

            	connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BluetoothService.this) 
            {
            	connectThread = null;
            }

            // Start the connected thread
            connected(socket, device);
        }

        public void cancel() 
        {
            try 
            {
                socket.close();
            } 
            catch (IOException e) 
            {
            	if (ENABLED) Log.e(TAG, "Unable to cancel connect to socket.", e);
            }
        }
    }
}
