/*
 * Hosts an SDK web page. onCreate inflates webroot, reads the url and outside extras from its
 * intent and hands them to SGSDK.openWebView. Lifecycle, back-press and activity-result callbacks
 * are all forwarded to the SGSDK singleton. Closing goes through a Handler message guarded by
 * mClosing, so finish runs at most once.
 */
package com.garrera.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 承载SDK网页的Activity, 由intent参数url和outside交给SGSDK.openWebView处理
 */
public class SGWebActivity extends Activity {

    private final static int ACTION_CLOSE_ACTIVITY = 1;
    private SGWebHandler mHandler;

    private class SGWebHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ACTION_CLOSE_ACTIVITY:
                    // Repeated close calls queue several messages, but only the first one calls
                    // finish.
                    if (!mClosing) {
                        mClosing = true;
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void close() {
        // mHandler is created in onCreate, so calling close before onCreate throws a
        // NullPointerException. The Handler is bound to the thread that created it, so finish
        // always runs there, whichever thread called close.
        Message msg = mHandler.obtainMessage(ACTION_CLOSE_ACTIVITY);
        mHandler.sendMessage(msg);
    }

    private boolean mClosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new SGWebHandler();
        mClosing = false;

        setContentView(R.layout.webroot);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Defaults to 0 when the extra is absent.
        int outside = intent.getIntExtra("outside", 0);
        SGSDK.getInstance().openWebView(this, url, outside);
    }

    @Override
    protected void onDestroy() {
        // Drops any queued close messages so none are handled after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        SGSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SGSDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SGSDK.getInstance().onResume();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back press does not finish the activity by itself; SGSDK decides
        // what happens.
        SGSDK.getInstance().onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
