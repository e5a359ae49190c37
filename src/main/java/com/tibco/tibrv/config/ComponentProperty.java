/*
 * Pairs a properties filename with an integer type; both fields are set directly within the
 * package.
 */
package com.tibco.tibrv.config;

class ComponentProperty {

	String propertiesFilename;
	int type;
}
