package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.zhuge.app.activity.LoginActivity;
import com.zhuge.app.activity.WebActivity;
import com.zhuge.app.util.TrackUtil;
import com.zhuge.app.util.ZGHttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Runs each test against a stub server of its own, as the app's start points the app at it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    protected static final String USER = "demo@dashboard.example";
    protected static final String PASSWORD = "demo1234";

    protected StubServer stub;

    /** Keeps every URL the app hands its WebView, javascript: calls included, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Before
    public void startStub() throws Exception {
        useStub(new StubServer(new File("stubs/server"), 0));
        RecordingWebView.urls.clear();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Points the app at a stub server, as the start does. */
    protected void useStub(StubServer server) {
        if (stub != null) {
            stub.stop();
        }
        stub = server;
        pointAppAt(stub);
    }

    /** Sets the app's server addresses to the stub server: the API base and the static files. */
    static void pointAppAt(StubServer server) {
        ZGHttpManager.URL_BASE_API = server.url();
        ZGHttpManager.URL_SOURCE_VERSION = server.url() + "mobile/map.json";
        ZGHttpManager.URL_SOURCE = server.url() + "mobile/webapp.zip";
    }

    /** A copy of the stub server's folder that a test may change. */
    protected static File copyOfStubFolder() throws Exception {
        Path from = new File("stubs/server").toPath();
        Path to = Files.createTempDirectory("stub");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in through the login form; returns the login screen once its task has ended. */
    protected static LoginActivity typeAndSignIn(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor("the sign-in to end", () -> !((com.zhuge.sweetalert.SweetAlertDialog) field(login, "pDialog")).isShowing());
        return login;
    }

    /** Signs in and opens the dashboard until the page asked for its panel with getList. */
    protected WebActivity openDashboard(String user, String password) {
        LoginActivity login = typeAndSignIn(user, password);
        Intent intent = nextStarted(login);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        loadPage(web);
        return web;
    }

    /** Opens the dashboard again with the same sign-in, as the next visit does. */
    protected static WebActivity revisit(WebActivity web) {
        urls().clear();
        WebActivity again = Robolectric.buildActivity(WebActivity.class, web.getIntent()).setup().get();
        loadPage(again);
        return again;
    }

    /** Plays the page's part: the page loads, and says loadOver once the panels came. */
    protected static void loadPage(WebActivity web) {
        waitFor("the page to be loaded", () -> last("file:") != null);
        shadowOf(webView(web)).getWebViewClient().onPageFinished(webView(web), last("file:"));
        waitFor("the app's panels", () -> last("javascript:setEventList") != null && (boolean) field(web, "requestPanels")
                || web.findViewById(R.id.tv_error_msg).isShown());
        bridge(web, "loadOver");
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> urls() {
        return RecordingWebView.urls;
    }

    /** The last javascript call to the page that starts with prefix, or null. */
    protected static String last(String prefix) {
        String found = null;
        for (String url : urls()) {
            if (url.startsWith(prefix)) {
                found = url;
            }
        }
        return found;
    }

    /** The argument of the last javascript call to the page that starts with prefix. */
    protected static String argOf(String prefix) {
        String call = last(prefix);
        return call.substring(prefix.length(), call.length() - 1);
    }

    protected static WebView webView(WebActivity web) {
        return web.findViewById(R.id.web);
    }

    /** Calls the ZGAndroid bridge as the page does. */
    protected static void bridge(WebActivity web, String method, Object... args) {
        try {
            Object bridge = shadowOf(webView(web)).getJavascriptInterface("ZGAndroid");
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    m.invoke(bridge, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What analytics handed on at flush, one line per event. */
    protected static List<String> flushedEvents() {
        TrackUtil.flush();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZhugeSDK")) {
            if (item.msg.startsWith("send ")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }

    protected static List<String> intercomLog() {
        return ShadowLog.getLogsForTag("Intercom").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
