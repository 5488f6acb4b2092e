package de.rendavia.mticket.model.ticket;

import java.util.Map;

/**
 * Counter content that adds a default schemata name and a schemata map to the text content.
 */
public abstract class TicketHeaderContentCount extends TicketHeaderContentText
{


	/**
	 * name of the default schemata
	 */
	private String schemata_default;

	/**
	 * the schemata map
	 */
	private Map<String, String> schemata;

	/**
	 * default constructor
	 */
	public TicketHeaderContentCount()
	{
		super();
	}

	/**
	 * Builds a new TicketHeaderContentCount.
	 *
	 * @param ticketHeaderContentCount the counter to copy
	 */
	public TicketHeaderContentCount(TicketHeaderContentCount ticketHeaderContentCount) {
		super(ticketHeaderContentCount);
		// The copy shares the same map instance, so changes to the map show in both objects.
		this.schemata_default = ticketHeaderContentCount.schemata_default;
		this.schemata = ticketHeaderContentCount.schemata;
	}

	/**
	 * returns the default schemata
	 *
	 * @return name of the default schemata
	 */
	public String getDefaultSchemata()
	{
		return this.schemata_default;
	}

	/**
	 * returns the {@link Map} of schemata
	 *
	 * @return map of schemata
	 */
	public Map<String, String> getSchemata()
	{
		return this.schemata;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContentText#toString()
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only the two schemata fields are hashed. equals also ignores the inherited fields, so
		// the two stay consistent.
		result = prime * result + ((this.schemata == null) ? 0 : this.schemata.hashCode());
		result = prime * result + ((this.schemata_default == null) ? 0 : this.schemata_default.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Because of getClass, a countdown never equals a countup even when their schemata match.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		TicketHeaderContentCount other = (TicketHeaderContentCount) obj;
		if (this.schemata == null)
		{
			if (other.schemata != null)
			{
				return false;
			}
		}
		else if (!this.schemata.equals(other.schemata))
		{
			return false;
		}
		if (this.schemata_default == null)
		{
			if (other.schemata_default != null)
			{
				return false;
			}
		}
		else if (!this.schemata_default.equals(other.schemata_default))
		{
			return false;
		}
		return true;
	}
}
