package com.zenmevex.privateapi.regex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This class is used to interact with the API exposed by a Sun Grid client portal.
 * 
 */

public class PrivateAPI implements PrivateAPIInterface {
	
	protected enum ObjectType { RESOURCE, JOB, RUN };
	
	protected String loginHost="";
	protected int loginPort;
	protected String proxyHost="";
	protected int proxyPort;
	
	protected String protocol="http";
	
	protected HttpClient client;
	
	protected String svnVersion = "6789";
	
	protected boolean login = false;

// This is the string array order comming back from the parser/get method
	public static final String [] RESOURCES_FIELDS = {"valueIndexResource", "resourceName", "size","type","sourceFile","description","owner"};
	/**
	 * *_TAB names the tab and its "<tab>Action.do". *_INDEX is the row selection parameter, and
	 * *_DELETE names "<delete>.jsp" and "<delete>Action.do". *_PAGE is the collection whose length
	 * loadResourcesJobsRuns sets.
	 */
	protected String RESOURCES_TAB= "MyResources";
	protected String RESOURCES_INDEX="visibleRsSelectedIndex";
	protected String RESOURCES_DELETE="DeleteResources";
	protected String RESOURCES_PAGE = "visibleRs";
	
	/**
	 * Element 0 of each *_FIELDS is the row's selection index, and the other names follow the
	 * table columns in order.
	 */
	public static final String [] JOBS_FIELDS = {"valueIndexJob", "jobName","type","description","owner"};
	protected String JOBS_TAB= "MyJobs";
	protected String JOBS_INDEX="visibleJsSelectedIndex";
	protected String JOBS_DELETE="DeletePrograms";
	protected String JOBS_PAGE = "visibleJs";
	public static final String [] RUNS_FIELDS = {"valueIndexRun", "runNumber", "jobName","status","cpuUsed", "cpuBilled","started","finished","outputSize"};
	protected String RUNS_TAB= "MyRuns";
	protected String RUNS_INDEX="theseRsSelectedIndex";
	protected String RUNS_DELETE="DeleteRuns";
	protected String RUNS_PAGE = "theseRs";

	protected static Logger logger = Logger.getLogger("PrivateAPI");
	private Cookie sessionCookie = null;
    private String cookieName = "JSESSIONID";
	
    static Category cat = Category.getInstance(HttpClient.class.getName());

	/**
	 * Create a PrivateAPI with the specified host and port. Supply an
	 * empty string as proxyHost is %no% proxy is to be used.
	 * 
	 * @param baseURL The base URL of your ZenmeVex client portal.
	 * @param proxyHost The proxy host or %null%
	 * @param proxyPort The proxy port.  Can be 0.
	 */
	public PrivateAPI(URL baseURL, String proxyHost, int proxyPort) {
	   // URL.getPort() returns -1 when the URL has no port, and that value becomes loginPort.
	   this(baseURL.getHost(), baseURL.getPort(), proxyHost, proxyPort, baseURL.getProtocol());
	}
	
	/**
	 * Create an PrivateAPI with the specified host and port. Supply an
	 * empty string for proxyHost is %no% proxy is to be used.
	 * 
	 * @param loginHost The Sun Grid client portal host.
	 * @param loginPort The Sun Grid client portal port number.
	 * @param proxyHost The proxy host or %null%
	 * @param proxyPort The proxy port.  Can be 0.
	 * @param protocol The protocol (http or https)
	 */
	public PrivateAPI(String loginHost, int loginPort, String proxyHost, int proxyPort, String protocol) {
		
		this.loginHost = loginHost;
		this.loginPort = loginPort;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.protocol = protocol;
		
	}
    
    public Properties getServerAPIInfo() throws PrivateAPIException {
        loggedIn();
        
    	// The response is parsed as Properties text, and login is required first.
    	String body = doGet(client, "/GridPortal/GridPortal/build_num.txt");
	
		logger.debug(body);
		StringReader stringReader = new StringReader(body);

		Properties p = new Properties();
		try {
			p.load(stringReader);
		} catch (Exception e) {
			throw new PrivateAPIException(GENERAL_UNEXPECTED_ERROR,e.getMessage(), e);
		}
		return p;
        
    	
    }
	/*
	 * This is the mainline public API method to login.  It is based on a 
	 * stateful series of cookie gathering and jsp page walks.
	 */
	public Map<String,String> login(String userName, String password)
			throws PrivateAPIException {
		
		// Every login starts with a new HttpClient, dropping any earlier cookies and state.
		client = new HttpClient();
		
		commonConnection();
		
		// A logout is posted first unless the system property privateAPI.loginHack is "y". The
		// landing page is then fetched so the session cookie exists before the credentials are
		// posted.
		if(!System.getProperty("privateAPI.loginHack","n").equals("y")){
			logout(client);
		}
		
		landingPage(client);
		
		NameValuePair[] postParams = getLoginParameters(userName, password);
		
		String body = doPost(client,"/GridPortal/GridPortal/LandingAction.do", postParams);

		return processLoginResponse(body);
	}
	 public byte[] getSession() throws PrivateAPIException
	 {
		Diagnostic.dumpCookies = true;
		Diagnostic.dumpCookies(this.client, this.loginHost, this.loginPort);

	    CookieSpec cookiespec = CookiePolicy.getDefaultSpec();
	    // URL.getPort() gives -1 for a URL without a port, and here -1 becomes 80 for cookie
	    // matching. Only cookies for path /GridPortal that do not require a secure connection
	    // match.
	    Cookie[] cookies = cookiespec.match(this.loginHost, this.loginPort==-1?80:this.loginPort, "/GridPortal", false, client.getState().getCookies());
		if (cookies.length > 0) {
			for ( int i = 0; i < cookies.length; i++ ) {
				// Only the first cookie named JSESSIONID is serialized, and these bytes are what
				// setSession accepts.
				if (cookieName.equals(cookies[i].getName())){
					 this.sessionCookie = cookies[i];
					 logger.info("Found a session Cookie");
					 try {
						    // Serialize to a byte array
						    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream() ;
						    ObjectOutputStream oOut = new ObjectOutputStream(  byteArrayOutputStream ) ;
						    oOut.writeObject( cookies[i] ) ;
						    oOut.close() ;
						    return byteArrayOutputStream.toByteArray()  ;
						  }
						  catch ( Exception e ) {
								throw new PrivateAPIException(LOGIN_UNABLE_TO_GET_COOKIE,"Unable to get Cookie");
						  }
				}
			}
		}
		// Also reached when no cookie matches at all.
		throw new PrivateAPIException(LOGIN_UNABLE_TO_GET_COOKIE,"Unable to get Cookie");
		
	 }
	 
		private void commonConnection()   {
			if( System.getProperty("LIBERALSSL") != null ) {
			    Protocol liberalHttps = new Protocol("https",
			        		 new LiberalSSLProtocolSocketFactory(), 443);
			    Protocol.registerProtocol("https", liberalHttps);
			}
		
			// A null or empty proxyHost means no proxy.
			if (proxyHost != null && !proxyHost.equals(""))
				client.getHostConfiguration().setProxy(proxyHost,
						proxyPort);
		
			// Reads the client field, so client must be assigned before this method runs.
			client.getHostConfiguration().setHost(loginHost, loginPort, protocol);
		
			logger.info(client.getState());
			logger.info(client.toString());
			logger.info(client.getHostConfiguration());
		}
	 
	 public void setSession(byte[] session) throws PrivateAPIException {
		HttpState initialState = new HttpState();
	    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream ( session ) ;
	    Cookie cookie = null;
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream (    byteArrayInputStream ) ;
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"org.apache.commons.httpclient.Cookie;org.apache.commons.httpclient.NameValuePair;java.util.Date;!*"));

			cookie = (Cookie) objectInputStream.readObject();
		    initialState.addCookie(cookie);
		    // The new client is configured first and then given the state holding the restored
		    // cookie.
		    this.client = new HttpClient();
		    commonConnection();
			this.client.setState(initialState);
			
			String body = doPost(this.client,"/GridPortal/GridPortal/MyZenmeVexAction.do",new NameValuePair[] {
					new NameValuePair("aceActionName", "AceSpecificChangeTab"),
					new NameValuePair("_aceActiveTab", "MyAccount")});
				// The account tab acts as a probe of the restored session. Only a page with
				// "General" followed later by "Information" counts as live; anything else throws,
				// and login is not set.
				if(body.matches("(?s).*General.*Information.*")){
			}else {
				throw new PrivateAPIException(LOGIN_UNABLE_TO_REESTABLISH_SESSION,"Unable to reuse session");		
			}
		} catch ( IOException  ex ) {
			throw new PrivateAPIException(LOGIN_UNABLE_TO_SET_COOKIE,"Unable to set Cookie, IO");
		} catch (ClassNotFoundException ex) {
			throw new PrivateAPIException(LOGIN_UNABLE_TO_SET_COOKIE,"Unable to set Cookie, Class");
		}
		this.login = true;
	}
	 
	private Map<String, String> processAccountStatusPage() throws PrivateAPIException{
		String body = doPost(client,"/GridPortal/GridPortal/MyZenmeVexAction.do", new NameValuePair[] {
				new NameValuePair("aceActionName", "AceSpecificChangeTab"),
				new NameValuePair("_aceActiveTab", "MyAccount")});
		
		// Pairs the label text of psLbl4 with its span value; getMakeNameValuePairs builds the
		// keys.
		String regex = "<div.*?<label for=\"psLbl4\">(.*?)</label>.*?<span id=\"psLbl4\" class=\"ConDefTxt\">(.*?)</span></div>";
		Pattern pattern = Pattern.compile(regex,Pattern.DOTALL);
		logger.debug( pattern.pattern());
		Matcher m= pattern.matcher(body);

		return getMakeNameValuePairs("",m,null,true,null);
}
	/**
	 * Read the Web page returned by login and process it for various faults.
	 * 
	 * @param body
	 * @throws PrivateAPIException
	 */
	protected Map<String,String> processLoginResponse(String body)
	throws PrivateAPIException {
		Map<String,String> p=null;
// Wrong User name or password
		if (body.matches("(?s).*Wrong.*Username.*or.*Password.*")) {
			throw new PrivateAPIException(
					LOGIN_WRONG_USER_NAME,
					"Wrong user name or password ");
		}
// See if Terms And Conditions.
		else if (body.matches("(?s).*2. LIMITED LICENSE.*")) {
			throw new PrivateAPIException(
					LOGIN_TERMS_AND_CONDITIONS_NOT_AGREED_TO,
					"Agree to Terms and Conditions, try again.");
// See if Welcome aboard message
		} else if (body.matches("(?s).*Welcome:.*")) {
			
		} else {
			throw new PrivateAPIException(
					LOGIN_NOT_EXPECTED_PAGE_AFTER_LOGIN,
					"This is not a valid page after login");
		}
		p=processAccountStatusPage();
		
		// The flag is set only after the page is recognised and the account page parsed. Any
		// exception before this leaves it unchanged.
		this.login=true;
		return p; 
	}
	
	protected NameValuePair [] getLoginParameters(String userName,String password) {
		NameValuePair[] postParams = { new NameValuePair("aceActionName","Login"), new NameValuePair("usrNm", userName),
				new NameValuePair("passwd", password)};

		return postParams;
		
	}

	public void logout() throws PrivateAPIException{
		logout(client);
	}
	
	public Properties getClientAPIInfo() {
		Properties p= new Properties();
		
		// Needs neither login nor network.
		p.setProperty("version", svnVersion);
		
		return p;
	}
	

	public int deleteAllResources() throws PrivateAPIException {
		//Must Get resources first to get indexes.
		List<Map<String,String>> resources=getResources();
		Integer[] indicesToDelete=getIndices(resources, null);
	
		if (indicesToDelete.length > 0) {
			return deleteResourcesJobsRuns(RESOURCES_TAB,RESOURCES_INDEX,indicesToDelete,RESOURCES_DELETE);	
		} else
			return 0;	
	}

	public int deleteAllJobs()
            throws PrivateAPIException
    {
        // Must Get jobs first to get index.
        List<Map<String, String>> jobs = getJobs();
        // Jobs whose type starts with "Global" are left out of the deletion.
        Integer[] indicesToDelete = getIndices(jobs, "Global");
        if (indicesToDelete.length > 0)
            return deleteResourcesJobsRuns(JOBS_TAB, JOBS_INDEX, indicesToDelete, JOBS_DELETE);
        else
            return 0;
    }

	public int deleteAllRuns() throws PrivateAPIException {
		//Must Get runs first to get indexes.
		List<Map<String,String>> runs=getRuns();
		
		Integer [] indicesToDelete=getIndices(runs, null);
	
	
		if (indicesToDelete.length > 0) {
			return deleteResourcesJobsRuns(RUNS_TAB,RUNS_INDEX,indicesToDelete,RUNS_DELETE);
		} else
			return 0;	
	}

	public int deleteResource(String name) throws PrivateAPIException {
		loggedIn();
		
		Map<String,String> p = findResource(name);
		
		if(p == null) {
			throw new PrivateAPIException(RESOURCE_NO_SUCH_RESOURCE,name);
		}
	
		String index=p.get(RESOURCES_FIELDS[0]);
		deleteResourcesJobsRuns(RESOURCES_TAB,RESOURCES_INDEX,index,RESOURCES_DELETE);
		
		return SUCCESS;
	}

	public int deleteJob(String name)
            throws PrivateAPIException
    {
        loggedIn();
        Map<String, String> p = findJob(name);
        logger.debug("Job:" + p);
        if(p == null)
            throw new PrivateAPIException(JOB_NO_SUCH_JOB, name);
        // Jobs whose type starts with "Global" are not deleted; a code is returned instead of an
        // exception.
        if(p.get("type").startsWith("Global"))
            return GLOBALJOBERROR;
        String index = p.get(JOBS_FIELDS[0]);
        deleteResourcesJobsRuns(JOBS_TAB, JOBS_INDEX, index, JOBS_DELETE);
        return SUCCESS;
    }
	public int deleteRun(String runNumber) throws PrivateAPIException {
		loggedIn();
		
		Map<String,String> p = findRun(runNumber);
		
		if(p == null) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,runNumber);
		}
	
		String index=p.get(RUNS_FIELDS[0]);
		
		deleteResourcesJobsRuns(RUNS_TAB,RUNS_INDEX,index,RUNS_DELETE);
		
		return SUCCESS;
	}
	
  	public Map<String,String> cancelRun(String runNumber) throws PrivateAPIException{
   		loggedIn();
  		Map<String,String> p = findRun(runNumber);
  		
		if(p == null) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,runNumber);
		}
		
		// The runs tab is reloaded so that the selected index refers to the current collection.
		loadResourcesJobsRuns(client,RUNS_TAB,this.RUNS_PAGE);
		
		String index=p.get(RUNS_FIELDS[0]);
	  	NameValuePair cancel = new NameValuePair("aceActionName","Cancel");
	  	NameValuePair theseRsSelectedIndex = new NameValuePair("theseRsSelectedIndex",index);
	  	NameValuePair [] postParamsRun = {cancel,theseRsSelectedIndex};
		
		String body = doPost(this.client, "/GridPortal/GridPortal/MyRunsAction.do", postParamsRun);
		// Only a response containing "Cancellation" counts as success.
		if(body.indexOf("Cancellation") == -1) {
			throw new PrivateAPIException(RUN_CANNOT_CANCEL,"Can't cancel run "+runNumber);
		}
  		return p;
      }
	
	public List<Map<String,String>> getResources()
		throws PrivateAPIException {
		return getResources(false);
	}
    /**
     * Get information on all resources known by the portal.  This method will return a list
     * of Maps.  Each map implements a name value pairs for information about the resource.
     * the list will contain one Map for each Resource the portal knows about.  If there are
     * no resources on the portal an empty list will be returned.
     * 
     * The fields of interest are :
     *    valueIndexResource;
     *    resourceName;
     *    size;
     *    type;
     *    sourceFile;
     *    description;
     *    owner;
     * 
     * To get specific fields use the List as an array.
     * 
     * Map<String,String> m = (Map<String,String>)list.get(0);
     * logger.info("Name is:"+m.get("resourceName"));
     * 
     */
	public List<Map<String,String>> getResources(boolean detail) throws PrivateAPIException {
		loggedIn();
		List<Map<String, String>>list =  getObjectList(ObjectType.RESOURCE);
		logger.debug("Jobs on list:"+list);

		if (detail) {
			ArrayList<Map<String,String>> resources = new ArrayList<Map<String,String>>();
			logger.debug("THERE are x jobs on this list:"+list.size());

			for  (int index=0; index < list.size();index++) {
				Map<String,String> p = list.get(index);
				String resourceName = p.get("resourceName");
			    // Each entry comes from getResourceDetail and is null when that page cannot be
			    // parsed.
			    Map m = getResourceDetail (resourceName);
			    resources.add(m);
			}	
			return resources;
		} else {
			return list;
		}
	}
	
	protected List<Map<String, String>> getObjectList(ObjectType type) throws PrivateAPIException {
		switch (type) {
		case RESOURCE: return getResourcesJobsRuns(RESOURCES_TAB,RESOURCES_INDEX,RESOURCES_FIELDS,RESOURCES_PAGE);
		case JOB: return getResourcesJobsRuns(JOBS_TAB,JOBS_INDEX,JOBS_FIELDS,JOBS_PAGE);

		case RUN: return getResourcesJobsRuns(RUNS_TAB,RUNS_INDEX,RUNS_FIELDS,RUNS_PAGE);
		}
		// Not reached for the three enum constants.
		return null;
	}
	public List<Map<String,String>> getJobs() 
	throws PrivateAPIException {
		return getJobs(false);
	}
	public List<Map<String,String>> getJobs(boolean detail) throws PrivateAPIException {
		loggedIn();
		List<Map<String, String>>list =  getObjectList(ObjectType.JOB);
		logger.debug("Jobs on list:"+list);
		
		if (detail) {
			ArrayList<Map<String,String>> jobs = new ArrayList<Map<String,String>>();
			logger.debug("THERE are x jobs on this list:"+list.size());

			for  (int index=0; index < list.size();index++) {
				Map<String,String> p = list.get(index);
				String jobName = p.get("jobName");
			    Map m = getJobDetail (jobName);
			    jobs.add(m);
			}	
			return jobs;		
		} else {
			return list;
		}
	}
	public List<Map<String,String>> getRuns() 
	throws PrivateAPIException {
		return getRuns(false);
	}
	public List<Map<String,String>> getRuns(boolean detail) throws PrivateAPIException {

		loggedIn();
		List<Map<String, String>>list =  getObjectList(ObjectType.RUN);
	  	NameValuePair updateStatus = new NameValuePair("aceActionName","UpdateStatus");
	  	NameValuePair [] postParamsRun = {updateStatus};
		// The list was read before this post and the post's response is not parsed, so the
		// statuses returned are those shown before the update.
		doPost(this.client, "/GridPortal/GridPortal/MyRunsAction.do", postParamsRun);
		logger.debug("Runs  on list:"+list);
		
		if (detail) {
			ArrayList<Map<String,String>> runs = new ArrayList<Map<String,String>>();
			logger.debug("THERE are x jobs on this list:"+list.size());

			for  (int index=0; index < list.size();index++) {
				Map<String,String> p = list.get(index);
				String runNumber = p.get("runNumber");
			    Map m = getRunDetail (runNumber);
			    runs.add(m);
			}	
			return runs;		
		} else {
			return list;
		}
	}


	@Deprecated
	public Map createResource(String file, String myName) throws PrivateAPIException {
		loadResourcesJobsRuns(client,RESOURCES_TAB,this.RESOURCES_PAGE);
		return createResource(client, file, myName);
	}
	
	public Map createResource(String file, String myName, String description, ResourceTypes type,String notes) throws PrivateAPIException {
		// A duplicate name is rejected before anything is posted.
		if(findResource(myName) != null) {
			throw new PrivateAPIException(RESOURCE_ALREADY_EXISTS,"Unable to create resource "+myName+".  Resource already exists.");
		}
		
		loadResourcesJobsRuns(client,RESOURCES_TAB,this.RESOURCES_PAGE);
		return createResource(client, file, myName, description, type.getResourceType(), notes);
	}


	
	public Map<String, String> createJob(String jobName,
			List<String> resourceNames, List<String> paths, String executionString, String description,
			String params, String notes, boolean biDir) throws PrivateAPIException {

		return createOrEditJob(jobName, resourceNames,paths, executionString, description,
				params, notes,biDir,"CreateProgramAction.do");
		
	}

	private void jobCreateEditComplete(NameValuePair [] nameValuePairs,String createOrEdit) throws PrivateAPIException {
		String cache="?cache="+Long.toString(System.currentTimeMillis());
		
		// Submit the form, confirm the popup, then load both transfer_control pages with the same
		// cache value, in this order.
		doPost(client,"/GridPortal/GridPortal/"+ createOrEdit ,nameValuePairs);			
		doPost(client,"/GridPortal/GridPortal/ConfirmedPopupAction.do",new NameValuePair [] { 
				new NameValuePair("aceActionName","OK"),
				new NameValuePair("cache", Long.toString(System.currentTimeMillis()))});
		doGet(client, "/GridPortal/GridPortal/transfer_control.html"+cache);
		doGet(client, "/GridPortal/GridPortal/transfer_control.jsp"+cache);
}
	
	public Map<String, String> editJob(String jobName,
			List<String> resourceNames, List<String> paths, String executionString, String description,
			String params, String notes, boolean biDir) throws PrivateAPIException {
		return createOrEditJob(jobName, resourceNames,paths, executionString, description,
				params, notes,biDir,"EditProgramAction.do");
	}
	private Map<String,String> createOrEditJob(String jobName,
			List<String> resourceNames,List<String> paths, String executionString, String description,
			String params, String notes, boolean biDir, String createOrEdit) throws PrivateAPIException {

		String theNameNVP=null;
		String descriptionNVP=null;
		String executableNVP=null;
		String paramsNVP=null;
		String notesNVP=null;
		String theProgramResourcesSelectedIndexNVP=null;
		String isBiDirEnabledNVP=null;
		String theProgramResources_theResourceSelectedOneNVP=null;
		String theProgramResourcesNVP=null;
		
		// Must get past the jobs page first to set indexes.
		loadResourcesJobsRuns(client,JOBS_TAB,JOBS_PAGE);
		Map<String,String> p = findJob(jobName);
		String editCreateAceActionName="";
		// Can't Create if it's already there.
		if (createOrEdit.equals("CreateProgramAction.do")) {
			if (p !=null) {
				throw new PrivateAPIException(JOB_ALREADY_EXISTS,"Unable to add job.  Job already exists: "+jobName);
			}    
			doPost(client, "/GridPortal/GridPortal/MyJobsAction.do", new NameValuePair [] {
					new NameValuePair("aceActionName","Create")});
			editCreateAceActionName="Done";
			theNameNVP="j.theName";
			descriptionNVP="j.description";
			executableNVP="j.executable";
			paramsNVP="j.params";
			notesNVP="j.notes";
			theProgramResourcesSelectedIndexNVP="j_theProgramResourcesSelectedIndex";
			isBiDirEnabledNVP="j.isBiDirEnabled";
			theProgramResources_theResourceSelectedOneNVP="j_theProgramResources_theResourceSelectedOne";
			theProgramResourcesNVP="j_theProgramResources";
		} else {
			if (p == null) {
				throw new PrivateAPIException(JOB_NO_SUCH_JOB,"Job edit failed.  No such job: "+jobName);
			}
			String index=p.get(JOBS_FIELDS[0]);
			
			doPost(client, "/GridPortal/GridPortal/MyJobsAction.do", new NameValuePair [] {
					new NameValuePair("aceActionName","Edit"),
					new NameValuePair(JOBS_INDEX,index)});
			editCreateAceActionName="OK";
			theNameNVP="pgm.theName";
			descriptionNVP="pgm.description";
			executableNVP="pgm.executable";
			paramsNVP="pgm.params";
			notesNVP="pgm.notes";
			theProgramResourcesSelectedIndexNVP="pgm_theProgramResourcesSelectedIndex";
			isBiDirEnabledNVP="pgm.isBiDirEnabled";
			theProgramResources_theResourceSelectedOneNVP="pgm_theProgramResources_theResourceSelectedOne";
			theProgramResourcesNVP="pgm_theProgramResources";

		}
		
		
		String jspType = createOrEdit.equals("CreateProgramAction.do")?"CreateProgram.jsp":"EditProgram.jsp";
		
		String body = doGet(client, "/GridPortal/GridPortal/"+jspType);
	// Check for internet here.
		boolean biDirAllowed=false;
		// Bidirectional access is requested only when the form shows "Internet Access:". indexOf >
		// 0 ignores a match at offset 0.
		if (body.indexOf("Internet Access:")> 0) {
		    biDirAllowed=true;	
		}
		
		if (biDir & !biDirAllowed) {
			throw new PrivateAPIException(JOB_BIDIR_NOTENABLED,"Unable to create/edit job: "+jobName+". Internet access not enabled.");
		}
		
		if ( resourceNames == null) { // No resources were supplied...
		    ArrayList<NameValuePair> parts = new ArrayList<NameValuePair>();

			parts.add(new NameValuePair("aceActionName",editCreateAceActionName));

			parts.add(new NameValuePair(theNameNVP,jobName));
			parts.add(new NameValuePair(descriptionNVP,description));
			parts.add(new NameValuePair(executableNVP, executionString));
			parts.add(new NameValuePair(paramsNVP,params));
			parts.add(new NameValuePair(notesNVP, notes));
			parts.add(new NameValuePair(theProgramResourcesSelectedIndexNVP,""));
			if (biDir & biDirAllowed) {
				parts.add(new NameValuePair(isBiDirEnabledNVP, "1"));
			}
		    NameValuePair[] jobParams = parts.toArray(new NameValuePair[0]);
		    jobCreateEditComplete(jobParams, createOrEdit);		
		
		} else {   

		    ArrayList<String> resourceNumbers = new ArrayList<String>();
	// Look up the option value of each resource, adding a resource row for every one after the first
			for (int i=0;  i< resourceNames.size(); i++ ) {
			    StringBuffer regex = new StringBuffer(".*option value=\"([0-9]+)\".*>");
				// Pattern.quote makes regex characters in a resource name match literally.
				regex.append(Pattern.quote(resourceNames.get(i)));
				regex.append("<.*");

			    Pattern pattern = Pattern.compile(regex.toString(),Pattern.DOTALL);
				logger.info(pattern.pattern());
				Matcher m= pattern.matcher(body);
				
				boolean exists = m.find();
				logger.info("did it exist?"+exists);
				
				if (!exists) {
					throw new PrivateAPIException(JOB_NO_SUCH_RESOURCE,"Unable to create/edit job: "+jobName+". Unknown resource: "+resourceNames.get(i));
				}
				resourceNumbers.add(m.group(1));

				// The form starts with one resource row. Each further resource adds a row through
				// AddRes, so the rows line up with resourceNumbers.
				if (i != 0) {		
					NameValuePair actionAdd = new NameValuePair("aceActionName","AddRes");
					NameValuePair [] postParamsAdd = {actionAdd};
					
					doPost(client, "/GridPortal/GridPortal/"+createOrEdit, postParamsAdd);	
				}
			}
		
			try {

			    ArrayList<NameValuePair> parts = new ArrayList<NameValuePair>();

				parts.add(new NameValuePair("aceActionName", editCreateAceActionName));
				parts.add(new NameValuePair(theNameNVP,jobName));
				parts.add(new NameValuePair(descriptionNVP,description));
				parts.add(new NameValuePair(executableNVP, executionString));
				parts.add(new NameValuePair(paramsNVP,params));
				parts.add(new NameValuePair(notesNVP, notes));
				if (biDir & biDirAllowed) {
					parts.add(new NameValuePair(isBiDirEnabledNVP, "1"));
				}
				parts.add(new NameValuePair(theProgramResourcesSelectedIndexNVP,""));
				
				for (int index =0; index < resourceNumbers.size(); index++) {
					// A non-null paths needs an entry for every resource name; a null paths gives
					// every row an empty path.
					String target = paths==null?"":paths.get(index);
					// Row indices in the parameter names start at 0, e.g.
					// j_theProgramResources[1].path for the second resource.
					parts.add(new NameValuePair(theProgramResources_theResourceSelectedOneNVP+"["+index+"]",resourceNumbers.get(index)));
				    parts.add(new NameValuePair(theProgramResourcesNVP+"["+index+"].path",target));
				}
				   
			    NameValuePair[] nameValuePairs = parts.toArray(new NameValuePair[0]);
			    jobCreateEditComplete(nameValuePairs,createOrEdit);
			} catch (Exception e) {
				throw new PrivateAPIException(JOB_NO_SUCH_RESOURCE,e.getMessage(), e);
			}
			
		}
		// Re-reads the job list, so this is null if the portal does not list a job under this
		// name.
		return findJob(jobName);
}

	public Map<String, String> createJobTemplate(
            Map<String, String> attributes)
            throws PrivateAPIException
    {
		return null;
	}

	/**
	 * Only login and setSession set the flag. Nothing in this class clears it, logout included.
	 */
	protected void loggedIn() throws PrivateAPIException {
		if( ! login ) {
			throw new PrivateAPIException(LOGIN_NOTLOGGED_IN,"Operation attempted before login");
		}
		
	}
	
	/**
	 * Returns positions in list counted from 0, not the valueIndex field of each row. Rows whose
	 * type starts with match are left out, and a null match keeps every row. Example: types
	 * "Global A", "User", "User" with match "Global" give {1, 2}.
	 */
	private Integer[] getIndices (List<Map<String,String>> list,String match ) {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for  (int index=0; index < list.size();index++) {
			Map<String,String> p = list.get(index);
			if(match == null || (!p.get("type").startsWith(match))) {
				indices.add(new Integer(index));
			}
			
		}
		return indices.toArray(new Integer[indices.size()]);
	}
	
private void deleteResourcesJobsRuns(String tab, String  indexName,String index,String delete) throws PrivateAPIException {
	// index must be a decimal integer; null or any other text throws NumberFormatException.
	Integer [] indices = {new Integer(index)};
	deleteResourcesJobsRuns(tab, indexName, indices, delete);
}


/**
 * Four steps that must stay in this order: select rows with one indexName parameter per index,
 * load the confirmation page, confirm, then load transfer_control.html. The count returned is the
 * number of indices sent, not a count reported by the portal.
 */
private int deleteResourcesJobsRuns(String tab,  String  indexName,Integer [] index, String delete) throws PrivateAPIException {
	
	NameValuePair  action = new NameValuePair("aceActionName","Delete");
	NameValuePair [] postParams= new NameValuePair[1+index.length];
	postParams[0]=action;
	
	for(int iterate=0; iterate < index.length; iterate++) {
	    postParams[iterate+1]  =new 
	    		NameValuePair(indexName,index[iterate].toString());		
	}

	String url =  "/GridPortal/GridPortal/"+tab+"Action.do";	
	
	doPost( client, url, postParams);
	
	url = "/GridPortal/GridPortal/"+delete+".jsp";	
	doGet ( client, url);
	
	NameValuePair confirm = 
    	new NameValuePair("aceActionName","Confirm");
	NameValuePair [] postParamsConfirm = {confirm};
	
	url =  "/GridPortal/GridPortal/"+delete+"Action.do";
	doPost( client, url, postParamsConfirm);
	
	url = "/GridPortal/GridPortal/transfer_control.html";
	doGet ( client, url);
	return index.length;
}
  
private List<Map<String,String>> getResourcesJobsRuns (String tab,String index,String[] fields,String visible) throws PrivateAPIException {
	String body = loadResourcesJobsRuns(client,tab,visible);
	if (body == null) {
		throw new PrivateAPIException(GENERAL_NOCONTENT_ERROR,tab);
	}
	return getResourcesJobsRuns(body,tab,index,fields,visible);
	
}

private List<Map<String, String>> getResourcesJobsRuns(String body, String tab, String index, String[] fields, String visible) throws PrivateAPIException
{
    // When the page has no input with that name, an empty list is returned rather than an error.
    if(body.indexOf("name=\"" + index + "\"") != -1)
    {
        // One match per table row. Group 1 is the digits in value='...' of the input named index,
        // followed by one lazy <td> group for each remaining field. For RESOURCES_FIELDS, 7 names
        // give 1 + 6 = 7 groups.
        StringBuffer regex = new StringBuffer("(?s).*?name=\\\"");
        regex.append(index);
        regex.append("\\\".*?value='([0-9]*?)'.*?</td>");
        String searchExpression = ".*?<td>(.*?)</td>";
        for(int i = 1; i < fields.length; i++)
            regex.append(searchExpression);

        regex.append(".*?</tr>");
        return findResourcesJobsRuns(body, fields, regex.toString());
    } else
    {
        return new ArrayList<Map<String, String> >();
    }
}

    private Map<String, String> getMakeNameValuePairs(String prefix, Matcher m, Properties resources, boolean useAsName, String labels[])
{
    Map<String,String> properties = new HashMap<String,String>();
    int numberOfItems=0;
    while(m.find())
    {
    	numberOfItems++;
        String key = "";
        // With useAsName, group 1 becomes the key and group 2 the value, and further groups are
        // ignored. The key has tags and newlines removed and spaces turned into underscores, e.g.
        // "Run Status" gives "Run_Status". A later match with the same key overwrites an earlier
        // one.
        for(int i = 1; i <= m.groupCount(); i++)
        {
            logger.debug(m.start(i) + "================" + m.end(i));
            logger.debug(m.group(i));
            String value = m.group(i);
            value = value.replaceAll("&nbsp;", "");
            value = value.trim();
            if(useAsName)
            {
                if(i == 1)
                {
                    key = value.replaceAll("<.*?>", "");
                    key = key.replaceAll("\n", "");
                    key = key.trim();
                    key = key.replaceAll(" ", "_");
                    logger.debug(key);
                }
                if(i == 2)
                    properties.put(prefix + key, value);
            } else
            {
                logger.debug(i + " Index " + value);
                // Each group is keyed by its label and the 1-based match count. E.g. prefix
                // "Job_Detail.resource." with label "name" on the second match gives
                // "Job_Detail.resource.resource.name_2". labels needs one entry per group.
                properties.put(prefix + "resource." + labels[i - 1] + "_" + numberOfItems, value);
        	}
        }

    }
    // The count is stored only in label mode, e.g. prefix "Run_Resource." gives
    // "Run_Resource.number_of_resources".
    if (!useAsName) {
        properties.put(prefix + "number_of_resources", Integer.toString(numberOfItems));
    }

    return properties;
}

private Map<String,String> getDetailAttributes(String prefix,String dataBuffer,String regex,String top,String bottom) {
	
	   	
	// HTML comments are removed first, so commented-out markup between the markers is not matched.
	String data = dataBuffer.replaceAll("<!--.*?-->","");
	
	int start = data.indexOf(top); 
	int end = data.indexOf(bottom);
	
	// A marker at offset 0 counts as missing, just like an absent one, and null is returned. top
	// must occur before bottom, or substring throws.
	if ((start > 0) && (end > 0)) {
		String croppedString = data.substring(start,end);
		Pattern pattern = Pattern.compile(regex,Pattern.DOTALL);
		logger.debug( pattern.pattern());
		Matcher m= pattern.matcher(croppedString);
		return getMakeNameValuePairs(prefix,m,null,true,null);
	} 
	
	return null;
}

private Map<String,String> getDetailResources(String prefix,String dataBuffer,String regex,String top,String bottom,String [] labels) {

	// Same page...
	
	int start = dataBuffer.indexOf(top); 
	// The section runs from top to the end of the page. If top is absent or at offset 0, the
	// result holds only a count of "0".
	if (start > 0) {
		Pattern pattern = Pattern.compile(regex,Pattern.DOTALL);
		logger.debug( pattern.pattern());
		String croppedString = dataBuffer.substring(start);
		Matcher m= pattern.matcher(croppedString);
		return getMakeNameValuePairs(prefix,m,null,false,labels);	       

	}			
    Map<String,String>properties = new HashMap<String,String> ();
    properties.put(prefix + "number_of_resources", "0");
    
    return properties;
}
/**
     * Get extensive information on a job.  Throws a PrivateAPIException if the job
     * or its details cannot be found.
     * 
     * The job attributes are keyed with the prefix "Job_Detail.", the job resources with
     * "Job_Detail.resource.resource.name_N", "..description_N" and "..path_N", and their
     * count with "Job_Detail.resource.number_of_resources".
     * 
     * A typical call to this might look like this
     * 
     * PrivateAPI pa = new PrivateAPI(User.getServerUrl(), User.getProxyHost(), User.getProxyPort());
     * pa.login(User.getName(), User.getPassword());
     * Map m = pa.getJobDetail(User.getJobName());
     *
     * @param jobName
     * @return  See above for details.
     */
	public Map<String,String>getJobDetail(String jobName) throws PrivateAPIException {
	     Map<String,String> job = findJob(jobName);
	     
	     if (job == null) {
	    	 throw new PrivateAPIException(JOB_NO_SUCH_JOB,jobName);	    	 
	     }
		
	     String valueIndexJob  = job.get("valueIndexJob");
	     
	     NameValuePair action = new NameValuePair("aceActionName","View");
	     NameValuePair selected = new NameValuePair("visibleJsSelectedIndex",valueIndexJob);
	     NameValuePair [] postParams = {action,selected};
	     
	     doPost(client,"/GridPortal/GridPortal/MyJobsAction.do", postParams );
	     
	     String body= doGet(client,"/GridPortal/GridPortal/ViewJob.jsp" );

	     HashMap<String,String>details = new HashMap<String,String>();
	
	// Get Scalar for Job
	    String data = body.replaceAll("<!--.*?-->","");
	    
	    String jobAttributeTop = "Job Properties"; 
		String jobAttributeBottom = "pgm_theProgramResourcesCollectionTable";
	    String regex = ".*?<tr>.*?<td.*?><span class=\"LblLev3Txt\">(.*?)</span></td>.*?<td>(.*?)</td>.*?</tr>.*?";

		Map<String,String> attributes = getDetailAttributes("Job_Detail.",data,regex,jobAttributeTop,jobAttributeBottom);
		// Missing markers or no matching rows throw here, whereas getResourceDetail returns null
		// instead.
		if(attributes == null || attributes.size() == 0) {
	        throw new PrivateAPIException(JOB_DETAIL_DATA_ERROR,"Unable to find details for job: "+jobName);        
		}

		details.putAll(attributes);
		
		logger.debug("Job Attributes:"+details);
	    
	// Get Resources...
	    String jobResourceTop = "Path - Sort Acsending"; 
	    regex = ".*?<tr>.*?<td>(.*?)</td>.*?<td>(.*?)</td>.*?<td>(.*?)</td>.*?</tr>.*?";
		String [] jobResourceLabels = {"name","description","path"}; 
	    
	    Map<String,String> resources = getDetailResources("Job_Detail.resource.",data,regex,jobResourceTop,null,jobResourceLabels);
	    details.putAll(resources);
	    logger.debug("Job Resources:"+details);
		logger.debug(details);
		return details;
	}

	/**
     * Get specific information on a resource. The attributes are keyed with the
     * prefix "Resource_Detail.".  Returns null if the detail page cannot be parsed.
	 */
	public Map<String,String>getResourceDetail(String resourceName) throws PrivateAPIException {
	     Map<String,String> resource = findResource(resourceName);
	     
	     if (resource == null) {
	    	 throw new PrivateAPIException(RESOURCE_NO_SUCH_RESOURCE,"Unable to get resource details.  No such resource: "+resourceName);	    	 
	     }
        
	     String valueIndexResource  = resource.get("valueIndexResource");
         if(valueIndexResource == null)
             throw new PrivateAPIException(RESOURCE_NO_SUCH_RESOURCE, valueIndexResource);
	     
	     NameValuePair action = new NameValuePair("aceActionName","View");
	     NameValuePair selected = new NameValuePair("visibleRsSelectedIndex",valueIndexResource);
	     NameValuePair [] postParams = {action,selected};
	     
	     doPost(client,"/GridPortal/GridPortal/MyResourcesAction.do", postParams );
	     
	     String body= doGet(client,"/GridPortal/GridPortal/ViewResource.jsp" );

	// Get Scalar for Resource
	    String data = body.replaceAll("<!--.*?-->","");
	    
		String regex = ".*?<tr>.*?<td.*?><span class=\"LblLev3Txt\">(.*?)</span></td>.*?<td>(.*?)</td>.*?</tr>.*?";

		String resourceAttributeTop = "Resource Properties";
		String resourceAttributeBottom = "title='Done'";
		Map<String,String> details = getDetailAttributes("Resource_Detail.",data,regex,resourceAttributeTop,resourceAttributeBottom);
		
		logger.debug("Resource Attributes:"+details);
	    
		logger.debug(details);
	    
	    return details;
	}
	
	/**
     * Get specific information on a run. The run attributes are keyed with the prefix
     * "Run_Resource.", the run resources with "Run_Resource.resource.name_N" and
     * "Run_Resource.resource.description_N", and their count with
     * "Run_Resource.number_of_resources".
	 */
	public Map<String,String>getRunDetail(String runNumber) throws PrivateAPIException{
	     Map<String,String> p = findRun(runNumber);
	     
	     if (p == null) {
	    	 throw new PrivateAPIException(RUN_NO_SUCH_RUN,"Unable to get run details.  No such run: "+runNumber);	    	 
	     }
	    	
	     String valueIndexRun  = p.get("valueIndexRun");
	     
	     if (valueIndexRun == null) {
	    	 throw new PrivateAPIException(RUN_NO_SUCH_RUN,valueIndexRun);	    	 
	     }
	     
	     NameValuePair action = new NameValuePair("aceActionName","View");
	     NameValuePair selected = new NameValuePair("theseRsSelectedIndex",valueIndexRun);
	     NameValuePair [] postParams = {action,selected};
	     
	     doPost(client,"/GridPortal/GridPortal/MyRunsAction.do", postParams );
	     
	     String body= doGet(client,"/GridPortal/GridPortal/ViewRun.jsp" );

	// Get Scalar for run...
	     HashMap<String,String>details = new HashMap<String,String>();
	     String data = body;
	    
		String regex = ".*?<tr>.*?<td><span class=\"LblLev3Txt\">(.*?)</td>.*?<td>(.*?)</td>.*?</tr>.*?";

		String runAttributeTop = "GridPortal_ViewRunForm";
		String runAttributeBottom = "r_theProgram_nonTemplatedResourcesCollectionTable";
		Map<String,String> attributes = getDetailAttributes("Run_Resource.",data,regex,runAttributeTop,runAttributeBottom);
		
		if(attributes == null || attributes.size() == 0 ) {
	        throw new PrivateAPIException(RUN_DETAIL_DATA_ERROR,"Unable to find details for run: "+runNumber);       
		}

		details.putAll(attributes);
		
		logger.debug("Run Attributes:"+details);

	// Get Resources...
	    regex = ".*?<tr>.*?<td>(.*?)</td>.*?<td>(.*?)</td>.*?</tr>.*?";
	    String runResourceTop = "ViewRun.jsp_files/sort_up_nonsel.gif";
		String [] runResourceLabels = {"name","description"}; 
	    
	    Map<String,String> resources = getDetailResources("Run_Resource.",data,regex,runResourceTop,null,runResourceLabels);
	    details.putAll(resources);

		logger.debug("Run Resources:"+details);
		
		logger.debug(details);
		return details;	
	}

    /**
     * Returns the body of the collection-property POST, not the tab page, and callers parse that
     * body. The tab has to be switched by the GET first.
     */
    protected String loadResourcesJobsRuns(HttpClient client,String tab, String visible) throws PrivateAPIException {
	// Switch to the tab first, then set the length of its collection
      StringBuffer baseUrl = new StringBuffer("/GridPortal/GridPortal/MyZenmeVexAction.do?aceActionName=AceSpecificChangeTab&_aceActiveTab=");
      baseUrl.append(tab);
      baseUrl.append("&cache=");
      // The current time gives each request a distinct query string.
      baseUrl.append(Long.toString(System.currentTimeMillis()));
      String body = doGet(client, baseUrl.toString());

      String url =  "/GridPortal/GridPortal/"+tab+"Action.do?";
      url += "_aceCollName="+visible+"&_aceCollProp=Length&_aceCollValue=-5&cache="+Long.toString(System.currentTimeMillis());

      NameValuePair  action =  new NameValuePair("aceActionName","AceChangeCollectionProperties");	
      NameValuePair pageNo = new  NameValuePair("pageNo","1");
      NameValuePair [] postParams1= {action,pageNo};
      
	   body = doPost(client, url ,postParams1);

	return body;
}

	private Map createResource(HttpClient client, String file, String myName) throws PrivateAPIException {
	    NameValuePair action =  new NameValuePair("aceActionName","Create");	    
	    NameValuePair [] postParams1= {action};
		doPost(client, "/GridPortal/GridPortal/MyResourcesAction.do" ,postParams1);

		doPostFile(client, "UpLoad", "/GridPortal/GridPortal/LoadResourceAction.do", file, myName,"API Upload","0","No notes provided");
		return findResource(myName);
	}
	
	private Map createResource(HttpClient client, String file, String resourceName,String description,String type,String notes) throws PrivateAPIException {
		NameValuePair action =  new NameValuePair("aceActionName","Create");
	    NameValuePair [] postParams1= {action};
		
		
		doPost(client, "/GridPortal/GridPortal/MyResourcesAction.do" ,postParams1);

		doPostFile(client, "UpLoad", "/GridPortal/GridPortal/LoadResourceAction.do", file, resourceName,description,type,notes);
		return findResource(resourceName);
	}

	public Map editResource(String file, String resourceName,
			String description, ResourceTypes type, String notes) throws PrivateAPIException {
		Map<String,String> p = findResource(resourceName);
		
		if (p == null) {
			throw new PrivateAPIException(RESOURCE_NO_SUCH_RESOURCE,"Unable to edit resource.  No such resource: "+resourceName);
		}
		String index=p.get(RESOURCES_FIELDS[0]);
		
		NameValuePair [] postParams = 
		{ new NameValuePair("aceActionName","Edit"),
		  new NameValuePair(RESOURCES_INDEX,index)		
		};

		String body = doPost(client, "/GridPortal/GridPortal/MyResourcesAction.do" , postParams);
		// The edit page is loaded before the multipart post. The popup confirmation and the
		// transfer_control pages follow, as for jobs.
		body = doGet(client, "/GridPortal/GridPortal/EditResource.jsp");
	
		doPostFile(client, "OK", "/GridPortal/GridPortal/EditResourceAction.do", 
				file, resourceName,description,type.getResourceType(),notes);
		
		NameValuePair [] postParamsOK ={ new NameValuePair("aceActionName","OK")};
		
		doPost(client,  "/GridPortal/GridPortal/ConfirmedPopupAction.do",postParamsOK);
		
		doGet(client, "/GridPortal/GridPortal/transfer_control.html");
		doGet(client, "/GridPortal/GridPortal/transfer_control.jsp");
		
		return findResource(resourceName);		
		}

	protected void landingPage(HttpClient client) throws PrivateAPIException {
		       
	String url = "/GridPortal/GridPortal/StartAction.do?aceActionName=AceSpecificInitializeOnly";
	
	doGet( client, url);

	}
	
	protected void logout( HttpClient client ) throws PrivateAPIException {
	      
	    NameValuePair actionLogout = new NameValuePair("aceActionName", "Logout");    
	    NameValuePair [] postParams0 ={actionLogout};
	    
	    String url= "/GridPortal/GridPortal/MyZenmeVexHdrAction.do" ;
		doPost(client,url,postParams0);
	}
	
	private Map findJob(String jobName) throws PrivateAPIException {
		// Each lookup reloads the whole list from the portal, costing two requests or more.
		return findIt(getJobs(),jobName, "jobName");
	}
	
	private Map findResource(String resourceName) throws PrivateAPIException {
		return findIt(getResources(),resourceName, "resourceName");
	}
	
	private Map findRun(String runNumber) throws PrivateAPIException {
		return findIt(getRuns(),runNumber, "runNumber");
	}
	
	private Map findIt (List<Map<String,String>> list, String value, String key){
		for (int i=0;  i< list.size(); i++) {
			Map<String,String>p = list.get(i);
			String thisName=p.get(key);	
			// The first match wins, and a null value never matches. A row lacking the key throws
			// NullPointerException.
			if (thisName.equals(value)) {
				return p;
			}
		}
		return null;
	}

	public Map runJob(String jobName) throws PrivateAPIException {
		
		logger.info("Look for "+jobName);
		Map<String,String> p = findJob(jobName);
		logger.info(p);
		if (p == null) {
			throw new PrivateAPIException(JOB_NO_SUCH_JOB,"No jobs on list at all");
		}
		
		String jobNumber = p.get(JOBS_FIELDS[0]);
		
		if (jobNumber == null) {
			throw new PrivateAPIException(JOB_NO_SUCH_JOB,"Unable to run job.  No such job:  "+jobName);			
		}

  	NameValuePair runProgram = new NameValuePair("aceActionName","RunProgram");

  	NameValuePair jobIndex = new NameValuePair("visibleJsSelectedIndex",jobNumber);
  	NameValuePair [] postParamsRun = {runProgram,jobIndex};
		
		String body = doPost(this.client, "/GridPortal/GridPortal/MyJobsAction.do", postParamsRun);
		body = doGet(client, "/GridPortal/GridPortal/RunProgram.jsp");
// Read the run name, job and results file off the confirmation page.
		String regex = ".*Run.*'(.*)'.*for.*'(.*)'.*ZenmeVex as '(.*?)'.*";
		Pattern pattern = Pattern.compile(regex,Pattern.DOTALL);
		logger.info( pattern.pattern());
		Matcher m= pattern.matcher(body);
		
		boolean exists = m.find();
		logger.info("did it exist?"+exists + " count "+m.groupCount());

		if (exists) { // Really only interested if it exists.. Not checking other vals yet.
			// p is the job map from findJob; the run keys are added to it and it is returned.
			p.put("runName",m.group(1));
			p.put("runningThis", m.group(2));
			p.put("resultsFile", m.group(3));
			
			// The run number is the second underscore-separated part of the run name, e.g.
			// "job_42" gives "42". A name without an underscore throws
			// ArrayIndexOutOfBoundsException.
			String [] number = m.group(1).split("_");
			p.put("runNumber",number[1]);
			
			NameValuePair close = new NameValuePair("aceActionName","Close");
			NameValuePair [] postParamsClose = {close};
			// The run dialog is closed before the status is queried.
			body = doPost(client, "/GridPortal/GridPortal/RunProgramAction.do", postParamsClose);
			
			Map pRun = getRunStatus(p.get("runNumber"));
			p.putAll(pRun);
			return p;			
		} else {
			throw new PrivateAPIException(RUN_GENERIC_ERROR,"could not find name after submission");
		}
	}

	public Map getRunStatus(String runNumber) throws PrivateAPIException {
		if(runNumber==null) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,"Unable to get run status for null run number");
		}
		// The runs tab is loaded and UpdateStatus posted before the lookup; findRun then reloads
		// the list itself.
		loadResourcesJobsRuns(client,RUNS_TAB,this.RUNS_PAGE);
		   NameValuePair updateStatus = new NameValuePair("aceActionName","UpdateStatus");
		   NameValuePair [] postParamsRun = {updateStatus};
		   
			doPost(this.client, "/GridPortal/GridPortal/MyRunsAction.do", postParamsRun);
			logger.info("Look for "+runNumber);

			Map<String,String> p = findRun(runNumber);
			
			if (p == null) {
				throw new PrivateAPIException(RUN_NO_SUCH_RUN,"Unable to get run status.  No such run: "+runNumber);
			}
			
			// The job's fields are merged into the run map. The two field sets share only jobName,
			// which holds the same value in both.
			Map<String, String> pJob = findJob(p.get("jobName")); 
			
			if (pJob == null) {
				throw new PrivateAPIException(JOB_NO_SUCH_JOB,p+ " jobName no longer exists");
			}
			
			p.putAll(pJob);
		
		return p;
	}
	

	public InputStream downLoadRunResults(String runNumber) throws PrivateAPIException {
		if (runNumber ==null) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,"null");
		}
		
		Map<String, String> p = getRunStatus(runNumber);
		logger.debug(" Look for "+runNumber+ " in "+p);
		
		if (p.size() == 0 ) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,runNumber+ " Doesn't exist");
			
		}
		String status = p.get("status");
		// Results are fetched only for a status of exactly Succeeded, Failed or Cancelled.
		if( !status.equals("Succeeded") && !status.equals("Failed" ) && !status.equals("Cancelled")) {
			throw new PrivateAPIException(RUN_NOT_READY,"Unable to download results for run "+runNumber+". Status: "+status);
		}
		
		String valueIndexRun = p.get("valueIndexRun");
		
		if (p.size() == 0 ) {
			throw new PrivateAPIException(RUN_NO_SUCH_RUN,"Unable to download results for run "+runNumber+". No index found.");			
		}
		
		logger.debug("Job Number: "+valueIndexRun);

		loadResourcesJobsRuns(client,RUNS_TAB,this.RUNS_PAGE);
	
		NameValuePair actionDownloadOut = new NameValuePair("aceActionName","DownloadOut");
		NameValuePair index = new NameValuePair(RUNS_INDEX,valueIndexRun);
		NameValuePair [] postParams0 = {actionDownloadOut,index};
		String body = doPost(this.client,"/GridPortal/GridPortal/MyRunsAction.do",postParams0);
	    String url="/GridPortal/GridPortal/NewUnloadResult.jsp";
		body = doGet(	this.client, url);
			
		NameValuePair actionDownload = new NameValuePair("aceActionName","DownLoad");
		NameValuePair [] postParams1 = {actionDownload};
	    url="/GridPortal/GridPortal/NewUnloadResultAction.do";
		PostMethod postMethod = doPostMethod(	this.client, url,postParams1);

		try {
			// This is the still-open response of the download POST, so the caller must read and
			// close the stream.
			return postMethod.getResponseBodyAsStream();		
		} catch (Exception e) {
			throw new PrivateAPIException(RUN_GENERIC_ERROR,"Unable to download results for run "+runNumber+". Name missing after submission.");
		}
	}

	/*
	 * Checks the HTTP status of a response.  Redirects are followed with a GET,
	 * failing if they lead to the Error.jsp page; any other status than 200 fails.
	 */
	public void processStatus(HttpClient client, HttpMethod method)
			throws PrivateAPIException {
		int statuscode = method.getStatusCode();
		
		logger.info("Status:"+statuscode);

		// Process Redirect by following and issuing a get
		if ((statuscode == HttpStatus.SC_MOVED_TEMPORARILY)
				|| (statuscode == HttpStatus.SC_MOVED_PERMANENTLY)
				|| (statuscode == HttpStatus.SC_SEE_OTHER)
				|| (statuscode == HttpStatus.SC_TEMPORARY_REDIRECT)) {

			Header header = method.getResponseHeader("location");
			if (header == null) {
				throw new PrivateAPIException(
						GENERAL_UNEXPECTED_ERROR, "HttpException");
			}
			String newuri = header.getValue();
			// A Location header without a value redirects to "/".
			if ((newuri == null) || (newuri.equals(""))) {
				newuri = "/";
			}
			logger.info("Redirect target: " + newuri);
			
			try {
			    GetMethod redirect = new GetMethod(newuri);
				logger.debug("REDIRECT:"+redirect);
			    client.executeMethod(redirect);
	
				logger.info("Redirect:" + redirect.getStatusLine().toString());
				
				String body= redirect.getResponseBodyAsString();
    			redirect.releaseConnection();
    			
				// A target containing Error.jsp fails the call. Like any failure inside this try,
				// it is reported with the message "IoException".
				if (newuri.indexOf("Error.jsp")!=-1) {
					logger.info(body);
					throw new PrivateAPIException(
							GENERAL_UNEXPECTED_ERROR,
							"Error.jsp page returned");
				}
			} catch (Exception e) {
				throw new PrivateAPIException(
						GENERAL_UNEXPECTED_ERROR, "IoException");
			}

		} else {
			// Any status other than 200, such as 404 or 500, fails the call.
			if( statuscode != HttpStatus.SC_OK) {
				logger.info("httpexception");

				throw new PrivateAPIException(
						GENERAL_UNEXPECTED_ERROR, "Looking for HTTP Status 200");
			}
		}
	}


	private void doPostFile(HttpClient client,String action, String url, String file,  String myName,String description,String type,String notes) throws PrivateAPIException {
		try {
			File f = file == null ? null : new File(file);
		    PostMethod filePost = new PostMethod(url);

		    Part[] parts = {
		        new StringPart("aceActionName",action),
		        new StringPart("res.theName", myName),
		        new StringPart("res.description",description),
		        new StringPart("res_resTypeSelectedOne",type),
		        new StringPart("res.notes",notes),
		        new FilePart("_aceFilefile", f)
		    };
		    // With a null file the FilePart is dropped, so only the text fields are posted.
		    if (f == null) parts = Arrays.copyOf(parts, parts.length - 1);
		   
		   logger.info(filePost.getParams());
		   filePost.setRequestEntity(
		        new MultipartRequestEntity(parts,filePost.getParams())
		        );
			client.executeMethod(filePost);
			Diagnostic.dumpHeaders(filePost);
			Diagnostic.dumpBody(filePost);
		} catch (FileNotFoundException e) {
			throw new PrivateAPIException(RESOURCE_UPLOAD_FAILURE,"File '"+file+"' was not found.", e);
		} catch (Exception e) {
			throw new PrivateAPIException(RESOURCE_UPLOAD_FAILURE, e.getMessage(), e);
		}
	}
	


    public List findResourcesJobsRuns(String data, String[] fields, String regex)
    {
        logger.debug("Find xx in:" + data);
        ArrayList resources = new ArrayList();
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        logger.debug(pattern.pattern());
        Matcher m = pattern.matcher(data);
        boolean exists;
        do
        {
            exists = m.find();
            logger.debug("did it exist?" + exists);
            if(exists)
            {
                HashMap resource = new HashMap();
                // Group i is stored under fields[i-1]. So fields must list the columns in page
                // order and hold at least as many names as the pattern has groups.
                for(int i = 1; i <= m.groupCount(); i++)
                {
                    logger.debug(m.start(i) + "================" + m.end(i));
                    logger.debug(m.group(i));
                    String value = m.group(i);
                    value = value.replaceAll("&nbsp;", "");
                    value = value.trim();
                    resource.put(fields[i - 1], value);
                }

                logger.debug(resource);
                resources.add(resource);
            }
        } while(exists);
        return resources;
    }

    /**
     * Handle a get request. While this method is protected, it may be used
     * by subclasses to issue non-standard or ad-hoc gets.
     */
    protected String doGet(HttpClient client, String url)
            throws PrivateAPIException
    {
        logger.info("START GET: " + url);
        try
        {
        	GetMethod authget = new GetMethod(url);
    		// For GET, HttpClient follows redirects itself, so processStatus normally sees the
    		// final status.
    		authget.setFollowRedirects(true);
            client.executeMethod(authget);
            processStatus(client, authget);
            Diagnostic.dumpHeaders(authget);
            Diagnostic.dumpCookies(client, loginHost, loginPort);
            Diagnostic.dumpBody(authget);
            String body=authget.getResponseBodyAsString();
            authget.releaseConnection();
            logger.info("END GET: " + url);
            logger.debug(body);
            return body;
        }
        catch(Exception e)
        {
            // Every failure, including a PrivateAPIException from processStatus, is rewrapped as
            // GENERAL_UNEXPECTED_ERROR with the same message.
            throw new PrivateAPIException(GENERAL_UNEXPECTED_ERROR, e.getMessage(), e);
        }
    }

    protected String doPost(HttpClient client, String url, NameValuePair postParams[])
            throws PrivateAPIException
    {
    	PostMethod authPost = null;
    	try{
			authPost = doPostMethod(client, url, postParams);
			String body = authPost.getResponseBodyAsString();
	        // The body has to be read before the connection is released.
	        authPost.releaseConnection();
	        return body;

    	}catch(PrivateAPIException pe){
    		// Rethrown unchanged so that codes such as UNKNOWN_HOST_ERROR from doPostMethod
    		// survive.
    		throw pe;
    	}catch(Exception e){
    		e.printStackTrace();
            throw new PrivateAPIException(GENERAL_UNEXPECTED_ERROR, e.getMessage(), e);
    	}
    	
    }
    protected PostMethod doPostMethod(HttpClient client, String url, NameValuePair postParams[])
            throws PrivateAPIException
    {
        try
        {
			PostMethod authPost = new PostMethod(url);
			authPost.addRequestHeader("Accept", "*/*");
	        logger.info("POST:" + url);
	        if(postParams != null)
	        {
	        	for(int index = 0; index < postParams.length; index++){
	        		// Only the names are logged, the values may hold credentials
	        		logger.info(postParams[index].getName());	        		
	        	}
	            authPost.setRequestBody(postParams);
	        }
	        client.executeMethod(authPost);
	        processStatus(client, authPost);
	        Diagnostic.dumpHeaders(authPost);
	        Diagnostic.dumpBody(authPost);
	        logger.info("END POST: " + url);
	        // The method is returned unreleased; the caller reads the body and releases the
	        // connection.
	        return authPost;
        }catch(UnknownHostException hostException){
			throw new PrivateAPIException(UNKNOWN_HOST_ERROR,hostException.getMessage(), hostException);
		
        } catch (Exception e) {
			throw new PrivateAPIException(GENERAL_UNEXPECTED_ERROR,e.getMessage(), e);
		}
    }

}
