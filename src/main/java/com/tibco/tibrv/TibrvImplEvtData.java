package com.tibco.tibrv;

/**
 * An event posted on a Java queue, with the message it carries; queued
 * in a doubly linked list.
 */
final class TibrvImplEvtData
{
    TibrvEvent       event;
    TibrvMsg         data;
    /**
     * Links to the neighbouring events in the list; both start null.
     */
    TibrvImplEvtData next = null;
    TibrvImplEvtData prev = null;

    TibrvImplEvtData(TibrvEvent event, TibrvMsg data)
    {
        this.event = event;
        this.data = data;
    }
}
