/*
 * Shows the posts of one message thread in a list. The activity reads the stored user name,
 * password and identity flag, and the thread id passed in its intent, then fetches data in two
 * steps. The shared callback answers a reply whose func is iintid by requesting the thread detail,
 * and a comm_detail reply fills mList, which SpecialAdapter renders. Each row shows sender, date,
 * title, body and an optional picture loaded by DownloadImageTask. A reply button opens a popup
 * activity and a delete button calls a delete endpoint; a popup result of 10 or a delete reruns
 * the same two-step fetch.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.Log;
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

/**
 * Activity for one thread's posts; the fields below hold the session values that every refresh
 * request is built from.
 */
public class Myfare_comm_msg_detail extends Activity {

    private ProgressDialog mProgressDialog;

    private ListView mListView;

    private SpecialAdapter mSimpleAdapter;

    /**
     * Row data shared with SpecialAdapter, which keeps this same list object, so changing it and
     * then calling notifyDataSetChanged redraws the list. Each map holds string values under
     * accesskey, threadid, from, date, title, content, editable, picurl, deleted and author.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();

    /**
     * Scratch reference for the row being built in notifySuccess; a new map is created for each
     * JSON element, so rows in mList never share a map.
     */
    private HashMap<String, String> item;

    /**
     * Must be set by initVolleyCallback before Callhttpback is built in onCreate, since the
     * callback object is handed to its constructor.
     */
    private Htmlcallback mResultCallback = null;

    private Callhttpback mVolleyService;

    /**
     * Credentials and identity flag loaded from the MYFARE_MOBILE preferences in onCreate; each is
     * an empty string if never stored.
     */
    public String uname;
    public String upass;
    /**
     * iintid and comid come from the iintid reply and are the keys of the thread detail request.
     */
    public String iintid;
    public String comid;
    /**
     * sthreadid is the thread id from the launching intent; threadid is only set to 0 in the shown
     * code.
     */
    public String sthreadid;
    public int threadid;
    /**
     * cont is this activity, kept so the delete listener can pass a Context to Myfare_Execurl.
     */
    public Context cont;
    public String uident;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_msg_detail);

        // Order matters: mResultCallback is still null until this runs, and Callhttpback receives
        // it on the next step.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        cont = this;

        threadid = 0;

        SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        uname = prefs.getString("username", "");
        upass = prefs.getString("password", "");
        uident = prefs.getString("uident", "");
        // getExtras() is used without a null check, so the activity expects to be started with a
        // threadid extra of type String; any other type fails the cast.
        sthreadid = (String) getIntent().getExtras().get("threadid");

        mListView = (ListView) findViewById(R.id.main_comm_msg_detail_listview1);
        // The from/to arrays give SimpleAdapter its key-to-view binding, but
        // SpecialAdapter.getView fills the views itself.
        mSimpleAdapter = new SpecialAdapter(
                this, mList, R.layout.main_comm_msg_detail_list,
                new String[]{"from", "date", "title", "content"},
                new int[]{R.id.main_comm_msg_list_detail_textView1, R.id.main_comm_msg_list_detail_textView2, R.id.main_comm_msg_list_detail_textView3, R.id.main_comm_msg_list_detail_textView4});

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // The progress dialog cannot be cancelled by the user and stays until cancelProgressDialog
        // runs from the success or error callback.
        progressDialog(this);

        // Users whose uident is "1" go through checklogintype.php with ident=1; all others call
        // get_iintid.php. Both send the trimmed user name and password, passed through
        // FnToolString.encode, as query parameters.
        if (uident.equals("1")) {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                    "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) +
                    "&passwd=" + FnToolString.encode(upass.trim()) +
                    "&ident=1");
        } else {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                    "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) +
                    "&passwd=" + FnToolString.encode(upass.trim()));
        }

        // Tapping a row only shows a fixed test dialog.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                ShowDialog("TEST", "Dialogue Clicked!");
            }

        });

    }

    /**
     * Builds and shows an alert whose single positive button just closes it. Any exception from
     * building or showing it is printed and swallowed, so a failed dialog does not crash the
     * caller.
     */
    public void ShowDialog(String Caption, String Msg) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(Caption);
            alertDialog.setMessage(Msg);
            alertDialog.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
        // Result code 10 from the popup started by the reply button triggers the same fetch as
        // onCreate; other codes leave the list as it is.
        if (resultCode == 10) {
            if (uident.equals("1")) {
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                        "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) +
                        "&passwd=" + FnToolString.encode(upass.trim()) +
                        "&ident=1");
            } else {
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                        "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) +
                        "&passwd=" + FnToolString.encode(upass.trim()));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports visibility to MyfareApp; paired with activityPaused in onPause.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    private void initVolleyCallback() {
        mResultCallback = new Htmlcallback() {

            @Override
            public void notifySuccess(String requestType, String Response) {

                try {
                    // Every successful response, including the intermediate iintid reply, empties
                    // the list first, so a refresh never duplicates rows.
                    mList.clear();
                    mSimpleAdapter.notifyDataSetChanged();
                    JSONObject myfare_data = new JSONObject(Response);
                    // getString throws if func is missing. The catch below then only dismisses the
                    // dialog.
                    String func_type = myfare_data.getString("func");
                    if (func_type.equals("comm_detail")) {
                        // data is read with getString and parsed again, which accepts either a
                        // nested JSON array or a string holding one.
                        JSONArray mf_data = new JSONArray(myfare_data.getString("data"));
                        for (int i = 0; i < mf_data.length(); i++) {
                            JSONObject currentforMyfare = mf_data
                                    .getJSONObject(i);
                            item = new HashMap<String, String>();
                            // The from column joins hid and author with one space, e.g. hid 5 and
                            // author demo give "5 demo". Every key read here is required; a
                            // missing one throws and stops the loop at that element.
                            String strfrom = currentforMyfare.getString("hid") + " " + currentforMyfare.getString("author");
                            String strdate = currentforMyfare.getString("fdatetime");
                            String strtitle = currentforMyfare.getString("ftitle");
                            String strcontent = currentforMyfare.getString("fcontent");
                            String stredit = currentforMyfare.getString("editable");
                            item.put("accesskey", currentforMyfare.getString("accesskey"));
                            item.put("threadid", currentforMyfare.getString("threadid"));
                            item.put("from", strfrom);
                            item.put("date", strdate);
                            item.put("title", strtitle);
                            item.put("content", strcontent);
                            item.put("editable", stredit);
                            item.put("picurl", currentforMyfare.getString("picurl"));
                            item.put("deleted", currentforMyfare.getString("deleted"));
                            item.put("author", currentforMyfare.getString("author"));
                            mList.add(item);
                        }
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (func_type.equals("iintid")) {
                        // comid and iintid are trimmed but not encoded, then combined with the
                        // intent's thread id to request u_comm_detail.php. Its reply arrives in
                        // this same notifySuccess.
                        comid = myfare_data.getString("comid");
                        iintid = myfare_data.getString("iintid");

                        mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                                "/mobile_and/u_comm_detail.php?comid=" + comid.trim() +
                                "&iintid=" + iintid.trim() +
                                "&threadid=" + sthreadid.trim());
                    }

                    // Runs after either branch, so on the iintid reply the dialog closes while the
                    // detail request is still pending.
                    cancelProgressDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                    cancelProgressDialog();
                }

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Any network failure closes the progress dialog and shows a fixed
                // connection-error alert; the list keeps whatever rows it had.
                cancelProgressDialog();
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }

        };


    }

    /**
     * Creates and shows a new dialog on each call, replacing the reference in mProgressDialog.
     */
    private void progressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        // The null check covers a callback arriving before progressDialog has run.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds each row by hand from the shared list rather than through SimpleAdapter's key-to-view
     * binding. It adds strike-through for deleted posts, picture loading, and reply and delete
     * buttons for each row.
     */
    public class SpecialAdapter extends SimpleAdapter {

        private int[] colors = {0, -788594688};

        private List<? extends Map<String, ?>> list;
        Map<Integer, Boolean> map = new HashMap<>();

        LayoutInflater mInflater;

        public SpecialAdapter(Context context, List<? extends Map<String, ?>> data,
                              int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            // Keeps the caller's list object, so getCount and getItem see later changes to mList.
            list = data;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so
            // strike-through flags and images from one post never carry over to another row's
            // view.
            convertView = mInflater.inflate(R.layout.main_comm_msg_detail_list, null);

            //From

            TextView txtfrom = (TextView) convertView.findViewById(R.id.main_comm_msg_list_detail_textView1);
            txtfrom.setText(list.get(position).get("from").toString());

            // Posts with deleted "1" get each text field struck through; the flag is OR-ed into
            // the view's existing paint flags.
            if (list.get(position).get("deleted").toString().equals("1")) {
                txtfrom.setPaintFlags(txtfrom.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            //Date

            TextView txtdate = (TextView) convertView.findViewById(R.id.main_comm_msg_list_detail_textView2);
            txtdate.setText(list.get(position).get("date").toString());

            if (list.get(position).get("deleted").toString().equals("1")) {
                txtdate.setPaintFlags(txtdate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            //Title

            TextView txtTitle = (TextView) convertView.findViewById(R.id.main_comm_msg_list_detail_textView3);

            // A row whose threadid is empty or the text "null", which getString yields for a JSON
            // null, is shown with a fixed reply label instead of its title.
            if (list.get(position).get("threadid").toString().isEmpty() || list.get(position).get("threadid").toString().equals("null")) {
                txtTitle.setText(" [ 回覆 ] ");
            } else {
                txtTitle.setText(list.get(position).get("title").toString());
            }

            if (list.get(position).get("deleted").toString().equals("1")) {
                txtTitle.setPaintFlags(txtTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            //Content

            TextView txtContent = (TextView) convertView.findViewById(R.id.main_comm_msg_list_detail_textView4);
            txtContent.setText(list.get(position).get("content").toString());

            if (list.get(position).get("deleted").toString().equals("1")) {
                txtContent.setPaintFlags(txtContent.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            //Pics

            if (list.get(position).get("deleted").toString().equals("0")) {
                if (!list.get(position).get("picurl").toString().isEmpty()) {
                    String picurl = list.get(position).get("picurl").toString().replace("../", "");
                    ImageView picView = (ImageView) convertView.findViewById(R.id.main_comm_msg_list_detail_pic3);
                    picView.setTag(MyfareStartup.location_str + "/" + picurl.trim());
                    new DownloadImageTask().execute(picView);
                }
            }

            Button replyButton = (Button) convertView.findViewById(R.id.main_comm_msg_detail_list_btn1);
            Button deleteButton = (Button) convertView.findViewById(R.id.main_comm_msg_detail_list_btn2);

            // Reply is disabled for deleted posts; delete needs both editable "1" and deleted "0".
            if (list.get(position).get("deleted").toString().equals("1")) {
                replyButton.setEnabled(false);
            } else {
                replyButton.setEnabled(true);
            }

            if (list.get(position).get("editable").toString().equals("1") && list.get(position).get("deleted").toString().equals("0")) {
                deleteButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
            }

            // Each listener captures this row's values when the row is bound. The delete listener
            // gets the activity's thread id, not the row's own threadid.
            replyButton.setOnClickListener(new ItemButton_Click(position, list.get(position).get("accesskey").toString()));
            deleteButton.setOnClickListener(new ItemButton_Click_Del(list.get(position).get("author").toString(), sthreadid, list.get(position).get("accesskey").toString()));

            return convertView;

        }

        /**
         * Deletes one post by calling del_form_item.php with the author name, access key and
         * thread key, all trimmed but not encoded. It then reruns the fetch chain to reload the
         * thread.
         */
        class ItemButton_Click_Del implements View.OnClickListener {

            private String name;
            private String tid;
            private String aid;

            ItemButton_Click_Del(String sName, String sTid, String sAid) {
                name = sName;
                tid = sTid;
                aid = sAid;
            }

            public void onClick(View v) {
                String sDBType = "del_form_item";
                String sDBMODE = MyfareStartup.location_str + "/mobile_and/" + sDBType.trim() + ".php";
                String sURL_DELETE = sDBMODE + "?aname=" + name.trim() + "&akey=" + aid.trim() + "&tkey=" + tid.trim();
                new Myfare_Execurl(cont).execute(sURL_DELETE);

                if (uident.equals("1")) {
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                            "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) +
                            "&passwd=" + FnToolString.encode(upass.trim()) +
                            "&ident=1");
                } else {
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
                            "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) +
                            "&passwd=" + FnToolString.encode(upass.trim()));
                }
            }
        }

        class ItemButton_Click implements View.OnClickListener {

            private int position;
            private String accesskey;

            ItemButton_Click(int position, String accesskey) {
                this.position = position;
                this.accesskey = accesskey;
            }

            /**
             * Opens the popup with the thread id and this row's access key under request code 0.
             * onActivityResult reloads the thread when the popup returns result code 10.
             */
            public void onClick(View v) {
                Intent intent = new Intent(Myfare_comm_msg_detail.this, Myfare_comm_msg_popup.class);
                intent.putExtra("sthreadid", sthreadid);
                intent.putExtra("accesskey", accesskey);
                startActivityForResult(intent, 0);
            }
        }

    }

    /**
     * Loads one picture off the UI thread. The target view comes in through execute with its URL
     * in the tag, and the view is kept in a field so onPostExecute can set the bitmap.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
        /**
         * The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */

        ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {

            this.imageView = imageViews[0];
            return download_Image((String) imageView.getTag());
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // result is null when the download fails, which clears the image; any exception
                // from setting it is ignored.
                imageView.setImageBitmap(result);
            } catch (Exception e) {

            }

        }

        /*
         * Download image from the given url, reading the bounds first to pick a sample size
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The first pass only reads the image size, so no pixel memory is allocated yet.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inInputShareable = true;

                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.decodeStream(bis, null, options);

                // Images over 400 pixels on either side get a power-of-two sample size near the
                // longest side divided by 400. For 1600x1200, scalex = 0.25, log(0.25)/log(0.5) =
                // 2, so scale = 4; for a longest side of 1000, scalex = 0.4, the log ratio 1.32
                // rounds to 1, and scale = 2.
                int scale = 1;
                if (options.outHeight > 400 || options.outWidth > 400) {
                    double scalex = 400 / (double) Math.max(options.outHeight, options.outWidth);
                    scale = (int) Math.pow(2, (int) Math.round(Math.log(scalex) / Math.log(0.5)));
                }

                // A second connection is opened because the first stream has already been consumed
                // reading the bounds.
                aURL = new URL(url);
                conn = aURL.openConnection();
                conn.connect();

                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = scale;

                InputStream is2 = conn.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);
                bm = BitmapFactory.decodeStream(bis2, null, options);

                // The first pair of streams stays open until the second decode has finished.
                bis.close();
                is.close();

                bis2.close();
                is2.close();

            } catch (IOException e) {
                // Only IOException is caught here; in that case the method returns null.
                Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
            }
            return bm;
        }

    }

}
