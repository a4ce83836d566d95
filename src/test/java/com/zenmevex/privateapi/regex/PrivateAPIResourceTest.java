/*
 * Covers resource upload, listing, detail, editing and deletion. List entries carry short keys
 * such as resourceName and a zero-based row index, and detail keys start with "Resource_Detail.".
 * The error checks cover a duplicate name, a missing local file and an unknown resource.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.zenmevex.privateapi.regex.PrivateAPIInterface.ResourceTypes;

public class PrivateAPIResourceTest extends PortalTestCase {

	@Test
	public void listsResourcesWithAndWithoutDetail() throws Exception {
		PrivateAPI api = loggedIn(300);
		api.createResource(file("a.zip", "aaa"), "alpha", "first", ResourceTypes.APPLICATION, "n1");
		api.createResource(file("b.txt", "bb"), "beta", "second", ResourceTypes.DATA, "n2");

		List<Map<String, String>> list = api.getResources();
		assertEquals(2, list.size());
		// valueIndexResource is the entry's zero-based row in the portal's list: alpha is 0, beta
		// is 1.
		assertEquals("1", list.get(1).get("valueIndexResource"));
		assertEquals("beta", list.get(1).get("resourceName"));
		// Only the file's name is kept, not the temporary folder path that was passed in.
		assertEquals("b.txt", list.get(1).get("sourceFile"));
		// The type travels as an index into the portal's type names, so DATA comes back as "Data".
		assertEquals("Data", list.get(1).get("type"));
		assertEquals("alice", list.get(1).get("owner"));

		List<Map<String, String>> detailed = api.getResources(true);
		assertEquals("alpha", detailed.get(0).get("Resource_Detail.Name"));
		assertEquals("Application", detailed.get(0).get("Resource_Detail.Type"));
		assertEquals("second", api.getResourceDetail("beta").get("Resource_Detail.Description"));
	}

	@Test
	public void createResourceInBothForms() throws Exception {
		PrivateAPI api = loggedIn(300);
		// The two-argument form fills in "API Upload" as the description.
		Map short_ = api.createResource(file("in.zip", "zip"), "quick");
		assertEquals("API Upload", short_.get("description"));
		Map full = api.createResource(file("lib.jar", "jar"), "lib", "a library", ResourceTypes.LIBRARY, "notes");
		assertEquals("Library", full.get("type"));
		assertEquals("notes", api.getResourceDetail("lib").get("Resource_Detail.Notes"));
	}

	@Test
	public void resourceErrors() throws Exception {
		final PrivateAPI api = loggedIn(300);
		final String f = file("x.txt", "x");
		api.createResource(f, "taken", "d", ResourceTypes.DATA, "n");
		// 303 for a name already taken, 302 for a local file that does not exist, and 301 for any
		// call on an unknown resource name.
		assertEquals(303, errorCode(() -> api.createResource(f, "taken", "d", ResourceTypes.DATA, "n")));
		assertEquals(302, errorCode(() -> api.createResource(f + ".missing", "other", "d", ResourceTypes.DATA, "n")));
		assertEquals(301, errorCode(() -> api.getResourceDetail("unknown")));
		assertEquals(301, errorCode(() -> api.editResource(f, "unknown", "d", ResourceTypes.DATA, "n")));
		assertEquals(301, errorCode(() -> api.deleteResource("unknown")));
	}

	@Test
	public void editResourceChangesItOnThePortal() throws Exception {
		PrivateAPI api = loggedIn(300);
		api.createResource(file("old.txt", "old"), "res", "old text", ResourceTypes.DATA, "old notes");
		Map edited = api.editResource(file("new.zip", "new content"), "res", "new text", ResourceTypes.APPLICATION, "new notes");
		assertEquals("new text", edited.get("description"));
		assertEquals("new.zip", edited.get("sourceFile"));
		Map<String, String> detail = api.getResourceDetail("res");
		assertEquals("Application", detail.get("Resource_Detail.Type"));
		assertEquals("new notes", detail.get("Resource_Detail.Notes"));

		// A null file changes only the fields. The portal keeps the previous upload when no file
		// part arrives, so Source_File stays "new.zip".
		edited = api.editResource(null, "res", "no file", ResourceTypes.DATA, "still new.zip");
		assertEquals("no file", edited.get("description"));
		detail = api.getResourceDetail("res");
		assertEquals("still new.zip", detail.get("Resource_Detail.Notes"));
		assertEquals("new.zip", detail.get("Resource_Detail.Source_File"));
	}

	@Test
	public void deleteOneThenAll() throws Exception {
		PrivateAPI api = loggedIn(300);
		for (String name : new String[] { "r1", "r2", "r3" }) {
			api.createResource(file(name, name), name, name, ResourceTypes.DATA, "");
		}
		// deleteResource returns the number removed, and the rows after r2 move up, leaving r1 and
		// r3 at 0 and 1.
		assertEquals(1, api.deleteResource("r2"));
		List<Map<String, String>> left = api.getResources();
		assertEquals("r1", left.get(0).get("resourceName"));
		assertEquals("r3", left.get(1).get("resourceName"));
		assertEquals(2, api.deleteAllResources());
		assertTrue(api.getResources().isEmpty());
		// With nothing left, deleteAllResources returns 0 instead of failing.
		assertEquals(0, api.deleteAllResources());
	}
}
