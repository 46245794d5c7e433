/*
 * Lists the latest push message of each conversation group, lets the user open a group, and starts
 * composing a new message. onCreate loads identity fields and the xno6 counter from the
 * MYFARE_MOBILE preferences, then requests a group list whose endpoint depends on uident. The
 * callback turns each "msg" record into a row, takes its unread count from the
 * myListb_name/myListb_number preference pairs, and then resets the xno6 counters. Opening a row
 * blanks that peer's stored count and starts Myfare_pushmsgdetail; coming back from it relaunches
 * this activity, so the list is fetched again.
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
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_pushmsg extends Activity {
    private Button main_pushmsg_bt1;
    private ListView mListView;
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;
    private SpecialAdapter mSimpleAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Highlighting is active only while markNew is "1", and splitStringArray must then be
     * non-null, because getView and the callback both iterate it.
     */
    public String uname = "", upass = "", iintid = "", comid = "", uident = "", markNew = "0";
    SharedPreferences settings;
    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;
    /**
     * Number of myListb_name/myListb_number slots scanned, indices 0 through xno6 - 1; it stays 0
     * when nothing is stored.
     */
    Integer xno6 = 0;
    String xno6t = "", xno6s = "";
    public ArrayList<String> myListb1 = new ArrayList<>();
    String[] splitStringArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_pushmsg);

        settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);

        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

        comid = settings.getString("comid", "");
        iintid = settings.getString("iintid", "");
        uname = settings.getString("username", "");
        uident = settings.getString("uident", "");
        xno6t = settings.getString("xno6t", "");
        xno6s = settings.getString("xno6", "");
        if (!xno6s.equals("") && !xno6s.equals(null)) {
            xno6 = Integer.valueOf(xno6s);
        } else
            xno6s = "";

        Intent intent = getIntent();
        // May be null when the extra is absent; in this class it is read only by the log line
        // below.
        myListb1 = intent.getStringArrayListExtra("myListb1");
        Log.v("Tag", "myListb1接收端-myinfo" + myListb1);

        main_pushmsg_bt1 = (Button) findViewById(R.id.main_pushmsg_bt1);
        mListView = (ListView) findViewById(R.id.main_pushmsg_listview1);
        mSimpleAdapter = new SpecialAdapter
                (this, mList, R.layout.main_pushmsg_list,
                        new String[]{"f", "send_date", "context", "msgs"},
                        new int[]{R.id.main_pushmsg_list_textView1, R.id.main_pushmsg_list_textView2, R.id.main_pushmsg_list_textView3, R.id.main_pushmsg_list_textView4});
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        progressDialog(Myfare_pushmsg.this);

        //住戶取各財委會的最新訊息
        if (uident.equals("0")) {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_pushmsg_group.php?comid=" + comid.trim() + "&iintid=" + iintid.trim() + "&type=1");
        }
        //Admin查看財委會推播訊息
        else {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_newpushmsg_group.php?comid=" + comid.trim() + "&iintid=" + uname.trim() + "&type=1");
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> pos = (HashMap<String, String>) parent.getItemAtPosition(position);
                String sid = pos.get("id");
                String ft = pos.get("ft");
                String f = pos.get("f");
                String ctime = pos.get("ctime");
                String chknew = pos.get("chknew");

                SharedPreferences settings = Myfare_pushmsg.this.getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Every slot whose stored name equals the row's "f" has its count blanked, which
                // the callback later shows as "0".
                for (int j = 0; j < xno6; j++) {
                    if (f.equals(settings.getString("myListb_name" + j, ""))) {
                        editor.putString("myListb_number" + j, "");
                    }
                }
                editor.apply();

                Intent aclass = new Intent(Myfare_pushmsg.this, Myfare_pushmsgdetail.class);
                aclass.putExtra("sid", sid);
                aclass.putExtra("ft", ft);
                aclass.putExtra("idx", String.valueOf(position));
                aclass.putExtra("f", f);
                // Request code 1 makes onActivityResult relaunch this screen, while the compose
                // screen below uses 0 and leaves it as it is.
                startActivityForResult(aclass, 1);
            }
        });

        //新增新訊息通知
        main_pushmsg_bt1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent aclass;
                aclass = new Intent(Myfare_pushmsg.this, Myfare_pushmsgdetailadd.class);

                startActivityForResult(aclass, 0);
            }
        });

    }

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

    /**
     * Mode 0 vibrates for 50 ms and mode 1 for 100 ms; any other mode does nothing.
     */
    public void doVibrate(int mode) {
        Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        switch (mode) {
            case 0:
                vibrator.vibrate(50);
                break;
            case 1:
                vibrator.vibrate(100);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Finishing and then starting getIntent() reruns onCreate with the same extras, which
            // repeats the group request.
            finish();
            startActivity(getIntent());
        }
    }

    public class SpecialAdapter extends SimpleAdapter {
        private int[] colors = new int[]{0x00, 0xd0ff0000};

        LayoutInflater mInflater;
        private List<? extends Map<String, ?>> mList1;
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mInflater = LayoutInflater.from(context);
            this.mList1 = data;
        }

        public View getView(int position, View convertView, ViewGroup
                parent) {
            View view = super.getView(position, convertView, parent);
            // Clears the background first, since a recycled convertView may still carry the
            // highlight from another row.
            view.setBackgroundResource(0);
            String send_date = mList.get(position).get("send_date");
            if (markNew.equals("1")) {
                // A row is highlighted when its send_date equals any entry of splitStringArray.
                for (String val : splitStringArray) {
                    if (send_date.equals(val)) {
                        view.setBackgroundResource(R.drawable.darkgray);
                    }
                }
            }
            return view;
        }
    }

    private void initVolleyCallback() {
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {
                try {
                    // mList is cleared here, but the adapter is notified only after the loop, so a
                    // parse failure leaves it unnotified.
                    mList.clear();
                    JSONObject jsonObject = new JSONObject(response);
                    String tf = jsonObject.getString("func");
                    if (tf.equals("msg")) {

                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject mData = jsonArray.getJSONObject(j);
                            item = new HashMap<String, String>();
                            // Both known uident values store the same "f" as the id; any other
                            // uident leaves "id" unset, and that row sends a null sid.
                            if (uident.equals("0")) {
                                item.put("id", mData.getString("f"));
                            } else if (uident.equals("1")) {
                                item.put("id", mData.getString("f"));
                            }
                            // Keys shift by one: the row's "f" holds the server's "ft", and the
                            // row's "ft" holds "ftt".
                            item.put("f", mData.getString("ft"));
                            item.put("ft", mData.getString("ftt"));
                            item.put("context", mData.getString("lastmessage"));
                            item.put("send_date", mData.getString("lastdate"));
                            item.put("chknew", "N");
                            item.put("ctime", "");
                            int cnt = 0;
                            // Each slot is compared after the "住戶/委員 : " prefix is stripped from
                            // both names, so a stored "住戶/委員 : 5F" matches a record "ft" of "5F".
                            for (int i = 0; i < xno6; i++) {
                                SharedPreferences prefs = Myfare_pushmsg.this.getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                                String peerName = mData.getString("ft").replace("住戶/委員 : ", "");
                                String savedName = prefs.getString("myListb_name" + i, "").replace("住戶/委員 : ", "");
                                if (peerName.equals(savedName)) {
                                    cnt++;
                                    // An empty stored count is shown as "0"; if several slots
                                    // match, the last one scanned sets "msgs".
                                    if (prefs.getString("myListb_number" + i, "").equals("")) {
                                        item.put("msgs", "0");
                                    } else {
                                        item.put("msgs", prefs.getString("myListb_number" + i, ""));
                                    }

                                }
                            }
                            // A peer with no matching slot also shows "0".
                            if (cnt < 1) {
                                item.put("msgs", "0");
                            }
                            // A record whose lastdate appears in splitStringArray is marked chknew
                            // "Y", and ctime holds that date.
                            if (markNew.equals("1")) {
                                for (String val : splitStringArray) {
                                    if (mData.getString("lastdate").equals(val)) {
                                        item.put("ctime", val);
                                        item.put("chknew", "Y");
                                    }
                                }
                            }
                            mList.add(item);
                        }
                        mSimpleAdapter.notifyDataSetChanged();

                        //訊息記錄歸零
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("xno6t", "");
                        editor.putString("xno6", "0");
                        editor.apply();

                    }
                    // Dismissed for every "func", including replies other than "msg", which leave
                    // the list empty.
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
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot cancel the dialog, so only cancelProgressDialog closes it; the bar has a
        // maximum of 100 but no progress is set.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    //關閉loading
    private void cancelProgressDialog() {
        // The null check covers calls made before progressDialog has created the dialog.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

}
