/*
 * Immutable identifier of a ticket made of host, ticket ID and customer code. It is either copied
 * from any TicketIdentification or built from given values, and passed between Android components
 * as a Parcelable. Equality and hashing use only ticket_id and customer_code, so references that
 * differ only in host compare equal.
 */
package de.rendavia.mticket.model.ticket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Minimal container combining what is needed to uniquely identify a ticket.
 *
 * @see TicketIdentification
 */
public class TicketReference implements Parcelable, TicketIdentification {

	/**
	 * Although marked transient, host is still written explicitly by writeToParcel, so it survives
	 * parcelling.
	 */
	private final transient String host;
	private final String ticket_id;
	private final String customer_code;

	public TicketReference(final TicketIdentification other) {
		this.host = other.getHost();
		this.ticket_id = other.getTicketId();
		this.customer_code = other.getCustomerCode();
	}

	public TicketReference(String host, String ticket_id, String customer_code) {
		this.host = host;
		this.ticket_id = ticket_id;
		this.customer_code = customer_code;
	}

	/**
	 * The three strings are read in the same order writeToParcel writes them; reordering either
	 * side would load values into the wrong fields.
	 */
	protected TicketReference(Parcel in) {
		host = in.readString();
		ticket_id = in.readString();
		customer_code = in.readString();
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getTicketId() {
		return ticket_id;
	}

	@Override
	public String getCustomerCode() {
		return customer_code;
	}

	@Override
	public String toString() {
		return "TicketReference [host=" + host + ", ticket_id=" + ticket_id + ", customer_code=" + customer_code + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * host is not hashed, matching equals, which also ignores it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((customer_code == null) ? 0 : customer_code.hashCode());
		result = prime * result + ((ticket_id == null) ? 0 : ticket_id.hashCode());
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
		TicketReference other = (TicketReference)obj;
		if (customer_code == null) {
			if (other.customer_code != null)
				return false;
		} else if (!customer_code.equals(other.customer_code))
			return false;
		if (ticket_id == null) {
			if (other.ticket_id != null)
				return false;
		} else if (!ticket_id.equals(other.ticket_id))
			return false;
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeString(ticket_id);
		dest.writeString(customer_code);
	}

	public static final Parcelable.Creator<TicketReference> CREATOR = new Parcelable.Creator<TicketReference>() {
		@Override
		public TicketReference createFromParcel(Parcel in) {
			return new TicketReference(in);
		}

		@Override
		public TicketReference[] newArray(int size) {
			return new TicketReference[size];
		}
	};

}
