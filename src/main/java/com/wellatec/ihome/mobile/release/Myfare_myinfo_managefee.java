/*
 * Shows the user's management fee bills in a list and opens a payment slip or a receipt for a row
 * in Myfare_webView. onCreate reads the stored credentials from the MYFARE_MOBILE preferences,
 * clears the xno7 counters and requests the fee list. The single callback built by
 * initVolleyCallback branches on the reply's "func" field: it fills mList for "managefee" and
 * launches the web view for "iintid" and "rid". Tapping a row sends a second request through the
 * same callback, chosen by that row's "stat". The progress dialog shown before the first request
 * is dismissed on success, on a parse failure and on a network error.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_myinfo_managefee extends Activity {
    private Callhttpback mVolleyService;
    /**
     * Stays null until initVolleyCallback runs, and the Callhttpback created in onCreate receives
     * whatever this holds at that moment.
     */
    private Htmlcallback mResultCallback = null;
    String xno7t, xno7s;
    private ListView mListView;
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;
    private SpecialAdapter mSimpleAdapter;
    private ProgressDialog mProgressDialog;
    public String uname, upass, markNew = "0";
    String[] splitStringArray;
    /**
     * Parsed from the stored "xno7" string; it stays 0 when nothing is stored.
     */
    Integer xno7 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_myinfo_managefee);

        // Must run before the Callhttpback is constructed, or the service would be given a null
        // callback.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        xno7t = settings.getString("xno7t", "");
        xno7s = settings.getString("xno7", "");
        // A stored value must be a decimal integer string, because anything else makes
        // Integer.valueOf throw inside onCreate.
        if (!xno7s.equals("") && !xno7s.equals(null)) {
            xno7 = Integer.valueOf(xno7s);
        } else
            xno7s = "";

        //將記錄歸零
        SharedPreferences.Editor editor = settings.edit();
        // The counters are cleared right after being read, so the next visit starts from "0" and
        // "" unless something else writes them again.
        editor.putString("xno7", "0");
        editor.putString("xno7t", "");
        editor.apply();

        mListView = (ListView) findViewById(R.id.main_myinfo_managefee_listview1);
        // The header takes list position 0, so getItemAtPosition(0) returns no row map; the
        // resulting exception in onItemClick is caught and ignored.
        mListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.main_myinfo_managefee_list_title, null));
        // Keys bind to views in order: remark to textView1, period to 2, amount to 3, remain to 4
        // and paid to 5.
        mSimpleAdapter = new SpecialAdapter
                (this, mList, R.layout.main_myinfo_managefee_list,
                        new String[]{"remark", "period", "amount", "remain", "paid"},
                        new int[]{R.id.main_myinfo_managefee_list_textView1, R.id.main_myinfo_managefee_list_textView2, R.id.main_myinfo_managefee_list_textView3,
                                R.id.main_myinfo_managefee_list_textView4, R.id.main_myinfo_managefee_list_textView5});
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // The dialog cannot be cancelled by the user, so it stays up until the callback dismisses
        // it.
        progressDialog(Myfare_myinfo_managefee.this);
        // Username and password are trimmed and passed through FnToolString.encode before being
        // put in the query string.
        getData(MyfareStartup.location_str + "/mobile_and/get_manage_fee.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> pos = (HashMap<String, String>) parent.getItemAtPosition(position);
                    String cid = pos.get("id");
                    String chk = pos.get("stat");
                    // A "stat" of "1" asks for a receipt and "0" asks for the internal id used to
                    // print a payment slip; any other value sends nothing.
                    if (chk.equals("1")) {
                        // The reply comes back through notifySuccess, which clears mList before
                        // checking "func", so the fee list is empty after either reply;
                        // onActivityResult then finishes this screen anyway.
                        getData(MyfareStartup.location_str + "/mobile_and/get_manage_fee_receipt.php?cid=" + cid.trim() + "&iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
                    } else if (chk.equals("0")) {
                        getData(MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Myfare_myinfo and finishes this screen; every key, back included, returns
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivityForResult(new Intent(
                    this, Myfare_myinfo.class), 0);
            this.finish();
        }
        return false;
    }

    public void getData(String myurl) {
        mVolleyService.getDataVolley("GETCALL", myurl);
    }

    /**
     * The OK button has an empty handler, so pressing it only dismisses the dialog.
     */
    public void ShowDialog(String title, String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a launched activity finishes this screen, whatever the request code or
        // result.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MyfareApp.activityPaused in onPause.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    public class SpecialAdapter extends SimpleAdapter {
        /**
         * Index 0 colours rows whose "stat" is "1"; index 1 colours every other row.
         */
        private int[] colors = new int[]{0xFF, 0xd0ff0000};

        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup
                parent) {
            View view = super.getView(position, convertView, parent);
            // The position here indexes mList directly because the adapter is unaware of the list
            // header; every row built by the callback carries a "stat" key.
            String chk = mList.get(position).get("stat");
            if (chk.equals("1")) {
                int colorPos = 0;
                view.setBackgroundColor(colors[colorPos]);
            } else {
                int colorPos = 1;
                view.setBackgroundColor(colors[colorPos]);
            }
            return view;
        }
    }

    private void initVolleyCallback() {
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {
                try {
                    // Clearing and refreshing before parsing means a failed parse leaves an empty
                    // list rather than stale rows.
                    mList.clear();
                    mSimpleAdapter.notifyDataSetChanged();
                    JSONObject jsonObject = new JSONObject(response);
                    String tf = jsonObject.getString("func");
                    switch (tf) {
                        case "managefee":
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject mData = jsonArray.getJSONObject(j);
                                item = new HashMap<>();
                                item.put("id", mData.getString("cindex"));
                                item.put("remark", mData.getString("feename"));
                                item.put("amount", mData.getString("amount"));
                                item.put("paid", mData.getString("paid"));
                                // The period column is shown as "sdate~edate".
                                item.put("period", mData.getString("sdate") + "~" + mData.getString("edate"));
                                item.put("stat", mData.getString("stat"));
                                int things_of_remain;
                                // For example, amount "1200" and paid "500" give remain "700". A
                                // non-integer string throws, the catch below stops the loop, and
                                // rows already added stay in mList without a refresh.
                                things_of_remain = Integer.parseInt(mData.getString("amount").toString()) - Integer.parseInt(mData.getString("paid"));
                                item.put("remain", String.valueOf(things_of_remain));
                                mList.add(item);
                            }
                            mSimpleAdapter.notifyDataSetChanged();
                            break;
                        case "iintid":
                            String comid = jsonObject.getString("comid");
                            String InnerMessageIintid = jsonObject.getString("iintid");
                            Intent aclass = new Intent(Myfare_myinfo_managefee.this, Myfare_webView.class);
                            // comid and the internal id are trimmed and put into the print URL
                            // without encoding.
                            aclass.putExtra("url", MyfareStartup.location_str + "/mobile_and/print_payment.php" + "?" + "curr_comid=" + comid.trim() + "&iintid=" + InnerMessageIintid.trim());
                            startActivityForResult(aclass, 0);
                            break;
                        case "rid":
                            String comid1 = jsonObject.getString("comid");
                            String InnerMessagerid = jsonObject.getString("rid");
                            Intent aclass1 = new Intent(Myfare_myinfo_managefee.this, Myfare_webView.class);
                            aclass1.putExtra("url", MyfareStartup.location_str + "/mobile_and/print_receipt.php" + "?" + "comid=" + comid1.trim() + "&rid=" + InnerMessagerid.trim());
                            startActivityForResult(aclass1, 0);
                            break;
                    }
                    // Runs for every "func" value, including ones that match no case and do
                    // nothing.
                    cancelProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                cancelProgressDialog();
                // Every network error shows the same generic retry message.
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
        };
    }

    private void progressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        // The horizontal bar has a maximum of 100, but no progress is ever set, so only the
        // message changes nothing.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    //關閉loading
    private void cancelProgressDialog() {
        // The null check covers calls made before progressDialog has created the dialog.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
