package de.rendavia.mticket.model.log;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Result of a log upload: the messages sent and the status the server answered with.
 */
public class LogResponse {

    private List<LogMessage> logMessages;
    private HttpResponseStatus status;

    public LogResponse() {
    }

    public List<LogMessage> getLogMessages() {
        return logMessages;
    }

    public void setLogMessages(List<LogMessage> logMessages) {
        this.logMessages = logMessages;
    }

    /**
     * @return the response status, or null when no response arrived
     */
    public HttpResponseStatus getStatus() {
        return status;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }
}
