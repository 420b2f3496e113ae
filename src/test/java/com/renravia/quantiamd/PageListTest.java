/*
 * Robolectric tests for PageList: each test builds a HomeBrowser, adds a PageList to it, loads the
 * list in the background and then displays it, and checks the groups and pages it draws and what
 * taps on them do. groups() turns a table of group views into one flat list of strings for
 * comparison, and page() picks out one row so a test can click it. Each test must set server and
 * controller, because tearDown destroys the activity, resets the app's process-wide state and
 * stops the server for every test.
 */
package com.renravia.quantiamd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravia.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page list view (J16), added to HomeBrowser by a caller as the class expects. */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {
    /**
     * Set by each test itself, either from a custom content directory or the default one; tearDown
     * calls stop() on it, so a test that leaves it null fails there.
     */
    private StubServer server;
    private ActivityController<HomeBrowser> controller;

    @After
    public void tearDown() throws Exception {
        // Runs after every test in this order: the activity is destroyed first, then the shared
        // static state is put back and the server is stopped.
        controller.destroy();
        TestApp.reset();
        server.stop();
    }

    /** Group title, then "title icon?" of each page, of each group in table. */
    private static List<String> groups(LinearLayout table) {
        // For a table holding one group "Library" with pages "About" (bitmap icon) and
        // "Sample\nDocument" (no bitmap), this yields ["Library", "About icon",
        // "Sample\nDocument"].
        List<String> result = new ArrayList<>();
        for (int g = 0; g < table.getChildCount(); g++) {
            // Every child of the table is cast to ViewGroup and must contain groupLabel and
            // page_group_contents; any other child throws a ClassCastException or
            // NullPointerException.
            ViewGroup group = (ViewGroup) table.getChildAt(g);
            result.add(((TextView) group.findViewById(R.id.groupLabel)).getText().toString());
            ViewGroup pages = group.findViewById(R.id.page_group_contents);
            for (int i = 0; i < pages.getChildCount(); i++) {
                ViewGroup page = (ViewGroup) pages.getChildAt(i);
                // " icon" is appended only when the icon's background is a BitmapDrawable; a null
                // background or any other drawable type adds nothing.
                result.add(((TextView) page.findViewById(R.id.label)).getText()
                        + (page.findViewById(R.id.icon).getBackground() instanceof BitmapDrawable ? " icon" : ""));
            }
        }
        return result;
    }

    /**
     * group indexes the table's children and index the pages inside that group; an index past the
     * end gives null, and a click on it then throws.
     */
    private static ViewGroup page(LinearLayout table, int group, int index) {
        return (ViewGroup) ((ViewGroup) table.getChildAt(group).findViewById(R.id.page_group_contents)).getChildAt(index);
    }

    @Test
    public void aGroupWithoutTitleIsLeftOutAndAnEarlyRedisplayAddsNoSecondCopy() throws Exception {
        // The first group has no title attribute and the second, "Library", has one page, so only
        // the second should be drawn.
        File content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "pageList.xml").toPath(), ("<PageList><Group><Page title=\"Lost\" url=\"/lost.html\"/></Group>"
                + "<Group title=\"Library\"><Page title=\"About\" url=\"/pages/about.html\"/></Group></PageList>").getBytes("UTF-8"));
        // This test starts its own server instead of calling TestApp.startServer, so it must reset
        // the shared state itself.
        TestApp.reset();
        server = StubServer.start(0, 0, content);
        StartApp.pointAt(server);
        HomeBrowserTest.signIn();
        controller = Robolectric.buildActivity(HomeBrowser.class).setup();
        PageList list = new PageList(controller.get());
        controller.get().addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.load(controller.get());
        // display is called twice, with swapped sizes, before the background load can have
        // returned.
        list.display(320, 480);
        list.display(480, 320); // turned before the list came
        // The second display must not add another child to the list.
        assertEquals(1, list.getChildCount());

        // The rows appear only once the background load lands on the main looper, which waitFor
        // keeps running.
        TestApp.waitFor(() -> groups(list.findViewById(R.id.pageListTable)).contains("About"));
        // The untitled group and its "Lost" page are absent, not shown under an empty label.
        assertEquals(Arrays.asList("Library", "About"), groups(list.findViewById(R.id.pageListTable)));
        // The data that arrived after both display calls still fills only one child.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void pageListShowsGroupsAndIconsAndItsTapsAct() throws Exception {
        // startServer resets state, serves the default content directory and points the app's
        // settings at that server.
        server = TestApp.startServer();
        HomeBrowserTest.signIn();
        controller = Robolectric.buildActivity(HomeBrowser.class).setup();
        HomeBrowser home = controller.get();
        PageList list = new PageList(home);
        home.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.load(home);
        list.display(320, 480);
        // Waiting for the form with the icon means the icons are loaded before the three tables
        // below are read.
        TestApp.waitFor(() -> groups(list.findViewById(R.id.pageListTable)).contains("About icon"));
        LinearLayout high = list.findViewById(R.id.pageListTableHigh);
        LinearLayout normal = list.findViewById(R.id.pageListTable);
        LinearLayout tools = list.findViewById(R.id.pageListTableTools);
        assertEquals(Arrays.asList("Start", "Home icon", "Side panel icon"), groups(high));
        assertEquals(Arrays.asList("Library", "About icon", "Sample\nDocument"), groups(normal));
        assertEquals(Arrays.asList("Your preferences", "Connection icon", "Set start page icon"), groups(tools));

        // The first page under Library queues a pageRequest for its url with popToTop set, on the
        // "home" queue of the first panel.
        page(normal, 0, 0).performClick();
        assertTrue(HomeBrowserTest.messages(HomeBrowserTest.panels(home).get(0), "home")
                .contains("pageRequest {'url':'/pages/about.html','popToTop':true}"));
        // The first tools entry starts the Tools activity.
        page(tools, 0, 0).performClick();
        assertEquals(Tools.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The second tools entry opens a list dialog of pages to choose a start page from.
        page(tools, 0, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", dialog.getListView().getAdapter().getItem(0));
        assertEquals("About", dialog.getListView().getAdapter().getItem(1));
        // Item 1 is "About"; the choice is only saved once the positive button is pressed.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/pages/about.html", PreferenceManager.getDefaultSharedPreferences(home).getString("startPage", null));
    }
}
