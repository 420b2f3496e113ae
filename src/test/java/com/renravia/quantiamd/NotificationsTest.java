package com.renravia.quantiamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMessaging;
import com.renravia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends TestApp.WithServer {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service the push stand-in's broadcast started, as the system would. */
    private void runStartedService() throws Exception {
        // A one-element array so that the lambda can store the intent it polls for.
        final Intent[] started = new Intent[1];
        TestApp.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(C2DMReceiver.class.getName(), started[0].getComponent().getClassName());
        // The service is built with the started intent and its handler is called directly on the
        // test thread.
        Robolectric.buildService(C2DMReceiver.class, started[0]).create().get().onHandleIntent(started[0]);
    }

    /** Taps the checkbox, lets the push stand-in answer, and waits for the progress dialog to close. */
    private void toggle(MainPreferences preferences) throws Exception {
        // Item 0 of the list is the allow-notifications checkbox.
        shadowOf(preferences.getListView()).performItemClick(0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The task must be waiting before the receiver wakes it.
        TestApp.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                e.getKey().getState() == Thread.State.WAITING
                        && Arrays.toString(e.getValue()).contains("C2DMRegistrationTask.doInBackground")));
        runStartedService();
        TestApp.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void notificationsOnRegistersWithServerAndOffUnregisters() throws Exception {
        // The application-preferences action must resolve to MainPreferences within the app's
        // package.
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(settings, 0).activityInfo.name;
        assertEquals(MainPreferences.class.getName(), name);
        MainPreferences preferences = Robolectric.buildActivity(MainPreferences.class, settings).setup().get();
        CheckBoxPreference allow = (CheckBoxPreference) preferences.findPreference(C2DMReceiver.ALLOW_NOTIFICATIONS);

        toggle(preferences);
        assertTrue(allow.isChecked());
        // Turning notifications on stores a non-empty registration id and sends it to the server
        // in a register request.
        String id = C2DMessaging.getRegistrationId(app);
        assertFalse(id.isEmpty());
        List<StubServer.Received> told = server.registrations();
        assertEquals(1, told.size());
        assertEquals("register", told.get(0).kind);
        assertTrue(told.get(0).text(), told.get(0).text().contains(id));

        // Turning them off clears the id to an empty string and sends an unregister request.
        toggle(preferences);
        assertFalse(allow.isChecked());
        assertEquals("", C2DMessaging.getRegistrationId(app));
        assertEquals("unregister", server.registrations().get(1).kind);
        preferences.finish();
    }

    @Test
    public void dialogClosesWhenNothingChangesAndWhenTheAnswerComesBeforeTheTaskWaits() throws Exception {
        // Checked but not registered, as a failed registration leaves it: unchecking changes nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(C2DMReceiver.ALLOW_NOTIFICATIONS, true).commit();
        // With the stored preference checked but no registration, unchecking has nothing to do,
        // and its dialog must still close.
        MainPreferences preferences = Robolectric.buildActivity(MainPreferences.class).setup().get();
        shadowOf(preferences.getListView()).performItemClick(0);
        final Dialog unchanged = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !unchanged.isShowing());

        // The service runs while the lock is held, so its answer is in place before the task can
        // wait for it; the dialog must close all the same.
        synchronized (C2DMReceiver.getLock()) { // the task cannot begin to wait before the receiver answers
            shadowOf(preferences.getListView()).performItemClick(0);
            runStartedService();
        }
        final Dialog registering = ShadowDialog.getLatestDialog();
        TestApp.waitFor(() -> !registering.isShowing());
        assertFalse(C2DMessaging.getRegistrationId(app).isEmpty());
        preferences.finish();
    }

    @Test
    public void pushedCountShowsNotificationOpeningHome() throws Exception {
        // A RECEIVE broadcast carrying a count starts the receiver service, which posts a
        // notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("count", "3"));
        runStartedService();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title comes from a string resource, the text includes the count ("3" gives "You have
        // 3 new items."), and tapping the notification opens HomeBrowser.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.new_content_avaialble), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have 3 new items.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeBrowser.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
