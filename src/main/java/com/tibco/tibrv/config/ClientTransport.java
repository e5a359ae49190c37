package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Contains information about the transport for a client.
 */
public class ClientTransport {

	static final int UNSPECIFIED = -1;
	private String description;
	private String username;
	private int service;
	private String id;
	/**
	 * Empty until setDetails is called, then keyed by the seven fixed names used there.
	 */
	private Map details;
	/**
	 * Keeps subscriptions in the order added; duplicates are not removed.
	 */
	private LinkedList subscriptions;

	ClientTransport(String description, String username, int service, String id) {
		this.description = description;
		this.username = username;
		this.service = service;
		this.id = id;
		this.details = new HashMap();
		this.subscriptions = new LinkedList();
	}
		
	/**
	 * Returns the description of this transport.
	 * 
	 * @return The transport description.
	 */
	public String getDescription()     { return description; }

	/**
	 * Returns the username.
	 * 
	 * @return The username.
	 */
	public String getUsername()      { return username; }

	/**
	 * Returns the service.
	 * 
	 * @return The service.
	 */
	public int getService()          { return service; }

	/**
	 * Returns the connection identifier.
	 * 
	 * @return The connection id.
	 */
	public String getIdentifier()          { return id; }

	/**
	 * Returns the map of attributes (names, versions and so on).
	 * 
	 * @return The attribute key-value pairs.
	 */
	public Map getDetails()           { return details; }

	/**
	 * Returns the subject subscriptions registered for this transport.
	 * An array of zero length is returned if none are currently registered.
	 * 
	 * @return An array of all subscriptions.
	 */
	public String[] getSubscriptions() {
		// Copies into a new String array, so changes to the result never reach the list.
		return (String[])subscriptions.toArray(new String[0]);
	}

	/**
	 * Returns the live list, so package callers can change the subscriptions directly.
	 */
	LinkedList getSubscriptionList() { return subscriptions; }

	/**
	 * This service string goes only into details and does not change the int service field.
	 * Calling again overwrites all seven keys. Returns this for chaining.
	 */
	ClientTransport setDetails(
		String description,
		String user,
		String service,
		String serialNumber,
		String expiration,
		String identifier,
		String version)
	{
		this.details.put("description", description);
		this.details.put("user", user);
		this.details.put("service", service);
		this.details.put("serialNumber", serialNumber);
		this.details.put("expiration", expiration);
		this.details.put("identifier", identifier);
		this.details.put("version", version);
		return this;
	}

	/**
	 * Returns this so calls can be chained while building the transport.
	 */
	ClientTransport addSubscription(String subscription) {
		subscriptions.add(subscription);
		return this;
	}

	/**
	 * Produce an XML fragment as a String, of the ClientTransport.
	 * The fragment is currently empty.
	 * 
	 * @return The XML string representation.
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer();
		return xml.toString();
	}
}
