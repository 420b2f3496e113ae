/*
 * Checks that a presentation opened with requiresTimeout=true locks after inactivity and unlocks
 * with the PIN. ReVerifyIdentityTest's helpers sign in, reach the home page's web view and set
 * back the last-activity time. The home page is built before the player so the player's
 * security-state messages have a page to reach. The test calls the tracker's timeout check by hand
 * instead of waiting for its timer, and waits for the unlock because it does not happen within the
 * click.
 */
package com.renravia.quantiamd.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.renravia.quantiamd.HomeBrowser;
import com.renravia.quantiamd.HomeWebView;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.ReVerifyIdentityTest;
import com.renravia.quantiamd.login.RecentActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerLockTest extends TestApp.WithServer {
    @Test
    public void ninetySecondsIdleLocksSecurePlayerAndPinUnlocksIt() throws Exception {
        ReVerifyIdentityTest.signIn(server, 3600000);
        ConnectionSettings.setPin("1234");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeWebView page = ReVerifyIdentityTest.homePage(
                Robolectric.buildActivity(HomeBrowser.class).setup().get().findViewById(R.id.layout));
        ReVerifyIdentityTest.homeMessages(page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class)
                .setData(Uri.parse("qmd:/?df=101&ns=demo&requiresTimeout=true&requiresEncryption=false&requiresX=false&webUrl=x"));
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        WebView web = player.findViewById(R.id.playerWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        View lockedOut = player.findViewById(R.id.locked_out);
        // The player starts unlocked.
        assertEquals(View.GONE, lockedOut.getVisibility());

        // 91 s is just past the 90-second limit.
        ReVerifyIdentityTest.lastActivityAgo(91000);
        RecentActivityTracker.sharedTracker().checkForTimeout(); // as the tracker's timer does at 90 s
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, lockedOut.getVisibility());
        // Locking tells the home page that the state is no longer secure.
        assertTrue(ReVerifyIdentityTest.homeMessages(page).contains("securityStateChanged {'secure':false}"));

        // The unlock button brings up the PIN prompt that typePin fills in; the lock lifts later,
        // not within the click, so the test waits for it.
        player.findViewById(R.id.unlock).performClick();
        ReVerifyIdentityTest.typePin("1234");
        TestApp.waitFor(() -> lockedOut.getVisibility() == View.GONE);
        // An exact one-item list: the locking message already read above does not appear again.
        assertEquals(Arrays.asList("securityStateChanged {'secure':true}"), ReVerifyIdentityTest.homeMessages(page));
        // Unlocking with the PIN leaves a valid activity key behind.
        assertTrue(ConnectionSettings.hasValidActivityKey());
    }
}
