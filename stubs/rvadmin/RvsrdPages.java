// Stand-in for the admin pages of rvsrd, the Rendezvous secure routing daemon (part of the
// DaemonAdminServer stand-in): the rvrd pages (same options; certificates for all three uses) and the
// secure daemon pages. Not TIBCO code.
package rvadmin;

public class RvsrdPages extends RvrdPages {

    RvsrdPages(DaemonAdminServer daemon, String[] options) {
        super(daemon, options);
        new SecureDaemonPages(daemon);
    }

    int[] validUses() {
        return new int[] {1, 2, 3};
    }
}
