package de.rendavia.mobileshop.ticketmanager.helper;

import android.text.TextUtils;

public class StringUtils {

	private StringUtils() {

	}

	/**
	 * Checks if the string contains only printable characters.
	 * An empty string ("") is considered graphic.
	 *
	 * @param str The string to test
	 * @return <code>true</code> if the string contains only printable characters
	 * @see {@link TextUtils#isGraphic(CharSequence)}
	 */
	public static boolean isGraphic(CharSequence str) {
		// Null yields false, while the empty string yields true.
		return (str != null) && TextUtils.isGraphic(str);
	}
}
