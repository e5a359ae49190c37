package com.tibco.tibrv.config;

/**
 * A field of a cached subject: its name, data type and value as the cache shows them.
 */
public final class CachedField {
	private String name;
	private String dataType;
	private String value;

	/**
	 * Built only inside this package; the class has no setters, so the three values stay as given.
	 */
	CachedField(String name, String dataType, String value) {
		this.name = name;
		this.dataType = dataType;
		this.value = value;
	}

	public String getName()     { return name; }

	public String getDataType() { return dataType; }

	public String getValue()    { return value; }
}
