/*
 * Shows the messages of one repair thread, lets the user reply to, delete or forward them, and
 * records the thread's two action times. onCreate starts a two-step load: a login check whose
 * "iintid" reply stores comid and requests the thread detail, and whose "publist_detail" reply
 * fills mList for the list adapter and keeps the last raw record in save_data. After each detail
 * load, the picture of the last shown row is downloaded in the background and saved to a temporary
 * JPEG whose location goes into the static path. Forwarding chains a vendor-list request, a vendor
 * picker dialog and an upload. The upload reads comid, save_data and path, so it only has complete
 * data after the earlier requests have finished.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_repair_admin1_detail extends Activity {

    /**
     * Last record of the raw detail array, kept even when that record is marked deleted; the
     * forward dialog reads its fields to build the upload.
     */
    JSONObject save_data;
    /**
     * Display names for the vendor spinner, parallel to vvalues; both are rebuilt by
     * vendorCallback with a fixed entry at index 0.
     */
    String[] vendorNames;
    String[] vvalues;
    /**
     * Spinner index used to pick from vvalues; 99999 means nothing is chosen, and the OK button
     * skips the upload while it holds that value.
     */
    int ichoosespinner = 99999;
    /**
     * comid is only assigned when the "iintid" reply arrives, so a forward request made before
     * that concatenates null as the text "null".
     */
    public String uname, upass, iintid, sthreadid, comid;
    public int threadid;
    public Context cont;
    private ListView mListView;
    /**
     * Rows shown by the list, one map per non-deleted record; the click handlers read it by list
     * position, so it must match what the adapter shows.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;
    private SpecialAdapter mSimpleAdapter;
    /**
     * Static, so it is shared by every instance; createFileDir sets it to the saved image file,
     * and it stays "" until a picture download reaches that point.
     */
    static String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_admin1_detail);

        this.cont = this;
        this.threadid = 0;

        // Credentials saved in private preferences; missing keys give empty strings, which are
        // still sent to the server.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        this.uname = settings.getString("username", "");
        this.upass = settings.getString("password", "");

        // The activity must be started with a String extra "threadid"; without any extras
        // getExtras returns null and this line throws.
        sthreadid = (String) getIntent().getExtras().get("threadid");

        mListView = (ListView) findViewById(R.id.main_repair_admin1_detail_listview1);
        // SpecialAdapter.getView looks up the view ids by index 0 to 5, so the order of this id
        // array must stay in step with the key array.
        mSimpleAdapter = new SpecialAdapter(this, mList,
                R.layout.main_repair_admin1_detail_list, new String[]{"from",
                "date", "title", "splace", "sproblem", "content"}, new int[]{
                R.id.main_repair_publist_list_detail_textView1,
                R.id.main_repair_publist_list_detail_textView2,
                R.id.main_repair_publist_list_detail_textView3,
                R.id.splace,
                R.id.problem,
                R.id.main_repair_publist_list_detail_textView4});
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // First step of the load chain: the reply is expected to carry func "iintid", which makes
        // listCallback request the thread detail.
        new RemoteProc(this, listCallback).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(this.uname.trim()) + "&passwd=" + FnToolString.encode(this.upass.trim()) + "&ident=1");

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // Each click builds a fresh three-button dialog for the row at this position.
                AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_repair_admin1_detail.this);
                builder.setTitle("請選擇功能");
                builder.setPositiveButton("回應留言", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Myfare_repair_admin1_detail.this, Myfare_repair_popup_id_admin.class);
                        intent.putExtra("sthreadid", sthreadid);
                        // The reply screen gets the row's access key; if it returns result code
                        // 10, onActivityResult reloads the list.
                        intent.putExtra("accesskey", mList.get(position).get("accesskey"));
                        startActivityForResult(intent, 0);
                    }
                });
                builder.setNeutralButton("刪除留言", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Builds the delete request from the clicked row; only the date is
                            // URL-encoded, and a missing key in the row map throws
                            // NullPointerException, which the catch below absorbs.
                            String str = MyfareStartup.location_str + "/mobile_and/del_formx_item.php?aname=" + mList.get(position).get("author").trim() + "&akey=" + mList.get(position).get("accesskey").trim() + "&tkey=" + sthreadid.trim() + "&fdate=" + URLEncoder.encode(mList.get(position).get("date").trim(), "UTF-8");
                            new Myfare_Execurl(cont).execute(str);
                            // Restarts the full load chain so the list is rebuilt after the delete
                            // request.
                            new RemoteProc(cont, listCallback).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton("轉發", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Forwarding first fetches the vendor list for the community;
                        // vendorCallback then opens the picker dialog.
                        new RemoteProc(Myfare_repair_admin1_detail.this, vendorCallback).execute(MyfareStartup.location_str + "/mobile_and/get_vendor_list.php?comid=" + comid);
                    }
                });
                AlertDialog dialog = builder.create();

                // Buttons of an AlertDialog only exist once it is shown, so enabling and disabling
                // happens in onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Rows in mList never have deleted "1", so this disables delete for a row
                        // with deleted "0" and editable "0"; with editable "1" the button stays
                        // enabled.
                        if(mList.get(position).get("deleted").equals("0") && mList.get(position).get("editable").equals("0")){
                            ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                        }
                        // Forwarding is allowed only on the last row: with 3 rows, only position 2
                        // keeps the button enabled.
                        if(position!=mList.size()-1){
                            ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                        }
                    }
                });
                dialog.show();
            }
        });

        // This button has the id btn_done; it sends type=1, and listCallback disables btn_done
        // once actiontime1 is filled.
        Button btnSetExecuted = (Button) findViewById(R.id.btn_done);
        btnSetExecuted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String str = MyfareStartup.location_str + "/mobile_and/update_fourmx_time.php?threadid=" + sthreadid.trim() + "&type=1";
                Log.e("=======Update 1", str);
                new Myfare_Execurl(cont).execute(str);
                // Reloads through the login-check chain so the new time and button states appear.
                new RemoteProc(cont, listCallback).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
            }
        });

        // This button has the id btn_exec; it sends type=2, and listCallback disables btn_exec
        // once actiontime2 is filled.
        Button btnSetDone = (Button) findViewById(R.id.btn_exec);
        btnSetDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String str = MyfareStartup.location_str + "/mobile_and/update_fourmx_time.php?threadid=" + sthreadid.trim() + "&type=2";
                Log.e("=======Update 2", str);
                new Myfare_Execurl(cont).execute(str);
                new RemoteProc(cont, listCallback).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
            }
        });
    }

    /**
     * Shows the non-cancelable vendor picker; vendorNames must already be filled by
     * vendorCallback, because it is the spinner's data.
     */
    private void costumeDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.costumedialog, null);
        final Dialog alertDialog = new Dialog(this, R.style.Dialog);
        alertDialog.setContentView(layout);
        alertDialog.setCancelable(false);
        Button okButton = (Button) layout.findViewById(R.id.dg_button_ok_p);
        Button cancelButton = (Button) layout.findViewById(R.id.dg_button_cancel_p);


        Spinner spinner = (Spinner) layout.findViewById(R.id.spinner1);
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.vendorNames);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arr_adapter);
        // Presetting index 0 both in the spinner and in ichoosespinner means pressing OK without
        // touching the spinner picks the fixed entry whose value is "X".
        spinner.setSelection(0, true);
        ichoosespinner = 0;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ichoosespinner = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Argument positions are fixed by UploadAsync_admin1_Add; most values come from save_data,
        // the rest from preferences and the chosen vendor.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ichoosespinner != 99999) {
                    try {
                        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);

                        // path points at the last saved picture; if no download has saved one yet,
                        // "" is passed.
                        Log.e("path", path);
                        UploadAsync_admin1_Add cloudTask = new UploadAsync_admin1_Add(Myfare_repair_admin1_detail.this, failOnlyCallback);
                        cloudTask.execute(path,// path
                                "repair_publis_add",
                                settings.getString("comid", ""),// comid
                                "社區現場主管 社區經理",
                                save_data.get("fsex").toString(),
                                settings.getString("comname", "") + save_data.get("hid").toString() + "問題 \r\n" + save_data.get("fcontent").toString(),
                                "",
                                settings.getString("email", ""),
                                "轉發 -" + save_data.get("ftitle").toString(),
                                "",
                                save_data.get("iintid").toString(),// iintid
                                save_data.get("splace").toString(),
                                save_data.get("sproblem").toString(),
                                "",
                                "",
                                save_data.get("ticketid").toString(),// ticketid
                                save_data.get("attorney").toString(),// attorney
                                save_data.get("picurl").toString().equals("") ? "0" : "1",// haspic
                                vvalues[ichoosespinner]);//vendor

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                alertDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to the no-choice value so a later OK cannot reuse an old index.
                ichoosespinner = 99999;
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Fills the vendor arrays and opens the picker; the picker opens even when func is not
     * "vlist", and then shows the arrays left from earlier.
     */
    HttpCallback vendorCallback = new HttpCallback() {
        public void OnSuccess(String result) throws JSONException {
            JSONObject Jobject;
            JSONArray ja;
            try {
                Jobject = new JSONObject(result);
                String sType = Jobject.getString("func");
                if (sType.equals("vlist")) {
                    ja = new JSONArray(Jobject.getString("data"));
                    // One extra slot for the fixed entry: 2 vendors give arrays of length 3, with
                    // index 0 = "X" and indexes 1 and 2 taken from data.
                    vendorNames = new String[ja.length() + 1];
                    vvalues = new String[ja.length() + 1];
                    vendorNames[0] = "建商";
                    vvalues[0] = "X";
                    int j = 1;
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject datajb = ja.getJSONObject(i);
                        vendorNames[j] = datajb.getString("text");
                        vvalues[j] = datajb.getString("value");
                        j++;
                    }
                }
                costumeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFail() {
            ShowDialog("系統提示", "無法連線請稍後再試!");
        }
    };

    /**
     * Handles both steps of the load chain; JSONException from parsing reaches RemoteProc, which
     * only prints it.
     */
    HttpCallback listCallback = new HttpCallback() {
        public void OnSuccess(String result) throws JSONException {
            // The list is cleared for every reply, including the intermediate "iintid" one, before
            // the reply type is checked.
            mList.clear();
            JSONObject Jobject;
            JSONArray ja;

            Jobject = new JSONObject(result);
            System.out.println(result);
            String sType = Jobject.getString("func");
            System.out.println("sType = " + sType);
            if (sType.equals("publist_detail")) {
                ja = new JSONArray(Jobject.getString("data"));

                for (int i = 0; i < ja.length(); i++) {
                    JSONObject datajb = ja.getJSONObject(i);

                    item = new HashMap<String, String>();

                    // Keeps the last raw record, whatever its deleted flag, for the forward
                    // upload.
                    if (i == ja.length() - 1) {
                        save_data = datajb;
                    }

                    String splace = datajb.getString("splace");
                    String sproblem = datajb.getString("sproblem");

                    String fname = datajb.getString("hid") + " " + datajb.getString("author");

                    String fdate = datajb.getString("fdatetime");
                    String ftitle = datajb.getString("ftitle");
                    String fcontent = datajb.getString("fcontent");

                    String editable = datajb.getString("editable");
                    // Records with deleted "1" are dropped entirely, so the adapter and the click
                    // handlers never see them.
                    if (!datajb.getString("deleted").equals("1")) {
                        item.put("accesskey", datajb.getString("accesskey"));
                        item.put("threadid", datajb.getString("threadid"));
                        item.put("fcontent2", datajb.getString("fcontent2"));
                        item.put("from", fname);
                        item.put("date", fdate);
                        item.put("title", ftitle);
                        item.put("content", fcontent);
                        item.put("editable", editable);

                        item.put("picurl",  datajb.getString("picurl"));
                        item.put("deleted", datajb.getString("deleted"));
                        item.put("author", datajb.getString("author"));
                        item.put("splace", splace);
                        item.put("sproblem", sproblem);

                        // org.json turns a JSON null into the text "null" in getString, so both ""
                        // and "null" count as missing here and below.
                        if (!datajb.getString("threadid").equals("") && !datajb.getString("threadid").equals("null")) {

                            // Each qualifying row overwrites the labels, so the last row that has
                            // a value decides what is shown.
                            if (!datajb.getString("replytime").equals("") && !datajb.getString("replytime").equals("null"))
                                ((TextView) findViewById(R.id.text_reply)).setText("回覆時間 : " + datajb.getString("replytime"));
                            // A filled actiontime1 disables btn_done, so that time is not sent
                            // again.
                            if (!datajb.getString("actiontime1").equals("") && !datajb.getString("actiontime1").equals("null")) {
                                ((TextView) findViewById(R.id.text_exec)).setText("執行時間 : " + datajb.getString("actiontime1"));
                                ((Button) findViewById(R.id.btn_done)).setEnabled(false);
                            }
                            if (!datajb.getString("actiontime2").equals("") && !datajb.getString("actiontime2").equals("null")) {
                                ((TextView) findViewById(R.id.text_done)).setText("完成時間 : " + datajb.getString("actiontime2"));
                                ((Button) findViewById(R.id.btn_exec)).setEnabled(false);
                            }
                        }
                        mList.add(item);
                    }
                }
                // The adapter holds the same list object, so notifying is enough to redraw it.
                mSimpleAdapter.notifyDataSetChanged();
                // Downloads the last shown row's picture, which also sets the static path used for
                // forwarding.
                if (!mList.isEmpty()) new download().execute(mList.get(mList.size() - 1).get("picurl"));
            } else if (sType.equals("iintid")) {
                // Second step: stores the community id and requests the thread detail with the
                // same callback, whose reply takes the branch above.
                comid = Jobject.getString("comid");
                new RemoteProc(cont, listCallback).execute(MyfareStartup.location_str + "/mobile_and/u_publist_detail.php?comid=" + comid.trim() + "&iintid=" + FnToolString.encode(uname.trim()) + "&threadid=" + sthreadid.trim() + "&ident=1");
            }
        }

        @Override
        public void onFail() {
            ShowDialog("系統提示", "無法連線請稍後再試!");
        }
    };

    /**
     * The upload result is ignored; only a failed request shows a message.
     */
    HttpCallback failOnlyCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String result) throws JSONException {
        }

        @Override
        public void onFail() {
            ShowDialog("系統提示", "無法連線請稍後再試!");
        }
    };

    public void getData(String weburl) {
        new RemoteProc(this, listCallback).execute(weburl);
    }

    /**
     * Caches a row's views; im1, im2, b1 and b2 are only cleared or hidden, and pictures are shown
     * in im3.
     */
    static class ViewHolder {
        public Button b1;
        public Button b2;
        public TextView name, date, title, splace, problem, content;
        public ImageView im1, im2, im3;
    }

    /**
     * Draws rows by hand from its own reference to the data list, which is the activity's mList,
     * so changes to mList show after notifyDataSetChanged.
     */
    public class SpecialAdapter extends SimpleAdapter {
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

        LayoutInflater mInflater;
        private List<? extends Map<String, ?>> mList1;
        private String[] key;
        private int[] keyIds;

        public SpecialAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            mInflater = LayoutInflater.from(context);
            mList1 = data;
            key = from;
            keyIds = to;
        }

        public int getCount() {
            return mList1.size();
        }

        /**
         * Returns the position itself, not the row map; callers read rows from mList instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up views only for a new row; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.main_repair_admin1_detail_list, null);

                holder.name = (TextView) convertView.findViewById(keyIds[0]);
                holder.date = (TextView) convertView.findViewById(keyIds[1]);
                holder.title = (TextView) convertView.findViewById(keyIds[2]);
                holder.splace = (TextView) convertView.findViewById(keyIds[3]);
                holder.problem = (TextView) convertView.findViewById(keyIds[4]);
                holder.content = (TextView) convertView.findViewById(keyIds[5]);
                holder.im1 = (ImageView) convertView.findViewById(R.id.main_repair_publist_list_detail_pic1);
                holder.im2 = (ImageView) convertView.findViewById(R.id.main_repair_publist_list_detail_pic2);
                holder.im3 = (ImageView) convertView.findViewById(R.id.main_repair_publist_list_detail_pic3);
                holder.b1 = (Button) convertView.findViewById(R.id.main_repair_publist_detail_list_btn1);
                holder.b2 = (Button) convertView.findViewById(R.id.main_repair_publist_detail_list_btn2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(mList1.get(position).get("from").toString());
            // Strike-through is only added, never removed.
            if (mList1.get(position).get("deleted").toString().equals("1"))
                holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.date.setText(mList1.get(position).get("date").toString());
            if (mList1.get(position).get("deleted").toString().equals("1"))
                holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.title.setText(mList1.get(position).get("title").toString());
            if (mList1.get(position).get("deleted").toString().equals("1"))
                holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.content.setText("說明 : " + mList1.get(position).get("content").toString());
            holder.b1.setVisibility(View.GONE);
            holder.b2.setVisibility(View.GONE);

            // Place and problem always come from the last row, so every row shows the same values.
            holder.splace.setText(mList1.get(mList1.size() - 1).get("splace").toString());
            holder.problem.setText(mList1.get(mList1.size() - 1).get("sproblem").toString());


            // Only rows with deleted "0" and a non-empty picurl load a picture: "../upload/a.jpg"
            // becomes the base location + "/upload/a.jpg", fitted inside 1920x1080.
            if (mList1.get(position).get("deleted").toString().equals("0") && !mList1.get(position).get("picurl").equals("")) {
                String url = mList1.get(position).get("picurl").toString().replace("../", "");
                Picasso.with(parent.getContext())
                        .load(MyfareStartup.location_str + "/" + url.trim()).resize(1920, 1080).centerInside().into(holder.im3);
            } else {
                // Clearing all three images stops a recycled row from showing the previous row's
                // picture.
                holder.im1.setImageDrawable(null);
                holder.im2.setImageDrawable(null);
                holder.im3.setImageDrawable(null);
            }

            return convertView;
        }
    }

    /**
     * Shows a one-button message; exceptions while showing it, for example after the window is
     * gone, are printed and ignored.
     */
    public void ShowDialog(String title, String Message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    Myfare_repair_admin1_detail.this);
            builder.setTitle(title);
            builder.setMessage(Message);
            builder.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface,
                                            int i) {

                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one picture off the main thread; the result is unused, and what matters is the saved
     * file and the static path.
     */
    public class download extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... u) {
            // Builds the URL the same way as the adapter, dropping "../" from the relative picurl.
            String url = MyfareStartup.location_str + "/" + u[0].trim().replace("../", "");
            downloadImage(url, 400, 300);
            return "";

        }

        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

    }

    /**
     * Downloads with POST, decodes the image reduced toward reqWidth by reqHeight, and saves it as
     * tempImage/image.jpg; it returns null when the status is not 200 or anything fails.
     */
    private Bitmap downloadImage(String url, int reqWidth, int reqHeight) {
        HttpClient client = new DefaultHttpClient();
        Bitmap bitmap = null;
        try {
            client.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpPost post = new HttpPost(url);

            HttpResponse response = client.execute(post);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                byte[] img = EntityUtils.toByteArray(entity);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, without allocating pixels.
                options.inJustDecodeBounds = true;


                BitmapFactory.decodeByteArray(img, 0, img.length, options);

                int width = options.outWidth;
                int height = options.outHeight;

                // width / reqWidth is integer division, so the ceiling gets an already truncated
                // value: 900 / 400 gives 2, not 3.
                int inSampleSizeWidth = (int) Math.ceil(width / reqWidth);
                int inSampleSizeHeight = (int) Math.ceil(height / reqHeight);

                // Sampling only happens when both ratios exceed 1. For 1600x1200 at 400x300 both
                // are 4, so inSampleSize is 4. For 1000x500 the height ratio is 1, so the image is
                // decoded at full size.
                if (inSampleSizeHeight > 1 && inSampleSizeWidth > 1) {
                    options.inSampleSize = inSampleSizeHeight > inSampleSizeWidth ? inSampleSizeHeight : inSampleSizeWidth;
                }

                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeByteArray(img, 0, img.length, options);
                // createFileDir also sets the static path, even if the bitmap below turns out to
                // be null and nothing is written.
                File file2 = createFileDir(getApplicationContext(), "tempImage");
                savaBitmap(file2, "image.jpg", bitmap);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shuts down the client's connections whether the request succeeded or failed.
            if (client.getConnectionManager() != null)
                client.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG at quality 70 to dir/name and overwrites any earlier file of that
     * name; a null bitmap writes nothing.
     */
    public static void savaBitmap(File dir, String name, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(dir, name);

        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 建立目標資料夾
     *
     * @param context Context
     * @param path    目標資料夾名稱
     * @return File資料夾
     */
    public static File createFileDir(Context context, String path) {
        String filepath;
        // Uses the external storage root when it is mounted writable, otherwise the app's cache
        // directory.
        if (hasSdcard()) {
            filepath = Environment.getExternalStorageDirectory() + File.separator + path;
        } else {
            filepath = context.getCacheDir().getPath() + File.separator + path;
        }
        // Side effect: the static path always ends up as this folder plus "image.jpg", even though
        // the name is fixed here rather than passed in.
        Myfare_repair_admin1_detail.path = filepath + File.separator + "image.jpg";
        File file = new File(filepath);
        if (!file.exists()) {
            // The result of mkdirs is not checked; a failed create only shows up later as a write
            // error in savaBitmap.
            file.mkdirs();
        }
        return file;
    }

    /**
     * 檢查儲存卡狀態
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // A read-only card reports MEDIA_MOUNTED_READ_ONLY, which does not match, so it falls back
        // to the cache directory.
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Runs one GET in the background behind a progress dialog and passes the body to the callback;
     * an empty or missing body goes to onFail.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {
        // constant field
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

        // member field
        HttpCallback callback = null;

        private ProgressDialog mProgressDialog;
        private Context context;

        /**
         * constructor
         *
         * @param context
         */
        public RemoteProc(Context context, HttpCallback callback) {

            this.context = context;
            this.callback = callback;

            // The dialog is built in the constructor, so the context must be able to show dialogs
            // when the task starts.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        /**
         * Fetching the URL response in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Only the first URL argument is used.
            HttpGet httpGet = new HttpGet(f_url[0]);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;

            String result = null;


            try {

                response = httpclient.execute(httpGet);

                // Any status other than 200, or any exception, leaves result null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissing can throw if the window is already gone; that is ignored so the
                // callback still runs.
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
            }

            try {
                // A null result throws NullPointerException here, which the outer catch turns into
                // onFail. A JSONException from the callback is only printed and does not call
                // onFail.
                if (!result.equals(""))
                    try {
                        callback.OnSuccess(result);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                else
                    callback.onFail();
            } catch (Exception e) {
                callback.onFail();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 triggers a reload, whatever the request code, and it restarts the
        // full two-step load.
        if (resultCode == 10)
            new RemoteProc(this, listCallback).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the application-wide tracker this screen is in the foreground; onPause reports the
        // opposite.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }
}
