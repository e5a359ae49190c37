package com.tibco.tibrv;

import java.util.Date;

/**
A class to represents a date and time specific instant in time, 
to millisecond precision, or to nanosecond precision.

<p>This class subclasses the java standard 
<a href="../../../java/util/Date.html"
target="_parent"><code>java.util.Date</code></a>
class, and all method calls are inherited from it.
In addition to millisecond precision, this class also
supports nanosecond precison. To access this extended capability, 
you must explicitly use <code>TibrvDate</code> instead of
<code>java.util.Date</code>.
For example, when creating a TIB/RV message field using 
<code>TibrvMsg.add</code>, you must explicitly specify 
<code>TibrvDate</code> as the data type, rather than
use Java polymorphism on the 
<code>java.util.Date</code> type.
*/

public class TibrvDate extends Date 
{

	/**
    The maximum value, in seconds, for valid use in this class.
	*/
	public static final long MAX_SECONDS = 549755813887L; 
	
	/**
    The minimum value, in seconds, for valid use in this class.
	*/
	public static final long MIN_SECONDS = -549755813888L; 


	/**
	 * Invariant: _nanoseconds stays in 0..999999999, and the inherited millisecond time equals
	 * _seconds*1000 + _nanoseconds/1000000. For example, -1500 ms is stored as seconds -2 and
	 * nanoseconds 500000000.
	 */
	private long _seconds = 0;
	private int _nanoseconds = 0;

	final private static long THOUSAND = 1000L;
	final private static long MILLION  = 1000000L;
	final private static long BILLION  = 1000000000L;

	/**
    Constructor - built from current system date/time.
	*/
	public TibrvDate()
	{
		super();

		// getTime() returns the instant picked by super(). A time built from milliseconds always
		// has zero sub-millisecond nanoseconds.
		setMilliseconds(getTime());
	}

	/**
    Constructor - built from milliseconds.

    @param time milliseconds.

    @see #setTime(long)
	*/
	public TibrvDate(long time)
	{
		super(time);

		setMilliseconds(time);
	}

	/**
    Constructor - built from Date.

    @param date a <a href="../../../java/util/Date.html"
	target="_parent"><code>java.util.Date</code></a>
	object.
	*/
	public TibrvDate(Date date)
	{
		super(date.getTime());

		setMilliseconds(date.getTime());
	}

	/**
    Constructor - built from seconds and nanoseconds 
    since January 1, 1970, 00:00:00 GMT.

    @param seconds the number of seconds since 1/1/1970.
    @param nanoseconds the nanoseconds within the second.

    @see #setTime(long, int)
	*/
	public TibrvDate(long seconds, int nanoseconds)
	{
		super();

		// super() briefly sets the current time; setTime() then replaces it, or throws if either
		// argument is out of range.
		setTime(seconds, nanoseconds);
	}

    /**
     Determines if two dates are identical.

     @param obj another date reference.

     @return true if the date objects are identical, false otherwise.
    */
	public boolean equals(Object obj)
	{
    	if (obj == null) return false;
    	if (obj instanceof TibrvDate == false) return false;
    	// Both fields are compared, so two dates with the same millisecond but different
    	// nanoseconds are unequal. A plain Date never equals a TibrvDate here.
    	if (getTimeSeconds() != ((TibrvDate)obj).getTimeSeconds()) return false;
    	if (getTimeNanoseconds() != ((TibrvDate)obj).getTimeNanoseconds()) return false;
    	return true;
	}

	/**
    Sets this object's time and date by seconds and nanoseconds
    since January 1, 1970, 00:00:00 GMT.

    @param seconds the number of seconds since 1/1/1970.
    @param nanoseconds the nanoseconds within the second.

    @see #setTime(long)
	*/
	public void setTime(long seconds, int nanoseconds)
	{
		// Both ranges are checked before any field changes, so a rejected call leaves the object
		// as it was.
		if (seconds < TibrvDate.MIN_SECONDS || seconds > TibrvDate.MAX_SECONDS)
			throw new IllegalArgumentException("Seconds out of range");
		if (nanoseconds<0 || nanoseconds>999999999)
			throw new IllegalArgumentException("Nanoseconds out of range");

		// Example: seconds 10, nanoseconds 123456789 gives 10123 ms. The digits below a
		// millisecond live only in _nanoseconds. MAX_SECONDS*1000 still fits in a long.
		super.setTime((seconds*TibrvDate.THOUSAND)+(nanoseconds/TibrvDate.MILLION));

		_seconds = seconds;
		_nanoseconds = nanoseconds;
	}

	/**
    Sets this object's time and date by milliseconds
    since January 1, 1970, 00:00:00 GMT.

    @param time number of milliseconds since 1/1/1970.

    @see #getTime()
	*/
	public void setTime(long time)
	{
		// setMilliseconds() runs first so an out-of-range time throws before the inherited Date
		// value is changed.
		setMilliseconds(time);
		super.setTime(time);
	}

	/**
    Returns the seconds element of this object's time.

    @return the seconds since January 1, 1970, 00:00:00 GMT.
	*/
	public long getTimeSeconds()
	{
		return _seconds;
	}

	/**
    Returns the nanoseconds element of this object's time.

    @return the nanoseconds within the second.
	*/
	public int getTimeNanoseconds()
	{
		return _nanoseconds;
	}

	private static final long CARRY = 1;

	private final void setMilliseconds(long time)
	{

		// Java division truncates toward zero. For -1500 this gives seconds -1 and nanoseconds
		// -500000000, which the borrow below turns into -2 and 500000000. For -2000 the remainder
		// is zero, so no borrow happens.
		long seconds = time / TibrvDate.THOUSAND;
		long nanoseconds = (time % TibrvDate.THOUSAND) * TibrvDate.MILLION;

		// negative times: borrow one second so nanoseconds stay positive
		if (time<0L)
		{
			if (nanoseconds!=0L)
			{
				seconds-=CARRY;
				nanoseconds+=TibrvDate.BILLION;
			}
		}

		// A long millisecond count divided by 1000 can exceed the seconds range, so the check is
		// still needed.
		if (seconds > TibrvDate.MAX_SECONDS || seconds < TibrvDate.MIN_SECONDS)
			throw new IllegalArgumentException("Date out of range");

		_seconds = seconds;
		// nanoseconds is at most 999000000 here, so the cast cannot overflow an int.
		_nanoseconds = (int) nanoseconds;
	}
}
