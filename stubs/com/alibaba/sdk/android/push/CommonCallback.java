/* Stand-in for the push SDK, which no registry here serves: only what this app calls. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
