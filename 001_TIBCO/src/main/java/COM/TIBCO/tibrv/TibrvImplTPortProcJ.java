/*
 * Implements a transport that only reaches listeners inside this process, with no native handle.
 * createListener files each listener under its subject in a TibrvImplSubject table while holding
 * the parent transport's monitor. send copies the message and passes it to enumMatching, which
 * calls back onSubjectMatch to fire the listeners found. sendRequest gets a process-local inbox
 * name from a static counter, sends, and then waits on a TibrvImplRepl monitor for the reply.
 * destroy hands cleanup of the transport's dependents to Tibrv._impl.
 */
package com.tibco.tibrv;

import java.util.Vector;

class TibrvImplTPortProcJ implements TibrvImplTPort, TibrvImplSubjEnum {

    /**
     * Shared by every instance of this class and guarded by _inboxLock. It is pre-incremented, so
     * the first inbox gets index 1.
     */
    private static long _inboxIndex = 0;
    private static Object _inboxLock = new Object();

    private TibrvImplSubject _subjects = new TibrvImplSubject();

    private TibrvTransport _parent;

    TibrvImplTPortProcJ() {}

    public void create(TibrvTransport parent, Object[] args)
        throws TibrvException
    {
        _parent = parent;
    }

    public final boolean isRva()
    {
        return false;
    }

    public void setDescription(String description)
        throws TibrvException
    {
    }

    public void destroy() {
        TibrvImpl jni = Tibrv._impl;
        // When Tibrv._impl is null, nothing is cleaned up.
        if (jni != null) jni.destroyTransportDependents(_parent);
    }

    public void send(TibrvMsg msg) throws TibrvException {

        // Listeners receive this copy, not the caller's msg. Both subjects are set on it
        // explicitly.
        TibrvMsg copy = new TibrvMsg(msg);
        copy.setSendSubject(msg.getSendSubject());
        copy.setReplySubject(msg.getReplySubject());

        String subject = msg.getSendSubject();
        if (subject == null) throw new TibrvException("Send subject not set",
            20);
        if (_subjects == null) throw new TibrvException(
            2);

        // If enumMatching returns false, _RV.WARN and _RV.ERROR advisories are printed to stderr
        // rather than dropped. Other subjects are ignored.
        if (!_subjects.enumMatching(subject, this, copy)) {
            subject = msg.getSendSubject();
            if (subject != null) {
                if (subject.startsWith("_RV.")) {
                    if (subject.startsWith("_RV.WARN") ||
                        subject.startsWith("_RV.ERROR"))
                    {
                        System.err.println(
                            "TIB/Rendezvous Error Not Handled by Process:");
                        System.err.println("Subject=" + subject +
                            ", Msg=" + msg.toString());
                    }
                }
            }
        }
    }

    public TibrvMsg sendRequest(TibrvMsg msg, double time)
        throws TibrvException
    {
        String inboxString = createInbox();
        // Changes the caller's msg so that replies go to the new process inbox.
        msg.setReplySubject(inboxString);
        TibrvImplRepl repl = new TibrvImplRepl(_parent, inboxString);
        // Holding repl's monitor across send and wait means any code that synchronizes on repl
        // must wait until wait releases it.
        synchronized (repl) {
            try {
                send(msg);
            } catch (TibrvException e) {
                repl.destroy();
                throw e;
            }
            long ms = TibrvImplTimerRun.toMillis(time);
            TibrvMsg reply = null;
            try {
                // A time of -1.0 waits with no limit. Otherwise, when the time converts to 0 ms or
                // less, the reply is read without waiting.
                if (time == -1.0) {
                    repl.wait();
                } else if (ms > 0) {
                    repl.wait(ms);
                }
                reply = repl.reply;
            } catch (InterruptedException e) {}
            repl.destroy();
            // Runs after repl is destroyed, so a close of Tibrv or of the transport during the
            // wait throws instead of returning.
            Tibrv.checkValidOrClosing();
            _parent.checkValidOrDestroying();
            return reply;
        }
    }

    public void sendReply(TibrvMsg msg, TibrvMsg request) throws TibrvException {
        msg.setSendSubject(request.getReplySubject());
        send(msg);
    }

    public String createInbox() throws TibrvException {
        long index;
        synchronized (_inboxLock) {
            index = ++_inboxIndex;
            // Guards against the long counter wrapping to a negative value after Long.MAX_VALUE
            // inboxes.
            if (index <= 0) throw new TibrvException(
                "Too many create inbox requests",
                27);
        }
        return "_INBOX._PROCESS." + String.valueOf(index);
    }

    public void onSubjectMatch(Vector callbacks, Object msg) {
        // the last listener gets the original message, the others get copies
        for (int i = 0; i < callbacks.size(); i += 1) {
            TibrvListener listener = (TibrvListener) callbacks.elementAt(i);
            if (i == callbacks.size() - 1) {
                listener.fire((TibrvMsg) msg, false);
            } else {
                // A copy that fails is skipped silently, and that listener gets nothing.
                try {
                    TibrvMsg copy = new TibrvMsg((TibrvMsg) msg);
                    copy.setSendSubject(((TibrvMsg) msg).getSendSubject());
                    listener.fire(copy, false);
                } catch (TibrvException e) {}
            }
        }
    }

    public void createListener(TibrvListener listener)
        throws TibrvException {
        synchronized (_parent) {
            String subject = listener.getSubject();
            if (subject == null)
                throw new TibrvException(20);
            // Names such as "_INBOX.X" are rejected, while "_INBOX._PROCESS.5" from createInbox is
            // accepted.
            if (subject.startsWith("_INBOX") &&
                !subject.startsWith("_INBOX._PROCESS"))
                throw new TibrvException(
                    "Inbox was obtained from another transport",
                    20);
            _subjects.addSubject(subject).addElement(
                listener);
        }
    }

    public void destroyListener(
        TibrvListener listener,
        int handle)
    {
        synchronized (_parent) {
            String subject = listener.getSubject();
            if (subject != null) {
                Vector callbacks = _subjects.getListeners(subject);
                if (callbacks != null) {
                    callbacks.removeElement(listener);
                    // The subject entry is dropped once its last listener is removed.
                    if (callbacks.size() == 0)
                        _subjects.removeSubject(subject);
                }
            }
        }
    }
}
