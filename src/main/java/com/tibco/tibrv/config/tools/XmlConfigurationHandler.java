package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;

import org.xml.sax.Attributes;

/** Applies one section of a configuration document to the daemon (ConfigurationLoader hands it the elements). */
interface XmlConfigurationHandler {
	void handleStartElement(String qName, Attributes attributes) throws ConfigurationException;

	/**
	 * Called for each closing tag with the text gathered for that element.
	 */
	void handleEndElement(String qName, String text) throws ConfigurationException;

	void handleEndDocument() throws ConfigurationException;
}
