package de.rendavia.mticket.model.ticket;

/**
 * Marker content of type TYPE_INHERIT: the slot takes the content of the global compilation.
 */
public class TicketHeaderContentInheritance extends TicketHeaderContent
{
	@Override
	public String getType()
	{
		return TicketHeaderContent.TYPE_INHERIT;
	}

	/**
	 * All markers are alike, so every two of them are equal.
	 */
	@Override
	public int hashCode()
	{
		return getType().hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && getClass() == obj.getClass();
	}
}
