/*
 * Holds one user certificate identified by its id and loads its details on first use. Each getter
 * calls fetchDetails while its field still has the initial value (0 for index, null for the rest).
 * One View User Certificate request then fills every field at once, so a single fetch serves all
 * later getters.
 */
package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.Map;

public class UserCertificate
{
    /**
     * Fixed at construction; the only value known without a request.
     */
    private int id;
    private int index;
    private String assignmentDate;
    private String fileName;
    private String version;
    private String serialNumber;
    private String issuer;
    private String validNotBefore;
    private String validNotAfter;
    private String publicKeyEngine;
    private String subject;

    /**
     * The certificate's user, whose name and parent chain supply the request handler.
     */
    User parent;

    public int getId()
    {
        return id;
    }

    public int getIndex() throws ConfigurationException
    {
        // Zero marks the index as not loaded, so an answer of 0 would cause a new request on every
        // call.
        if (index == 0)
            fetchDetails();
        return index;
    }

    public String getAssignmentDate() throws ConfigurationException
    {
        // A field that the answer leaves null is fetched again on each later call.
        if (assignmentDate == null)
            fetchDetails();
        return assignmentDate;
    }

    public String getFileName() throws ConfigurationException
    {
        if (fileName == null)
            fetchDetails();
        return fileName;
    }

    public String getVersion() throws ConfigurationException
    {
        if (version == null)
            fetchDetails();
        return version;
    }

    public String getSerialNumber() throws ConfigurationException
    {
        if (serialNumber == null)
            fetchDetails();
        return serialNumber;
    }

    public String getIssuer() throws ConfigurationException
    {
        if (issuer == null)
            fetchDetails();
        return issuer;
    }

    public String getValidNotBefore() throws ConfigurationException
    {
        if (validNotBefore == null)
            fetchDetails();
        return validNotBefore;
    }

    public String getValidNotAfter() throws ConfigurationException
    {
        if (validNotAfter == null)
            fetchDetails();
        return validNotAfter;
    }

    public String getPublicKeyEngine() throws ConfigurationException
    {
        if (publicKeyEngine == null)
            fetchDetails();
        return publicKeyEngine;
    }

    public String getSubject() throws ConfigurationException
    {
        if (subject == null)
            fetchDetails();
        return subject;
    }
    
    // package protected
    UserCertificate(User parent, int id)
    {
        this.parent = parent;
        this.id = id;
        this.index = 0;
        this.assignmentDate = null;
        this.fileName = null;
        this.version = null;
        this.serialNumber = null;
        this.issuer = null;
        this.validNotBefore = null;
        this.validNotAfter = null;
        this.publicKeyEngine = null;
        this.subject = null;
    }

    public String toXml() throws ConfigurationException
    {
        final StringBuffer b = new StringBuffer();

        // Writes only a fixed element holding a placeholder comment; no certificate data is
        // written and no request is made.
        b.append("<certificate><PEM-data><!-- SECRET --></PEM-data></certificate>");
        return b.toString();
    }

    private void fetchDetails() throws ConfigurationException
    {
        final Map context = new HashMap();
        // The id is sent as the selected certificate together with the user name and the View
        // button.
        context.put("certificates", String.valueOf(id));
        context.put("hidden_name", parent.getUsername());
        context.put("View_button", "View");
    
        final PageParser page = parent.parent.parent.requestHandler.submitRequest("View User Certificate", context);
        page.nextPattern();

        final Map values;
        // With no token map all fields keep their initial values, so the next getter tries again.
        if ((values = page.retrieveNextTokens()) != null)
        {
            try
            {
                // A non-numeric index fails the whole fetch before any other field is set.
                index = Integer.parseInt((String) values.get("index"));
            } catch (NumberFormatException e) {
                throw new FatalConfigurationException("The answer from the component is not valid.");
            }
            assignmentDate = (String) values.get("assignmentDate");
            fileName = (String) values.get("originalFile");
            version = (String) values.get("version");
            serialNumber = (String) values.get("serialNumber");
            issuer = (String) values.get("issuer");
            validNotBefore = (String) values.get("validNotBefore");
            validNotAfter = (String) values.get("validNotAfter");
            publicKeyEngine = (String) values.get("publicKeyEngine");
            subject = (String) values.get("subject");
        }
    }
}
