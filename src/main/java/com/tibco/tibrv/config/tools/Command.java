/*
 * Command-line operations for a configuration tool, each written as a pair of static overloads
 * sharing one name. The no-argument overload prints the command's usage line and then a blank
 * line. The other takes a component proxy plus arguments already converted to int, boolean, double
 * or String arrays, and performs the operation. Most working overloads hand their arguments
 * straight to one proxy call and let ConfigurationException reach the caller. The rest print what
 * the proxy returns to standard output, or look up a named Router (exiting with status 1 if none
 * matches) before acting on it. The class has no fields, so no call depends on an earlier one.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.CachedSubject;
import com.tibco.tibrv.config.CertificateSlot;
import com.tibco.tibrv.config.ClientTransport;
import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.LocalNetworkInterface;
import com.tibco.tibrv.config.LoggingParams;
import com.tibco.tibrv.config.NeighborInterface;
import com.tibco.tibrv.config.NetworkServicePair;
import com.tibco.tibrv.config.Router;
import com.tibco.tibrv.config.RvaProxy;
import com.tibco.tibrv.config.RvcacheProxy;
import com.tibco.tibrv.config.RvdProxy;
import com.tibco.tibrv.config.RvrdProxy;
import com.tibco.tibrv.config.SecureDaemonProxy;
import com.tibco.tibrv.config.SecurityProxy;
import com.tibco.tibrv.config.Service;
import com.tibco.tibrv.config.User;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state; every member is a static method, so commands can be called in any order and each
 * works only on the proxy passed in.
 */
final class Command {
	
	/**
	 * Usage overload: prints the command name followed by its argument placeholders in the order
	 * the working overload expects them, then a blank line. Every no-argument overload below has
	 * this same shape.
	 */
	public static void version(){
		System.out.println("version");		
		System.out.println();
	}
	public static void version(TibrvConfigurationTool tool) {
	    // The version string comes from the Implementation-Version manifest attribute of the jar
	    // that defined this package; Package.getImplementationVersion returns null when that
	    // attribute is not known, and the concatenation then prints the text "null".
	    Package pkg = Package.getPackage("com.tibco.tibrv.config");
		System.out.println("Configuration API Version " + pkg.getImplementationVersion());
		System.out.println();
	}
	
	public static void getComponentName(){
		System.out.println("getComponentName" );
		System.out.println();
	}
	public static void getComponentName(DaemonProxy componentProxy) throws ConfigurationException{
		// Prints the name exactly as the proxy returns it, with no label or blank line after it.
		System.out.println(componentProxy.getComponentName());
	}
	
	public static void getComponentInformation(){
		System.out.println("getComponentInformation" );
		System.out.println();
	}
	public static void getComponentInformation(DaemonProxy componentProxy) throws ConfigurationException{
		// getAsMap hands back a raw Map, so the key set is cast to Set<String> without a check; a
		// key that is not a String would make the loop variable assignment throw
		// ClassCastException.
		Map config = componentProxy.getComponentInformation().getAsMap();
		// Lines come out as "key: value" in whatever order the returned map iterates; nothing here
		// sorts them.
		for (String key : (Set<String>)config.keySet()) {
			System.out.println(key + ": " + config.get(key));
		}
	}
	
	public static void dumpXML(){
		System.out.println("dumpXML file-name" );
		System.out.println();
	}
	public static void dumpXML(DaemonProxy componentProxy, String fileName) throws ConfigurationException{
		OutputStream xmlOutputStream = null;
		// A null or empty file name selects standard output, so "dumpXML" with no argument prints
		// to the console and "dumpXML out.xml" writes a file.
		if(fileName != null && fileName.length() != 0) {
			try {
				// FileOutputStream creates the file or truncates an existing one before any XML is
				// written.
				xmlOutputStream = new FileOutputStream(fileName);
			} catch (FileNotFoundException e) {
				System.err.println("Cannot write into file: " +fileName);
				// System.exit does not return, so when the file cannot be opened the process ends
				// with status 1 and printXml is never reached with a null stream.
				System.exit(1);
			}
		} else {
			xmlOutputStream = System.out;
		}
		try{
			componentProxy.printXml(xmlOutputStream);
		}catch(IOException e){
			// Only the IOException's message is carried into the ConfigurationException; the
			// original exception is not attached as its cause.
			throw new ConfigurationException("Error printing xml document: " + e.getMessage());
		}
	}
	
	public static void mergeXML(){
		System.out.println("mergeXML file-name" );
		System.out.println();
	}
	public static void mergeXML(TibrvConfigurationTool componentProxy, String fileName) {
		// The parameter is the tool itself, not a proxy: the loader is built around it and reads
		// the named file.
		ConfigurationLoader loader = new ConfigurationLoader(componentProxy);
		// Merge and match share this loader path and differ only in this flag: false here, true in
		// matchXML.
		loader.load(fileName,false);
	}
	
	public static void matchXML(){
		System.out.println("matchXML file-name" );
		System.out.println();
	}
	public static void matchXML(TibrvConfigurationTool componentProxy, String fileName) {
		ConfigurationLoader loader = new ConfigurationLoader(componentProxy);
		// Same call as mergeXML except the flag is true.
		loader.load(fileName,true);
	}
	
	public static void getRvaState(){
		System.out.println("getRvaState");
		System.out.println();
	}
	public static void getRvaState(RvaProxy componentProxy) throws ConfigurationException{
		// Reports one of two fixed messages based only on isRunning; no other state detail is
		// printed.
		if (componentProxy.isRunning())
			System.out.println("Rva is running.");
		else
			System.out.println("Rva is idle.");
	}
	public static void changeRvaState(){
		System.out.println("changeRvaState");
		System.out.println();
	}
	public static void changeRvaState(RvaProxy componentProxy) throws ConfigurationException{
		// Prints nothing on success; getRvaState shows the resulting state.
		componentProxy.changeState();
	}
	public static void rvaImportSubject(){
		System.out.println("rvaImportSubject subject");
		System.out.println();
	}
	public static void rvaImportSubject(RvaProxy componentProxy, String subject) throws ConfigurationException{
		// The import, export and combined variants each forward one subject to a different proxy
		// method: addImportSubject, addExportSubject and addSubject.
		componentProxy.addImportSubject(subject);
	}
	public static void rvaExportSubject(){
		System.out.println("rvaExportSubject subject");
		System.out.println();
	}
	public static void rvaExportSubject(RvaProxy componentProxy, String subject) throws ConfigurationException{
		componentProxy.addExportSubject(subject);
	}
	public static void rvaImportAndExportSubject(){
		System.out.println("rvaImportAndExportSubject subject");
		System.out.println();
	}
	public static void rvaImportAndExportSubject(RvaProxy componentProxy, String subject) throws ConfigurationException{
		componentProxy.addSubject(subject);
	}
	public static void rvaStopImportingSubjects(){
		System.out.println("rvaStopImportingSubjects subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void rvaStopImportingSubjects(RvaProxy componentProxy, String[] subjects) throws ConfigurationException{
		// Takes the whole list from the command line in one array, so removing several subjects is
		// a single proxy call.
		componentProxy.removeImportSubjects(subjects);
	}
	public static void rvaStopExportingSubjects(){
		System.out.println("rvaStopExportingSubjects subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void rvaStopExportingSubjects(RvaProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.removeExportSubjects(subjects);
	}
	public static void rvaStopImportingAndExportingSubjects(){
		System.out.println("rvaStopImportingAndExportingSubjects subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void rvaStopImportingAndExportingSubjects(RvaProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.removeSubjects(subjects);
	}
	public static void rvaNetworkParams(){
		System.out.println("rvaNetworkParams listen service network daemon");
		System.out.println();
	}
	public static void rvaNetworkParams(RvaProxy componentProxy, int listenPort, int service, String network, String daemon) throws ConfigurationException{
		// Arguments are passed in the order the usage line lists them: listen port, service,
		// network, daemon.
		componentProxy.setNetworkParams(listenPort, service, network, daemon);
	}
	public static void rvaSetupHttpTunnel(){
		System.out.println("rvaSetupHttpTunnel enable tunnel-port client-timeout ping-interval max-client-queue max-queue-size active-flush inactive-flush request-flush max-proxy-buffer");
		System.out.println();
	}
	public static void rvaSetupHttpTunnel(RvaProxy componentProxy, boolean enable, int tunnelPort, int clientTimeout, int pingInterval, int maxClientQueue, int maxQueueSize, 
			int activeFlush, int inactiveFlush, int requestFlush, int maxProxyBuffer) throws ConfigurationException{
		// All ten values go through unchanged and in the usage-line order; no range checks happen
		// here.
		componentProxy.setHttpTunnelParams(enable, tunnelPort, clientTimeout, pingInterval, maxClientQueue, maxQueueSize, activeFlush, inactiveFlush, requestFlush, maxProxyBuffer);
	}
	
	public static void getClientTransports(){
		System.out.println("getClientTransports");
		System.out.println();
	}
	public static void getClientTransports(RvdProxy component) throws ConfigurationException{
		ClientTransport[] transports = component.getClientTransports();
		// An empty transport list prints nothing at all, not even the header, so empty output
		// means no client transports.
		if (transports.length==0)
			return;
		System.out.println("Client Transports");
		System.out.println("-----------------");
		System.out.println("Description\tService\tUsername");
		for (int i = 0; i < transports.length; i++){
			ClientTransport transport = transports[i];
			// One tab-separated row per transport, in the column order of the header above:
			// description, service, username.
			System.out.println(transport.getDescription() + "\t" + transport.getService() + "\t" + transport.getUsername());
		}
	}
	
	public static void getServices(){
		System.out.println("getServices");
		System.out.println();
	}
	public static void getServices(RvdProxy component) throws ConfigurationException{
		Service[] services = component.getServices();
		// As with client transports, no services means no output, header included.
		if (services.length==0)
			return;
		System.out.println("Services");
		System.out.println("--------");
		System.out.println("Port\tClients\tHosts");
		for (int i = 0; i < services.length; i++){
			Service service = services[i];
			// Columns follow the header: port number, client count, host count.
			System.out.println(service.getPortNumber() + "\t" + service.getClientCount() + "\t" + service.getHostCount());
		}
	}
	
	public static void setAdministratorLoginAndPassword(){
		System.out.println("setAdministratorLoginAndPassword username password");
		System.out.println();
	}
	public static void setAdministratorLoginAndPassword(SecurityProxy componentProxy, String username, String password) throws ConfigurationException{
		componentProxy.setCredentials(username, password);
		// Only the user name is echoed; the password is never printed.
		System.out.println("Administrator " + username + " successfuly configured.");
	}
	public static void removeAdministratorLoginAndPassword(){
		System.out.println("removeAdministratorLoginAndPassword");
		System.out.println();
	}
	public static void removeAdministratorLoginAndPassword(SecurityProxy componentProxy) throws ConfigurationException{
		// Passing null for both user name and password is how credentials are removed.
		componentProxy.setCredentials(null, null);
		System.out.println("Administrator successfuly removed.");
	}
	
	public static void getCertificatesValidUses(){
		System.out.println("getCertificatesValidUses");
		System.out.println();
	}
	public static void getCertificatesValidUses(SecurityProxy componentProxy) throws ConfigurationException{
		// use bits: 1 = HTTPS, 2 = routers to routers, 4 = daemon to clients
		int uses = componentProxy.getValidUses();
		// Each bit is tested on its own, so several labels can print on one line; for example uses
		// = 5 (1 + 4) prints "HTTPS DAEMON_TO_CLIENTS ".
		if ((uses & 1) != 0 )
			System.out.print("HTTPS ");
		if ((uses & 2) != 0)
			System.out.print("ROUTERS_TO_ROUTERS ");
		if ((uses & 4) != 0)
			System.out.print("DAEMON_TO_CLIENTS ");
		// Ends the line in every case, so uses = 0 produces a single empty line.
		System.out.println();			
	}
	
	public static void setCertificateWithPathname(){
		System.out.println("setCertificateWithPathname certificateIndex pathname password");
		System.out.println();
	}
	public static void setCertificateWithPathname(SecurityProxy componentProxy, int index, String pathName, String password) throws ConfigurationException{
		// The slot is fetched by the given index and then loaded from the file at pathName using
		// password; the confirmation prints only if neither call throws.
		componentProxy.getCertificateSlot(index).setFromFile(pathName, password);
		System.out.println("CertificateSlot successfuly modified.");
	}
	
	public static void getCertificates(){
		System.out.println("getCertificates");
		System.out.println();
	}
	public static void getCertificates(SecurityProxy componentProxy) throws ConfigurationException{
		// Slots may be null or empty; both are skipped without any output.
		CertificateSlot[] slots = componentProxy.getCertificateSlots();
		for (int i=0; i<slots.length; i++) {
			// A slot counts as filled when it has either certificate text or a pathname.
			if (slots[i] != null && (slots[i].getText() != null || slots[i].getPathname() != null)) {
				// A filled slot with a uses value of 0 gets the "not in use" line, and continue
				// skips the label printing below.
				if (slots[i].getUses() == 0) {
					System.out.println("CertificateSlot #" + slots[i].getIndex() + " is not currently in use.");
					continue;
				}
				// The number shown is the slot's own getIndex, not its position in the array.
				System.out.print("CertificateSlot #" + slots[i].getIndex() + " is used for: ");
				// Same bit meanings as getCertificatesValidUses: 1 HTTPS, 2 routers to routers, 4
				// daemon to clients; uses = 6 prints "ROUTERS_TO_ROUTERS DAEMON_TO_CLIENTS ".
				if((slots[i].getUses()& 1) != 0)
					System.out.print("HTTPS ");
				if ((slots[i].getUses() & 2) != 0)
					System.out.print("ROUTERS_TO_ROUTERS ");
				if ((slots[i].getUses() & 4) != 0)
					System.out.print("DAEMON_TO_CLIENTS ");
				System.out.println();
			}
		}
	}
	public static void useCertificates(){
		System.out.println("useCertificates indexForHttps indexForRoutersToRouters indexForDaemonToClients");
		System.out.println();
	}
	public static void useCertificates(SecurityProxy componentProxy, int indexForHttps, int indexForRoutersToRouters, int indexForDaemonToClients) throws ConfigurationException{
		// The three slot indices go in one call, in the usage-line order HTTPS, routers to
		// routers, daemon to clients.
		componentProxy.setCertificateUses(indexForHttps, indexForRoutersToRouters, indexForDaemonToClients);
		System.out.println("CertificateSlot uses successfuly modified.");
	}
	
	public static void getLoggingParams(){
		System.out.println("getLoggingParams");
		System.out.println();
	}
	public static void getLoggingParams(RvrdProxy componentProxy) throws ConfigurationException{
		LoggingParams loggingParams = componentProxy.getLoggingParams();
		// Counts how many of the three flags are on, so the "No logging configured." message
		// appears only when all three are false.
		int count = 0;
		if (loggingParams.connections()){
			++count;
			System.out.println("Logging connections.");
		}
		if (loggingParams.subjectInterest()){
			++count;
			System.out.println("Logging subject interest.");
		}
		if (loggingParams.subjectData()){
			++count;
			System.out.println("Logging subject data.");
		}			
		if (count==0){
			System.out.println("No logging configured.");
		}
	}
	
	public static void setLoggingParams(){
		System.out.println("setLoggingParams connections subjectInterest subjectData");
		// The method takes booleans; converting yes/no, true/false or 1/0 text into them is done
		// by whoever calls it.
		System.out.println("\tusing the following values yes/no true/false 1/0");
		System.out.println();
	}
	public static void setLoggingParams(RvrdProxy componentProxy, boolean connections, boolean subjectInterest, boolean subjectData) throws ConfigurationException{
		componentProxy.setLoggingParams(connections, subjectInterest, subjectData);
		System.out.println("Logging configuration successfuly modified.");
	}
	
	public static void addRouters(){
		System.out.println("addRouters routername1 routername2 routername3 ...");
		System.out.println();
	}
	public static void addRouters(RvrdProxy componentProxy, String[] routers) throws ConfigurationException{
		// The whole name list goes to the proxy in one call; nothing is printed.
		componentProxy.addRouters(routers);
	}
	
	public static void removeRouters(){
		System.out.println("removeRouters router-name1 router-name2 router-name3 ...");
		System.out.println();
	}
	public static void removeRouters(RvrdProxy componentProxy, String[] routers) throws ConfigurationException{
		componentProxy.removeRouters(routers);	
	}
	
	public static void addLocalNetworkInterface(){
		System.out.println("addLocalNetworkInterface router-name local-network-name service-port network-specification cost");
		System.out.println();
	}
	public static void addLocalNetworkInterface(RvrdProxy componentProxy, String routerName, String localNetworkName, int port, String networkSpecification, int cost) throws ConfigurationException{
		// getRouter returns null for an unknown name; that case prints to standard error and exits
		// with status 1. System.exit does not return, so the router call below only runs with a
		// router that was found. The router-level methods that follow use this same lookup.
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Arguments go through in usage-line order: interface name, service port, network
		// specification, cost.
		router.addLocalNetworkInterface(localNetworkName, port, networkSpecification, cost);		
	}
	
	public static void removeLocalNetworks(){
		System.out.println("removeLocalNetworks router-name local-network-name1 local-network-name2 local-network-name3 ...");
		System.out.println();
	}
	public static void removeLocalNetworks(RvrdProxy componentProxy, String routerName, String[] localNetworkNames) throws ConfigurationException{
		// Same router lookup; an unknown router name ends the process with status 1.
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// All listed interface names are removed in one router call.
		router.removeLocalNetworkInterfaces(localNetworkNames);		
	}
	
	public static void addImportSubject(){
		System.out.println("addImportSubject router-name local-network-name subject weight");
		System.out.println();
	}
	public static void addImportSubject(RvrdProxy componentProxy, String routerName, String localNetworkName, String subject, int weight) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// A null interface array is treated as empty, so a router with no local networks leaves
		// count at 0 and the loop never runs.
		LocalNetworkInterface[] lnis = router.getLocalNetworkInterfaces();
		int count = lnis != null ? lnis.length : 0;
		for (int i = 0; i < count; ++i){
			// Names are compared with equals, so the match is exact and case-sensitive. Only the
			// first matching interface gets the subject because of the break. If no name matches,
			// the command does nothing and prints nothing.
			if (lnis[i].getName().equals(localNetworkName)){
				lnis[i].addImportSubject(subject, weight);
				break;
			}
		}
		
	}
	
	public static void addExportSubject(){
		System.out.println("addExportSubject router-name local-network-name subject");
		System.out.println();
	}
	public static void addExportSubject(RvrdProxy componentProxy, String routerName, String localNetworkName, String subject) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Same search as addImportSubject: exact name match, first match only, and nothing happens
		// when no interface has the given name.
		LocalNetworkInterface[] lnis = router.getLocalNetworkInterfaces();
		int count = lnis != null ? lnis.length : 0;
		for (int i = 0; i < count; ++i){
			if (lnis[i].getName().equals(localNetworkName)){
				lnis[i].addExportSubject(subject);
				break;
			}
		}
	}
	
	public static void removeImportSubjects(){
		System.out.println("removeImportSubjects router-name local-network-name subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeImportSubjects(RvrdProxy componentProxy, String routerName, String localNetworkName, String[] subjects) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Same lookup-then-search pattern; the whole subject array goes to the first interface
		// whose name equals localNetworkName.
		LocalNetworkInterface[] lnis = router.getLocalNetworkInterfaces();
		int count = lnis != null ? lnis.length : 0;
		for (int i = 0; i < count; ++i){
			if (lnis[i].getName().equals(localNetworkName)){
				lnis[i].removeImportSubjects(subjects);
				break;
			}
		}		
	}
	
	public static void removeExportSubjects(){
		System.out.println("removeExportSubjects router-name local-network-name subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeExportSubjects(RvrdProxy componentProxy, String routerName, String localNetworkName, String[] subjects) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Same pattern as removeImportSubjects, but the array goes to removeExportSubjects.
		LocalNetworkInterface[] lnis = router.getLocalNetworkInterfaces();
		int count = lnis != null ? lnis.length : 0;
		for (int i = 0; i < count; ++i){
			if (lnis[i].getName().equals(localNetworkName)){
				lnis[i].removeExportSubjects(subjects);
				break;
			}
		}		
	}
	
	public static void acceptAnyNeighbor(){
		System.out.println("acceptAnyNeighbor router-name local-host local-port cost compressed");
		System.out.println();
	}
	public static void acceptAnyNeighbor(RvrdProxy componentProxy, String routerName, String localHost, int localPort, int cost, boolean compressed) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// No neighbor name is supplied: the interface accepts a connection from any neighbor on
		// the given local host and port.
		router.addAcceptAnyInterface(localHost, localPort, cost, compressed);		
	}
	
	public static void addActiveNeighborInterface(){
		System.out.println("addActiveNeighborInterface router-name local-host local-port remote-hostname remote-port neighbor-name cost compressed");
		System.out.println();
	}
	public static void addActiveNeighborInterface(RvrdProxy componentProxy, String routerName, String localHost, int localPort, String remoteHostName, int remotePort, String neighborName, int cost, boolean compressed) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Seven values come from the command line; the two trailing arguments are always false and
		// null, and the command cannot set them.
		router.addActiveInterface(localHost, localPort, remoteHostName, remotePort, neighborName, cost, compressed, false, null);		
	}
	
	public static void addSeekAnyNeighborInterface(){
		System.out.println("addSeekAnyNeighborInterface router-name remote-hostname remote-port cost compressed");
		System.out.println();
	}
	public static void addSeekAnyNeighborInterface(RvrdProxy componentProxy, String routerName, String remoteHostname, int remotePort, int cost, boolean compressed) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Only the remote side is given here; there is no local host or port argument.
		router.addSeekAnyInterface(remoteHostname, remotePort, cost, compressed);		
	}
	
	public static void addPassiveNeighborInterface(){
		System.out.println("addPassiveNeighborInterface router-name local-host local-port neighbor-name cost compressed");
		System.out.println();
	}
	public static void addPassiveNeighborInterface(RvrdProxy componentProxy, String routerName, String localHostname, int localPort, String neighborName, int cost, boolean compressed) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// As with the active interface, the two trailing arguments are always false and null.
		router.addPassiveInterface(localHostname, localPort, neighborName, cost, compressed, false, null);		
	}
	
	public static void getNeighborInterfaces(){
		System.out.println("getNeighborInterfaces router-name");
		System.out.println();
	}
	public static void getNeighborInterfaces(RvrdProxy componentProxy, String routerName) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// The header below prints even when the router has no neighbor interfaces.
		NeighborInterface[] interfaces = router.getNeighborInterfaces();		
		System.out.println("Neighbor interfaces");
		System.out.println("-------------------");
		// indexed by NeighborInterface.getType()
		String[] types = new String[]{"ACCEPT ANY", "PASSIVE", "ACTIVE", "SEEK_ANY"};
		for (int i = 0; i < interfaces.length; i++){
			NeighborInterface ni = interfaces[i];
			System.out.println("ID: " + ni.getId());
			// getType is used directly as an array index, so it must be between 0 and 3; any other
			// value throws ArrayIndexOutOfBoundsException.
			System.out.println("Type: " + types[ni.getType()]);
			System.out.println("Local Port: " + ni.getLocalPort());
			// A null neighbor name or host prints as an empty value instead of "null".
			System.out.println("Neighbor Name: " + (ni.getNeighborName() != null ? ni.getNeighborName() : ""));
			System.out.println("Neighbor Host: " + (ni.getNeighborHost() != null ? ni.getNeighborHost() : ""));
			// A neighbor port of -1 prints as empty, so "Neighbor Port: " with nothing after it
			// means -1 was returned; any other value, 0 included, is printed.
			System.out.println("Neighbor Port: " + (ni.getNeighborPort() != -1 ? Integer.toString(ni.getNeighborPort()) : ""));
			System.out.println("Cost: " + ni.getCost());
			System.out.println("Compression: " + (ni.isCompressed() ? "yes" : "no"));
			System.out.println("Encryption: " + (ni.isEncrypted() ? "yes" : "no"));
			System.out.println();
		}
	}
	
	public static void removeNeighborInterfaces(){
		System.out.println("removeNeighborInterfaces router-name interface-id1 interface-id2 interface-id3 ...");
		System.out.println();
	}
	public static void removeNeighborInterfaces(RvrdProxy componentProxy, String routerName, String[] interfaceIds) throws ConfigurationException{
		Router router = componentProxy.getRouter(routerName);
		if (router == null){
			System.err.println("Incorrect router name.");
			System.exit(1);
		}
		// Ids are passed as strings, matching the "ID:" values that getNeighborInterfaces prints.
		router.removeNeighborInterfaces(interfaceIds);		
	}
	
	public static void getUsers(){
		System.out.println("getUsers");
		System.out.println();
	}
	public static void getUsers(SecureDaemonProxy componentProxy) throws ConfigurationException{
		User[] users = componentProxy.getUsers();
		// One user name per line with no header, so an empty user list prints nothing.
		for (int i = 0; i < users.length; i++){
			System.out.println(users[i].getUsername());
		}
	}
	
	public static void addUser(){
		System.out.println("addUser username");
		System.out.println();
	}
	public static void addUser(SecureDaemonProxy componentProxy, String username) throws ConfigurationException{
		componentProxy.addUser(username);		
	}
	
	public static void removeUser(){
		System.out.println("removeUser username");
		System.out.println();
	}
	public static void removeUser(SecureDaemonProxy componentProxy, String username) throws ConfigurationException{
		componentProxy.removeUser(username);		
	}
	
	public static void getAuthorizedSubjects(){
		System.out.println("getAuthorizedSubjects");
		System.out.println();
	}
	public static void getAuthorizedSubjects(SecureDaemonProxy componentProxy) throws ConfigurationException{
		String[] listenSubjects = componentProxy.getListen();
		// A null array and an empty array both lead to the same "No subject" message.
		if (listenSubjects != null && listenSubjects.length > 0){
			System.out.println("Subjects authorized to listen to:");
			for (int i = 0; i < listenSubjects.length; i++)
				System.out.println(listenSubjects[i]);
		}
		else
			System.out.println("No subject authorized to listen to");
		// The send list is checked and printed on its own, after the listen list, so the output
		// always has one section for each.
		String[] sendSubjects = componentProxy.getSend();
		if (sendSubjects != null && sendSubjects.length > 0){
			System.out.println("Subjects authorized to send on:");
			for (int i = 0; i < sendSubjects.length; i++)
				System.out.println(sendSubjects[i]);
		}
		else
			System.out.println("No subject authorized to send on");
	}
	
	public static void authorizeListen(){
		System.out.println("authorizeListen subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void authorizeListen(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		// Each authorize or remove command below forwards the full subject array to the proxy
		// method of the same name and prints nothing.
		componentProxy.authorizeListen(subjects);	
	}
	public static void removeListen(){
		System.out.println("removeListen subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeListen(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.removeListen(subjects);	
	}
	
	public static void authorizeSend(){
		System.out.println("authorizeSend subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void authorizeSend(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.authorizeSend(subjects);	
	}
	public static void removeSend(){
		System.out.println("removeSend subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeSend(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.removeSend(subjects);	
	}
	
	public static void authorizeListenAndSend(){
		System.out.println("authorizeListenAndSend subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void authorizeListenAndSend(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.authorizeListenAndSend(subjects);	
	}
	public static void removeListenAndSend(){
		System.out.println("removeListenAndSend subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeListenAndSend(SecureDaemonProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.removeListenAndSend(subjects);	
	}
	
	
	public static void getNetworksAndServices(){
		System.out.println("getNetworksAndServices");
		System.out.println();
	}
	public static void getNetworksAndServices(SecureDaemonProxy componentProxy) throws ConfigurationException{
		NetworkServicePair[] sc = componentProxy.getNetworksAndServices();
		// As above, a null array and an empty array are reported the same way.
		if (sc != null && sc.length > 0){
			System.out.println("Networks and services authorized:");
			// Each pair is printed through its own toString, so the text format is set by
			// NetworkServicePair.
			for (int i = 0; i < sc.length; i++)
				System.out.println(sc[i]);
		}
		else
			System.out.println("no networks and services authorized");
		
	}
	
	public static void authorizeNetworkAndService(){
		System.out.println("authorizeNetworkAndService network service");
		System.out.println();
	}
	public static void authorizeNetworkAndService(SecureDaemonProxy componentProxy, String network, int service) throws ConfigurationException{
		// The network string and service number are passed unchanged.
		componentProxy.authorizeNetworkAndService(network, service);	
	}
	public static void removeNetworkAndService(){
		System.out.println("removeNetworkAndService network service");
		System.out.println();
	}
	public static void removeNetworkAndService(SecureDaemonProxy componentProxy, String network, int service) throws ConfigurationException{
		componentProxy.removeNetworkAndService(network, service);	
	}
	
	public static void getDefaultNetworkAndService(){
		System.out.println("getDefaultNetworkAndService");
		System.out.println();
	}
	public static void getDefaultNetworkAndService(SecureDaemonProxy componentProxy) throws ConfigurationException{
		NetworkServicePair sc = componentProxy.getDefaultNetworkAndService();
		// When the proxy reports no default pair, nothing is printed at all.
		if (sc != null)
			System.out.println("Default network and service: " + sc.toString());
	}
	
	public static void setDefaultNetworkAndService(){
		System.out.println("setDefaultNetworkAndService network service");
		System.out.println();
	}
	public static void setDefaultNetworkAndService(SecureDaemonProxy componentProxy, String network, int service) throws ConfigurationException{
		// Prints nothing; getDefaultNetworkAndService shows the new value.
		componentProxy.setDefaultNetworkAndService(network, service);	
	}
	
	
	public static void getRvcacheState(){
		System.out.println("getRvcacheState");
		System.out.println();
	}
	public static void getRvcacheState(RvcacheProxy componentProxy) throws ConfigurationException{
		// Same two-message report as getRvaState, based only on isRunning.
		if (componentProxy.isRunning())
			System.out.println("Rvcache is running.");
		else
			System.out.println("Rvcache is idle.");
	}
	public static void changeRvcacheState(){
		System.out.println("changeRvcacheState");
		System.out.println();
	}
	public static void changeRvcacheState(RvcacheProxy componentProxy) throws ConfigurationException{
		// No output here; getRvcacheState shows the resulting state.
		componentProxy.changeState();
	}
	
	public static void getCachedSubjects(){
		System.out.println("getCachedSubjects");
		System.out.println();
	}
	public static void getCachedSubjects(RvcacheProxy componentProxy) throws ConfigurationException{
		CachedSubject[] cs = componentProxy.getCachedSubjects();
		// An empty array prints a single "No subject cached." line instead of the header.
		if (cs.length != 0){
			System.out.println("Subjects cached:");
			for(int i=0; i<cs.length; i++) {
				// storage method 0 is replace, anything else is merge
				System.out.println(cs[i].getSubject() + " " + ((cs[i].getStorageMethod()==0) ? "replace mode" : "merge mode"));
			}
		}
		else
			System.out.println("No subject cached.");	
	}
	
	public static void rvcacheConfigureConnection(){
		System.out.println("rvcacheConfigureConnection service network daemon");
		System.out.println();
	}
	public static void rvcacheConfigureConnection(RvcacheProxy componentProxy, int service, String network, String daemon) throws ConfigurationException{
		// Unlike rvaNetworkParams, there is no listen port; only service, network and daemon are
		// passed.
		componentProxy.setNetworkParams(service, network, daemon);	
	}
	
	public static void setFaultToleranceParams(){
		System.out.println("setFaultToleranceParams service network group weight heartbeat activation");
		System.out.println();
	}
	public static void setFaultToleranceParams(RvcacheProxy componentProxy, int service, String network, String group, int weight, double heartbeat, double activation) throws ConfigurationException{
		// Heartbeat and activation are doubles, unlike the other numeric arguments; all six values
		// go through in usage-line order.
		componentProxy.setFaultToleranceParams(service, network, group, weight, heartbeat, activation);	
	}
	
	public static void disableFaultTolerance(){
		System.out.println("disableFaultTolerance");
		System.out.println();
	}
	public static void disableFaultTolerance(RvcacheProxy componentProxy) throws ConfigurationException{
		// Takes no arguments beyond the proxy and prints nothing.
		componentProxy.disableFaultTolerance();	
	}
	
	public static void addSubjectsReplace(){
		System.out.println("addSubjectsReplace subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void addSubjectsReplace(RvcacheProxy componentProxy, String[] subjects) throws ConfigurationException{
		// The replace and merge variants take the same subject array and differ only in which
		// proxy method receives it.
		componentProxy.addSubjectsReplace(subjects);	
	}
	
	public static void addSubjectsMerge(){
		System.out.println("addSubjectsMerge subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void addSubjectsMerge(RvcacheProxy componentProxy, String[] subjects) throws ConfigurationException{
		componentProxy.addSubjectsMerge(subjects);	
	}
	
	public static void removeSubjects(){
		System.out.println("removeSubjects subject1 subject2 subject3 ...");
		System.out.println();
	}
	public static void removeSubjects(RvcacheProxy componentProxy, String[] subjects) throws ConfigurationException{
		// Passes the whole subject array to the cache proxy in one call.
		componentProxy.removeSubjects(subjects);	
	}
}
