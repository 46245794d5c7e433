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
    public String iintid;
    public String uname;
    public String upass;
    public String uident;
    public Context cont;
    public String sthreadid;
    public String transed;
    public String sFreply;
    public int threadid;

    private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    public Button main_agendum_bt;
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_agendum_detail);


        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        cont= this;
        threadid=0;


        // Restore preferences
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", 0);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        uident = settings.getString("uident", "");

        SharedPreferences.Editor editdd = settings.edit();
        editdd.putString("str41", "");
        editdd.putString("str42", "");
        editdd.apply();


        // Get intent
        Intent intent = getIntent();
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
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        progressDialog (Myfare_comm_agendum_detail.this);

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


        if (transed.equals("0") && uident.equals("1")) {
            //Clicked Button Ready
            main_agendum_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String sLeadURL = MyfareStartup.location_str + "/mobile_and/put_trans_day_plan.php?tid=" + sthreadid;
                new Myfare_Execurl(cont).execute(sLeadURL);
                ShowDialog("TEST", "轉拋完成");

                setResult(3);
                finish();
            }
            });
        } else {
            main_agendum_bt.setVisibility(View.GONE);
        }

    }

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
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }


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
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
            return mList1.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = mInflater.inflate(R.layout.main_comm_agendum_detail_list, null);


            TextView o1 = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView1);
            o1.setText(mList1.get(position).get("from").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                o1.setPaintFlags(o1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView o2 = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView2);
            o2.setText(mList1.get(position).get("date").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                o2.setPaintFlags(o2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView o3 = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView3);
            if (!mList1.get(position).get("threadid").toString().isEmpty() && !mList1.get(position).get("threadid").toString().equals("null")) {
                o3.setText(mList1.get(position).get("title").toString());
            } else {
                o3.setText(" [ 回覆 ] ");
            }
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                o3.setPaintFlags(o3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView o4 = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView4);
            o4.setText(mList1.get(position).get("content").toString());
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                o4.setPaintFlags(o4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView o5 = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView5);
            if (!mList1.get(position).get("content2").toString().equals("null")) {
                o5.setText(mList1.get(position).get("content2").toString());
            } else {
                o5.setText("");
            }
            if (mList1.get(position).get("deleted").toString().equals("1")) {
                o5.setPaintFlags(o5.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }


            if (mList1.get(position).get("deleted").toString().equals("0") && !mList1.get(position).get("picurl").toString().isEmpty()) {
                String picurl = mList1.get(position).get("picurl").toString().replace("../", "");
                ImageView iv = (ImageView) view.findViewById(R.id.main_comm_agendum_list_detail_pic3);

                Picasso.with(parent.getContext()).load(MyfareStartup.location_str + "/" + picurl.trim())
                        .resize(1920, 1080)
                        .centerInside()
                        .into(iv);
            }


            Button text1 = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn1);
            Button text2 = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn2);

            if (mList1.get(position).get("deleted").toString().equals("1")) {
                text1.setEnabled(false);
            } else {
                text1.setEnabled(true);
            }

            // Only the author may delete the entry
            if (mList1.get(position).get("iintid").equals(iintid.trim())) {
                text2.setEnabled(true);
            } else {
                text2.setEnabled(false);
            }

            text1.setOnClickListener(new ItemButton_Click(position, mList1.get(position).get("accesskey").toString()));
            text2.setOnClickListener(new ItemButton_Click_Del(mList1.get(position).get("author").toString(),sthreadid,mList1.get(position).get("accesskey").toString(),mList1.get(position).get("date").toString()));

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        class ItemButton_Click implements Button.OnClickListener {
            private int position;
            private String localtype;

            ItemButton_Click(int position, String mtype) {
                this.position = position;
                this.localtype = mtype;


            }

            @Override
            public void onClick(View v) {
                try {
                    if (sFreply.equals("0")) {
                        Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup_first.class);
                        i.putExtra("sthreadid", sthreadid);
                        i.putExtra("accesskey", localtype);
                        startActivityForResult(i, 0);
                    } else {
                        Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup.class);
                        i.putExtra("sthreadid", sthreadid);
                        i.putExtra("accesskey", localtype);
                        startActivityForResult(i, 0);
                    }

                } catch (Exception e) {
                    Intent i = new Intent(Myfare_comm_agendum_detail.this, Myfare_comm_agendum_popup.class);
                    i.putExtra("sthreadid", sthreadid);
                    i.putExtra("accesskey", localtype);
                    startActivityForResult(i, 0);
                }


            }
        }

        class ItemButton_Click_Del implements Button.OnClickListener {
            private String name;
            private String tid;
            private String aid;
            private String sdate;

            ItemButton_Click_Del(String sMegName, String sTid, String sAid, String sDate) {
                this.name = sMegName;
                this.tid = sTid;
                this.aid = sAid;
                this.sdate = sDate;
            }

            @Override
            public void onClick(View v) {

                String sURL = "";
                try {
                    sURL = MyfareStartup.location_str + "/mobile_and/del_formx_item.php?aname=" + URLEncoder.encode(name.trim(), "UTF-8") + "&akey=" + aid.trim() + "&tkey=" + tid.trim() + "&fdate=" + URLEncoder.encode(sdate.trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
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
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {

                try {

                    mList.clear();
                    mSimpleAdapter.notifyDataSetChanged();


                    JSONObject jsonObject_one_for = new JSONObject(response);
                    String pagecode = jsonObject_one_for.getString("func");

                    if (pagecode.equals("comm_detail")) {
                        JSONArray jsonArray_one_for = new JSONArray(jsonObject_one_for.getString("data"));

                        for (int i = 0; i < jsonArray_one_for.length(); i++) {
                            JSONObject jsonObject_in_each = jsonArray_one_for.getJSONObject(i);

                            item = new HashMap<String, String>();

                            String str1_1 = jsonObject_in_each.getString("hid").concat(" ").concat(jsonObject_in_each.getString("author"));
                            String str1_2 = jsonObject_in_each.getString("fdatetime");
                            String str1_3 = jsonObject_in_each.getString("ftitle");
                            String str1_4 = jsonObject_in_each.getString("fcontent");
                            String str1_5 = jsonObject_in_each.getString("fcontent2");
                            String str1_6 = jsonObject_in_each.getString("editable");
                            String str1_7 = jsonObject_in_each.getString("threadid");


                            if (!jsonObject_in_each.getString("deleted").equals("1")) {
                                item.put("iintid", jsonObject_in_each.getString("iintid"));
                                item.put("accesskey", jsonObject_in_each.getString("accesskey"));
                                item.put("threadid", jsonObject_in_each.getString("threadid"));
                                item.put("from", str1_1);
                                item.put("date", str1_2);
                                item.put("title", str1_3);

                                if (!str1_7.equals("") && !str1_7.equals("null") && !str1_7.equals(null)) {
                                    item.put("content", str1_4);
                                } else {
                                    if (str1_4.equals("dummy")) {
                                        item.put("content", "");
                                    } else {
                                        item.put("content", str1_4);
                                    }
                                }

                                if (!str1_7.equals("") && !str1_7.equals("null") && !str1_7.equals(null)) {
                                    item.put("content2", str1_5);
                                } else {
                                    item.put("content2", str1_5);
                                }

                                item.put("editable", str1_6);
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

                        mSimpleAdapter.notifyDataSetChanged();
                        cancelProgressDialog();

                    } else if (pagecode.equals("iintid")) {

                        comid = jsonObject_one_for.getString("comid");
                        iintid = jsonObject_one_for.getString("iintid");

                        mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/u_comm_detail_admin.php?comid=" + comid.trim() + "&iintid=" + iintid.trim() + "&threadid=" + sthreadid.trim());


                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                cancelProgressDialog();
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }

        };
    }


    /**
     * 顯示處理中的ProgressDialog
     */
    private void progressDialog(Context mContext) {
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
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


}
