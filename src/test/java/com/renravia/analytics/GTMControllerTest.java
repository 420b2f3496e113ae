/*
 * Checks what GTMController pushes to the Tag Manager data layer: one event map each for the
 * register and reset buttons, and the maps pushEvent builds from query-style strings. Each
 * assertion compares the full list of pushed maps, so it relies on tearDown's TestApp.reset
 * leaving nothing behind from an earlier test.
 */
package com.renravia.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.android.gms.tagmanager.TagManager;
import com.renravia.quantiamd.R;
import com.renravia.quantiamd.TestApp;
import com.renravia.quantiamd.login.LoginScreen;
import com.renravia.quantiamd.login.WelcomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GTMControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestApp.reset();
    }

    private List<Map<String, Object>> pushed() {
        return TagManager.getInstance(app).getDataLayer().getPushedMaps();
    }

    /**
     * Reads alternating keys and values, so map("a", "1") gives {a=1}; an odd count runs past the
     * end of the array.
     */
    private static Map<String, Object> map(String... pairs) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void registerAndResetButtonsPushTheirEvents() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.registerButton).performClick();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login.findViewById(R.id.reset_now).performClick();

        assertEquals(Arrays.asList(Collections.singletonMap("event", "registerClick"),
                Collections.singletonMap("event", "resetClick")), pushed());
    }

    @Test
    public void pushEventParsesPairsAndSkipsBlankInput() {
        // Traced: "a=1&b=x%20y" gives {a=1, b=x y}; "flag&n=1&n=2" gives flag an empty value and
        // keeps the later n.
        GTMController.pushEvent("a=1&b=x%20y");
        GTMController.pushEvent("flag&n=1&n=2");
        // "+" decodes to a space while %2B and %3D become "+" and "=", and "r=" keeps an empty
        // value; the blank and null calls push nothing, so three maps are expected.
        GTMController.pushEvent("q=a+b%2Bc%3D&r=");
        GTMController.pushEvent("   ");
        GTMController.pushEvent(null);

        assertEquals(Arrays.asList(map("a", "1", "b", "x y"), map("flag", "", "n", "2"), map("q", "a b+c=", "r", "")),
                pushed());
    }

    @Test
    public void pushEventSkipsAPairThatDoesNotDecode() {
        // "100%" is a malformed escape, so only that pair is dropped, while c=1 is still pushed.
        GTMController.pushEvent("p=100%&c=1");

        assertEquals(Collections.singletonList(map("c", "1")), pushed());
    }
}
