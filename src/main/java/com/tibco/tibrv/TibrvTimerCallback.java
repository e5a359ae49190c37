package com.tibco.tibrv;

/**
 * TibrvTimerCallback is an interface representing the method to be called
 * on timer events.
 * @see TibrvTimer
 */
public interface TibrvTimerCallback
{
	/**
	 * This method is called when the timer fires.
     * @param event the timer that fired
     */
    public void onTimer(TibrvTimer event);
}
