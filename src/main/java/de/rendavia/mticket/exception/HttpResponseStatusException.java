package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * This class represents an Exception caused by an invalid HTTP response status code.
 */
public class HttpResponseStatusException extends HttpException {
	private static final long serialVersionUID = -31290193191857173L;

	private HttpResponseStatus mStatus;

	/**
	 * @param status A HttpResponseStatus instance describing the response that caused this Exception
	 */
	public HttpResponseStatusException(HttpResponseStatus status) {
		// The message is built from the status before the field is set, so a null status throws
		// here; a 404 gives text like "404 - Not Found".
		super(status.getStatusCode() + " - " + status.getStatusCodeMessage());
		mStatus = status;
	}

	/**
	 * @return The HttpResponseStatus instance describing the response that caused this Exception
	 */
	public HttpResponseStatus getHttpResponseStatus() {
		return mStatus;
	}
}
