package de.rendavia.mticket.model.ticket;

import java.util.List;
import java.util.Objects;

/**
 * Colour gradient content of type TYPE_GRADIENT.
 */
public class TicketHeaderContentGradient extends TicketHeaderContent
{
	/**
	 * the gradient's colours in order, each "#RRGGBB" or "#AARRGGBB"
	 */
	private List<String> colors;

	/**
	 * "horizontal" (left to right) or "vertical" (top to bottom)
	 */
	private String direction;

	@Override
	public String getType()
	{
		return TicketHeaderContent.TYPE_GRADIENT;
	}

	public List<String> getColors()
	{
		return this.colors;
	}

	public String getDirection()
	{
		return this.direction;
	}

	@Override
	public String toString()
	{
		return super.toString() + " colors: " + this.colors + " direction: " + this.direction;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.colors, this.direction);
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
		TicketHeaderContentGradient other = (TicketHeaderContentGradient) obj;
		return Objects.equals(this.colors, other.colors) && Objects.equals(this.direction, other.direction);
	}
}
