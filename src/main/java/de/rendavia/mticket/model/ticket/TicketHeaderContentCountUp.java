package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentCountUp extends TicketHeaderContentCount
{
	/**
	 * Set on the copy that {@link #ipsiHeaderHack(TicketTemplateContent)} places on the right side
	 * of the valid compilation; such a counter uses the warn time.
	 *
	 * @see #isUseWarnTime()
	 */
	private transient boolean mUseWarnTime;

	/**
	 * default constructor
	 */
	public TicketHeaderContentCountUp()
	{
		super();
		// type is not declared in this class, and both constructors set it to TYPE_COUNTUP.
		type = TicketHeaderContent.TYPE_COUNTUP;
	}

	/**
	 * Builds a new TicketHeaderContentCountUp.
	 * Used for cloning existing TicketHeaderContentCountUp.
	 *
	 * @param ticketHeaderContentCountUp the counter to copy
	 */
	public TicketHeaderContentCountUp(TicketHeaderContentCountUp ticketHeaderContentCountUp) {
		super(ticketHeaderContentCountUp);
		// Set again after copying, so a copy always reports TYPE_COUNTUP. mUseWarnTime is not
		// copied, so a copy starts as false.
		type = TicketHeaderContent.TYPE_COUNTUP;
	}

	/*
	 * This is a hack
	 */
	@Override
	public void ipsiHeaderHack(TicketTemplateContent ttc)
	{
		// Changes the header of ttc. This instance goes to the right side of the warn compilation,
		// and a new copy flagged to use the warn time goes to the right side of the valid
		// compilation. A missing compilation is created first. Every call makes another copy.
		super.ipsiHeaderHack(ttc);

		TicketHeader th = ttc.getHeader();
		// first: put this counter on the right side of the warn compilation,
		// creating that compilation if missing
		TicketHeaderCompilation tmpComp = th.getWarnCompilation();
		if (tmpComp == null)
		{// create dummy compilation
			tmpComp = new TicketHeaderCompilation();
			th.setWarnCompilation(tmpComp);
		}
		tmpComp.setRight(this);

		// now put a copy of this counter on the right side of the valid compilation
		tmpComp = th.getValidCompilation();
		if (tmpComp == null)
		{
			tmpComp = new TicketHeaderCompilation();
			th.setValidCompilation(tmpComp);
		}

		// A separate object, so setting the flag does not affect the instance placed in the warn
		// compilation.
		TicketHeaderContentCountUp copy = new TicketHeaderContentCountUp(this);
		copy.setUseWarnTime(true);
		tmpComp.setRight(copy);

	}

	/**
	 * sets whether this counter uses the warn time
	 */
	private void setUseWarnTime(boolean value)
	{
		// Private, so ipsiHeaderHack is the only place that sets the flag.
		this.mUseWarnTime = value;
	}

	/**
	 * @return true if this counter uses the warn time
	 */
	public boolean isUseWarnTime()
	{
		return this.mUseWarnTime;
	}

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
		// mUseWarnTime is left out of hashCode and equals, so the flagged copy equals the
		// original.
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
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		TicketHeaderContentCountUp other = (TicketHeaderContentCountUp) obj;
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
