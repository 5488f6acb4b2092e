package de.rendavia.mticket.model.ticket;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class TicketTemplateContent {

	public static final String GLOBAL = "global";
	public static final String INVALID = "invalid";
	public static final String VALID = "valid";
	public static final String FUTURE = "future";
	/**
	 * Key into images, read by getBackgroundImage.
	 */
	public static final String BACKGROUND = "background";

	public static final String TYPE_IPSI = "ipsi";

	@SuppressWarnings("unused")
	private static final String TAG = TicketTemplateContent.class.getSimpleName();

	/** Template Type: Can be "ipsi" or not existing **/
	private String type;
	/** Width of the logo in the header.
	 * Values with digit will be treated as pixel-width. Values with % will be treated as percent **/ 
	private String logo_width;

	/** HEADER **/
	private TicketHeader header;

	/** IMAGES **/
	private HashMap<String, String> images;

	/** STYLES **/
	private HashMap<String, String> styles;

	/** PAGES **/
	private List<String> pages;

	/** SpecialAnimation **/
	private TicketHeaderContent security_animation;

	/**
	 * Only acts when security_animation is present. It creates a missing header or global
	 * compilation and replaces any existing global background with a fixed color. It then lets
	 * security_animation adjust this content. Returns whether anything was changed.
	 */
	public boolean ipsiHeaderHack() {
		if(security_animation != null) {
			if(header == null) {
				header = new TicketHeader();
			}
			TicketHeaderCompilation headerGlobal = header.getGlobalCompilation();
			if(headerGlobal == null) {
				headerGlobal = new TicketHeaderCompilation();
				header.setGlobalCompilation(headerGlobal);
			}
			TicketHeaderContentColor bgcolor = new TicketHeaderContentColor();
			bgcolor.setColor("#80808080");
			headerGlobal.setBackground(bgcolor);

			security_animation.ipsiHeaderHack(this);
			return true;

		} else {
			return false;
		}
	}

	public TicketHeader getHeader() {
		return header;
	}

	public void setHeader(TicketHeader header) {
		this.header = header;
	}

	public HashMap<String, String> getImages() {
		return images;
	}

	public void setImages(HashMap<String, String> images) {
		this.images = images;
	}

	public HashMap<String, String> getStyles() {
		return styles;
	}

	public String getStyle(String key) {
		// A missing key or null styles map yields an empty string rather than null. A key mapped
		// to null still returns null.
		String result = "";
		if (styles != null && styles.containsKey(key)) {
			result = styles.get(key);
		}
		return result;
	}

	public void setStyles(HashMap<String, String> styles) {
		this.styles = styles;
	}

	public List<String> getPages() {
		return pages;
	}

	public void setPages(List<String> pages) {
		this.pages = pages;
	}


	/**
	 * Returns the web-Image URL to the background image.
	 * @return URL to the web-Image. Null, if no such image is set up.
	 */
	public String getBackgroundImage() {
		// No images map, or a missing key, returns null.
		return (images == null) ? null : images.get(BACKGROUND);
	}

	/**
	 * Returns the Type of this template.
	 * @return the type of the template as described on top. Can be null.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns a String describing the width of the logo texture in px/percent of the logo size, as specified by the host.
	 * @return a String with numerical values followed by either px or %. Can be null, if no logo is provided in the first place.
	 */
	public String getLogoWidth() {
		return logo_width;
	}

	/**
	 * type, logo_width and security_animation do not take part in equality or hashing.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((header == null) ? 0 : header.hashCode());
		result = prime * result + ((images == null) ? 0 : images.hashCode());
		result = prime * result + ((pages == null) ? 0 : pages.hashCode());
		result = prime * result + ((styles == null) ? 0 : styles.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TicketTemplateContent other = (TicketTemplateContent)obj;
		if (header == null) {
			if (other.header != null)
				return false;
		} else if (!header.equals(other.header))
			return false;
		if (images == null) {
			if (other.images != null)
				return false;
		} else if (!images.equals(other.images))
			return false;
		if (pages == null) {
			if (other.pages != null)
				return false;
		} else if (!pages.equals(other.pages))
			return false;
		if (styles == null) {
			if (other.styles != null)
				return false;
		} else if (!styles.equals(other.styles))
			return false;
		return true;
	}
}
