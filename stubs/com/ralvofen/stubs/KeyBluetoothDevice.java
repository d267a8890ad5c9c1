/*
 * Stand-in support: a Robolectric shadow of BluetoothDevice that hands the socket the app opens
 * (createInsecureRfcommSocket, as BluetoothService's ConnectThread calls it) to the paired
 * stand-in key, DigiFobStandIn.paired. Register it with @Config(shadows = KeyBluetoothDevice.class).
 */
package com.ralvofen.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(BluetoothDevice.class)
public class KeyBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) {
		BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocket(channel);
		if (DigiFobStandIn.paired != null) {
			DigiFobStandIn.paired.attach(socket);
		}
		return socket;
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocket(int channel);
	}
}
