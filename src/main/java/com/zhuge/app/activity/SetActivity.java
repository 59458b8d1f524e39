/*
 * Settings screen that shows the saved account name and a fixed version string. Back returns
 * RESULT_OK to the caller. Quit calls Util.clear, resets the Intercom client, cancels the shared
 * HTTP manager's requests and starts LoginActivity in a new task.
 */
package com.zhuge.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zhuge.app.R;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;

import io.intercom.android.sdk.Intercom;

public class SetActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "com.zhuge.setActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        View backView = findViewById(R.id.back);
        backView.setOnClickListener(this);

        TextView account = findViewById(R.id.tv_account);
        TextView version = findViewById(R.id.tv_version);
        // The version shown is the fixed text "1.8", inserted into the R.string.version format.
        String versionValue = String.format(getResources().getString(R.string.version), "1.8");
        version.setText(versionValue);

        String username = Util.getStringFromSP(this, Util.SP_USERNAME);
        // If no username is saved, getStringFromSP can return null, and setText(null) shows an
        // empty field.
        account.setText(username);

        Button quit = findViewById(R.id.quit);
        quit.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent, so the caller gets no data back.
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.quit: {
                Util.clear(this);
                Intercom.client().reset();
                ZGHttpManager.getInstance(this).cancelAllRequest();
                Intent intent = new Intent(SetActivity.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back
                // from the new login screen cannot return to this screen or the screens behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }
}
