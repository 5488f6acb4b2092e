/*
 * Collects ticket identifications into the request body for a sync, kept in one list that either
 * starts empty or is passed in whole.
 */
package de.rendavia.mticket.model.ticketlist;

import de.rendavia.mticket.model.ticket.TicketIdentification;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body listing the anonymous tickets to sync.
 */
public class SyncRequestBody {

    // JSON encoded name
    private List<TicketIdentification> anonymous_tickets = new ArrayList<>();

    public SyncRequestBody() {
    }

    /**
     * Keeps the given list itself rather than a copy. With a null list, hasAnonymousTickets
     * reports false and addAnonymousTicket fails.
     */
    public SyncRequestBody(List<TicketIdentification> ticketIdentList) {
        this.anonymous_tickets = ticketIdentList;
    }

    public void addAnonymousTicket(TicketIdentification ticketIdent) {
        anonymous_tickets.add(ticketIdent);
    }

    public boolean hasAnonymousTickets() {
        return (anonymous_tickets != null && anonymous_tickets.size() > 0);
    }
}
