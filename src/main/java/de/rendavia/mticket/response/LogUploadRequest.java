/*
 * Builds a signed JSON request that uploads a batch of log messages to the active backend's log
 * path. create serializes the list under a "logs" key, resolves the URL for the given backend key,
 * and keeps the list itself in the instance. When the response arrives, parseResponse wraps that
 * same list together with the HTTP status in a LogResponse.
 */
package de.rendavia.mticket.response;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;

public final class LogUploadRequest extends SignedJsonRequest {

	/**
	 * The log messages sent with this request.
	 */
	private List<LogMessage> logMessages;

	@Override
	protected boolean needsAuthentication() {
		return false;
	}

	/**
	 * Left empty, so no HTTP status raises an exception at this step; the status is handed on
	 * inside the LogResponse instead.
	 */
	@Override
	protected void checkResponseStatus(HttpResponseStatus statusCode) throws HttpResponseStatusException {
	}

	@Override
	protected Object parseResponse(BaseHttpResponse response) {
		return toLogResponse(response);
	}

	@Override
	protected void verifyResponseSignature(BaseHttpResponse response) throws InvalidSignatureException {
	}

	private LogUploadRequest(Context context, URL url, String requestBody, List<LogMessage> logMsgList) {
		super(context, url, requestBody);
		logMessages = logMsgList;
	}

	public static LogUploadRequest create(Context context, String backendKey, List<LogMessage> logMessages) {
		// Type
		Type messageListType = new TypeToken<List<LogMessage>>() {
		}.getType();
		// Root - object
		JsonObject rootObject = new JsonObject();
		// Passing the explicit List<LogMessage> type gives Gson the element type that erasure
		// would hide; the tree becomes the root's "logs" array, e.g. {"logs":[...]}.
		JsonElement logMessageList = GsonUtils.getGson().toJsonTree(logMessages, messageListType);
		rootObject.add("logs", logMessageList);
		// Request
		URL url = BackendManager.getActiveBackend().getURL(backendKey, Backend.webservice_path_log);
		return new LogUploadRequest(context, url, rootObject.toString(), logMessages);
	}

	private LogResponse toLogResponse(BaseHttpResponse response) {
		LogResponse logResponse = new LogResponse();
		logResponse.setLogMessages(logMessages);
		// A null response still yields a LogResponse that carries the messages but has no status
		// set.
		if (response != null) {
			logResponse.setStatus(response.getHttpResponseStatus());
		}
		return logResponse;
	}

}
