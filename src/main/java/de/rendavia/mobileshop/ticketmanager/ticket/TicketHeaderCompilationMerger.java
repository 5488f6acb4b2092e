/*
 * Works out which header compilation to display for a ticket right now by layering state-specific
 * compilations over the header's global one. getActiveComilation starts from the global
 * compilation and merges the valid, warn, future and invalid compilations on top, in that order,
 * for each state the meta reports; a later state overrides slots set by an earlier one. When the
 * template has no usable header, getTicketHeader logs and saves a display failure and uses a
 * fallback header built from theme colours and the ticket's title and description.
 */
package de.rendavia.mobileshop.ticketmanager.ticket;

import android.content.Context;

import de.rendavia.mobileshop.ticketmanager.helper.EosViewUtils;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInheritance;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

public class TicketHeaderCompilationMerger {

	// Logging tag
	private static final String TAG = TicketHeaderCompilationMerger.class.getSimpleName();

	private Context mContext;

	private TicketMeta mMeta;
	private TicketTemplate mTemplate;

	public TicketHeaderCompilationMerger(Context context, TicketMeta meta, TicketTemplate template) {
		mContext = context;
		mMeta = meta;
		mTemplate = template;
	}

	public TicketHeaderCompilation getActiveComilation() {
		TicketHeader header = getTicketHeader();

		// Merge global and special ticket compilations
		TicketHeaderCompilation result = header.getGlobalCompilation();

		// The state checks are independent rather than exclusive: if a ticket is both valid and in
		// warn time, the global slots are overlaid with the valid ones and then with the warn
		// ones.
		if (mMeta.isValid(mContext)) {
			result = mergeCompilation(result, header.getValidCompilation());
		}

		if (mMeta.isWarn(mContext, header.getWarnTime())) {
			result = mergeCompilation(result, header.getWarnCompilation());
		}

		if (mMeta.isFuture(mContext)) {
			result = mergeCompilation(result, header.getFutureCompilation());
		}

		if (mMeta.isExpired(mContext)) {
			result = mergeCompilation(result, header.getInvalidCompilation());
		}

		return result;
	}

	/**
	 * Merges both TicketHeaderCompilations by taking each attribute from the specific one,
	 * unless it is a TicketHeaderContentInheritance, in which case the general one's attribute is used.
	 *
	 * @param general  General ticket content
	 * @param specific Special ticket content (e.g. valid or warn)
	 * @return resulting TicketHeaderCompilation
	 */
	private static TicketHeaderCompilation mergeCompilation(
			TicketHeaderCompilation general,
			TicketHeaderCompilation specific) {
		// Each of the five slots is taken from specific unless it holds an inheritance marker, in
		// which case general's slot is used. A null slot in specific is not an instanceof match,
		// so it is copied as null.
		TicketHeaderCompilation result = new TicketHeaderCompilation();

		if ((general != null) && (specific != null)) {
			// Merge all contents

			if (!(specific.getBackground() instanceof TicketHeaderContentInheritance)) {
				result.setBackground(specific.getBackground());
			} else {
				result.setBackground(general.getBackground());
			}

			if (!(specific.getLeft() instanceof TicketHeaderContentInheritance)) {
				result.setLeft(specific.getLeft());
			} else {
				result.setLeft(general.getLeft());
			}

			if (!(specific.getTop() instanceof TicketHeaderContentInheritance)) {
				result.setTop(specific.getTop());
			} else {
				result.setTop(general.getTop());
			}

			if (!(specific.getBottom() instanceof TicketHeaderContentInheritance)) {
				result.setBottom(specific.getBottom());
			} else {
				result.setBottom(general.getBottom());
			}

			if (!(specific.getRight() instanceof TicketHeaderContentInheritance)) {
				result.setRight(specific.getRight());
			} else {
				result.setRight(general.getRight());
			}

		} else if (general != null) {
			// When specific is null, the general instance itself is returned, so a state without a
			// compilation leaves the result unchanged. When general is null, the new empty
			// compilation is returned even if specific is set.
			result = general;
		}

		return result;
	}

	private TicketHeader getTicketHeader() {
		TicketHeader header;
		// The fallback is used when the template, its content or its header is null, or when the
		// header reports itself empty.
		if ((mTemplate == null) || (mTemplate.getContent() == null) || (mTemplate.getContent().getHeader() == null)
				|| mTemplate.getContent().getHeader().isEmpty()) {
			String msg = "TicketHeader for Ticket " + mMeta.getTicketId() + " is null or empty. Using fallback header";
			LogCat.e(TAG, "getTicketHeader(): " + msg);

			LogMessage logMsg = LogHelper.createTicketDisplayFailureLog(mMeta.getTicketId(), msg);
			// Besides logging, the failure is stored as a log message tied to the ticket id.
			LogHelper.saveLogMessage(mContext, logMsg);

			header = getFallbackTicketHeader();
		} else {
			header = mTemplate.getContent().getHeader();
		}

		return header;
	}

	private TicketHeader getFallbackTicketHeader() {
		// TicketHeader
		TicketHeader result = new TicketHeader();

		// Uses the theme's action bar colours, converted to the string form that the content
		// setters take.
		String bgColor = getColorString(R.attr.tickeos_actionbar_background);
		String textColor = getColorString(R.attr.tickeos_actionbar_text);
		// TicketTemplate header compilation on global directive scope
		TicketHeaderCompilation global = new TicketHeaderCompilation();

		TicketHeaderContentColor gl_background = new TicketHeaderContentColor();
		gl_background.setColor(bgColor);
		global.setBackground(gl_background);

		TicketHeaderContentText gl_top = new TicketHeaderContentText();
		gl_top.setText(mMeta.getTitle());
		gl_top.setColor(textColor);
		gl_top.setSize(19);
		gl_top.setBold(true);
		global.setTop(gl_top);

		TicketHeaderContentText gl_bottom = new TicketHeaderContentText();
		gl_bottom.setText(mMeta.getDescription());
		gl_bottom.setColor(textColor);
		gl_bottom.setSize(16);
		gl_bottom.setBold(false);
		gl_bottom.setItalic(true);
		global.setBottom(gl_bottom);

		// Init clock
		TicketHeaderContentAnalogClock gl_right = new TicketHeaderContentAnalogClock();
		// The clock is white in the global compilation and is swapped for a red one in the warn
		// compilation below.
		gl_right.setColor("#FFFFFF");
		global.setRight(gl_right);

		// TicketTemplate images
		if ((mTemplate != null) && (mTemplate.getContent() != null) && mTemplate.getContent().getImages().containsKey("logo")) {

			TicketHeaderContentImage gl_left = new TicketHeaderContentImage();
			gl_left.setKey("logo");
			global.setLeft(gl_left);
		}

		// Put all together
		result.setGlobalCompilation(global);

		// TicketTemplate header compilation on Warn directive scope
		TicketHeaderCompilation warn = new TicketHeaderCompilation();

		// A null slot would replace the global one, so the slots that stay are inheritance
		// markers.
		TicketHeaderContentInheritance inherit = new TicketHeaderContentInheritance();
		warn.setBackground(inherit);
		warn.setLeft(inherit);
		warn.setTop(inherit);
		warn.setBottom(inherit);

		TicketHeaderContentAnalogClock warn_right = new TicketHeaderContentAnalogClock();
		warn_right.setColor("#FF0000");
		warn.setRight(warn_right);

		result.setWarnCompilation(warn);

		// TicketHeaderCompilation on Future directive scope
		TicketHeaderCompilation future = new TicketHeaderCompilation();
		future.setBackground(inherit);
		future.setLeft(inherit);
		future.setTop(inherit);
		future.setBottom(inherit);
		// Because null is not an inheritance marker, merging the future compilation replaces the
		// clock with null instead of inheriting it.
		future.setRight(null);
		result.setFutureCompilation(future);

		return result;
	}

	/**
	 * Resolves a theme colour attribute through the context and returns it as a colour string.
	 */
	private String getColorString(int attr_id) {
		return GraphicUtils.convertColorToString(EosViewUtils.getThemeColor(mContext, attr_id));
	}
}
