package com.tibco.tibrv;

/**
 * The abstract superclass for Rendezvous transports.
 *
 */
public abstract class TibrvTransport {

    /**
     * Tibrv 초기상태를 체크한다.
     */
    protected TibrvTransport() throws TibrvException {
        // A transport cannot be constructed unless Tibrv is currently valid.
        Tibrv.checkValid();
    }

    /**
     * @return TibrvTransport (기본값 null)
     */
    protected TibrvTransport getDependTport() {
        return null;
    }

    TibrvImplTPort _impl;
    Object _lock = new Object();
    boolean _valid = false;
    /**
     * True only while destroyImpl is tearing down; checkValidOrDestroying rejects calls during
     * that window.
     */
    boolean _destroying = false;
    /**
     * Holds the native transport during teardown, after _impl has already been cleared.
     */
    TibrvImplTPort _destroyImpl;
    String _description = "";
    
    
    
    
    
    
    //transport 추상메소드 destroy 
    public abstract void destroy();
    
    
    //transport.destroyImpl(TibrvTransport의 _impl을 destroy한다.)
    protected void destroyImpl() {

        try {

            TibrvImpl tibrvImpl = null;
            TibrvImplTPort destroyImpl = null;
            boolean destroyTransport = false;

            // State is switched under _lock, so a second concurrent destroy fails checkValid and
            // returns through the catch.
            synchronized (_lock) {
            	//RVAPI에 대한 초기상태 체크
                tibrvImpl = Tibrv._impl;
                Tibrv.checkValid();
                
                //transport에 대한 초기상태 체크
                checkValid();
                
                _destroying = true;
                
                //상태변경
                destroyImpl = _impl;
                _destroyImpl = destroyImpl;
                // Clearing _impl and _valid first makes isValid and checkValid fail for other
                // threads before the native destroy begins.
                _impl = null;
                _valid = false;
                destroyTransport = true;
            }
            if (destroyTransport) {

                // The native transport is destroyed before its dependents are destroyed and it is
                // unregistered.
                destroyImpl.destroy();

                if (tibrvImpl != null) {
                    tibrvImpl.destroyTransportDependents(this);
                    tibrvImpl.unregister(this);
                }

                _destroyImpl = null;
            }

            _destroying = false;

        } catch (TibrvException e) {
            return;
        }
    }

    /**
     * @param advisory class, source, name, description(null 가능)
     * @return 초기화된 advisory 메세지, 실패시 null
     */
    static TibrvMsg buildAdvisory(String advClass, String advSource, String advName, String advDesc) {

        TibrvMsg newmsg = new TibrvMsg();

        try {

            // Subject is "_RV.class.source.name"; for example "INFO", "SYSTEM", "X" gives
            // "_RV.INFO.SYSTEM.X".
            newmsg.setSendSubject(new StringBuffer("_RV.").
                                   append(advClass).append(".").append(advSource).append(".").
                                   append(advName).toString());
            newmsg.add("ADV_CLASS", advClass);
            newmsg.add("ADV_SOURCE", advSource);
            newmsg.add("ADV_NAME", advName);
            if (advDesc != null) {
                newmsg.add("ADV_DESC", advDesc);
            }

            return newmsg;

        } catch (TibrvException e) {
            return null;
        }
    }

    /**
     * @param 없음
     * @return 추상 transport의 descrpition을 읽음
     */
    public String getDescription() {
        return _description;
    }

    /**
     * @param String transport정보
     * @return 없음
     */
    public void setDescription(String string) throws TibrvException {
        String desc = "";

        // Null is stored as an empty string; an unchanged value returns without a validity check
        // or native call.
        if (string == null) {
            desc = "";
        } else {
            desc = string;
        }

        if (!desc.equals(_description)) {
            _description = desc;
            TibrvImplTPort tport;
            synchronized (_lock) {
                checkValid();
                tport = _impl;
            }
            tport.setDescription(_description);
        }
    }    
    
    
    /*
     * Send a data message.
     *
     * @param msg a data message
     * @exception TibrvException an error occurred
     * @exception IllegalArgumentException msg is null
     */
    public void send(TibrvMsg msg) throws TibrvException {

        if (msg == null) {
            throw new IllegalArgumentException("Null parameter");
        }

        TibrvImplTPort tport = null;

        // _impl is read under the lock but used outside it, so the native call does not hold
        // _lock.
        synchronized (_lock) {
            checkValid();
            tport = _impl;
        }
      
        tport.send(msg);
    }

    /**
     * Send the message and wait for a reply.
     *
     * @param msg a request message
     * @param timeoutSeconds the number of seconds to wait for the reply, or -1.0
     * @return the reply message
     * @exception TibrvException an error occurred
     * @exception IllegalArgumentException
     * if msg is null, or timeout is not valid
     * @see #sendReply
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeoutSeconds)
    throws TibrvException {

        if (msg == null) {
            throw new IllegalArgumentException("Null parameter");
        }

        // Among negative values only -1.0 is accepted; for example -0.5 is rejected, while 0.0 is
        // allowed.
        if (timeoutSeconds < 0.0 && timeoutSeconds !=-1.0) {
            throw new IllegalArgumentException("Invalid timeout");
        }

        TibrvImplTPort tport = null;

        synchronized (_lock) {
            checkValid();
            tport = _impl;
        }
      
        return tport.sendRequest(msg, timeoutSeconds);
    }

    /**
     * Send a message in reply to a request message.
     *
     * @param request a request message
     * @param reply a reply message
     * @exception TibrvException an error occurred
     * @exception IllegalArgumentException request or reply is null
     * @see #sendRequest
     */
    public void sendReply(TibrvMsg request, TibrvMsg reply)
    throws TibrvException {

        if (request == null || reply == null) {
            throw new IllegalArgumentException("Null parameter");
        }

        TibrvImplTPort tport = null;

        synchronized (_lock) {
            checkValid();
            tport = _impl;
        }
      
        tport.sendReply(request, reply);
    }
    
    //Transport고유의 Inbox를 만들어서 반환
    public String createInbox() throws TibrvException {

        TibrvImplTPort tport = null;

        synchronized (_lock) {
            checkValid();
            tport = _impl;
        }
      
        return tport.createInbox();
    }
    
    /**
     * Check if the transport is valid.
     *
     * @return true or false
     */
    public boolean isValid() {

        // Both conditions are needed because destroyImpl clears _valid and _impl together.
        if (_valid && _impl != null) {
            return true;
        }

        return false;
    }

    /**
     * transport가 유효하지 않으면 TibrvException을 던진다.
     */
    protected void checkValid() throws TibrvException {
        if (!_valid || _impl == null) {
            throw new TibrvException(2);
        }
    }
    
    /**
     * transport가 유효하지 않거나 destroy 중이면 TibrvException을 던진다.
     */
    protected void checkValidOrDestroying() throws TibrvException {
        if (!_valid || _destroying || _impl == null) {
            throw new TibrvException(2);
        }
    }
}
