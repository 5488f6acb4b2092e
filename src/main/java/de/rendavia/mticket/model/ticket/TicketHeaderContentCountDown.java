/*
 * Marks countdown content in a ticket header, adding only a type string to the schemata held by
 * TicketHeaderContentCount. hashCode and equals fold this type into the parent's results.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentCountDown extends TicketHeaderContentCount
{
	/**
	 * type constant
	 */
	private String type = TicketHeaderContent.TYPE_COUNTDOWN;

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContent#getType()
	 */
	@Override
	public String getType()
	{
		return this.type;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContentCount#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starting from the parent's hash keeps the schemata in the result, matching equals, which
		// also compares them through the parent.
		int result = super.hashCode();
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContentCount#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The parent's equals already returns false for null or for a different class, so the
		// class check and cast below cannot fail.
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		TicketHeaderContentCountDown other = (TicketHeaderContentCountDown) obj;
		if (this.type == null)
		{
			if (other.type != null)
			{
				return false;
			}
		}
		else if (!this.type.equals(other.type))
		{
			return false;
		}
		return true;
	}
}
