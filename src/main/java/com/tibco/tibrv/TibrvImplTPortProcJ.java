/*
 * Delivers messages inside one process, with no network or agent. send copies the message and
 * passes it to the subscriber table _subjects, whose enumMatching calls back onSubjectMatch with
 * the listeners that match. Listeners are added and removed by subject under the parent
 * transport's monitor. sendRequest builds on send: it makes an inbox name, attaches a reply
 * listener to it and waits on that listener's monitor. Inbox numbers come from one static counter
 * shared by every instance, so names do not repeat across in-process transports.
 */
package com.tibco.tibrv;

import java.util.Vector;

//====================================================================
//
// class TibrvImplTPortProcJ
//
//====================================================================
class TibrvImplTPortProcJ implements TibrvImplTPort, TibrvImplSubjEnum
{
    /**
     * Shared by all instances and guarded by _inboxLock, not by any instance monitor.
     */
    private static long   _inboxIndex = 0;
    private static Object _inboxLock = new Object();
    
    private TibrvImplSubject _subjects = new TibrvImplSubject();
    private TibrvTransport   _parent = null;

    //--------------------------------------------------------------
    // TibrvImplTPort interface
    //--------------------------------------------------------------
    public void create(TibrvTransport parent, Object[] params) 
        throws TibrvException 
    {
        _parent = parent;
    }

    public final boolean isRva() { return false; }
    
    public void setDescription(String descr) throws TibrvException {}
    public void requestReliability(double timeout) throws TibrvException {}
    public void destroy()
    {
        TibrvImpl impl = Tibrv._impl;
        if (impl != null)
            impl.destroyTransportDependents(_parent);
    }
    
    public void send(TibrvMsg msg) throws TibrvException 
    {
        // Delivery works on a copy, so listeners never receive the caller's object; the subjects
        // are set on the copy explicitly.
        TibrvMsg tmp = new TibrvMsg(msg);
        tmp.setSendSubject(msg.getSendSubject());
        tmp.setReplySubject(msg.getReplySubject());

        String subj = msg.getSendSubject();
        if (subj == null) {
            String except = "Send subject not set";
            throw new TibrvException(except, 20);
        }
        
        if (_subjects == null) {
            throw new TibrvException(TibrvStatus.INVALID_TRANSPORT);
        }

        // A false result means nothing took the message. Only then are unhandled "_RV.WARN" and
        // "_RV.ERROR" advisories echoed to stderr; any other unmatched subject is dropped
        // silently.
        boolean succ = _subjects.enumMatching(subj, this, tmp);
        if (!succ) {
            // Error message not handled
            subj = msg.getSendSubject();
            if ((subj != null) && (subj.startsWith("_RV."))) {
                if ((subj.startsWith("_RV.WARN")) ||
                    (subj.startsWith("_RV.ERROR"))) {
                    System.err.println("TIB/Rendezvous Error Not " +
                                       "Handled by Process:");
                    System.err.println("Subject=" + subj + 
                                       ", Msg=" + msg.toString());
                }
            }
        }
    }
    
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout)
        throws TibrvException
    {
        TibrvMsg reply = null;
        // Set up the inbox.
        String inbox = createInbox();
        msg.setReplySubject(inbox);
        TibrvImplRepl recv = new TibrvImplRepl(_parent, inbox);
        synchronized (recv) {
            try {
                // If sending fails, the reply listener is destroyed before the exception is passed
                // on, so the inbox is not left subscribed.
                send(msg);
            }
            catch (TibrvException ex) {
                recv.destroy();
                throw ex;
            }

            long interval = TibrvImplTimerRun.toMillis(timeout);
            // Now wait for reply; -1.0 means wait forever
            try {
                // Only exactly -1.0 waits without limit. Any other timeout whose interval is not
                // positive skips waiting and returns whatever reply is already present, possibly
                // null.
                if (timeout == -1.0)
                    recv.wait();
                else if (interval > 0)
                    recv.wait(interval);
                reply = recv.reply;
            }
            catch (InterruptedException ex) {
                reply = null;
            }
            // The reply listener is destroyed whether or not a reply came. The checks then throw
            // if the library or the parent transport became invalid during the wait.
            recv.destroy();
            Tibrv.checkValidOrClosing();
            _parent.checkValidOrDestroying();
        }
        return reply;
    }
    
    public void sendReply(TibrvMsg msg, TibrvMsg request) 
        throws TibrvException
    {
        msg.setSendSubject(request.getReplySubject());
        send(msg);
    }
    
    public String createInbox() throws TibrvException
    {
        long inboxNum = 0;
        synchronized(_inboxLock) {
            // The counter is incremented before the check. Once it wraps past Long.MAX_VALUE to a
            // negative value, this call and later ones throw status 27.
            _inboxIndex++;
            inboxNum = _inboxIndex;
            if (_inboxIndex <= 0) {
                String except = "Too many create inbox requests";
                throw new TibrvException(except, 27);
            }
        }
        
        // For example, the third inbox created in the process is "_INBOX._PROCESS.3".
        String inbox = "_INBOX._PROCESS." + String.valueOf(inboxNum);
        return inbox;
    }

    //----------------------------------------------------------------------
    // TibrvImplSubjEnum interface
    //----------------------------------------------------------------------
    public void onSubjectMatch(Vector subscribers, Object closure)
    {
        // Each matching listener gets its own copy except the last, which receives the closure
        // message itself, saving one copy. With three listeners, indexes 0 and 1 get copies and
        // index 2 gets the original. A failed copy skips that listener silently.
        for (int i = 0; i < subscribers.size(); i++) {
            TibrvListener subsc = (TibrvListener)subscribers.elementAt(i);
            if (i == (subscribers.size() - 1))
                subsc.fire((TibrvMsg)closure, false);
            else {
                try {
                    TibrvMsg tmp = new TibrvMsg((TibrvMsg)closure);
                    tmp.setSendSubject(((TibrvMsg)closure).getSendSubject());
                    tmp.setReplySubject(((TibrvMsg)closure).getReplySubject());
                    subsc.fire(tmp, false);
                }
                catch (TibrvException ex) {
                }
            }
        }
    }
    
    public void createListener(TibrvListener subscriber) throws TibrvException 
    {
        synchronized(_parent) {
            // Add the subscriber to the list
            String subject = subscriber.getSubject();
            // A null subject is rejected. So is an "_INBOX" subject outside "_INBOX._PROCESS", the
            // only prefix createInbox produces here.
            if (subject == null)
                throw new TibrvException(TibrvStatus.INVALID_SUBJECT);

            // some extra checking
            if (subject.startsWith("_INBOX") &&
                !subject.startsWith("_INBOX._PROCESS"))
                throw new TibrvException("Inbox was obtained from another transport",
                                         TibrvStatus.INVALID_SUBJECT);
            // addSubject yields the listener list for the subject and the new listener is appended
            // to it, so several listeners can share one subject.
            _subjects.addSubject(subject).addElement(subscriber);
        }
    }

    public void destroyListener(TibrvListener listener, int maxTime)
    {
        synchronized(_parent) {
            String subj = listener.getSubject();
            if (subj == null) return;
            
            Vector subscribers = _subjects.getListeners(subj);
            if (subscribers == null) return;
            
            // Removing the last listener also drops the subject entry, so no empty subject stays
            // in the table.
            subscribers.removeElement(listener);
            
            // If no more subscribers to this subject, delete subject object
            if (subscribers.size() == 0)
                _subjects.removeSubject(subj);
        }
    }

}
