/*
 * Supplies LDAP connections with SSL sockets from one SSLContext, built once when the class loads.
 * JNDI gets an instance through the static getDefault, and every createSocket overload hands the
 * call on to that shared factory.
 */
package com.welvivio.util.activedirectory.config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * SSL socket factory that validates server certificates against the configured trust store.
 */
public class BlindSSLSocketFactory extends SocketFactory {
	/**
	 * Shared by all instances; it stays null if the context cannot be set up.
	 */
	private static SocketFactory sslFactory = null;

	static {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("ssl"); // Get SSL context
			// Null key and trust managers make the context use the platform defaults, so
			// certificates are checked against the trust store configured when the context is
			// initialised.
			sslContext.init(null, null, new SecureRandom());
			sslFactory = sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JNDI calls this static method on the class named in java.naming.ldap.factory.socket.
	 */
	public static SocketFactory getDefault() {
		return new BlindSSLSocketFactory();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return sslFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return sslFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return sslFactory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
			int localPort) throws IOException {
		return sslFactory.createSocket(address, port, localAddress, localPort);
	}
}
