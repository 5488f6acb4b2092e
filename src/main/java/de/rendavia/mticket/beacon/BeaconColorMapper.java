/*
 * Maps a beacon major number to a color, either as a hex string or parsed into an int through
 * GraphicUtils; majors 1 to 5 are in the table and any other major looks up null.
 */
package de.rendavia.mticket.beacon;

import android.util.SparseArray;

import de.rendavia.mticket.common.GraphicUtils;

public class BeaconColorMapper {
	/**
	 * The table is filled once in the static block and never changed afterwards, so both getters
	 * read the same fixed entries.
	 */
	private static final SparseArray<String> colorHexByMajor = new SparseArray<String>(5);
	static {
		colorHexByMajor.put(1, "#FF0000");
		colorHexByMajor.put(2, "#00FF00");
		colorHexByMajor.put(3, "#0000FF");
		colorHexByMajor.put(4, "#FFFF00");
		colorHexByMajor.put(5, "");
	}

	public static String getColorHex(final int major) {
		return colorHexByMajor.get(major);
	}

	public static int getColor(final int major) {
		return GraphicUtils.parseColor(colorHexByMajor.get(major));
	}
}
