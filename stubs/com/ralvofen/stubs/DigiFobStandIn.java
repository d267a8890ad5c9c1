/*
 * Stand-in for the digiFob Pro key, a Bluetooth device that can't be had here. It answers the
 * commands of RalvofenProtocol over the socket that BluetoothService opens (handed over by
 * KeyBluetoothDevice) and serves the files of a folder: the tachograph downloads, typed and named
 * through the project's TachographFile, and any other file as a custom file (type 12).
 */
package com.ralvofen.stubs;

import android.bluetooth.BluetoothSocket;

import com.ralvofen.devices.DeviceFile;
import com.ralvofen.files.DriverCard;
import com.ralvofen.files.TachographFile;
import com.ralvofen.files.VehicleUnit;
import com.ralvofen.files.WorkshopCard;
import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class DigiFobStandIn {
	/** The key that KeyBluetoothDevice hands the app's sockets to */
	public static DigiFobStandIn paired;

	private static final int NAME_BLOCK = 120;
	private static final int BLOCK = 512;

	private final String serialNumber;
	private final List<KeyFile> files = new ArrayList<>();

	/** One file on the key: what the directory reports of it; its bytes are read at each block. */
	private static class KeyFile {
		int id;
		File file;
		int type;
		int size;
		TimeReal downloaded;
		byte[] nameBlock;
		boolean archived;
	}

	/**
	 * @param serialNumber the key's serial; 8 characters starting with 20 make a digiFob Pro
	 * @param folder the files to serve, unarchived, in name order
	 */
	public DigiFobStandIn(String serialNumber, File folder) throws IOException {
		this.serialNumber = serialNumber;
		File[] list = folder.listFiles(File::isFile);
		Arrays.sort(list);
		for (File file : list) {
			KeyFile item = new KeyFile();
			item.id = files.size() + 1;
			item.file = file;
			item.size = (int) file.length();
			item.downloaded = TimeReal.valueOf(new Date(file.lastModified()));
			describe(item, new TachographFile(file));
			files.add(item);
		}
	}

	/** The file type and the name block that DirectoryListItem reads */
	private static void describe(KeyFile item, TachographFile tachoFile) {
		byte[] block = new byte[NAME_BLOCK];
		switch (tachoFile.getFileType()) {
			case TachographFile.FILE_TYPE_DRIVER_CARD:
				DriverCard driver = tachoFile.getDriverCard();
				putCard(block, driver.getCardNumber().toString(), driver.getCardHolderFirstNames(), driver.getCardHolderSurname());
				break;
			case TachographFile.FILE_TYPE_WORKSHOP_CARD:
				WorkshopCard workshop = tachoFile.getWorkshopCard();
				putCard(block, workshop.getCardNumber().toString(), workshop.getCardHolderFirstNames(), workshop.getCardHolderSurname());
				break;
			case TachographFile.FILE_TYPE_VEHICLE_UNIT:
				VehicleUnit vehicleUnit = tachoFile.getVehicleUnit();
				putName(block, 0, 14, vehicleUnit.getVehicleRegistrationNumber());
				put(block, 14, 17, vehicleUnit.getVehicleIdentificationNumber());
				break;
			default:
				item.type = DeviceFile.FILE_TYPE_CUSTOM;
				putName(block, 0, NAME_BLOCK, item.file.getName());
				item.nameBlock = block;
				return;
		}
		item.type = tachoFile.getFileType();
		item.nameBlock = block;
	}

	private static void putCard(byte[] block, String cardNumber, String firstNames, String surname) {
		put(block, 0, 16, cardNumber);
		putName(block, 16, 36, firstNames);
		putName(block, 52, 36, surname);
	}

	/** A name field: code page 1 (ISO 8859-1), then the text */
	private static void putName(byte[] block, int offset, int length, String text) {
		block[offset] = 1;
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, block, offset + 1, Math.min(bytes.length, length - 1));
	}

	private static void put(byte[] block, int offset, int length, String text) {
		byte[] bytes = ByteArray.fromIA5String(text);
		System.arraycopy(bytes, 0, block, offset, Math.min(bytes.length, length));
	}

	/** Answers the app on this socket, from a thread of its own, until the app hangs up. */
	public void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		InputStream commands = shadow.getOutputStreamSink();
		OutputStream replies = shadow.getInputStreamFeeder();
		Thread session = new Thread(() -> {
			try {
				for (byte[] frame = Frames.read(commands); frame != null; frame = Frames.read(commands)) {
					answer(frame, replies);
				}
			} catch (IOException e) {
				// The app closed the connection
			}
		}, "digiFob Pro stand-in");
		session.setDaemon(true);
		session.start();
	}

	private synchronized void answer(byte[] frame, OutputStream out) throws IOException {
		if (!Frames.valid(frame)) {
			Frames.error(out, 0x00, 0x03);
			return;
		}
		byte[] data = Frames.data(frame);
		switch (Frames.code(frame)) {
			case (byte) 0xAA:
				Frames.reply(out, new byte[0]);
				return;
			case (byte) 0xCA:
				if (data.length == 1 && data[0] == 1) {
					byte[] identity = new byte[30];
					put(identity, 0, 26, serialNumber);
					System.arraycopy(ByteArray.fromTimeReal(new TimeReal(1700000000L)), 0, identity, 26, 4);
					Frames.reply(out, identity);
					return;
				}
				break;
			case (byte) 0xD0:
				Frames.reply(out, new byte[] { 2, 7, 'S' });
				return;
			case (byte) 0x9F:
				Frames.reply(out, directoryEntry(ByteArray.toUInt16(data, 0)));
				return;
			case (byte) 0x9A:
				KeyFile item = find(ByteArray.toUInt16(data, 0));
				int offset = ByteArray.toUInt16(data, 2) * BLOCK;
				if (item != null && item.file.isFile() && offset < item.size) {
					byte[] contents = Files.readAllBytes(item.file.toPath());
					Frames.reply(out, ByteArray.subbyte(contents, offset, Math.min(BLOCK, contents.length - offset)));
				} else {
					Frames.error(out, 0x00, 0x02);
				}
				return;
			case (byte) 0x95:
				KeyFile marked = find(ByteArray.toUInt16(data, 0));
				if (marked != null) {
					marked.archived = data[2] == 1;
					Frames.reply(out, new byte[0]);
				} else {
					Frames.error(out, 0x00, 0x02);
				}
				return;
		}
		Frames.error(out, 0x00, 0x01);
	}

	/** The offset-th unarchived file: id, equipment type, file type, size, download time, name */
	private byte[] directoryEntry(int offset) {
		for (KeyFile item : files) {
			if (!item.archived && offset-- == 0) {
				return ByteArray.concat(ByteArray.fromUInt16(item.id), new byte[] { 0, (byte) item.type },
						ByteArray.fromUInt24(item.size), ByteArray.fromTimeReal(item.downloaded), item.nameBlock);
			}
		}
		return new byte[0];
	}

	private KeyFile find(int id) {
		return id >= 1 && id <= files.size() ? files.get(id - 1) : null;
	}

	public synchronized boolean isArchived(String filename) {
		for (KeyFile item : files) {
			if (item.file.getName().equals(filename)) {
				return item.archived;
			}
		}
		return false;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
