package de.rendavia.mticket.model.ticket;

/**
 * Base for animation settings. Subclasses supply type and speed, and the switched flag is kept
 * here.
 */
public abstract class TicketHeaderAnimationParams
{

	/**
	 * defines the linear animation
	 */
	public final static String TYPE_LINEAR = "linear";
	/**
	 * defines the circular animation
	 */
	public final static String TYPE_CIRCULAR = "circular";

	/**
	 * the type parameter key that defines the type of animation
	 */
	public final static String TYPE = "type";
	/**
	 * the animation container name that holds the animation type-specific values
	 */
	public final static String ANIMATION = "animation";

	/**
	 * False by default, so the direction stays unswitched until setSwitched(true) is called.
	 */
	protected boolean switched = false;

	/**
	 * whether the direction of the animation is switched
	 *
	 * @return true if switched
	 */
	public boolean isSwitched()
	{
		return this.switched;
	}

	/**
	 *
	 * @return the type of the animation and equivalent to the shown type
	 */
	public abstract String getType();

	/**
	 *
	 * @return the speed of the animation
	 * @see #setSpeed(int)
	 */
	public abstract int getSpeed();

	/**
	 * set the speed of the animation
	 *
	 * @param speed speed of the animation
	 * @see #getSpeed()
	 */
	public abstract void setSpeed(int speed);

	/**
	 * set whether the direction of the animation is switched
	 *
	 * @param value true if switched, otherwise false
	 */
	public void setSwitched(boolean value)
	{
		this.switched = value;
	}

	@Override
	public String toString()
	{
		// Starts with a space so it can be appended to another string, as
		// TicketHeaderContentImageAnimated does. Example: " ANIMATION: type: linear switched:
		// false speed: 5".
		String string = " ANIMATION: type: "+ getType();
		string = string + " switched: " + isSwitched() + " speed: " + getSpeed();
		return string;
	}
}
