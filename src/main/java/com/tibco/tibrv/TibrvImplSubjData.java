package com.tibco.tibrv;

/**
 * A subject split into its elements, for matching.
 */
final class TibrvImplSubjData
{
    /**
     * Null until createSubjData accepts a subject; after that it holds one entry per element, and
     * none of them is empty.
     */
    String[] elements = null;
}
