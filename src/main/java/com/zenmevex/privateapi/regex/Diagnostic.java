package com.zenmevex.privateapi.regex;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.log4j.Logger;

/**
 * Writes what goes over the wire to the log at debug level: the response
 * headers and body of each request, and the client's cookies while
 * dumpCookies is on.
 */
public class Diagnostic {

	public static boolean dumpCookies = false;

	protected static Logger logger = Logger.getLogger("Diagnostic");

	public static void dumpCookies(HttpClient client, String host, int port) {
		if (!dumpCookies || !logger.isDebugEnabled()) {
			return;
		}
		Cookie[] cookies = client.getState().getCookies();
		logger.debug("Cookies for " + host + ":" + port + ": " + cookies.length);
		for (int i = 0; i < cookies.length; i++) {
			logger.debug(cookies[i].toExternalForm() + "; Domain=" + cookies[i].getDomain() + "; Path=" + cookies[i].getPath());
		}
	}

	public static void dumpHeaders(HttpMethod method) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug(method.getName() + " " + method.getPath() + " " + method.getStatusLine());
		Header[] headers = method.getResponseHeaders();
		for (int i = 0; i < headers.length; i++) {
			logger.debug(headers[i].toExternalForm().trim());
		}
	}

	/*
	 * The body is read through getResponseBodyAsString, which keeps it, so that
	 * the caller can still read it after this.
	 */
	public static void dumpBody(HttpMethod method) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		try {
			logger.debug(method.getResponseBodyAsString());
		} catch (Exception e) {
			logger.debug("Unable to read the body: " + e.getMessage());
		}
	}
}
