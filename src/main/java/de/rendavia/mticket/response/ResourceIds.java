/*
 * Exposes two resource ids from the generated R class through mutable static fields, grouped by
 * resource kind; Ids holds none.
 */
package de.rendavia.mticket.response;

public final class ResourceIds {

	public static final class Drawable {
		public static int DRAWABLE_ID = de.rendavia.mticket.R.drawable.currency;
	}

	public static final class Layout {
		public static int LAYOUT_ID = de.rendavia.mticket.R.layout.general_accessibility;
	}

	public static final class Ids {
	}
}
