package com.tibco.tibrv;

import java.util.Date;

/**
 * TibrvDate is an extension to java.util.Date, which stores time in two
 * parts, seconds from 1970-1-1 and the nanoseconds.
 */
public class TibrvDate extends Date
{
    public static final long MAX_SECONDS = 549755813887L;  // 2**39 - 1
    public static final long MIN_SECONDS = -549755813888L; // - 2**39
    
    private static final long THOUSAND = 1000L;
    private static final long MILLION  = 1000000L;
    private static final long BILLION  = 1000000000L;

    private long seconds;
    private int  nanoseconds;

    /**
     * super() captures the current time, which is then split into seconds and nanoseconds so both
     * views agree.
     */
    public TibrvDate() {
        super();
        this.seconds     = 0;
        this.nanoseconds = 0;
        setMilliseconds(getTime());
    }
    
    /**
     * constructor of TibrvDate
     * @param millis milliseconds from January 1, 1970, 00:00:00
     *              GMT represented by this Date object.
     */
    public TibrvDate(long millis) {
        super(millis);
        this.seconds     = 0;
        this.nanoseconds = 0;
        setMilliseconds(millis);
    }
    
    /**
     * constructor of TibrvDate
     * @param date Date object
     */
    public TibrvDate(Date date) {
        super(date.getTime());
        this.seconds     = 0;
        this.nanoseconds = 0;
        setMilliseconds(date.getTime());
    }
    
    /**
     * constructor of TibrvDate
     * @param seconds seconds from 1970-1-1 UTC
     * @param nanoseconds nanoseconds, [0..999999999]
     */
    public TibrvDate(long seconds, int nanoseconds) {
        // The implicit super() sets the current time first. setTime then overwrites it, or throws
        // on an out-of-range argument.
        setTime(seconds, nanoseconds);
    }
    
    /**
     * Equals, comparing criteria: seconds and microseconds
     * @return false if not equals otherwise true
     */
    public boolean equals(Object obj) {
        // Only seconds and the microsecond part of nanoseconds are compared. For example,
        // 1,000,500 ns and 1,000,999 ns both give 1000 and compare equal.
        if (obj == null       || 
            !(obj instanceof TibrvDate) ||
            this.getTimeSeconds() != ((TibrvDate)obj).getTimeSeconds() ||
            this.getTimeNanoseconds()/1000 != ((TibrvDate)obj).getTimeNanoseconds()/1000) 
        { return false; }
        return true;
    }
    
    /**
     * Set the seconds and nanoseconds to the Date
     * @param seconds seconds from 1970-1-1 UTC
     * @param nanoseconds nanoseconds, [0..999999999]
     * @throws IllegalArgumentException if seconds or nanoseconds value is out of valid range 
     */
    public void setTime(long seconds, int nanoseconds) {
        if ( seconds < MIN_SECONDS || seconds > MAX_SECONDS ) {
            throw new IllegalArgumentException("Seconds out of range");
        }
        else if ( nanoseconds < 0 || nanoseconds > BILLION-1 ) {
            throw new IllegalArgumentException("Nanoseconds out of range");
        }
        // Millisecond value for Date, with sub-millisecond digits truncated. 5 s and 999,999,999
        // ns give 5999 ms; -2 s and 500,000,000 ns give -1500 ms.
        super.setTime((seconds * THOUSAND)+(nanoseconds/MILLION));
        this.seconds     = seconds;
        this.nanoseconds = nanoseconds;
    }
    
    /**
     * Set time in milliseconds
     * @param millis milliseconds from 1970-1-1 UTC
     */
    public void setTime(long millis) {
        // The split and range check run first, so an out-of-range value throws before the Date
        // value changes.
        setMilliseconds(millis);
        super.setTime(millis);
    }
    
    /**
     * Get seconds from 1970-1-1 UTC.
     * @return seconds from 1970-1-1 UTC
     */
    public long getTimeSeconds() { return this.seconds; }
    
    /**
     * Get nano-seconds.
     * @return nano-seconds
     */
    public int getTimeNanoseconds() { return this.nanoseconds; }
    
    /**
     * Internal setMilliseconds method.
     * @param millis milliseconds from 1970-1-1 UTC
     */
    private final void setMilliseconds(long millis) {
        long secs  = millis / THOUSAND;
        long nsecs = (millis % THOUSAND) * MILLION;
        // Division truncates toward zero, so for negative millis the split moves down one second
        // to keep nanoseconds in [0, 999999999]. For example, -1500 ms gives -1 s and -500,000,000
        // ns, corrected to -2 s and 500,000,000 ns.
        if (millis < 0 && nsecs != 0) {
            secs--;
            nsecs = BILLION + nsecs;
        }
        if ( secs > MAX_SECONDS ||
             secs < MIN_SECONDS) {
            throw new IllegalArgumentException("Date out of range");
        }
        this.seconds = secs;
        this.nanoseconds = (int)nsecs;
    }
}
