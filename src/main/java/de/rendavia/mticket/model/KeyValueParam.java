/*
 * A key-value pair whose fields are set only in the constructor; equality and hash cover both
 * fields, and either field may be null, so pairs can be set members or map keys.
 */
package de.rendavia.mticket.model;

/**
 * A key-value pair, serialized as {"key": ..., "value": ...}.
 */
public class KeyValueParam {

	private String key;
	private String value;

	public KeyValueParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field counts as 0; for example, key and value both null give 31*(31*1+0)+0 = 961.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		KeyValueParam other = (KeyValueParam) obj;
		return (key == null ? other.key == null : key.equals(other.key))
				&& (value == null ? other.value == null : value.equals(other.value));
	}
}
