/*
 * Gathers a username, a password and any number of PEM text blocks for one user. getPemData
 * returns the blocks in the order added, as a new array.
 */
package com.tibco.tibrv.config.tools;

import java.util.LinkedList;
import java.util.List;

class PotentialUser {
	private String username;
	private String password;
	private List pemData;
	
	PotentialUser(String username, String password) {
		this.username=username;
		this.password=password;
		this.pemData=new LinkedList();
	}
	
	boolean isValid() {
		return true;
	}

	String getUsername() {
		return this.username;
	}
	
	void addPemData(String pemData) {
		this.pemData.add(pemData);
	}
	
	String[] getPemData() {
		return (String[])pemData.toArray(new String[0]);
	}
	
}
