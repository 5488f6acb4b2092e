package de.rendavia.mticket.model.ticketlist;

import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of {@link BaseModel}, that contains the ticket ids returned by a sync.
 */
public class SyncResponse extends BaseModel {

    // JSON encoded name
    private List<String> tickets = new ArrayList<>();

    public List<String> getTickets() {
        return tickets;
    }
}
