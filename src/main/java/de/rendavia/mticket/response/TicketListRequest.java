package de.rendavia.mticket.response;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TicketListRequest extends SignedJsonRequest {
	
	private TicketRequestBody requestBody;
	
	@Override
	protected boolean needsAuthentication() {
		return true;
	}

	@Override
    protected Object parseResponse(BaseHttpResponse response) {
    	return parseTickets(response);
    }
	
	
	/**
	 * Creates a new ticket-list request.
	 * @param context The application context to be used.
	 * @param backendKey The backend key to be contacted.
     * @param requestBody The ticket-ids.
	 * @return Returns the ticket-list request.
	 */
	public static TicketListRequest create(Context context, String backendKey, TicketRequestBody requestBody) {
		// convert tickets to json:
		String requestBodyString = GsonUtils.getGson().toJson(requestBody);
		// Request
		URL url = BackendManager.getActiveBackend().getURL(backendKey, Backend.webservice_path_ticket);
		return new TicketListRequest(context, url, requestBodyString, requestBody);
	}

	/**
	 * Private constructor.
	 * @param context
	 * @param url
	 * @param body
	 * @param requestBody The ticket-ids.
	 */
	private TicketListRequest(Context context, URL url, String body, TicketRequestBody requestBody) {
		super(context, url, body);
		// Kept because applyAuthentication checks whether all requested tickets are anonymous.
		this.requestBody = requestBody;
	}
	
	/**
	 * Overridden method from {@link SignedJsonRequest#applyAuthentication()}
	 * that tries to add an authentication header if requested. If that fails
	 * and the request contains only anonymous tickets, the anonymous header is added instead.
	 * @throws AuthRequiredException Throws an exception if the used ticket-list
	 *             contains non-anonymous tickets.
	 */
	@Override
	protected void applyAuthentication() throws AuthRequiredException {
		try {
			super.applyAuthentication();
		} catch (AuthRequiredException e) {
			// Stricter than SyncRequest: the anonymous fallback applies only when every ticket is
			// anonymous. A single personal ticket still requires authentication.
			if (requestBody.hasOnlyAnonymousTickets()) {
				connection.addRequestProperty("X-TICKeos-Anonymous", "1");
			} else {
				throw new AuthRequiredException(e.getMessage());
			}
		}
	}

	/**
	 * Parses a list of tickets from this response.
	 * @param response The JSON-response to be parsed.
	 * @return Returns the list of tickets. 
	 */
	private List<Ticket> parseTickets(BaseHttpResponse response) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		// The expected body is {"tickets": {"<id>": ticket, ...}}. Every top-level value must be
		// an object of tickets. Only the "tickets" entry is used.
		Type collectionType = new TypeToken<HashMap<String, HashMap<String, Ticket>>>() {
		}.getType();
		HashMap<String, HashMap<String, Ticket>> result = GsonUtils.getGson().fromJson(response.getBody(), collectionType);
		// An empty body gives a null result. The returned list is then empty and stored tickets
		// are not updated.
		if (result != null) {
			Map<String, Ticket> ticketMap = result.get("tickets");
			// Stored tickets are updated under the host of the request URL before the list is
			// returned.
			TicketStorageHelper.storeTickets(getContext(), url.getHost(), ticketMap);
			tickets.addAll(ticketMap.values());
		}
		return tickets;
	}
}
