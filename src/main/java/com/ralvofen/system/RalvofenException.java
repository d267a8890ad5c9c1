package com.ralvofen.system;

/**
 * A failure of a device or server command, with the 2-byte error code that it replied, where it
 * replied one.
 */
public class RalvofenException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The code given when no reply came in time */
	public static final byte[] TIMEOUT_ERROR_CODE = { (byte) 0xFF, (byte) 0xFF };

	private final byte[] errorCode;

	public RalvofenException(String message) {
		this(message, (byte[]) null);
	}

	public RalvofenException(String message, byte[] errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public RalvofenException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = null;
	}

	public byte[] getErrorCode() {
		return errorCode;
	}
}
