package com.tibco.tibrv.config.tools;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;

import rvadmin.DaemonAdminServer;

/** Starts stand-in daemons on free loopback ports for a test and stops them after it. */
abstract class StandInDaemons {
    /**
     * Every daemon the current test started, so all are stopped afterwards.
     */
    final List<DaemonAdminServer> daemons = new ArrayList<DaemonAdminServer>();

    String start(String kind, String... options) throws Exception {
        // Port 0 lets the server choose a free port, which getPort then reports.
        DaemonAdminServer daemon = new DaemonAdminServer(0, kind, options);
        daemon.start();
        daemons.add(daemon);
        return "http://127.0.0.1:" + daemon.getPort();
    }

    /**
     * Runs after every test so daemons and their ports do not outlive it.
     */
    @AfterEach
    void stopDaemons() {
        for (DaemonAdminServer daemon : daemons) {
            daemon.stop();
        }
    }
}
