/*
 * Acts as the invocation handler behind dynamic proxies for one daemon. The integer daemon type
 * passed to the constructor decides which sub-facades exist, and invoke routes each proxied call
 * to one of them by method name and proxy interface. Every sub-facade gets this object as its
 * owner, and the shared RequestHandler submits the page requests whose parsed tokens feed the
 * component information. XML export is layered: the PrintWriter variant writes the raw document,
 * the OutputStream variant buffers it as UTF-8 and passes it through SaxWriter, and the Writer and
 * toXml variants decode that buffered output.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;
import com.tibco.tibrv.config.internal.RegexpWrapper;
import com.tibco.tibrv.config.internal.SaxWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public
class DaemonFacade extends Debuggable implements InvocationHandler {

  /**
   * Daemon kind, 0 through 5. It fixes which facade fields the constructor fills and which
   * branches getComponentName, getComponentInformation and printXml take.
   */
  int daemonType;
  /**
   * Shared request channel. getComponentInformation submits pages through it, and its
   * httpClient.baseUrl becomes the url attribute of the exported root element.
   */
  RequestHandler requestHandler;
  /**
   * This and the facade fields below stay null unless the constructor created them for the current
   * daemon type. invoke dereferences them without a check, so a proxied call must only reach a
   * facade that this type created.
   */
  RvdFacade rvdFacade;
  RvrdFacade rvrdFacade;
  SecurityFacade securityFacade;
  SecureDaemonFacade secureDaemonFacade;
  RvaFacade rvaFacade;
  RvcacheFacade rvcacheFacade;

  /**
   * Examines two successive patterns of a page the caller has already submitted and throws for the
   * first one that yields tokens. If neither yields tokens, the method returns normally, leaving
   * the parser advanced past both patterns. The message is errorTitle plus either a comma and the
   * tag-stripped errorText or, when that text is missing or empty, a period.
   */
  static void
  checkForErrors(PageParser pp) throws ConfigurationException {

    Map tokens = null;
    String errorText = null;
    String errorTitle = null;

    // The parser must be moved to its next pattern before tokens are read. A null token map means
    // there is no error for this pattern, and the check moves on.
    pp.nextPattern();

    if( (tokens = pp.retrieveNextTokens()) != null ) {
	
      errorText = null;
      // The regex removes every tag. For example, errorTitle "Login failed" with errorText "<b>bad
      // password</b>" gives "Login failed, bad password". An errorText of only "<br>" strips to
      // empty and gives "Login failed.".
      if(tokens.get("errorText") != null)
	errorText = RegexpWrapper.replaceAll((String)tokens.get("errorText"),
					     "<[^>]+>", "");
      errorText = (errorText != null && !errorText.equals("")) ? ", "+errorText : ".";
      errorTitle = (String)tokens.get("errorTitle")+errorText;
      throw new ConfigurationException(errorTitle);
	
    }
    // The second pattern gets the same treatment and is only reached when the first produced no
    // tokens.
    pp.nextPattern();
    if( (tokens = pp.retrieveNextTokens()) != null ) {
	
      errorText = null;
      if(tokens.get("errorText") != null)
	errorText = RegexpWrapper.replaceAll((String)tokens.get("errorText"),
					     "<[^>]+>", "");
      errorText = (errorText != null && !errorText.equals("")) ? ", "+errorText : ".";
      errorTitle = (String)tokens.get("errorTitle")+errorText;
      throw new ConfigurationException(errorTitle);
	
    }
  }

  /**
   * Builds only the facades the daemon type needs, each holding a back reference to this handler.
   * Type 0 gets rvd only; 1 adds routing and security; 2 adds security and secure daemon; 3 gets
   * all four of those; 4 gets security and agent; 5 gets security and cache.
   */
  DaemonFacade(int daemonType, RequestHandler requestHandler) {

    this.daemonType = daemonType;
    this.requestHandler = requestHandler;
    
    switch( this.daemonType ) {

    case 0:
      this.rvdFacade = new RvdFacade(this);
      break;
      
    case 1:
      this.rvdFacade      = new RvdFacade(this);
      this.rvrdFacade     = new RvrdFacade(this);
      this.securityFacade = new SecurityFacade(this);
      break;
      
    case 2:
      this.rvdFacade            = new RvdFacade(this);
      this.securityFacade       = new SecurityFacade(this);
      this.secureDaemonFacade   = new SecureDaemonFacade(this);
      break;
      
    case 3:
      this.rvdFacade            = new RvdFacade(this);
      this.rvrdFacade           = new RvrdFacade(this);
      this.securityFacade       = new SecurityFacade(this);
      this.secureDaemonFacade   = new SecureDaemonFacade(this);
      break;
      
    case 4:
      this.securityFacade       = new SecurityFacade(this);
      this.rvaFacade            = new RvaFacade(this);
      break;
      
    case 5:
      this.securityFacade       = new SecurityFacade(this);
      this.rvcacheFacade        = new RvcacheFacade(this);
      break;
      
    // Leaves the object with no facades, so only the four type-independent checks at the top of
    // invoke avoid a facade dereference.
    default:
      this.rvdFacade            = null;
      this.rvrdFacade           = null;
      this.securityFacade       = null;
      this.secureDaemonFacade   = null;
      this.rvaFacade            = null;
      this.rvcacheFacade        = null;
      
    }
  }

  // Dispatches proxy calls by method name to the facade matching the proxy type.
  public Object
  invoke(Object proxy, Method m, Object[] args) throws Throwable {

    // Stays null when no branch matches, which is what an unknown method name or a non-matching
    // proxy type returns.
    Object result = null;
    String methodName = m.getName();

    // These checks run before any proxy-type test, so every proxy interface shares them.
    if( methodName.equals("getComponentName") ) {

      return (result = this.getComponentName());
    }

    if( methodName.equals("getComponentInformation") ) {

      return (result = this.getComponentInformation());
    }

    // printXml has two overloads, and the runtime class of the single argument picks one. The &&
    // keeps args from being read unless the name matches. An argument of neither type falls
    // through, and the call returns null.
    if( methodName.equals("printXml") && args[0] instanceof OutputStream ) {

      this.printXml((OutputStream)args[0]);
      return null;
    }

    if( methodName.equals("printXml") && args[0] instanceof Writer ) {

      this.printXml((Writer)args[0]);
      return null;
    }

    // Void operations in the branches below return the proxy itself, so callers can chain calls on
    // it.
    if( proxy instanceof RvdProxy ) {

      if( methodName.equals("getClientTransports") ) {

	return (result = this.rvdFacade.getClientTransports());
      }
      if( methodName.equals("getServices") ) {

	return (result = this.rvdFacade.getServices());
      }
    }

    // Routing and logging calls also key on RvdProxy but go to rvrdFacade, which exists only for
    // daemon types 1 and 3.
    if( proxy instanceof RvdProxy ) {

      if( methodName.equals("getRouter") ) {

	return (result = this.rvrdFacade.getRouter((String)args[0]));
      }
      if( methodName.equals("getRouters") ) {

	return (result = this.rvrdFacade.getRouters());
      }
      if( methodName.equals("addRouter") ) {

	return (result = this.rvrdFacade.addRouter((String)args[0]));
      }
      if( methodName.equals("addRouters") ) {

	return (result = this.rvrdFacade.addRouters((String[])args[0]));
      }
      if( methodName.equals("removeRouter") ) {

	this.rvrdFacade.removeRouter((String)args[0]);
	// The facade's remove returns nothing, so the proxy is returned in its place.
	return (result = proxy);
      }
      if( methodName.equals("removeRouters") ) {

	this.rvrdFacade.removeRouters((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("getLoggingParams") ) {

	return (result = this.rvrdFacade.getLoggingParams());
      }
      if( methodName.equals("setLoggingParams") ) {

	// The three flags are passed on as Boolean wrappers, cast positionally from the argument
	// array.
	this.rvrdFacade.setLoggingParams((Boolean)args[0], 
					 (Boolean)args[1], 
					 (Boolean)args[2]);
	return (result = proxy);
      }
    }

    if( proxy instanceof RvaProxy ) {

      if( methodName.equals("isRunning") ) {

	// invoke must return an Object, so the primitive boolean is mapped to the shared Boolean
	// constants.
	return (result = (this.rvaFacade.isRunning() ? Boolean.TRUE :
			  Boolean.FALSE));
      }
      // The reflective proxy mechanism passes null args for a method with no parameters, which
      // separates the no-argument changeState from the int overload. This check must stay before
      // the next one, which reads args[0].
      if( methodName.equals("changeState") && args==null ) {

	this.rvaFacade.changeState();
	return (result = proxy);
      }
      if( methodName.equals("changeState") ) {

	this.rvaFacade.changeState(((Integer)args[0]).intValue());
	return (result = proxy);
      }

      if( methodName.equals("getNetworkParams") ) {

	return (result = this.rvaFacade.getNetworkParams());
      }
      if( methodName.equals("setNetworkParams") ) {

	// The agent's network params are two Integers then two Strings; the cache variant below takes
	// one Integer and two Strings.
	this.rvaFacade.setNetworkParams((Integer)args[0], (Integer)args[1],
				(String)args[2], (String)args[3]);
	return (result = proxy);
      }

      if( methodName.equals("getImportSubjects") ) {

	return (result = this.rvaFacade.getImportSubjects());
      }
      if( methodName.equals("getExportSubjects") ) {

	return (result = this.rvaFacade.getExportSubjects());
      }
      if( methodName.equals("addImportSubject") ) {

	this.rvaFacade.addImportSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("addExportSubject") ) {

	this.rvaFacade.addExportSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("addSubject") ) {

	this.rvaFacade.addSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeImportSubject") ) {

	this.rvaFacade.removeImportSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeImportSubjects") ) {

	this.rvaFacade.removeImportSubjects((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeExportSubject") ) {

	this.rvaFacade.removeExportSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeExportSubjects") ) {

	this.rvaFacade.removeExportSubjects((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeSubject") ) {

	this.rvaFacade.removeSubject((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeSubjects") ) {

	this.rvaFacade.removeSubjects((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("getHttpTunnelParams") ) {

	return (result = this.rvaFacade.getHttpTunnelParams());
      }
      if( methodName.equals("setHttpTunnelParams") ) {

	// Ten positional arguments: one Boolean flag followed by nine Integers.
	this.rvaFacade.setHttpTunnelParams((Boolean)args[0], (Integer)args[1], 
			       (Integer)args[2], (Integer)args[3], 
			       (Integer)args[4], (Integer)args[5], 
			       (Integer)args[6], (Integer)args[7], 
			       (Integer)args[8], (Integer)args[9]);
	return (result = proxy);
      }
    }


    // Cache calls mirror the agent branch for isRunning and changeState but go to rvcacheFacade,
    // which is created only for type 5.
    if( proxy instanceof RvcacheProxy ) {

      if( methodName.equals("isRunning") ) {

	return (result = (this.rvcacheFacade.isRunning() ? 
			  Boolean.TRUE : Boolean.FALSE));
      }

      if( methodName.equals("changeState") && args==null ) {

	this.rvcacheFacade.changeState();
	return (result = proxy);
      }

      if( methodName.equals("changeState") ) {

	this.rvcacheFacade.changeState(((Integer)args[0]).intValue());
	return (result = proxy);
      }

      if( methodName.equals("setNetworkParams") ) {

	this.rvcacheFacade.setNetworkParams((Integer)args[0], (String)args[1], 
				    (String)args[2]);
	return (result = proxy);
      }

      if( methodName.equals("getNetworkParams") ) {

	return (result = this.rvcacheFacade.getNetworkParams());
      }

      if( methodName.equals("getFaultToleranceParams") ) {

	return (result = this.rvcacheFacade.getFaultToleranceParams());
      }

      if( methodName.equals("setFaultToleranceParams") ) {

	// Six positional arguments in order: Integer, two Strings, Integer, then two Doubles.
	this.rvcacheFacade.setFaultToleranceParams((Integer)args[0], 
				       (String)args[1], (String)args[2],
				       (Integer)args[3], (Double)args[4], 
				       (Double)args[5]);
	return (result = proxy);
      }

      if( methodName.equals("disableFaultTolerance") ) {

	this.rvcacheFacade.disableFaultTolerance();
	return (result = proxy);
      }

      if( methodName.equals("getCachedSubjects") ) {

	return (result = this.rvcacheFacade.getCachedSubjects());
      }

      if( methodName.equals("addSubjectReplace") ) {

	this.rvcacheFacade.addSubjectReplace((String)args[0]);
	return (result = proxy);
      }

      if( methodName.equals("addSubjectsReplace") ) {

	this.rvcacheFacade.addSubjectsReplace((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("addSubjectMerge") ) {

	this.rvcacheFacade.addSubjectMerge((String)args[0]);
	return (result = proxy);
      }

      if( methodName.equals("addSubjectsMerge") ) {

	this.rvcacheFacade.addSubjectsMerge((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("removeSubject") ) {

	this.rvcacheFacade.removeSubject((String)args[0]);
	return (result = proxy);
      }

      if( methodName.equals("removeSubjects") ) {

	this.rvcacheFacade.removeSubjects((String[])args[0]);
	return (result = proxy);
      }
    }

    // Security calls reach securityFacade, which every known type except 0 creates.
    if( proxy instanceof SecurityProxy ) {

      // The proxy name getAdministratorName maps to the facade's getAdministratorUserName.
      if( methodName.equals("getAdministratorName") ) {
	return (result = this.securityFacade.getAdministratorUserName());
      }
      // useCredentials is the one security mutator that returns null instead of the proxy.
      if( methodName.equals("useCredentials") ) {
	this.securityFacade.useCredentials((String)args[0], (String)args[1]);
	return null;
      }
      if( methodName.equals("setCredentials") ) {
	this.securityFacade.setCredentials((String)args[0], (String)args[1]);
	return (result = proxy);
      }
      if( methodName.equals("getCertificateSlot") ) {
	return (result = this.securityFacade.getCertificateSlot((Integer)args[0]));
      }
      if( methodName.equals("getCertificateSlots") ) {
	return (result = this.securityFacade.getCertificateSlots());
      }
      if( methodName.equals("setCertificateUses") ) {
	this.securityFacade.setCertificateUses((Integer)args[0], 
				   (Integer)args[1], 
				   (Integer)args[2]);
	return (result = proxy);
      }
      if( methodName.equals("getValidUses") ) {
	// The facade returns a primitive int, which is boxed here for the Object return.
	return (result = new Integer(this.securityFacade.getValidUses()));
      }
    }

    // Secure daemon calls need daemon type 2 or 3.
    if( proxy instanceof SecureDaemonProxy ) {

      if( methodName.equals("getDefaultNetworkAndService") ) {
	return (result = this.secureDaemonFacade.getDefaultNetworkAndService());
      }
      if( methodName.equals("setDefaultNetworkAndService") ) {
	this.secureDaemonFacade.setDefaultNetworkAndService((String)args[0], (Integer)args[1]);
	return (result = proxy);
      }
      if( methodName.equals("getNetworksAndServices") ) {
	return (result = this.secureDaemonFacade.getNetworksAndServices());
      }
      if( methodName.equals("authorizeNetworkAndService") ) {
	// Unlike most branches, the Integer service argument is unboxed with intValue before the call.
	this.secureDaemonFacade.authorizeNetworkAndService((String)args[0], ((Integer)args[1]).intValue());
	return (result = proxy);
      }
      if( methodName.equals("authorizeNetworksAndServices") ) {
	this.secureDaemonFacade.authorizeNetworksAndServices((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeNetworkAndService") ) {
	this.secureDaemonFacade.removeNetworkAndService((String)args[0], ((Integer)args[1]).intValue());
	return (result = proxy);
      }
      if( methodName.equals("removeNetworksAndServices") ) {
	this.secureDaemonFacade.removeNetworksAndServices((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("getSend") ) {
	return (result = this.secureDaemonFacade.getSend());
      }
      if( methodName.equals("getListen") ) {
	return (result = this.secureDaemonFacade.getListen());
      }

      // Each listen and send operation has a single-name overload and an array overload, chosen by
      // the argument's runtime class. An argument of neither type matches no branch, and the call
      // returns null.
      if( methodName.equals("authorizeListen") && args[0] instanceof String ) {
	this.secureDaemonFacade.authorizeListen((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("authorizeListen") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.authorizeListen((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeListen") && args[0] instanceof String ) {
	this.secureDaemonFacade.removeListen((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeListen") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.removeListen((String[])args[0]);
	return (result = proxy);
      }

      // authorizeSend maps to the facade's authorizeToSendOn overloads.
      if( methodName.equals("authorizeSend") && args[0] instanceof String ) {
	this.secureDaemonFacade.authorizeToSendOn((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("authorizeSend") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.authorizeToSendOn((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeSend") && args[0] instanceof String ) {
	this.secureDaemonFacade.removeSend((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeSend") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.removeSend((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("authorizeListenAndSend") && args[0] instanceof String ) {
	this.secureDaemonFacade.authorizeListenAndSend((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("authorizeListenAndSend") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.authorizeListenAndSend((String[])args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeListenAndSend") && args[0] instanceof String ) {
	this.secureDaemonFacade.removeListenAndSend((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeListenAndSend") && args[0] instanceof String[] ) {
	this.secureDaemonFacade.removeListenAndSend((String[])args[0]);
	return (result = proxy);
      }

      if( methodName.equals("getUser") ) {
	return (result = this.secureDaemonFacade.getUser((String)args[0]));
      }
      if( methodName.equals("getUsers") ) {
	return (result = this.secureDaemonFacade.getUsers());
      }
      // addUser and addUsers return the facade's result rather than the proxy.
      if( methodName.equals("addUser") ) {
	return (result = this.secureDaemonFacade.addUser((String)args[0]));
      }
      if( methodName.equals("addUsers") ) {
	return (result = this.secureDaemonFacade.addUsers((String[])args[0]));
      }
      if( methodName.equals("removeUser") ) {
	this.secureDaemonFacade.removeUser((String)args[0]);
	return (result = proxy);
      }
      if( methodName.equals("removeUsers") ) {
	this.secureDaemonFacade.removeUsers((String[])args[0]);
	return (result = proxy);
      }
    }

    return result;
  }

  /**
   * Maps daemon types 0 through 5 to fixed display names and any other type to a fallback string,
   * without sending a request.
   */
  String
  getComponentName() {

    String componentName = null;

    switch( this.daemonType ) {

    case 0:
      componentName = "TIBCO Rendezvous Communications Daemon";
      break;

    case 1:
      componentName = "TIBCO Rendezvous Routing Daemon";
      break;

    case 2:
      componentName = "TIBCO Rendezvous Secure Daemon";
      break;

    case 3:
      componentName = "TIBCO Rendezvous Secure Routing Daemon";
      break;

    case 4:
      componentName = "TIBCO Rendezvous Agent for Java";
      break;

    case 5:
      componentName = "TIBCO Rendezvous Current Value Cache";
      break;

    default:
      componentName = "Unkown";
      break;

    }

    return componentName;
  }

  /**
   * Sends one page request, reads the tokens of its first pattern and wraps them in the
   * information class for the daemon type. Types 0 to 3 request "General Information", and types 4
   * and 5 request "Component Information". Any other type returns null.
   */
  ComponentInformation
  getComponentInformation() throws ConfigurationException {

    ComponentInformation componentInformation = null;

    try {

      switch( this.daemonType ) {

      case 0:
	{
	  // The parser is advanced once, and only the first pattern's tokens are read, each looked up
	  // by key and cast to String.
	  PageParser pp = requestHandler.submitRequest("General Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  // The plain daemon uses nine tokens. The routing variants below add routingNames and
	  // storeFile, and the secure daemon adds storeFile only.
	  componentInformation = new RvdInformation((String)tokens.get("component"),
					   (String)tokens.get("version"),
					   (String)tokens.get("licenseTicket"),
					   (String)tokens.get("hostName"),
					   (String)tokens.get("ipAddress"),
					   (String)tokens.get("processID"),
					   (String)tokens.get("userName"),
					   (String)tokens.get("clientPort"),
					   (String)tokens.get("networkServices"));
	}
	break;
      
      case 1:
	{
	  PageParser pp = requestHandler.submitRequest("General Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  componentInformation = new RvrdInformation((String)tokens.get("component"),
					    (String)tokens.get("version"),
					    (String)tokens.get("licenseTicket"),
					    (String)tokens.get("hostName"),
					    (String)tokens.get("ipAddress"),
					    (String)tokens.get("processID"),
					    (String)tokens.get("userName"),
					    (String)tokens.get("clientPort"),
					    (String)tokens.get("networkServices"),
					    (String)tokens.get("routingNames"),
					    (String)tokens.get("storeFile"));
	}
	break;
      
      case 2:
	{
	  PageParser pp = requestHandler.submitRequest("General Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  componentInformation = new RvsdInformation((String)tokens.get("component"),
					   (String)tokens.get("version"),
					   (String)tokens.get("licenseTicket"),
					   (String)tokens.get("hostName"),
					   (String)tokens.get("ipAddress"),
					   (String)tokens.get("processID"),
					   (String)tokens.get("userName"),
					   (String)tokens.get("clientPort"),
					   (String)tokens.get("networkServices"),
					   (String)tokens.get("storeFile"));
	}
	break;
      
      case 3:
	{
	  PageParser pp = requestHandler.submitRequest("General Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  componentInformation = new RvsrdInformation((String)tokens.get("component"),
					     (String)tokens.get("version"),
					     (String)tokens.get("licenseTicket"),
					     (String)tokens.get("hostName"),
					     (String)tokens.get("ipAddress"),
					     (String)tokens.get("processID"),
					     (String)tokens.get("userName"),
					     (String)tokens.get("clientPort"),
					     (String)tokens.get("networkServices"),
					     (String)tokens.get("routingNames"),
					     (String)tokens.get("storeFile"));
	}
	break;      
	
      case 4:
	{
	  PageParser pp = requestHandler.submitRequest("Component Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  // The agent drops userName and networkServices and adds tunnel, state and client-count
	  // tokens.
	  componentInformation = new RvaInformation((String)tokens.get("component"),
					   (String)tokens.get("version"),
					   (String)tokens.get("licenseTicket"),
					   (String)tokens.get("hostName"),
					   (String)tokens.get("ipAddress"),
					   (String)tokens.get("processID"),
					   (String)tokens.get("clientPort"),
					   (String)tokens.get("httpTunnel"),
					   (String)tokens.get("state"),
					   (String)tokens.get("totalClients"),
					   (String)tokens.get("directClients"),
					   (String)tokens.get("tunnelClients"));
	}
	break;

      case 5:
	{
	  PageParser pp = requestHandler.submitRequest("Component Information", null);
	  pp.nextPattern();
	  Map tokens = pp.retrieveNextTokens();
	  // The cache variant carries state and a fault tolerance token instead of port and network
	  // details.
	  componentInformation = new RvcacheInformation((String)tokens.get("component"),
					       (String)tokens.get("version"),
					       (String)tokens.get("licenseTicket"),
					       (String)tokens.get("hostName"),
					       (String)tokens.get("ipAddress"),
					       (String)tokens.get("processID"),
					       (String)tokens.get("state"),
					       (String)tokens.get("faulToleranceState"));
	}
	break;
      }
    } catch( ConfigurationException e ) {
      // The failure is logged through the inherited debug and then rethrown unchanged to the
      // caller.
      this.debug(e);
      throw e;
    }

    return componentInformation;
  }

  /**
   * Writes the raw, unformatted document: declaration, DOCTYPE, a rendezvous root carrying the
   * server url and, for every type but 0, a timestamped configuration element. The configuration's
   * children come from the type's facades in a fixed order. It does not flush the writer; the
   * OutputStream overload does that.
   */
  private void
  printXml(PrintWriter writer) throws ConfigurationException {

    StringBuffer stringBuffer = new StringBuffer();

    String timestamp = null;

    writer.print("<?xml version=\"1.0\"?>");
    writer.print("<!DOCTYPE rendezvous SYSTEM" +
		 " \"" + "http://www.rv.tibco.com/dtd/rv" + "\">");
    stringBuffer.append("<rendezvous url=\"" +
			this.requestHandler.httpClient.baseUrl + "\">");
    writer.print(stringBuffer);

    // The pattern gives fourteen digits from year down to seconds, followed by the local zone
    // offset such as +0200.
    timestamp =
      (new SimpleDateFormat("yyyyMMddHHmmssZ")).format(new Date());
    // Clears the buffer, which still holds the root tag; without this the root tag would be
    // printed a second time.
    stringBuffer.setLength(0);

    // Type 0 gets an empty root with no configuration element.
    if( this.daemonType != 0 ) {
      stringBuffer.append("<configuration timestamp=\"" + timestamp + "\">");
      writer.print(stringBuffer);

      switch( this.daemonType ) {

      // Type 1 writes routing and then security sections.
      case 1:
	rvrdFacade.printXml(writer, true);
	securityFacade.printXml(writer, true);
	break;

      case 2:
	rvdFacade.printXml(writer);
	secureDaemonFacade.printXml(writer, true);
	securityFacade.printXml(writer, true);
	break;

      case 3:
	rvdFacade.printXml(writer);
	rvrdFacade.printXml(writer, true);
	secureDaemonFacade.printXml(writer, true);
	securityFacade.printXml(writer, true);
	break;
      
      case 4:
	securityFacade.printXml(writer, true);
	rvaFacade.printXml(writer, true);
	break;

      case 5:
	securityFacade.printXml(writer, true);
	rvcacheFacade.printXml(writer, true);
	break;

      }

      writer.print("</configuration>");
    }
    writer.print("</rendezvous>");

  }

  /**
   * Emits SAX events for a skeleton document. The DTD start is sent only when the handler also
   * implements LexicalHandler, followed by a rendezvous root and an empty configuration element
   * carrying a timestamp. Unlike printXml, no facade content is produced.
   */
  void
  produceSaxContent(DefaultHandler contentHandler)  {

    LexicalHandler lexicalHandler = null;

    if( contentHandler instanceof LexicalHandler )
      lexicalHandler = (LexicalHandler)contentHandler;

    AttributesImpl attrs = null;

    try {

      contentHandler.startDocument();

      if( lexicalHandler != null )
	lexicalHandler.startDTD("rendezvous", null, "http://www.rv.tibco.com/dtd/rv");

      // When baseUrl is null, attrs stays null and the root is started without an attribute list.
      if( this.requestHandler.httpClient.baseUrl != null ) {
	attrs = new AttributesImpl();
	attrs.addAttribute("", "", "url", "CDATA",
			   this.requestHandler.httpClient.baseUrl);
      }
      contentHandler.startElement("", "", "rendezvous", attrs);

      String timestamp =
	(new SimpleDateFormat("yyyyMMddHHmmssZ")).format(new Date());
      AttributesImpl configurationAtt = new AttributesImpl();
      // Uses the same yyyyMMddHHmmssZ timestamp as printXml, declared with attribute type NMTOKEN.
      configurationAtt.addAttribute("", "", "timestamp", "NMTOKEN", timestamp);
      contentHandler.startElement("", "", "configuration", configurationAtt);

      contentHandler.endElement("", "", "configuration");
      contentHandler.endElement("", "", "rendezvous");
      contentHandler.endDocument();
    } catch( SAXException exception ) {
    }
  }

  /**
   * Renders into memory first, because SaxWriter.layoutStream takes an InputStream. The raw
   * document is encoded as UTF-8, which matches the decoding done by the Writer overload and
   * toXml.
   */
  void
  printXml(OutputStream writer) throws ConfigurationException, java.io.IOException {

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    Writer nestedWriter = new OutputStreamWriter(os, "UTF8");

    this.printXml(new PrintWriter(nestedWriter));
    // Flushing the OutputStreamWriter forces characters still held by its encoder into os, so
    // toByteArray sees the document's tail.
    nestedWriter.flush();
    
    // The complete byte array is re-read as a stream and handed, together with the caller's
    // stream, to SaxWriter.layoutStream for output.
    ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
    SaxWriter.layoutStream(is, writer);
  }

  /**
   * Reuses the OutputStream path so both overloads produce identical output, then decodes the
   * bytes as UTF-8 into the caller's Writer and flushes it.
   */
  void
  printXml(Writer writer) throws ConfigurationException, java.io.IOException {

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    this.printXml(os);
    writer.write(os.toString("UTF-8"));
    writer.flush();
  }

  /**
   * Returns the same document as printXml(OutputStream), decoded from UTF-8 into a String.
   */
  String
  toXml() throws ConfigurationException {

    String xmlString = null;
    ByteArrayOutputStream os = null;
    try {
      os = new ByteArrayOutputStream();
      this.printXml(os);
      xmlString = os.toString("UTF-8");
    } catch( java.io.IOException ioException ) {
    }

    return xmlString;
  }
}
