/*
 * Sends GET and POST requests through one Volley queue shared by every instance and hands each
 * reply, decoded as UTF-8, to the Htmlcallback given to the constructor. Each reply is tagged with
 * the caller's requestType string, so one callback can tell its requests apart. getDataVolley and
 * postDataVolley build a Utf8Request, which percent-encodes the URL through ascii and, for POST,
 * sends the JSON object as a UTF-8 body. getQueue creates the static queue lazily and rebuilds it
 * when the application context changes. Other classes also call ascii to encode URLs before
 * sending them.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Callhttpback {
    /**
     * Static, so every Callhttpback shares this queue; queueContext records the application
     * context it was built with.
     */
    private static RequestQueue queue;
    private static Context queueContext;
    private Htmlcallback mResultCallback = null;
    private Context mContext;

    public Callhttpback(Htmlcallback resultCallback, Context context) {
        mResultCallback = resultCallback;
        mContext = context;
    }

    public void getDataVolley(final String requestType, String url) {
        Utf8Request request = new Utf8Request(Request.Method.GET, url, requestType, null);
        // GET replies bypass Volley's cache, so every call reaches the server.
        request.setShouldCache(false);
        getQueue().add(request);
    }

    public void postDataVolley(final String requestType, String url, JSONObject sendObj) {
        Utf8Request request = new Utf8Request(Request.Method.POST, url, requestType, sendObj.toString());
        // Zero retries: a POST that times out is reported as an error and is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getQueue().add(request);
    }

    private RequestQueue getQueue() {
        Context appContext = mContext.getApplicationContext();
        // Compared by reference; a different application context stops the old queue before
        // replacing it, so only one static queue is left running.
        if (queue == null || queueContext != appContext) {
            if (queue != null)
                queue.stop();
            queue = Volley.newRequestQueue(appContext);
            queueContext = appContext;
        }
        return queue;
    }

    // Android's HTTP stack sends the characters a URL may not hold (names and keys put in unencoded: spaces, non-ASCII)
    // percent-encoded in UTF-8; the JVM's refuses them or sends them raw, so they are encoded here the same way.
    static String ascii(String url) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, not chars: "a b" becomes "a%20b", and "é" (bytes C3 A9) becomes
        // "%C3%A9". '%', '?', '&', '=' and '/' pass through unchanged, so existing escapes and
        // query separators are kept.
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0)
                sb.append(String.format("%%%02X", c));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Routes results to the enclosing instance's mResultCallback; a null body marks a request with
     * nothing to send, as in GET.
     */
    private class Utf8Request extends StringRequest {
        private final String body;

        Utf8Request(int method, String url, final String requestType, String body) {
            super(method, ascii(url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (mResultCallback != null)
                        mResultCallback.notifySuccess(requestType, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mResultCallback != null)
                        mResultCallback.notifyError(requestType, error);
                }
            });
            this.body = body;
        }

        @Override
        public String getBodyContentType() {
            // Without a body, Volley's default content type is kept; with one, the body is
            // declared as UTF-8 JSON.
            if (body == null)
                return super.getBodyContentType();
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            if (body == null)
                return null;
            try {
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // Always decodes as UTF-8, whatever charset the response headers name; the
                // platform default is used only if UTF-8 is unsupported.
                parsed = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
