/*
 * Builds LogMessage records for ticket events (download confirmed, display failure, expired
 * certificate, failed signature check) and stores them through a lazily created LogMessageTable.
 * Each create method sets a message code, a readable message and key-value parameters, then
 * appends device parameters via addDeviceParams. saveLogMessage then persists the result. The
 * table is kept in a static field and built from the first Context passed in.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.response.LogMessageTable;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogHelper {

    private static final String TICKET_DOWNLOAD_CONFIRM = "ticket_download_confirm";
    private static final String TICKET_DISPLAY_FAILURE = "ticket_display_failure";
    private static final String TICKET_CERTIFICATE_EXPIRED = "ticket_certificate_expired";
    private static final String TICKET_SIGNATURE_FAILURE = "ticket_signature_failure";

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Created on first use by getLogMessageStore or saveLogMessage and reused afterwards, so later
     * Context arguments do not affect it.
     */
    private static LogMessageTable logMessageStore;

    private LogHelper() {
    }

    private static LogMessageTable getLogMessageStore(Context context) {
        if (logMessageStore == null) {
            logMessageStore = new LogMessageTable(context, DatabaseProvider.getInstance(context));
        }

        return logMessageStore;
    }


    public static LogMessage createTicketDownloadConfirmLog(String host, TicketTemplate ticketTemplate) {
        LogMessage logMsg = new LogMessage();

        logMsg.setHost(host);
        logMsg.setMessageCode(TICKET_DOWNLOAD_CONFIRM);
        // Only the download log carries a host; the other builders leave it unset. ticketTemplate
        // must not be null.
        logMsg.setMessage("Ticket " + ticketTemplate.getPurchaseId() + " wurde erfolgreich heruntergeladen.");
        logMsg.addParam(new KeyValueParam("ticket_id", ticketTemplate.getPurchaseId()));
        logMsg.addDeviceParams();

        return logMsg;
    }

    public static LogMessage createTicketDisplayFailureLog(String ticket_id, String message) {
        LogMessage logMsg = new LogMessage();

        logMsg.setMessageCode(TICKET_DISPLAY_FAILURE);
        logMsg.setMessage(message);
        logMsg.addParam(new KeyValueParam("ticket_id", ticket_id));
        logMsg.addDeviceParams();

        return logMsg;
    }

    public static LogMessage createTicketCertificateExpiredLog(X509Certificate cert) {
        LogMessage logMsg = new LogMessage();
        // Locale.US keeps the output independent of the device locale. The time zone is the device
        // default.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);

        logMsg.setMessageCode(TICKET_CERTIFICATE_EXPIRED);
        logMsg.setMessage("Zertifikat ist abgelaufen");
        logMsg.addParam(new KeyValueParam("certificate_identifier",
                cert.getSubjectX500Principal().getName()));
        logMsg.addParam(new KeyValueParam("expired_date", df.format(cert.getNotAfter())));
        logMsg.addDeviceParams();

        return logMsg;
    }

    public static LogMessage createTicketSignatureFailure(String message, String purchaseId,
                                                          X509Certificate cert, String data,
                                                          String signature) {
        LogMessage logMsg = new LogMessage();

        logMsg.setMessageCode(TICKET_SIGNATURE_FAILURE);
        logMsg.setMessage("Signaturprüfung ist fehlgeschlagen: " + message);
        logMsg.addParam(new KeyValueParam("ticket_id", purchaseId));

        // A missing certificate is recorded as the literal text "null", so the parameter is always
        // present.
        if (cert != null) {
            logMsg.addParam(new KeyValueParam("certificate_identifier",
                    cert.getSubjectX500Principal().getName()));
        }
        else {
            logMsg.addParam(new KeyValueParam("certificate_identifier", "null"));
        }

        // The signed data and signature text go into the log as passed in, alongside the ticket
        // id.
        logMsg.addParam(new KeyValueParam("data", data));
        logMsg.addParam(new KeyValueParam("signature", signature));

        logMsg.addDeviceParams();

        return logMsg;
    }

    public static void saveLogMessage(Context context, LogMessage logMsg) {
        if (logMessageStore == null) {
            logMessageStore = new LogMessageTable(context, DatabaseProvider.getInstance(context));
        }

        // save is called on whatever store exists, even if it was created earlier with another
        // Context.
        logMessageStore.save(logMsg);
    }

}
