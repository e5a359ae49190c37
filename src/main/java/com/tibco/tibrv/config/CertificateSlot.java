package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A security certificate slot.
 */
public final class CertificateSlot {

	private int index;
	private int uses;
	private String text;
	private String pathname;
	SecurityFacade parent;

	/**
	 * A new slot is empty: no uses, text or pathname, so toXml writes only the index attribute and
	 * an empty certificate element.
	 */
	CertificateSlot(SecurityFacade parent, int index) throws IllegalArgumentException {
		this.parent = parent;
		this.index = index;
		uses = 0;
		text = null;
		pathname = null;
	}
	
	/**
	 * Replaces all four fields, index included, without contacting the daemon; it only updates
	 * this local copy.
	 */
	CertificateSlot set(String text, String pathname, int index, int uses) {
		this.index = index;
		this.uses = uses;
		this.text = text;
		this.pathname = pathname;
		return this;
	}
	
	/**
	 * Overwrites the whole use bit field rather than adding bits to it.
	 */
	CertificateSlot useFor(int uses) {
		this.uses = uses;
		return this;
	}
	
	/**
	 * Returns the certificate as text containing encoded certificate data.
	 * 
	 * @return The certificate text.
	 * @see #setFromText(String, String)
	 */
	public String getText()         { return text; }

	/**
	 * Returns the certificate pathname.
	 * 
	 * @return Fully qualified pathname to certificate file name.
	 * @see #setFromFile(String, String)
	 */
	public String getPathname()     { return pathname; }

	/**
	 * Returns the certificate index.
	 * 
	 * @return The certificate index.
	 */
	public int getIndex()           { return index; }

	/**
	 * Returns the bit field, representing where the certificate is used.
	 * The bit representation are the constants defined in SecurityFacade.
	 * 1 is https, 2 is routers to routers, 4 is daemon to clients.
	 * 
	 * @return The uses for the certificate.
	 * @see com.tibco.tibrv.config.SecurityFacade
	 */
	public int getUses()            { return uses; }

	/**
	 * Set the certificate to this text. Note that no checking is performed on the text.
	 * 
	 * @param text The text representation of the certificate.
	 * @param passphrase The passphrase or <code>null</code> if private key is empty.
	 * @return The instance is returned set to this text.
	 * @throws ConfigurationException Problem storing certificate.
	 * @see #getText()
	 */
	public CertificateSlot setFromText(String text, String passphrase)
		throws ConfigurationException
	{
		Map request = new HashMap();
		// The request carries the index less one, so slot 3 is sent as "2".
		request.put("certificate_index", Integer.toString(getIndex()-1));
		request.put("certificate_text", text);
		request.put("certificate_passphrase", passphrase);
		// A daemon error throws here, before the fields change, so a failed request leaves the
		// slot as it was.
		DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Certificate From Text", request));
		// Text and pathname are exclusive: setting one clears the other. The passphrase is sent
		// but never kept in this object.
		this.text = text;
		this.pathname = null;
		return this;
	}

	/**
	 * Set the certificate to this PEM file pathname on the daemon. This is encrypted data.
	 * Special Note: Ensure that the pathname is relative to the daemon, which is not necessarily
	 * to the same file system as this executing application.
	 * 
	 * @param pathname A PEM file pathname.
	 * @param passphrase The passphrase or <code>null</code> if private key is empty.
	 * @return The instance is returned set to this pathname.
	 * @throws ConfigurationException Problem storing certificate.
 	 * @see #getPathname()
	 */
	public CertificateSlot setFromFile(String pathname, String passphrase)
		throws ConfigurationException 
	{
		Map request = new HashMap();
		request.put("certificate_index", Integer.toString(getIndex()-1));
		request.put("certificate_pathname", pathname);
		request.put("certificate_passphrase", passphrase);
		DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Certificate From File", request));
		// Clears text for the same reason setFromText clears pathname.
		this.text = null;
		this.pathname = pathname;
		return this;
	}

	/**
	 * Produce an XML fragment as a String, of the Certificate.
	 * 
	 * @return The XML string representation.
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer();
		xml.append("<certificate")
			.append(" index=\"" + index + "\"");

		if (pathname != null) {
			xml.append(" pathname=\"" + pathname + "\"");
		}

		// Only a placeholder is written for the password, and only when a certificate is present
		// in either form.
		if (pathname != null || text != null) {
			xml.append(" private-key-password=\"!!! SECRET !!!\"");
		}

		xml.append(">");
		// Bits 1, 2 and 4 each give one use element; any other bits are ignored.
		if ((uses & 1) != 0) {
			xml.append("<use for=\"HTTPS\" />");
		}
		if ((uses & 2) != 0) {
			xml.append("<use for=\"ROUTERS_TO_ROUTERS\" />");
		}
		if ((uses & 4) != 0) {
			xml.append("<use for=\"DAEMON_TO_CLIENTS\" />");
		}

		if (text != null) {
			// Strip the PEM header and footer, then re-wrap the body at 64 characters per line.
			StringBuffer pem = new StringBuffer("-----BEGIN CERTIFICATE-----\r\n");
			int start = text.indexOf("-----BEGIN CERTIFICATE-----");
			// 27 is the length of the BEGIN marker. Without the marker the body is read from the
			// start of the text.
			start = (start < 0) ? 0 : start + 27;
			// The end marker is searched for only after the body start. If it is missing, the body
			// runs to the end of the text.
			int stop = text.indexOf("-----END CERTIFICATE-----", start);
			if (stop < 0) {
				stop = text.length();
			}
			// All whitespace is dropped so the 64-character lines count only certificate
			// characters.
			char[] certificate = text.substring(start, stop).replaceAll("\\s", "").toCharArray();
			for (int i=0; i<certificate.length; i+=64) {
				// A 150-character body gives lines of 64, 64 and 22 characters.
				pem	.append(certificate, i, (i + 64 < certificate.length) ? 64 : certificate.length - i)
					.append("\r\n");
			}
			pem.append("-----END CERTIFICATE-----");
			xml.append("<PEM-data>")
				.append(pem)
				.append("\n!!! SECRET PRIVATE KEY !!!")
				.append("</PEM-data>");
		}
		xml.append("</certificate>");

		return xml.toString();
	}
}
