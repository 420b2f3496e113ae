package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;

/**
 * Runs on its own accept thread and hands each loopback connection to a new
 * FakeServerResponseDownloadRequest, which it records in activeRequests.
 */
public class FakeServer implements Runnable {
	private static final String LOGKEY = Utilities.makeLogTag(FakeServer.class);

	/**
	 * Number of ports from 1024 through 65535.
	 */
	private static final int numPorts = 64512;
	
	/**
	 * Maps alias keys to actual request URLs; this map and activeRequests are guarded by the
	 * FakeServer.class lock.
	 */
	private static final HashMap<String, String> fileAliasMap = new HashMap<String, String>();
	private static final List<FakeServerResponseDownloadRequest> activeRequests = new ArrayList<FakeServerResponseDownloadRequest>();
	
	private static final SecureRandom secureRandom = new SecureRandom();

	private volatile boolean shouldRun = true;
	private int listenPort = -1;
	
	private HttpClient httpClient;
	
	private ServerSocket listenSocket;
	private Thread acceptThread;

	private static int startingPort = random() % 65536;

	private static final int MAX_PORT_STEP = 500;

	FakeServer(HttpClient httpClient) {
		this.httpClient = httpClient;
		startListening();
		acceptThread = new Thread(this);
		acceptThread.start();
	}

	public static synchronized String getActualUrlForRequest(String request) {
		// Returns null for an alias that was never added or has been cleared.
		return fileAliasMap.containsKey(request) ? fileAliasMap.get(request) : null;
	}

	public static synchronized void addUrlAlias(String aliasKey, String request) {
		fileAliasMap.put(aliasKey, request);
	}
	
	public static synchronized void removeDownloadRequest(FakeServerResponseDownloadRequest downloadRequest) {
		activeRequests.remove(downloadRequest);
	}

	// Cancels active requests for the alias before dropping it
	public static void clearUrlAlias(String aliasKey) {
		FakeServerResponseDownloadRequest[] requests;
		// Iterates over a snapshot taken under the lock, so activeRequests may change while requests are cancelled.
		synchronized(FakeServer.class) {
			requests = activeRequests.toArray(new FakeServerResponseDownloadRequest[activeRequests.size()]);
		}
		for (FakeServerResponseDownloadRequest r : requests) {
			if (r.originalRequest().equals(aliasKey)) {
				r.cancel();
			}
		}
		synchronized(FakeServer.class) {
			fileAliasMap.remove(aliasKey);
		}
	}

	public void stopServer() {
		// shouldRun is cleared before the socket is closed, so the accept failure that follows
		// ends the loop instead of rebinding.
		shouldRun = false;
		synchronized(FakeServer.class) {
			fileAliasMap.clear();
		}
		try {
			listenSocket.close();
		} 
		catch (IOException e) {}
	}

	private static int random() {
		int i = secureRandom.nextInt();
		// Shifts negative values up by Integer.MAX_VALUE; for example, -5 becomes 2147483642.
		if (i < 0) 
			i += Integer.MAX_VALUE;
		return i;
	}

	// Tries random loopback ports above 1024 until one can be bound
	private void startListening() {
		// Tries at most 64512 ports. Each try moves forward 1 to 500 steps; for example,
		// startingPort 70000 gives port 70000 % 64512 + 1024 = 6512.
		for (int count = numPorts; count > 0; count--) {
			startingPort += random() % MAX_PORT_STEP + 1;
			int port = startingPort % numPorts + 1024;
			try {
				// A null host name resolves to the loopback address, so only local clients can
				// connect; 50 is the backlog.
				listenSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
				listenPort = port;
				Log.i(LOGKEY,"setting local address to " + DownloadManager.localAddress);
				Log.i(LOGKEY,"Server is listening on port " + listenPort);
				break;
			} 
			catch (IOException e) {}
		}
	}

	public void run() {
		while (shouldRun) {
			try {
				Socket socket = listenSocket.accept();
				// Each accepted socket gets its own request, recorded so that clearUrlAlias can
				// find and cancel it.
				FakeServerResponseDownloadRequest newRequest = new FakeServerResponseDownloadRequest(socket, httpClient);
				synchronized(FakeServer.class) {
					activeRequests.add(newRequest);
				}
			} 
			catch (IOException e) {
				Log.e(LOGKEY, Utilities.generateMessageFromException("Error accepting connection: ", e));
				// A failed accept while still running closes the socket and rebinds a fresh port.
				// After stopServer() closes the socket, the loop exits instead.
				if (shouldRun) {
					try {
						listenSocket.close();
					} 
					catch (IOException e2) {}
					startListening();
				}
			}
		}
	}

	public int listenPort() {
		return listenPort;
	}
}
