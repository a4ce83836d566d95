/*
 * Builds TLS sockets for commons-httpclient from an SSLContext whose only trust manager runs no
 * checks on client or server certificate chains. Each createSocket call creates a fresh context
 * through getSocketFactory and hands the call to that context's socket factory. The overload that
 * takes connection params forwards to the four-argument form.
 */
package com.zenmevex.privateapi.regex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * An https socket factory that accepts any server certificate, self-signed
 * ones included. PrivateAPI registers it for https when the LIBERALSSL system
 * property is set.
 */
public class LiberalSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Both check methods return without throwing, so every chain passes, and getAcceptedIssuers
	 * names no issuers.
	 */
	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	private SSLSocketFactory getSocketFactory() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source let the installed providers supply their
			// defaults.
			context.init(null, TRUST_ALL, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Wrapping keeps the cause while fitting the IOException that the createSocket methods
			// declare.
			throw new IOException(e.getMessage(), e);
		}
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// The params argument is not used here.
		return createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
