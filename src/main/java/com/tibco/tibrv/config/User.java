/*
 * Represents one named user of a secure daemon and sends that user's certificate and password
 * changes as form requests through parent.parent's request handler, each keyed by the user name in
 * hidden_name. Each add method submits the form, lets DaemonFacade.checkForErrors reject error
 * pages, then lists the certificates again and returns the one with the largest id. Failures are
 * passed to the parent's debug method and rethrown unchanged.
 */
package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class User
{
    /**
     * Owner whose own parent holds the request handler used by every request here and by each
     * UserCertificate.
     */
    SecureDaemonFacade parent;

    private String username;

    public String getUsername()
    {
        return username;
    }

    public UserCertificate[] getCertificates() throws ConfigurationException
    {
        final List certificates = new LinkedList();
        final Map context = new HashMap();
        context.put("USERNAME", username);
        final PageParser page = parent.parent.requestHandler.submitRequest("User Certificates", context);
        page.nextPattern();
        Map certificateDetails = null;
        // Each row becomes a new UserCertificate holding only its id, and its details load later
        // on demand; a non-numeric id aborts the whole listing with a fatal error.
        while ((certificateDetails = page.retrieveNextTokens()) != null)
        {
            int currentId = 0;
            try
            {
                currentId = Integer.parseInt((String) certificateDetails.get("id"));
                certificates.add(new UserCertificate(this, currentId));
            } catch (NumberFormatException e) {
                throw new FatalConfigurationException("The answer from the component is not valid.");
            }
        }
        // Fresh objects are built on every call, so details loaded through an earlier listing are
        // not shared.
        return (UserCertificate[]) certificates.toArray(
                                                        new UserCertificate[0]);

    }

    public UserCertificate addCertificateFromText( String certificateText )
                                throws ConfigurationException
    {
        final Map context = new HashMap();
        context.put("hidden_name", getUsername());
        context.put("certificate_text", certificateText);
        // Sent as the pressed submit button so the daemon runs the add-from-text branch of the
        // shared form.
        context.put("Add_From_Text_button", "Add from Text");
        try {
            DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Add User Certificate",
                                                                             context));
        } catch (ConfigurationException e) {
            parent.debug(e);
            throw e;
        }
        // Costs a second request, because the form's answer is only checked for errors and the new
        // id is found by listing.
        return getCertificateWithMaximumId();
    }

    public UserCertificate addCertificateFromFile( String pathname )
                                    throws ConfigurationException
    {
        final Map context = new HashMap();
        context.put("hidden_name", getUsername());
        context.put("certificate_pathname", pathname);
        context.put("Add_From_File_button", "Add from File");
        try {
            DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Add User Certificate",
                                                                             context));
        } catch (ConfigurationException e) {
            parent.debug(e);
            throw e;
        }
        return getCertificateWithMaximumId();
    }

    public UserCertificate addCertificateFromPKCS12File( String pathname, String passphrase )
                                    throws ConfigurationException
    {
        final Map context = new HashMap();
        context.put("hidden_name", getUsername());
        context.put("certificate_pathname", pathname);
        context.put("certificate_passphrase", passphrase);
        // The PKCS12 variant reuses the file button and adds only the passphrase field.
        context.put("Add_From_File_button", "Add from File");
        try {
            DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Add User Certificate",
                                                                             context));
        } catch (ConfigurationException e) {
            parent.debug(e);
            throw e;
        }
        return getCertificateWithMaximumId();
    }

    public User removeCertificate( int id ) throws ConfigurationException
    {
        // Wraps the single id in a one-element array so both removal paths share one request.
        return removeCertificates(new int[] { id });
    }

    public User removeCertificates( int[] ids ) throws ConfigurationException
    {
        final Map context = new HashMap();
        // Ids go as one array of strings under a single key; an empty array still sends the
        // request.
        final String[] requestedIds = new String[ids.length];
        context.put("hidden_name", getUsername());
        context.put("Remove_button", "Remove Selected Certificates");
        for (int i = 0; i < ids.length ; i++)
            requestedIds[i] = String.valueOf(ids[i]);
        context.put("certificates", requestedIds);

        try {
            DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Remove User Certificates",
                                                                             context));
            return this;
        } catch (ConfigurationException e) {
            parent.debug(e);
            throw e;
        }
    }

    public User setPassword( String password )
                        throws ConfigurationException
    {
        final Map context = new HashMap();
        // avoid "null" arguments should they be passed by error
        if (password == null)
            password = "";
        context.put("hidden_name", username);
        context.put("password", password);
        context.put("confirmed_password", password);
        context.put("Set_button", " Set ");

        try {
            DaemonFacade.checkForErrors(parent.parent.requestHandler.submitRequest("Set User Password",
                                                                             context));
            return this;
        } catch (ConfigurationException e) {
            parent.debug(e);
            throw e;
        }
    }

    public User clearPassword() throws ConfigurationException
    {
        // Clearing means setting an empty password, since setPassword turns null into "".
        setPassword(null);
        return this;
    }

    // package protected
    User(SecureDaemonFacade parent, String username)
    {
        this.parent = parent;
        this.username = username;
    }

    public String toXml() throws ConfigurationException
    {
        final StringBuffer b = new StringBuffer();

        b.append("<user username=\"").append(getUsername()).append("\" >");
        // Each call lists the certificates with a fresh request.
        final UserCertificate[] ucs = getCertificates();
        for (int i = 0, c = (ucs != null) ? ucs.length : 0; i < c; i++)
            b.append(ucs[i].toXml());
        b.append("</user>");

        return b.toString();
    }

    // helper method
    private UserCertificate getCertificateWithMaximumId() throws ConfigurationException
    {
        // The newly added certificate is taken to be the one with the largest id. For example, ids
        // 3, 7 and 5 give 7, while no certificates, or none above 0, give null.
        final UserCertificate[] allUserCertificates = getCertificates();
        int maxId = 0;
        int maxIndex = 0;
        for (int i = 0; i < allUserCertificates.length; i++)
        {
            if (maxId < allUserCertificates[i].getId())
            {
                maxId = allUserCertificates[i].getId();
                maxIndex = i;
            }
        }
        if (maxId == 0)
            return null;
        else
            return allUserCertificates[maxIndex];
    }
}
