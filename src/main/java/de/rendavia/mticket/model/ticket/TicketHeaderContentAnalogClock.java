/*
 * Header content for an analog clock that reports TYPE_ANALOG_CLOCK and carries one colour string;
 * equality and hash use only that colour.
 */
package de.rendavia.mticket.model.ticket;

import java.util.Objects;

/**
 * Analog clock of type TYPE_ANALOG_CLOCK, drawn in the given colour.
 */
public class TicketHeaderContentAnalogClock extends TicketHeaderContent
{
	/**
	 * colour as "#RRGGBB" or "#AARRGGBB"
	 */
	private String color;

	@Override
	public String getType()
	{
		return TicketHeaderContent.TYPE_ANALOG_CLOCK;
	}

	public String getColor()
	{
		return this.color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	@Override
	public String toString()
	{
		return super.toString() + " color: " + this.color;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the colour, as equals compares only the colour; a null colour hashes to 0.
		return Objects.hashCode(this.color);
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
		// The getClass check above keeps a plain colour content with the same colour from
		// equalling a clock.
		return Objects.equals(this.color, ((TicketHeaderContentAnalogClock) obj).color);
	}
}
