package com.tibco.tibrv.config;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>DataTube</code> is an utility class
 * used as an high level API to access the non-generic HashMap
 *
 *
 */

 class DataTube {
	/** the internal high level API*/
	protected Map tube=new HashMap();

	/** get the tube as a non-generic map */
	public Map getAsMap() {return tube;	}
}
