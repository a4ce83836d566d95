/*
 * Creates, lists, edits and deletes jobs through PrivateAPI. Job detail comes back as flat keys
 * under "Job_Detail.", with each attached resource numbered from 1 in the order given. Every job
 * list begins with the portal's built-in global job, which the delete calls must leave in place.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.zenmevex.privateapi.regex.PrivateAPIInterface.ResourceTypes;

public class PrivateAPIJobTest extends PortalTestCase {

	/**
	 * Uploads "input" and then "script", so they are rows 0 and 1 of the portal's resource list;
	 * the jobs below refer to them by name.
	 */
	private PrivateAPI withResources() throws Exception {
		PrivateAPI api = loggedIn(300);
		api.createResource(file("in.zip", "input"), "input", "the input", ResourceTypes.DATA, "");
		api.createResource(file("run.sh", "echo"), "script", "the script", ResourceTypes.APPLICATION, "");
		return api;
	}

	@Test
	public void listsJobsWithTheGlobalOne() throws Exception {
		PrivateAPI api = withResources();
		api.createJob("mine", null, null, "./a.sh", "my job", "-v", "", false);
		List<Map<String, String>> jobs = api.getJobs();
		// Two entries: the global job, always listed first, then "mine".
		assertEquals(2, jobs.size());
		assertEquals("Global", jobs.get(0).get("type"));
		assertEquals("mine", jobs.get(1).get("jobName"));
		assertEquals("Private", jobs.get(1).get("type"));
		assertEquals("my job", jobs.get(1).get("description"));
		// getJobs(true) adds each job's detail keys to its list entry, and index 1 is still
		// "mine".
		assertEquals("./a.sh", api.getJobs(true).get(1).get("Job_Detail.Executable"));
	}

	@Test
	public void createJobWithResourcesAndTheirPaths() throws Exception {
		PrivateAPI api = withResources();
		// Names and paths pair up by position, and the final true turns on internet access, which
		// the detail shows as "Yes".
		Map<String, String> job = api.createJob("two", Arrays.asList("script", "input"), Arrays.asList("bin", "data"),
				"./run.sh", "with two", "-x 1", "some notes", true);
		assertEquals("two", job.get("jobName"));

		Map<String, String> detail = api.getJobDetail("two");
		assertEquals("-x 1", detail.get("Job_Detail.Parameters"));
		assertEquals("some notes", detail.get("Job_Detail.Notes"));
		assertEquals("Yes", detail.get("Job_Detail.Internet_Access"));
		// The numbering follows the order passed in: "script" was uploaded second but is resource
		// 1 here.
		assertEquals("2", detail.get("Job_Detail.resource.number_of_resources"));
		assertEquals("script", detail.get("Job_Detail.resource.resource.name_1"));
		assertEquals("bin", detail.get("Job_Detail.resource.resource.path_1"));
		assertEquals("input", detail.get("Job_Detail.resource.resource.name_2"));
		assertEquals("the input", detail.get("Job_Detail.resource.resource.description_2"));
		assertEquals("data", detail.get("Job_Detail.resource.resource.path_2"));

		api.createJob("none", null, null, "./x", "bare", "", "", false);
		// A null resource list gives a job with a count of "0" rather than an error.
		assertEquals("0", api.getJobDetail("none").get("Job_Detail.resource.number_of_resources"));

		// A name holding a space and parentheses must still be found exactly as written.
		api.createResource(file("d.txt", "1"), "data (1)", "", ResourceTypes.DATA, "");
		api.createJob("three", Arrays.asList("data (1)"), null, "./x", "", "", "", false);
		assertEquals("data (1)", api.getJobDetail("three").get("Job_Detail.resource.resource.name_1"));
	}

	@Test
	public void editJobReplacesItsFieldsAndResources() throws Exception {
		PrivateAPI api = withResources();
		api.createJob("job", Arrays.asList("script", "input"), null, "./run.sh", "before", "", "", false);
		// Editing replaces the job's resource list as a whole: two resources become one, now with
		// the path "in".
		api.editJob("job", Arrays.asList("input"), Arrays.asList("in"), "./other.sh", "after", "-q", "n", false);
		Map<String, String> detail = api.getJobDetail("job");
		assertEquals("after", detail.get("Job_Detail.Description"));
		assertEquals("./other.sh", detail.get("Job_Detail.Executable"));
		assertEquals("1", detail.get("Job_Detail.resource.number_of_resources"));
		assertEquals("input", detail.get("Job_Detail.resource.resource.name_1"));
		assertEquals("in", detail.get("Job_Detail.resource.resource.path_1"));
	}

	@Test
	public void jobErrors() throws Exception {
		final PrivateAPI api = withResources();
		api.createJob("job", null, null, "./a", "", "", "", false);
		// One unknown resource name fails the whole call with 203, and the next line confirms that
		// no job was added: the list still holds only the global job and "job".
		assertEquals(203, errorCode(() -> api.createJob("bad", Arrays.asList("input", "nothing"), null, "./a", "", "", "", false)));
		assertEquals(2, api.getJobs().size());
		// Reusing an existing job name gives 204; each call on an unknown job below gives 201.
		assertEquals(204, errorCode(() -> api.createJob("job", null, null, "./a", "", "", "", false)));
		assertEquals(201, errorCode(() -> api.editJob("nothing", null, null, "./a", "", "", "", false)));
		assertEquals(201, errorCode(() -> api.getJobDetail("nothing")));
		assertEquals(201, errorCode(() -> api.deleteJob("nothing")));
		assertEquals(201, errorCode(() -> api.runJob("nothing")));
	}

	@Test
	public void deleteKeepsTheGlobalJob() throws Exception {
		PrivateAPI api = withResources();
		for (String name : new String[] { "j1", "j2", "j3" }) {
			api.createJob(name, Arrays.asList("input"), null, "./a", "", "", "", false);
		}
		// Index 0 is the global job; deleting it returns GLOBALJOBERROR instead of throwing.
		String global = api.getJobs().get(0).get("jobName");
		assertEquals(PrivateAPIInterface.GLOBALJOBERROR, api.deleteJob(global));
		assertEquals(1, api.deleteJob("j2"));
		// Three remain: the global job, j1 and j3.
		assertEquals(3, api.getJobs().size());
		// deleteAllJobs counts only the two private jobs it removed; the global job survives, as
		// the next lines check.
		assertEquals(2, api.deleteAllJobs());
		List<Map<String, String>> left = api.getJobs();
		assertEquals(1, left.size());
		assertEquals(global, left.get(0).get("jobName"));
	}
}
