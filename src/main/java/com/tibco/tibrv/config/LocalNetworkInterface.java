package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Objects of this type represent <i>local network interface</i> members
 * of {@link com.tibco.tibrv.config.Router router}s.
 *
 */
public class LocalNetworkInterface
{
    /** The cost stored for this local network interface when no cost was specified.
     */
    public static final int DEFAULT_COST = 1;
    /**
     * IMPORT and EXPORT are bit flags, so they can be OR-ed together as IMPORT | EXPORT (value 3)
     * to mean both lists. UNSPECIFIED (-1) marks a service or cost that was not given.
     */
    static final     int UNSPECIFIED     = -1;
    static final     int IMPORT          = 1;
    static final     int EXPORT          = 2;
    
    Router parent;
    
    private String  name;
    private int     service;
    private String  network;
    private int     cost;
    /**
     * Both sets stay null until fetchSubjects runs, and are rebuilt from the daemon on every
     * getter call.
     */
    private Set     importedSubjects;
    private Set     exportedSubjects;

    /** Returns the router, of which this local network interface is a member.
     *
     * @return The router to which this local network interface belongs.
     */
    public Router getRouter() { return parent; }
    /** Returns the name of the local network interface.
     *
     * @return The name of the local network interface.
     */
    public String getName() { return name; }
    /** Returns the service port of the local network interface.
     *
     * @return The service port, or {@link #UNSPECIFIED} if none has been specified.
     */
    public int getService() { return service; }
    /** Returns the network address of the local network interface.
     *
     * @return A string or <b>null</b> if no underlying value set.
     */
    public String getNetwork() { return network; }
    /** Returns the cost of the local network interface.
     *
     * @return The cost associated with the local network interface.
     */
    public int getCost() { return cost; }

    /** Returns an array of the imported subjects for this local network interface.
     * The subjects are queried from the daemon on each call.
     *
     * @return An array of imported subjects.
     * @throws ConfigurationException if the query fails
     */
    public ImportSubject[] getImportSubjects() throws ConfigurationException
    {
        // Each call replaces both sets, so the array reflects the daemon's state at the moment of
        // this call.
        fetchSubjects();
        return(ImportSubject[])importedSubjects.toArray((new ImportSubject[0]));
    }
    /** Returns an array of the exported subjects for this local network interface.
     * The subjects are queried from the daemon on each call.
     *
     * @return An array of exported subjects.
     * @throws ConfigurationException if the query fails
     */
    public String[] getExportSubjects() throws ConfigurationException
    {
        fetchSubjects();
        return(String[])exportedSubjects.toArray((new String[0]));
    }


    /**
     * The definition is submitted to the daemon only when store is true. If that submission fails,
     * the constructor throws and no object is returned.
     */
    LocalNetworkInterface(Router parent, String name, int service, String network, int cost, boolean store) throws ConfigurationException
    {
        this.parent    = parent;
        this.name      = name;
        this.service   = service;
        this.network   = network;
        this.cost      = cost;

        importedSubjects = null;
        exportedSubjects = null;

        if(store) {
            storeDefinition();
        }
    }
    
    /** Adds the subject to the import interests list with a weight of 10. 
     *
     * @param subject The subject of interest for importing.
     * @throws ConfigurationException if the action fails
     */
    public void addImportSubject(String subject) throws ConfigurationException
    {
        storeSubject(new ImportSubject(subject, 10), IMPORT);
    }
        
    /** Adds the subject to the import interests list, with the specified weight. 
     *
     * @param subject The subject of interest for importing.
     * @param weight The weight of the import.
     * @throws ConfigurationException if the action fails
     */
    public void addImportSubject(String subject, int weight) throws ConfigurationException
    {
        storeSubject(new ImportSubject(subject, weight), IMPORT);
    }
        
    /** Adds the subject to the export interests list. 
     *
     * @param subject The subject of interest for exporting.
     * @throws ConfigurationException if the action fails
     */
    public void addExportSubject(String subject) throws ConfigurationException
    {
        storeSubject(subject, EXPORT);
    }

    /** Adds the subject to both the import interests and
     * export interests list, with an import weight of 10. 
     *
     * @param subject The subject of interest for import/export.
     * @throws ConfigurationException if the action fails
     */
    public void addSubject(String subject) throws ConfigurationException
    {
        storeSubject(new ImportSubject(subject, 10), IMPORT | EXPORT);
    }

    /** Adds the subject to both the import interests and
     * export interests list, with the specified import weight. 
     *
     * @param subject The subject of interest for import/export.
     * @param weight The weight of the import.
     * @throws ConfigurationException if the action fails
     */
    public void addSubject(String subject, int weight) throws ConfigurationException
    {
        storeSubject(new ImportSubject(subject, weight), IMPORT | EXPORT);
    }
    
    /** Deletes a subject from this local network interface member's 
     * import interest list.
     *
     * @param subject The subject to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeImportSubject(String subject) throws ConfigurationException
    {
        removeImportSubjects(new String[] { subject });
    }
    
    /** Deletes subjects from this local network interface member's 
     * import interest list.
     *
     * @param subject The subjects to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeImportSubjects(String[] subject) throws ConfigurationException
    {
        ImportSubject[] importSubjects = new ImportSubject[subject.length];
        for(int i = 0, l = subject.length; i < l; i++) {
            // The weight 10 has no effect here: deleteSubjects sends only the subject name and
            // uses the ImportSubject type to route the entry to the import list.
            importSubjects[i] = new ImportSubject(subject[i], 10);
        }
        deleteSubjects(importSubjects);
    }

    /** Deletes a subject from this local network interface member's 
     * export interest list.
     *
     * @param subject The subject to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeExportSubject(String subject) throws ConfigurationException
    {
        removeExportSubjects(new String[] { subject });
    }
    
    /** Deletes subjects from this local network interface member's 
     * export interest list.
     *
     * @param subject The subjects to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeExportSubjects(String[] subject) throws ConfigurationException
    {
        deleteSubjects(subject);
    }

    /** Deletes a subject from both the import interests and 
     * the export interests list.
     *
     * @param subject The subject to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeSubject(String subject) throws ConfigurationException
    {
        removeSubjects(new String[] { subject });
    }

    /** Deletes subjects from both the import interests and 
     * the export interests list.
     *
     * @param subject The subjects to be deleted.
     * @throws ConfigurationException if the action fails
     */    
    public void removeSubjects(String[] subject) throws ConfigurationException
    {
        // The array holds import entries in the first half and export entries in the second. For
        // {"a", "b"} it becomes [ImportSubject a, ImportSubject b, "a", "b"], so one request
        // removes both kinds.
        Object[] deleteSubjects = new Object[subject.length * 2];
        for(int i = 0, l = subject.length; i < l; i++) {
            deleteSubjects[i] = new ImportSubject(subject[i], 10);
        }
        for(int i = subject.length, l = subject.length * 2; i < l; i++) {
            deleteSubjects[i] = subject[i - subject.length];
        }
        deleteSubjects(deleteSubjects);
    }

    /** 
     * Returns an XML rendition of this object.
     * @throws ConfigurationException if one of the necessary queries raise an exception. 
     */
    public String toXml() throws ConfigurationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<local-network name=\"").append(getName()).append("\" network=\"").append(getNetwork() == null ? "" : getNetwork()).append("\" service=\"").append(getService()).append("\" cost=\"").append(getCost()).append("\">");
        // getImportSubjects and getExportSubjects each run a full daemon query, so rendering one
        // interface makes two requests.
        ImportSubject[] importSubjects = getImportSubjects();
        int count = importSubjects != null ? importSubjects.length : 0;
        for(int i=0; i<count; i++) {
            buffer.append("<import subject=\"").append(importSubjects[i].getSubject()).append("\" weight=\"").append(importSubjects[i].getWeight()).append("\" />");
        }
        String[] exportSubjects = getExportSubjects();
        count = exportSubjects != null ? exportSubjects.length : 0;
        for(int i=0; i<count; i++) {
            buffer.append("<export subject=\"").append(exportSubjects[i]).append("\" />");
        }
        buffer.append("</local-network>");
        return buffer.toString();
    }
    @SuppressWarnings("unchecked")
    private void storeDefinition() throws ConfigurationException
    {
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());
        map.put("network_name",name);
        // An unspecified service and a null network are both sent as empty strings. An unspecified
        // cost is sent as DEFAULT_COST, so the daemon always receives "1" rather than "-1".
        if(service != UNSPECIFIED) {
            map.put("service", String.valueOf(service));
        }
        else {
            map.put("service", "");
        }
        if(network != null) {
            map.put("network",network);
        }
        else {
            map.put("network", "");
        }
        if(cost != UNSPECIFIED) {
            map.put("cost",String.valueOf(cost));
        }
        else {
            map.put("cost",String.valueOf(DEFAULT_COST));
        }
        try {
            // The error is logged through the owning chain and then rethrown, so callers still see
            // the failure.
            DaemonFacade.checkForErrors(parent.parent.parent.requestHandler.submitRequest("Add Local Network Interface", map));
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }
    }
    private void fetchSubjects() throws ConfigurationException
    {
        // The old contents are discarded before the query. If the request fails, both sets are
        // left empty, not stale. Repeated subject strings collapse into one export entry.
        importedSubjects = new HashSet();
        exportedSubjects = new HashSet();
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());
        map.put("LOCAL_NETWORK_NAME",name);
        try {
            PageParser parser = (PageParser) parent.parent.parent.requestHandler.submitRequest("Subject Configuration", map);
            // The page is read in two sections in a fixed order: the first pattern yields imports
            // and the second yields exports. Swapping the nextPattern calls would mix up the
            // lists.
            parser.nextPattern();
            Map tokens = null;
            String importSubject = null;
            int weight = 10;
            while((tokens = parser.retrieveNextTokens()) != null) {
                try {
                    // importSubject is assigned before the parse. A missing or non-numeric weight
                    // therefore still adds the subject, carrying the previous row's weight, or 10
                    // for the first row. Integer.parseInt(null) also raises NumberFormatException.
                    importSubject = (String)tokens.get("importedSubject");
                    weight = Integer.parseInt((String) tokens.get("weight"));
                }
                catch(NumberFormatException e) { }
                importedSubjects.add(new ImportSubject(importSubject, weight));
            }
            parser.nextPattern();
            tokens = null;
            String exportSubject = null;
            while((tokens = parser.retrieveNextTokens()) != null) {
                exportSubject = (String) tokens.get("exportedSubject");
                exportedSubjects.add(exportSubject);
            }
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }
    }
    @SuppressWarnings("unchecked")
    private void storeSubject(Object subject, int type) throws ConfigurationException
    {
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());
        map.put("LOCAL_NETWORK_NAME",name);
        // Router and network names are sent under two key spellings each, upper-case and
        // lower-case, in the same request.
        map.put("router",parent.getName());
        map.put("network",name);
        if(subject instanceof ImportSubject) {
            map.put("subject", ((ImportSubject)subject).getSubject());
        }
        else {
            // A plain string is put in as is. Only ImportSubject instances are unwrapped to their
            // subject name.
            map.put("subject", subject);
        }
        // A weight is sent only when IMPORT is set. A plain string subject with IMPORT gets weight
        // 10.
        if((type & IMPORT) != 0) {
            if(subject instanceof ImportSubject) {
                map.put("weight", String.valueOf(((ImportSubject)subject).getWeight()));
            }
            else {
                map.put("weight", String.valueOf(10));
            }
        }
        // The type values are passed exactly as written, including the leading and trailing
        // spaces. With a type of 0, no type key is added at all.
        if((type & IMPORT) != 0 && (type & EXPORT) != 0) {
            map.put("type"," Import and Export ");
        }
        else if((type & IMPORT) != 0) {
            map.put("type"," Import ");
        }
        else if((type & EXPORT) != 0) {
            map.put("type"," Export ");
        }
        try {
            DaemonFacade.checkForErrors(parent.parent.parent.requestHandler.submitRequest("Import, Export, Import and Export", map));
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }

    }
    private void deleteSubject(Object subject) throws ConfigurationException
    {
        deleteSubjects(new Object[] {subject});
    }
    @SuppressWarnings("unchecked")
    private void deleteSubjects(Object[] subjects) throws ConfigurationException
    {
        List importList = new LinkedList();
        List exportList = new LinkedList();
        Map map = new HashMap();
        map.put("ROUTER_NAME", parent.getName());
        map.put("LOCAL_NETWORK_NAME",name);
        // ImportSubject entries are removed from the import list, plain strings from the export list
        for(int i = 0, l = subjects.length; i < l; i++) {
            if(subjects[i] instanceof ImportSubject) {
                importList.add(((ImportSubject)subjects[i]).getSubject());
            }
            else {
                exportList.add(subjects[i]);
            }
        }
        // Empty lists are left out, so an empty input array sends a request with only the router
        // and network names.
        if(!importList.isEmpty()) {
            map.put("import",importList);
        }
        if(!exportList.isEmpty()) {
            map.put("export",exportList);
        }
        try {
            DaemonFacade.checkForErrors(parent.parent.parent.requestHandler.submitRequest("Remove Selected Subjects", map));
        }
        catch(ConfigurationException e) {
            parent.parent.debug(e);
            throw e;
        }
    }
}
