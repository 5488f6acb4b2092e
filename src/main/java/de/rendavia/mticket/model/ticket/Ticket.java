package de.rendavia.mticket.model.ticket;

import android.text.TextUtils;

import de.rendavia.mticket.common.GsonUtils;

/**
 * A ticket as the server sends it and the "ticket" table stores it. meta and template are kept
 * as the JSON text they arrived as, because their signatures are checked over that text.
 */
public class Ticket {

	/**
	 * Internal ID (Host+Purchase+Backend), the table's primary key
	 */
	private String ticket_id;

	private String host;
	private String purchase_id;
	private String backend_key;
	private String meta;
	private String meta_signature;
	private String template;
	private String template_signature;
	private String certificate;
	private String aztec_content;

	public String getTicketId() {
		if (ticket_id == null) {
			// Built once like TicketMeta.getMetaId, so it matches the meta's id: "h_7_b".
			ticket_id = host + "_" + purchase_id + "_" + backend_key;
		}
		return ticket_id;
	}

	public void setTicketId(String ticket_id) {
		this.ticket_id = ticket_id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPurchaseId() {
		return purchase_id;
	}

	public void setPurchaseId(String purchase_id) {
		this.purchase_id = purchase_id;
	}

	public String getBackendKey() {
		return backend_key;
	}

	public void setBackendKey(String backend_key) {
		this.backend_key = backend_key;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	/**
	 * @return the meta parsed from its JSON text, or null when there is none
	 */
	public TicketMeta getMetaObject() {
		return GsonUtils.getGson().fromJson(meta, TicketMeta.class);
	}

	public String getMetaSignature() {
		return meta_signature;
	}

	public void setMetaSignature(String meta_signature) {
		this.meta_signature = meta_signature;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean hasTemplate() {
		return !TextUtils.isEmpty(template);
	}

	/**
	 * @return the template parsed from its JSON text, or null when there is none
	 */
	public TicketTemplate getTemplateObject() {
		return GsonUtils.getGson().fromJson(template, TicketTemplate.class);
	}

	public String getTemplateSignature() {
		return template_signature;
	}

	public void setTemplateSignature(String template_signature) {
		this.template_signature = template_signature;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getAztecContent() {
		return aztec_content;
	}

	public void setAztecContent(String aztec_content) {
		this.aztec_content = aztec_content;
	}

	public boolean hasAztecContent() {
		return !TextUtils.isEmpty(aztec_content);
	}
}
