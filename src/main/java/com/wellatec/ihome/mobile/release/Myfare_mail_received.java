/*
 * Shows a paged list of received mail and parcel records for one user. On creation it reads the
 * company id and credentials from the MYFARE_MOBILE preferences and runs a login-type check over
 * HTTP GET through RemoteProc. A matching reply calls api_connect, which POSTs to the package-data
 * endpoint with Volley. Gson parses a successful reply and hands it to readData, which turns each
 * record into a map of display strings on a background thread and appends them to mList, the list
 * the adapter shows. Scrolling to the end loads the next page, the search button restarts from the
 * first page, and each stage replaces the shared hud progress overlay.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellatec.ihome.mobile.release.manager.R;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tool.mail_receive;

public class Myfare_mail_received extends Activity {

    EditText searchText;
    ImageView search_button;
    KProgressHUD hud;
    /**
     * Written by readData on its background thread: each record gets a fresh map here before the
     * map is added to the result rows.
     */
    HashMap<String, String> item = new HashMap();
    String user_type, ihid, iintid, comid, uname, upass;
    /**
     * Paging window sent as "start,end" in the request data; start moves forward by end for each
     * page, so pages begin at 0, 150, 300 while end stays 150.
     */
    int start = 0, end = 150;
    /**
     * Backing list shared with the adapter; readData appends to it and the search button and
     * OnSuccess clear it.
     */
    ArrayList<HashMap<String, String>> mList = new ArrayList<>();
    Context cont;
    RecyclerView main_mail_received_listview1;
    RecyclerViewAdaterMailReceive adapter;
    RequestQueue mQueue;
    /**
     * Set in onScrolled to one past the last completely visible row, then compared with the
     * adapter's item count to detect the end of the list.
     */
    int lastLoadDataItemPosition;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mail_received);

        settings = getSharedPreferences("MYFARE_MOBILE", Activity.MODE_PRIVATE);
        comid = settings.getString("comid", "");
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");

        mQueue = Volley.newRequestQueue(getApplicationContext());
        // The launching intent must carry a "user_type" extra; a missing extra makes toString
        // throw here.
        user_type = getIntent().getExtras().get("user_type").toString();
        searchText = (EditText) findViewById(R.id.main_mail_received_EditText1);
        search_button = (ImageView) findViewById(android.support.design.R.id.search_button);
        main_mail_received_listview1 = (RecyclerView) findViewById(R.id.main_mail_received_listview1);
        cont = this;
        adapter = new RecyclerViewAdaterMailReceive(cont, mList);

        adapter.setOnItemClickListener(new RecyclerViewAdaterMailReceive.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View v, int position, HashMap<String, String> data) {
                // The clicked row's map comes from readData, so "extcode" and "hid_r" are raw
                // record values, not the formatted display strings.
                String extcode = data.get("extcode");
                String hid_r = data.get("hid_r");
                Intent intent = new Intent(cont, Myfare_mail_received_detail.class);
                intent.putExtra("extcode", extcode);
                intent.putExtra("hid", hid_r);
                intent.putExtra("comid", comid);
                // Request code 0; onActivityResult only defers to the superclass, so nothing in
                // this list reacts to the detail screen's result.
                startActivityForResult(intent, 0);
            }
        });

        main_mail_received_listview1.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load the next page once scrolling stops at the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastLoadDataItemPosition == adapter.getItemCount()) {
                    // The window moves forward by a full page, e.g. from "0,150" to "150,150"; the
                    // current search text is sent again so paging stays inside the same search.
                    start += end;
                    api_connect(String.valueOf(start), String.valueOf(end), searchText.getText().toString());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) manager;
                    int firstVisibleItem = linearManager.findFirstVisibleItemPosition();
                    int lastVisibleItem =  linearManager.findLastCompletelyVisibleItemPosition();
                    int visibleItemCount = lastVisibleItem - firstVisibleItem + 1;
                    // first + (last - first + 1) reduces to lastCompletelyVisible + 1; this is
                    // recomputed on every scroll event.
                    lastLoadDataItemPosition = firstVisibleItem + visibleItemCount;
                }
            }
        });
        main_mail_received_listview1.setAdapter(adapter);

        // The login-type check runs before any list data is requested; the list is only loaded
        // from dc.OnSuccess once this reply arrives.
        String url = MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + Uri.encode(uname.trim()) + "&passwd=" + Uri.encode(upass.trim()) + "&ident=" + user_type.trim();
        new RemoteProc(this, dc).execute(url);

        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hud != null){
                    hud.dismiss();
                }
                // Any overlay still showing is dismissed first so only one hud is on screen;
                // readData later replaces this one.
                hud = KProgressHUD.create(Myfare_mail_received.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("請稍後")
                        .setDetailsLabel("資料下載中...")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // A new search restarts paging from the first window and empties the list before
                // the request, so old rows are not mixed with the results.
                start = 0;
                end = 150;
                mList.clear();
                main_mail_received_listview1.getAdapter().notifyDataSetChanged();
                // Both branches differ only in the search argument; api_connect checks whether it
                // is empty to decide whether "app_search" is sent.
                if (searchText.getText().toString().length() == 0) {
                    api_connect(String.valueOf(start), String.valueOf(end), "");
                } else {
                    api_connect(String.valueOf(start), String.valueOf(end), searchText.getText().toString());
                }
            }
        });
    }

    /**
     * Receives the body of the login-type check from RemoteProc.onPostExecute.
     */
    HttpCallback dc = new HttpCallback() {

        @Override
        public void OnSuccess(String result) throws JSONException {
            mList.clear();
            JSONObject jObject = new JSONObject(result);
            // Only a reply whose "func" is "iintid", from a user_type of "1", starts the first
            // page load; any other reply leaves the list cleared and nothing is requested.
            if (jObject.getString("func").equals("iintid") && user_type.equals("1")) {
                // These fields are updated here, but api_connect's getParams reads comid and the
                // username from SharedPreferences instead.
                comid = jObject.getString("comid");
                iintid = jObject.getString("iintid");
                start = 0;
                end = 150;
                api_connect(String.valueOf(start), String.valueOf(end), "");
            }
        }

        @Override
        public void onFail() {
            ShowDialog("系統提示","無法連線請稍後再試!");
        }

    };

    /**
     * Shows a one-button alert whose button just closes it; any exception while building or
     * showing it is printed rather than passed on.
     */
    public void ShowDialog(final String title, final String msg) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the emptiness of app_search matters here: getParams re-reads the search field at the
     * moment Volley builds the request body.
     */
    private void api_connect(final String start, final String end, final String app_search) {

        StringRequest mPostRequest = new StringRequest(Request.Method.POST, MyfareStartup.location_str + "/twibm_api/index.php?r=mail-reg/get-package-data", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    System.out.println("response = "+response);
                    Gson gson = new Gson();
                    mail_receive reply = gson.fromJson(response, mail_receive.class);
                    // Only a "success" status reaches readData, which dismisses the hud itself;
                    // the other paths here must dismiss it directly.
                    if (TextUtils.equals(reply.getStatus(), "success")) {
                        new readData().execute(reply);
                    } else {
                        ShowDialog("系統提示", "無法連線請稍後再試!資料抓取錯誤");
                        if (hud != null) {
                            hud.dismiss();
                        }
                    }

                } catch (Exception e) {
                    ShowDialog("系統提示", "無法連線請稍後再試!資料抓取錯誤-02");
                    e.printStackTrace();
                    if (hud != null) {
                        hud.dismiss();
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors show the dialog without dismissing the hud.
                ShowDialog("系統提示", "無法連線請稍後再試!Error");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", Activity.MODE_PRIVATE);
                params.put("version", "2");
                params.put("comid", settings.getString("comid", ""));
                params.put("iintid", settings.getString("username", ""));
                if (!TextUtils.isEmpty(app_search)) {
                    // JSONObject.quote escapes the typed text, so quotes or backslashes in a
                    // search cannot break the JSON; e.g. start 0 and end 150 give "limit":"0,150".
                    String data = "{\"pstate\":\"1\", \"app_search\":" + JSONObject.quote(searchText.getText().toString()) + ",\"limit\":\"" + start + "," + end + "\"}";
                    params.put("data", data);
                } else {
                    String data = "{\"pstate\":\"1\", \"limit\":\"" + start + "," + end + "\"}";
                    params.put("data", data);
                }
                System.out.println("map = "+params.toString());
                return params;
            }

        };
        mQueue.add(mPostRequest);
    }

    /**
     * Runs in three steps: onPreExecute swaps in a "processing" overlay, doInBackground builds the
     * display rows off the UI thread, and onPostExecute appends them to mList on the UI thread.
     */
    public class readData extends AsyncTask<mail_receive, String, ArrayList<HashMap<String, String>>> {

        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (hud != null) {
                hud.dismiss();
            }

            hud = KProgressHUD.create(Myfare_mail_received.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("請稍後")
                    .setDetailsLabel("資料處理中...")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(mail_receive... params) {

            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < params[0].getMsg().size(); i++) {

                String ptype = params[0].getMsg().get(i).getPtype();
                String intcode = params[0].getMsg().get(i).getIntcode();
                String box_no = params[0].getMsg().get(i).getBox_no();

                String type = "";
                String direction = "";
                // Empty box numbers become "--", so the type label always shows a bracketed value,
                // e.g. ptype "4" with no box gives "包裹(--)".
                if (box_no.equals("")) {
                    box_no = "--";
                }

                item = new HashMap<String, String>();
                item.put("extcode", params[0].getMsg().get(i).getExtcode());
                item.put("rec_datetime", params[0].getMsg().get(i).getRec_datetime());
                item.put("release_datetime", params[0].getMsg().get(i).getRelease_datetime());
                item.put("receiver", params[0].getMsg().get(i).getReceiver());
                item.put("hid_r", params[0].getMsg().get(i).getHid());
                String tmp = params[0].getMsg().get(i).getHid() + " " + params[0].getMsg().get(i).getReceiver();
                // Records with pstate "4" show the source instead of the receiver, followed by the
                // "(領回)" marker.
                if (params[0].getMsg().get(i).getPstate().equals("4")) {
                    tmp = params[0].getMsg().get(i).getHid() + " " + params[0].getMsg().get(i).getSource() + " (領回)";
                }
                item.put("hid_rec", tmp);

                // Codes that do not match any case leave type empty, so the label is just "(" +
                // box + ")".
                switch (ptype) {

                    case "1":
                        type = "信函";
                        break;
                    case "2":
                        type = "印刷品";
                        break;
                    case "3":
                        type = "小包";
                        break;
                    case "4":
                        type = "包裹";
                        break;
                    case "5":
                        type = "掛號";
                        break;
                    case "6":
                        type = "衣物";
                        break;
                    case "100":
                        type = "物品";
                        break;
                    case "101":
                        type = "現金";
                        break;

                }

                if (intcode.equals("0")) {

                    direction = "外->住戶";

                } else if (intcode.equals("1") && params[0].getMsg().get(i).getPstate().equals("1")) {

                    item.put("hid_rec", params[0].getMsg().get(i).getReceiver());
                    direction = "住戶->外";

                } else if (intcode.equals("2")) {

                    direction = "住戶->住戶";

                }

                item.put("ptype", type + "(" + box_no + ")");
                item.put("intcode", direction);
                rows.add(item);

            }

            return rows;

        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> items) {

            if (hud != null) {
                hud.dismiss();
            }

            // New rows are appended after the existing ones, so earlier pages stay in place.
            mList.addAll(items);
            if (items.size() > 0) {
                // A new layout manager and another divider decoration are installed on every
                // non-empty page.
                final LinearLayoutManager layoutManager = new LinearLayoutManager(cont);
                main_mail_received_listview1.setLayoutManager(layoutManager);
                adapter = new RecyclerViewAdaterMailReceive(cont, mList);
                main_mail_received_listview1.getAdapter().notifyDataSetChanged();

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(cont, LinearLayoutManager.VERTICAL, new ColorDrawable(Color.BLACK));
                dividerItemDecoration.setHeight(1);
                main_mail_received_listview1.addItemDecoration(dividerItemDecoration);

                // start is the index of the first row of the page just added, so the list is
                // brought to the new rows.
                if (start != 151) {
                    MoveToPosition(layoutManager, main_mail_received_listview1, start);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // The filter accepts every request, so all pending Volley calls from this queue are
            // cancelled before the activity is destroyed.
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the Myfare_mail screen and closes this one; every key, back included,
        // returns false, so the event is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(getApplicationContext(), Myfare_mail.class));
            finish();
        }

        return false;

    }

    /**
     * Performs a single HTTP GET off the UI thread and reports the body to the HttpCallback given
     * to the constructor.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        private Context context;
        HttpCallback dc = null;

        public RemoteProc(Context cx, HttpCallback dcx) {
            this.context = cx;
            this.dc = dcx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the other overlay setups, this one does not dismiss a previous hud first; it
            // runs once, from onCreate.
            hud = KProgressHUD.create(Myfare_mail_received.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("請稍後")
                    .setDetailsLabel("資料下載中...")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

        }


        @Override
        protected String doInBackground(String... params) {

            String result = null;

            String url = params[0].trim();

            HttpGet httpGet = new HttpGet(url);
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);
                // Only a 200 response yields a body; any other status or any exception leaves
                // result null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result makes equals throw, and the catch below sends it to onFail, just
                // like an empty body; exceptions from OnSuccess, such as JSON parse errors, also
                // end in onFail.
                if (!result.equals("")) {
                    dc.OnSuccess(result);
                } else {
                    dc.onFail();
                }
            } catch (Exception e) {
                dc.onFail();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

    }

    /**
     * Scrolls so row n is shown: outside the visible range it uses scrollToPosition, and inside it
     * scrolls by the row's top offset so the row reaches the top.
     */
    public void MoveToPosition(LinearLayoutManager manager, RecyclerView mRecyclerView, int n) {
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();
        if (n <= firstItem) {
            mRecyclerView.scrollToPosition(n);
        } else if (n <= lastItem) {
            // Child views are indexed from the first visible row; e.g. with rows 140 to 155
            // visible and n = 150, child 10's top is the distance scrolled.
            int top = mRecyclerView.getChildAt(n - firstItem).getTop();
            mRecyclerView.scrollBy(0, top);
        } else {
            mRecyclerView.scrollToPosition(n);
        }
    }
}
