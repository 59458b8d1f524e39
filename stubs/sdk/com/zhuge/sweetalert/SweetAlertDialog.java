package com.zhuge.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the maker's dialog library: a Dialog that shows its title under a progress bar.
 */
public class SweetAlertDialog extends Dialog {
    public static final int PROGRESS_TYPE = 5;

    private final ProgressHelper progressHelper;
    private final TextView titleView;

    /**
     * alertType is ignored and every dialog shows a progress bar over its title, whereas the
     * library lays out its dialog by type.
     */
    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(48, 48, 48, 48);
        ProgressBar bar = new ProgressBar(context);
        titleView = new TextView(context);
        layout.addView(bar);
        layout.addView(titleView);
        setContentView(layout);
        progressHelper = new ProgressHelper(bar);
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }
}
