/*
 * Talks to a cache component through the parent DaemonFacade's requestHandler. Each read submits a
 * named request, then walks the returned PageParser: nextPattern moves to the next section of the
 * answer, and retrieveNextTokens pulls each matched row as a Map of named strings. Reads turn
 * those rows into CachedSubject, RvcacheNetworkParams and FaultToleranceParams objects. Writes
 * build a parameter Map, submit it, and hand the answer to checkForErrors, which turns an error
 * section of the page into a ConfigurationException that is logged through debug and rethrown.
 * printXml combines the reads into one XML element.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class RvcacheFacade extends Debuggable {
  /**
   * Owner whose requestHandler carries every request this class makes.
   */
  DaemonFacade parent;

  RvcacheFacade(DaemonFacade parent) {
    this.parent = parent;
  }

  boolean isRunning() throws ConfigurationException {
    PageParser parser;
    Map state;

    parser = parent.requestHandler.submitRequest("Get State", null);
    parser.nextPattern();
    // A missing row means the page lacked the expected shape, which is treated as fatal rather
    // than read as idle.
    if ( (state = parser.retrieveNextTokens()) == null) {
      throw new FatalConfigurationException(
          "The answer from the component is not valid.");
    }

    // Only the first row counts, and only the exact text "running" reads as running, so any other
    // state value reads as not running.
    return ( ( (String) state.get("state")).equals("running"));
  }

  CachedSubject [] getCachedSubjects() throws ConfigurationException {
    PageParser parser;
    Map map;
    List cachedSubjects = new LinkedList();

    // One request lists every configured subject, and each row then drives a second "Subject Cache
    // Information" request, so N subjects cost N+1 round trips.
    parser = parent.requestHandler.submitRequest("Subject Configuration", null);
    parser.nextPattern();
    map = null;
    while ( (map = parser.retrieveNextTokens()) != null) {
      /* Subject name */
      String subject = (String)map.get("subject");
      try {
        // Subject names arrive URL-encoded and are decoded before being sent back as SUBJECT and
        // stored, e.g. "A.%3E" becomes "A.>".
        subject = URLDecoder.decode(subject, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
      Map submitParams = new HashMap();
      submitParams.put("SUBJECT", subject);
      PageParser subSubject = parent.requestHandler.submitRequest("Subject Cache Information", submitParams);

      Map map2 = null;

      /* Summary information */
      subSubject.nextPattern();
      // The summary section must yield a row, and its three counters are checked below.
      if ( (map2 = subSubject.retrieveNextTokens()) == null) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }

      /* Fields */
      subSubject.nextPattern();
      List fields = new LinkedList();
      Map fieldMap = null;
      // The field section may match zero times, which gives a subject with an empty field array.
      while ( (fieldMap = subSubject.retrieveNextTokens()) != null) {
        fields.add(new CachedField( (String) fieldMap.get("fieldName"),
                                   (String) fieldMap.get("dataType"),
                                   (String) fieldMap.get("value")));
      }

      /* Message size */
      int maxMessageSize = 0;
      // Each counter must be present and a decimal integer, so a missing key and text such as
      // "12k" raise the same fatal error.
      if (map2.get("messageSize") == null) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }
      try {
        maxMessageSize = Integer.parseInt( (String) map2.get("messageSize"));
      }
      catch (NumberFormatException ne) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }


      /* Number of updates applied */
      int numUpdatesApplied = 0;
      if (map2.get("updatesApplied") == null) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }
      try {
        numUpdatesApplied = Integer.parseInt( (String) map2.get("updatesApplied"));
      }
      catch (NumberFormatException ne) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }
      /* Initial values served */
      int numInitialValuesServed = 0;
      if (map2.get("initialValuesServed") == null) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }
      try {
        numInitialValuesServed = Integer.parseInt( (String) map2.get(
            "initialValuesServed"));
      }
      catch (NumberFormatException ne) {
        throw new FatalConfigurationException(
            "The answer from the component is not valid.");
      }

      /* Storage method: 0 = replace, 1 = merge */
      cachedSubjects.add(new CachedSubject(subject,
                                           ( ( (String) map2.get("storageMethod")).
                                            equals("replace") ?
                                            0 :
                                            1),
                                           maxMessageSize,
                                           numUpdatesApplied,
                                           numInitialValuesServed,
                                           (CachedField[])fields.toArray(
          new CachedField[0])));
    }

    // Returns an empty array, not null, when no subject is configured.
    return (CachedSubject[])cachedSubjects.toArray(new CachedSubject[0]);
  }

  RvcacheNetworkParams getNetworkParams() throws ConfigurationException {
    PageParser parser;
    Map map;
    String[] netParams = new String[3];

    parser = parent.requestHandler.submitRequest("Connection Configuration",
                                                 null);
    parser.nextPattern();
    map = null;
    // Keys missing from the row, or a missing row, leave nulls. The RvcacheNetworkParams
    // constructor turns these into UNSPECIFIED for the service and into empty strings for network
    // and daemon.
    if ( (map = parser.retrieveNextTokens()) != null) {
      if (map.get("service") != null) {
        netParams[0] = (String) map.get("service");
      }
      if (map.get("network") != null) {
        netParams[1] = (String) map.get("network");
      }
      if (map.get("daemon") != null) {
        netParams[2] = (String) map.get("daemon");
      }
    }

    return new RvcacheNetworkParams(netParams[0], netParams[1], netParams[2]);
  }

  FaultToleranceParams getFaultToleranceParams() throws ConfigurationException {
    PageParser parser;
    Map map;
    String[] ftolParams = new String[6];

    parser
        = parent.requestHandler.submitRequest("Fault Tolerance Configuration",
                                              null);
    parser.nextPattern();
    map = null;
    FaultToleranceParams ftolValue = null;
    // Returns null when the page has no row. Fault tolerance counts as enabled whenever an
    // "enabled" key is present, whatever its value, and the other settings pass on as raw strings.
    if ( (map = parser.retrieveNextTokens()) != null) {
      ftolValue = new FaultToleranceParams(map.get("enabled") != null,
                                           (String) map.get("service"),
                                           (String) map.get("network"),
                                           (String) map.get("group"),
                                           (String) map.get("weight"),
                                           (String) map.get("heartbeat"),
                                           (String) map.get("activation"));
    }

    return ftolValue;
  }

  void changeState(int state) throws ConfigurationException {
    // The current state is mapped to RUNNING_STATE or IDLE_STATE and compared with the request.
    // For example, running (1) asked for IDLE_STATE (0) submits one change, while asked for
    // RUNNING_STATE it submits nothing. This costs a "Get State" request before any change.
    if ( (isRunning() ? RvcacheProxy.RUNNING_STATE : RvcacheProxy.IDLE_STATE) !=
        state) {
      changeState();
    }
  }

  void changeState() throws ConfigurationException {
    Map params;

    params = new HashMap();
    // The request carries no target state, so changeState(int) calls this only when the current
    // and wanted states differ.
    params.put("submit", "Change state");

    try {
      checkForErrors(parent.requestHandler.submitRequest("Change State", params));
    } // try.

    catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  void setNetworkParams(int service, String network, String daemon) throws
      ConfigurationException {
    Map params;

    params = new HashMap();
    // UNSPECIFIED for the service and null for network or daemon are sent as empty strings, e.g.
    // service -1 and network null give Service="" and Network="".
    params.put("Service",
               (service == RvcacheProxy.UNSPECIFIED ?
                 "" : String.valueOf(service)));
    params.put("Network", (network == null ? "" : network));
    params.put("Daemon", (daemon == null ? "" : daemon));
    params.put("request_type", "Submit");

    try {
      checkForErrors( (parent.requestHandler.submitRequest("Configure Connection",
          params)));
    } // try.

    catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  void setFaultToleranceParams(int service, String network, String group,
                               int weight,
                               double heartbeat, double activation) throws
      ConfigurationException {
    Map params;

    params = new HashMap();
    params.put("Service",
               (service == RvcacheProxy.UNSPECIFIED ?
                 ""
                 : String.valueOf(service)));
    params.put("Network", (network == null ? "" : network));
    params.put("Group", (group == null ? "" : group));
    params.put("Weight",
               (weight == RvcacheProxy.UNSPECIFIED ?
                 ""
                 : String.valueOf(weight)));
    // heartbeat and activation are doubles compared with the int UNSPECIFIED, so only exactly -1.0
    // is sent empty. Other values are written by String.valueOf in forms such as "3.0".
    params.put("Heartbeat",
               (heartbeat == RvcacheProxy.UNSPECIFIED ?
                 ""
                 : String.valueOf(heartbeat)));
    params.put("Activation",
               (activation == RvcacheProxy.UNSPECIFIED ?
                 ""
                 : String.valueOf(activation)));
    // Setting parameters always sends the enable flag, and disableFaultTolerance sends the same
    // request with every field empty and without this key.
    params.put("Enable Fault Tolerance", "true");
    params.put("request_type", "Submit");

    try {
      checkForErrors( (parent.requestHandler.submitRequest(
          "Configure Fault Tolerance", params)));
    } catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  void disableFaultTolerance() throws ConfigurationException {
    Map params;

    params = new HashMap();
    // Every field is blanked and the enable key is left out, which is what separates this request
    // from setFaultToleranceParams.
    params.put("Service",
               "");
    params.put("Network", "");
    params.put("Group", "");
    params.put("Weight", "");
    params.put("Heartbeat", "");
    params.put("Activation", "");
    params.put("request_type", "Submit");

    try {
      checkForErrors( (parent.requestHandler.submitRequest(
          "Configure Fault Tolerance", params)));
    } // try.

    catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  void addSubjectReplace(String subject) throws ConfigurationException {
    addSubjects(new String[] {subject}, true);
  }

  void addSubjectsReplace(String[] subjects) throws ConfigurationException {
    addSubjects(subjects, true);
  }

  void addSubjectMerge(String subject) throws ConfigurationException {
    addSubjects(new String[] {subject}, false);
  }

  void addSubjectsMerge(String[] subjects) throws ConfigurationException {
    addSubjects(subjects, false);
  }

  void removeSubject(String subject) throws ConfigurationException {
    removeSubjects(new String[] {subject});
  }

  void removeSubjects(String[] subjects) throws ConfigurationException {
    Map params;

    params = new HashMap();
    params.put("request_type", "Remove Marked Items");
    // The whole array goes in one request as the value of "Remove", whereas addSubjects sends one
    // request per subject.
    params.put("Remove", subjects);

    try {
      checkForErrors(parent.requestHandler.submitRequest("Remove Subject", params));
    } // try.

    catch (ConfigurationException ce) {
      debug(ce);
      throw ce;
    }
  }

  void addSubjects(String[] subjects, boolean replace) throws
      ConfigurationException {
    Map params;
    String paramName;

    // The mode is chosen by which key carries the "Add" value: "replace" in replace mode, "merge"
    // otherwise.
    paramName = (replace ? "replace" : "merge");
    // One request is sent per subject. The first failure stops the loop and is rethrown, leaving
    // earlier subjects already added, and an empty array sends nothing.
    for (int i = 0; i < subjects.length; i++) {
      params = new HashMap();
      params.put(paramName, "Add");
      params.put("Subject", subjects[i]);
      try {
        checkForErrors(parent.requestHandler.submitRequest(
            "Configure Subject",
            params));
      } catch (ConfigurationException ce) {
        debug(ce);
        throw ce;
      }
    }

  }

  static void checkForErrors(PageParser parser) throws
      ConfigurationException {
    /* First pattern: anything but an "Information" title is an error */
    parser.nextPattern();
    Map map = null;
    // A row in the first section is an error unless its title is exactly "Information". Tags are
    // stripped from the text first, so "<b>Subject</b> exists" appears in the message as "Subject
    // exists".
    if ( (map = parser.retrieveNextTokens()) != null) {
      String errorText = "";
      if (map.get("errorText") != null) {
        errorText = (String) map.get("errorText");
        errorText = RegexpWrapper.replaceAll(errorText, "<[^>]+>", "");
      }

      if (!"Information".equals( (String) map.get("errorTitle"))) {
        throw new ConfigurationException( (String) map.get("errorTitle") + ": " +
                                         errorText);
      }
    }

    /* Second pattern: always an error */
    parser.nextPattern();

    // Any row in the second section throws, whatever its title, and no rows in either section
    // means success.
    if ( (map = parser.retrieveNextTokens()) != null) {
      String errorText = "";
      if (map.get("errorText") != null) {
        errorText = (String) map.get("errorText");
        errorText = RegexpWrapper.replaceAll(errorText, "<[^>]+>", "");
      }

      throw new ConfigurationException( (String) map.get("errorTitle") + ": " +
                                       errorText);
    }
  }


  private String subjectXmlEncoding(String subject) {
    // Turns each ">" into "&gt;", so the subject "A.>" is written as "A.&gt;".
    subject = RegexpWrapper.replaceAll(subject, ">", "&gt;");
    return subject;
  }

  private void printXmlState(PrintWriter pw) throws ConfigurationException {
    // State mode writes a fixed empty element and makes no request.
    pw.print("<rvcache />");
  }

  private void printXmlConfiguration(PrintWriter pw) throws
      ConfigurationException {
    // Output is built in a buffer and printed only at the end, so if any of the four reads below
    // throws, nothing reaches pw.
    StringBuffer sb = new StringBuffer();

    sb.append("<rvcache-parameters in-state=\"");
    // The state is read once and written to both in-state and out-state, so the two attributes
    // always match.
    boolean running = isRunning();
    sb.append(running ? "running" : "idle");
    sb.append("\" out-state=\"");
    sb.append(running ? "running" : "idle");
    sb.append("\">");

    RvcacheNetworkParams netParams = getNetworkParams();
    // The element is written only when getAsMap holds three entries. The RvcacheNetworkParams
    // constructor stores all three unless the service text fails to parse, in which case it stores
    // none.
    if ( (netParams != null) && (netParams.getAsMap().size() == 3)) {
      sb.append("<connection-parameters service=\"").append(netParams.getService()).
          append("\" network=\"").
          append(netParams.getNetwork()).
          append("\" daemon=\"").
          append(netParams.
                 getDaemon()).append("\" />");
    }

    FaultToleranceParams ftole = getFaultToleranceParams();
    // Written only when a row was found and that row had an "enabled" key.
    if (ftole != null && ftole.isEnabled()) {
      sb.append("<fault-tolerance service=\"").append(ftole.getService()).
          append("\" network=\"").append(ftole.getNetwork()).
          append("\" group=\"").append(ftole.getGroup()).append("\" weight=\"").
          append(ftole.getWeight()).
          append("\" heartbeat=\"").append(ftole.getHeartbeat()).append(
          "\" activation=\"").
          append(ftole.getActivation()).append("\"/>");
    }

    CachedSubject[] subjects = getCachedSubjects();
    int count = (subjects != null ? subjects.length : 0);
    for (int i = 0; i < count; i++) {
      sb.append("<last-value-cache mode=\"");
      // Storage method 0 is written as "replace" and anything else as "merge", mirroring the
      // mapping made in getCachedSubjects.
      sb.
          append( ( (subjects[i].getStorageMethod() == 0) ?
                   "replace" : "merge")).append("\" subject=\"").append(
              subjectXmlEncoding(subjects[i].getSubject())).append("\" />");

    }

    sb.append("</rvcache-parameters>");

    pw.print(sb);
  }

  void printXml(PrintWriter pw, boolean configuration) throws
      ConfigurationException {
    // true gives the full parameters at the cost of the requests made by isRunning and the three
    // getters, while false gives the state element only.
    if (configuration) {
      printXmlConfiguration(pw);
    }
    else {
      printXmlState(pw);
    }
  }

}
