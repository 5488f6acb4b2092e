/*
 * Builds the body for loading tickets. Callers add plain id strings or identifications; both go
 * into one mixed list, and identifications are wrapped as TicketReference. A transient flag
 * records whether any plain id was added. setLoadDetails sets the details flag and, when true,
 * also the parameters flag. It sets the aztec content flag as well when the active backend
 * supports NFC ticket control and the device is NFC capable.
 */
package de.rendavia.mticket.model.ticketlist;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.NfcHelper;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body for loading tickets.
 */
public class TicketRequestBody {

    private boolean details;
    /**
     * Contains ticket id strings and {@link TicketReference} objects wrapping a
     * TicketIdentification.
     */
    private List<Object> tickets = new ArrayList<>();
    private boolean provide_aztec_content = false;
    private boolean parameters = false;
    /**
     * Starts true and is cleared only by addTicket(String), so an empty body, or one with only
     * identifications, reports true. Being transient, it stays out of the serialized form.
     */
    private transient boolean anonymousOnly = true;

    public void addTicketIds(List<String> ticketIds) {
        if (ticketIds != null) {
            for (String ticketId :
                    ticketIds) {
                addTicket(ticketId);
            }
        }
    }

    public void addTicketIdentifications(List<TicketIdentification> ticketIdentList) {
        if (ticketIdentList != null) {
            for (TicketIdentification ticketIdent :
                    ticketIdentList) {
                addTicket(ticketIdent);
            }
        }
    }

    public void addTicket(String ticketId) {
        if (ticketId != null) {
            tickets.add(ticketId);
            anonymousOnly = false;
        }
    }

    public void addTicket(TicketIdentification ticketIdent) {
        if (ticketIdent != null) {
            TicketReference ticketRef = new TicketReference(ticketIdent);
            tickets.add(ticketRef);
        }
    }

    public void setLoadDetails(Context context, boolean loadDetails) {
        this.details = loadDetails;
        // Passing false clears details but leaves aztec content and parameters as an earlier true
        // call set them.
        if (loadDetails) {
            if (BackendManager.getActiveBackend().hasFeatureTicketControlNfc() && NfcHelper.isNfcCapable(context)) {
                this.provide_aztec_content = true;
            }
            this.parameters = true;
        }

    }

    public boolean hasDetails() {
        return details;
    }

    public boolean hasAztecContent() {
        return provide_aztec_content;
    }

    public boolean hasParameters() {
        return parameters;
    }

    public boolean hasOnlyAnonymousTickets() {
        return anonymousOnly;
    }
}
