/*
 * Robolectric tests that walk from a signed-in dashboard to the settings screen and the
 * dashboard's other controls. Each test starts from openDashboard in the shared base class, clicks
 * views, and follows the Intent that was started next into the following activity. It then checks
 * what was left behind: view text, shared preferences, the chat SDK's log and the analytics log.
 * Two tests change JVM-wide state, the security manager and the default uncaught-exception
 * handler, because the code under test calls System.exit or handles thread crashes.
 */
package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zhuge.app.activity.LoginActivity;
import com.zhuge.app.activity.SetActivity;
import com.zhuge.app.activity.WebActivity;
import com.zhuge.app.util.CrashHandler;
import com.zhuge.app.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestBase {

    /**
     * Clicks the settings icon and takes the Intent the dashboard started. It checks that the
     * Intent targets SetActivity, then builds the settings screen from that same Intent so it gets
     * whatever the dashboard put in it.
     */
    private static SetActivity openSettings(WebActivity web) {
        web.findViewById(R.id.iv_show_set).performClick();
        Intent intent = nextStarted(web);
        assertEquals(SetActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetActivity.class, intent).setup().get();
    }

    @Test
    public void settingsShowTheAccountAndVersionAndGoBack() {
        SetActivity set = openSettings(openDashboard(USER, PASSWORD));
        assertEquals(USER, ((TextView) set.findViewById(R.id.tv_account)).getText().toString());
        // The expected label is a fixed string, so this assertion must change whenever the
        // settings screen's version text does.
        assertEquals("版本 1.8", ((TextView) set.findViewById(R.id.tv_version)).getText().toString());
        set.findViewById(R.id.back).performClick();
        // The back button must both set RESULT_OK for the dashboard and finish the settings
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void quitForgetsThePasswordAndLastPanelAndReturnsToLogin() {
        WebActivity web = openDashboard(USER, PASSWORD);
        web.findViewById(R.id.test_text1).performClick();
        // The key is built by string concatenation, so "1001" and then "1" are appended to
        // SP_LAST_PANEL rather than added together. Clicking the first panel must store 202 under
        // it, giving quit something to remove.
        assertEquals(202, Util.getIntFromSP(web, Util.SP_LAST_PANEL + 1001 + 1));
        SetActivity set = openSettings(web);
        set.findViewById(R.id.quit).performClick();

        // Quitting removes the password entry outright, so reading it gives null rather than an
        // empty string.
        assertNull(Util.getStringFromSP(set, Util.SP_PASSWORD));
        // Every key with either prefix must be gone, not just the one written above, so any
        // remembered app or panel key that survives quit fails the test.
        assertTrue(set.getSharedPreferences("com.zhuge.app", 0).getAll().keySet().stream()
                .noneMatch(key -> key.startsWith(Util.SP_LAST_APP) || key.startsWith(Util.SP_LAST_PANEL)));
        // The chat SDK stub logs "reset" only from Intercom.reset, which clears its user and
        // attributes.
        assertTrue(intercomLog().contains("reset"));
        Intent intent = nextStarted(set);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // This is an equality check on all the flags, so adding any other flag to the login Intent
        // breaks it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The login screen is refilled with the account name. The mAuthTask field, read by
        // reflection, stays null, so no sign-in starts on its own.
        assertEquals(USER, ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertNull(field(login, "mAuthTask"));
    }

    @Test
    public void chatButtonOpensTheMessenger() {
        WebActivity web = openDashboard(USER, PASSWORD);
        web.findViewById(R.id.iv_show_intercom).performClick();
        // The expected text is the Intercom stub's log line: the Registration text followed by the
        // attributes map. That map's entry order comes from the stub's HashMap.
        assertTrue(intercomLog().contains("displayMessenger for Registration{email=" + USER
                + "} {name=" + USER + ", email=" + USER + "}"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        WebActivity web = openDashboard(USER, PASSWORD);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再次按下返回键退出。", ShadowToast.getTextOfLatestToast());
        // The first back press only shows the hint toast and keeps the dashboard open.
        assertFalse(web.isFinishing());

        // The second press calls System.exit(0). This manager turns the exit into a
        // SecurityException carrying the status, and allows every other permission so the test run
        // itself is not blocked.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second press did not try to exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removes the manager even when an assertion failed, so later tests and the JVM can
            // exit normally.
            System.setSecurityManager(null);
        }
        // The dashboard was also finished on that press, even though the exit itself was blocked.
        assertTrue(web.isFinishing());
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        Robolectric.setupActivity(LoginActivity.class);
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init so that CrashHandler forwards to this lambda, which records what
        // is handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(app());
        // init must make the singleton the default handler, or the crash below would never reach
        // it.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join waits for the thread to die, so the handler has tracked and handed on the crash
        // before the assertions run.
        thread.join();

        assertEquals("boom", handedOn.get(0).getMessage());
        // The ZhugeSDK stub logs "send" lines only in flush, so the handler must both track the
        // crash and flush it.
        assertTrue(ShadowLog.getLogsForTag("ZhugeSDK").stream().anyMatch(i ->
                i.msg.startsWith("send track 异常信息") && i.msg.contains("boom")));
    }
}
