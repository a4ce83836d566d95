/*
 * Talks to the portal in its XML response mode on top of PrivateAPI. Login sends form pairs tagged
 * with the XML response type, then reads the reply's state element to either throw a coded
 * PrivateAPIException or return hours and storage. Listing resources, jobs or runs goes from
 * getObjectList to the fetching getResourcesJobsRuns, which calls loadResourcesJobsRuns to GET the
 * tab. The parsing overload then turns each element under the visible field into a map, using one
 * of the XPath tables. One XMLHelper instance serves both login and list parsing.
 */
package com.zenmevex.privateapi.regex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PrivateXmlImpl extends PrivateAPI {
	/**
	 * Sent with the login POST and appended to every list GET so the server answers in XML, which
	 * parseDOM needs.
	 */
	private static NameValuePair XML_RESPONSE_PARAM = new NameValuePair("_aceResponseType",
    "XML");
    
	
	protected XMLHelper xmlHelper = new XMLHelper();
	
	// 0	- internal name
	// 1	- xpath for the value. The xpath is relative
	//			and would be evaluated using the current node
	//			if the xpath is null the value will be the node's name attribute
	public static final String[][] RESOURCES_FIELDS_XPATH = {
		{"valueIndexResource", null},
		{"resourceName", "./field[@name='theName']"},
		{"size", "./field[@name='mbytesUsed']"},
		{"type", "./field[@name='typeStateLabel']"},
		{"sourceFile", "./field[@name='diskLocation']"},
		{"description", "./field[@name='description']"},
		{"owner", "./field[@name='theOwner']/field[@name='fullName']"},
	};
	
	
	/**
	 * Same layout as the resources table: the first row has a null xpath, so its value is the
	 * element's name attribute, and the other keys match those documented for getJobs.
	 */
	public static final String[][] JOBS_FIELDS_XPATH = {
		{"valueIndexJob", null},
		{"jobName", "./field[@name='theName']"},
		{"type", "./field[@name='typeStateLabel']"},
		{"description", "./field[@name='description']"},
		{"owner", "./field[@name='theOwner']/field[@name='fullName']"},
	};
	
	
	// 0	- internal name
	// 1	- xpath for the value. The xpath is relative
	//			and would be evaluated using the current node
	//			if the xpath is null the value will be the node's name attribute
	public static final String[][] RUNS_FIELDS_XPATH = {
		{"valueIndexRun", null},
		{"runNumber", "./field[@name='id']"},
		{"jobName", "./field[@name='theProgram']/field[@name='theName']"},
		{"status", "./field[@name='status']"},
		{"cpuUsed", "./field[@name='unitsUsed']"},
		{"cpuBilled", "./field[@name='unitsCharged']"},
		{"started", "./field[@name='startedWhen']"},
		{"finished", "./field[@name='finishedWhen']"},
		{"outputSize", "./field[@name='outputResource']/field[@name='bytesReceived']"},
	};
	
	public PrivateXmlImpl(URL baseURL, String proxyHost, int proxyPort) {
		super(baseURL, proxyHost, proxyPort);
	}

	public PrivateXmlImpl(String loginHost, int loginPort,
		String proxyHost, int proxyPort, String protocol) {
			super(loginHost, loginPort, proxyHost, proxyPort, protocol);
	}

	@Override
	protected NameValuePair[] getLoginParameters(String userName,
												 String password) {
		final NameValuePair postParams[] = new NameValuePair[] {
			XML_RESPONSE_PARAM,
		    new NameValuePair("aceActionName", "Login"),
		    new NameValuePair("usrNm", userName),
		    new NameValuePair("passwd", password)
		};
		return postParams;
	}
	
	@Override
	protected Map<String,String> processLoginResponse(String body)
			throws PrivateAPIException {
		
		HashMap<String,String> p;

		try {
			Document doc = xmlHelper.parseDOM(body);

			// The state element's name decides the outcome: "Landing" means the login page came
			// back, "MyZenmeVex" means success, and anything else is an unexpected page.
			Node stateNode = xmlHelper.findXPathNode(doc, "//xmlresponse/state");

			String stateName = xmlHelper.getAttribute(stateNode, "name");
			if ("Landing".equals(stateName)) {
				// failure case
				String msg = xmlHelper.findXPathValue(stateNode, "//field[@name='msg']");
				if (msg != null) {
					msg = msg.trim();
					// (?s) lets the dot span newlines, and matches() needs the whole string to
					// match, hence the leading and trailing .*; for example "Wrong\nUsername or
					// Password" still matches.
					if (msg.matches("(?s).*Wrong.*Username.*or.*Password.*")) {
						throw new PrivateAPIException(LOGIN_WRONG_USER_NAME, "Wrong user name or password ");
					} else if (msg.matches("(?s).*2. LIMITED LICENSE.*")) {
						throw new PrivateAPIException(LOGIN_TERMS_AND_CONDITIONS_NOT_AGREED_TO, "Agree to Terms and Conditions, try again.");
					} else if (msg.matches("(?s).*Welcome:.*")) {
						// may be out login page
					} else {
						throw new PrivateAPIException(LOGIN_NOT_EXPECTED_PAGE_AFTER_LOGIN, "This is not a valid page after login");
					}
				}
				// A "Welcome:" message lands here, as does a null msg, which shows as " - null" in
				// the text.
				throw new PrivateAPIException(LOGIN_NOT_EXPECTED_PAGE_AFTER_LOGIN, "This is not a valid page after login" + " - "+ msg);
			} else if ("MyZenmeVex".equals(stateName)) {
				// "TBD" stays in the result when the account node is absent.
				String hours = "TBD";
				String storage = "TBD";
				Node accountNode = xmlHelper.findXPathNode(
					stateNode, "//state[@name='MySunGridHdr']" + "/field[@name='thisUser']"+ "/field[@name='theAccount']");
				if (accountNode != null) {
					hours = xmlHelper.getChildValue(accountNode, "field", "name", "unitsAvail");
					storage = xmlHelper.getChildValue(accountNode, "field", "name", "mbytesPercent");
				}
				p = new HashMap<String,String>();
				// The login flag is set only on this success branch, just before the map is
				// returned.
				login = true;
	        	p.put("hours", hours);
	        	p.put("storage", storage);
	        	return p;
			} else {
				throw new PrivateAPIException(LOGIN_NOT_EXPECTED_PAGE_AFTER_LOGIN, "This is not a valid page after login" + " - "+stateName);
			}
		} catch (UnsupportedEncodingException e) {
			// Every parse or XPath failure during login becomes LOGIN_GENERIC_ERROR, with the
			// original cause kept.
			throw new PrivateAPIException(LOGIN_GENERIC_ERROR, "Error while processing response", e);
		} catch (SAXException e) {
			throw new PrivateAPIException(LOGIN_GENERIC_ERROR, "Error while processing response", e);
		} catch (IOException e) {
			throw new PrivateAPIException(LOGIN_GENERIC_ERROR, "Error while processing response", e);
		} catch (XPathExpressionException e) {
			throw new PrivateAPIException(LOGIN_GENERIC_ERROR, "Error while processing response", e);
		}
	}

	@Override
	protected List<Map<String, String>> getObjectList(ObjectType type) 
		throws PrivateAPIException {
		
		// Each object type picks its own tab, index, field table and page constant; any other type
		// returns null.
		switch (type) {
			case RESOURCE :
				return getResourcesJobsRuns(RESOURCES_TAB, RESOURCES_INDEX, RESOURCES_FIELDS_XPATH, RESOURCES_PAGE);
			case JOB :
				return getResourcesJobsRuns(JOBS_TAB, JOBS_INDEX, JOBS_FIELDS_XPATH, JOBS_PAGE);
			case RUN :
				return getResourcesJobsRuns(RUNS_TAB, RUNS_INDEX, RUNS_FIELDS_XPATH, RUNS_PAGE);
			default :
				return null;
		}
	}

	/**
	 * Fetches and then parses; a null body becomes GENERAL_NOCONTENT_ERROR, with the tab name as
	 * the message.
	 */
	protected List<Map<String,String>> getResourcesJobsRuns(String tab, String index, String[][] fields, String visible) throws PrivateAPIException {
		
		String body = loadResourcesJobsRuns(client, tab, visible);
		
		if (body == null) {
			throw new PrivateAPIException(GENERAL_NOCONTENT_ERROR, tab);
		}
		
		return getResourcesJobsRuns(body, tab, index, fields, visible);
	}

	protected List<Map<String,String>> getResourcesJobsRuns(String body, String tab, String index, String[][] fields, String visible) throws PrivateAPIException {

		try {
			Document doc = xmlHelper.parseDOM(body);
			// visible names the field whose element children are the rows; for example, visible
			// "X" gives //field[@name='X']/element.
			NodeList nl = xmlHelper.findXPathNodes(doc, "//field[@name='" + visible + "']/element");
		
			List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        	for (int i=0; i < nl.getLength(); ++i) {
        		Node node = nl.item(i);
        		Map<String,String> properties = new HashMap<String,String>();
			
	    		// Each row of the field table is evaluated relative to the current element; for
	    		// example, the runs row {"runNumber", "./field[@name='id']"} reads the content of
	    		// that element's id field.
	    		for (int j=0; j < fields.length; ++j) {
	    			String name = fields[j][0];
	    			String value;
					if (fields[j][1]==null) {
						value = xmlHelper.getAttribute(node, "name");
					} else {
						Node valueNode = xmlHelper.findXPathNode(
							node, fields[j][1]);
						value = xmlHelper.getContent(valueNode);
					}

					// A missing value is logged and its key is left out, so a map can lack keys
					// rather than hold nulls.
					if (value != null) {
						properties.put(name, value);
					} else {
						logger.warn(name + "(" + fields[j][1] + ") field not found");
					}
	    		}
	    		
	    		// Every element adds one map to the result, even an empty one.
	    		result.add(properties);
            }

        	return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected String loadResourcesJobsRuns(HttpClient client, String tab, String visible)
			throws PrivateAPIException {
		StringBuffer baseUrl = new StringBuffer(
				"/GridPortal/GridPortal/MyZenmeVexAction.do?aceActionName=AceSpecificChangeTab&_aceActiveTab=");
		baseUrl.append(tab);
		baseUrl.append("&cache=");
		// The current time makes each request URL distinct, so an earlier cached page is not
		// reused.
		baseUrl.append(Long.toString(System.currentTimeMillis()));
		baseUrl.append('&').append(getQueryString(XML_RESPONSE_PARAM));
		return doGet(client, baseUrl.toString());
	}

	private String getQueryString(NameValuePair param) {
		// Joins name and value with '='; for XML_RESPONSE_PARAM this gives _aceResponseType=XML,
		// and nothing is URL-encoded.
		return param.getName() + '=' + XML_RESPONSE_PARAM.getValue();
	}
}
