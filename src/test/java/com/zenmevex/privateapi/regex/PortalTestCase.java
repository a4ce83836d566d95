package com.zenmevex.privateapi.regex;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import gridportal.GridPortal;

/** Starts the portal stand-in in-process for a test, and stops it after. */
public abstract class PortalTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every portal a test starts is kept here so stopPortals can stop them all, however many one
	 * test starts.
	 */
	private final List<GridPortal> portals = new ArrayList<GridPortal>();

	/** A portal whose runs stay Running for runMillis; users alice:secret and bob:hunter2. */
	protected URL startPortal(long runMillis, boolean https) throws Exception {
		GridPortal portal = new GridPortal(runMillis, "alice:secret", "bob:hunter2");
		portals.add(portal);
		// Port 0 lets the server pick a free port, so portals never clash; the URL is built from
		// the port it got.
		int port = portal.start(0, https);
		return new URL((https ? "https" : "http") + "://localhost:" + port + "/GridPortal/GridPortal/");
	}

	protected PrivateAPI loggedIn(long runMillis) throws Exception {
		PrivateAPI api = new PrivateAPI(startPortal(runMillis, false), null, 0);
		api.login("alice", "secret");
		return api;
	}

	protected String file(String name, String content) throws Exception {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Runs call and returns the error code of the PrivateAPIException it throws, or 0. */
	protected static int errorCode(Call call) throws Exception {
		try {
			call.run();
			return 0;
		} catch (PrivateAPIException e) {
			// Only PrivateAPIException is caught; any other exception fails the test instead of
			// turning into a code.
			return e.getErrorCode();
		}
	}

	protected interface Call {
		void run() throws Exception;
	}

	@After
	public void stopPortals() {
		for (GridPortal portal : portals) {
			portal.stop();
		}
	}
}
