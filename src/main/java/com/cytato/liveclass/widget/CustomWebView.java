/*
 * Every constructor runs initView, which turns on JavaScript and DOM storage, lets media play
 * without a user tap, and adds a horizontal progress bar as a child at the top left. setProgress
 * takes loading progress from 0 to 100: values below 100 show the bar and set its position, and
 * 100 or more hide it. init only registers the bridge object, so it has to be called before the
 * page that uses it is loaded.
 */
package com.cytato.liveclass.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView for the class pages: JavaScript and DOM storage on, a JS bridge object registered
 * through init, and a thin loading bar along the top that setProgress moves and hides at 100.
 */
public class CustomWebView extends WebView {

    private ProgressBar mProgressBar;

    public CustomWebView(Context context) {
        super(context);
        initView(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Bar height is 3 dp in pixels, e.g. 9 px at density 3.0.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density);
        // WebView is an AbsoluteLayout, so these params pin the bar at (0, 0) across the full
        // width.
        mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
        mProgressBar.setMax(100);
        // Hidden until the first setProgress call below 100.
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar);
    }

    /**
     * Registers jsObject as window.name for the page's JavaScript.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void init(Object jsObject, String name) {
        addJavascriptInterface(jsObject, name);
    }

    public void setProgress(int progress) {
        // Hiding keeps the last progress value; the next value below 100 shows the bar again at
        // that value.
        if (progress >= 100) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(progress);
        }
    }
}
