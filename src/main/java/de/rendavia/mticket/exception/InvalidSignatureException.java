package de.rendavia.mticket.exception;

/**
 * Thrown when the signature of a server response does not match its body.
 */
public class InvalidSignatureException extends Exception {
	private static final long serialVersionUID = 2741868394071102216L;

	public InvalidSignatureException(String message) {
		super(message);
	}
}
