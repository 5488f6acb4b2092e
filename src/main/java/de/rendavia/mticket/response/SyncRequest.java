package de.rendavia.mticket.response;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.ticketlist.SyncRequestBody;
import de.rendavia.mticket.model.ticketlist.SyncResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.net.URL;

/**
 * This request will be sent to the host to synchronize the ticket-list.
 */
public final class SyncRequest extends SignedJsonRequest {

	/**
	 * The models to be sent to the server.
	 */
	private SyncRequestBody requestBody;

	@Override
	protected Object parseResponse(BaseHttpResponse response) {
		return parseSyncResponse(response);
	}

	/**
	 * Private constructor.
	 * @param context
	 * @param url
	 * @param body
	 * @param requestBody The models to be sent to the server.
	 */
	private SyncRequest(Context context, URL url, String body, SyncRequestBody requestBody) {
		super(context, url, body);
		// Kept because applyAuthentication checks it for anonymous tickets.
		this.requestBody = requestBody;
	}

	/**
	 * Creates a new request instance.
	 * @param context The application context to be used.
	 * @param backendKey The backend key to be contacted.
	 * @param requestBody The models to be sent to the server.
	 * @return Returns a new instance of sync-request.
	 */
	public static SyncRequest create(Context context, String backendKey, SyncRequestBody requestBody) {
		// convert tickets to json:
		String requestBodyString = GsonUtils.getGson().toJson(requestBody);
		// Request
		URL url = BackendManager.getActiveBackend().getURL(backendKey, Backend.webservice_path_sync);
		return new SyncRequest(context, url, requestBodyString, requestBody);
	}

	@Override
	protected boolean needsAuthentication() {
		return true;
	}
	
	/**
	 * Overridden method from {@link SignedJsonRequest#applyAuthentication()}
	 * that tries to add an authentication header if requested. If that fails
	 * and the request contains anonymous tickets, the anonymous header is added instead.
	 * @throws AuthRequiredException Throws an exception if the request
	 *             contains no anonymous tickets.
	 */
	@Override
	protected void applyAuthentication() throws AuthRequiredException {
		// If authentication fails and at least one ticket is anonymous, the anonymous header is
		// sent instead. Otherwise a new exception is thrown that keeps only the message, not the
		// cause.
		try {
			super.applyAuthentication();
		} catch (AuthRequiredException e) {
			if (requestBody.hasAnonymousTickets()) {
				connection.addRequestProperty("X-TICKeos-Anonymous", "1");
			} else {
				throw new AuthRequiredException(e.getMessage());
			}
		}
	}

	private static SyncResponse parseSyncResponse(BaseHttpResponse response) {
		// Gson returns null for an empty body, so parseResponse can return a null SyncResponse.
		return GsonUtils.getGson().fromJson(response.getBody(), SyncResponse.class);
	}

}
