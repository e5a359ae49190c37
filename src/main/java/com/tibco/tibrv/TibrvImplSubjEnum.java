package com.tibco.tibrv;

import java.util.Vector;

/**
 * Called back by <code>TibrvImplSubject.enumMatching</code> with the
 * listeners whose subjects match a sent subject.
 */
interface TibrvImplSubjEnum
{
    /**
     * Called at most once per enumMatching call. The vector is built for that call and is never
     * empty.
     */
    public void onSubjectMatch(Vector subscribers, Object closure);
}
