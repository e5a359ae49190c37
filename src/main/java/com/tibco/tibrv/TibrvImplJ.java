package com.tibco.tibrv;

/**
 * The Java implementation of the library: the registry of open objects
 * and the timer thread. Certified messaging and fault tolerance need the
 * native implementation.
 */
class TibrvImplJ extends TibrvImpl
{
    private TibrvImplTimerRun _timerRun = null;

    /**
     * Certified messaging and fault tolerance are unavailable here; both version calls always
     * throw NOT_PERMITTED.
     */
    public String getCmVersion() throws TibrvException
    {
        throw new TibrvException("Native implementation required", TibrvStatus.NOT_PERMITTED);
    }

    public String getFtVersion() throws TibrvException
    {
        throw new TibrvException("Native implementation required", TibrvStatus.NOT_PERMITTED);
    }

    /**
     * The version numbers are not used.
     */
    public void open(int major, int minor, int update) throws TibrvException
    {
        createRegistry();
        _timerRun = new TibrvImplTimerRun();
        _timerRun.start();
    }

    /**
     * Open objects are destroyed before the timer thread stops.
     */
    public void close() throws TibrvException
    {
        destroyAll();
        if (_timerRun != null)
            _timerRun.stop();
        _timerRun = null;
    }

    public void createTimer(TibrvTimer timer) throws TibrvException
    {
        TibrvQueue queue = timer.getQueue();
        if (queue == null || !queue.isValid())
            throw new TibrvException(TibrvStatus.INVALID_QUEUE);
        // valid before the timer thread can fire it (an interval of 0 fires at once)
        timer._valid = true;
        _timerRun.addTimer(timer);
    }

    /**
     * _timerRun is read once into a local, so a close that nulls the field between the check and
     * the call cannot cause a NullPointerException.
     */
    public void readdTimer(TibrvTimer timer)
    {
        TibrvImplTimerRun timerRun = _timerRun;
        if (timerRun != null)
            timerRun.addTimer(timer);
    }

    public void destroyTimer(TibrvTimer timer)
    {
        TibrvImplTimerRun timerRun = _timerRun;
        if (timerRun != null)
            timerRun.removeTimer(timer);
    }

    public void resetInterval(TibrvTimer timer, double interval) throws TibrvException
    {
        _timerRun.resetInterval(timer, interval);
    }
}
