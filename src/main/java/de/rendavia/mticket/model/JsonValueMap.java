package de.rendavia.mticket.model;

import java.util.HashMap;
import java.util.Map;

/**
 * specialized map type for json values, distinct from general purpose HashMaps
 */
public class JsonValueMap extends HashMap<String, Object>
{

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = -7210454136650049779L;

	/**
	 * creates a new value map
	 */
	public JsonValueMap()
	{
		// Starts with HashMap's default capacity and load factor.
		super();
	}
	/**
	 * creates a new value map
	 * @param initialCapacity initial size of inline map
	 * @param loadFactor load factor floating point
	 */
	public JsonValueMap(int initialCapacity, float loadFactor)
	{
		// HashMap throws IllegalArgumentException for a negative capacity or for a load factor
		// that is zero, negative or NaN.
		super(initialCapacity, loadFactor);
	}
	/**
	 * creates a new value map
	 * @param initialCapacity initial size of inline map
	 */
	public JsonValueMap(int initialCapacity)
	{
		super(initialCapacity);
	}
	/**
	 * creates a new value map
	 * @param m map to put into the value map
	 */
	public JsonValueMap(Map<? extends String, ? extends Object> m)
	{
		// Copies the entries of m, so later changes to m do not reach this map.
		super(m);
	}
}
