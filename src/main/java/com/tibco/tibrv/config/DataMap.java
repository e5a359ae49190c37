package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>DataMap</code> is an utility class
 * used as an high level API to access the non-generic HashMap
 *
 *
 */

 class DataMap {
	/** the internal high level API*/
	protected Map map=new HashMap();

	/** get the map as a non-generic map */
	public Map getAsMap() {return map;	}
}
