package com.tibco.tibrv;

/** 
 * Defines an absolute date for message fields.
 *
 */
public class TibrvDate extends java.util.Date
{
    private long _seconds;
    private int  _nanoseconds;

    /**
     * Seconds are limited to a signed 40-bit range: -549755813888 to 549755813887.
     */
    public static final long MAX_SECONDS = ((1L<<39)-1);
    public static final long MIN_SECONDS = (-(1L<<39));

    private static final long THOUSAND = (1000);
    private static final long MILLION  = (1000 * THOUSAND);
    private static final long BILLION  = (1000 * MILLION);

    /**
     * Create a <code>TibrvDate</code> object with the current date and time.
     */
    public TibrvDate()
    {
        super();
        // Uses the instant the Date constructor already read, so the millisecond value and the
        // seconds/nanoseconds agree.
        setMilliseconds(getTime());
    }

    /**
     * Create a <code>TibrvDate</code> object with the time given by
     * <code>milliseconds</code> after the epoch,
     * namely January 1, 1970 00:00:00 GMT.
     *
     */
    public TibrvDate(long milliseconds)
    {
        super(milliseconds);
        setMilliseconds(milliseconds);
    }

    /**
     * Create a <code>TibrvDate</code> object
     * representing the same time as that of the <code>Date</code>.
     */
    public TibrvDate(java.util.Date date)
    {
        // A null date throws NullPointerException.
        super(date.getTime());
        setMilliseconds(date.getTime());
    }

    /**
     * Create a <code>TibrvDate</code> object with the time given by
     * <code>seconds</code> and <code>nanoseconds</code> parameters.
     *
     * <p>The <code>seconds</code> parameter must lie between
     * <code>MIN_SECONDS</code> and <code>MAX_SECONDS</code>, and
     * <code>nanoseconds</code> in the range [0..(1E9)-1]; otherwise an
     * <code>IllegalArgumentException</code> is thrown.
     * <code>getTime()</code> drops the sub-millisecond part of
     * <code>nanoseconds</code>.
     *
     */
    public TibrvDate(long seconds, int nanoseconds)
    {
        // The current time set by super() is overwritten at once; a range failure in setTime is
        // thrown from this constructor.
        super();
        setTime(seconds, nanoseconds);
    }

    /**
     * Returns true if <code>other</code> is equivalent to this TibrvDate; false otherwise.
     */
    public boolean equals(Object other)
    {
        // Compares seconds and nanoseconds, so two dates with the same getTime() but different
        // sub-millisecond nanoseconds are not equal.
        if (other == null || !(other instanceof TibrvDate)) return false;

        if (getTimeSeconds() == ((TibrvDate)other).getTimeSeconds() && 
            getTimeNanoseconds() == ((TibrvDate)other).getTimeNanoseconds()) {
            return true;
        }
        return false;
    }

    /**
     * Resets the date to be <code>seconds</code> and <code>nanoseconds</code>
     * after the epoch.
     *
     */
    public void setTime(long seconds, int nanoseconds)
    {
        if (seconds < MIN_SECONDS || seconds > MAX_SECONDS) {
            throw new IllegalArgumentException(
                "Seconds out of range");
        }

        if (nanoseconds < 0 || nanoseconds > (BILLION-1)) {
            throw new IllegalArgumentException(
                "Nanoseconds out of range");
        }
        // Example: seconds 5, nanoseconds 123456789 gives 5000 + 123 = 5123 ms. The remaining
        // 456789 ns survive only in _nanoseconds. Within MAX_SECONDS the product cannot overflow a
        // long.
        super.setTime((seconds * THOUSAND) + (nanoseconds / MILLION));

        _seconds     = seconds;
        _nanoseconds = nanoseconds;
    }

    /**
     * Resets the date to be <code>milliseconds</code> after the epoch.
     */
    public void setTime(long milliseconds)
    {
        // Range-checked first; an out-of-range value throws before the inherited time changes.
        setMilliseconds(milliseconds);
        super.setTime(milliseconds);
    }

    /**
     * Returns the number of seconds for the time represented by this <code>TibrvDate</code>.
     *
     * @see #TibrvDate(long seconds, int nanoseconds)
     * @see #setTime(long seconds, int nanoseconds)
     */
    public long getTimeSeconds()
    {
        return _seconds;
    }

    /**
     * Returns the nanosecond part of the time represented by this <code>TibrvDate</code>.
     *
     * @see #TibrvDate(long seconds, int nanoseconds)
     * @see #setTime(long seconds, int nanoseconds)
     */
    public int getTimeNanoseconds()
    {
        return _nanoseconds;
    }

    /**
     * Sets the seconds and nanoseconds of the Tibrv date based on
     * the number of milliseconds.
     */
    private final void setMilliseconds(long milliseconds)
    {
        // Java division truncates toward zero, so a negative millisecond value needs a borrow.
        // Example: -1500 ms gives tmp -1 and ns -500000000. The borrow turns these into -2 s plus
        // 500000000 ns.
        long tmp = (milliseconds / 1000);
        long ns  = (milliseconds % 1000) * MILLION;

        if (milliseconds < 0 && ns != 0) {
            tmp--;
            ns = BILLION + ns;
        }
        // Checked after the borrow, so the stored seconds are always within
        // MIN_SECONDS..MAX_SECONDS.
        if (tmp > MAX_SECONDS || tmp < MIN_SECONDS) {
            throw new IllegalArgumentException(
                "Date out of range");
        }

        _seconds     = tmp;
        _nanoseconds = (int)ns;
    }

}
