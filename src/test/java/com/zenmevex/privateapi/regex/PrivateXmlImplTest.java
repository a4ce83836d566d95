/*
 * Runs PrivateXmlImpl against the portal's XML answers, checking the login figures, list fields
 * read from XML elements and deletion. It also checks XMLHelper on a document that declares its
 * encoding and on many threads at once.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.zenmevex.privateapi.regex.PrivateAPIInterface.ResourceTypes;

public class PrivateXmlImplTest extends PortalTestCase {

	@Test
	public void loginReadsUnitsAndStorage() throws Exception {
		URL url = startPortal(300, false);
		PrivateAPI html = new PrivateAPI(url, null, 0);
		html.login("alice", "secret");
		// A 1048576-byte upload is 1 MB. The XML login reports storage as a percent of the 10240
		// MB quota: 1 * 100 / 10240 ≈ 0.0098, formatted to two places as "0.01", and "hours" is
		// the 100 units.
		html.createResource(file("big.bin", "x".repeat(1048576)), "big", "", ResourceTypes.DATA, "");

		// A second client on the same portal, logged in as the same user, sees what the HTML
		// client uploaded.
		final PrivateXmlImpl xml = new PrivateXmlImpl(url, null, 0);
		assertEquals(101, errorCode(() -> xml.login("alice", "wrong")));
		Map<String, String> account = xml.login("alice", "secret");
		assertEquals("100", account.get("hours"));
		assertEquals("0.01", account.get("storage"));
		assertEquals("big", xml.getResources().get(0).get("resourceName"));
	}

	@Test
	public void listsReadFromXmlCarryEveryField() throws Exception {
		// 60000 keeps the run Running, so its output size is still "0": the portal counts result
		// bytes only once a run has ended.
		PrivateXmlImpl xml = new PrivateXmlImpl(startPortal(60000, false), null, 0);
		xml.login("bob", "hunter2");
		xml.createResource(file("in.zip", "input"), "input", "the input", ResourceTypes.DATA, "");
		xml.createJob("job", Arrays.asList("input"), null, "./run.sh", "a job", "", "", false);
		Map<String, String> run = xml.runJob("job");

		Map<String, String> resource = xml.getResources().get(0);
		assertEquals("0", resource.get("valueIndexResource"));
		assertEquals("in.zip", resource.get("sourceFile"));
		assertEquals("bob", resource.get("owner"));
		// Index 1, because the global job comes first.
		Map<String, String> job = xml.getJobs().get(1);
		assertEquals("job", job.get("jobName"));
		assertEquals("Private", job.get("type"));
		List<Map<String, String>> runs = xml.getRuns();
		assertEquals(run.get("runNumber"), runs.get(0).get("runNumber"));
		assertEquals("job", runs.get(0).get("jobName"));
		assertEquals("Running", runs.get(0).get("status"));
		assertEquals("0", runs.get(0).get("outputSize"));

		assertEquals(1, xml.deleteRun(run.get("runNumber")));
		assertEquals(1, xml.deleteJob("job"));
		assertEquals(1, xml.deleteResource("input"));
		assertTrue(xml.getResources().isEmpty());
		// Only the global job remains once "job" is deleted.
		assertEquals(1, xml.getJobs().size());
	}

	@Test
	public void xmlIsParsedAsTheTextItIsInAnyThread() throws Exception {
		String declared = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>";
		// The input is already text, so é must come through even though the declaration names
		// ISO-8859-1.
		assertEquals("caf\u00e9", new XMLHelper().parseDOM(declared).getDocumentElement().getTextContent());

		// 400 parses spread over 4 threads, each with its own XMLHelper; state shared between them
		// would show up as a wrong text or as an exception from get.
		Callable<String> parse = () -> new XMLHelper().parseDOM("<a><b>x</b></a>").getDocumentElement().getTextContent();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		for (Future<String> parsed : threads.invokeAll(Collections.nCopies(400, parse))) {
			assertEquals("x", parsed.get());
		}
		threads.shutdown();
	}
}
