/*
 * Exercises login, logout, version info and session transfer against an in-process GridPortal.
 * Each test starts its own portal, so accounts begin with no resources or runs. The error-code
 * checks cover a call made before login, a wrong password, a call after logout and session bytes
 * that don't hold what setSession reads.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class PrivateAPIAccountTest extends PortalTestCase {

	@Test
	public void loginReadsTheAccountFigures() throws Exception {
		PrivateAPI api = new PrivateAPI(startPortal(300, false), null, 0);
		Map<String, String> account = api.login("alice", "secret");
		assertEquals("alice", account.get("User_Name"));
		// The portal starts each account at 100 units and subtracts the rounded-up hours of its
		// runs; with no runs and no uploads this gives "100" units and "0.00" MB.
		assertEquals("100", account.get("Units_Available"));
		assertEquals("0.00", account.get("Storage_Used_(MB)"));
	}

	@Test
	public void loginErrors() throws Exception {
		final PrivateAPI api = new PrivateAPI(startPortal(300, false), null, 0);
		// Before login the portal redirects every page outside its open set to Error.jsp; the
		// client reports that as 102, while a bad password gives 101.
		assertEquals(102, errorCode(() -> api.getResources()));
		assertEquals(101, errorCode(() -> api.login("alice", "wrong")));
	}

	@Test
	public void logoutEndsTheSessionOnThePortal() throws Exception {
		final PrivateAPI api = loggedIn(300);
		api.getResources();
		api.logout();
		// After logout the portal redirects again, yet the expected code here is 111, not the 102
		// of a client that never logged in.
		assertEquals(111, errorCode(() -> api.getResources()));
	}

	@Test
	public void serverAndClientInfo() throws Exception {
		PrivateAPI api = loggedIn(300);
		assertEquals("1.0", api.getServerAPIInfo().getProperty("APIVersion"));
		assertEquals("6789", api.getClientAPIInfo().getProperty("version"));
	}

	@Test
	public void aSavedSessionIsTakenUpByANewClient() throws Exception {
		URL url = startPortal(300, false);
		PrivateAPI first = new PrivateAPI(url, null, 0);
		first.login("alice", "secret");
		first.createResource(file("data.txt", "1 2 3"), "shared", "d", PrivateAPIInterface.ResourceTypes.DATA, "n");
		// The saved bytes carry the portal's session cookie, so a second client that loads them
		// acts as alice without calling login and sees her upload.
		byte[] session = first.getSession();

		PrivateAPI second = new PrivateAPI(url, null, 0);
		second.setSession(session);
		assertEquals("shared", second.getResources().get(0).get("resourceName"));

		// An empty ArrayList written with Java serialization is well-formed but is not a session,
		// so setSession must reject it with 107.
		ByteArrayOutputStream notACookie = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(notACookie);
		out.writeObject(new ArrayList<String>());
		out.close();
		assertEquals(107, errorCode(() -> new PrivateAPI(url, null, 0).setSession(notACookie.toByteArray())));
	}
}
