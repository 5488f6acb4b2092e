package de.rendavia.mticket.exception;

/**
 * Thrown when a request needs authentication that cannot be applied.
 */
public class AuthRequiredException extends Exception {
	private static final long serialVersionUID = -1969223155284630442L;

	public AuthRequiredException(String message) {
		super(message);
	}
}
