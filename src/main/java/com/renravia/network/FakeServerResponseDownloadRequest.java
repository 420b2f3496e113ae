/*
 * Accepts one HTTP request from a local socket, resolves the resource it names, and answers as if
 * it were the server, using bytes supplied by the parent class's download machinery. The
 * constructor parses the request head, reads any Range header and the HEAD method, then calls
 * initialize and start. receivedHeaders later writes the status line and headers, and
 * handleNewData streams the body to the socket. tearDown flushes, closes the socket and
 * unregisters the request from FakeServer; it is also the path taken on any parse failure.
 */
package com.renravia.network;

import android.util.Log;

import com.renravia.quantiamd.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.io.HttpRequestParser;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.impl.io.SocketOutputBuffer;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicStatusLine;

/**
 * A download request that pretends to be a server.
 * This request parses a HTTP request from a socket and then writes a faked response back to it.
 */
public class FakeServerResponseDownloadRequest extends DownloadRequest {

	private static final String LOGKEY = Utilities
			.makeLogTag(FakeServerResponseDownloadRequest.class);

	private HttpClient httpClient;
	private Socket socket;
	private OutputStream outputStream;
	private String originalRequest = "";
	private SocketOutputBuffer mSocketOutputBuffer;
	private HttpResponseWriter mHttpWriter;
	private boolean isHeadRequest;
	private String resource;
	/**
	 * Each instance takes the next value of the static counter; the number only prefixes log lines
	 * so that concurrent requests can be told apart.
	 */
	private int requestId = totalRequestId++;

	private static int totalRequestId;

	private static int WRITE_SIZE = 1024 * 40;

	FakeServerResponseDownloadRequest(Socket socket, HttpClient httpClient) {
		this.httpClient = httpClient;
		this.socket = socket;

		try {
			HttpRequestFactory requestFactory = new DefaultHttpRequestFactory();
			SocketInputBuffer sib = new SocketInputBuffer(socket, 512,
					httpClient.getParams());
			HttpRequestParser requestParser = new HttpRequestParser(sib,
					new BasicLineParser(), requestFactory,
					httpClient.getParams());
			// parse reads from the socket, so the constructor blocks until the client has sent a
			// request head.
			HttpMessage head = requestParser.parse();
			if (head instanceof HttpRequest) {
				HttpRequest request = (HttpRequest) head;
				originalRequest = request.getRequestLine().getUri();
				if (originalRequest.startsWith("/__MAP__/")) {
					// This is a map request
					resource = FakeServer
							.getActualUrlForRequest(originalRequest);
				} else {
					resource = originalRequest;
				}
				// A null resource ends the request without writing any response.
				if (resource == null) {
					tearDown();
				} else {
					int startOffset = 0;
					// The open-ended default stays below Integer.MAX_VALUE, which leaves headroom
					// for the end + 1 arithmetic in receivedHeaders.
					int endOffset = Integer.MAX_VALUE - 1000;
					Header rangeHeader = request.getFirstHeader("Range");
					if (rangeHeader != null) {
						String rangeValue = rangeHeader.getValue().replace(
								"bytes=", "");
						if (rangeValue.contains("-")) {
							// Example: "bytes=100-199" becomes "100-199" and splits into two
							// parts, giving 100 to 199. "bytes=100-" gives one part because split
							// drops the trailing empty string, so only the start is set. A part
							// that is not a number throws, and the outer catch turns that into
							// tearDown.
							String [] splitRange = rangeValue.split("-");
							if (splitRange.length == 1) {
								startOffset = Integer.parseInt(splitRange[0]);
							} else if (splitRange.length == 2) {
								startOffset = Integer.parseInt(splitRange[0]);
								endOffset = Integer.parseInt(splitRange[1]);
							}
						}
						Log("Got interesting range of " + startOffset + " to "
								+ endOffset);
					}
					if (request.getRequestLine().getMethod().equals("HEAD")) {
						Log("Got head request");
						isHeadRequest = true;
					}

					outputStream = socket.getOutputStream();

					initialize(resource, startOffset, endOffset);
					start();
				}
			} else {
				socket.close();
			}
		} catch (Exception e) {
			LogE("Exception reading header: ", e);
			e.printStackTrace();
			tearDown();

		}
	}

	/**
	 * Each close step catches its own IOException, so a failure in one still lets the later steps
	 * run.
	 */
	@Override
	protected void tearDown() {
		super.tearDown();
		FakeServer.removeDownloadRequest(this);
		try {

			if (mSocketOutputBuffer != null) {
				mSocketOutputBuffer.flush();
				outputStream = null;
			}
			if (outputStream != null) {
				outputStream.flush();
				outputStream = null;
			}
		} catch (IOException e) {
		}
		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
			} catch (IOException e) {
			}
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void receivedHeaders(String contentType, int contentLength,
			String resolvedKey, long maxAgeSeconds) {
		synchronized (this) {
			HttpResponse message = new BasicHttpResponse(new BasicStatusLine(
					HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK"));
			message.setHeader("Content-Type", contentType);
			// startOffset and endOffset here are not declared in this class and are not the
			// constructor locals. Example: contentLength 1000 with range 100 to 199 gives min(200,
			// 1000) - 100 = 100 bytes; with no range, start 0 and the large default end give the
			// full 1000.
			int len = Math.min(endOffset + 1, contentLength) - startOffset;
			message.setHeader("Content-Length", Integer.toString(len));
			// Only HTML keeps the upstream cache lifetime; every other type is sent with
			// max-age=0.
			if (contentType != null && contentType.equals("text/html")) {
				message.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
			} else {
				message.setHeader("Cache-Control", "max-age=" + 0);
			}
			// With the range above, a start of 100 selects 206 and Content-Range "bytes
			// 100-199/1000"; with no range, start 0 and an end above the length keep 200 OK.
			if (startOffset > 0 || endOffset < contentLength) {
				message.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_PARTIAL_CONTENT, "Partial Content");
				message.setHeader("Content-Range", "bytes " + startOffset + "-"
						+ Math.min(endOffset, (contentLength - 1)) + "/"
						+ contentLength);
			}
			message.setHeader("Connection", "close");

			try {
				mSocketOutputBuffer = new SocketOutputBuffer(socket, 512,
						httpClient.getParams());
				mHttpWriter = new HttpResponseWriter(mSocketOutputBuffer,
						BasicLineFormatter.DEFAULT, httpClient.getParams());
			} catch (Exception e) {
				LogE("Error writing headers: ", e);
				cancel();
				return;
			}
			try {
				mHttpWriter.write(message);
				mSocketOutputBuffer.flush();

				// A HEAD request gets the headers only: the download is cancelled instead of being
				// passed on for body data.
				if (!isHeadRequest) {
					super.receivedHeaders(contentType, contentLength,
							resolvedKey, maxAgeSeconds);
				} else {
					cancel();
				}
			} catch (IOException e) {
				LogE("Error writing headers: ", e);
				cancel();
			} catch (HttpException e) {
				LogI("Error writing headers: ", e);
				cancel();
			}
		}
	}

	public String originalRequest() {
		return originalRequest;
	}

	@Override
	protected boolean handleNewData(byte[] data) {
		boolean success = false;
		// A HEAD response carries no body, so any data that still arrives cancels the download and
		// returns false.
		if (isHeadRequest) {
			cancel();
		} else {
			try {
				// Example: 100000 bytes go out as writes of 40960, 40960 and 18080. Any write
				// failure is logged and false is returned.
				for (int i = 0; i < data.length; i += WRITE_SIZE) {
					int bytesToWrite = Math.min(WRITE_SIZE, data.length - i);
					outputStream.write(data, i, bytesToWrite);
				}

				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				LogE("Error writing data: ", e);
			}
		}
		return success;
	}

	private void Log(String message) {
		Log.i(LOGKEY, requestId + ": " + resource + ": " + message);
	}

	private void LogI(String message, Throwable t) {
		Log.e(LOGKEY, requestId + ": " + resource + ": "
				+ Utilities.generateMessageFromException(message, t));
	}

	private void LogE(String message, Throwable t) {
		Log.e(LOGKEY, requestId + ": " + resource + ": "
				+ Utilities.generateMessageFromException(message, t));
	}

}
