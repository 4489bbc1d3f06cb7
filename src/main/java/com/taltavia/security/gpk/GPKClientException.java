package com.taltavia.security.gpk;

/**
 * Failure reported by the crypto core through provider-ftc, with the core's error code.
 */
public class GPKClientException extends Exception {

	private final int code;

	public GPKClientException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
