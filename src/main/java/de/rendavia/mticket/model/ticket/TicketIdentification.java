package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.HostIdentification;

/**
 * What identifies a ticket towards the server: host, ticket (purchase) id and customer code.
 */
public interface TicketIdentification extends HostIdentification {

	String getTicketId();

	String getCustomerCode();
}
