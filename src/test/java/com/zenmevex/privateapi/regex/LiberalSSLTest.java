/*
 * Checks that a client built without the LIBERALSSL system property fails with error 111 against
 * an HTTPS portal holding a freshly made self-signed certificate, and that a client built after
 * the property is set logs in.
 */
package com.zenmevex.privateapi.regex;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Test;

public class LiberalSSLTest extends PortalTestCase {

	@Test
	public void aSelfSignedPortalIsAcceptedOnlyWithLiberalSSL() throws Exception {
		URL url = startPortal(300, true);
		// Protocol keeps its registrations in one static table for the whole JVM, so the https
		// entry is saved here and registered again in the finally block, leaving later tests with
		// the entry they started with.
		Protocol https = Protocol.getProtocol("https");
		try {
			final PrivateAPI refused = new PrivateAPI(url, null, 0);
			assertEquals(111, errorCode(() -> refused.login("alice", "secret")));

			// Set only after the first client exists, since that client must be built without it
			// to fail.
			System.setProperty("LIBERALSSL", "1");
			PrivateAPI accepted = new PrivateAPI(url, null, 0);
			assertEquals("alice", accepted.login("alice", "secret").get("User_Name"));
		} finally {
			System.clearProperty("LIBERALSSL");
			Protocol.registerProtocol("https", https);
		}
	}
}
