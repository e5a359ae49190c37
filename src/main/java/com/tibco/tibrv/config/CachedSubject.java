package com.tibco.tibrv.config;

/**
 * Encapsulates daemon caching information.
 */
public final class CachedSubject {

	/** Multiple updates to the same field, replace earlier with later.  */
	public static final int REPLACE_MODE = 0;

	/** Multiple updates to the same field, merge those fields together. */
	public static final int MERGE_MODE = 1;

	private String subject;
	/**
	 * Holds REPLACE_MODE or MERGE_MODE, but the constructor does not check the value.
	 */
	private int storageMethod;
	private int messageSize;
	/**
	 * Together with initialValuesServed this gives the total published count, e.g. 7 updates plus
	 * 3 served is 10.
	 */
	private int updatesApplied;
	private int initialValuesServed;
	private CachedField[] fields;

	/**
	 * The array is stored as passed, not copied, and getFields returns this same array, so callers
	 * share it.
	 */
	CachedSubject(
		String subject,
		int storageMethod,
		int messageSize,
		int updatesApplied,
		int initialValuesServed,
		CachedField[] fields)
	{
		this.subject = subject;
		this.storageMethod = storageMethod;
		this.messageSize = messageSize;
		this.updatesApplied = updatesApplied;
		this.initialValuesServed = initialValuesServed;
		this.fields = fields;
	}

	/**
	 * Returns the cached subject.
	 * 
	 * @return The cached subject.
	 */
	public String getSubject()         { return subject; }

	/**
	 * Returns the data storage method for this subject.
	 * 
	 * @return One of the storage methods. Using this value is determined how updates
	 *         to the same field should be applied.
	 * @see #MERGE_MODE
	 * @see #REPLACE_MODE
	 */
	public int getStorageMethod()      { return storageMethod; }

	/**
	 * Returns the memory footprint of the cache for this subject.
	 * 
	 * @return Number of bytes used for storing this subject.
	 */
	public int getMessageSize()        { return messageSize; }

	/**
	 * This is the number of updates to an existing field as they are applied
	 * to the cache. For automatically cached fields there can be more than one instance
	 * of a field of the same name. Updates are applied independently of the storage
	 * method. The total of "updates applied" plus "initial values served" is the
	 * total number of messages published.
	 * 
	 * @return Number of times an update as been applied to a field in the cache.
	 */
	public int getUpdatesApplied()     { return updatesApplied; }

	/**
	 * All requests for published cached subjects are for initial values. This value
	 * is the number of times this subject has been requested.
	 * 
	 * @return Number of times an initial value has been sent.
	 */
	public int getInitialValuesServed(){ return initialValuesServed; }

	/**
	 * Returns the fields contained in this cached subject.
	 * 
	 * @return An array of instances of the CachedField class.
	 */
	public CachedField[] getFields()   { return fields; }
}
