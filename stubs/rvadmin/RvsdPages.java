// Stand-in for the admin pages of rvsd, the Rendezvous secure daemon (part of the DaemonAdminServer
// stand-in): the rvd pages (same options, General Information with a store file), the security pages
// (certificates for HTTPS and daemon to clients) and the secure daemon pages. Not TIBCO code.
package rvadmin;

public class RvsdPages extends RvdPages {

    RvsdPages(DaemonAdminServer daemon, String[] options) {
        super(daemon, options);
        new SecurityPages(daemon, new int[] {1, 3}, "Add/Update", "Delete");
        new SecureDaemonPages(daemon);
    }

    void general(StringBuilder rows) {
        DaemonAdminServer.row(rows, "component", daemon.getKind(), VERSION, "", "localhost", "127.0.0.1",
                ProcessHandle.current().pid(), System.getProperty("user.name"), clientPort, services.size(), "");
    }
}
