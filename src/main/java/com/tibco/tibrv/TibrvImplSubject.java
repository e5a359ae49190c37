package com.tibco.tibrv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The subject table of the Java transports: the listeners of each subject,
 * and the rules of subjects: elements separated by '.', none empty, at most
 * 255 characters; '*' matches one element and a last '>' one or more.
 */
final class TibrvImplSubject
{
    static final int MAX_SUBJECT_LENGTH = 255;

    /**
     * Both tables share their keys. addSubject puts a subject into both and removeSubject removes
     * it from both under the same lock, so every key of _listeners has its data in _subjData.
     */
    private Hashtable _listeners = new Hashtable();
    private Hashtable _subjData = new Hashtable();

    /**
     * Returns the listeners of a subject, created empty for a new one.
     */
    synchronized Vector addSubject(String subject) throws TibrvException
    {
        Vector listeners = (Vector) _listeners.get(subject);
        if (listeners == null) {
            // The subject is checked before anything is stored, so an invalid subject throws and
            // leaves both tables unchanged.
            TibrvImplSubjData data = verify(subject);
            listeners = new Vector();
            _listeners.put(subject, listeners);
            _subjData.put(subject, data);
        }
        return listeners;
    }

    synchronized Vector getListeners(String subject)
    {
        return (Vector) _listeners.get(subject);
    }

    synchronized void removeSubject(String subject)
    {
        _listeners.remove(subject);
        _subjData.remove(subject);
    }

    /**
     * Hands the listeners of every subject that matches <code>subject</code>
     * to <code>callback</code>; false when none matches.
     */
    boolean enumMatching(String subject, TibrvImplSubjEnum callback, Object closure)
    {
        TibrvImplSubjData sent = new TibrvImplSubjData();
        Vector matching = new Vector();
        // An invalid sent subject matches nothing and returns false without throwing.
        if (!createSubjData(subject, sent))
            return false;
        // Listeners are copied while the lock is held. The callback runs after the lock is
        // released, on that copy.
        synchronized (this) {
            Enumeration subjects = _listeners.keys();
            while (subjects.hasMoreElements()) {
                String subj = (String) subjects.nextElement();
                if (subjectMatch(sent, (TibrvImplSubjData) _subjData.get(subj))) {
                    Vector listeners = (Vector) _listeners.get(subj);
                    for (int i = 0; i < listeners.size(); i++)
                        matching.addElement(listeners.elementAt(i));
                }
            }
        }
        if (matching.size() == 0)
            return false;
        callback.onSubjectMatch(matching, closure);
        return true;
    }

    /**
     * Throws TibrvException 20 for a subject that breaks the rules; returns
     * its elements otherwise.
     */
    static TibrvImplSubjData verify(String subject) throws TibrvException
    {
        TibrvImplSubjData data = new TibrvImplSubjData();
        if (!createSubjData(subject, data))
            throw new TibrvException("Invalid subject: " + subject, 20);
        return data;
    }

    /**
     * Splits a subject into its elements; false when it is not valid.
     */
    static boolean createSubjData(String subject, TibrvImplSubjData data)
    {
        if (subject == null || subject.length() == 0
            || subject.length() > MAX_SUBJECT_LENGTH)
            return false;
        // Limit -1 keeps trailing empty strings, so "a.b." yields an empty last element and is
        // rejected. The default split would drop it and accept the subject.
        String[] elements = subject.split("\\.", -1);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].length() == 0)
                return false;
        }
        data.elements = elements;
        return true;
    }

    /**
     * True when the subject <code>sent</code> matches the subject
     * <code>listened</code>, whose elements may be wildcards.
     */
    static boolean subjectMatch(TibrvImplSubjData sent, TibrvImplSubjData listened)
    {
        String[] s = sent.elements;
        String[] l = listened.elements;
        for (int i = 0; i < l.length; i++) {
            // '>' is a wildcard only as the last element; anywhere else it must match literally.
            // It needs at least one more sent element: listened "a.>" matches "a.b" and "a.b.c"
            // but not "a".
            if (l[i].equals(">") && i == l.length - 1)
                return s.length > i;
            if (i >= s.length)
                return false;
            if (!l[i].equals("*") && !l[i].equals(s[i]))
                return false;
        }
        // Without a trailing '>', the lengths must be equal: "a.*" matches "a.b" but not "a" or
        // "a.b.c".
        return s.length == l.length;
    }
}
