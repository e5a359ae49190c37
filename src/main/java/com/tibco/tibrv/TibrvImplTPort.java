/*
 * Declares what a transport implementation must provide: creation from a property array, send,
 * request and reply, inbox creation, description and reliability settings, and listener setup and
 * teardown; isRva distinguishes implementations, and the native one answers false.
 */
package com.tibco.tibrv;

interface TibrvImplTPort { 
  void create              (TibrvTransport tport, Object[] properties) throws TibrvException; 
  boolean isRva            ();
  void destroy             ();
  void send                (TibrvMsg msg) throws TibrvException;
  TibrvMsg sendRequest     (TibrvMsg msg, double timeout) throws TibrvException;
  void sendReply           (TibrvMsg reply, TibrvMsg request) throws TibrvException;
  String createInbox       () throws TibrvException;
  void setDescription      (String description) throws TibrvException;
  void requestReliability  (double timeInterval) throws TibrvException;
  void createListener      (TibrvListener listener) throws TibrvException;
  void destroyListener     (TibrvListener listener, int listenerId);
}
