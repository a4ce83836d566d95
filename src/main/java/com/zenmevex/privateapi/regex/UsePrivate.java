/*
 * Command-line client that parses options with Commons CLI, logs in to a remote server through
 * PrivateAPI, and then uploads and runs a single zip, replays a work-list file of pipe-separated
 * directives, or prints API versions. Parsing happens in the inner ProcessCommandLine constructor,
 * which copies the URL, user name and password into static fields. createSession reads those
 * fields, and checkUser overwrites them when a directive names another user. Work-list lines are
 * dispatched by their leading keyword in processWorkFile. Job runs are polled every two seconds
 * until a final status, and their results zip is then streamed to disk.
 */
package com.zenmevex.privateapi.regex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class UsePrivate{
	
/**
 * Shared login credentials: set from the command line, replaced by checkUser when a work-list
 * directive names another user, and read by createSession.
 */
static String passWord="";
static String userName="";
static String proxy="";
static int proxyPort=0;
/**
 * Server URL from -url; stays null when that option is absent.
 */
static URL targetUrl=null;
/**
 * Created once after option parsing; every instance method that talks to the server calls through
 * it, so it must be set before createSession runs.
 */
private PrivateAPI privateAPI=null;

public UsePrivate(String[] args){
	ProcessCommandLine processCommandLine=new ProcessCommandLine(args);
}

/**
 * Declares the options, parses args and performs the requested actions in a fixed order: login,
 * then runFile (which exits), then workList, then apiVersion (which exits).
 */
class ProcessCommandLine{
	Option help= new Option( "help", "print this message" );
	Option debugWire=new Option("debugWire","Print Wire Protocol(very verbose)");
	Option apiVersion=new Option("apiVersion","Print client/server Versions");
	Option url;
	/**
	 * These shadow the outer static fields of the same names, so each parsed value is written to
	 * both explicitly below.
	 */
	String passWord="";
	String userName="";
	Option workList;
	Option runFile;
	Option optPassWord;
	Option optUserName;
	
	ProcessCommandLine(String[] args){
		
		// OptionBuilder keeps its settings in static state until create consumes them, so each
		// withArgName/hasArg/withDescription group must end with its own create call before the
		// next group begins.
		OptionBuilder.withArgName( "server" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Remote url eg. http://zenmevex:[8080]/GridPortalGridPortal/" );
		url  = OptionBuilder.create( "url" );
		
		OptionBuilder.withArgName( "workList" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Perform work in workList ,createResource,runJob,delete..." );
		workList = OptionBuilder.create( "workList" );
		
			
		OptionBuilder.withArgName( "runFile" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Run this zip file" );
		runFile = OptionBuilder.create( "runFile" );
		
		OptionBuilder.withArgName( "passWord" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Password" );
		optPassWord = OptionBuilder.create( "passWord" );
		
		OptionBuilder.withArgName( "userName" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Grid Account User Name (SAMS ID)" );
		optUserName = OptionBuilder.create( "userName" );
			
				
		// create the command line parser
		HelpFormatter formatter = new HelpFormatter();
		Options options = new Options();
		options.addOption(help);
		options.addOption(debugWire);
		options.addOption(runFile);
		options.addOption(apiVersion);
		options.addOption(url);
		options.addOption(workList);
		options.addOption(optUserName);
		options.addOption(optPassWord);

		CommandLineParser parser = new GnuParser();
	   
		try
		{
	    		

	      // parse the command line arguments
	      CommandLine line = parser.parse( options,args);

	      // -help prints usage and exits before any connection is made.
	      if (line.hasOption("help")) 
	      {
		// print usage
		formatter.printHelp("UsePrivate",options);
		System.exit(0);
	      }
	
	      if(line.hasOption("url") )
	      {
				String strUrl=line.getOptionValue("url");
				// A malformed URL throws MalformedURLException, which the generic catch at the end
				// reports by message only.
				targetUrl=new URL(strUrl);
	      }

	      if(line.hasOption("passWord") )
	      {
				passWord=line.getOptionValue("passWord");
				UsePrivate.passWord=passWord;
	      }
	      
	      if(line.hasOption("userName") )
	      {
				userName=line.getOptionValue("userName");
				UsePrivate.userName=userName;
	      }
	      
	        //verify we have required arguments...
			if(targetUrl==null||passWord==null||userName==null){
				System.err.println("Missing args:");
				System.exit(-1);
				
			}
			
			
			// Created only after the argument check because it needs targetUrl; the wire-logging
			// properties are then set before the first request made by createSession.
			privateAPI	= new PrivateAPI(targetUrl,null,0);
			if(line.hasOption("debugWire")){
				debugWire();
			}

			// Login happens before any action; a server-reported login error makes createSession
			// exit the process.
			createSession();

	      // -runFile takes precedence: the process exits after the run, so workList and apiVersion
	      // are ignored when it is given.
	      if( line.hasOption( "runFile" ) )
	      {
	          String runFile=line.getOptionValue("runFile");
	          runJob(runFile);
	          System.exit(0);
	      }
			
	      if( line.hasOption( "workList" ) )
	      {
				String workFile=line.getOptionValue("workList");
				processWorkFile(workFile);
	      }
	      
	      if (line.hasOption("apiVersion")) 
	      {

			Properties serverAPIInfo=privateAPI.getServerAPIInfo();
			System.out.println(serverAPIInfo);
			String clientAPIInfo=privateAPI.getClientAPIInfo().getProperty("version");
			System.out.println("client version:" +clientAPIInfo);
	
			System.exit(0);
	      }

	
	   }
	   catch( ParseException exp )
	   {
	      // oops, something went wrong
	      System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
	   }
	   catch(Exception e){
		   // Any other failure ends parsing with only its message printed to stdout. This includes
		   // the exception thrown for an unsupported work-list action.
		   System.out.println(e.getMessage());
	   }
		
	}

}

/**
 * Logs in with the current static credentials. A returned map containing an "error" key marks a
 * refused login and exits with status 0. Exceptions from login are printed and not rethrown, so
 * callers carry on without a session.
 */
private  void createSession(){
	try {
		Map<String,String> p = privateAPI.login(userName,passWord);
		System.out.println(p);
		
		if (p.containsKey("error")){
			System.err.println("Error: " +p.get("error"));
		   System.exit(0);

		}
	   
	} catch (Exception e) {
		e.printStackTrace();
		System.err.println("Error logging in: " +e.getMessage());
	}
	
}

/**
 * Splits a directive on '|' and throws unless there are exactly `number` fields, after printing
 * each field. It returns the pipe fields first and a comma split second. Example:
 * "deleteJob|u|pw|job1" with number 4 gives [deleteJob, u, pw, job1]. "deleteJob|u|pw|" yields
 * only 3 fields, because split drops trailing empty strings, so it throws.
 */
private  List<String[]> getTokensAttributes(String directive,int number)throws Exception{
   ArrayList<String[]> list=new ArrayList<String[]>();
   String[] tokens=directive.split("\\|");
   for(String s:tokens){
		System.out.println(s);
  }
  list.add(tokens);
  
  // The limit is the position of the first comma; with no comma it is -1, which String.split
  // treats as unlimited.
  String[] attributes=directive.split(",",directive.indexOf(","));
  
   if (tokens.length !=number){
		System.err.println("Improper Format " +directive);
		throw new Exception("Imporper Format");
  }
	list.add(attributes);
	 return list;

}

/**
 * Switches sessions only when the user name changes; a different password for the same user is
 * ignored. The new credentials are stored before createSession so that the new login uses them.
 */
private  void checkUser(String newUser,String newPassWord)throws Exception{
	if (!newUser.equals(userName)){
           privateAPI.logout();
           userName=newUser;
           passWord=newPassWord;
           createSession();
   }

}
/**
 * Expects nine pipe fields: keyword, user, password, job name, comma-separated resource names,
 * then four fields for createJob. Matching the createJob call in runJob, field 5 is the execution
 * string, 7 the description, 6 the params and 8 the notes.
 */
private  void loadJob(String directive)throws Exception{
    List<String[]> list=getTokensAttributes(directive,9);
	String[] tokens=list.get(0);
	String[] attributes=list.get(1);
    checkUser(tokens[1],tokens[2]);
   try{
	   ArrayList resourceNames=new ArrayList();
	   // For example, "r1,r2" becomes a two-element list of resource names.
	   String[] resourceName=tokens[4].split(",");
	   
	   for(int i=0;i<resourceName.length;i++){
				resourceNames.add(resourceName[i]);
	  
	  }
	  if (tokens[7] ==null){
		tokens[7]="";
	  }
	  if (tokens[6]==null){
		tokens[6]="";
	  }
	   if (tokens[8]==null){
		tokens[8]="";
	  }
		Map<String,String> p=privateAPI.createJob(tokens[3],resourceNames, null,tokens[5],tokens[7],tokens[6],tokens[8],false);
 	}catch (Exception e){
		System.err.println("Failed to create job: " +e.getMessage());
		e.printStackTrace();
	}

}

/**
 * Expects eight pipe fields but uses only user, password and fields 3 and 4. Fields 3 and 4 go to
 * createResource in that order, matching runJob, which passes the zip path first and the resource
 * name second.
 */
private  void loadResource(String directive)throws Exception{
   List<String[]> list=getTokensAttributes(directive,8);
	String[] tokens=list.get(0);
	String[] attributes=list.get(1);
    checkUser(tokens[1],tokens[2]);
    try{
	 	privateAPI.createResource(tokens[3],tokens[4]);
 	}catch (Exception e){
		System.err.println("Failed to create resources: " +e.getMessage());
	}

}

/**
 * Chooses the action by prefix: "deleteAll" needs 3 fields, while "deleteResource" and "deleteJob"
 * need 4 with the name in field 3. Any other line starting with "delete" matches no branch and
 * does nothing.
 */
private  void  delete(String directive)throws Exception{
	if (directive.startsWith("deleteAll")){
		List<String[]> list=getTokensAttributes(directive,3);
		String[] tokens=list.get(0);
		String[] attributes=list.get(1);
   	 	checkUser(tokens[1],tokens[2]);
	 	deleteAll(privateAPI);
	}else if (directive.startsWith("deleteResource")){
		List<String[]> list=getTokensAttributes(directive,4);
		String[] tokens=list.get(0);
		String[] attributes=list.get(1);
   	 	checkUser(tokens[1],tokens[2]);
	 	privateAPI.deleteResource(tokens[3]);
	}else if (directive.startsWith("deleteJob")){
		List<String[]> list=getTokensAttributes(directive,4);
		String[] tokens=list.get(0);
		String[] attributes=list.get(1);
   	 	checkUser(tokens[1],tokens[2]);
	 	privateAPI.deleteJob(tokens[3]);
	}
}

/**
 * Reads the file line by line, echoing each line, skipping blank lines and '#' comments and
 * dispatching the rest by leading keyword. An unknown keyword throws and ends the whole work list.
 * Only IOException is caught here; other exceptions reach the constructor's generic handler.
 */
private  void processWorkFile(String fileName) throws Exception{
	   try{
		    BufferedReader in = new BufferedReader(
				new FileReader(fileName));
			String str;
			while ((str = in.readLine()) != null) { 
				System.out.println(str);
	            if (str.startsWith("#")|str.equals("")){
					continue;
				} else if (str.startsWith("createResource")){
					loadResource(str);
					continue;
				} else if(str.startsWith("createJob")){
					loadJob(str);
					continue;
				} else if (str.startsWith("runJob")){
                    runJobFromWorkfile(str);
					continue;
				} else if (str.startsWith("delete")){
					delete(str);
                    continue;
			    } else{
					throw new Exception ("Unsupported Action");
				}
			}                                                                 
			in.close();
      	 } catch(IOException e){
		        System.err.println(e.getMessage());
      	}
}

/**
 * Expects five fields: keyword, user, password, job name and output directory. Results are written
 * to <dir>/<job>_<run>.zip, for example "out/job1_42.zip" for run 42 of job1. Every exception is
 * printed and swallowed, so the work list continues.
 */
private  void runJobFromWorkfile(String directive){
		try{
			List<String[]> list=getTokensAttributes(directive,5);
			String[] tokens=list.get(0);
    	    checkUser(tokens[1],tokens[2]);
			Map p = privateAPI.runJob(tokens[3]);
			System.out.println ("run job:" +p);
			String runNumber=(String)p.get("runNumber");
			System.out.println(runNumber);
			// There is no timeout: any status other than "Succeeded" or "Failed" keeps polling.
			// The status is tested after the sleep, so even a finished run waits two seconds.
			while (true) {
				
				p = privateAPI.getRunStatus(runNumber);
				String status=(String)p.get("status");
				System.out.println(status);
				System.out.println(p);
				try {
					Thread.sleep(2 * 1000l);
				} catch (InterruptedException ie) {
				}
				if (status.equals("Succeeded")|status.equals("Failed")){
					break;
				}
			}
			
			InputStream downloadStream=null;
			FileOutputStream stream=null;
			
			try{
				 downloadStream = privateAPI.downLoadRunResults(runNumber);
				 stream = new FileOutputStream(tokens[4] + File.separator +tokens[3] +"_" +runNumber +".zip");
		   
		   
				byte[] buffer = new byte[10240];
				int length = 0;
		   
				// Copies in 10 KB chunks until read returns -1 at end of stream.
				while ((length = downloadStream.read(buffer)) != -1){
					stream.write(buffer, 0, length);
				}
		  
				stream.close();

			}catch (Exception e){
				System.out.println(e.getMessage());
			}finally{
				// Closes both streams; on success the output stream is already closed, and closing
				// a FileOutputStream again has no effect.
				if (downloadStream!=null){
					downloadStream.close();
				}
				if (stream!=null){
					stream.close();
				}
				
			}

			
		} catch(IOException ioException){
			System.out.println(ioException.getMessage());
			ioException.printStackTrace();
		} catch (Exception e){
			System.out.println("General Exception");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
}


/**
 * Uploads the zip as resource "resource-<millis>" and creates job "job-<millis>" that runs
 * "./simple.sh" on it, both names sharing one timestamp. It then runs and polls the job as
 * runJobFromWorkfile does and saves the results to tmp/job-<millis>.zip under the working
 * directory. The loop body runs once.
 */
private  void runJob(String fileToRun){
		try{
		for (int i=0;i<1;i++){
			String uniqueId=Long.toString(System.currentTimeMillis());
			String resourceName="resource-" +uniqueId;
			Map  p = privateAPI.createResource(fileToRun,resourceName);
			System.out.println("Create Resources: " +p);
			String jobName="job-" +uniqueId;
		
			String executionString="./simple.sh";
			ArrayList	resourceNames=new ArrayList();
			resourceNames.add(resourceName);
			String description="A more detailed description ";
			String params="Additional Params";
			String notes=" Put some notes here ";
			
			p=privateAPI.createJob(jobName,resourceNames, null, executionString, description,params,notes,false);
			System.out.println("Job Properties:" +p);
			p = privateAPI.runJob(jobName);
			System.out.println ("run job:" +p);
			String runNumber=(String)p.get("runNumber");
			System.out.println(runNumber);
			while (true) {
				
				p = privateAPI.getRunStatus(runNumber);
				String status=(String)p.get("status");
				System.out.println(status);
				System.out.println(p);
				try {
					Thread.sleep(2 * 1000l);
				} catch (InterruptedException ie) {
				}
				if (status.equals("Succeeded")|status.equals("Failed")){
					break;
				}
			}
			
			InputStream downloadStream=null;
			FileOutputStream stream=null;
			
			try{
				 downloadStream = privateAPI.downLoadRunResults(runNumber);
				 // The tmp directory is not created here; if it is missing, FileOutputStream
				 // throws and the inner catch prints the message.
				 stream = new FileOutputStream("tmp/" + jobName +".zip");
		   
		   
				byte[] buffer = new byte[10240];
				int length = 0;
		   
				while ((length = downloadStream.read(buffer)) != -1){
					stream.write(buffer, 0, length);
				}
		  
				stream.close();

			}catch (Exception e){
				System.out.println(e.getMessage());
			}finally{
				if (downloadStream!=null){
					downloadStream.close();
				}
				if (stream!=null){
					stream.close();
				}
				
			}
		}
			
		} catch(IOException ioException){
			System.out.println(ioException.getMessage());
			ioException.printStackTrace();
		} catch (Exception e){
			System.out.println("General Exception");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
}



/**
 * All work happens in the constructor; the instance is not used afterwards.
 */
public static void main(String[] args){
	@SuppressWarnings("unused")
	UsePrivate usePrivate=new UsePrivate(args);
}

/**
 * Deletes resources, then jobs, then runs, stopping at the first call that throws.
 */
private static void deleteAll(PrivateAPI privateAPI)throws Exception{
      privateAPI.deleteAllResources();
      privateAPI.deleteAllJobs();
      privateAPI.deleteAllRuns();
}

/**
 * Prints a tab-separated header of the keys, then one row per map with each key's value ("null"
 * when the key is absent); a null list prints nothing.
 */
private static void displayResourcesJobsRuns(List<Map<String,String>> arrayProperties,String[] keys){

		  if (arrayProperties !=null){
			  for (int index=0;index<keys.length;index++){
				  System.out.print(keys[index] +"\t");
			  }
			  System.out.println();
			  
			  
			 for (int index=0;index<arrayProperties.size();index++){
				Map<String,String> p = arrayProperties.get(index);
					 for (int nameIndex=0;nameIndex<keys.length;nameIndex++){
						 System.out.print( p.get(keys[nameIndex]) +"\t");
					 }
					System.out.println();
			}
		}
		
	}

/**
 * Points Commons Logging at SimpleLog with timestamps and debug level for the HttpClient
 * wire-header and client loggers.
 */
private void debugWire(){
	
	System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
	System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
	System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
	
}

/**
 * Prints all resources, deletes them all, then fetches the list again.
 */
private void displayResourceDelete()throws Exception{
        List<Map<String,String>> resources	=privateAPI.getResources();
        displayResourcesJobsRuns(resources,privateAPI.RESOURCES_FIELDS);
       //delete
		privateAPI.deleteAllResources();
		///verify delete
        resources	=privateAPI.getResources();

	}

/**
 * Prints jobs, deletes them all, prints the list fetched before the delete again, then refetches.
 */
private void displayJobDelete()throws Exception{
	    List<Map<String,String>> jobs	=privateAPI.getJobs();
		displayResourcesJobsRuns(jobs,privateAPI.JOBS_FIELDS );
		////delete
		privateAPI.deleteAllJobs();
		///verify delete
		displayResourcesJobsRuns(jobs,privateAPI.JOBS_FIELDS );
	    jobs	=privateAPI.getJobs();
	}

/**
 * Prints all runs, deletes them all, then fetches the list again.
 */
private void displayRunDelete()throws Exception{
	
	    List<Map<String,String>> runs	=privateAPI.getRuns();
		displayResourcesJobsRuns(runs,privateAPI.RUNS_FIELDS );
		privateAPI.deleteAllRuns();
	    runs	=privateAPI.getRuns();
		

	}

}
