/*
 * Shows a list of mail and package records loaded from a server, lets the user filter it and tick
 * several rows, and passes the ticked rows to a detail screen. onCreate builds a multi-choice
 * ListView with a header row and starts RemoteProc, whose background POST result reaches the
 * callback dc. dc fills mList and shownList with the same row maps and refreshes the adapter. The
 * search field rebuilds shownList from mList and swaps in a new myAdapter over it. The confirm
 * button reads the ListView's checked positions against shownList, joins the chosen codes and
 * opens the detail screen; a result code of 2 from that screen closes this one too.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_mail_deliver_all extends Activity implements AdapterView.OnItemClickListener{

    private ListView mListView;
    private myAdapter mSimpleAdapter;
    /**
     * Number of data rows last read from the adapter. Loops treat it as the last ListView
     * position, because position 0 is the header.
     */
    int count;
    public String comid, iintid, ihid, iptype;
    public int threadid;
    private EditText searchText;
    public Context cont;
    public String extcode, rec_datetime, receiver, ptype, intcode;
    /**
     * Every row from the last successful load. The search filter reads from it and never changes
     * it.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    /**
     * Row map being built in the callback; it is replaced for each JSON row.
     */
    private HashMap<String, String> item;
    int textlength = 0;
    /**
     * Rows the current adapter shows, in display order. ListView position p maps to shownList
     * index p-1.
     */
    private ArrayList<HashMap<String, String>> shownList = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mail_deliver_all);
        cont = this;
        searchText = (EditText) findViewById(R.id.main_mail_deliver_all_EditText1);

        Intent i = getIntent();
        // comid starts from stored settings and is overwritten when the server answers with status
        // "iintid".
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        comid = settings.getString("comid", "");
        // The launching intent must carry an "iptype" extra. It is only used in the second
        // request's query string.
        iptype = (String) i.getExtras().get("iptype");

        mListView = (ListView) findViewById(R.id.main_mail_deliver_all_listview1);
        LayoutInflater mInflater = LayoutInflater.from(Myfare_mail_deliver_all.this);
        View headerview = mInflater.inflate(R.layout.main_mail_deliver_all_list_title, null);
        // The header is added before setAdapter. It shifts every data row's ListView position up
        // by one, which is why the code elsewhere uses the i-1 and position-1 offsets.
        mListView.addHeaderView(headerview);
        // The adapter starts over the still-empty mList, so its tick map starts with no entries.
        // The from/to arrays are handed on, but getView fills the text views itself.
        mSimpleAdapter = new myAdapter(this, mList,
                R.layout.main_mail_deliver_all_list,
                new String[] { "extcode", "rec_datetime", "hid_rec", "ptype", "intcode" },
                new int[] { R.id.main_mail_deliver_all_list_textView1, R.id.main_mail_deliver_all_list_textView2, R.id.main_mail_deliver_all_list_textView3, R.id.main_mail_deliver_all_list_textView4, R.id.main_mail_deliver_all_list_textView5});


        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        // In multiple-choice mode the ListView keeps its own checked flag per position, and the
        // confirm button reads those flags.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(this);

        // The response is delivered to dc.OnSuccess or dc.onFail on the UI thread once the
        // background POST ends.
        new RemoteProc(this, dc).execute(MyfareStartup.location_str + "/twibm_api/index.php?r=mail-reg/get-package-data");

        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textlength = searchText.getText().length();
                shownList.clear();
                for (int i = 0; i < mList.size(); i++) {
                    HashMap<String, String> map = mList.get(i);
                    String temp_hid = map.get("hid_r");
                    // This is a plain, case-sensitive substring test on receiver or hid. Empty
                    // search text matches every row, so clearing the field brings the full list
                    // back.
                    if (map.get("receiver").indexOf(searchText.getText().toString()) != -1 || temp_hid.indexOf(searchText.getText().toString()) != -1)
                    {
                        shownList.add(mList.get(i));
                    }
                }
                // A fresh adapter is built over shownList, so ticks made before the filter
                // changed are not kept.
                mSimpleAdapter = new myAdapter(cont, shownList,
                        R.layout.main_mail_deliver_all_list,
                        new String[] { "extcode", "rec_datetime", "hid_rec", "ptype", "intcode" },
                        new int[] { R.id.main_mail_deliver_all_list_textView1, R.id.main_mail_deliver_all_list_textView2, R.id.main_mail_deliver_all_list_textView3, R.id.main_mail_deliver_all_list_textView4, R.id.main_mail_deliver_all_list_textView5});
                mListView.setAdapter(mSimpleAdapter);

                // count here is whatever the last load or confirm left, not the size of the
                // filtered list.
                for(int i = 1; i <= Myfare_mail_deliver_all.this.count; i++)
                {
                    mListView.setItemChecked(i, false);}
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        Button btnconfirm = (Button) findViewById(R.id.main_mail_deliver_all_sure_button);
        btnconfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String tmp_extcode = "", tmp_ptype = "";
                // count is refreshed from the current adapter so that the loop covers exactly the
                // rows on screen.
                count = mSimpleAdapter.getCount();
                int tempcount = 0;
                // Starts at 1 and reads shownList at i-1 to skip the header row. shownList holds
                // the rows the adapter currently shows, both after a load and after filtering, so
                // the indexes line up.
                for(int i = 1; i <= count; i++)
                {
                    if(mListView.isItemChecked(i))
                    {
                        // Commas are added only before the second and later selections, so the
                        // joined strings never start with one.
                        if(tempcount != 0)
                        {
                            tmp_extcode = tmp_extcode + ",";
                            tmp_ptype = tmp_ptype + ",";
                            String temp_receiver = shownList.get(i-1).get("receiver");
                            temp_receiver.replace("\t", "");

                        }
                        // For example, ticked rows with extcode A1 and B2 and ptype_num 1 and 4
                        // give "'A1','B2'" and "'1','4'".
                        tmp_extcode = tmp_extcode + "'" + shownList.get(i-1).get("extcode")+"'";
                        // The raw type code is sent, not the label shown in the list.
                        tmp_ptype = tmp_ptype + "'" + shownList.get(i-1).get("ptype_num")+"'";
                        tempcount++;
                    }

                }
                if(tempcount !=0)
                {
                    Intent i = new Intent(Myfare_mail_deliver_all.this, Myfare_mail_deliver_detail_all.class);
                    i.putExtra("extcode", tmp_extcode);
                    i.putExtra("all_ptype", tmp_ptype);
                    i.putExtra("comid", comid);
                    // onActivityResult checks only the result code, not this request code.
                    startActivityForResult(i, 0);
                }
                else
                {
                    // When nothing is ticked, an alert is shown and the screen stays as it is.
                    AlertDialog.Builder md = new AlertDialog.Builder(
                            Myfare_mail_deliver_all.this);
                    md.setMessage("您尚未選取任何郵件!");
                    md.setNegativeButton("確定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            });
                    md.show();
                }

            }
        });
    }

    /**
     * Shows a titled alert whose single button only closes it. Any exception while building or
     * showing the dialog is printed instead of thrown. onFail uses it for connection errors.
     */
    public void ShowDialog(String title, String msgstr) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(msgstr);
            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps its own reference to the data list and a tick map keyed by data index. getView binds
     * the five text columns and the checkbox from these.
     */
    public class myAdapter extends SimpleAdapter {

        private List<? extends Map<String, ?>> mList1;
        LayoutInflater mInflater;
        /**
         * Filled with false for each row present when the adapter is built. Rows added to the list
         * later get no entry.
         */
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

        public myAdapter( Context context, List<? extends Map<String, ?>> data, int resource,  String[] from,  int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mList1 = data;

            for (int i = 0; i < data.size(); i++) {
                map.put(i, false);
            }
        }

        @Override
        public int getCount() {
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; only a missing one is inflated.
            if (convertView == null) {
                // 取得列表項目
                convertView = mInflater.inflate(R.layout.main_mail_deliver_all_list, null);
            }
            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.main_mail_deliver_all_list_textView6);

            // The checkbox is cleared first so that a recycled row never keeps another row's tick
            // if the lookup below fails.
            checkbox.setChecked(false);
            TextView painter = (TextView) convertView.findViewById(R.id.main_mail_deliver_all_list_textView1);
            painter.setText(mList1.get(position).get("extcode").toString());
            painter = (TextView) convertView.findViewById(R.id.main_mail_deliver_all_list_textView2);
            painter.setText(mList1.get(position).get("rec_datetime").toString());
            painter = (TextView) convertView.findViewById(R.id.main_mail_deliver_all_list_textView3);
            painter.setText(mList1.get(position).get("hid_rec").toString());
            painter = (TextView) convertView.findViewById(R.id.main_mail_deliver_all_list_textView4);
            painter.setText(mList1.get(position).get("ptype").toString());
            painter = (TextView) convertView.findViewById(R.id.main_mail_deliver_all_list_textView5);
            painter.setText(mList1.get(position).get("intcode").toString());

            // 將該位置之 Checkbox 選取狀態設定為先前儲存的值
            try
            {
                // If the map has no entry for this position, unboxing the null throws. The catch
                // below swallows it, and the checkbox keeps the false set above.
                checkbox.setChecked(map.get(position));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Turns the server's JSON reply into list rows, or starts a second request when the server
     * answers with status "iintid".
     */
    HttpCallback dc = new HttpCallback() {

        @Override
        public void OnSuccess(String result) throws JSONException {
            // Both lists are cleared first, so a reload replaces rows instead of appending. For
            // any status other than the two handled below, they stay empty.
            mList.clear();
            shownList.clear();
            // A parse error throws JSONException out to onPostExecute, which then calls onFail.
            JSONObject jsonresult = new JSONObject(result);
            String status = jsonresult.getString("status");
            if (status.equals("success")) {
                // "msg" holds the array as a JSON string, so it is read as text and parsed a
                // second time.
                JSONArray rows = new JSONArray(jsonresult.getString("msg"));
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String ptype_num = row.getString("ptype");
                    String intcode_num = row.getString("intcode");
                    item = new HashMap<String, String>();
                    item.put("extcode", row.getString("extcode"));
                    item.put("rec_datetime", row.getString("rec_datetime"));
                    item.put("receiver", row.getString("receiver"));
                    item.put("hid_r", row.getString("hid"));

                    String ptype;
                    String intcode = "";
                    // Maps the numeric type code to a display label. Any code not listed gets an
                    // empty label.
                    switch(ptype_num){
                        case "1":
                            ptype = "信函";
                            break;
                        case "2":
                            ptype = "印刷品";
                            break;
                        case "3":
                            ptype = "小包";
                            break;
                        case "4":
                            ptype = "包裹";
                            break;
                        case "5":
                            ptype = "掛號";
                            break;
                        case "6":
                            ptype = "衣物";
                            break;
                        case "100":
                            ptype = "物品交託";
                            break;
                        case "101":
                            ptype = "現金";
                            break;
                        default:
                            ptype = "";
                            break;
                    }
                    // intcode decides both the direction label and how hid_rec reads. Code "1"
                    // puts a guest label between hid and receiver. Any code other than 0, 1 or 2
                    // leaves the direction empty.
                    if(intcode_num.equals("0"))	{
                        item.put("hid_rec", row.getString("hid") + " " + row.getString("receiver"));
                        intcode = "外->住戶";
                    }
                    else if(intcode_num.equals("1"))	{
                        item.put("hid_rec", row.getString("hid") + " 外賓  " + row.getString("receiver"));
                        intcode = "住戶->外";
                    }
                    else if(intcode_num.equals("2"))	{
                        item.put("hid_rec", row.getString("hid") + " " + row.getString("receiver"));
                        intcode = "住戶->住戶";
                    }
                    else {
                        item.put("hid_rec", row.getString("hid") + " " + row.getString("receiver"));
                    }
                    item.put("ptype_num", ptype_num);
                    item.put("ptype", ptype);
                    item.put("intcode", intcode);


                    // The same map object goes into both lists, so the initial adapter and
                    // shownList hold identical rows at identical indexes.
                    mList.add(item);
                    shownList.add(item);

                }
                // The adapter in use after a load wraps mList, which was just filled, so notifying
                // it is enough to show the rows.
                mSimpleAdapter.notifyDataSetChanged();
                count = mSimpleAdapter.getCount();
                // Clears the ListView's ticks on positions 1..count, skipping the header at 0.
                for(int i = 1; i <= count; i++)
                {
                    mListView.setItemChecked(i, false);
                }
            }
            else if(status.equals("iintid"))	{
                // The server supplies a new comid and a hid for a second request. Its response
                // comes back through this same callback.
                comid = jsonresult.getString("comid");
                iintid = jsonresult.getString("iintid");
                ihid = jsonresult.getString("ihid");
                new RemoteProc(cont, dc).execute(MyfareStartup.location_str + "/mobile_and/get_mail_deliver.php?comid=" + comid.trim() + "&hid=" + ihid.trim() +  "&ptype=" + iptype.trim());
            }


        }

        @Override
        public void onFail() {
            // Reached on a non-200 status, a network error, an empty or null body, or any
            // exception thrown inside OnSuccess.
            ShowDialog("系統提示", "無法連線請稍後再試!");
        }
    };

    /**
     * One-shot background POST. A progress dialog is shown before it runs and dismissed after,
     * then the result goes to the given callback.
     */
    public class RemoteProc extends AsyncTask<String, Integer, String> {
        public final static int DIALOG_DOWNLOAD_PROGRESS = 0;

        private ProgressDialog mProgressDialog;
        /**
         * This field shadows the activity's dc; the callback passed to the constructor is the one
         * used.
         */
        HttpCallback dc = null;
        private Context context;

        public RemoteProc(Context context, HttpCallback d) {
            this.context = context;
            dc = d;

            mProgressDialog = new ProgressDialog(this.context);
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);

            // A max of 100 matches the single publishProgress(100) call after a successful read.
            mProgressDialog.setMax(100);

            mProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProgressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... s_url) {
            String result = null;
            HttpPost httpPost = new HttpPost(s_url[0]);

            try {
                // Reads the activity's preferences, not those of the context passed in.
                SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                //讀取帳號
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                // The same form body (version, comid, stored username as iintid, fixed data JSON)
                // is sent whatever URL is given.
                postParameters.add(new BasicNameValuePair("version", "2"));
                // comid is read when the task runs, so the value set in the "iintid" branch is the
                // one sent.
                postParameters.add(new BasicNameValuePair("comid", comid));
                postParameters.add(new BasicNameValuePair("iintid", settings
                        .getString("username", "")));
                postParameters.add(new BasicNameValuePair("data", "{\"pstate\":\"0\"}"));

                httpPost.setEntity(new UrlEncodedFormEntity(postParameters,
                        HTTP.UTF_8));
                HttpResponse response = new DefaultHttpClient()
                        .execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                // On a non-200 status, null is returned without reading the body.
                if (status != 200)
                    return result;
                else
                    result = EntityUtils.toString(response.getEntity());

                // Fills the bar, then pauses 300 ms so the full bar can be seen before the dialog
                // is dismissed.
                publishProgress(100);
                Thread.sleep(300);
            } catch (ClientProtocolException e) {
                return result;
            } catch (IOException e) {
                return result;
            }
            catch (InterruptedException e) {
                // An interruption only cuts the pause short; the body already read is still
                // returned.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                // A null result makes equals throw. The catch below turns that into onFail, so
                // both null and empty results end in onFail.
                if (!result.equals("")) {
                    dc.OnSuccess(result);
                } else {
                    dc.onFail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dc.onFail();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 2 from the detail screen is passed up and closes this screen. Any other
        // result leaves the list as it was, without reloading.
        if(resultCode == 2)
        {
            setResult(2);
            finish();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports to MyfareApp that this screen is in the foreground; onPause reports the
        // opposite.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyfareApp.activityPaused();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Position 0 is the header row and is ignored.
        if (position != 0) {
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.main_mail_deliver_all_list_textView6);
            // In multiple-choice mode the ListView has already toggled its own flag for this
            // position before calling here. This flips the visible checkbox and records its state
            // in the adapter map under the data index.
            checkbox.toggle();
            mSimpleAdapter.map.put(position - 1, checkbox.isChecked());
        }
    }
}
