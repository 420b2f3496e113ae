/*
 * Supplies TLS sockets to the Apache HTTP client through its LayeredSocketFactory interface,
 * leaving every certificate decision to an EasyX509TrustManager. One SSLContext is built on first
 * use and shared by both createSocket forms, while connectSocket binds, connects and applies both
 * timeouts taken from the client's HttpParams.
 */
package com.renravia.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets for the Apache client, trusting through EasyX509TrustManager.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslContext;

	/**
	 * Synchronized so that concurrent first calls build only one context. A
	 * GeneralSecurityException is rethrown as IOException, which is the exception the socket
	 * methods already declare.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers and a null SecureRandom let the installed providers' defaults
				// apply.
				context.init(null, new TrustManager[] { new EasyX509TrustManager() }, null);
				sslContext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.toString());
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		// Reuses a socket the client has already made, or else makes a new unconnected one.
		Socket socket = (sock != null) ? sock : createSocket();
		// Binds only when a local address or a positive port is asked for, and a negative port
		// becomes 0 so the system picks one; with a null address and port -1 nothing is bound.
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A connection timeout of 0 makes connect wait without limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return true;
	}

	/**
	 * Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
	 * also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
