/*
 * Login screen that also configures a private server address. In onCreate the views are wired up,
 * a downloaded custom logo is shown, and login starts at once if a username and password are
 * saved. A manual login checks the fields and RSA-encrypts the password, then UserLoginTask posts
 * it. On a success flag the task saves the credentials and opens WebActivity with the response
 * JSON. Long-pressing the logo opens a dialog whose URL is checked by CheckUrlTask; a valid URL
 * becomes ZGHttpManager.URL_BASE_API and its images are downloaded. The fields mAuthTask and
 * mCheckTask are non-null while their task runs, which blocks a second start.
 */
package com.zhuge.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zhuge.app.R;
import com.zhuge.app.util.IntercomUtil;
import com.zhuge.app.util.RSAUtils;
import com.zhuge.app.util.TrackUtil;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;
import com.zhuge.sweetalert.SweetAlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag passed to Util.handleException when the logo download setup fails.
     */
    private static final String TAG = "com.zhuge.Login";

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mEmailLoginForm;

    private EditText mAlertEt;
    /**
     * Private-URL dialog, built on the first long-press and reused after that, so its views and
     * prefilled text persist between openings.
     */
    AlertDialog alertDialog;
    private Button mAlertBt;
    private View mAlertError;

    // UI references.
    SweetAlertDialog pDialog;

    // Task
    private UserLoginTask mAuthTask = null;
    /**
     * Non-null while a URL check runs; checkUrl ignores clicks until it clears, and dismissing the
     * dialog cancels it.
     */
    private CheckUrlTask mCheckTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Tracking is initialised before any listener below can call TrackUtil.trackZhuge.
        TrackUtil.init(this);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);


        TextView zhugeUrl = findViewById(R.id.zhugeUrl);
        zhugeUrl.setOnClickListener(this);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the action id IME_NULL (the Enter key) submits the form; returning false
                // for other ids keeps the default editor handling.
                if (id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        ImageView logoImg = findViewById(R.id.logo);
        // Long-pressing the logo is the way into the private-deployment URL dialog, and each
        // opening is tracked.
        logoImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TrackUtil.trackZhuge(TrackUtil.EVENT_OPEN_ENTERPRISE, null);
                showAlert();
                return true;
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(this);

        mEmailLoginForm = findViewById(R.id.email_login_form);
        mEmailLoginForm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch down on blank form space moves focus to the form container and hides the
                // soft keyboard; returning true consumes only that down event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEmailLoginForm.setFocusableInTouchMode(true);
                    mEmailLoginForm.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                mEmailLoginForm.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // The logo path is saved by downloadLogo; the file is decoded to fit about 71x42 dp, and a
        // null bitmap leaves the default logo.
        String logoPath = Util.getStringFromSP(this, Util.SP_PRIVATIZATION_LOGO);
        if (logoPath != null) {
            Bitmap bitmap = Util.getFitSampleBitmap(logoPath, Util.dip2px(this, 71f), Util.dip2px(this, 42f));
            if (bitmap != null) {
                logoImg.setImageBitmap(bitmap);
            }
        }

        // A saved password is the value UserLoginTask stored after a successful login, which is
        // already RSA-encrypted, so it goes to login() without encrypting it again. A saved
        // username alone only fills the field.
        String email = Util.getStringFromSP(this, Util.SP_USERNAME);
        String password = Util.getStringFromSP(this, Util.SP_PASSWORD);
        if (email != null) {
            mEmailView.setText(email);
            if (password != null) {
                login(email, password);
            } else {
                mPasswordView.requestFocus();
            }
        }
    }

    /**
     * Builds the dialog only once, so the saved URL is prefilled only at that first build; the
     * dismiss listener is set again on every call.
     */
    private void showAlert() {
        if (alertDialog == null) {
            // Inflate the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.layout_alert_content, null);
            builder.setView(view);
            alertDialog = builder.create();

            mAlertBt = view.findViewById(R.id.alert_bt);
            View mAlertClose = view.findViewById(R.id.alert_close);
            mAlertEt = view.findViewById(R.id.alert_et);
            mAlertError = view.findViewById(R.id.alert_error);

            mAlertBt.setOnClickListener(this);
            mAlertClose.setOnClickListener(this);

            String exist = Util.getStringFromSP(this, Util.SP_PRIVATIZATION_URL);
            if (exist != null) {
                mAlertEt.setText(exist);
                mAlertEt.setSelection(exist.length());
            }
        }

        // Dismissing the dialog during a URL check cancels the task and asks the shared
        // ZGHttpManager to cancel its requests, which makes CheckUrlTask.onCancelled restore the
        // button.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mCheckTask != null) {
                    mCheckTask.cancel(true);
                    ZGHttpManager.getInstance(getApplicationContext()).cancelAllRequest();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If a field is empty, an error is presented and no actual login
     * attempt is made.
     */
    private void attemptLogin() {
        // A login is already in flight; repeated taps or Enter presses do nothing.
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for an empty email address.
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        // The password is checked only when the email passed, so at most one toast appears and
        // focus goes to the first empty field.
        if (!cancel && TextUtils.isEmpty(password)) {
            showError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Only the RSA-encrypted password is sent, and that same encrypted value is what
        // UserLoginTask later saves for auto-login.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            login(email, RSAUtils.publicKeyEncodeRSA(password));
        }
    }

    /**
     * Shows a short centered toast; it is used for success messages as well as errors.
     */
    private void showError(String mes) {
        Toast toast = Toast.makeText(this, mes, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Unlike attemptLogin, this does not check mAuthTask, so the auto-login from onCreate starts
     * here directly; the spinner stays up until the task finishes or is cancelled.
     */
    private void login(String email, String password) {
        showProgress(true);
        mAuthTask = new UserLoginTask(email, password);
        mAuthTask.execute((Void) null);
    }

    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(final boolean show) {
        // Not cancelable, so the user cannot dismiss the spinner mid-request; the isShowing checks
        // make repeated show or hide calls harmless.
        if (pDialog == null) {
            pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Loading");
            pDialog.setCancelable(false);
        }
        if (show && !pDialog.isShowing()) {
            pDialog.show();
        } else if (!show && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email_sign_in_button:
                attemptLogin();
                break;
            // Confirm button of the private-URL dialog.
            case R.id.alert_bt:
                //检测url
                checkUrl(mAlertEt.getText().toString());
                break;
            case R.id.alert_close:
                alertDialog.dismiss();
                break;
            case R.id.zhugeUrl:
                // The link's own displayed text is parsed as the URI and opened with ACTION_VIEW.
                Uri uri = Uri.parse(((TextView) view).getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 检测配置的url
     */
    private void checkUrl(String url) {
        if (mCheckTask != null) {
            return;
        }

        // Empty input means reset: the saved URL, logo and start-image keys are cleared, the
        // default base URL is restored and Intercom is re-enabled, matching what MyApp does when
        // nothing is saved.
        if (url == null || url.length() == 0) {
            showError("重置成功");
            Util.putStringToSP(this, Util.SP_PRIVATIZATION_URL, null);
            Util.putStringToSP(this, Util.SP_PRIVATIZATION_LOGO, null);
            Util.putStringToSP(this, Util.SP_PRIVATIZATION_IMAGE, null);
            ZGHttpManager.URL_BASE_API = ZGHttpManager.URL_API;
            mAlertError.setVisibility(View.INVISIBLE);
            alertDialog.dismiss();
            IntercomUtil.enable = true;
            return;
        }

        if (!url.matches("http.*")) {
            showError("输入的url不合法" + url);
            return;
        }

        mCheckTask = new CheckUrlTask(url);
        mCheckTask.execute((Void) null);
    }

    /**
     * 下载logo图片
     */
    private void downloadLogo() {
        final String filePath = Util.getFilePath(this) + File.separatorChar;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request startReq = new Request.Builder().url(String.format(Locale.ENGLISH, "%simage/start-image.png", ZGHttpManager.URL_BASE_API)).build();
                    Request logoReq = new Request.Builder().url(String.format(Locale.ENGLISH, "%simage/logo.png", ZGHttpManager.URL_BASE_API)).build();

                    // Both requests share this callback, so it works out from the request URL
                    // which file it received.
                    Callback callback = new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx reply closes the body and leaves the files and preferences
                            // unchanged.
                            if (!response.isSuccessful()) {
                                response.body().close();
                                return;
                            }
                            String url = call.request().url().url().toString();
                            // The file name is the last path segment. For example,
                            // ".../image/logo.png" is saved as "logo.png" under the app file path,
                            // and an earlier file with that name is overwritten.
                            String file = url.substring(url.lastIndexOf("/") + 1, url.length());
                            String filename = filePath + file;

                            InputStream inputStream = response.body().byteStream();
                            BufferedInputStream bis = new BufferedInputStream(inputStream);
                            FileOutputStream outputStream = new FileOutputStream(filename);
                            BufferedOutputStream bos = new BufferedOutputStream(outputStream);

                            int len;
                            byte[] bytes = new byte[2048];
                            while ((len = bis.read(bytes)) != -1) {
                                bos.write(bytes, 0, len);
                            }
                            bos.flush();
                            bos.close();
                            response.body().close();

                            // Only "logo.png" ends with "logo.png"; "start-image.png" does not, so
                            // its path goes under SP_PRIVATIZATION_IMAGE.
                            String key = file.endsWith("logo.png") ? Util.SP_PRIVATIZATION_LOGO : Util.SP_PRIVATIZATION_IMAGE;
                            // The application context is used because this callback runs
                            // asynchronously and may run after the activity has finished.
                            Util.putStringToSP(LoginActivity.this.getApplicationContext(), key, filename);
                        }
                    };

                    ZGHttpManager.getInstance(getApplicationContext()).enqueueRequest(startReq, callback);
                    ZGHttpManager.getInstance(getApplicationContext()).enqueueRequest(logoReq, callback);

                } catch (Exception e) {
                    Util.handleException(TAG, "downloadLogo", e);
                }

            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 尝试进行登陆操作
     */
    public class UserLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mEmail;
        /**
         * Already encrypted, either from attemptLogin or read back from preferences in onCreate.
         */
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                FormBody body = new FormBody.Builder()
                        .add("username", mEmail)
                        .add("password", mPassword)
                        .build();
                // The base is whichever URL was set last: the default, the saved private URL from
                // MyApp, or one just set by CheckUrlTask.
                Request request = new Request.Builder().url(ZGHttpManager.URL_BASE_API + ZGHttpManager.URL_LOGIN).post(body).build();

                Response response = ZGHttpManager.getInstance(getApplicationContext()).sendSynchronizedRequest(request);
                // Only a 2xx reply is parsed. Otherwise the response is closed and null is
                // returned, the same as when an exception occurs.
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    return new JSONObject(responseData);
                }
                response.close();
            } catch (Exception e) {
                Util.handleException("Zhuge.Login", "登陆异常。", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            mAuthTask = null;
            showProgress(false);

            // Flag 101 means success. With -101, rest_count is the number of attempts left: 4
            // shows the plain wrong-password message, 0 shows account locked, and for example 2 is
            // put into the incorrect-password message. With -102 the account does not exist.
            // optInt returns 0 for a missing flag, so that case ends in the generic failure
            // message.
            if (result != null && result.optInt("flag") == 101) {
                // Login succeeded; continue below.
            } else {
                if (result == null) {
                    showError(getString(R.string.error_login_fail));
                    return;
                } else {
                    if (result.optInt("flag") == -101) {
                        int rest = result.optInt("rest_count");
                        if (rest == 4) {
                            showError(getString(R.string.error_wrong_password));
                            mPasswordView.requestFocus();
                        } else if (rest == 0) {
                            showError(getString(R.string.error_account_lock));
                        } else {
                            showError(String.format(Locale.ENGLISH, getString(R.string.error_incorrect_password), rest));
                            mPasswordView.requestFocus();
                        }
                        return;
                    } else if (result.optInt("flag") == -102) {
                        showError(getString(R.string.error_account_not_exist));
                        mEmailView.requestFocus();
                        return;
                    }
                    showError(getString(R.string.error_login_fail));
                    return;
                }
            }

            // Saving both values lets the next onCreate log in automatically.
            Util.putStringToSP(getApplicationContext(), Util.SP_USERNAME, mEmail);
            Util.putStringToSP(getApplicationContext(), Util.SP_PASSWORD, mPassword);
            HashMap<String, Object> map = new HashMap<>(1);
            map.put("登录账号", mEmail);
            TrackUtil.trackZhuge(TrackUtil.EVENT_LOGIN, map);
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, WebActivity.class);
            // WebActivity receives the whole login response as a JSON string in the "Login" extra.
            intent.putExtra("Login", result.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            // Finishing removes the login screen, so Back from WebActivity does not return here.
            finish();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * 检查url的有效性
     */
    public class CheckUrlTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The URL as typed; on success a trailing "/" is added before it is stored.
         */
        String mUrl;

        CheckUrlTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            mAlertBt.setClickable(false);
            mAlertBt.setText(R.string.rs_alert_bt_process);
            mAlertBt.setBackgroundResource(R.drawable.rounded_hint_button);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flag = false;
            try {
                // A plain GET to the entered address, and any 2xx reply counts as valid. A
                // malformed URL or a network error throws, is logged, and leaves flag false.
                Request req = new Request.Builder().url(mUrl).build();

                Response response = ZGHttpManager.getInstance(getApplicationContext()).sendSynchronizedRequest(req);
                if (response.isSuccessful()) {
                    flag = true;
                }
                response.close();

            } catch (Exception e) {
                Util.handleException("com.zhuge.Login", "doInBackground", e);
            }

            return flag;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mCheckTask = null;

            mAlertBt.setClickable(true);
            mAlertBt.setBackgroundResource(R.drawable.rounded_button);
            mAlertBt.setText(getString(R.string.rs_alert_bt_normal));

            if (success) {
                //埋点
                HashMap<String, Object> map = new HashMap<>(1);
                map.put("配置地址", mUrl);
                TrackUtil.trackZhuge(TrackUtil.EVENT_ENTERPRISE_IN, map);

                mAlertError.setVisibility(View.INVISIBLE);
                showError("配置成功");
                if (!mUrl.endsWith("/")) {
                    mUrl = String.format(Locale.ENGLISH, "%s/", mUrl);
                }
                // The base URL is set before downloadLogo because downloadLogo reads URL_BASE_API
                // to build its image URLs.
                ZGHttpManager.URL_BASE_API = mUrl;
                Util.putStringToSP(getApplicationContext(), Util.SP_PRIVATIZATION_URL, mUrl);
                IntercomUtil.enable = false;
                downloadLogo();

                alertDialog.dismiss();
            } else {
                // On failure the dialog stays open with the error view shown so the user can edit
                // the URL.
                mAlertError.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            mCheckTask = null;

            mAlertBt.setClickable(true);
            mAlertBt.setBackgroundResource(R.drawable.rounded_button);
            mAlertBt.setText(getString(R.string.rs_alert_bt_normal));

        }
    }

}
