/*
 * Reads and changes a daemon's administrator login and its four certificate slots. It does this
 * through HTTP form requests sent by the parent's request handler, and each answer is parsed with
 * a PageParser. The slot objects are created once, and getCertificateSlots refreshes them in place
 * while also ORing bits into validUses. getValidUses and setCertificateUses load that mask first
 * when it is still zero, because updateCertificateUses uses it to decide which uses to send.
 * setCredentials changes the administrator on the daemon and may then switch the credentials the
 * request handler sends, through useCredentials.
 */
package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.RegexpWrapper;

import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

final class SecurityFacade
{
    /**
     * Owner whose requestHandler carries every request made here, and whose daemonType and
     * component version pick the form labels in setCredentials.
     */
    DaemonFacade parent;
    /**
     * Four slots built in the constructor and never replaced; refreshes update these same objects,
     * so a caller holding a slot sees later changes.
     */
    private CertificateSlot[] certificates;
    /**
     * Bit mask built from the first list of the Certificate page; zero means it has not been
     * loaded yet, and bits are only ever added, never cleared.
     */
    private int validUses;

    /**
     * Maps a use flag to a 1-based position: HTTPS (1) gives 1, ROUTERS_TO_ROUTERS (2) gives 2,
     * DAEMON_TO_CLIENTS (4) gives 3, and anything else gives -1.
     */
    private static int internalIndex(int use)
    {
        switch (use)
        {
            case SecurityProxy.HTTPS:                   return 1;
            case SecurityProxy.ROUTERS_TO_ROUTERS:      return 2;
            case SecurityProxy.DAEMON_TO_CLIENTS:       return 3;
            default:                                    return -1;
        }
    }

    SecurityFacade(DaemonFacade parent)
    {
        this.parent = parent;
        this.validUses = 0;
        this.certificates = new CertificateSlot[4];
        // Slot i gets the number i + 1, so the array holds slots numbered 1 to 4.
        for (int i = 0; i < certificates.length; i++)
            this.certificates[i] = new CertificateSlot(this, i + 1);
    }

    void useCredentials(String userName, String password)
                    throws FatalConfigurationException
    {
        // XOR is true when exactly one argument is null, which is the only rejected combination;
        // two nulls clear the credentials the handler sends.
        if ((userName == null) ^ (password == null))
            throw new IllegalArgumentException("Arguments can only be both null" +
                                 " or both valued.");

        // reset the current credentials
        // subsequent HTTP calls will not authenticate anymore
        if ((userName == null) && (password == null))
            parent.requestHandler.useCredentials((PasswordAuthentication) null);
        else
            parent.requestHandler.useCredentials(
                    new PasswordAuthentication(userName,
                                                password.toCharArray()));
    }

    String getAdministratorUserName() throws FatalConfigurationException
    {
        String answer = null;
        // Only the first token map of the Daemon Parameters page is read; a missing map and an
        // empty name both yield null.
        PageParser page = parent.requestHandler.submitRequest("Daemon Parameters", null);
        page.nextPattern();
        Map values = page.retrieveNextTokens();
        if (values != null)
        {
            answer = (String) values.get("name");
        }
        return ((answer == null) || (answer.equals(""))) ? null : answer;
    }


    String setCredentials(String userName, String password)
         throws ConfigurationException
    {
        final Map context = new HashMap();
        final String action;

        final String currentUserName =  // force getting the current administrator userName
                SecurityFacade.this.getAdministratorUserName();
        // read before the update: a new administrator's pages ask for the login at once
        final String version = parent.getComponentInformation().getVersion();

        // both MUST be null or both MUST be valued at the same time
        if ((userName == null) ^ (password == null))
            throw new IllegalArgumentException("Arguments can only be both null" +
                                 " or both valued.");


        // Only the type value differs between the branches, while the four field names are the
        // same in all of them. The version test is a string comparison: with version "7.1",
        // "7.2".compareTo("7.1") is positive, so updates send "Set Password"; with "7.3" the
        // result is negative and they send "Add/Update". Daemon types 4 and 5 skip the version
        // test.
        String userKey, pass1Key, pass2Key, typeKey,
                updateLabel, deleteLabel;
        // set labels based on daemon and daemon version
        if ((parent.daemonType == 4) ||
                                (parent.daemonType == 5))
        {
            // update -> add
            updateLabel = "Add User";
            // delete -> delete
            deleteLabel = "Delete User";

            pass1Key    = "pass1";
            pass2Key    = "pass2";
            userKey     = "user";
            typeKey     = "type";
        }
        else
        {
            // everything else
            if ("7.2".compareTo(version) > 0)
            {
                // update -> set password
                updateLabel = "Set Password";
                // delete -> delete admin
                deleteLabel = "Delete Admin";

                pass1Key    = "pass1";
                pass2Key    = "pass2";
                userKey     = "user";
                typeKey     = "type";
            }
            else
            {
                // update -> add
                updateLabel = "Add/Update";
                // delete -> delete
                deleteLabel = "Delete";

                pass1Key    = "pass1";
                pass2Key    = "pass2";
                userKey     = "user";
                typeKey     = "type";
            }
        }


        // first prepare the request...
        if ((userName == null) && (password == null))
        {
            // if userName and password are null, remove the current administrator
            if (currentUserName == null || currentUserName.length() == 0)
                throw new IllegalStateException("No administrator is configured.");

            // Deleting still fills both password fields with a placeholder value, and the user
            // field names the administrator read before the request.
            action = "Delete Admin";
            context.put(userKey, currentUserName);
            context.put(pass1Key, "dummy");
            context.put(pass2Key, "dummy");
            context.put(typeKey, deleteLabel);
        }
        else
        {
            // other cases: add or replace
            action = "Set Password";
            // The same password goes into both fields, so the form's confirmation always matches.
            context.put(userKey, userName);
            context.put(pass1Key, password);
            context.put(pass2Key, password);
            context.put(typeKey, updateLabel);
        }

        // The action name chooses the page, and the type field carries the label picked above.
        final PageParser page = parent.requestHandler.submitRequest(action, context);

        // scan content for error information
        page.nextPattern();

        final Map answer;
        // A null map means the page had none of the expected tokens, which is reported below as an
        // invalid answer.
        if ((answer = page.retrieveNextTokens()) != null)
        {
            String errorTitle = (String) answer.get("errorTitle");
            // A title containing "Security" followed later by "Updated" counts as success; any
            // other title is treated as an error.
            if (errorTitle.matches(".*?Security.*?Updated.*?"))
            {
                // if the administrator has been updated:
                if ("7.2".compareTo(version) > 0)
                {
                    // Before 7.2 the handler's credentials always follow the change, so a delete
                    // (both arguments null) clears them.
                    useCredentials(userName, password);
                }
                else if ((parent.requestHandler.httpClient.credentials == null) ||
                            (parent.requestHandler.httpClient.credentials.getUserName() == null) ||
                                (parent.requestHandler.httpClient.credentials.getUserName().equals(userName)))
                {
                    // switch the credentials in use only when none are set
                    // or they belong to the updated administrator
                    useCredentials(userName, password);
                }
                // Returns the administrator name read again from the daemon rather than the
                // argument, so a successful delete yields null.
                return getAdministratorUserName();
            }
            else
            {
                String rawErrorDetails = (String) answer.get("errorText");
                // HTML tags are stripped from the detail text, so "<b>bad</b> user" becomes "bad
                // user".
                String cleanErrorDetails = RegexpWrapper.replaceAll(rawErrorDetails,
                                                         "<[^>]+>",
                                                         "");
                // The first 21 characters of the title are dropped before it is joined with the
                // cleaned details.
                throw new ConfigurationException(errorTitle.substring(21) + ": " +
                                                 cleanErrorDetails,
                                                 "in setCredentials");
            }
        }
        else
            throw new FatalConfigurationException("The answer from the component is not valid.");
    }

    /**
     * The range check runs before any request; every valid call then reloads all slots from the
     * daemon and returns the refreshed shared object at index - 1.
     */
    CertificateSlot getCertificateSlot(int index) throws ConfigurationException
    {
        if (index < 1 || index > 4)
            throw new ConfigurationException("CertificateSlot index must be between 1 and 4.");
        getCertificateSlots(); // refresh state
        if (index - 1 < certificates.length)
            return certificates[index - 1];
        else
            return null;
    }

    /**
     * Mask of valid certificate uses.
     */
    int getValidUses() throws ConfigurationException
    {
        // Only a zero mask triggers a load, so the mask keeps its first reading until some other
        // refresh adds bits.
        if (validUses == 0)
            getCertificateSlots();
        return validUses;
    }

    CertificateSlot[] getCertificateSlots() throws ConfigurationException
    {
        // The Certificate page holds two token lists read in order, use assignments first and then
        // slots; nextPattern moves to the next list.
        final PageParser page = parent.requestHandler.submitRequest("Certificate", null);
        Map values = null; // re-used in the two loops

        // first list: the uses assigned to each slot
        page.nextPattern();
        // Indexed by the parsed use value; each entry collects bits taken from the parsed for
        // value minus one.
        int[] useMasks = new int[4];
        while ((values = page.retrieveNextTokens()) != null)
        {
            int certificateIndex = -1;
            int certificateUse = -1;
            try
            {
                certificateIndex = Integer.parseInt((String) values.get("for"));
                certificateUse = Integer.parseInt((String) values.get("use"));
                // A row with for 2 and use 0 sets bit 1 (value 2) in useMasks[0] and in validUses.
                // Rows whose numbers fail to parse are skipped.
                useMasks[certificateUse] |= 1 << (certificateIndex - 1);
                validUses |= 1 << (certificateIndex - 1);
            }
            catch (NumberFormatException ex)
            {
            }
        }

        // second list: the certificate slots
        page.nextPattern();


        // Rows are taken in order, so the nth row updates the nth slot.
        int index = -1;
        while ((values = page.retrieveNextTokens()) != null)
        {
            index++;

            String certificatePathname = (String) values.get("certificatePathname");
            // The "N/A" marker, null and an empty string all count as no pathname.
            if ( "N/A".equals(certificatePathname) || certificatePathname == null ||
                 certificatePathname.length() == 0)
                certificatePathname = null;

            String certificateText = (String) values.get("certificateText");
            if (certificateText != null && certificateText.length() == 0)
                certificateText = null;

            if (certificateText != null && certificateText.length() == 0)
                certificateText = null;

            // A row with neither text nor pathname leaves its slot as it was; otherwise the slot
            // gets the number index + 1 and the mask collected at that position.
            if (certificateText != null || certificatePathname != null)
                certificates[index].set(certificateText, certificatePathname, index + 1,
                                         useMasks[index]);
        }
        return certificates;
    }

    /**
     * Updates certificate uses based on the certificate
     * use-masks in the current certificate data.
     */
    private void updateCertificateUses() throws ConfigurationException
    {
        // One entry per use bit (1, 2, 4), where zero marks a use no slot has claimed yet, so a
        // second slot claiming the same use throws.
        int[] usages = new int[3];

        for (int i = 0; i < certificates.length; i++)
        {
            if (certificates[i] != null)
            {
                if ((certificates[i].getUses() & 1) != 0)
                {
                    if (usages[0] != 0)
                        throw new ConfigurationException("Two different certificates cannot be selected for the same use.");
                    usages[0] = certificates[i].getIndex();
                }
                if ((certificates[i].getUses() & 2) != 0)
                {
                    if (usages[1] != 0)
                        throw new ConfigurationException("Two different certificates cannot be selected for the same use.");
                    usages[1] = certificates[i].getIndex();
                }
                if ((certificates[i].getUses() & 4) != 0)
                {
                    if (usages[2] != 0)
                        throw new ConfigurationException("Two different certificates cannot be selected for the same use.");
                    usages[2] = certificates[i].getIndex();
                }
            }
        }

        final RequestHandler requestHandler = parent.requestHandler;
        Map context = new HashMap();
        for (int i = 0; i < 3; i++)
        {
            // While the mask is not loaded every use is sent; otherwise only the uses whose bit is
            // set are sent.
            if (validUses == 0 || ((validUses & (1 << i)) != 0))
            {
                // a use without a selected certificate falls back to the first slot
                if (usages[i] == 0)
                    usages[i] = 1;
                try
                {
                    // The key is the use's 1-based position and the value is the claiming slot's
                    // index minus one, so a slot with index 2 chosen for HTTPS sends "1" -> "1".
                    context.put(Integer.toString(i + 1),
                            Integer.toString(usages[i] - 1));
                }
                catch (NumberFormatException ignore) {}
            }
        }

        PageParser page = requestHandler.submitRequest("Set Certificate Uses",
                                                      context);
        page.nextPattern();

        final Map answer;
        // Any token map in the answer is read as an error report, so success is an answer with
        // none.
        if ((answer = page.retrieveNextTokens()) != null)
        {
            throw new ConfigurationException((String) answer.get("errorTitle") + ": " +
                                 ((String) answer.get("errorText")));
        }
    }

    /**
     * The arguments are 1-based slot numbers, one per use. For example, (2, 2, 1) gives the first
     * slot mask 4 and the second slot mask 3, and the other slots get 0. A number that matches no
     * slot leaves its use unclaimed, so updateCertificateUses falls back to slot 1.
     */
    void setCertificateUses(int for1, int for2, int for3)
                                        throws ConfigurationException
    {
        if (validUses == 0)
            getCertificateSlots(); // loads the present validUses
        // 1-based indices
        for (int i = 0; i < certificates.length; i++)
        {
            if (certificates[i] != null)
            {
                int use = 0;
                if (i == for1 - 1)
                    use |= 1;
                if (i == for2 - 1)
                    use |= 1 << 1;
                if (i == for3 - 1)
                    use |= 1 << 2;
                certificates[i].useFor(use);
            }
        }
        // Duplicate uses are checked only here, after the masks have already been written into the
        // slot objects.
        updateCertificateUses();
    }

    private void printXmlState(PrintWriter out) throws ConfigurationException
    {
        out.print("<??? />");
    }

    private void printXmlConfiguration(PrintWriter out) throws ConfigurationException
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<security-parameters>");

        String adminUserName = null;
        // The administrator element carries a fixed placeholder instead of the real password.
        if (!((adminUserName = getAdministratorUserName()) == null || adminUserName.length() == 0))
            xml.append("<administrator username=\"")
                .append(adminUserName)
                .append("\" password=\"!!!SECRET!!!\" />");

        // Slots are fetched again here, so the output reflects the daemon at this moment.
        CertificateSlot[] slots = getCertificateSlots();
        for (int i = 0, n = (slots != null) ? slots.length : 0; i < n; i++)
            xml.append(slots[i].toXml());

        xml.append("</security-parameters>");

        // Everything is built in memory and printed once, so an exception raised earlier writes
        // nothing.
        out.print(xml);
    }
 
    void printXml(PrintWriter out, boolean asConfiguration) throws ConfigurationException
    {
        // Configuration mode writes the administrator and slot data; the other mode writes the
        // state output.
        if (asConfiguration)
            printXmlConfiguration(out);
        else
            printXmlState(out);
    }
}
