/*
 * Shows one discussion thread as a list of entries and lets the user reply to an entry, delete
 * one, or forward the thread. On creation it reads the stored credentials and the thread id from
 * the launching intent, then sends a login lookup. A response whose func is iintid stores comid
 * and iintid and requests the thread detail. A response whose func is comm_detail refills mList,
 * which SpecialAdapter renders row by row. Every server reply lands in the one callback built by
 * initVolleyCallback, so the order in which requests are sent drives the whole flow. Reply buttons
 * open a popup for result, and result code 10 runs the lookup-then-detail chain again to reload
 * the list.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_comm_agendum_detail extends Activity {

    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;
    public String comid;
    /**
     * Set only from an iintid response. getView compares each row's iintid to it, which works
     * because rows exist only after the detail request, and that request is sent only once this
     * field is set.
     */
    public String iintid;
    public String uname;
    public String upass;
    public String uident;
    public Context cont;
    public String sthreadid;
    public String transed;
    /**
     * Null until a comm_detail response keeps at least one entry. ItemButton_Click catches the
     * resulting exception and treats that case like any value other than "0".
     */
    public String sFreply;
    public int threadid;

    private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    public Button main_agendum_bt;
    /**
     * The adapter receives this same list as its mList1, so changes here show up after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_agendum_detail);


        // Must run before Callhttpback is constructed, because the constructor receives the
        // current value of mResultCallback, which is still null until this method assigns it.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        cont= this;
        threadid=0;


        // Restore preferences
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        // Each value defaults to an empty string when it has never been stored. An empty uident
        // takes the get_iintid branch below.
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        uident = settings.getString("uident", "");

        SharedPreferences.Editor editor = settings.edit();
        // Resets these two stored keys to empty every time this screen is created.
        editor.putString("str41", "");
        editor.putString("str42", "");
        editor.apply();


        // Get intent
        Intent intent = getIntent();
        // The launching intent must carry String extras threadid and transed. If it has no extras
        // at all, getExtras returns null and this line throws.
        sthreadid = (String)intent.getExtras().get("threadid");
        transed = (String)intent.getExtras().get("transed");


        //Set references for Layouts
        mListView = (ListView) findViewById(R.id.main_comm_agendum_detail_listview1);
        main_agendum_bt = (Button) findViewById(R.id.main_agendum_bt);


        //Set the SimpleAdapter
        mSimpleAdapter = new SpecialAdapter(this,mList,R.layout.main_comm_agendum_detail_list,
                new String[]{"from","date","title","content","content2"},
                new int[]{R.id.main_comm_agendum_list_detail_textView1,
                        R.id.main_comm_agendum_list_detail_textView2,
                        R.id.main_comm_agendum_list_detail_textView3,
                        R.id.main_comm_agendum_list_detail_textView4,
                        R.id.main_comm_agendum_list_detail_textView5
                });
        // Lets the reply and delete buttons inside each row take focus and clicks, instead of the
        // row swallowing them.
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // Shown before the first request and non-cancelable. Only cancelProgressDialog removes it,
        // on detail success, on a parse failure or on a network error.
        progressDialog (Myfare_comm_agendum_detail.this);

        // A uident of "1" selects checklogintype with ident=1, and any other value selects
        // get_iintid. Either way, the chain continues only if the answer's func is iintid.
        if (uident.equals("1")) {
            //Call VOLLEY Parsing
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
        } else {
            // Call VOLLEY Parsing
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
        }


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                HashMap<String, String> m = (HashMap<String, String>)
                        parent.getItemAtPosition(position);
                ShowDialog("TEST","Dialogue Clicked!");
            }
        });


        // The forward button appears only when transed is exactly "0" and uident is "1". A null
        // transed throws here.
        if (transed.equals("0") && uident.equals("1")) {
            //Clicked Button Ready
            main_agendum_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The thread id is appended as is, without URL encoding.
                String sLeadURL = MyfareStartup.location_str + "/mobile_and/put_trans_day_plan.php?tid=" + sthreadid;
                new Myfare_Execurl(cont).execute(sLeadURL);
                ShowDialog("TEST", "轉拋完成");

                // Returns result code 3 to the caller and closes this screen right after the
                // forward request is started.
                setResult(3);
                finish();
            }
            });
        } else {
            main_agendum_bt.setVisibility(View.GONE);
        }

    }

    /**
     * Shows an alert with a single confirm button whose empty listener simply lets the dialog
     * close. Any exception raised while building or showing it is printed and swallowed, so
     * callers never see a failure.
     */
    public void ShowDialog(String sTitle, String sMessage){
        try {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle(sTitle);
            dlgAlert.setMessage(sMessage);
            dlgAlert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dlgAlert.show();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 from a popup triggers a reload. Any other code, including a
        // cancelled popup, leaves the list unchanged.
        if (resultCode == 10) {
            if (uident.equals("1")) {
                //Call VOLLEY Parsing
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
            } else {
                // Call VOLLEY Parsing
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
            }

        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Reports to MyfareApp that this screen is in the foreground. activityPaused in onPause is
        // its counterpart.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }


    /**
     * Renders each row directly from its map, striking through text for deleted entries and wiring
     * per-row reply and delete buttons.
     */
    public class SpecialAdapter extends SimpleAdapter {

        private List<? extends Map<String, ?>> mList1;
        LayoutInflater mInflater;

        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

        public SpecialAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            mInflater = LayoutInflater.from(context);
            mList1 = data;
        }

        @Override
        public int getCount() {
            // Size and items come from the same list the activity fills, so no copy has to be kept
            // in sync.
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
            return mList1.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored. As a result,
            // strike-through flags, enabled states and loaded pictures never carry over into
            // another position.
            View view = mInflater.inflate(R.layout.main_comm_agendum_detail_list, null);


            TextView fromText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView1);
            // Every row map must hold each key read in this method, because a missing key makes
            // get return null and toString throw. The callback always puts all of them.
            fromText.setText(mList1.get(position).get("from").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                // ORs the strike-through bit into the existing paint flags so the other text flags
                // are kept.
                fromText.setPaintFlags(fromText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView dateText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView2);
            dateText.setText(mList1.get(position).get("date").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                dateText.setPaintFlags(dateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView titleText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView3);
            // A real thread id marks a thread entry, which shows its title. An empty or literal
            // "null" thread id marks a reply, which shows the fixed reply label instead.
            if (!mList1.get(position).get("threadid").toString().isEmpty() && !mList1.get(position).get("threadid").toString().equals("null")) {
                titleText.setText(mList1.get(position).get("title").toString());
            } else {
                titleText.setText(" [ 回覆 ] ");
            }
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView contentText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView4);
            contentText.setText(mList1.get(position).get("content").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                contentText.setPaintFlags(contentText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView content2Text = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView5);
            // JSON nulls arrive as the text "null" and are shown as a blank field.
            if (!mList1.get(position).get("content2").toString().equals("null")) {
                content2Text.setText(mList1.get(position).get("content2").toString());
            } else {
                content2Text.setText("");
            }
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                content2Text.setPaintFlags(content2Text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }


            // A picture loads only for a non-deleted row with a non-empty picurl. For example,
            // "../upload/a.jpg" becomes location_str + "/upload/a.jpg", and every "../" in the
            // string is removed, not only the first.
            if (mList1.get(position).get("deleted").toString().equals("0") && !mList1.get(position).get("picurl").toString().isEmpty()) {
                String picurl = mList1.get(position).get("picurl").toString().replace("../", "");
                ImageView picView = (ImageView) view.findViewById(R.id.main_comm_agendum_list_detail_pic3);

                // resize with centerInside scales the image to fit within 1920 by 1080 while
                // keeping its aspect ratio.
                Picasso.with(parent.getContext()).load(MyfareStartup.location_str + "/" + picurl.trim())
                        .resize(1920, 1080)
                        .centerInside()
                        .into(picView);
            }


            Button replyButton = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn1);
            Button deleteButton = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn2);

            if (mList1.get(position).get("deleted").toString().equals("1")) {
                replyButton.setEnabled(false);
            } else {
                replyButton.setEnabled(true);
            }

            // Only the author may delete the entry
            if (mList1.get(position).get("iintid").equals(iintid.trim())) {
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
            }

            // The accesskey, author, date and thread id are captured when the row is bound, so
            // each button acts on its own row even after a reload.
            replyButton.setOnClickListener(new ItemButton_Click(position, mList1.get(position).get("accesskey").toString()));
            deleteButton.setOnClickListener(new ItemButton_Click_Del(mList1.get(position).get("author").toString(),sthreadid,mList1.get(position).get("accesskey").toString(),mList1.get(position).get("date").toString()));

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        class ItemButton_Click implements Button.OnClickListener {
            private int position;
            private String accesskey;

            ItemButton_Click(int position, String accesskey) {
                this.position = position;
                this.accesskey = accesskey;


            }

            @Override
            public void onClick(View v) {
                try {
                    // When sFreply is "0", the first-reply popup opens, and otherwise the regular
                    // popup opens. A null sFreply throws here and falls into the catch, which
                    // opens the regular popup. Both use request code 0, and their results come
                    // back through onActivityResult.
                    if (sFreply.equals("0")) {
                        Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup_first.class);
                        i.putExtra("sthreadid", sthreadid);
                        i.putExtra("accesskey", accesskey);
                        startActivityForResult(i, 0);
                    } else {
                        Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup.class);
                        i.putExtra("sthreadid", sthreadid);
                        i.putExtra("accesskey", accesskey);
                        startActivityForResult(i, 0);
                    }

                } catch (Exception e) {
                    Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup.class);
                    i.putExtra("sthreadid", sthreadid);
                    i.putExtra("accesskey", accesskey);
                    startActivityForResult(i, 0);
                }


            }
        }

        /**
         * Sends the delete request for one entry and then reloads the thread through the same
         * lookup chain.
         */
        class ItemButton_Click_Del implements Button.OnClickListener {
            private String name;
            private String tid;
            private String aid;
            private String sdate;

            ItemButton_Click_Del(String sName, String sTid, String sAid, String sDate) {
                this.name = sName;
                this.tid = sTid;
                this.aid = sAid;
                this.sdate = sDate;
            }

            @Override
            public void onClick(View v) {

                // Delete and reload are sent back to back without waiting for each other. Every
                // reply goes to the shared callback, and only the comm_detail answer repopulates
                // the list.
                String sURL = "";
                try {
                    // The author name and date are URL-encoded as UTF-8, while akey and tkey are
                    // appended raw. tkey is the activity's thread id, not a per-row value.
                    sURL = MyfareStartup.location_str + "/mobile_and/del_formx_item.php?aname=" + URLEncoder.encode(name.trim(), "UTF-8") + "&akey=" + aid.trim() + "&tkey=" + tid.trim() + "&fdate=" + URLEncoder.encode(sdate.trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so in practice this
                    // catch is not reached.
                    e.printStackTrace();
                }


                //Call VOLLEY Parsing
                mVolleyService.getDataVolley("GETCALL", sURL);

                // Reload the list
                if (uident.equals("1")) {
                    //Call VOLLEY Parsing
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
                } else {
                    // Call VOLLEY Parsing
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
                }


            }
        }

    }


    //Function to Initialise the Callbackclass to facilitate VOLLEY data view
    private void initVolleyCallback() {
        // Handles every response from mVolleyService, dispatching on its func field.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {

                try {

                    // The list is cleared on every successful reply, whatever its func. It
                    // therefore stays empty between the lookup reply and the detail reply, and a
                    // reply with any other func leaves it empty.
                    mList.clear();
                    mSimpleAdapter.notifyDataSetChanged();


                    JSONObject jsonObject_one_for = new JSONObject(response);
                    // A missing func throws JSONException, which the catch below logs before
                    // dismissing the progress dialog.
                    String pagecode = jsonObject_one_for.getString("func");

                    if (pagecode.equals("comm_detail")) {
                        // data is read as text and parsed again, which accepts both an embedded
                        // array and an array sent as a string.
                        JSONArray jsonArray_one_for = new JSONArray(jsonObject_one_for.getString("data"));

                        for (int i = 0; i < jsonArray_one_for.length(); i++) {
                            JSONObject jsonObject_in_each = jsonArray_one_for.getJSONObject(i);

                            item = new HashMap<String, String>();

                            // Joins hid and author with one space; for example, hid "3F" and
                            // author "abc" give "3F abc".
                            String f_detail_author = jsonObject_in_each.getString("hid").concat(" ").concat(jsonObject_in_each.getString("author"));
                            String f_detail_date = jsonObject_in_each.getString("fdatetime");
                            String f_detail_title = jsonObject_in_each.getString("ftitle");
                            String f_detail_content = jsonObject_in_each.getString("fcontent");
                            String f_detail_content2 = jsonObject_in_each.getString("fcontent2");
                            String f_detail_editable = jsonObject_in_each.getString("editable");
                            String f_detail_threadid = jsonObject_in_each.getString("threadid");


                            // Only entries whose deleted is not "1" are kept, so a row's position
                            // in mList can differ from its index i here.
                            if (!jsonObject_in_each.getString("deleted").equals("1")) {
                                item.put("iintid", jsonObject_in_each.getString("iintid"));
                                item.put("accesskey", jsonObject_in_each.getString("accesskey"));
                                item.put("threadid", jsonObject_in_each.getString("threadid"));
                                item.put("from", f_detail_author);
                                item.put("date", f_detail_date);
                                item.put("title", f_detail_title);

                                // For replies, which have an empty or "null" thread id, content
                                // "dummy" is shown as blank. Any other content is kept as is.
                                if (!f_detail_threadid.equals("") && !f_detail_threadid.equals("null") && !f_detail_threadid.equals(null)) {
                                    item.put("content", f_detail_content);
                                } else {
                                    if (f_detail_content.equals("dummy")) {
                                        item.put("content", "");
                                    } else {
                                        item.put("content", f_detail_content);
                                    }
                                }

                                if (!f_detail_threadid.equals("") && !f_detail_threadid.equals("null") && !f_detail_threadid.equals(null)) {
                                    item.put("content2", f_detail_content2);
                                } else {
                                    item.put("content2", f_detail_content2);
                                }

                                item.put("editable", f_detail_editable);
                                item.put("picurl", jsonObject_in_each.getString("picurl"));
                                item.put("deleted", jsonObject_in_each.getString("deleted"));
                                item.put("author", jsonObject_in_each.getString("author"));

                                // Only the first entry carries the reply flag
                                if (i == 0) {
                                    sFreply = jsonObject_in_each.getString("freply");
                                } else {
                                    sFreply = "1";
                                }


                                mList.add(item);
                            }
                        }

                        // The adapter is notified once after all rows are added, and only then is
                        // the progress dialog dismissed.
                        mSimpleAdapter.notifyDataSetChanged();
                        cancelProgressDialog();

                    } else if (pagecode.equals("iintid")) {

                        // Both keys are required. If either is missing, getString throws and the
                        // chain stops with an empty list.
                        comid = jsonObject_one_for.getString("comid");
                        iintid = jsonObject_one_for.getString("iintid");

                        // The ids are trimmed and appended unencoded. The reply to this request is
                        // expected to carry func comm_detail.
                        mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/u_comm_detail_admin.php?comid=" + comid.trim() + "&iintid=" + iintid.trim() + "&threadid=" + sthreadid.trim());


                    }

                } catch (Exception e) {

                    // Any failure while parsing logs the trace and dismisses the dialog, leaving
                    // the list empty.
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Any network error dismisses the dialog and shows a connection failure message.
                cancelProgressDialog();
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }

        };
    }


    /**
     * 顯示處理中的ProgressDialog
     */
    private void progressDialog(Context mContext) {
        // The dialog is non-cancelable, so the back key cannot close it while a request is
        // pending.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * 取消ProgressDialog
     */
    private void cancelProgressDialog() {
        // The null check covers a call made before progressDialog has created the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


}
