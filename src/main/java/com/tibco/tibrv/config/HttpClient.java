package com.tibco.tibrv.config;

import com.tibco.tibrv.config.internal.Debuggable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Base64;

/**
 * <code>HttpClient</code> provides the base interface to RVCP HTTP interface.
 * It provides base methods for GET and POST requests with basic authentication
 * ability.
 *
 */
 class HttpClient extends Debuggable {
	static final int GET = 1;
	static final int POST = 2;

	String baseUrl="http://localhost:7580";
	/**
	 * Stays null until readPage follows an immediate refresh to an https target. After that it
	 * holds only the scheme, host and port.
	 */
	String baseHttpsUrl=null;
	/**
	 * While this is null, readPage never follows a refresh.
	 */
	private Pattern refreshPattern=null;
	PasswordAuthentication credentials=null;

	/**
	 * Creates a new instance of HttpClient
	 */
	HttpClient(String baseUrl) {
		this.baseUrl=baseUrl;
	}

	/** sets the refresh regular expression*/
	void setRefreshRegularExpression(String regularExpression) {
		// The expression needs exactly two groups: the refresh delay first, then the target URL. A
		// match with any other group count is ignored.
		refreshPattern=Pattern.compile(regularExpression);
	}

	/** requests the use of specific credentials */
	void useCredentials(PasswordAuthentication credentials) {
		this.credentials=credentials;
	}

	/**
	 * This method should only be used internally right after
	 * instantiating the class, to determine its HTTPS url
	 */
	void testHttpsPresence(String path) {
		// we just access the path and that should
		// set the baseHttpsUrl if it exists
		// There is no need to process the return code
		try {
			// Called only for its side effect on baseHttpsUrl, so a failing request is ignored.
			this.submitRequest(path, GET, null);
		} catch(FatalConfigurationException fce) { }
	}

	/** get the URL connection for a given path*/
	private HttpURLConnection getUrlConnection(String path) throws FatalConfigurationException {
		try	{
			URL url=new URL(path);
			HttpURLConnection httpConn=(HttpURLConnection) url.openConnection();
			return httpConn;
		} catch (IOException ioex) {
			debug(ioex);
			throw(new FatalConfigurationException("The answer from the component is not the expected answer."));
		}
	}

	/** reads the target of the page. Note that refresh may be set via <meta> tag */
	private StringBuffer readPage(HttpURLConnection httpConn) throws FatalConfigurationException {
		StringBuffer contentBuf=null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			// getContentLength returns -1 when the length is unknown, which would otherwise make
			// the initial capacity negative.
			contentBuf=new StringBuffer(Math.max(0, httpConn.getContentLength()));
			String line;
			while (((line=in.readLine())!=null)) contentBuf.append(line);
			in.close(); 
			// process redirect if any;
			if (contentBuf.length()!=0 && refreshPattern!=null) {
				Matcher findRefresh=refreshPattern.matcher(contentBuf);
				if (findRefresh.find() && findRefresh.groupCount()==2) {
					// Any failure while following the refresh is logged, and the page already read
					// is returned.
					try {
						int timeout=Integer.parseInt(findRefresh.group(1));
						String target=findRefresh.group(2);
						// Only a zero delay is followed. The followed page replaces the content,
						// and a refresh on that page is followed in turn.
						if ((timeout==0) && target!=null) {
							if (target.startsWith("https") && baseHttpsUrl==null) {
								baseHttpsUrl=target.replaceFirst("https://([^/]+)/?.*?$","https://$1");
								debug("Found SSL: " + baseHttpsUrl);
							}
							contentBuf=submitRequest(target, GET, null);
						}
					} catch (Exception e) { debug(e); }
				}
			}
		} catch (IOException ioex) { 
			debug(ioex);
			throw(new FatalConfigurationException("The answer from the component is not the expected answer."));
		}
		return contentBuf;
	}
	
	/** if credential have been set, set request header properties */
	private void setRequestCredentials(HttpURLConnection httpConn) throws FatalConfigurationException {
		if (credentials!=null) {
			// Basic scheme: the Base64 of "user:password", with bytes taken in the platform
			// default charset.
			String rawKey = credentials.getUserName() + ":" + new String(credentials.getPassword());
			String clearKey = Base64.getEncoder().encodeToString(rawKey.getBytes());
			debug("Adding Authorization header field: Basic ****");
			httpConn.setRequestProperty("Authorization", "Basic " + clearKey);
		}
	}

	/**
	 * Submits an HTTP request ( that is submit the expected page, and get
	 * the page following any redirect instruction).
	 *
	 * @param url the URL of the page; if the string does not start with "http"
	 * then it is considered to be a partial page url and it is prefixed by either the preset basehttp or basehttps depending
	 * on the "method" value;
	 * @param method the method used to post the request {@link #GET} | {@link #POST}
	 * @param queryString the query string for post method other must be set to null
	 *
	 * @throws FatalConfigurationException
	 */
	StringBuffer submitRequest(String url, int method, String queryString) throws FatalConfigurationException {
		String actualUrl=url;
		// A URL not starting with "http" is treated as a path. POST uses the HTTPS base once it is
		// known, while GET always uses the plain base.
		if (!actualUrl.startsWith("http")) {
			if (method==POST && baseHttpsUrl!=null) {
				actualUrl=baseHttpsUrl+actualUrl;
			} else {
				actualUrl=baseUrl+actualUrl;
			}
		}
		debug((method==GET?"GETTING":"POSTING") + " page:" + actualUrl + " query:" + queryString);
		StringBuffer contentBuf=null;
		// get connection
		HttpURLConnection httpConn = getUrlConnection(actualUrl);
		// set authentication credentials, if any
		if (credentials!=null) setRequestCredentials(httpConn);
		// change http connection properties for POST
		if (method==POST) {
			// getOutputStream throws unless this is set first. It also turns the request into a
			// POST, since no method is set explicitly.
			httpConn.setDoOutput(true);
			// write query
			PrintWriter outputStream;
			try {
				outputStream = new PrintWriter(httpConn.getOutputStream());
				outputStream.print(queryString);
				outputStream.close(); // connect
			} catch (IOException ioex) { throw(new FatalConfigurationException("The answer from the component is not the expected answer.")); }
		}
		// read result
		try	{
			// A 401 gets its own message. Every other code except 200 is reported as an unexpected
			// answer.
			if (httpConn.getResponseCode() == 401) {
				throw(new FatalConfigurationException("Access to this component is unauthorized"));
			} else 	if (httpConn.getResponseCode()==HttpURLConnection.HTTP_OK)	{
				contentBuf=readPage(httpConn);
			} else throw(new FatalConfigurationException("The answer from the component is not the expected answer."));
		} catch (IOException ioex) { 
			debug(ioex);
			throw(new FatalConfigurationException("The answer from the component is not the expected answer."));
		}
		httpConn.disconnect();	
		return contentBuf;
	}

	/**
	 * <code>DaemonAuthenticator</code> is a local subclass of java.net.Authenticator
	 * that is used to set the authentication if needed inside the HttpClient for
	 * the intent of RVCP.
	 */
	static class DaemonAuthenticator extends Authenticator {
		private final HttpClient httpClient;

		DaemonAuthenticator(HttpClient httpClient) {
			this.httpClient = httpClient;
		}

		/**
		 * Returning null tells the platform that no credentials are available.
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			if (httpClient.credentials==null) return null;
			httpClient.debug("Login/Password requested: " + " " + httpClient.credentials.getUserName() + "/****");
			return new PasswordAuthentication(httpClient.credentials.getUserName(), httpClient.credentials.getPassword());
		}
	}
}
