package com.tibco.tibrv.config;

/** Objects of this type represent the logging mode of the daemon. The logging mode
 * specifies whether or not the daemon logs the following events:
 * <ul>
 *   <li> connections with other daemons
 *   <li> subject interests
 *   <li> subject data
 * </ul>
 *
 * <p> The table below displays the members of <b>LoggingParams</b> objects.
 *
 * <P> <TABLE BORDER=1>
 *   <TR><TD><b>Obtainable Field</b></TD>
 *       <TD><b>Type</b></TD>
 *       <TD><b>Dependencies&#151;Context</b></TD></TR>
 *   <TR><TD>Connections</TD> <TD>Boolean</TD> <TD>No dependencies.</TD></TR>
 *   <TR><TD>Subject interests</TD> <TD>Boolean</TD> <TD>No dependencies.</TD></TR>
 *   <TR><TD>Subject data</TD> <TD>Boolean</TD> <TD>No dependencies.</TD></TR>
 * </TABLE>
 *
 */
public class LoggingParams extends DataMap
{
    /**
     * Keys in the inherited map, which callers can also read directly through getAsMap.
     */
    private static final String CONNECTIONS      = "logging_connections";
    private static final String SUBJECT_INTEREST = "logging_subject_interest";
    private static final String SUBJECT_DATA     = "logging_subject_data";

    /**
     * All three keys are always set, so the getters never meet a missing entry or a null.
     */
    LoggingParams(boolean connections, boolean subjectInterest, boolean subjectData) {
        // The shared Boolean constants are stored rather than new objects, so every entry is
        // identical to Boolean.TRUE or Boolean.FALSE.
        map.put(CONNECTIONS,      connections      ? Boolean.TRUE : Boolean.FALSE);
        map.put(SUBJECT_INTEREST, subjectInterest  ? Boolean.TRUE : Boolean.FALSE);
        map.put(SUBJECT_DATA,     subjectData      ? Boolean.TRUE : Boolean.FALSE);
    }

    /** Returns the logging status of the daemon regarding its connections.
     *
     * <pre>
     *                                              <i>Result from </i>
     *     <i>Signature</i>               <i>Type</i>             <i>Reported</i>
     *     connections                    boolean   Boolean underlying value.
     * </pre>
     * <b>Dependencies:</b>  (None)
     *
     * @return The underlying value.
     */
    public boolean connections() { return((Boolean) map.get(CONNECTIONS)).booleanValue(); }
    /** Returns the logging status of the daemon regarding subject interest.
     *
     * <pre>
     *                                              <i>Result from </i>
     *     <i>Signature</i>               <i>Type</i>             <i>Reported</i>
     *     subjectInterest                boolean   Boolean underlying value.
     * </pre>
     * <b>Dependencies:</b>  (None)
     *
     * @return The underlying value.
     */
    public boolean subjectInterest() { return((Boolean) map.get(SUBJECT_INTEREST)).booleanValue(); }
    /** Returns the logging status of the daemon regarding subject data.
     *
     * <pre>
     *                                              <i>Result from </i>
     *     <i>Signature</i>               <i>Type</i>             <i>Reported</i>
     *     subjectData                    boolean   Boolean underlying value.
     * </pre>
     * <b>Dependencies:</b>  (None)
     *
     * @return The underlying value.
     */
    public boolean subjectData() { return((Boolean) map.get(SUBJECT_DATA)).booleanValue(); }
}
