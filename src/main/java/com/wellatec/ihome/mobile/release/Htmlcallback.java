/*
 * Receives the text of a Callhttpback reply, or its VolleyError, tagged with the requestType the
 * request was sent with.
 */
package com.wellatec.ihome.mobile.release;

import com.android.volley.VolleyError;

public interface Htmlcallback {
    void notifySuccess(String requestType, String response);
    void notifyError(String requestType, VolleyError error);
}
