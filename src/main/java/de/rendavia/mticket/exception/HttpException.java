package de.rendavia.mticket.exception;

/**
 * Base class of Exceptions caused by an HTTP response.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 6870377349815523315L;

	public HttpException(String message) {
		super(message);
	}
}
