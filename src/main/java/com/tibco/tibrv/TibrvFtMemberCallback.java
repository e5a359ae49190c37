package com.tibco.tibrv;

/**
 * <p>Interface to fault-tolerant group member logic.</p>
 */
public interface TibrvFtMemberCallback
{
    /**
     * TibrvFtMember.fire never passes PREPARE_AND_ACTIVATE; it makes a prepare call, then an
     * activate call.
     */
    void onFtAction(
    		TibrvFtMember member,
            String    groupName,
            int       action);
}
