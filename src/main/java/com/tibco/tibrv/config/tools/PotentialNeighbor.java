/*
 * Holds the settings of one neighbor connection as package-visible fields, all set once by the
 * constructor; toString lists every field for debug output.
 */
package com.tibco.tibrv.config.tools;

class PotentialNeighbor {
	int type;
	String localHost;
	int localPort;
	String neighborName;
	String remoteHost;
	int remotePort;
	int cost;
	boolean encrypted;
	/**
	 * Unlike encrypted, this is a Boolean object, so it can be null, which toString prints as
	 * "null".
	 */
	Boolean compressed;
	String peerCertificate;
	
	/**
	 * The parameter order puts compressed before encrypted, unlike the field order.
	 */
	PotentialNeighbor(int type, String localHost, int localPort, String neighborName, String remoteHost, int remotePort, int cost, Boolean compressed, boolean encrypted, String peerCertificate) {
		this.type=type;
		this.localHost=localHost;
		this.localPort=localPort;
		this.neighborName=neighborName;
		this.remoteHost=remoteHost;
		this.remotePort=remotePort;
		this.cost=cost;
		this.compressed=compressed;
		this.encrypted=encrypted;
		this.peerCertificate=peerCertificate;
	}
		
	public String toString() {
		return "PotentialNeighbor(type="+type+",localHost="+localHost+",localPort="+localPort+",neighborName="+neighborName+",remoteHost="+remoteHost+",remotePort="+remotePort+",cost="+cost+",compressed="+compressed+",encrypted="+encrypted+",peerCertificate="+peerCertificate+")";
	}

}
