/*
 * Checks an account and password against the server's login endpoint with a Volley GET request
 * and, when the reply reports success, copies nine of its fields into a JSONObject.
 * FnCheckLoginData creates a new request queue on each call, queues the request, then calls
 * destroy_queue, which cancels every request in that queue. It returns the data object at once,
 * without waiting for a reply. Only the response listener writes to that object, so its contents
 * depend on whether and when the listener runs.
 */
package tool;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.wellatec.ihome.mobile.release.MyfareStartup;

import org.json.JSONObject;

public class FnCheckLogin {
    /**
     * Replaced on each FnCheckLoginData call and kept so destroy_queue can reach the queue just
     * used.
     */
    private RequestQueue queue;

    public JSONObject FnCheckLoginData(Context context, String StrAcc, String StrPassword) {
        queue = Volley.newRequestQueue(context);
        final JSONObject data = new JSONObject();
        // Both credentials are trimmed and then URI-encoded, so spaces around them are dropped and
        // characters such as & or = cannot split the query; ident is fixed at 1.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + Uri.encode(StrAcc.trim()) + "&passwd=" + Uri.encode(StrPassword.trim())+"&ident=1", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Copies only when status is "OK" and func is "iintid"; a missing key
                            // throws JSONException part way through, leaving data holding just the
                            // keys put before it.
                            if(response.getString("status").equals("OK") && response.getString("func").equals("iintid")){
                                data.put("status", response.getString("status"));
                                data.put("func", response.getString("func"));
                                data.put("comid", response.getString("comid"));
                                data.put("iintid", response.getString("iintid"));
                                data.put("comname",response.getString("comname"));
                                data.put("aname",response.getString("aname"));
                                data.put("ausername",response.getString("ausername"));
                                data.put("email",response.getString("email"));
                                data.put("cmc_title",response.getString("cmc_title"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are ignored, so a failed request leaves data empty.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(jsObjRequest);
        destroy_queue();
        return data;
    }

    private void destroy_queue(){
        if (queue != null) {
            // The filter returns true for every request, so all requests in this queue are
            // cancelled, not just the one added above.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
