/*
 * Exercises the audio message flow that the home panel's script drives through HomeWebView:
 * recording in an AudioRecorder dialog, listing the stored rows through AudioMessageManager, and
 * reviewing a recording in an AudioReviewer dialog to play it, delete it or submit it to the stub
 * server. Each test starts from a signed-in HomeBrowser whose home panel has already reported
 * started, with external storage reported as mounted. Dialogs are fetched as the latest dialog
 * after the main looper idles. Results are checked in four places: the last script evaluated on
 * the panel, the JSON the manager returns, the files in the recorder folder and the uploads the
 * stub server received.
 */
package com.renravia.quantiamd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renravia.quantiamd.login.LoginScreen;
import com.renravia.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioMessageTest extends TestApp.WithServer {
    /**
     * Built fresh for each test by openHome and destroyed in tearDown.
     */
    private ActivityController<HomeBrowser> home;
    private HomeWebView page; // the home panel, whose script calls the "HomeBrowser" interface

    @Before
    public void setUp() throws Exception {
        // Recordings live under the external storage directory, so the mounted state is set before
        // the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        home = openHome();
        page = homePanel(home.get().findViewById(R.id.layout));
        // Idling here runs the scripts that the start sequence queues, so a later evaluated() call
        // reads a script the test itself caused and not one left over from startup.
        page.started();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        home.destroy();
    }

    /** Signs in on the login screen, then opens the home page as the app does after it. */
    static ActivityController<HomeBrowser> openHome() throws Exception {
        // Signs in through the real login form against the stub server, so the app's credentials
        // come from a sign-in response and not from values set directly.
        final LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddress)).setText("doctor@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        // The login completes asynchronously, so the home activity is only built once the login
        // screen has finished.
        TestApp.waitFor(login::isFinishing);
        return Robolectric.buildActivity(HomeBrowser.class).setup();
    }

    /**
     * Depth-first search through the view tree that returns the first HomeWebView in child order,
     * or null when there is none.
     */
    private static HomeWebView homePanel(View view) {
        if (view instanceof HomeWebView) {
            return (HomeWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HomeWebView found = homePanel(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that scripts posted to the main looper run, then returns only the last one;
     * any script evaluated earlier in the same idle is not seen.
     */
    private String evaluated() {
        idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private AudioRecorder openRecorder() {
        // The arguments shape the stored row: "upload" becomes the path "/upload", "audioMsg" the
        // cmd, "course=7" is appended to the query, and "home" is the panel named in the refresh
        // script.
        page.recordNewAudioMessage("upload", "audioMsg", "home", "course=7");
        idle();
        // The cast fails unless the recorder dialog is the newest dialog.
        return (AudioRecorder) ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordStoresTheMessageAndRefreshesThePanel() throws Exception {
        AudioRecorder recorder = openRecorder();
        // Pressing done before start closes the dialog and stores nothing, so the list stays
        // empty.
        recorder.findViewById(R.id.cancelAndDoneButton).performClick();
        assertFalse(recorder.isShowing());
        assertEquals("{\"audioMsgInfoList\":[]}", AudioMessageManager.retrieveAllAudioMsgInfo(home.get()));

        recorder = openRecorder();
        final Button start = recorder.findViewById(R.id.startButtonAndStatusLabel);
        start.performClick();
        // The start button doubles as the status label; waiting for one second of elapsed time
        // ensures a recording is really in progress before it is finished.
        TestApp.waitFor(() -> start.getText().toString().equals("Recording (0:01)"));
        // Taken before the done press, so a timestamp recorded when the recording finishes must be
        // at least this value.
        long before = System.currentTimeMillis();
        recorder.findViewById(R.id.cancelAndDoneButton).performClick();
        assertFalse(recorder.isShowing());
        // A finished recording tells the panel named in the request to refresh its list.
        assertEquals("refreshAudioMsgListAndroid('home')", evaluated());

        JSONArray list = new JSONObject(AudioMessageManager.retrieveAllAudioMsgInfo(home.get())).getJSONArray("audioMsgInfoList");
        assertEquals(1, list.length());
        JSONObject message = list.getJSONObject(0);
        String ts = message.getString("recDoneTimestamp");
        assertTrue(Long.parseLong(ts) >= before);
        assertEquals(ts + ".m4a", message.getString("fileName"));
        // Built from the request as "/" + path + "?cmd=" + cmd + "&file=" + fileName + "&" +
        // extra; a timestamp of 1700000000000 gives
        // "/upload?cmd=audioMsg&file=1700000000000.m4a&course=7".
        assertEquals("/upload?cmd=audioMsg&file=" + ts + ".m4a&course=7", message.getString("submitUrl"));
        File location = new File(message.getString("fileLocation"));
        // Only the folder and the suffix of the file on disk are checked, not its exact name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), AudioRecorder.AUDIO_RECORDER_FOLDER), location.getParentFile());
        assertTrue(location.getName().endsWith(".m4a"));
        assertEquals(0, message.getInt("submitted"));
        assertEquals("0.000", message.getString("sizeInMb")); // Robolectric's MediaRecorder writes nothing
        assertEquals("Dr Test", message.getString("userEmail"));
    }

    @Test
    public void listGivesTheStoredMessagesNewestFirst() throws Exception {
        // Two recordings are made. The 5 ms sleep keeps their done timestamps from falling in the
        // same millisecond, so the strict newer-than check below can hold.
        for (int i = 0; i < 2; i++) {
            AudioRecorder recorder = openRecorder();
            recorder.findViewById(R.id.startButtonAndStatusLabel).performClick();
            Thread.sleep(5);
            recorder.findViewById(R.id.cancelAndDoneButton).performClick();
        }
        String all = AudioMessageManager.retrieveAllAudioMsgInfo(home.get());
        JSONArray list = new JSONObject(all).getJSONArray("audioMsgInfoList");
        assertEquals(2, list.length());
        // The list is ordered newest first by recDoneTimestamp.
        assertTrue(list.getJSONObject(0).getLong("recDoneTimestamp") > list.getJSONObject(1).getLong("recDoneTimestamp"));

        page.getAudioMsgList("showMessages", "home");
        String script = evaluated();
        // The script calls the callback handler with a number (digits, dot or exponent), the
        // callback name, and the list as a single-quoted literal.
        assertTrue(script, script.matches("getAudioMsgListCompletedAndroid\\([\\d.E]+, 'showMessages', '.*'\\)"));
        // Double quotes in the JSON are backslash-escaped inside the literal, so {"a":1} is
        // embedded as {\"a\":1}.
        assertTrue(script.endsWith(", '" + all.replace("\"", "\\\"") + "')"));
    }

    /** A recording as a device leaves it: the file in QAudioRecorder (Robolectric records nothing) and its row. */
    private File recording(String name, byte[] sound) throws Exception {
        // The file on disk gets "000" before the extension, while the row's fileName does not; the
        // reviewer is opened by fileName, and the row's fileLocation leads to the real file.
        File file = new File(new File(Environment.getExternalStorageDirectory(), AudioRecorder.AUDIO_RECORDER_FOLDER), name + "000.m4a");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), sound);
        // The row is stored as not submitted, with the name doubling as its done timestamp and a
        // size of "0.000".
        AudioMessageManager.saveNewAudioMsgInfo(home.get(), name + ".m4a", file.getPath(),
                "/upload?cmd=audioMsg&file=" + name + ".m4a&course=7", 0, name, "0.000", "Dr Test");
        return file;
    }

    /**
     * Opens the reviewer for the row whose fileName matches, naming "home" as the panel to refresh
     * afterwards.
     */
    private AudioReviewer openReviewer(String fileName) {
        page.reviewAudioMessage(fileName, "Recorded today", "home", "Dr Test");
        idle();
        return (AudioReviewer) ShadowDialog.getLatestDialog();
    }

    @Test
    public void submitPostsTheRecordingWithTokenSenderAndRecipient() throws Exception {
        // The body is arbitrary bytes; the upload is compared with them byte for byte.
        byte[] sound = "not really AAC, but bytes all the same".getBytes("UTF-8");
        File file = recording("3725400", sound);
        // The recipient list arrives as JSON before the reviewer opens, with the two entries given
        // out of the order the spinner shows them in.
        page.sendAudioRecipients("[{\"userId\":2,\"userEmailAddress\":\"zed@example.com\",\"userDisplayName\":\"Zed\"},"
                + "{\"userId\":1,\"userEmailAddress\":\"ann@example.com\",\"userDisplayName\":\"Ann\"}]");
        AudioReviewer reviewer = openReviewer("3725400.m4a");
        // On a fresh reviewer this button starts the submit step, which fills the recipient
        // spinner.
        reviewer.findViewById(R.id.submitAndNoButton).performClick();
        idle();
        Spinner recipients = reviewer.findViewById(R.id.recipientSelect);
        // Two recipients plus an entry at position 0 that is not a recipient; OK stays disabled
        // while it is selected.
        assertEquals(3, recipients.getCount());
        assertEquals("Ann", recipients.getItemAtPosition(1).toString());
        assertEquals("Zed", recipients.getItemAtPosition(2).toString());
        Button ok = reviewer.findViewById(R.id.playAndOKAndYesButton);
        assertFalse(ok.isEnabled());
        recipients.setSelection(1);
        idle();
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(reviewer.isShowing());
        assertEquals("refreshAudioMsgListAndroid('home')", evaluated());
        // The file is deleted and the row marked submitted as soon as OK is pressed, before the
        // upload is seen; the upload itself is awaited below.
        assertFalse(file.exists());
        JSONObject message = new JSONObject(AudioMessageManager.retrieveAllAudioMsgInfo(home.get())).getJSONArray("audioMsgInfoList").getJSONObject(0);
        assertEquals(1, message.getInt("submitted"));

        TestApp.waitFor(() -> server.uploads().size() == 1);
        StubServer.Received upload = server.uploads().get(0);
        assertTrue(upload.secure);
        assertEquals("/upload", upload.path);
        // The query is the row's submitUrl query followed by the token, the form-encoded sender
        // name (with + for the space) and emailRecipients, a URL-encoded JSON object whose
        // recipientsArray holds only the chosen recipient.
        assertEquals("cmd=audioMsg&file=3725400.m4a&course=7&token=funuk&sender=Dr+Test&emailRecipients="
                + "%7B%22recipientsArray%22%3A%5B%7B%22userId%22%3A1%2C%22userEmailAddress%22%3A%22ann%40example.com%22%2C"
                + "%22userDisplayName%22%3A%22Ann%22%7D%5D%7D", upload.query);
        // The upload is labelled audio/mpeg even though the file is .m4a.
        assertEquals("audio/mpeg", upload.header("Content-Type"));
        assertArrayEquals(sound, upload.body);
    }

    @Test
    public void aFailedSubmitKeepsTheRecordingAndAQuoteInTheListKeepsItsScriptWhole() throws Exception {
        // The file is 2,100,000 bytes long. The failure is reported within the OK press: the error
        // toast is checked with no waiting, the file is kept and the row stays unsubmitted.
        File file = recording("1700000000000", new byte[2100000]); // over the 2 MB an upload may take
        page.sendAudioRecipients("[{\"userId\":1,\"userEmailAddress\":\"ann@example.com\",\"userDisplayName\":\"Ann\"}]");
        AudioReviewer reviewer = openReviewer("1700000000000.m4a");
        reviewer.findViewById(R.id.submitAndNoButton).performClick();
        ((Spinner) reviewer.findViewById(R.id.recipientSelect)).setSelection(1);
        idle();
        reviewer.findViewById(R.id.playAndOKAndYesButton).performClick();
        assertFalse(reviewer.isShowing());
        assertEquals(home.get().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
        JSONObject message = new JSONObject(AudioMessageManager.retrieveAllAudioMsgInfo(home.get())).getJSONArray("audioMsgInfoList").getJSONObject(0);
        assertEquals(0, message.getInt("submitted"));

        // Adds a row whose user field holds both quote characters, to check that the list literal
        // in the callback script is escaped for both.
        AudioMessageManager.saveNewAudioMsgInfo(home.get(), "1.m4a", file.getPath(), "/upload?cmd=audioMsg&file=1.m4a", 0, "1", "0.000", "Dr \"Bob\" O'Brien");
        page.getAudioMsgList("showMessages", "home");
        String script = evaluated();
        // 17 is the length of "'showMessages', '", so the tokenizer starts at the first character
        // of the list literal.
        JSONTokener literal = new JSONTokener(script.substring(script.indexOf("'showMessages', '") + 17));
        // nextString reads up to the first unescaped single quote and undoes backslash escapes; an
        // unescaped apostrophe in the data would end the literal early and make the next two
        // checks fail.
        String json = literal.nextString('\'');
        assertEquals(')', literal.next());
        // The decoded literal must equal the manager's JSON exactly, which means the escaping
        // loses nothing.
        assertEquals(AudioMessageManager.retrieveAllAudioMsgInfo(home.get()), json);
        assertEquals("Dr \"Bob\" O'Brien", new JSONObject(json).getJSONArray("audioMsgInfoList").getJSONObject(0).getString("userEmail"));
    }

    @Test
    public void playHandsTheFileToAPlayerAndDeleteAsksFirst() throws Exception {
        File file = recording("1700000000000", new byte[] {1, 2, 3});
        AudioReviewer reviewer = openReviewer("1700000000000.m4a");
        reviewer.findViewById(R.id.playAndOKAndYesButton).performClick();
        assertFalse(reviewer.isShowing());
        Intent play = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals("audio/*", play.getType());

        reviewer = openReviewer("1700000000000.m4a");
        // Delete first asks for confirmation in the message label; the submit button then acts as
        // No and leaves both the file and the row in place.
        reviewer.findViewById(R.id.deleteButton).performClick();
        assertEquals(home.get().getString(R.string.areYouSureDelete), ((TextView) reviewer.findViewById(R.id.msgLabel)).getText().toString());
        reviewer.findViewById(R.id.submitAndNoButton).performClick();
        assertFalse(reviewer.isShowing());
        assertTrue(file.exists());

        reviewer = openReviewer("1700000000000.m4a");
        reviewer.findViewById(R.id.deleteButton).performClick();
        // Confirming deletes the file and the row, then refreshes the panel, leaving the list
        // empty.
        reviewer.findViewById(R.id.playAndOKAndYesButton).performClick();
        assertFalse(reviewer.isShowing());
        assertEquals("refreshAudioMsgListAndroid('home')", evaluated());
        assertFalse(file.exists());
        assertEquals("{\"audioMsgInfoList\":[]}", AudioMessageManager.retrieveAllAudioMsgInfo(home.get()));
    }
}
