package com.tibco.tibrv;

/**
 * Receives the ledger's items when a certified transport reviews its ledger;
 * returning true stops the review.
 */
public interface TibrvCmReviewCallback
{
    /**
     * Return true to stop the review, or false to go on to the next ledger item.
     */
    public boolean onLedgerMsg(TibrvCmTransport cmTransport, String subject,
                               TibrvMsg msg, Object closure);
}
