/*
 * Mutable holder for ticket id, customer code and host; its getters return these public fields to
 * satisfy TicketIdentification.
 */
package de.bravito.awt17;

import de.rendavia.mticket.model.ticket.TicketIdentification;

class MyTicketIdentification implements TicketIdentification{

    public String TicketId;
    public String CustomerCode;
    public String Host;

    public String getTicketId(){
        return TicketId;
    }
    public String getCustomerCode(){
        return CustomerCode;
    }
    public String getHost(){
        return Host;
    }
}
