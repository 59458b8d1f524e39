/*
 * Shows a dashboard whose charts are drawn by a downloaded web bundle inside a WebView, with
 * native title bars for picking the app, the platform and the panel. Network work runs on
 * WorkHandler, a background HandlerThread, and UIHandler applies each result on the main thread,
 * so messages pass back and forth between them. Startup runs the version check and resource
 * download, loads the local page, and sends the login payload once the page finishes. It then
 * fetches the app list, and after that the chosen app's event aliases and panels. Native code
 * calls the page through javascript: URLs (setApp, setEventList, getList, renderTarget), and the
 * page calls back through the ZGAndroid bridge. The saved panel is shown only after both the
 * page-ready flag and the panel-data flag are set.
 */
package com.zhuge.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zhuge.app.R;
import com.zhuge.app.activity.View.FlowLayout;
import com.zhuge.app.adapter.PopUpWindowAdapter;
import com.zhuge.app.module.ZGApp;
import com.zhuge.app.module.ZGPanel;
import com.zhuge.app.util.IntercomUtil;
import com.zhuge.app.util.TrackUtil;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;
import com.zhuge.sweetalert.SweetAlertDialog;

import io.intercom.android.sdk.identity.Registration;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the title views and as item listener for both list popups, so onClick
 * dispatches by view id and onItemClick by which popup is currently open.
 */
public class WebActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ZhugeApp.WebActivity";

    private ListPopupWindow lpwApp;
    private ListPopupWindow lpwPlatform;
    private PopUpWindowAdapter<ZGApp> appAdapter;
    private PopUpWindowAdapter<Pair<Integer, String>> platformAdapter;
    private WebView webView;
    private HorizontalScrollView horizontalScrollView;

    private WorkHandler workHandler;
    private UIHandler uiHandler;
    private onClickChangerColorListener panelClickListener;

    private View middle_title;
    private View ivErrorImage;
    private View anchorView;//下推框显示时的参照view。
    private ImageView ivAppXiala;
    private ImageView ivPlatformXiala;
    private ImageView ivMorePanel;


    /**
     * Filled only by handleAppInfo on the main thread; indexed by the saved SP_LAST_APP value and
     * by positions picked in lpwApp.
     */
    private List<ZGApp> appList = new ArrayList<>();
    /**
     * Mirrors, slot by slot, the panels shown in the six fixed title views; a panel picked from
     * outside the bar overwrites slot 0.
     */
    private List<ZGPanel> titlePanelList = new ArrayList<>(6);
    private TextView tvFirstPanel;
    /**
     * The panel currently marked selected; the click listener clears its flag before marking a new
     * one and skips reloading when the same panel is tapped again.
     */
    private ZGPanel lastPanel;
    private ZGApp currentApp;
    private ViewGroup content;

    private PopupWindow boardWindow;//下推的看板选择窗口
    private FlowLayout flowLayout;
    /**
     * The six fixed title views in order; slot i shows titlePanelList.get(i), and slot 0 is the
     * one overwritten when an off-bar panel is chosen.
     */
    private TextView[] tvArrayPanelTitle;
    private TextView tvLeftAppName;
    private TextView tvMiddlePlatform;
    private TextView tvErrorMsg;
    private String loginInfo;//登录成功返回的用户信息
    /**
     * Time of the last back press; starting at 0 makes the first press always fall into the toast
     * branch.
     */
    private long mExitTime = 0;
    /**
     * Horizontal position of the selected title view, written by updateBoardTitleState and read by
     * the scroll calls so the bar keeps the selection in view.
     */
    private int x = 0;

    SweetAlertDialog loadingDialog;
    /**
     * Set from the page through WebBridge.loadOver; paired with requestPanels below so that
     * whichever becomes true second sends SET_PANEL, keeping panels from reaching the page before
     * it is ready or before panel data exists.
     */
    private boolean loadOver = false;
    /**
     * Set after handlePanelsInfo parses the panel list; WebBridge.loadOver checks it to decide
     * whether it should send SET_PANEL itself.
     */
    private boolean requestPanels = false;

    /**
     * Written on the worker thread by decideUniversal and read on the main thread in
     * handleAppInfo; the worker finishes that check before the login chain that leads to APP_LIST
     * can start.
     */
    private boolean isUniversalPlatform = false;//是否是全平台，通过检查版本号是否大于某个数字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        content = findViewById(android.R.id.content);
        // The UI handler is built first because the worker keeps it to post every reply back to
        // the main thread.
        uiHandler = new UIHandler(this);
        // Starts a dedicated HandlerThread; all synchronous requests below run there one message
        // at a time.
        workHandler = WorkHandler.getWorker(uiHandler);
        // initView also queues the update check on the worker, so it must run after workHandler
        // exists.
        initView();
        Intent intent = getIntent();
        if (intent == null) {
            Util.showShortToast(this, "登陆错误，请稍后重试。");
        } else {
            // Only extras carrying the "Login" string start the login chain; the payload is held
            // until the page finishes loading, and without extras no login message is ever sent
            // and no spinner is shown.
            if (intent.getExtras() != null) {
                loginInfo = intent.getExtras().getString("Login");
                showProgress(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops worker messages not yet started before quitting its loop; a request already
        // running still completes, and its reply is ignored by UIHandler once the activity is
        // finishing.
        workHandler.removeCallbacksAndMessages(null);
        workHandler.getLooper().quit();
    }

    /**
     * Binds views, configures the two list popups, the panel board window, the title slots and the
     * WebView, then queues the update check that eventually loads the page.
     */
    private void initView() {
        tvErrorMsg = findViewById(R.id.tv_error_msg);
        ivErrorImage = findViewById(R.id.iv_error);
        webView = findViewById(R.id.web);

        View leftTitle = findViewById(R.id.leftTitle);
        tvLeftAppName = findViewById(R.id.tv_leftTitle);
        ivAppXiala = findViewById(R.id.iv_app_xiala);

        ivPlatformXiala = findViewById(R.id.iv_panel_xiala);
        leftTitle.setOnClickListener(this);

        middle_title = findViewById(R.id.middleTitle);
        tvMiddlePlatform = findViewById(R.id.tv_middleTitle);

        findViewById(R.id.iv_show_set).setOnClickListener(this);

        View viewIntercom = findViewById(R.id.iv_show_intercom);
        // When Intercom is disabled the messenger button is removed; the same flag also decides
        // how requestElement builds chart URLs.
        if (!IntercomUtil.enable) {
            viewIntercom.setVisibility(View.GONE);
        } else {
            viewIntercom.setOnClickListener(this);
        }

        lpwApp = new ListPopupWindow(this);
        lpwPlatform = new ListPopupWindow(this);

        // One white drawable is shared as background by both list popups.
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        lpwApp.setBackgroundDrawable(drawable);
        lpwApp.setListSelector(new ColorDrawable(Color.TRANSPARENT));
        lpwPlatform.setListSelector(new ColorDrawable(Color.TRANSPARENT));
        lpwPlatform.setBackgroundDrawable(drawable);

        lpwApp.setVerticalOffset(Util.dip2px(this, 0.15f));
        lpwPlatform.setVerticalOffset(Util.dip2px(this, 0.15f));

        // Both list popups and the board window drop below this view, and applyDim starts its
        // dimming rectangle at its bottom edge.
        anchorView = findViewById(R.id.board_title);

        lpwApp.setAnchorView(anchorView);
        lpwPlatform.setAnchorView(anchorView);

        lpwApp.setWidth(ListPopupWindow.MATCH_PARENT);
        lpwPlatform.setWidth(ListPopupWindow.MATCH_PARENT);
        lpwPlatform.setHeight(ListPopupWindow.WRAP_CONTENT);


        int selectColor = getResources().getColor(R.color.list_popup_window_selected);
        // Each adapter maps a row to its label: app name here, platform name below; the platform
        // adapter gets its data later in setLeftTitle, once an app is chosen.
        appAdapter = new PopUpWindowAdapter<ZGApp>(selectColor) {
            @Override
            public String getText(int position) {
                return mData.get(position).name;
            }
        };
        appAdapter.setData(appList);
        lpwApp.setAdapter(appAdapter);

        platformAdapter = new PopUpWindowAdapter<Pair<Integer, String>>(selectColor) {
            @Override
            public String getText(int i) {
                return mData.get(i).second;
            }
        };

        lpwPlatform.setAdapter(platformAdapter);


        lpwApp.setOnItemClickListener(this);
        lpwPlatform.setOnItemClickListener(this);

        // Dismissal restores the down arrow and clears the dim, undoing what onClick set when the
        // popup opened.
        lpwApp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivAppXiala.setImageResource(R.mipmap.xialaanniu);
                applyDim(false);
            }
        });
        lpwPlatform.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivPlatformXiala.setImageResource(R.mipmap.xialaanniu);
                applyDim(false);
            }
        });
        // Modal popups take input while open, so only one shows at a time, which lets onItemClick
        // tell them apart by isShowing.
        lpwApp.setModal(true);
        lpwPlatform.setModal(true);

        /*
        *以下是下推板块列表相关的初始化
        * */
        boardWindow = new PopupWindow(this);
        ScrollView flowLayoutWrapper = (ScrollView) getLayoutInflater().inflate(R.layout.board_popup_window, null);
        boardWindow.setContentView(flowLayoutWrapper);
        flowLayout = flowLayoutWrapper.findViewById(R.id.flow_layout);
        boardWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        boardWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        boardWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        boardWindow.setFocusable(true);
        boardWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                applyDim(false);
            }
        });

        // One listener serves every title slot and every flow item; it identifies the panel by the
        // view's tag, not by the view itself.
        panelClickListener = new onClickChangerColorListener();


        tvFirstPanel = findViewById(R.id.test_text0);
        TextView textViewPanelTitle1 = findViewById(R.id.test_text1);
        TextView textViewPanelTitle2 = findViewById(R.id.test_text2);
        TextView textViewPanelTitle3 = findViewById(R.id.test_text3);
        TextView textViewPanelTitle4 = findViewById(R.id.test_text4);
        TextView textViewPanelTitle5 = findViewById(R.id.test_text5);


        ivMorePanel = findViewById(R.id.test_imageview);
        horizontalScrollView = findViewById(R.id.scroll_view_board);

        flowLayout.setChildSpacing(Util.dip2px(this, 14));
        flowLayout.setRowSpacing(Util.dip2px(this, 16));

        // Array order is slot order; slot 0 is tvFirstPanel, which getDataForPanel and the click
        // listener overwrite when an off-bar panel is chosen.
        tvArrayPanelTitle = new TextView[]{
                tvFirstPanel, textViewPanelTitle1, textViewPanelTitle2, textViewPanelTitle3, textViewPanelTitle4, textViewPanelTitle5};

        //webView 相关
        WebSettings webSettings = webView.getSettings();
        // The local page needs JavaScript and DOM storage; the bridge is exposed to it as the
        // global ZGAndroid.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebBridge(), "ZGAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Util.log(TAG, String.format(Locale.ENGLISH,
                        "errorCode %d,信息:%s , url:%s", errorCode, description, failingUrl));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Sends login only once: loginInfo is cleared right after, so any later page
                // finish, such as another LOAD_RESOURCE, does not repeat the login and app-list
                // fetch.
                if (loginInfo != null) {//登录信息只用一次
                    Message message = workHandler.obtainMessage(WorkHandler.LOGIN, loginInfo);
                    workHandler.sendMessage(message);
                }
                Util.log(TAG, "页面加载完毕 ： " + url);
                loginInfo = null;
            }
        });

        //检查更新，及是否是全平台。
        checkUpdateAndDecideIsUniversal();

    }

    private void checkUpdateAndDecideIsUniversal() {
        // Queued before any LOGIN message can exist, and the worker is serial, so
        // isUniversalPlatform is settled before the app list is parsed.
        workHandler.sendEmptyMessage(WorkHandler.CHECK_UPDATE_DECIDE_UNIVERSAL);
    }


    /**
     * Before the board window opens, copies each flow child's selected state from the ZGPanel in
     * its tag, so its highlight matches the choice made in the title bar; hidden children are
     * updated too.
     */
    private void updateBoardTitleWindowState() {

        int count = flowLayout.getChildCount();
        int i = 0;
        while (i < count) {
            TextView v = (TextView) flowLayout.getChildAt(i++);
            if (v != null) {
                Object tag = v.getTag();
                if (tag instanceof ZGPanel) {
                    ZGPanel panel = (ZGPanel) tag;
                    v.setSelected(panel.isSelected());
                }
            }
        }
    }

    /**
     * For each visible slot, copies name, selected flag and tag from titlePanelList and records
     * the selected view's X; for example, slot 3 selected at X 420 gives x = 420, while slot 0
     * gives 0 so the bar scrolls fully left.
     */
    private void updateBoardTitleState() {

        int i = 0;
        int size = titlePanelList.size();
        while (i < size) {
            // Stops before overrunning the six-view array even if the list grows longer than it.
            if (i >= tvArrayPanelTitle.length) {
                break;
            }
            TextView textView = tvArrayPanelTitle[i];
            if (textView.getVisibility() == View.VISIBLE) {
                ZGPanel panel = titlePanelList.get(i);
                boolean selected = panel.isSelected();
                if (selected) {//设置当期选中view的位置
                    if (i != 0) {
                        x = (int) textView.getX();
                    } else {
                        x = 0;
                    }
                }
                textView.setSelected(selected);
                textView.setText(panel.name);
                textView.setTag(panel);
            }
            i++;
        }


    }


    /**
     * Rebuilds the title bar and board window from currentApp's panels; it requires currentApp to
     * hold its parsed panels, as handlePanelsInfo ensures just before calling it.
     */
    private void initDataToBoardTitle() {

        List<ZGPanel> panelList = currentApp.getPanels();
        int size = panelList.size();

        if (!titlePanelList.isEmpty()) {
            titlePanelList.clear();
        }

        // c is the smaller of size and 6; with 9 panels the six slots get panels 0 to 5, the more
        // button appears, and the flow layout gets all 9.
        int c = (size > 6) ? 6 : size;
        int i = 0;
        for (i = 0; i < c; i++) {
            ZGPanel panel = panelList.get(i);
            String name = panel.name;
            TextView textView = tvArrayPanelTitle[i];
            textView.setText(name);
            textView.setOnClickListener(panelClickListener);
            textView.setTag(panel);
            textView.setVisibility(View.VISIBLE);
            titlePanelList.add(panel);
        }

        // Hides the unused slots; with 4 panels, slots 4 and 5 are hidden.
        for (i = c; i < 6; i++) {
            tvArrayPanelTitle[i].setVisibility(View.GONE);
        }

        // With six or fewer panels the board window cannot be opened, so the flow layout is left
        // untouched.
        if (size <= 6) {
            ivMorePanel.setVisibility(View.GONE);
            return;
        }


        ivMorePanel.setVisibility(View.VISIBLE);
        ivMorePanel.setOnClickListener(this);

        // Reuses existing flow children and inflates only the shortfall; with 9 panels and 12
        // children, 9 are reused and 3 hidden, and with 4 children, 4 are reused and 5 inflated.
        int childCount = flowLayout.getChildCount();
        for (i = 0; i < size; i++) {
            TextView v;
            if (i < childCount) {
                //复用view
                v = (TextView) flowLayout.getChildAt(i);
            } else {
                v = (TextView) getLayoutInflater().inflate(R.layout.board_ttile_textview, null);
                flowLayout.addView(v);
            }
            v.setText(panelList.get(i).name);
            v.setOnClickListener(panelClickListener);
            v.setTag(panelList.get(i));
            v.setVisibility(View.VISIBLE);
        }
        for (i = size; i < childCount; i++) {
            View view = flowLayout.getChildAt(i);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the dialog lazily on first use; the isShowing checks make repeated show or hide
     * calls harmless.
     */
    private void showProgress(boolean show) {
        if (loadingDialog == null) {
            loadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            loadingDialog.setTitleText("Loading");
        }
        if (show) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Dims the screen below the title bar while a popup is open by drawing on the content root's
     * overlay; below API 18 no dimming happens.
     */
    public void applyDim(boolean dim) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {//getOverlay 需要 api 18
            return;
        }
        ViewGroupOverlay overlay = content.getOverlay();
        if (!dim) {
            overlay.clear();
            return;
        }

        // The rectangle spans the full width from the anchor's bottom to the content's bottom,
        // leaving the title bar undimmed; overlay.clear() above removes every drawable added here.
        Drawable colorDrawable = new ColorDrawable(0x7F354052);
        int top = anchorView.getBottom();
        int right = content.getWidth();
        int bottom = content.getHeight();
        colorDrawable.setBounds(0, top, right, bottom);
        overlay.add(colorDrawable);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit; for example, presses at 10000 and 11500 differ by
        // 1500 and exit, while a second press at 13000 shows the toast again and restarts the
        // window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Util.showShortToast(this, "再次按下返回键退出。");
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                // Ends the whole process, so the worker thread stops with it.
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Built on the main thread, so it handles messages on the main looper; it holds the activity
     * weakly so queued replies do not keep a destroyed activity alive.
     */
    static class UIHandler extends Handler {
        static final int APP_LIST = 0;
        static final int APP_PANELS = 1;
        static final int SET_PANEL = 2;
        static final int APP_DETAIL = 3;
        static final int SET_ALIAS = 4;
        static final int REQUEST_ERROR = 5;
        static final int LOAD_RESOURCE = 6;
        WeakReference<WebActivity> mActivityReference;

        UIHandler(WebActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebActivity activity = mActivityReference.get();
            // Late network replies arriving after the activity is gone or finishing are discarded
            // together with everything else queued here.
            if (activity == null || activity.isFinishing()) {
                //防止内存泄露
                removeCallbacksAndMessages(null);
                return;
            }
            int what = msg.what;

            switch (what) {
                case APP_LIST:

                    // Parses apps and then restores the last chosen app index, which in turn
                    // starts the platform and panel requests.
                    handleAppInfo(activity, msg.obj.toString());
                    int lastAppIndex = Util.getIntFromSP(activity, Util.SP_LAST_APP);
                    activity.setLeftTitle(lastAppIndex);
                    break;
                case APP_PANELS:
                    handlePanelsInfo(activity, msg.obj.toString());
                    // The panel is pushed only if the page already reported loadOver; otherwise
                    // WebBridge.loadOver sends SET_PANEL later.
                    if (activity.loadOver) {
                        sendEmptyMessage(SET_PANEL);
                    }
                    break;
                case SET_PANEL:
                    ZGApp app = activity.currentApp;
                    // The saved panel ID is stored under SP_LAST_PANEL followed by the app ID and
                    // the platform ID; when no panel matches and the result is null,
                    // getDataForPanel falls back to the first panel.
                    int savedPanelId = Util.getIntFromSP(activity, Util.SP_LAST_PANEL + app.id + app.getCurrentSdkPlatformID());
                    ZGPanel panel = app.getPanelWithId(savedPanelId);
                    activity.getDataForPanel(panel, true);
                    break;
                case APP_DETAIL:
                    // arg1 carries the chart target ID placed there by requestElement's callback.
                    int targetId = msg.arg1;
                    activity.showDetail(msg.obj.toString(), targetId);
                    break;
                case SET_ALIAS:
                    setAliasForCurrentApp(activity, msg.obj.toString());
                    break;
                case REQUEST_ERROR:
                    requestError(activity);
                    break;
                case LOAD_RESOURCE:

                    // Loads the unzipped page from the stored path; its onPageFinished is what
                    // sends the login payload.
                    String path = Util.getStringFromSP(activity, Util.SP_RESOURCE_PATH);
                    activity.webView.loadUrl("file:///" + path);
                    break;
                default:
                    break;
            }
        }

        /**
         * Hides the spinner and shows the data-fetch error in place of the WebView.
         */
        private void requestError(WebActivity activity) {
            activity.showProgress(false);
            activity.showError(true, activity.getString(R.string.error_data_fail));
        }

        /**
         * Passes the events array literally as the argument of the page's setEventList; when the
         * response has no events array the string stays empty and the call becomes setEventList().
         */
        private void setAliasForCurrentApp(WebActivity activity, String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                JSONArray jsonArray = jsonObject.optJSONArray("events");
                String events = "";
                if (jsonArray != null) {
                    events = jsonArray.toString();
                }

                String setEventListJs = String.format(Locale.ENGLISH,
                        "javascript:setEventList(%s)", events);
                activity.webView.loadUrl(setEventListJs);
                Util.log("js", "setAliasForCurrentApp");
            } catch (Exception e) {
                Util.handleException(TAG, "setAliasForCurrentApp Exception", e);
            }


        }

        /**
         * Runs on the main thread and queues two worker requests for the current app and platform;
         * the alias request is queued first, so on the serial worker it finishes before the panel
         * list is fetched. For app 7 on platform 2, the panel URL is the board-list base followed
         * by 7/platform/2?account_name= and the saved username.
         */
        void requestAppPanels(WebActivity activity) {

            String userEmail = Util.getStringFromSP(activity, Util.SP_USERNAME);

            String panelListURL = ZGHttpManager.URL_BASE_API + ZGHttpManager.URL_BOARD_LIST;

            ZGApp currentApp = activity.currentApp;
            int id = currentApp.id;
            int sdkPlatformID = currentApp.getCurrentSdkPlatformID();

            //请求别名
            String urlAlias = String.format(Locale.ENGLISH,
                    "%s%s%s?platform=%s", ZGHttpManager.URL_BASE_API, ZGHttpManager.URL_EVENT_LIST,
                    id, sdkPlatformID);
            activity.workHandler.obtainMessage(WorkHandler.EVENT_ALIAS, urlAlias).sendToTarget();

            //请求板块列表
            String url = String.format(Locale.ENGLISH, "%s%d/platform/%d?account_name=%s",
                    panelListURL, id, sdkPlatformID, userEmail);
            activity.workHandler.obtainMessage(WorkHandler.APP_PANELS, url).sendToTarget();

        }

        /**
         * Appends one ZGApp per entry in app_infos to appList; getJSONArray throws on a missing
         * key, and the catch logs it. An empty array returns early, leaving setLeftTitle to show
         * the no-app message.
         */
        private void handleAppInfo(WebActivity activity, String response) {

            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("app_infos");
                if (jsonArray == null || jsonArray.length() == 0) {
                    return;
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject appJson = jsonArray.getJSONObject(i);
                    String app_name = appJson.getString("app_name");
                    int app_id = appJson.getInt("id");
                    JSONArray platforms = appJson.getJSONArray("apps");
                    ArrayList<Pair<Integer, String>> platformList
                            = new ArrayList<>(platforms.length());

                    // In universal mode each app gets a single pair with ID 0 labelled 全平台,
                    // whatever its apps array holds; otherwise it gets one pair per platform,
                    // named through ZGApp.getSdkPlatformNameWithID.
                    if (activity.isUniversalPlatform) {
                        Pair<Integer, String> pair = Pair.create(0, "全平台");
                        platformList.add(pair);
                    } else {
                        for (int j = 0; j < platforms.length(); j++) {
                            JSONObject platformJson = platforms.getJSONObject(j);
                            int sdkPlatform = platformJson.getInt("sdkPlatform");
                            String sdkPlatformName = platformJson.optString("sdkPlatformName");
                            sdkPlatformName = ZGApp.getSdkPlatformNameWithID(sdkPlatform, sdkPlatformName);
                            Pair<Integer, String> pair = Pair.create(sdkPlatform, sdkPlatformName);
                            platformList.add(pair);
                        }
                    }


                    ZGApp app = new ZGApp(app_id, app_name);
                    app.setSDKPlatforms(platformList);
                    activity.appList.add(app);
                    Util.log(TAG, "获得应用:" + app.toString());
                }
                //当应用列表数量超过6个时开启滚动效果。
                if (activity.appList.size() > 6) {
                    int dip2px = Util.dip2px(activity, 250);
                    activity.lpwApp.setHeight(dip2px);
                } else {
                    activity.lpwApp.setHeight(ListPopupWindow.WRAP_CONTENT);
                }
                Util.log(TAG, "请求应用列表完成");
            } catch (JSONException e) {
                Util.handleException(TAG, "handleAppInfo Exception", e);
            }

        }

        /**
         * Replaces currentApp's panels with those in the response, then rebuilds the title bar and
         * sets requestPanels; any parse failure shows the fetch error instead.
         */
        private void handlePanelsInfo(WebActivity activity, String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray panels = jsonObject.getJSONArray("panels");
                // setPanels is given the count before getPanels is filled, so the loop below adds
                // to the list it prepares.
                activity.currentApp.setPanels(panels.length());
                List<ZGPanel> panelArr = activity.currentApp.getPanels();
                for (int j = 0; j < panels.length(); j++) {
                    JSONObject panelJson = panels.getJSONObject(j);
                    int panelId = panelJson.getInt("id");
                    String name = panelJson.getString("name");
                    JSONArray elements = panelJson.getJSONArray("elements");
                    // Elements are filtered before storage, so getList never receives unsupported
                    // charts.
                    elements = filterElements(elements);


                    ZGPanel zgPanel = new ZGPanel(panelId, name, elements);
                    panelArr.add(zgPanel);
                }
                activity.initDataToBoardTitle();
                Util.log(TAG, "处理看板数据完毕，当前应用:" + activity.currentApp.toString());
                activity.requestPanels = true;
            } catch (Exception e) {
                Util.handleException(TAG, "handlePanelsInfo Exception", e);
                requestError(activity);
            }
        }

        /**
         * 过滤掉不支持展示的图表类型和模块
         */
        private JSONArray filterElements(JSONArray elements) {
            // Keeps an element only when req_param.data exists and its type is not excluded;
            // optString yields an empty string for missing keys, so an element without chartType
            // or module is kept. For example, module user_revenue is dropped by the contains
            // check, and chartType tree is dropped outright.
            JSONArray result = new JSONArray();
            int length = elements.length();
            for (int j = 0; j < length; j++) {
                JSONObject jsonObject = elements.optJSONObject(j);
                if (jsonObject == null) {
                    continue;
                }
                JSONObject reqParam = jsonObject.optJSONObject("req_param");
                if (reqParam == null) {
                    continue;
                }

                JSONObject data = reqParam.optJSONObject("data");
                if (data == null) {
                    continue;
                }

                String chartType = data.optString("chartType");

                String module = data.optString("module");

                boolean unsupported = chartType.equals("sunburst");
                unsupported |= chartType.equals("tree");
                unsupported |= chartType.equals("map");
                unsupported |= module.equals("diy");
                unsupported |= module.equals("diy_sql");
                unsupported |= module.contains("revenue");//收益
                if (!unsupported) {
                    result.put(jsonObject);
                }

            }
            return result;
        }
    }

    /**
     * Handles messages on its own HandlerThread, one at a time, so its synchronous requests run
     * strictly in queue order; token is the state all authorized requests share.
     */
    static class WorkHandler extends Handler {

        private static final String TAG = "Zhuge.Worker";
        static final int LOGIN = 0;
        static final int APP_PANELS = 1;
        static final int ELEMENT = 2;
        static final int EVENT_ALIAS = 3;
        static final int CHECK_UPDATE_DECIDE_UNIVERSAL = 4;
        /**
         * Set by handleLoginInfo and sent as the Basic Authorization value by every later
         * authorized request.
         */
        private String token;
        private UIHandler uiHandler;

        private WorkHandler(Looper looper, UIHandler handler) {
            super(looper);
            uiHandler = handler;
        }


        /**
         * Each call starts a new thread; getLooper waits until the started thread has prepared its
         * looper.
         */
        static WorkHandler getWorker(UIHandler uiHandler) {
            HandlerThread handlerThread = new HandlerThread("Zhuge.Worker");
            handlerThread.start();
            return new WorkHandler(handlerThread.getLooper(), uiHandler);
        }


        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case LOGIN:
                    handleLoginInfo(msg.obj.toString());
                    break;
                case APP_PANELS:
                    sendRequest(msg.obj.toString());
                    break;
                case ELEMENT:
                    requestElement((JSONObject) msg.obj, msg.arg1, msg.arg2);
                    break;
                case EVENT_ALIAS:
                    requestAlias(msg.obj.toString());
                    break;
                case CHECK_UPDATE_DECIDE_UNIVERSAL:
                    // Version detection runs before the resource step, so the universal flag is
                    // settled before the page, and thus login, can start.
                    decideUniversal();
                    decideDownloadOrNot();
                    break;
                default:
                    break;
            }

        }

        /**
         * Makes a synchronous request for the server version; the flag is only ever set to true,
         * and any failure leaves it unchanged.
         */
        private void decideUniversal() {
            WebActivity webActivity = uiHandler.mActivityReference.get();
            if (webActivity == null) {
                return;
            }

            String url = ZGHttpManager.URL_BASE_API + ZGHttpManager.URL_VERSION_INFO;
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = ZGHttpManager.getInstance(null).sendSynchronizedRequest(request);

                if (!response.isSuccessful()) {
                    Util.log(TAG, "检查跨平台请求失败");
                    response.close();
                    return;
                }

                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.has("Version")) {
                    return;
                }

                String version = jsonObject.optString("Version");
                // Dots are removed and the rest is parsed as one integer; for example, 2.17.10
                // becomes 21710, which meets the threshold. Non-numeric text throws
                // NumberFormatException, which the catch logs.
                int v = Integer.parseInt(version.replace(".", ""));

                if (v >= 21710) {
                    webActivity.isUniversalPlatform = true;
                }
            } catch (Exception e) {
                Util.handleException(TAG, "检查全平台错误", e);
            }


        }

        /**
         * @desc 检查是否需要升级，如果需要下载的话，将资源文件下载并且将一些信息保存到SharedPreferences中。
         */
        private void decideDownloadOrNot() {
            // Decides between reusing the unzipped page and downloading it again: download when no
            // path is stored, when the stored file is missing, or when requestVersion reports a
            // change; otherwise the existing files count as success.
            WebActivity webActivity = uiHandler.mActivityReference.get();

            if (webActivity == null) {
                // Without an activity there is no context for preferences; UIHandler itself drops
                // this message in that state.
                uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
                return;
            }
            boolean success;
            String path = Util.getStringFromSP(webActivity, Util.SP_RESOURCE_PATH);
            if (path == null) {
                Util.log(TAG, "未加载过资源文件，重新下载。");
                success = downloadNewResourceToPath(webActivity);
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    Util.log(TAG, "资源文件不存在，重新下载。");
                    success = downloadNewResourceToPath(webActivity);
                } else {
                    if (requestVersion(webActivity)) {
                        Util.log(TAG, "需要更新");
                        success = downloadNewResourceToPath(webActivity);
                    } else {
                        success = true;
                    }
                }
            }
            // Success always ends in LOAD_RESOURCE, which loads whatever path SP_RESOURCE_PATH
            // holds at that moment.
            if (success) {
                uiHandler.sendEmptyMessage(UIHandler.LOAD_RESOURCE);
            } else {
                //requestVersion 已记下新版本号：下载失败时作废，下次重新下载
                Util.putIntToSP(webActivity, Util.SP_RESOURCE_VERSION, -1);
                uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
            }
        }

        /**
         * @return 是否需要重新下载资源文件
         */
        private boolean requestVersion(Context context) {
            try {

                int oldVersion = Util.getIntFromSP(context, Util.SP_RESOURCE_VERSION);
                //不从缓存取。
                CacheControl cacheControl = new CacheControl.Builder().noCache().build();
                Request request = new Request.Builder()
                        .url(ZGHttpManager.URL_SOURCE_VERSION)
                        .cacheControl(cacheControl)
                        .build();

                Response response = ZGHttpManager.getInstance(null).sendSynchronizedRequest(request);
                if (!response.isSuccessful()) {
                    Util.log(TAG, "检查更新请求失败");
                    response.close();
                    return true;
                }
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                int version = jsonObject.optInt("version");
                Util.log(TAG, "new version is " + version + " , old is " + oldVersion);
                if (version != oldVersion) {
                    Util.putIntToSP(context, Util.SP_RESOURCE_VERSION, version);
                    return true;
                }

            } catch (Exception e) {
                Util.handleException(TAG, "检查更新出错.", e);
            }
            return false;

        }


        /**
         * Fetches the resource archive, bypassing the HTTP cache, and reports success only through
         * Util.unzip's result. The logged size is the content length divided by 1024, and it reads
         * negative when the length is unknown.
         */
        private boolean downloadNewResourceToPath(Context context) {
            try {
                //不从缓存取。
                CacheControl cacheControl = new CacheControl.Builder().noCache().build();
                Request request = new Request.Builder()
                        .url(ZGHttpManager.URL_SOURCE)
                        .cacheControl(cacheControl)
                        .build();
                Response response = ZGHttpManager.getInstance(null).sendSynchronizedRequest(request);
                if (!response.isSuccessful()) {
                    response.close();
                    return false;
                }

                double length = response.body().contentLength();
                length = length / 1024;
                Util.log("Zhuge.http", "文件大小:" + length + "kb");
                return Util.unzip(response.body().byteStream(), context);
            } catch (Exception e) {
                Util.handleException(TAG, "下载资源文件出错。", e);
            }
            return false;
        }


        /**
         * Fetches event aliases for the current app and platform; failures are only logged, so
         * panels still load without aliases.
         */
        private void requestAlias(String url) {
            try {

                String authorization = String.format("Basic %s", token);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", authorization)
                        .build();
                Util.log(TAG, "send request :" + request.url());

                final Response response = ZGHttpManager.getInstance(null)
                        .sendSynchronizedRequest(request);

                if (!response.isSuccessful()) {
                    Util.log(TAG, "请求别名request :" + request.url() + " 失败。return :" + response.code());
                    response.close();
                    return;
                }
                String alias = response.body().string();
                Util.log(TAG, "请求别名\n" + alias);
                uiHandler.obtainMessage(UIHandler.SET_ALIAS, alias).sendToTarget();
            } catch (Exception e) {
                Util.handleException(TAG, "sendRequest to alias Exception with :" + url, e);
            }
        }

        /**
         * @param targetJson 要请求的目标参数
         * @param method     GET 是0 ， post是1
         */
        private void requestElement(JSONObject targetJson, int method, final int targetId) {
            try {
                Request request = null;
                String authorization = String.format("Basic %s", token);

                String url;
                // With Intercom disabled, the path from the first v2 onward is moved onto
                // URL_BASE_API; for example, /api/v2/stats becomes URL_BASE_API followed by
                // v2/stats. If the URL has no v2, indexOf gives -1, substring throws, and the
                // catch below logs it without sending.
                if (!IntercomUtil.enable) {
                    String urlTemp = targetJson.getString("url");
                    int start = urlTemp.indexOf("v2");
                    int length = urlTemp.length();
                    url = urlTemp.substring(start, length);
                    url = String.format(Locale.ENGLISH, "%s%s", ZGHttpManager.URL_BASE_API, url);
                } else {
                    url = targetJson.getString("url");
                }


                if (method == 0) {
                    request = new Request.Builder()
                            .url(url)
                            .header("Authorization", authorization)
                            .build();
                } else {
                    JSONObject paramsJson = targetJson.getJSONObject("params");
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    Iterator<String> keys = paramsJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String text = paramsJson.getString(key);
                        formBuilder.add(key, text);
                    }
                    // A POST always carries a platform field, 0 unless the page supplied one.
                    if (!paramsJson.has("platform")) {
                        formBuilder.add("platform", "0");
                    }
                    FormBody body = formBuilder.build();
                    request = new Request.Builder()
                            .url(url)
                            .header("Authorization", authorization)
                            .post(body)
                            .build();

                }
                Util.log(TAG, "send request :" + request.url());
                // Callbacks run on an OkHttp thread, so the result is handed to UIHandler rather
                // than touching the WebView here; failures are only logged, and that target is
                // never rendered.
                ZGHttpManager.getInstance(null).enqueueRequest(request, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Util.handleException(TAG, "request element fail with" + call.request().url(), e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is forwarded whatever the HTTP status, so the page's
                        // renderTarget also receives error bodies.
                        String result = response.body().string();
                        uiHandler.obtainMessage(UIHandler.APP_DETAIL, targetId, 0, result).sendToTarget();
                    }
                });
            } catch (Exception e) {
                Util.handleException(TAG, "sendRequest to detail Exception with :" + targetJson, e);
            }
        }

        /**
         * @param url 请求看板列表的url
         */
        private void sendRequest(String url) {
            try {
                String authorization = String.format("Basic %s", token);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", authorization)
                        .build();

                Util.log(TAG, "send request to 应用列表:" + request.url());
                Response response = ZGHttpManager.getInstance(null).sendSynchronizedRequest(request);
                if (!response.isSuccessful()) {
                    Util.log(TAG, "request 应用列表:" + request.url() + " 失败。return :" + response.code());
                    response.close();
                    uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
                    return;
                }
                String result = response.body().string();
                Message message = uiHandler.obtainMessage(UIHandler.APP_PANELS);
                message.obj = result;
                message.sendToTarget();
            } catch (Exception e) {
                uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
                Util.handleException(TAG, "sendRequest to app list Exception with :" + url, e);
            }
        }

        /**
         * Stores the token first, since the app-list request below needs it. It then registers the
         * user with Intercom, identifies the user for tracking, and synchronously fetches the apps
         * for the user ID from the login response.
         */
        private void handleLoginInfo(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                token = jsonObject.getString("token");
                JSONObject userInfo = jsonObject.getJSONObject("users");
                String userId = userInfo.getString("id");

                //初始化登录成功后的信息。
                String emailNote = userInfo.optString("emailNote");
                String userName = userInfo.optString("username");

                IntercomUtil.registerIdentifiedUser(Registration.create().withEmail(emailNote));
                TrackUtil.identifyZhuge(userInfo.optString("email"), null);

                Map<String, Object> info = new HashMap<>();
                info.put("name", userName);
                info.put("email", emailNote);

                IntercomUtil.updateUser(info);


                // The URL is the API base, then the app-list path, then the user ID, with nothing
                // between them.
                final String urlAppList = String.format("%s%s%s", ZGHttpManager.URL_BASE_API,
                        ZGHttpManager.URL_APP_LIST, userId);
                String authorization = String.format("Basic %s", token);
                Request request = new Request.Builder()
                        .url(urlAppList)
                        .header("Authorization", authorization)
                        .build();

                Util.log(TAG, "send request to app list :" + request.url());
                Response appListResponse = ZGHttpManager.getInstance(uiHandler.mActivityReference.get()).sendSynchronizedRequest(request);
                if (!appListResponse.isSuccessful()) {
                    Util.log(TAG, "request appList :" + request.url() + " 失败。return :" + appListResponse.code());
                    appListResponse.close();
                    uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
                    return;
                }
                String result = appListResponse.body().string();
                Message message = uiHandler.obtainMessage(UIHandler.APP_LIST);
                message.obj = result;
                message.sendToTarget();
            } catch (Exception e) {
                uiHandler.sendEmptyMessage(UIHandler.REQUEST_ERROR);
                Util.handleException(TAG, "handleLoginInfo Exception", e);
            }
        }
    }


    /**
     * Called with the saved index from APP_LIST and with the tapped position from lpwApp. An index
     * past the end falls back to 0; for example, a saved 5 with 3 apps picks app 0. It then saves
     * the index and re-applies the saved platform index, one key shared by all apps.
     */
    private void setLeftTitle(int index) {
        int size = appList.size();
        if (size == 0) {
            tvErrorMsg.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(getString(R.string.error_no_app));
            webView.setVisibility(View.GONE);
            tvLeftAppName.setText("无应用");


            showProgress(false);
            return;

        }

        if (index >= appList.size()) {
            index = 0;
        }
        currentApp = appList.get(index);
        appAdapter.setSelection(index);
        platformAdapter.setData(currentApp.getPlatforms());
        tvLeftAppName.setText(currentApp.name);
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put("应用名称", currentApp.name);
        TrackUtil.trackZhuge(TrackUtil.EVENT_APP_IN, properties);
        Util.putIntToSP(this, Util.SP_LAST_APP, index);
        int savedPlatform = Util.getIntFromSP(this, Util.SP_LAST_SDK_PLATFORM);
        setMiddlePlatform(savedPlatform);
    }

    /**
     * Toggles between the error text and image and the WebView; the two branches always show
     * exactly one of them.
     */
    private void showError(boolean should, String reason) {
        if (should) {
            tvErrorMsg.setText(reason);
            webView.setVisibility(View.GONE);
            tvErrorMsg.setVisibility(View.VISIBLE);
            ivErrorImage.setVisibility(View.VISIBLE);
        } else {
            tvErrorMsg.setVisibility(View.GONE);
            ivErrorImage.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects a platform for currentApp and starts loading its panels. A null name means the app
     * has no platform data, so the no-panel message appears and the panel title bar is hidden. ID
     * 0, the one given to the universal pair, disables the platform dropdown.
     */
    private void setMiddlePlatform(int index) {
        showProgress(true);
        String platformName = currentApp.getSdkPlatformNameAndUpdateIndex(index);//同时刷新了和服务器端交流的platformID
        if (platformName == null) {

            tvErrorMsg.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(getString(R.string.error_no_panel));
            webView.setVisibility(View.GONE);
            tvMiddlePlatform.setText("无数据");
            horizontalScrollView.setVisibility(View.GONE);//该应用无模块，顶部模块栏不需要显示。

            showProgress(false);
            return;

        }
        tvMiddlePlatform.setText(platformName);
        horizontalScrollView.setVisibility(View.VISIBLE);

        int currentSdkPlatformIndex = currentApp.getCurrentSdkPlatformIndex();
        Util.putIntToSP(this, Util.SP_LAST_SDK_PLATFORM, currentSdkPlatformIndex);
        int sdkPlatformID = currentApp.getCurrentSdkPlatformID();
        if (sdkPlatformID == 0) {
            middle_title.setOnClickListener(null);
            ivPlatformXiala.setVisibility(View.GONE);
        } else {
            middle_title.setOnClickListener(this);
            ivPlatformXiala.setVisibility(View.VISIBLE);
        }
        platformAdapter.setSelection(currentSdkPlatformIndex);
        // The page receives each value under two key names, for example
        // {"app_id":7,"appId":7,"plat":2,"platform":2}.
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", currentApp.id);
            json.put("appId", currentApp.id);
            json.put("plat", sdkPlatformID);
            json.put("platform", sdkPlatformID);
        } catch (Exception e) {
            Util.handleException(TAG, "json init error", e);
        }


        String setAppJS = String.format(Locale.ENGLISH,
                "javascript:setApp(%s)", json.toString()
        );


        webView.loadUrl(setAppJS);
        // Clearing here, after setApp and before the new requests are queued, keeps requests still
        // pending for an earlier app or platform from running and replying late.
        workHandler.removeCallbacksAndMessages(null);//移除之前还在排队的请求
        uiHandler.requestAppPanels(this);


    }

    /**
     * fromWebJS is true on the SET_PANEL path, where the selection and title bar still need
     * updating, and false from a tap, where the click listener already handled them.
     */
    private void getDataForPanel(ZGPanel panel, boolean fromWebJS) {
        showProgress(true);
        if (panel == null) {
            //下面处理有数据和没有数据的情况。
            List<ZGPanel> panels = currentApp.getPanels();
            if (panels != null && panels.size() > 0) {
                // With no saved panel the first one is used, and slot 0 is retagged so taps on it
                // refer to this panel.
                panel = currentApp.getPanels().get(0);
                tvFirstPanel.setTag(panel);
            } else {
                showError(true, getString(R.string.error_no_panel));
                showProgress(false);
                return;
            }
        }

        if (fromWebJS) {
            lastPanel = panel;
            panel.setSelected(true);
            if (!titlePanelList.contains(panel)) {
                // A saved panel outside the first six, such as the eighth of nine, takes over slot
                // 0 so it is visible and highlighted.
                titlePanelList.set(0, panel);
            }
            updateBoardTitleState();
        }


        //进入看板事件记录。
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put("看板名称", panel.name);
        TrackUtil.trackZhuge(TrackUtil.EVENT_PANEL_IN, properties);


        JSONArray element = panel.element;

        //处理无内容的情况，通常是一些忘记添加内容的看板。
        if (element == null || element.length() == 0) {
            showError(true, getString(R.string.error_no_elements));
            showProgress(false);
            return;
        }
        showError(false, null);

        JSONObject json = new JSONObject();
        try {
            // The filtered elements array goes to the page's getList; the page then requests each
            // chart through WebBridge.getDataFromIndex.
            json.put("targetListArray", element);
        } catch (JSONException e) {
            Util.handleException(TAG, "json init error", e);
        }
        Util.log(TAG, "run getList with js" + json.toString());
        String getListJS = String.format(Locale.ENGLISH,
                "javascript:getList(%s)", json.toString());
        webView.loadUrl(getListJS);
        // Remembers this panel for the current app and platform, so SET_PANEL can restore it next
        // time.
        Util.putIntToSP(this, Util.SP_LAST_PANEL + currentApp.id + currentApp.getCurrentSdkPlatformID(), panel.id);
        showProgress(false);
        // Scrolls past the selected title by 100 pixels, then after 500 ms settles on x; with four
        // or fewer titles no scrolling is done.
        if (fromWebJS && titlePanelList.size() > 4) {//滚动到选中的看板标题

            horizontalScrollView.smoothScrollBy(x + 100, 0);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.smoothScrollTo(x, 0);
                }
            }, 500);
        }
    }

    /**
     * The response text is stored as a string value, so JSONObject escapes it and the page
     * receives the raw text, for example {"targetId":3,"targetDetail":"{...}"}, and parses it
     * itself.
     */
    private void showDetail(String result, int targetId) {
        try {

            Util.log(TAG, "show detail for :" + targetId + "\n" + result);
            JSONObject jo = new JSONObject();
            jo.put("targetId", targetId);
            jo.put("targetDetail", result);
            String detailJS = String.format(Locale.ENGLISH,
                    "javascript:renderTarget(%s)",
                    jo.toString());
            webView.loadUrl(detailJS);
        } catch (JSONException e) {
            Util.handleException(TAG, "showDetail", e);
        }
    }


    /**
     * 标题点击事件的回调
     */
    @Override
    public void onClick(View v) {
        // Each title area opens its own popup or screen; opening a popup also flips its arrow and
        // dims the content below the bar.
        switch (v.getId()) {
            case R.id.leftTitle:
                ivAppXiala.setImageResource(R.mipmap.shangla);
                lpwApp.show();
                applyDim(true);
                break;
            case R.id.middleTitle:
                ivPlatformXiala.setImageResource(R.mipmap.shangla);
                lpwPlatform.show();
                applyDim(true);
                break;
            case R.id.test_imageview:
                // Syncs the flow items' highlight before the board window opens below the anchor.
                updateBoardTitleWindowState();
                boardWindow.showAsDropDown(anchorView);
                applyDim(true);
                break;
            case R.id.iv_show_set:
                Intent intent = new Intent(this, SetActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.iv_show_intercom:
                IntercomUtil.displayMessenger();
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both popups share this listener, so the open one decides whether the position indexes
        // appList or the platform list.
        if (lpwApp.isShowing()) {
            Util.log(TAG, "点击item" + appList.get(position).name);
            lpwApp.dismiss();
            setLeftTitle(position);

        } else if (lpwPlatform.isShowing()) {
            TrackUtil.trackZhuge(TrackUtil.EVENT_SWITCH_PANEL, null);
            lpwPlatform.dismiss();
            setMiddlePlatform(position);
        }
    }


    /**
     * Handles taps on title slots and board items: it moves the selected flag to the tapped panel,
     * loads it when it differs from the last one, and keeps the title bar and scroll position in
     * step.
     */
    private class onClickChangerColorListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // Read before anything changes, because the window is dismissed further down.
            boolean showing = boardWindow.isShowing();
            Object tag = v.getTag();

            //取消之前选中的view
            if (lastPanel != null) {
                lastPanel.setSelected(false);
            }

            ZGPanel currentSelectPanel = null;

            if (tag instanceof ZGPanel) {
                currentSelectPanel = (ZGPanel) tag;
                currentSelectPanel.setSelected(true);
                // A re-tap on the current panel only re-marks it as selected without reloading;
                // lastPanel was deselected above, and this line's branch selects it again.
                if (!currentSelectPanel.equals(lastPanel)) {
                    getDataForPanel(currentSelectPanel, false);
                }
                lastPanel = currentSelectPanel;
            }
            if (showing) {
                boardWindow.dismiss();
                // A panel picked from the board window that is not in the bar replaces slot 0 so
                // the bar shows it.
                if (!titlePanelList.contains(currentSelectPanel)) {
                    titlePanelList.set(0, currentSelectPanel);
                }
            }
            // Recomputes x from the updated bar and jumps there without animation.
            updateBoardTitleState();
            horizontalScrollView.scrollTo(x, 0);

        }
    }

    /**
     * The page calls these methods on a WebView background thread, not the main thread, so they
     * hand work to the two handlers instead of touching views.
     */
    private class WebBridge {

        private static final String TAG = "ZG.WebBridge";

        @JavascriptInterface
        public void getDataFromIndex(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int targetId = jsonObject.optInt("targetId");
                //替换掉targetID
                jsonObject.remove("targetId");
                workHandler.obtainMessage(WorkHandler.ELEMENT, 1, targetId, jsonObject).sendToTarget();
            } catch (Exception e) {
                Util.handleException(TAG, "getDataFromIndex ", e);
            }
        }

        @JavascriptInterface
        public void loadOver() {
            Util.log("zhuge", "loadOver");
            loadOver = true;

            if (requestPanels) {
                uiHandler.sendEmptyMessage(UIHandler.SET_PANEL);
            }

        }

        @JavascriptInterface
        public void onSlide() {
            // Records a tracking event each time the page reports a slide.
            TrackUtil.trackZhuge(TrackUtil.EVENT_SCROLL, null);
        }
    }


}
