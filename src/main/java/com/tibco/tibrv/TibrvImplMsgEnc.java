package com.tibco.tibrv;

/**
 * <p>For internal use only.</p>
 */
class TibrvImplMsgEnc
{
    /**
     * Holds an encoder and decoder pair as plain package-visible fields.
     */
    TibrvMsgEncoder encoder;
    TibrvMsgDecoder decoder;
}
