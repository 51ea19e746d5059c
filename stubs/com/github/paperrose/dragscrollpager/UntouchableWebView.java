package com.github.paperrose.dragscrollpager;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for the paperrose drag-scroll pager's web view, which no registry serves: a plain
 * WebView that remembers whether its page has finished loading.
 */
public class UntouchableWebView extends WebView {
    protected boolean pageLoaded;

    public UntouchableWebView(Context context) {
        super(context);
    }

    public UntouchableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UntouchableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }
}
