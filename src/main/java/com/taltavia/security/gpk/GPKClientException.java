package com.taltavia.security.gpk;

/**
 * Failure reported by the crypto core through provider-ftc; the message carries the core's error
 * code.
 */
public class GPKClientException extends Exception {

	public GPKClientException(String message, int code) {
		// Message "No cipherStart" with code 7 reads "No cipherStart (code 7)".
		super(message + " (code " + code + ")");
	}
}
