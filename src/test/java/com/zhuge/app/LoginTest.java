/*
 * Tests the sign-in screen and the app's start against the stub server. At start, the launcher
 * intent opens LoginActivity, MyApp runs its setup, CrashHandler becomes the default handler and
 * the analytics SDK logs its init. A correct sign-in opens WebActivity with the server's answer
 * and saves the account. That saved account then signs in by itself on the next start. Each kind
 * of failed sign-in shows its own toast and leaves the screen open.
 */
package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zhuge.app.activity.LoginActivity;
import com.zhuge.app.activity.WebActivity;
import com.zhuge.app.util.CrashHandler;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;
import com.zhuge.sweetalert.SweetAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class LoginTest extends AppTestBase {

    @Test
    public void startOpensTheLoginFormWithMyApp() {
        // The launcher intent of the app's own package must resolve to LoginActivity.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertTrue(intercomLog().contains("initialize YOUR_INTERCOM_APP_ID"));
        // getInstance returns the one instance, so assertSame proves init installed it.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ShadowLog.getLogsForTag("ZhugeSDK").stream().anyMatch(i -> i.msg.startsWith("init")));
        for (int id : new int[]{R.id.email, R.id.password, R.id.email_sign_in_button, R.id.logo}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }

    @Test
    public void rightPasswordOpensTheDashboardAndSavesTheAccount() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.email)).setText(USER);
        ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // pDialog is read by reflection while the request is still running, so it must be showing.
        SweetAlertDialog progress = (SweetAlertDialog) field(login, "pDialog");
        assertTrue(progress.isShowing());
        // isFinishing turning true marks the move to WebActivity.
        waitFor("the dashboard", () -> login.isFinishing());
        assertFalse(progress.isShowing());

        Intent web = nextStarted(login);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The server's answer reaches WebActivity as a JSON string in the "Login" extra.
        JSONObject answer = new JSONObject(web.getStringExtra("Login"));
        assertEquals(101, answer.getInt("flag"));
        assertEquals(USER, answer.getJSONObject("users").getString("username"));
        assertEquals(USER, Util.getStringFromSP(login, Util.SP_USERNAME));
        String saved = Util.getStringFromSP(login, Util.SP_PASSWORD);
        assertNotNull(saved);
        // The saved password differs from the typed one, so it is not stored as typed.
        assertNotEquals(PASSWORD, saved);
        assertTrue(flushedEvents().contains("send track 登录 {\"登录账号\":\"" + USER + "\"}"));
    }

    @Test
    public void savedAccountSignsInByItself() {
        typeAndSignIn(USER, PASSWORD);

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(USER, ((TextView) again.findViewById(R.id.email)).getText().toString());
        // The saved account fills the form and signs in with no click.
        waitFor("the auto sign-in", again::isFinishing);
        assertEquals(WebActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void webLinkOpensTheBrowser() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView link = login.findViewById(R.id.zhugeUrl);
        link.performClick();
        Intent browser = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link's text is the address the browser is opened on.
        assertEquals(link.getText().toString(), browser.getData().toString());
    }

    @Test
    public void eachFailedSignInShowsItsError() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        ((TextView) login.findViewById(R.id.email)).setText(USER);
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Empty fields stop the sign-in before the progress dialog is ever created.
        assertNull(field(login, "pDialog"));

        // The stub counts wrong tries per account: a plain error, then 3, 2 and 1 tries left, then
        // locked.
        String[] expected = {"密码错误", "密码错误，还可以尝试3次", "密码错误，还可以尝试2次", "密码错误，还可以尝试1次",
                "账号已被锁定，请稍后再试"};
        for (String error : expected) {
            assertEquals(error, signInError(USER, "wrong"));
        }
        // Once locked, even the right password is refused.
        assertEquals("账号已被锁定，请稍后再试", signInError(USER, PASSWORD));
        assertEquals("账号不存在", signInError("nobody@dashboard.example", PASSWORD));
        // a server whose answer carries a flag the app doesn't know
        HttpServer otherFlag = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherFlag.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"flag\":-103}".getBytes());
            ex.close();
        });
        otherFlag.start();
        // The API base must end with "/", as the stub's url() does.
        ZGHttpManager.URL_BASE_API = "http://127.0.0.1:" + otherFlag.getAddress().getPort() + "/";
        assertEquals("登录失败，请稍后重试", signInError(USER, PASSWORD));
        otherFlag.stop(0);
        stub.stop();
        // A stopped server gives the same generic message as an unknown flag.
        assertEquals("登录失败，请稍后重试", signInError("new@dashboard.example", "new12345"));
        // None of the failed sign-ins saved a password.
        assertNull(Util.getStringFromSP(login, Util.SP_PASSWORD));
    }

    private static String signInError(String user, String password) {
        LoginActivity login = typeAndSignIn(user, password);
        // A failed sign-in leaves the login screen open.
        assertFalse(login.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
