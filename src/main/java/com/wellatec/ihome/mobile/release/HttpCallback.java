/*
 * Outcome callback for the AsyncTask uploads: OnSuccess gets the reply text, and onFail receives
 * no details.
 */
package com.wellatec.ihome.mobile.release;

import org.json.JSONException;

public interface HttpCallback {
    void OnSuccess(String result) throws JSONException;
    void onFail();
}
