/*
 * Rotation parameters that report TYPE_CIRCULAR; equality and hash combine speed with the switched
 * flag inherited from TicketHeaderAnimationParams.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Circular animation: the image turns around its centre.
 */
public class TicketHeaderAnimationParamsCircular extends TicketHeaderAnimationParams
{
	/**
	 * speed in degrees per second
	 */
	private int speed;

	@Override
	public String getType()
	{
		return TicketHeaderAnimationParams.TYPE_CIRCULAR;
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

	@Override
	public int hashCode()
	{
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; for example,
		// speed 10 with switched true gives 310+1231 = 1541.
		return 31 * this.speed + (this.switched ? 1231 : 1237);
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
		TicketHeaderAnimationParamsCircular other = (TicketHeaderAnimationParamsCircular) obj;
		return this.switched == other.switched && this.speed == other.speed;
	}
}
