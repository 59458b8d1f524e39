/*
 * Runs the dashboard screen against the stub server through AppTestBase's helpers. Each test signs
 * in, opens WebActivity and plays the page's part. It then checks the javascript: calls the app
 * made, the title bar, the panel tabs, the "more" popup and the error views. Apps, platforms and
 * panels are switched through the drop-downs, tabs and popup. The server is stopped or its folder
 * changed to drive failures and resource updates.
 */
package com.zhuge.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zhuge.app.activity.View.FlowLayout;
import com.zhuge.app.activity.WebActivity;
import com.zhuge.app.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import stubserver.StubServer;

public class DashboardTest extends AppTestBase {

    /**
     * Reads a TextView's text by id, for comparing titles, tabs and error messages.
     */
    private static String text(WebActivity web, int id) {
        return ((TextView) web.findViewById(id)).getText().toString();
    }

    /** The names of the elements in the last getList call. */
    private static String elementNames() throws Exception {
        // argOf strips the call prefix and the closing parenthesis, which leaves the JSON object
        // passed to the page.
        JSONArray elements = new JSONObject(argOf("javascript:getList(")).getJSONArray("targetListArray");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < elements.length(); i++) {
            // A comma goes before every name but the first, so two elements give "a,b".
            names.append(i == 0 ? "" : ",").append(elements.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    /** Picks an app or a platform from its drop-down list; waits for the panel's getList unless none comes. */
    private static void pick(WebActivity web, int title, String popup, int position, boolean panelComes) {
        // Cleared first, so the wait below and the test's later checks see only calls caused by
        // this pick.
        urls().clear();
        web.findViewById(title).performClick();
        ((ListPopupWindow) field(web, popup)).performItemClick(position);
        // When the chosen item has no panel or its request fails, no getList call comes, and
        // waiting for one would time out.
        if (panelComes) {
            waitFor("the panels", () -> last("javascript:getList(") != null);
        }
    }

    @Test
    public void openingHandsTheFirstPanelToThePage() throws Exception {
        WebActivity web = openDashboard(USER, PASSWORD);

        assertEquals("示例商城", text(web, R.id.tv_leftTitle));
        assertEquals("Android", text(web, R.id.tv_middleTitle));
        // The app and platform ids are each sent under two keys.
        assertTrue(urls().contains("javascript:setApp({\"app_id\":1001,\"appId\":1001,\"plat\":1,\"platform\":1})"));
        assertTrue(last("javascript:setEventList(").contains("打开应用"));
        String[] tabs = {"核心指标", "商品浏览", "支付", "新增", "待配置", "留存"};
        for (int i = 0; i < tabs.length; i++) {
            // Reads the tabs as R.id.test_text0 + i, which relies on the six tab ids being
            // consecutive.
            assertEquals(tabs[i], text(web, R.id.test_text0 + i));
        }
        assertTrue(web.findViewById(R.id.test_text0).isSelected());
        assertTrue(web.findViewById(R.id.test_imageview).isShown());
        // The first panel's elements are listed in the order the page receives them.
        assertEquals("打开次数,支付人数", elementNames());
        assertTrue(intercomLog().contains("registerIdentifiedUser Registration{email=" + USER + "}"));
        assertTrue(flushedEvents().contains("send identify " + USER + " {}"));
    }

    @Test
    public void metricGoesToThePageWithItsTarget() throws Exception {
        WebActivity web = openDashboard(USER, PASSWORD);
        // Element 1 of the panel is used to build a request the way the page would, with targetId
        // 7 and platform 1 added.
        JSONObject element = new JSONObject(argOf("javascript:getList("))
                .getJSONArray("targetListArray").getJSONObject(1).getJSONObject("req_param");
        JSONObject ask = new JSONObject().put("targetId", 7).put("url", element.getString("url"))
                .put("params", element.getJSONObject("data").put("platform", 1));
        // the page loads once more; the screen is left and shown again while the ask waits its turn
        shadowOf(webView(web)).getWebViewClient().onPageFinished(webView(web), last("file:"));
        // A Semaphore with no permits, posted to the work handler, holds that thread until
        // release. getDataFromIndex is therefore queued behind it while the activity stops and
        // resumes, and the result must still arrive afterwards.
        Semaphore busy = new Semaphore(0);
        ((Handler) field(web, "workHandler")).post(busy::acquireUninterruptibly);
        bridge(web, "getDataFromIndex", ask.toString());
        getInstrumentation().callActivityOnStop(web);
        getInstrumentation().callActivityOnResume(web);
        busy.release();
        // renderTarget can only arrive after busy.release() lets the work thread go on.
        waitFor("the metric", () -> last("javascript:renderTarget(") != null);

        JSONObject render = new JSONObject(argOf("javascript:renderTarget("));
        assertEquals(7, render.getInt("targetId"));
        // targetDetail is itself JSON held as a string inside the rendered object.
        JSONObject detail = new JSONObject(render.getString("targetDetail"));
        assertEquals("支付成功", detail.getString("event_name"));
        assertTrue(detail.getInt("total") > 0);

        bridge(web, "onSlide");
        assertTrue(flushedEvents().contains("send track 滑动指标"));
    }

    @Test
    public void switchingAppAndPlatformShowsTheirPanels() throws Exception {
        WebActivity web = openDashboard(USER, PASSWORD);
        web.findViewById(R.id.leftTitle).performClick();
        ListPopupWindow apps = (ListPopupWindow) field(web, "lpwApp");
        // The list fills asynchronously, so the test waits for all three app rows.
        waitFor("the list of apps", () -> apps.getListView().getChildCount() == 3);
        // Row 0 is the current app, so it carries the selected color.
        assertEquals(web.getResources().getColor(R.color.list_popup_window_selected),
                ((TextView) apps.getListView().getChildAt(0)).getCurrentTextColor());

        urls().clear();
        apps.performItemClick(1);
        waitFor("the panels", () -> last("javascript:getList(") != null);
        assertEquals("示例官网", text(web, R.id.tv_leftTitle));
        assertEquals("JS", text(web, R.id.tv_middleTitle));
        assertEquals("官网概览", text(web, R.id.test_text0));
        // The saved last app is the list position, here 1.
        assertEquals(1, Util.getIntFromSP(web, Util.SP_LAST_APP));

        pick(web, R.id.leftTitle, "lpwApp", 0, true);
        pick(web, R.id.middleTitle, "lpwPlatform", 1, true);
        assertEquals("iOS", text(web, R.id.tv_middleTitle));
        assertEquals("iOS 概览", text(web, R.id.test_text0));
        // urls() was cleared by pick, so the first call after the platform change is setApp with
        // platform 2.
        assertEquals("javascript:setApp({\"app_id\":1001,\"appId\":1001,\"plat\":2,\"platform\":2})", urls().get(0));

        // With the server stopped, the next request fails, so the pick below waits for no panel.
        stub.stop();
        pick(web, R.id.middleTitle, "lpwPlatform", 0, false);
        waitFor("the failed request", () -> web.findViewById(R.id.tv_error_msg).isShown());
        assertEquals("数据请求失败，请稍后重试", text(web, R.id.tv_error_msg));
        // The loading dialog must be closed after a failure too, not only after success.
        assertFalse(((Dialog) field(web, "loadingDialog")).isShowing());
    }

    @Test
    public void switchingPanelByTabOrMoreIsKeptForTheNextVisit() throws Exception {
        WebActivity web = openDashboard(USER, PASSWORD);
        web.findViewById(R.id.test_text2).performClick();
        assertEquals("支付次数", elementNames()); // the map element is not shown
        // The tapped third tab becomes the selected one, and the first is no longer selected.
        assertTrue(web.findViewById(R.id.test_text2).isSelected());
        assertFalse(web.findViewById(R.id.test_text0).isSelected());

        web.findViewById(R.id.test_imageview).performClick();
        PopupWindow more = (PopupWindow) field(web, "boardWindow");
        assertTrue(more.isShowing());
        FlowLayout names = (FlowLayout) field(web, "flowLayout");
        // The popup lists eight panel names, more than the six tabs show.
        assertEquals(8, names.getChildCount());
        // The name at index 2 is selected, matching the current tab.
        assertTrue(names.getChildAt(2).isSelected());
        // Choosing the eighth name closes the popup and moves that panel into the first tab, which
        // becomes selected.
        names.getChildAt(7).performClick();
        assertFalse(more.isShowing());
        assertEquals("支付人数", elementNames()); // the revenue element is not shown
        assertEquals("收入", text(web, R.id.test_text0));
        assertTrue(web.findViewById(R.id.test_text0).isSelected());

        // A fresh WebActivity from the same intent must open on the panel chosen last.
        WebActivity next = revisit(web);
        assertEquals("收入", text(next, R.id.test_text0));
        assertEquals("支付人数", elementNames());
    }

    @Test
    public void noAppAndFailedRequestShowTheirErrors() throws Exception {
        // This account has no apps, so the web view is hidden and the app title reads as empty.
        WebActivity web = openDashboard("new@dashboard.example", "new12345");
        assertEquals("暂无应用", text(web, R.id.tv_error_msg));
        assertEquals("无应用", text(web, R.id.tv_leftTitle));
        assertFalse(webView(web).isShown());

        // The activity is started directly with a made-up sign-in answer whose token the server
        // rejects. loadPage accepts the error view in place of the panels.
        Intent badToken = new Intent(app(), WebActivity.class)
                .putExtra("Login", "{\"flag\":101,\"token\":\"wrong\",\"users\":{\"id\":\"1\"}}");
        WebActivity failed = Robolectric.buildActivity(WebActivity.class, badToken).setup().get();
        loadPage(failed);
        assertEquals("数据请求失败，请稍后重试", text(failed, R.id.tv_error_msg));
        assertTrue(failed.findViewById(R.id.iv_error).isShown());
    }

    @Test
    public void noPlatformAndNoElementsShowTheirErrors() throws Exception {
        WebActivity web = openDashboard(USER, PASSWORD);
        // The fifth tab's panel has no elements.
        web.findViewById(R.id.test_text4).performClick();
        assertEquals("该看板暂无指标", text(web, R.id.tv_error_msg));
        assertTrue(web.findViewById(R.id.iv_error).isShown());
        assertFalse(webView(web).isShown());

        // App 2 has no panels, so no getList comes, and the tab strip hides.
        pick(web, R.id.leftTitle, "lpwApp", 2, false);
        assertEquals("暂无看板", text(web, R.id.tv_error_msg));
        assertEquals("无数据", text(web, R.id.tv_middleTitle));
        assertFalse(web.findViewById(R.id.scroll_view_board).isShown());

        // Switching back to app 0 must show the tabs and the web view again.
        pick(web, R.id.leftTitle, "lpwApp", 0, true);
        assertTrue(web.findViewById(R.id.scroll_view_board).isShown());
        assertTrue(webView(web).isShown());
    }

    @Test
    public void pageResourceIsDownloadedKeptAndUpdated() throws Exception {
        // The copy is changed instead of the shared folder, so other tests keep the default server
        // data.
        File folder = copyOfStubFolder();
        Files.writeString(new File(folder, "data/release-notes.json").toPath(), "{\"Version\":\"2.17.10\"}");
        useStub(new StubServer(folder, 0));
        WebActivity web = openDashboard(USER, PASSWORD);
        assertEquals("全平台", text(web, R.id.tv_middleTitle));
        // With one platform, the platform title shows no arrow and takes no clicks.
        assertFalse(web.findViewById(R.id.iv_panel_xiala).isShown());
        assertFalse(web.findViewById(R.id.middleTitle).hasOnClickListeners());
        assertEquals("全平台概览", text(web, R.id.test_text0));

        // The saved path points at the downloaded page, and the saved version is 3.
        File page = new File(Util.getStringFromSP(web, Util.SP_RESOURCE_PATH));
        assertEquals(3, Util.getIntFromSP(web, Util.SP_RESOURCE_VERSION));
        // The page is overwritten and the version is left unchanged; the revisit must not download
        // again, so "kept" stays.
        Files.writeString(page.toPath(), "kept");
        revisit(web);
        assertEquals("kept", Files.readString(page.toPath()));

        // Raising map.json to 4 makes the next visit download and unpack the page again over
        // "kept".
        Files.writeString(new File(folder, "page/map.json").toPath(), "{\"version\":4}");
        revisit(web);
        assertTrue(Files.readString(page.toPath()).contains("ZGAndroid.loadOver()"));
        assertEquals(4, Util.getIntFromSP(web, Util.SP_RESOURCE_VERSION));

        // The file is set back to "kept" so the later contains check proves a new download.
        Files.writeString(page.toPath(), "kept");
        Files.writeString(new File(folder, "page/map.json").toPath(), "{\"version\":5}");
        File unreadable = new File(folder, "page/folder");
        unreadable.mkdir(); // the zip of the page fails
        // This visit fails on the broken zip and shows the error view. The next revisit, after the
        // folder is removed, must still fetch version 5.
        WebActivity failed = Robolectric.buildActivity(WebActivity.class, web.getIntent()).setup().get();
        waitFor("the failed download", () -> failed.findViewById(R.id.tv_error_msg).isShown());
        unreadable.delete();
        revisit(web);
        assertTrue(Files.readString(page.toPath()).contains("ZGAndroid.loadOver()"));
        assertEquals(5, Util.getIntFromSP(web, Util.SP_RESOURCE_VERSION));
    }
}
