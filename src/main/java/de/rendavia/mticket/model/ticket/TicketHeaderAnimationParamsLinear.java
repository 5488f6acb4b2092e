/*
 * Parameters for a moving header image that report TYPE_LINEAR. Besides speed, it carries mode and
 * direction strings, which have getters but no setters here. Equality compares all four values,
 * including the inherited switched flag.
 */
package de.rendavia.mticket.model.ticket;

import java.util.Objects;

/**
 * Linear animation: the image moves across the area.
 */
public class TicketHeaderAnimationParamsLinear extends TicketHeaderAnimationParams
{
	/**
	 * speed in dip per second
	 */
	private int speed;

	/**
	 * "repeat" or "repeat_mirrored"
	 */
	private String mode;

	/**
	 * "horizontal" or "vertical"
	 */
	private String direction;

	@Override
	public String getType()
	{
		return TicketHeaderAnimationParams.TYPE_LINEAR;
	}

	@Override
	public int getSpeed()
	{
		return this.speed;
	}

	@Override
	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public String getMode()
	{
		return this.mode;
	}

	public String getDirection()
	{
		return this.direction;
	}

	@Override
	public String toString()
	{
		// Appends mode and direction to the base class's description.
		return super.toString() + " mode: " + this.mode + " direction: " + this.direction;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same four values that equals compares, so equal objects hash alike; a null
		// mode or direction is allowed.
		return Objects.hash(this.switched, this.speed, this.mode, this.direction);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		TicketHeaderAnimationParamsLinear other = (TicketHeaderAnimationParamsLinear) obj;
		// Objects.equals counts two null modes, or two null directions, as equal.
		return this.switched == other.switched && this.speed == other.speed
				&& Objects.equals(this.mode, other.mode) && Objects.equals(this.direction, other.direction);
	}
}
