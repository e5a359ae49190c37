package com.tibco.tibrv.config.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** This wrapper URL-encodes strings with the UTF-8 charset. */
public final class UrlEncoderWrapper {

    /** This method encodes a string in the application/x-www-form-urlencoded
     *  format using the UTF-8 charset.
     *  @param text The text to encode.
     *  @return The text encoded.
     *  @throws UnsupportedEncodingException If the encoding is not supported.
     */
    public static String encode(final String text)  throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
