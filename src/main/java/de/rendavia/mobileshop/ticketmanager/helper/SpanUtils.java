package de.rendavia.mobileshop.ticketmanager.helper;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * This class provides static definitions of often used spans like text size and styles.
 *
 */
public class SpanUtils {

	// TEXT FORMATS
	public static final RelativeSizeSpan SPAN_HEAD = new RelativeSizeSpan(1.2f);
	/**
	 * Each span is one shared instance; setting the same object twice on one text moves it instead
	 * of adding a second styled range.
	 */
	public static final RelativeSizeSpan SPAN_HEAD2 = new RelativeSizeSpan(1.4f);
	public static final RelativeSizeSpan SPAN_SMALL = new RelativeSizeSpan(.9f);
	public static final StyleSpan SPAN_ITALIC = new StyleSpan(Typeface.ITALIC);

	private SpanUtils() {}

	/**
	 * Resets a <code>SpannableStringBuilder</code>, removing all spans (those bound to the object and those appended to it) and removing all the text.
	 * @param sb SpannableStringBuilder to clear
	 * @return The provided SpannableStringBuilder instance.
	 */
	public static SpannableStringBuilder clear(SpannableStringBuilder sb) {
		sb.clearSpans();
		sb.clear();
		return sb;
	}
}
