package com.tibco.tibrv.config.internal;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** This class enables us to connect to a URL with the https
 *  protocol by installing the default SSL socket factory
 *  of HttpsURLConnection.
 */
public final class SslInitializer {

    /** Sets it up. */
    public static void init() {
    try {
            // Install a TLS context using the platform's default trust managers
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
        // Affects every HttpsURLConnection created afterwards in this JVM. If any step throws, the
        // previous default factory stays in place.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (final Exception e) {
        }
    }
}
