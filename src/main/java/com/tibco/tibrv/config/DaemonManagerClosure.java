package com.tibco.tibrv.config;

/** Helper class of DaemonManager without members. */
class DaemonManagerClosure {}
