package de.rendavia.mticket.model;

/**
 * Anything that belongs to a host (server), e.g. to group requests per host.
 */
public interface HostIdentification {

	String getHost();
}
