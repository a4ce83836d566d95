/*
 * Submits, watches, cancels, downloads and deletes runs. Each run stays Running for the runMillis
 * given to startPortal and then reports Succeeded, and its result is a zip holding one log. Run
 * numbers come from one counter per portal, so they rise by 1 with each submission.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.zenmevex.privateapi.regex.PrivateAPIInterface.ResourceTypes;

public class PrivateAPIRunTest extends PortalTestCase {

	/**
	 * Tests pass 60000 to keep a run Running until the test is over, or 200 to let it end within
	 * the wait below.
	 */
	private PrivateAPIInterface withJob(long runMillis) throws Exception {
		PrivateAPI api = loggedIn(runMillis);
		api.createResource(file("in.zip", "input"), "input", "the input", ResourceTypes.DATA, "");
		api.createJob("job", Arrays.asList("input"), Arrays.asList("data/in"), "./run.sh", "d", "-n 3", "", false);
		return api;
	}

	/**
	 * Polls every 100 ms, 50 times, which gives a run about 5 seconds to leave Running before the
	 * test fails.
	 */
	private Map<String, String> waitForTheEnd(PrivateAPIInterface api, String run) throws Exception {
		for (int i = 0; i < 50; i++) {
			Map<String, String> status = api.getRunStatus(run);
			if (!"Running".equals(status.get("status"))) {
				return status;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("run " + run + " did not end");
	}

	@Test
	public void runJobGivesTheRunNumberAndStatus() throws Exception {
		PrivateAPIInterface api = withJob(60000);
		Map<String, String> first = api.runJob("job");
		Map<String, String> second = api.runJob("job");
		assertEquals("Running", first.get("status"));
		// runName is "run_" followed by the number, e.g. "run_1".
		assertEquals("run_" + first.get("runNumber"), first.get("runName"));
		assertEquals(Integer.parseInt(first.get("runNumber")) + 1, Integer.parseInt(second.get("runNumber")));
		assertEquals("job", second.get("runningThis"));
	}

	@Test
	public void runsAreListedAndEnd() throws Exception {
		PrivateAPIInterface api = withJob(200);
		String run = api.runJob("job").get("runNumber");
		assertEquals("Succeeded", waitForTheEnd(api, run).get("status"));

		List<Map<String, String>> runs = api.getRuns();
		assertEquals(1, runs.size());
		assertEquals(run, runs.get(0).get("runNumber"));
		assertEquals("job", runs.get(0).get("jobName"));
		// Billing rounds hours up: a 200 ms run uses 200 / 3600000 ≈ 0.000056 hours, which rounds
		// up to 1.
		assertEquals("1", runs.get(0).get("cpuBilled"));
		Map<String, String> detail = api.getRuns(true).get(0);
		assertEquals("Succeeded", detail.get("Run_Resource.Status"));
		assertEquals("1", detail.get("Run_Resource.number_of_resources"));
		assertEquals("input", detail.get("Run_Resource.resource.name_1"));
		// The description is the one the resource was uploaded with in withJob.
		assertEquals("the input", api.getRunDetail(run).get("Run_Resource.resource.description_1"));
	}

	@Test
	public void cancelARunningRun() throws Exception {
		PrivateAPIInterface api = withJob(60000);
		String run = api.runJob("job").get("runNumber");
		api.cancelRun(run);
		assertEquals("Cancelled", api.getRunStatus(run).get("status"));
	}

	@Test
	public void downloadTheResultOfAFinishedRun() throws Exception {
		PrivateAPIInterface api = withJob(200);
		String run = api.runJob("job").get("runNumber");
		waitForTheEnd(api, run);
		InputStream in = api.downLoadRunResults(run);
		ZipInputStream zip = new ZipInputStream(in);
		// The single entry is run_N.log, and its resource line repeats the path "data/in" that
		// createJob was given.
		assertEquals("run_" + run + ".log", zip.getNextEntry().getName());
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		zip.transferTo(log);
		assertTrue(log.toString("UTF-8").contains("Resource: input at data/in"));
	}

	@Test
	public void runErrors() throws Exception {
		final PrivateAPIInterface api = withJob(60000);
		final String running = api.runJob("job").get("runNumber");
		// 402 while the run is still Running, 403 for cancelling a run that has already ended
		// (here by cancellation), and 401 for a run number that does not exist.
		assertEquals(402, errorCode(() -> api.downLoadRunResults(running)));
		api.cancelRun(running);
		assertEquals(403, errorCode(() -> api.cancelRun(running)));
		assertEquals(401, errorCode(() -> api.getRunStatus("999")));
		assertEquals(401, errorCode(() -> api.getRunDetail("999")));
		assertEquals(401, errorCode(() -> api.cancelRun("999")));
		assertEquals(401, errorCode(() -> api.deleteRun("999")));
	}

	@Test
	public void deleteOneRunThenAll() throws Exception {
		PrivateAPIInterface api = withJob(60000);
		String first = api.runJob("job").get("runNumber");
		String second = api.runJob("job").get("runNumber");
		api.runJob("job");
		// deleteRun returns 1 and the other runs keep their order, so the first run is still at
		// index 0; deleteAllRuns then removes the remaining 2.
		assertEquals(1, api.deleteRun(second));
		List<Map<String, String>> left = api.getRuns();
		assertEquals(2, left.size());
		assertEquals(first, left.get(0).get("runNumber"));
		assertEquals(2, api.deleteAllRuns());
		assertTrue(api.getRuns().isEmpty());
	}
}
