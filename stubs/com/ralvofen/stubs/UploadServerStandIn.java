/*
 * Stand-in for the upload server, which can't be had here: a small server on loopback that speaks
 * digicentral.Client's protocol in the frames of the project's own Instruction and Packet. It
 * acknowledges, answers hello with its current time (or one that it is given), checks the challenge of authenticate against
 * Numeric.encrypt of that key, and stores each file created and written (its blocks recovered
 * through the project's Data cipher, cut to the declared size) in a folder that it is given.
 */
package com.ralvofen.stubs;

import com.pelravia.cryptography.Data;
import com.pelravia.cryptography.Numeric;
import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class UploadServerStandIn implements Closeable {
	private static final int BLOCK = 256;

	private final ServerSocket serverSocket;
	private final File folder;
	private final List<String> serialNumbers;
	private volatile Long helloTime;

	/**
	 * Listens on 127.0.0.1.
	 *
	 * @param port the port, or 0 for any free one
	 * @param folder where the received files are stored
	 * @param serialNumbers the keys that may upload
	 */
	public UploadServerStandIn(int port, File folder, String... serialNumbers) throws IOException {
		this.folder = folder;
		this.serialNumbers = Arrays.asList(serialNumbers);
		folder.mkdirs();
		serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "upload server stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Makes hello answer this time, in seconds since 1970, instead of the current one */
	public void setHelloTime(long seconds) {
		helloTime = seconds;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				Thread session = new Thread(() -> serve(socket), "upload server session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException e) {
			// Closed
		}
	}

	/** One connection's state: who said hello, when, whether authenticated, and the open file */
	private class Session {
		String serialNumber;
		TimeReal connectedAt;
		boolean authenticated;
		int fileType;
		TimeReal fileDate;
		byte[] file;
	}

	private void serve(Socket socket) {
		Session session = new Session();
		try (Socket connection = socket) {
			InputStream in = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			for (byte[] frame = Frames.read(in); frame != null; frame = Frames.read(in)) {
				answer(session, frame, out);
			}
		} catch (IOException e) {
			// The client went away
		}
	}

	private void answer(Session session, byte[] frame, OutputStream out) throws IOException {
		if (!Frames.valid(frame)) {
			Frames.error(out, 0x00, 0x03);
			return;
		}
		byte[] data = Frames.data(frame);
		switch (Frames.code(frame)) {
			case (byte) 0xAA:
				Frames.reply(out, new byte[0]);
				return;
			case (byte) 0xD3:
				session.serialNumber = new String(data, StandardCharsets.US_ASCII);
				session.authenticated = false;
				session.connectedAt = new TimeReal(helloTime != null ? helloTime : System.currentTimeMillis() / 1000);
				Frames.reply(out, ByteArray.fromTimeReal(session.connectedAt));
				return;
			case (byte) 0xD4:
				if (session.connectedAt != null && serialNumbers.contains(session.serialNumber)) {
					int key = ByteArray.toUInt24(ByteArray.fromTimeReal(session.connectedAt), 1);
					session.authenticated = Numeric.encrypt(key, key % 256).equals(new String(data, StandardCharsets.US_ASCII));
				}
				break;
			case (byte) 0xFC:
				if (session.authenticated) {
					session.fileType = data[0] & 0xFF;
					session.file = new byte[ByteArray.toUInt24(data, 1)];
					session.fileDate = ByteArray.toTimeReal(data, 4);
				}
				break;
			case (byte) 0xFD:
				if (session.authenticated && session.file != null) {
					write(session, ByteArray.toUInt24(data, 0), data);
				}
				break;
			default:
				Frames.error(out, 0x00, 0x01);
				return;
		}
		if (session.authenticated) {
			Frames.reply(out, new byte[0]);
		} else {
			Frames.error(out, 0xD3, 0x00);
		}
	}

	/** Recovers each 256-byte block after the 3-byte offset; stores the file once it is whole. */
	private void write(Session session, int offset, byte[] data) throws IOException {
		byte[] file = session.file;
		for (int position = 3; position + BLOCK <= data.length; position += BLOCK, offset += BLOCK) {
			byte key1 = (byte) (ByteArray.fromTimeReal(session.connectedAt)[3] ^ ByteArray.fromUInt24(offset)[1]);
			byte[] block = decipher(ByteArray.subbyte(data, position, BLOCK), key1);
			if (offset < file.length) {
				System.arraycopy(block, 0, file, offset, Math.min(BLOCK, file.length - offset));
			}
			if (offset + BLOCK >= file.length) {
				store(session);
				session.file = null;
				return;
			}
		}
	}

	private void store(Session session) throws IOException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String name = session.serialNumber + "_" + session.fileType + "_" + dateFormat.format(session.fileDate.toDate());
		File target = new File(folder, name + ".ddd");
		for (int i = 1; target.exists(); i++) {
			target = new File(folder, name + "_" + i + ".ddd");
		}
		Files.write(target.toPath(), session.file);
	}

	/** For each key1: where each input byte lands, and which input value gives each output there */
	private static final Map<Byte, int[][]> tables = new HashMap<>();

	/**
	 * Undoes Data.encrypt for one block, learning the cipher from Data.encrypt itself: a block of
	 * one value v everywhere shows what v becomes at each position, and the block 0, 1, 2, ...
	 * then shows which position each input byte moves to.
	 */
	private static synchronized byte[] decipher(byte[] block, byte key1) {
		int[][] table = tables.get(key1);
		if (table == null) {
			table = new int[BLOCK + 1][BLOCK];
			byte[] probe = new byte[BLOCK];
			for (int v = 0; v < BLOCK; v++) {
				Arrays.fill(probe, (byte) v);
				byte[] cipher = Data.encrypt(probe, key1);
				for (int n = 0; n < BLOCK; n++) {
					table[n][cipher[n] & 0xFF] = v;
				}
			}
			for (int i = 0; i < BLOCK; i++) {
				probe[i] = (byte) i;
			}
			byte[] cipher = Data.encrypt(probe, key1);
			for (int n = 0; n < BLOCK; n++) {
				table[BLOCK][n] = table[n][cipher[n] & 0xFF];
			}
			tables.put(key1, table);
		}
		byte[] plain = new byte[BLOCK];
		for (int n = 0; n < BLOCK; n++) {
			plain[table[BLOCK][n]] = (byte) table[n][block[n] & 0xFF];
		}
		return plain;
	}
}
