/*
 * Runs one login-related request off the UI thread and reports the outcome to a listener. The
 * action picks which XML body to build: a credential login, an activity-key request with a
 * password, or a key refresh with an empty element. The body is POSTed over HTTPS to the upload
 * server's /q-http path, and the reply is parsed into a DOM document in the background. Back on
 * the UI thread, the root element's attributes decide between failure and success; on success they
 * are stored in ConnectionSettings. failMessage and _password carry state from the background step
 * to that final step.
 */
package com.renravia.quantiamd.login;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class LoginAttempt extends AsyncTask<String, String, Document> {
	
	private final static String LOGKEY = Utilities.makeLogTag(LoginAttempt.class);
	
	/**
	 * Callbacks are made from onProgressUpdate and onPostExecute, so AsyncTask runs them on the UI
	 * thread.
	 */
	public interface LoginAttemptListener {
		void attemptFailed (String failMessage);
		void attemptSucceeded ();
		void updateLoginProgress (String progress);
	}
	
	private LoginAttemptListener listener;
	private Resources resources;
	/**
	 * Set in doInBackground for LOGIN and GET_ACTIVITY_KEY and left null for REFRESH_ACTIVITY_KEY.
	 * onPostExecute saves it as the PIN password only after a non-error reply.
	 */
	private String _password;
	/**
	 * Written by a document writer or a network catch block; onPostExecute passes it to fail()
	 * when no document came back. It stays null if no request body was built and no exception was
	 * caught.
	 */
	private String failMessage;
	
	public enum LoginAttemptAction {
		LOGIN,
		GET_ACTIVITY_KEY,
		REFRESH_ACTIVITY_KEY
	} 
	
	private LoginAttemptAction action;
	
	/**
	 * resources may be null; progress messages are then skipped and failure messages become
	 * resource ids as numbers.
	 */
	LoginAttempt(Resources r, LoginAttemptListener loginListener, LoginAttemptAction theAction) {
		resources = r;
		listener = loginListener;
		action = theAction;
		Log.i(LOGKEY, "LoginAction: " + action);
	}

	@Override
	protected Document doInBackground(String... loginArgs) {
		// Stays null whenever a caught exception ends the request, which sends onPostExecute to
		// fail(failMessage).
		Document result = null;
		if (resources != null)
			{publishProgress(resources.getString(R.string.preparing));}
		String doc = null;
		if (action == LoginAttemptAction.LOGIN) { //user and password
			// LOGIN expects the arguments in the order user, then password.
			_password = loginArgs[1];
			doc = writeLoginDocument(loginArgs[0], loginArgs[1]);
		} else if (action == LoginAttemptAction.GET_ACTIVITY_KEY) { //just key
			// GET_ACTIVITY_KEY ignores index 0. Only a null password, not an empty one, falls back
			// to the stored PIN password.
			String pswd = loginArgs[1];
			if (pswd == null) { 
				pswd = ConnectionSettings.getPasswordForPin(); 
			}
	                _password = pswd;
	                doc = writeGetActivityKeyDocument(pswd);
		} else if (action == LoginAttemptAction.REFRESH_ACTIVITY_KEY) {
			// REFRESH_ACTIVITY_KEY reads no arguments; its request relies on the headers added
			// below.
			doc = writeRefreshActivityKeyDocument();
		}
		
		// Now, send the request and parse the result.
		if (doc != null) {
			InputStream resultStream = null;
			try {
				// Keep-alive is off only for this request and is set back to true in finally,
				// whatever the outcome.
				System.setProperty("http.keepAlive", "false");
				Log.i(LOGKEY, "Making request:" + DownloadManager.uploadServerAddress());
				
				if (resources != null)
					{publishProgress(resources.getString(R.string.connecting));}
				URL url = new URL("https://" + DownloadManager.uploadServerAddress() + "/q-http");
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				
				// LOGIN gets no extra headers; the two key actions get header sets from
				// ConnectionSettings.
				if (action == LoginAttemptAction.GET_ACTIVITY_KEY) {
					ConnectionSettings.addHeadersToSecureRequest(urlConnection);
				} else if (action == LoginAttemptAction.REFRESH_ACTIVITY_KEY) {
					ConnectionSettings.addHeadersToSecurePlusRequest(urlConnection);
				}
				
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				
				OutputStream logStream = urlConnection.getOutputStream();
				// getBytes uses the platform default charset, which on Android is UTF-8 and
				// matches the declared document encoding. Opening the output stream already
				// connects, so connect() below does not open a second connection.
				logStream.write(doc.getBytes());
				logStream.close();
				
				urlConnection.connect();
				// The status is only logged. A status of 400 or more makes getInputStream throw
				// IOException, which is reported as couldNotConnect.
				Log.i(LOGKEY, "Got response!" + urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage());
				
				if (resources != null)
					{publishProgress(resources.getString(R.string.parsing_result));}
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				resultStream = urlConnection.getInputStream();
				result = documentBuilder.parse(resultStream);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				failMessage = Utilities.generateMessageFromException(null, e);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				failMessage = Utilities.generateMessageFromException(null, e);
			} catch (IOException e) {
				e.printStackTrace();
				failMessage = getFailMessage(R.string.couldNotConnect);
			} catch (SAXException e) {
				e.printStackTrace();
				failMessage = getFailMessage(R.string.couldNotLogin);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				failMessage = Utilities.generateMessageFromException(null, e);
			} finally {
				System.setProperty("http.keepAlive", "true");
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first string of each publishProgress call is forwarded.
	 */
	protected void onProgressUpdate(String... progress) {
		if (listener != null) 
			{listener.updateLoginProgress(progress[0]);}
	}
	
	// This runs on the UI thread again.
	protected void onPostExecute(Document result) {
		// Parse the result, and if successful store the user_name, pls, and plt.
		if (result != null) {
			Node root = result.getFirstChild();
			if (root != null) {
				NamedNodeMap attr = root.getAttributes();
				Node type = attr.getNamedItem("type");
				// For an error reply, the text under the first <text> element picks the message.
				// "Invalid password" gives badPassword; any other text, or none, gives
				// emailNotFound.
				if (type != null && type.getNodeValue().equals("error")) {
					NodeList textElements = result.getElementsByTagName("text");
					Node theText = null;
					if (textElements != null && textElements.getLength() > 0) {
						theText = textElements.item(0).getFirstChild();
					}
					if (theText != null && theText.getNodeValue() != null) {
						Log.i(LOGKEY, "Text contents:" + theText.getNodeValue());
					} 
					if (theText != null && theText.getNodeValue() != null && theText.getNodeValue().contains("password")) {
						fail(getFailMessage(R.string.badPassword));
					} else {
						fail(getFailMessage(R.string.emailNotFound));
					}
				} else {
					try {
						String user_name;
						String pls;
						String plt;
						// Only a LOGIN reply must carry user_name, pls and plt. A missing
						// attribute makes getNamedItem return null, and the resulting
						// NullPointerException reaches the outer catch as couldNotLogin.
						if (action == LoginAttemptAction.LOGIN) {
							user_name = attr.getNamedItem("user_name").getNodeValue();
							pls = attr.getNamedItem("pls").getNodeValue();
							plt = attr.getNamedItem("plt").getNodeValue();
							ConnectionSettings.setAuthentication(user_name, pls, plt);
							RecentActivityTracker.sharedTracker().markHasProvenIdentity();
						} 

						if (_password != null) {
							ConnectionSettings.setPasswordForPin(_password);
						}
						try {
							// A missing act or act_expires_in also throws NullPointerException,
							// which the inner catch does not handle. The outer catch then reports
							// failure, even though authentication and the PIN password may already
							// be stored.
							String act = attr.getNamedItem("act").getNodeValue();
							String act_expires_in_string = attr.getNamedItem("act_expires_in").getNodeValue();
							long act_expires_in = Long.parseLong(act_expires_in_string);

							// The offset is added to epoch milliseconds, so it is read as
							// milliseconds: "3600000" expires one hour from now. A non-numeric
							// value only logs an error, skips storing the key, and still reports
							// success.
							Date expires = new Date(new Date().getTime() + act_expires_in);
								ConnectionSettings.setActivityKey(act, expires);
						} catch (NumberFormatException e) {
							Log.e(LOGKEY, "Couldn't parse expiration: " + e.getLocalizedMessage());
						}
						success();
					} catch (Exception e) {
						fail(getFailMessage(R.string.couldNotLogin));
					}
				}
			} else {
				// The parse produced a document with no child, so failMessage is usually still
				// null here.
				fail(failMessage);
			}
		} else {
			fail(failMessage);
		}
	}
	
	/**
	 * Without resources the id is returned as its decimal string, so callers always get a non-null
	 * message.
	 */
	private String getFailMessage(int resourceID) {
		if (resources == null) {
			return Integer.toString(resourceID);
		} else {
			return resources.getString(resourceID);
		}
	}
	
	private void fail(String message) {
		if (listener != null)
			{listener.attemptFailed(message);}
	}
	
	private void success() {
		if (listener != null)
			{listener.attemptSucceeded();}	
	}	

	/**
	 * Builds a get_activity_key element with password, web="true" and the device class and type.
	 * Any serializer exception yields null and sets failMessage, and doInBackground then skips the
	 * network step.
	 */
	private String writeGetActivityKeyDocument(String pswd) {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);
			s.startTag("", "get_activity_key");
			s.attribute("", "password", pswd);
			s.attribute("", "web", "true");
			s.attribute("", "deviceclass", ConnectionSettings.deviceClass());
			s.attribute("", "devicetype", ConnectionSettings.deviceType());
			s.endTag("", "get_activity_key");
			s.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			failMessage = Utilities.generateMessageFromException(
					"Error creating login document:", e);
			return null;
		}
	}
 
	/**
	 * An empty refreshLastActivity element; the credentials for this request travel only in the
	 * headers added in doInBackground.
	 */
	private String writeRefreshActivityKeyDocument(){
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);
			s.startTag("", "refreshLastActivity");
			s.endTag("", "refreshLastActivity");
			s.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			failMessage = Utilities.generateMessageFromException(
					"Error creating login document:", e);
			return null;
		}
	}
	
	/**
	 * Builds an authenticate element whose id attribute is the user string as given, not trimmed.
	 */
	private String writeLoginDocument(String user, String pswd) {
		XmlSerializer s = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			s.setOutput(writer);
			s.startDocument("UTF-8", true);
			s.startTag("", "authenticate");
			s.attribute("", "id", user);
			s.attribute("", "password", pswd);
			s.attribute("", "web", "true");
			s.attribute("", "deviceclass", ConnectionSettings.deviceClass());
			s.attribute("", "devicetype", ConnectionSettings.deviceType());
			s.endTag("", "authenticate");
			s.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			failMessage = Utilities.generateMessageFromException(
					"Error creating login document:", e);
			return null;
		}
	}
}
