/*
 * Extends java.util.Date with a seconds-plus-nanoseconds value kept beside the inherited
 * millisecond time. Each constructor and setter updates both forms, and seconds are limited to
 * MIN_SECONDS through MAX_SECONDS. equals compares only the seconds/nanoseconds pair.
 */
package com.tibco.tibrv;

public class TibrvDate extends java.util.Date {
	public static final long MAX_SECONDS = 549755813887L;
	public static final long MIN_SECONDS = -549755813888L;

	private long _seconds;
	private int _nanoseconds;

	private static final long THOUSAND = 1000L;
	private static final long MILLION = 1000000L;
	private static final long BILLION = 1000000000L;

	/**
	 * The implicit super() sets the current time, which is then split into seconds and
	 * nanoseconds.
	 */
	public TibrvDate() {
		this._seconds = 0L;
		this._nanoseconds = 0;
		setMilliseconds(this.getTime());
	}

	public TibrvDate(long milliseconds) {
		super(milliseconds);
		this._seconds = 0L;
		this._nanoseconds = 0;
		setMilliseconds(milliseconds);
	}

	public TibrvDate(java.util.Date date) {
		super(date.getTime());
		this._seconds = 0L;
		this._nanoseconds = 0;
		setMilliseconds(date.getTime());
	}

	public TibrvDate(long seconds, int nanoseconds) {
		this._seconds = 0L;
		this._nanoseconds = 0;
		setTime(seconds, nanoseconds);
	}
	
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TibrvDate)) {
			return false;
		} else if (this.getTimeSeconds() != ((TibrvDate)obj).getTimeSeconds() || 
				 this.getTimeNanoseconds() != ((TibrvDate)obj).getTimeNanoseconds()) {
			return false;
		}
		return true;
	}

	/**
	 * Nanoseconds must lie in 0..999999999.
	 */
	public void setTime(long seconds, int nanoseconds) {
		if ((seconds < -549755813888L) || (seconds > 549755813887L))
			throw new IllegalArgumentException("Seconds out of range");
		if ((nanoseconds < 0) || (nanoseconds > 999999999))
			throw new IllegalArgumentException("Nanoseconds out of range");

		// Sub-millisecond precision is dropped from the inherited value; for example, (5,
		// 999999999) becomes 5999 ms.
		super.setTime(seconds * 1000L + nanoseconds / 1000000);

		this._seconds = seconds;
		this._nanoseconds = nanoseconds;
	}

	public void setTime(long milliseconds) {
		setMilliseconds(milliseconds);
		super.setTime(milliseconds);
	}

	public long getTimeSeconds() {
		return this._seconds;
	}

	public int getTimeNanoseconds() {
		return this._nanoseconds;
	}

	/**
	 * Splits toward negative infinity so that nanoseconds are never negative. For -1500 ms, Java's
	 * division gives -1 s and -500000000 ns, which the adjustment turns into -2 s and 500000000
	 * ns.
	 */
	private final void setMilliseconds(long milliseconds) {
		long seconds = milliseconds / 1000L;
		long nanoseconds = milliseconds % 1000L * 1000000L;
		if ((milliseconds < 0L) && (nanoseconds != 0L)) {
			seconds -= 1L;
			nanoseconds = 1000000000L + nanoseconds;
		}
		// The range check runs after that adjustment.
		if ((seconds > 549755813887L) || (seconds < -549755813888L))
			throw new IllegalArgumentException("Date out of range");

		this._seconds = seconds;
		this._nanoseconds = ((int) nanoseconds);
	}
}
