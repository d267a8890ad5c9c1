package com.ralvofen.digifobprocompanion;

import android.net.Uri;

import java.io.Serializable;

/**
 * One entry of the main screen's log, saved with it. The Uri is kept as text, since
 * android.net.Uri is not Serializable.
 */
public class LogItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int image;
	private final String text;
	private final String filename;
	private final String uri;

	public LogItem(int image, String text, String filename, Uri uri) {
		this.image = image;
		this.text = text;
		this.filename = filename;
		this.uri = uri == null ? null : uri.toString();
	}

	public int getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public String getFilename() {
		return filename;
	}

	public Uri getUri() {
		return uri == null ? null : Uri.parse(uri);
	}
}
