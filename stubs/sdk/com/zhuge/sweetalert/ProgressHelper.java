package com.zhuge.sweetalert;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

/**
 * Stand-in for the dialog library's progress helper (see SweetAlertDialog): colours the bar.
 */
public class ProgressHelper {
    private final ProgressBar bar;

    ProgressHelper(ProgressBar bar) {
        this.bar = bar;
    }

    public void setBarColor(int color) {
        bar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
