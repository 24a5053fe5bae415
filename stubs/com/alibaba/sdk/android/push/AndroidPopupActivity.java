/* Stand-in for the push SDK, which no registry here serves: only what this app calls. */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/**
 * Opened by a vendor channel for a clicked notification, with "title", "content" and "extras"
 * (a Map) in its intent.
 */
public abstract class AndroidPopupActivity extends Activity {
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("content"),
                (Map<String, String>) getIntent().getSerializableExtra("extras"));
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extraMap);
}
