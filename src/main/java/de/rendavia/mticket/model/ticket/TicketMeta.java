/*
 * Holds the descriptive data and validity timeline of one purchased ticket, and works out its
 * display state from the current time. Dates are stored as Date objects but set and read as long
 * milliseconds, and the two display-end fields use -1 to mean "absent". The checks isFuture,
 * isWarn, isValid, isExpired and isTemplateExpired each read ServiceUtils.getCurrentTimestamp.
 * getNextPeriodBegin and getCurrentPeriodBegin apply those checks in a fixed order (future, warn,
 * valid, otherwise invalid) to find the bounds of the current display phase. Transient flags hold
 * UI state (template present, loading, download error) that equals and hashCode ignore.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.BaseModel;

import java.util.Date;

/**
 * Base/Meta Data Model for a Ticket
 *
 */
public class TicketMeta extends BaseModel implements TicketIdentification {

	/**
	 * Internal ID (Host+Purchase+Backend)
	 */
	private String meta_id;

	/**
	 * These three values form the composite ID built by getMetaId, so a ticket is only fully
	 * identified once all three are set.
	 */
	private String host;
	private String purchase_id;
	private String backend_key;

	private String title;

	private String description;
	private boolean anonymous;
	private String customer_code;
	private String vu_name;
	private String vu_role;
	private Date validity_begin;
	private Date validity_end;
	private Date display_valid_end;
	private Date purchase_datetime;
	/**
	 * Runtime-only UI flag: it is transient, so serialization that honours the modifier skips it,
	 * and equals and hashCode ignore it.
	 */
	private transient boolean hasTemplate = false;
	private Date display_ticket_template_end;
	private String valid_datetime_string;
	private String distribution_method;

	private String parameters;

	/**
	 * Transient UI state set by callers during download; it is not part of the stored ticket data
	 * or its equality.
	 */
	private transient boolean loading = false;
	private transient boolean hasDownloadError = false;

	/**
	 * The ID is built lazily and then cached. For example, host "h", purchase "42" and backend "b"
	 * give "h_42_b". A null part appears as the text "null", and changing a part later does not
	 * rebuild an ID that is already cached.
	 */
	public String getMetaId() {
		if (meta_id == null) {
			meta_id = host + "_" + purchase_id + "_" + backend_key;
		}
		return meta_id;
	}

	public void setMetaId(String meta_id) {
		this.meta_id = meta_id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The TicketIdentification ticket ID is the purchase_id field; setTicketId writes the same
	 * field.
	 */
	public String getTicketId() {
		return purchase_id;
	}

	public void setTicketId(String ticketId) {
		this.purchase_id = ticketId;
	}

	public String getBackendKey() {
		return backend_key;
	}

	public void setBackendKey(String backend_key) {
		this.backend_key = backend_key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * TextUtils.isGraphic is false for text with no printable character, so a description of only
	 * whitespace counts as absent.
	 */
	public boolean hasDescription() {
		return description != null && TextUtils.isGraphic(description);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getCustomerCode() {
		return customer_code;
	}

	public void setCustomerCode(String customer_code) {
		this.customer_code = customer_code;
	}

	public String getVUName() {
		return vu_name;
	}

	public void setVUName(String vu_name) {
		this.vu_name = vu_name;
	}

	public String getVURole() {
		return vu_role;
	}

	public void setVURole(String vu_role) {
		this.vu_role = vu_role;
	}

	/**
	 * This unboxes the Date directly, so it throws a NullPointerException if validity_begin was
	 * never set; getValidityEnd and getPurchaseDatetime behave the same way.
	 */
	public long getValidityBegin() {
		return validity_begin.getTime();
	}

	public void setValidityBegin(long validity_begin) {
		this.validity_begin = new Date(validity_begin);
	}

	public long getValidityEnd() {
		return validity_end.getTime();
	}

	public void setValidityEnd(long validity_end) {
		this.validity_end = new Date(validity_end);
	}

	/**
	 * This is true only for a stored, non-negative time, which matches the sentinel handling in
	 * setDisplayValidEnd.
	 */
	public boolean hasDisplayValidEnd() {
		return display_valid_end != null && display_valid_end.getTime() >= 0;
	}

	public long getDisplayValidEnd() {
		return display_valid_end != null ? display_valid_end.getTime() : -1;
	}

	/**
	 * A negative input clears the field, and getDisplayValidEnd then reports -1, so -1 round-trips
	 * as "no display end".
	 */
	public void setDisplayValidEnd(long display_valid_end) {
		if (display_valid_end >= 0) {
			this.display_valid_end = new Date(display_valid_end);
		} else {
			this.display_valid_end = null;
		}
	}

	/**
	 * When a display end is present it replaces validity_end whether it is earlier or later;
	 * otherwise validity_end is used and must be set.
	 */
	public long getEffectiveValidityEnd() {
		return hasDisplayValidEnd() ? display_valid_end.getTime() : validity_end.getTime();
	}

	public boolean hasDisplayTicketTemplateEnd() {
		return display_ticket_template_end != null && display_ticket_template_end.getTime() >= 0;
	}

	public long getDisplayTicketTemplateEnd() {
		return display_ticket_template_end != null ? display_ticket_template_end.getTime() : -1;
	}

	/**
	 * This uses the same negative-means-absent rule as setDisplayValidEnd.
	 */
	public void setDisplayTicketTemplateEnd(long display_ticket_template_end) {
		if (display_ticket_template_end >= 0) {
			this.display_ticket_template_end = new Date(display_ticket_template_end);
		} else {
			this.display_ticket_template_end = null;
		}
	}

	/**
	 * Returns the end time for ticket display on the basis of "display_ticket_template_end". If "display_ticket_template_end"
	 * is not available, getEffectiveValidityEnd() is used instead.
	 *
	 * @return end time for template (valid, invalid and warnings) and valid ticket display
	 */
	public long getEffectiveTemplateExpiredTime() {
		// Example: with no template end and validity_end at 10000 (and no display end), the result
		// is 10000; with a template end of 20000, the result is 20000.
		return hasDisplayTicketTemplateEnd() ? getDisplayTicketTemplateEnd() : getEffectiveValidityEnd();
	}

	public String getValidDatetimeString() {
		return valid_datetime_string;
	}

	public void setValidDatetimeString(String valid_datetime_string) { this.valid_datetime_string = valid_datetime_string; }

	public String getDistributionMethod() {
		return distribution_method;
	}

	public void setDistributionMethod(String distribution_method) { this.distribution_method = distribution_method; }

	/**
	 * The match is exact and case-sensitive, and a null method yields false because the literal is
	 * the receiver.
	 */
	public boolean isPrintTicket() {
		return "print".equals(distribution_method);
	}

	public long getPurchaseDatetime() {
		return purchase_datetime.getTime();
	}

	public void setPurchaseDatetime(long purchase_datetime) {
		this.purchase_datetime = new Date(purchase_datetime);
	}

	public boolean hasTemplate() {
		return hasTemplate;
	}

	public void setTemplate(boolean hasTemplate) {
		this.hasTemplate = hasTemplate;
	}

	/**
	 * Returns the next time, when an update in UI required.
	 * The Ticket can be in different states:
	 * 1. VALID: 		from Ticket's "validity_begin" time until "validity_end" or "display_valid_end"
	 * 2. WARN:		 	is calculated from "purchase_datetime" and expressed with parameter "warnTime".
	 * 					When this time from "purchase_datetime" is exceeded, the ticket is VALID from Ticket's "validity_begin" time until "validity_end" or "display_valid_end"
	 * 3. VALID & WARN:	this is actually the combination of 1 & 2, when the ticket's "purchase_datetime" is earlier than "validity_begin".
	 * 4. INVALID:		invalid state of Ticket, when current time exceeds "validity_end" or "display_valid_end" and
	 * 					when the specified template's "display_ticket_template_end" time is not reached.
	 * 5. Expired:		invalid state of Ticket, when current time exceeds specified template's "display_ticket_template_end" time.
	 * 					This state completes a Ticket's lifecycle.
	 *
	 * @param context context used to read the current and server time
	 * @param warntime Time in seconds from "purchase_datetime", wherein the state-display is "WARN"
	 * @param correctTime - shows, whether take server's time into consideration, or not
	 * @return next time in milliseconds, when an update in UI required
	 */
	public long getNextPeriodBegin(Context context, int warntime, boolean correctTime) {
		// The offset is subtracted from the chosen boundary only when correctTime is set;
		// otherwise boundaries are returned as stored.
		long serverTimeOffset = 0;
		if (correctTime) {
			serverTimeOffset = ServiceUtils.getServerTimeOffset(context);
		}

		long from;
		// The order matters: a ticket inside its warn window reports the warn end even if it is
		// already valid. Example: purchase 0, warntime 5, begin 1000 and now 2000 give 5000; at
		// now 6000 with validity end 10000, the result is 10000.
		if (isFuture(context)) {
			// future
			from = getValidityBegin() - serverTimeOffset;
		} else if (isWarn(context, warntime)) {
			// warn
			from = getWarnTimeEnd(warntime) - serverTimeOffset;
		} else if (isValid(context)) {
			// valid
			from = getEffectiveValidityEnd() - serverTimeOffset;
		} else {
			// invalid
			long currentTimestamp = ServiceUtils.getCurrentTimestamp(context);
			// The comparison uses the raw current timestamp, while the returned value still has
			// the offset subtracted.
			if (getEffectiveTemplateExpiredTime() > currentTimestamp) {
				from = getEffectiveTemplateExpiredTime() - serverTimeOffset;
			} else {
				// no more updates
				from = Long.MAX_VALUE;
			}
		}
		// Long.MAX_VALUE tells the caller that no later UI update is due.
		return from;
	}

	/**
	 * Returns the start of the phase the ticket is in now, using the same future, warn, valid,
	 * invalid order and optional offset as getNextPeriodBegin. Future and warn phases both start
	 * at the purchase time, and an invalid ticket's phase starts at its effective validity end.
	 */
	public long getCurrentPeriodBegin(Context context, int warntime, boolean correctTime) {
		long serverTimeOffset = 0;
		if (correctTime) {
			serverTimeOffset = ServiceUtils.getServerTimeOffset(context);
		}

		if (isFuture(context)) {
			// future
			return getPurchaseDatetime() - serverTimeOffset;

		} else if (isWarn(context, warntime)) {
			// warn
			return getPurchaseDatetime() - serverTimeOffset;

		} else if (isValid(context)) {
			// valid
			long diff = getWarnTimeEnd(warntime) - getValidityBegin();
			// The valid phase starts at whichever is later, warn end or validity begin. Example:
			// purchase 0, warntime 5 and begin 1000 give a diff of 4000, so the result is 5000.
			if (diff > 0) {
				return getWarnTimeEnd(warntime) - serverTimeOffset;
			} else {
				return getValidityBegin() - serverTimeOffset;
			}

		} else {
			// invalid
			return getEffectiveValidityEnd() - serverTimeOffset;
		}
	}

	public long getWarnTimeEnd(int warntime) {
		// warntime is in seconds and is converted to milliseconds. For example, purchase 1000 with
		// warntime 30 gives 31000.
		return purchase_datetime.getTime() + warntime * 1000;
	}

	public boolean isExpired(Context context) {
		long serverTimestamp = ServiceUtils.getCurrentTimestamp(context);
		// The comparison is strict, so at exactly the effective end the ticket is not yet expired
		// (and isValid is still true).
		return getEffectiveValidityEnd() < serverTimestamp;
	}

	public boolean isTemplateExpired(Context context) {
		long serverTimestamp = ServiceUtils.getCurrentTimestamp(context);
		return getEffectiveTemplateExpiredTime() < serverTimestamp;
	}

	public boolean isValid(Context context) {
		long serverTimestamp = ServiceUtils.getCurrentTimestamp(context);
		// Both bounds are inclusive; the end is the display end when one is present.
		return getValidityBegin() <= serverTimestamp && getEffectiveValidityEnd() >= serverTimestamp;
	}

	/**
	 * A future ticket is never in warn state, even if its warn window would already be open.
	 */
	public boolean isWarn(Context context, int warntime) {
		if (isFuture(context)) {
			return false;
		} else {
			long serverTimestamp = ServiceUtils.getCurrentTimestamp(context);
			long warnTimeEnd = getWarnTimeEnd(warntime);
			return warnTimeEnd > serverTimestamp;
		}
	}

	public boolean isFuture(Context context) {
		long serverTimestamp = ServiceUtils.getCurrentTimestamp(context);
		// This is strictly before the begin; at exactly validity_begin the ticket counts as
		// started.
		return getValidityBegin() > serverTimestamp;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	/**
	 * Indicates, whether this element is in "loading" state
	 *
	 * @return true while this element is loading
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * @param loading whether this element is loading
	 * @see #isLoading()
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean hasDownloadError() {
		return hasDownloadError;
	}

	public void setDownloadError(boolean hasDownloadError) {
		this.hasDownloadError = hasDownloadError;
	}

	@Override
	public int hashCode() {
		// Every persisted field except meta_id, host and backend_key is hashed, matching the
		// fields equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + (anonymous ? 1231 : 1237);
		result = prime * result + ((customer_code == null) ? 0 : customer_code.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((display_ticket_template_end == null) ? 0 : display_ticket_template_end.hashCode());
		result = prime * result + ((display_valid_end == null) ? 0 : display_valid_end.hashCode());
		result = prime * result + ((distribution_method == null) ? 0 : distribution_method.hashCode());
		// meta_id is left out, as equals ignores it.
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result + ((purchase_datetime == null) ? 0 : purchase_datetime.hashCode());
		result = prime * result + ((purchase_id == null) ? 0 : purchase_id.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((valid_datetime_string == null) ? 0 : valid_datetime_string.hashCode());
		result = prime * result + ((validity_begin == null) ? 0 : validity_begin.hashCode());
		result = prime * result + ((validity_end == null) ? 0 : validity_end.hashCode());
		result = prime * result + ((vu_name == null) ? 0 : vu_name.hashCode());
		result = prime * result + ((vu_role == null) ? 0 : vu_role.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class must match exactly, so a subclass instance never equals a TicketMeta. host,
		// backend_key, meta_id and the transient flags are not compared.
		if (getClass() != obj.getClass())
			return false;
		TicketMeta other = (TicketMeta)obj;
		if (anonymous != other.anonymous)
			return false;
		if (customer_code == null) {
			if (other.customer_code != null)
				return false;
		} else if (!customer_code.equals(other.customer_code))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (display_ticket_template_end == null) {
			if (other.display_ticket_template_end != null)
				return false;
		} else if (!display_ticket_template_end.equals(other.display_ticket_template_end))
			return false;
		if (display_valid_end == null) {
			if (other.display_valid_end != null)
				return false;
		} else if (!display_valid_end.equals(other.display_valid_end))
			return false;
		if (distribution_method == null) {
			if (other.distribution_method != null)
				return false;
		} else if (!distribution_method.equals(other.distribution_method))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		if (purchase_datetime == null) {
			if (other.purchase_datetime != null)
				return false;
		} else if (!purchase_datetime.equals(other.purchase_datetime))
			return false;
		if (purchase_id == null) {
			if (other.purchase_id != null)
				return false;
		} else if (!purchase_id.equals(other.purchase_id))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (valid_datetime_string == null) {
			if (other.valid_datetime_string != null)
				return false;
		} else if (!valid_datetime_string.equals(other.valid_datetime_string))
			return false;
		if (validity_begin == null) {
			if (other.validity_begin != null)
				return false;
		} else if (!validity_begin.equals(other.validity_begin))
			return false;
		if (validity_end == null) {
			if (other.validity_end != null)
				return false;
		} else if (!validity_end.equals(other.validity_end))
			return false;
		if (vu_name == null) {
			if (other.vu_name != null)
				return false;
		} else if (!vu_name.equals(other.vu_name))
			return false;
		if (vu_role == null) {
			if (other.vu_role != null)
				return false;
		} else if (!vu_role.equals(other.vu_role))
			return false;
		return true;
	}

}
