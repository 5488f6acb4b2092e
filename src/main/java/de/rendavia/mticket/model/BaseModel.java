package de.rendavia.mticket.model;

/**
 * Common superclass of the models read from the server (TicketMeta, TicketTemplate, SyncResponse).
 */
public class BaseModel {

	public BaseModel() {
	}
}
