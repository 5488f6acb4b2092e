/*
 * Pairs one ticket's template content with the purchase and backend keys it belongs to, and builds
 * a composite ID from those keys the first time it is requested.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.BaseModel;

public class TicketTemplate extends BaseModel {

	/**
	 * Internal ID (Purchase+Backend)
	 */
	private String template_id;

	private String purchase_id;
	private String backend_key;

	private TicketTemplateContent content;

	/**
	 * The ID is built lazily and cached. For example, purchase "42" and backend "b" give "42_b". A
	 * null part appears as the text "null", and setting the keys later does not rebuild an ID
	 * already cached.
	 */
	public String getTemplateId() {
		if (template_id == null) {
			template_id = purchase_id + "_" + backend_key;
		}
		return template_id;
	}

	public void setTemplateId(String template_id) {
		this.template_id = template_id;
	}

	public String getPurchaseId() {
		return purchase_id;
	}

	public void setPurchaseId(String purchaseId) {
		this.purchase_id = purchaseId;
	}

	public String getBackendKey() {
		return backend_key;
	}

	public void setBackendKey(String backendKey) {
		this.backend_key = backendKey;
	}

	public TicketTemplateContent getContent() {
		return content;
	}

	public void setContent(TicketTemplateContent content) {
		this.content = content;
	}

	/**
	 * Only content and purchase_id count, as in equals, so templates that differ only in
	 * backend_key or template_id are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + ((purchase_id == null) ? 0 : purchase_id.hashCode());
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
		TicketTemplate other = (TicketTemplate)obj;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (purchase_id == null) {
			if (other.purchase_id != null)
				return false;
		} else if (!purchase_id.equals(other.purchase_id))
			return false;
		return true;
	}

}
