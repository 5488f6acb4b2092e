/*
 * Describes an animated image in a ticket header: the image settings of TicketHeaderContentImage
 * plus an optional TicketHeaderAnimationParams. toString, hashCode and equals each extend the
 * parent's result with the animation, and hashCode and equals also add the type; a missing
 * animation is treated as empty, or as equal to another missing one.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentImageAnimated extends TicketHeaderContentImage
{
	/**
	 * type constant
	 */
	private String type = TicketHeaderContent.TYPE_ANIMATED_IMAGE;

	/**
	 * the animation parameters
	 */
	private TicketHeaderAnimationParams animation;

	@Override
	public String getType()
	{
		return this.type;
	}

	/**
	 * returns the animation parameters
	 *
	 * @return {@link TicketHeaderAnimationParams}
	 */
	public TicketHeaderAnimationParams getAnimation()
	{
		return this.animation;
	}

	/**
	 * sets the animation parameters
	 *
	 * @param parameters {@link TicketHeaderAnimationParams}
	 */
	public void setAnimation(TicketHeaderAnimationParams parameters)
	{
		// Null is allowed; toString, hashCode and equals all handle a missing animation.
		this.animation = parameters;
	}

	@Override
	public String toString()
	{
		String string = super.toString();
		// A null animation adds nothing; otherwise the animation's own text is appended directly
		// with no separator, and the base TicketHeaderAnimationParams text begins with a space for
		// this reason.
		string += (this.getAnimation() == null) ? "" : this.getAnimation().toString();
		return string;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContentImage#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.animation == null) ? 0 : this.animation.hashCode());
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.rendavia.mticket.model.ticket.TicketHeaderContentImage#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The parent's comparison runs first, so image settings must match before the animation
		// and type are checked below.
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		TicketHeaderContentImageAnimated other = (TicketHeaderContentImageAnimated) obj;
		if (this.animation == null)
		{
			if (other.animation != null)
			{
				return false;
			}
		}
		else if (!this.animation.equals(other.animation))
		{
			return false;
		}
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
