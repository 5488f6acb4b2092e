package de.rendavia.mticket.model.ticket;

import java.util.Objects;

/**
 * Image content of type TYPE_IMAGE. The key names one of the template's images.
 */
public class TicketHeaderContentImage extends TicketHeaderContent
{
	/**
	 * No type field here: TicketHeaderContentImageAnimated declares one, and Gson rejects two
	 * fields of the same name.
	 */
	private String key;

	@Override
	public String getType()
	{
		return TicketHeaderContent.TYPE_IMAGE;
	}

	public String getKey()
	{
		return this.key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	@Override
	public String toString()
	{
		return super.toString() + " key: " + this.key;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(this.key);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// getClass, so an animated image never equals a static one with the same key.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		return Objects.equals(this.key, ((TicketHeaderContentImage) obj).key);
	}
}
