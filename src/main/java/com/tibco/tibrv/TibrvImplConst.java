package com.tibco.tibrv;

/**
 * Constants shared by the implementation classes (none is read).
 */
interface TibrvImplConst
{
}
