/*
 * Tests the private-server setup behind a long press on the login logo. Its dialog checks the
 * entered address, then saves the address, the logo and the image. It points the API base at that
 * server and turns IntercomUtil.enable off. MyApp.onCreate applies the saved server again at the
 * next start. Further cases cover an unreachable address, a wrong scheme, an empty entry that
 * resets to the default server, and the close button.
 */
package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhuge.app.activity.LoginActivity;
import com.zhuge.app.activity.WebActivity;
import com.zhuge.app.util.IntercomUtil;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

public class PrivateDeploymentTest extends AppTestBase {

    /** Long-presses the logo and enters url in the dialog; returns the dialog. */
    private static AlertDialog configure(LoginActivity login, String url) {
        // The long press opens the dialog held in the alertDialog field.
        login.findViewById(R.id.logo).performLongClick();
        AlertDialog dialog = (AlertDialog) field(login, "alertDialog");
        ((TextView) dialog.findViewById(R.id.alert_et)).setText(url);
        dialog.findViewById(R.id.alert_bt).performClick();
        return dialog;
    }

    /** Configures a second stub server and stops the first: the sign-in works only through the second. */
    private StubServer configurePrivateServer(LoginActivity login) throws Exception {
        StubServer privateServer = new StubServer(new File("stubs/server"), 0);
        // The trailing "/" is dropped, so the test can check that the app adds it back when
        // saving.
        String url = privateServer.url().substring(0, privateServer.url().length() - 1);
        AlertDialog dialog = configure(login, url);
        // While the address is checked, the button shows the checking text.
        assertEquals("检测中…", ((Button) dialog.findViewById(R.id.alert_bt)).getText().toString());
        // The check is done once both the logo path and the image path are saved.
        waitFor("the logo", () -> Util.getStringFromSP(login, Util.SP_PRIVATIZATION_LOGO) != null
                && Util.getStringFromSP(login, Util.SP_PRIVATIZATION_IMAGE) != null);
        assertEquals("配置成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(url + "/", Util.getStringFromSP(login, Util.SP_PRIVATIZATION_URL));
        assertTrue(new File(Util.getStringFromSP(login, Util.SP_PRIVATIZATION_LOGO)).isFile());
        // useStub stops the first server, so a later request can only succeed through the private
        // one.
        useStub(privateServer);
        return privateServer;
    }

    @Test
    public void privateServerIsCheckedSavedAndUsed() throws Exception {
        StubServer privateServer = configurePrivateServer(Robolectric.setupActivity(LoginActivity.class));
        assertEquals(privateServer.url(), ZGHttpManager.URL_BASE_API);
        // Choosing a private server turns IntercomUtil.enable off.
        assertFalse(IntercomUtil.enable);

        WebActivity web = openDashboard(USER, PASSWORD);
        assertEquals(View.GONE, web.findViewById(R.id.iv_show_intercom).getVisibility());
        // with Intercom off, an element's address is taken onto the private server from "v2" on
        bridge(web, "getDataFromIndex", "{\"targetId\":0,\"url\":\"http://127.0.0.1:1/v2/stat/event\",\"params\":{\"app_id\":1001,\"event_name\":\"打开应用\",\"metric\":\"count\",\"platform\":1}}");
        // Nothing listens on port 1, so renderTarget arriving shows the request went to the
        // private server.
        waitFor("the metric", () -> last("javascript:renderTarget") != null);
    }

    @Test
    public void savedPrivateServerIsAppliedAtTheNextStart() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        StubServer privateServer = configurePrivateServer(login);
        typeAndSignIn(USER, PASSWORD);

        // a new process: the default server, then the app starts
        ZGHttpManager.URL_BASE_API = ZGHttpManager.URL_API;
        IntercomUtil.enable = true;
        ((MyApp) app()).onCreate();
        assertEquals(privateServer.url(), ZGHttpManager.URL_BASE_API);
        assertFalse(IntercomUtil.enable);

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        // The logo is now drawn from the saved image as a bitmap.
        assertTrue(((ImageView) again.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);
        waitFor("the auto sign-in", again::isFinishing);
    }

    @Test
    public void dialogErrorsResetAndClose() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A server started then stopped gives an address with nothing listening.
        StubServer closed = new StubServer(new File("stubs/server"), 0);
        closed.stop();
        AlertDialog dialog = configure(login, closed.url());
        // A failed check shows the error text, keeps the dialog open and resets the button.
        waitFor("the check", () -> dialog.findViewById(R.id.alert_error).getVisibility() == View.VISIBLE);
        assertTrue(dialog.isShowing());
        assertEquals("确定", ((Button) dialog.findViewById(R.id.alert_bt)).getText().toString());

        configure(login, "ftp://" + closed.url());
        // A non-http scheme is refused with a toast that repeats the entered address.
        assertEquals("输入的url不合法ftp://" + closed.url(), ShadowToast.getTextOfLatestToast());

        // A saved address and IntercomUtil.enable set to false give the reset something to undo.
        Util.putStringToSP(login, Util.SP_PRIVATIZATION_URL, stub.url());
        IntercomUtil.enable = false;
        // An empty entry resets: the saved address is removed, the API base returns to URL_API,
        // IntercomUtil.enable is set back to true and the dialog closes.
        configure(login, "");
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        assertNull(Util.getStringFromSP(login, Util.SP_PRIVATIZATION_URL));
        assertEquals(ZGHttpManager.URL_API, ZGHttpManager.URL_BASE_API);
        assertTrue(IntercomUtil.enable);
        assertFalse(dialog.isShowing());

        // The same dialog object is shown again, and its close button hides it.
        login.findViewById(R.id.logo).performLongClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.alert_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
