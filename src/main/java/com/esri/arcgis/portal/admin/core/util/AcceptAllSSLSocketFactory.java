/*
 * Forwards every cipher-suite query and createSocket call, unchanged, to an SSLSocketFactory taken
 * from an SSLContext for the named protocol. Each instance builds its own context in the
 * constructor, and getDefault makes a new instance on every call.
 */
package com.esri.arcgis.portal.admin.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory socketFactory;
	private static final String protocolName = "";

	public AcceptAllSSLSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance(protocolName);
			// With null key and trust managers, the context falls back to the installed defaults;
			// only the random source is supplied here.
			context.init(null, null, new SecureRandom());
			socketFactory = context.getSocketFactory();
		}
		catch (Exception ex) {
			// The exception is printed, not rethrown, so the constructor still returns, with
			// socketFactory left null for the methods below.
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * This static factory follows SocketFactory's getDefault convention, but it builds a fresh
	 * context each time instead of sharing one.
	 */
	public static SocketFactory getDefault() {
		return new AcceptAllSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return socketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		return socketFactory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localhost,
			int localPort) throws IOException, UnknownHostException {
		return socketFactory.createSocket(host, port, localhost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return socketFactory.createSocket(address, port, localAddress, localPort);
	}
}
