package de.rendavia.mticket.exception;

/**
 * Thrown when a ticket certificate is missing, not valid at this time or not signed by the root
 * certificate.
 */
public class InvalidCertificateException extends Exception {
	private static final long serialVersionUID = -5083624016397462771L;

	public InvalidCertificateException(String message) {
		super(message);
	}

	public InvalidCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidCertificateException(Throwable cause) {
		super(cause);
	}
}
