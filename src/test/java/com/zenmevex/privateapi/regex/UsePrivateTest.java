/*
 * Drives the UsePrivate command line through a child JVM and checks what it prints and what it
 * leaves on the portal. The cases are the usage and argument errors, login and version output, the
 * result file of -runFile, a -workList file run in order, and the wire trace of -debugWire.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;

/** Runs the program in a child JVM, as it calls System.exit, against the stand-in in this one. */
public class UsePrivateTest extends PortalTestCase {

	private String run(String... args) throws Exception {
		// The child uses the same JDK and class path as the test. --add-exports opens the JDK's
		// internal xerces jaxp package to class-path code, which the module system otherwise
		// blocks.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), UsePrivate.class.getName()));
		command.addAll(Arrays.asList(args));
		// The temporary folder is the working directory, so relative paths such as tmp/ resolve
		// inside it. Stderr is merged into stdout so error messages are part of the returned text.
		Process p = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child can't block on a full pipe
		// while the test waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}

	/**
	 * Puts the -url, -userName and -passWord options ahead of the extra arguments.
	 */
	private String[] as(URL url, String user, String password, String... more) {
		List<String> args = new ArrayList<String>(Arrays.asList("-url", url.toString(), "-userName", user, "-passWord", password));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[0]);
	}

	@Test
	public void usageAndArgumentErrors() throws Exception {
		assertTrue(run("-help").contains("usage: UsePrivate"));
		// No -url is given, hence "Missing args:".
		assertTrue(run("-userName", "a", "-passWord", "b").contains("Missing args:"));
		assertTrue(run("-nothing").contains("Parsing failed"));
	}

	@Test
	public void logsInAndPrintsTheAccount() throws Exception {
		URL url = startPortal(300, false);
		assertTrue(run(as(url, "alice", "secret")).contains("User_Name=alice"));
		assertTrue(run(as(url, "alice", "wrong")).contains("Error logging in: Wrong user name or password"));
	}

	@Test
	public void apiVersionPrintsBothVersions() throws Exception {
		String out = run(as(startPortal(300, false), "alice", "secret", "-apiVersion"));
		assertTrue(out.contains("APIVersion=1.0"));
		assertTrue(out.contains("client version:6789"));
	}

	@Test
	public void runFileSavesTheResult() throws Exception {
		String input = file("work.zip", "work");
		// The tmp folder is made first because the result is looked for there, as
		// job-<number>.zip.
		new File(folder.getRoot(), "tmp").mkdir();
		run(as(startPortal(200, false), "alice", "secret", "-runFile", input));
		String[] saved = new File(folder.getRoot(), "tmp").list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("job-[0-9]+\\.zip"));
		try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "tmp/" + saved[0]))) {
			assertTrue(zip.entries().nextElement().getName().endsWith(".log"));
		}
	}

	@Test
	public void workListRunsEachLineInOrder() throws Exception {
		URL url = startPortal(200, false);
		String in = file("in.zip", "in");
		String out = folder.newFolder("out").getPath();
		// Each action line is action|user|password|arguments. For alice this leaves input and
		// script (extra is deleted), plus the global job and "job" (other is deleted). Bob's
		// deleteAll leaves him with no resources and only the global job.
		String work = file("work.txt", String.join("\n",
				"# resources, a job and its run for alice", "",
				"createResource|alice|secret|" + in + "|input|x|x|x",
				"createResource|alice|secret|" + in + "|script|x|x|x",
				"createResource|alice|secret|" + in + "|extra|x|x|x",
				"deleteResource|alice|secret|extra",
				"createJob|alice|secret|job|input,script|./run.sh|-v|two resources|notes",
				"createJob|alice|secret|other|input|./x|p|d|n",
				"deleteJob|alice|secret|other",
				"runJob|alice|secret|job|" + out,
				"createResource|bob|hunter2|" + in + "|bobs|x|x|x",
				"createJob|bob|hunter2|bobsJob|bobs|./b|p|d|n",
				"deleteAll|bob|hunter2",
				"something|alice|secret",
				"createResource|alice|secret|" + in + "|late|x|x|x"));
		// "something" is not an action UsePrivate knows, so the output holds "Unsupported Action".
		// The "late" resource after it is never made, as alice's count of 2 shows.
		assertTrue(run(as(url, "alice", "secret", "-workList", work)).contains("Unsupported Action"));

		PrivateAPI alice = new PrivateAPI(url, null, 0);
		alice.login("alice", "secret");
		List<Map<String, String>> resources = alice.getResources();
		assertEquals(2, resources.size());
		assertEquals("script", resources.get(1).get("resourceName"));
		assertEquals(2, alice.getJobs().size());
		Map<String, String> job = alice.getJobDetail("job");
		assertEquals("two resources", job.get("Job_Detail.Description"));
		assertEquals("-v", job.get("Job_Detail.Parameters"));
		assertEquals("2", job.get("Job_Detail.resource.number_of_resources"));
		String runNumber = alice.getRuns().get(0).get("runNumber");
		// runJob saved the result in the given folder as job_<run number>.zip.
		assertTrue(new File(out, "job_" + runNumber + ".zip").length() > 0);

		PrivateAPI bob = new PrivateAPI(url, null, 0);
		bob.login("bob", "hunter2");
		assertTrue(bob.getResources().isEmpty());
		assertEquals(1, bob.getJobs().size());
	}

	@Test
	public void debugWirePrintsTheHttpTraffic() throws Exception {
		String out = run(as(startPortal(300, false), "alice", "secret", "-debugWire"));
		// -debugWire prints the HTTP traffic with ">>" marking what is sent, and login posts to
		// LandingAction.do.
		assertTrue(out.contains(">> \"POST /GridPortal/GridPortal/LandingAction.do"));
	}
}
