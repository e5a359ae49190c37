package com.tibco.tibrv.config.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** This class allows you to decide whether or not a particular hostname will be
 *  accepted.
 */
class HostnameVerifierImpl implements HostnameVerifier {

    /** Callback method. You can verify an host name. This callback is only reached when
     *  the host name does not match the server certificate, so it is rejected.
     *  @param host The host name.
     *  @param session The SSL session.
     *  @return true is this host name is accepted.
     */
    public boolean verify(final String host, final SSLSession session) {
        // Rejects every host, so any connection that reaches this check is refused.
        return false;
    }
}
