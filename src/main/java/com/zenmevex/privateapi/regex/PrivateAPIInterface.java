package com.zenmevex.privateapi.regex;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Contract for a portal client: log in, then list, create, edit, run and delete resources, jobs
 * and runs. Failures are thrown as PrivateAPIException carrying one of the codes below. The delete
 * methods are the exception: they return SUCCESS, ERROR or NOTFOUND instead.
 */
public interface PrivateAPIInterface {
	
	// Generic status codes returned by the methods
	public final static int SUCCESS = 1;
	/**
	 * These are compile-time constants, so Java copies their values into every compiled caller.
	 * Changing a value means recompiling every class that uses it, or old and new numbers will be
	 * mixed. ERROR is 0 and NOTFOUND is -1, so delete results must be compared with the constants,
	 * not tested for being positive.
	 */
	public final static int ERROR = 0;
	public final static int NOTFOUND = -1;
	/**
	 * At -1000 this value cannot collide with the delete results (1, 0, -1) or with the positive
	 * error codes below.
	 */
	public final static int GLOBALJOBERROR = -1000;
	
	// login codes
	public final static int LOGIN_GENERIC_ERROR = 100; // unknown error trying to login
	/**
	 * Login codes use 100 to 108 and the general codes start at 110. A new login code therefore
	 * has to stay below 110.
	 */
	public final static int LOGIN_WRONG_USER_NAME = 101; // user name and password mismatch
	public final static int LOGIN_NOTLOGGED_IN = 102; // make sure you logged in
	public final static int LOGIN_ALREADY_LOGGED_IN = 103; // you have already logged in. no need to login again
	public final static int LOGIN_TERMS_AND_CONDITIONS_NOT_AGREED_TO = 104; // did not agree to terms and conditions
	public final static int LOGIN_NOT_EXPECTED_PAGE_AFTER_LOGIN = 105; // unrecognized response after login
	public final static int LOGIN_UNABLE_TO_GET_COOKIE = 106; // unable to save cookie to disk
	public final static int LOGIN_UNABLE_TO_SET_COOKIE = 107; // unable to restore cookie from disk
	public final static int LOGIN_UNABLE_TO_REESTABLISH_SESSION = 108; // unable to restore session
	
	// These are general
	public final static int GENERAL_NOT_SUPPORTED_ERROR = 110;
	public final static int GENERAL_UNEXPECTED_ERROR = 111; // not expected data on the response
	/**
	 * PrivateXmlImpl throws this code when a list page comes back with no body. The tab name is
	 * used as the message.
	 */
	public final static int GENERAL_NOCONTENT_ERROR = 112; // content from a page is missing

	// unable to resolve host
	public final static int UNKNOWN_HOST_ERROR = 120;

	// Job error codes
	public final static int JOB_GENERIC_ERROR = 200;
	/**
	 * Each group has the same layout: x00 is the generic error and x01 means the named object does
	 * not exist. 202 is not assigned.
	 */
	public final static int JOB_NO_SUCH_JOB = 201;  // Job does not exist
	public final static int JOB_NO_SUCH_RESOURCE = 203;  // a resource (input or output) associated with the job does not exist
	public final static int JOB_ALREADY_EXISTS = 204;
	/**
	 * Relates to the bidirectional flag taken by createJob and editJob.
	 */
	public final static int JOB_BIDIR_NOTENABLED = 205;
	public final static int JOB_DETAIL_DATA_ERROR = 206;
	
	// Resource error codes
	public final static int RESOURCE_GENERIC_ERROR = 300;
	public final static int RESOURCE_NO_SUCH_RESOURCE = 301; // resource does not exist
	public final static int RESOURCE_UPLOAD_FAILURE = 302; // failed to upload a resource
	public final static int RESOURCE_ALREADY_EXISTS = 303; // there is already a resource with the name
	public final static int RESOURCES_DETAIL_DATA_ERROR = 304;

	// Run error codes
	public final static int RUN_GENERIC_ERROR = 400;
	public final static int RUN_NO_SUCH_RUN = 401;
	public final static int RUN_NOT_READY = 402;
	/**
	 * Relates to cancelRun, which also reports whether the cancel request was accepted.
	 */
	public final static int RUN_CANNOT_CANCEL = 403;
	public final static int RUN_DETAIL_DATA_ERROR = 404;
		
	/** 
	 * Constants representing resource types
	 */
	public enum ResourceTypes {
		/**
		 * Each constant carries its server value as a string. Today DATA is "0" and
		 * X509_CERTIFICATE is "5", which happen to equal ordinal(). Inserting a constant would
		 * shift ordinal() but not these strings, so requests should use getResourceType() and
		 * never ordinal() or name().
		 */
		DATA("0"),
		APPLICATION("1"),
		LIBRARY("2"),
		TERMS_OF_USE_AGREEMENT("3"),
		DIGITAL_ENTITLEMENT_TOKEN("4"),
		X509_CERTIFICATE("5");
		
		// This value holds the ACE internal state number for the resource Types
		// Required to create/edit resources
		private String resourceType;
		
		private ResourceTypes(String n) {
			resourceType = n;
		}
		
		/**
		 * Package-private, so only classes in this package can read the server value.
		 */
		String getResourceType() {
			return resourceType;
		}
	}

	/**
	 * Provides the information about the server.
	 * @return a Properties object containing information about the server.
	 * The properties are "APIVersion" -> the current api version
	 *                    "aceServer"   -> the ace server version.
	 * @throws PrivateAPIException
	 */
	public Properties getServerAPIInfo() throws PrivateAPIException;

	/**
	 * Gets client API information like version.
	 * @return  a Properties object containing client info.
	 */
	public Properties getClientAPIInfo();
	
	/**
	 * Logs into Grid Engine.
	 * @param userName is the user name to login.
	 * @param password is the password to login.
	 * @return the properties created from the response.
	 * @throws PrivateAPIException
	 */
	public Map<String, String> login(String userName, String password) throws PrivateAPIException;

	/**
	 * Logout from Grid Engine
	 * @throws PrivateAPIException
	 */
	public void logout() throws PrivateAPIException;
	
		
	/**
	 * Gets the list of resources with only basic information
	 * @return the list of resources. The resource field names (keys) are:
	 * resourceName, description, size, type.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getResources() throws PrivateAPIException;
	
	/**
	 * Gets the list of resources with basic information.
	 * @param refresh tells whether to get live or cached data
	 * @return the list of resources. The resource field names (keys) are:
	 * resourceName, description, size, type.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getResources(boolean refresh) throws PrivateAPIException;

	/**
	 * Gets the resource detailed information.
	 * @param resourceName is the name of the resource.
	 * @return a map containing the name->value pairs of the resource.
	 * The resource field names (keys) are:
	 * resourceName, description, size (in MB), type, sourceFile, owner.
	 * @throws PrivateAPIException
	 */
	public Map<String,String> getResourceDetail(String resourceName) 
	throws PrivateAPIException;
	
	/**
	 * Gets the list of jobs with basic information.
	 * @return the list of jobs. The job field keys (names) are:
	 * jobName, type, description, owner.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getJobs() throws PrivateAPIException;

	/**
	 * Gets the list of jobs with basic information
	 * @param refresh tells whether to get live or cached data
	 * @return the list of jobs. The job field keys (names) are:
	 * jobName, type, description, owner.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getJobs(boolean refresh) throws PrivateAPIException;
	
	/**
	 * Gets the job detailed information.
	 * @param jobName is the name of the job.
	 * @return a map containing the name->value pairs of the job.
	 * The job field keys (names) are:
	 * jobName, type, inputResources, outputResources, program, arguments,
	 * workingDir, description, owner, bidirectional.
	 * @throws PrivateAPIException
	 */
	public Map<String,String> getJobDetail(String jobName)
	throws PrivateAPIException;
	
	/**
	 * Gets the runs information.
	 * @return a List of Maps. Each map entry represents a run. The keys in the map are
	 * runNumber, jobName, status, cpuUsed, cpuBilled, started, finished, outputSize.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getRuns() throws PrivateAPIException;

	/**
	 * Gets the runs information.
	 * @param refresh tells whether to get live or cached date.
	 * @return a List of Maps. Each map entry represents a run. The keys in the map are
	 * runNumber, jobName, status, cpuUsed, cpuBilled, started, finished, outputSize.
	 * @throws PrivateAPIException
	 */
	public List<Map<String,String>> getRuns(boolean refresh) throws PrivateAPIException;

	/**
	 * Gets the run detailed information.
	 * @param runNumber is the run number.
	 * @return a map containing the name->value pairs of the run detail info.
	 * @throws PrivateAPIException
	 */
	public Map <String, String> getRunDetail (String runNumber)
	throws PrivateAPIException;
		
	/**
	 * Create a new resource.
	 * @param comment is an optional comment from user
	 * @param resourceName is the name of the resource to create.
	 * @param description is the description of the new resource.
	 * @param sourceFile is the file to upload.
	 * @param resourceType is the type of the resource to create. Defined in
	 * PrivateAPI interface.
	 * @return a map of the newly created resource info.
	 * @throws PrivateAPIException
	 */
	public Map<String,String> createResource(String resourceName,
						 String description,
						 String sourceFile,
						 ResourceTypes resourceType,
						 String comment) 
	throws PrivateAPIException;
	
	/**
	 * Edit an existing resource.
	 * @param comment is an optional comment from the user.
	 * @param resourceName is the name of the resource to edit.
	 * @param description is the description of the resource to edit.
	 * @param sourceFile is the file to upload. This can be null if not 
	 * uploading any file.
	 * @param resourceType is the resource type of the resource to edit.
	 * @return a map containing the newly edited resource info.
	 * @throws PrivateAPIException
	 */
	public Map<String,String>editResource(String resourceName,
						  String description,
						  String sourceFile,
						  ResourceTypes resourceType,
						  String comment)
	throws PrivateAPIException;
	
	/**
	 * Create a new job.
	 * @param jobName is the name of the job to create.
	 * @param inputResources is a list of input resources. Can be null if inputResources 
	 * is empty.
	 * @param outputResources is a list of output resources. Can be null if inputResources 
	 * is empty.
	 * @param program is the program to execute with the job.
	 * @param arguments are the program arguments used when executing.
	 * @param workingDirectory is the working directory to use when running the job.
	 * @param description is the description of the job.
	 * @param bidirectional is a boolean to indicate whether to enable bidirectional
	 * execution.
	 * @return a map containing the newly created job info.
	 * @throws PrivateAPIException
	 */
	public Map<String,String> createJob(String jobName,
									  List<String> inputResources,
									  List<String> outputResources,
									  String program,
									  String arguments,
									  String workingDirectory,
									  String description,
									  boolean bidirectional)
	throws PrivateAPIException;
	
	/**
	 * Edits an existing job.
	 * @param jobName is the name of the job to edit.
	 * @param inputResources is a list of input resources. Can be null if inputResources 
	 * is empty.
	 * @param outputResources is a list of output resources. Can be null if inputResources 
	 * is empty.
	 * @param program is the program to execute with the job.
	 * @param arguments are the program arguments used when executing.
	 * @param workingDirectory is the working directory to use when running the job.
	 * @param description is the description of the job.
	 * @param bidirectional is a boolean to indicate whether to enable bidirectional
	 * execution.
	 * @return a map containing the newly edited job info.
	 * @throws PrivateAPIException
	 */
	public Map<String,String> editJob( String jobName,
										List<String> inputResources,
										List<String> outputResources,
										String program,
										String arguments,
										String workingDirectory,
										String description,
										boolean bidirectional)
	throws PrivateAPIException;

	/**
	 * Downloads the results of the job run.
	 * @param runNumber is the run number of the job.
	 * @return is the results of the run as input stream. The results can be large, 
	 * indefinitely. The caller has to manage the contents of it. 
	 * @throws PrivateAPIException 
	 */
	public InputStream downLoadRunResults(String runNumber)
	throws PrivateAPIException;

   /**
    * Runs the job.
    * @param jobName is the job name to be run.
    * @return returns the run number returned from Grid Engine.
    * @throws PrivateAPIException.
    */
	public Map<String,String> runJob(String jobName)
	throws PrivateAPIException;
	
	/**
	 * Gets the status of the job.
	 * @param runNumber is the run number of the job to get status for.
	 * @return a map containing the status of the job.
	 * Map has three entries with the following keys -
	 * status - is the status of the job
	 * cpuUsed - is the cpu used for the job so far
	 * outputSize - is the amount of output to date
	 * @throws PrivateAPIException
	 */
	public Map<String,String> getRunStatus(String runNumber) throws PrivateAPIException;

	/**
	 * Cancels a run.
	 * @param runNumber is the run number to be canceled.
	 * @return a map containing the status of the job.
	 * The map contains two entries. 
	 * success-failure key has value true if the request was
	 * submitted to be canceled.
	 * status key has status of the run after the cancelation.
	 * @throws PrivateAPIException.
	 */
	public Map<String, String> cancelRun(String runNumber) throws PrivateAPIException;

	/**
	 * Deletes a resource.
	 * @param resourceName to be deleted.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR/NOTFOUND
	 * @throws PrivateAPIException
	 */				
	public int deleteResource(String resourceName) throws PrivateAPIException;
	
	/**
	 * Deletes a job.
	 * @param jobName is the name of the job to delete.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR/NOTFOUND
	 * @throws PrivateAPIException
	 */
	public int deleteJob(String jobName) throws PrivateAPIException;
	
	/**
	 * Deletes run. Make sure the run is not running.
	 * @param runNumber is the run number.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR/NOTFOUND
	 * @throws PrivateAPIException
	 */
	public int deleteRun (String runNumber) throws PrivateAPIException;
		
	/**
	 * Delete all the resources.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR/NOTFOUND
	 * @throws PrivateAPIException
	 */
	public int deleteAllResources() throws PrivateAPIException;

	/**
	 * Delete all the jobs with associated runs.
	 * This delete does not support option to control recusrive delete.
	 * It deletes the jobs dtarting with the first one each iteration.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR/NOTFOUND
	 * @throws PrivateAPIException
	 */
	public int deleteAllJobs() throws PrivateAPIException;
	
	/**
	 * Delete all the runs. The runs are attempted to delete one by one.
	 * @return returns one of the integers in PrivateAPI interface.
	 * SUCCESS/ERROR
	 * @throws PrivateAPIException
	 */
	public int deleteAllRuns() throws PrivateAPIException;
	
	/**
	 * Creates a JobTemplate using the values in the list.
	 * 
	 * @param values				The value list for the JobTemplate.
	 * @return						The template.
	 * @throws PrivateAPIException 	
	 */

	public Map<String, String> createJobTemplate(Map<String, String> values)
	throws PrivateAPIException;
	
	/**
	 * Use the session id to re-establish the session 
	 * @param ba
	 * @throws PrivateAPIException
	 */
	public void setSession(byte[] ba) throws PrivateAPIException;
		
	/**
	 * Get the session id
	 * @return byte sa
	 * @throws PrivateAPIException
	 */
	public byte[] getSession() throws PrivateAPIException;
	
}
