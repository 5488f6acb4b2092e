package de.rendavia.mticket.model.ticket;

import java.util.Objects;

/**
 * Text content of type TYPE_TEXT, and the base of the counters.
 */
public class TicketHeaderContentText extends TicketHeaderContent
{
	/**
	 * Transient, so Gson leaves it to the constructors: TicketHeaderContentCountDown declares a
	 * JSON field of the same name. The counters set their own type here or in that field.
	 */
	protected transient String type = TicketHeaderContent.TYPE_TEXT;

	private String text;
	private String color;
	private int size;
	private boolean bold;
	private boolean italic;
	/**
	 * "left", "center" or "right"; left unless the JSON says otherwise
	 */
	private String alignment = "left";

	/**
	 * default constructor
	 */
	public TicketHeaderContentText()
	{
		super();
	}

	/**
	 * Builds a copy of the given text content.
	 *
	 * @param other the text content to copy
	 */
	public TicketHeaderContentText(TicketHeaderContentText other)
	{
		super();
		this.type = other.type;
		this.text = other.text;
		this.color = other.color;
		this.size = other.size;
		this.bold = other.bold;
		this.italic = other.italic;
		this.alignment = other.alignment;
	}

	@Override
	public String getType()
	{
		return this.type;
	}

	public String getText()
	{
		return this.text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getColor()
	{
		return this.color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isBold()
	{
		return this.bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public boolean isItalic()
	{
		return this.italic;
	}

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public String getAlignment()
	{
		return this.alignment;
	}

	@Override
	public String toString()
	{
		return super.toString() + " text: " + this.text;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.type, this.text, this.color, this.size, this.bold, this.italic, this.alignment);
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
		TicketHeaderContentText other = (TicketHeaderContentText) obj;
		return Objects.equals(this.type, other.type) && Objects.equals(this.text, other.text)
				&& Objects.equals(this.color, other.color) && this.size == other.size
				&& this.bold == other.bold && this.italic == other.italic
				&& Objects.equals(this.alignment, other.alignment);
	}
}
