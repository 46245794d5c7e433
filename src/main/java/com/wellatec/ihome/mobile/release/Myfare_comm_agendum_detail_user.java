/*
 * Shows one message thread as a list for the logged-in user and lets them reply, delete their own
 * rows or pass the thread on. onCreate reads saved credentials and intent extras, shows a progress
 * dialog and sends a first request. The shared callback handles two responses in turn: func
 * "iintid" stores comid and iintid and then requests the thread, and func "comm_detail" rebuilds
 * mList and refreshes SpecialAdapter. Rows depend on iintid, which is set before any thread data
 * is fetched. Replies returning result code 10, and deletes, rerun the same two-step load.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_comm_agendum_detail_user extends Activity {

    private ListView mListView;
    /**
     * Wraps the same list object as mList, so the callback's edits to mList show up after
     * notifyDataSetChanged.
     */
    private SpecialAdapter mSimpleAdapter;
    /**
     * Holds the row being built in the parse loop; a new map is made for each JSON element.
     */
    private HashMap<String,String> item;
    /**
     * Each row maps keys such as from, date, title, content, content2, deleted, picurl, iintid,
     * accesskey and author to strings; getView reads these keys and expects each one to be
     * present.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;
    private ProgressDialog mProgressDialog;
    public Context cont;

    public Button main_agendum_bt;

    /**
     * comid and iintid stay null until the func "iintid" response arrives; getView compares each
     * row against iintid to enable deletion.
     */
    public String comid,iintid,uident;
    public String uname,upass;
    public int threadid;
    /**
     * sthreadid and transed come in as intent extras; sthreadid selects the thread and transed
     * controls the transfer button.
     */
    public String sthreadid,transed;
    /**
     * Chooses which reply popup opens; it is set while parsing comm_detail rows.
     */
    public String sFreply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_agendum_detail);

        // The callback must exist before Callhttpback is built, because the constructor takes
        // mResultCallback as it is at that moment.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        cont = this;
        threadid = 0;

        // Credentials default to empty strings when nothing has been saved under MYFARE_MOBILE.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        uident = settings.getString("uident", "");

        Intent intent = getIntent();
        // Reads extras directly, so the starting Intent must carry extras holding both threadid
        // and transed as strings.
        sthreadid = (String) intent.getExtras().get("threadid");
        transed = (String) intent.getExtras().get("transed");

        mListView = (ListView) findViewById(R.id.main_comm_agendum_detail_listview1);
        main_agendum_bt = (Button) findViewById(R.id.main_agendum_bt);

        // The from/to pairs link row keys to the five text views, but getView below fills every
        // view itself.
        mSimpleAdapter = new SpecialAdapter(
                this,
                mList,
                R.layout.main_comm_agendum_detail_list,
                new String[]{"from", "date", "title", "content", "content2"},
                new int[]{R.id.main_comm_agendum_list_detail_textView1, R.id.main_comm_agendum_list_detail_textView2, R.id.main_comm_agendum_list_detail_textView3, R.id.main_comm_agendum_list_detail_textView4, R.id.main_comm_agendum_list_detail_textView5}
        );

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // The dialog stays open through both requests; it closes only after comm_detail is parsed,
        // on an exception, or on a network error.
        progressDialog(this);

        // A uident of "1" uses checklogintype with ident=1 and otherwise uses get_iintid; the load
        // only continues if the reply's func is "iintid".
        if (uident.equals("1")) {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
        }else {
            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()));
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<?, ?> itemhash = (HashMap<?, ?>) parent.getItemAtPosition(position);
                ShowDialog("TEST", "Dialogue Clicked!");

            }
        });

        // The transfer button works only when the thread has not been transferred (transed "0")
        // and uident is "1"; in every other case it is hidden.
        if(transed.equals("0") && uident.equals("1")) {
            main_agendum_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The thread id goes into the query without encoding.
                    String paramstr = MyfareStartup.location_str + "/mobile_and/put_trans_day_plan_user.php?tid=" + sthreadid;
                    Myfare_Execurl execurl = new Myfare_Execurl(cont);
                    execurl.execute(paramstr);

                    ShowDialog("TEST", "轉拋完成");

                    // Result code 3 tells the calling activity that a transfer was started, and
                    // this screen then closes.
                    setResult(3);
                    finish();

                }
            });
        }else {
            main_agendum_bt.setVisibility(View.GONE);
        }

    }//onCreate

    /**
     * Shows a one-button dialog; any exception thrown while building or showing it is caught and
     * printed so that it does not reach the caller.
     */
    public void ShowDialog(String title, String message){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing

                }
            });

            builder.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 10 from the reply popups triggers the reload; other codes leave the
        // list as it is, and no progress dialog is shown again.
        if(resultCode == 10) {
            if (uident.equals("1")) {
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim())+ "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
            }else {
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim())+ "&passwd=" + FnToolString.encode(upass.trim()));
            }
        }

    }//onActivityResult

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        MyfareApp.activityResumed();

    }//onResume

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();

    }//onPause

    /**
     * Builds the one callback shared by every request, so one handler dispatches on the func field
     * of each JSON reply.
     */
    private void initVolleyCallback() {
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {

                try {
                    // The list is cleared for every reply, including the "iintid" step, so rows
                    // disappear until comm_detail arrives and stay empty if parsing fails.
                    mList.clear();
                    mSimpleAdapter.notifyDataSetChanged();

                    JSONObject obj = new JSONObject(response);
                    String sfuncname = obj.getString("func");
                    if (sfuncname.equals("comm_detail")) {
                        // data holds a JSON array encoded as a string, so it is read as a string
                        // and parsed a second time.
                        JSONArray dataArray = new JSONArray(obj.getString("data"));
                        String f_detail_author,f_detail_date,f_detail_title,f_detail_content,f_detail_deleted,f_detail_editable,f_detail_threadid,f_detail_content2;

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            item = new HashMap<String, String>();

                            // The sender label joins hid and author with a space; for example, hid
                            // "5" and author "x" give "5 x".
                            f_detail_author = jsonObject.getString("hid") + " " + jsonObject.getString("author");
                            f_detail_date = jsonObject.getString("fdatetime");
                            f_detail_title = jsonObject.getString("ftitle");
                            f_detail_content = jsonObject.getString("fcontent");
                            f_detail_content2 = jsonObject.getString("fcontent2");
                            f_detail_editable = jsonObject.getString("editable");
                            f_detail_threadid = jsonObject.getString("threadid");
                            f_detail_deleted = jsonObject.getString("deleted");

                            // Rows with deleted "1" are skipped completely, so only rows with
                            // another deleted value reach the adapter.
                            if (!f_detail_deleted.equals("1")) {
                                item.put("iintid", jsonObject.getString("iintid"));
                                item.put("accesskey", jsonObject.getString("accesskey"));
                                item.put("threadid", jsonObject.getString("threadid"));
                                item.put("from", f_detail_author);
                                item.put("date", f_detail_date);
                                item.put("title", f_detail_title);

                                // An empty or literal "null" threadid marks a reply row; in such
                                // rows the text "dummy" is shown as empty content.
                                if (f_detail_threadid.equals("") || f_detail_threadid.equals("null") || f_detail_threadid.equals(null)) {
                                    if (!f_detail_content.equals("dummy")) {
                                        item.put("content", f_detail_content);
                                    } else {
                                        item.put("content", "");
                                    }
                                } else {
                                    item.put("content", f_detail_content);
                                }

                                // content2 is stored unchanged in both branches; getView later
                                // blanks the literal "null".
                                if (f_detail_threadid.equals("") || f_detail_threadid.equals("null") || f_detail_threadid.equals(null)) {
                                    item.put("content2", f_detail_content2);
                                } else {
                                    item.put("content2", f_detail_content2);
                                }


                                item.put("editable", f_detail_editable);
                                item.put("picurl", jsonObject.getString("picurl"));
                                item.put("deleted", jsonObject.getString("deleted"));
                                item.put("author", jsonObject.getString("author"));

                                // For each kept row, index 0 sets sFreply from freply and later
                                // indexes set "1". If elements 0 and 2 are kept, the result is
                                // "1"; if only element 0 is kept, it is element 0's freply; if
                                // none are kept, the old value stays.
                                if (i == 0) {
                                    sFreply = jsonObject.getString("freply");
                                } else {
                                    sFreply = "1";
                                }


                                mList.add(item);

                            }// if (!f_detail_deleted.equals("1")){

                        }//for

                        // A single notification after the loop shows all parsed rows at once.
                        mSimpleAdapter.notifyDataSetChanged();

                        cancelProgressDialog();

                    } else if (sfuncname.equals("iintid")) {

                        // Uses the ids from the first reply plus the thread id from the Intent to
                        // request the thread detail; the progress dialog stays open for that
                        // second request.
                        comid = obj.getString("comid");
                        iintid = obj.getString("iintid");

                        mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/u_comm_detail_user.php?comid=" + comid.trim() + "&iintid=" + iintid.trim() + "&threadid=" + sthreadid.trim());
                    }

                } catch (Exception e) {
                    // Any parse or key error is printed and the dialog closes, which leaves the
                    // list empty.
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Any network failure closes the dialog and shows a retry message.
                cancelProgressDialog();
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
        };
    }

    /**
     * Creates a horizontal, non-cancelable progress dialog with a maximum of 100 and shows it
     * right away.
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
        // Guards against being called before progressDialog has created the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Downloads the picture for one ImageView in the background; the view's tag carries the URL
     * and the result is set on the UI thread.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
        ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            // The tag must be a String URL; getView sets it before calling execute.
            return download_Image((String) imageView.getTag());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // Exceptions here are ignored; a failed download passes a null bitmap to
                // setImageBitmap.
                imageView.setImageBitmap(result);
            } catch (Exception e) {
            }
        }

        /**
         * Uses two connections: the first only reads the image size, the second decodes with a
         * sample size chosen from that size.
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();

                // first pass only reads the image bounds
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                o.inJustDecodeBounds = true;
                o.inPurgeable = true;
                o.inInputShareable = true;

                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // With inJustDecodeBounds set, this call fills outWidth and outHeight and returns
                // no bitmap.
                BitmapFactory.decodeStream(bis, null, o);

                // downsample by a power of two so the larger side is about 400px
                int scale = 1;
                if (o.outHeight > 400 || o.outWidth > 400) {
                    // Rounds log base 0.5 of 400 divided by the larger side, then raises 2 to that
                    // power. For example, a larger side of 1600 gives 0.25, then 2, then a scale
                    // of 4 (about 400px); 1000 gives about 1.32, which rounds to 1, for a scale of
                    // 2; 500 gives 0, for a scale of 1.
                    scale = (int) Math.pow(2, (int) Math.round(Math.log(400 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
                }

                // The first stream has already been read for the bounds, so a new connection is
                // opened to decode the full image.
                conn = aURL.openConnection();
                conn.connect();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = scale;

                InputStream is2 = conn.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);

                bm = BitmapFactory.decodeStream(bis2, null, options);

                bis.close();
                is.close();
                bis2.close();
                is2.close();

            } catch (IOException e) {
                // Only IOException is caught; in that case the method returns null.
                Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
            }
            return bm;
        }
    }

    /**
     * Renders thread rows itself instead of relying on SimpleAdapter's binding, and adds reply and
     * delete buttons for each row.
     */
    public class SpecialAdapter extends SimpleAdapter {
        private int[] colors = new int[]{0, 0xD0FF0000};
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        private List<? extends Map<String, ?>> items;
        LayoutInflater mInflater;

        public SpecialAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            mInflater = LayoutInflater.from(context);
            // Keeps the caller's list rather than a copy, so changes to mList change the count and
            // the rows.
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used, so each render also
            // starts a new image download for that row.
            View view = mInflater.inflate(R.layout.main_comm_agendum_detail_list, null);

            TextView fromText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView1);
            fromText.setText(items.get(position).get("from").toString());
            if (items.get(position).get("deleted").toString().equals("1")) {
                fromText.setPaintFlags(fromText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView dateText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView2);
            dateText.setText(items.get(position).get("date").toString());
            if (items.get(position).get("deleted").toString().equals("1")) {
                dateText.setPaintFlags(dateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }


            TextView titleText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView3);
            // The stored title is shown only when the row has a real threadid; reply rows show a
            // fixed reply label instead.
            if (!items.get(position).get("threadid").toString().isEmpty() && !items.get(position).get("threadid").toString().equals("null")) {
                titleText.setText(items.get(position).get("title").toString());
            } else {
                titleText.setText(" [ 回覆 ] ");
            }
            if (items.get(position).get("deleted").toString().equals("1")) {
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }


            TextView contentText = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView4);
            contentText.setText(items.get(position).get("content").toString());
            if (items.get(position).get("deleted").toString().equals("1")) {
                contentText.setPaintFlags(contentText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            TextView content2Text = (TextView) view.findViewById(R.id.main_comm_agendum_list_detail_textView5);
            // JSON nulls arrive as the text "null" and are shown as empty.
            if (!items.get(position).get("content2").toString().equals("null")) {
                content2Text.setText(items.get(position).get("content2").toString());
            } else {
                content2Text.setText("");
            }

            if (items.get(position).get("deleted").toString().equals("1")) {
                content2Text.setPaintFlags(content2Text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }


            // A picture loads only when deleted is "0" and picurl is non-empty. "../" is removed
            // and the rest is appended to the server base; for example, "../up/a.jpg" becomes the
            // base plus "/up/a.jpg".
            if (items.get(position).get("deleted").toString().equals("0") && !items.get(position).get("picurl").toString().isEmpty()) {
                String picurl = items.get(position).get("picurl").toString().replace("../", "");
                ImageView picView = (ImageView) view.findViewById(R.id.main_comm_agendum_list_detail_pic3);
                picView.setTag(MyfareStartup.location_str + "/" + picurl.trim());
                new DownloadImageTask().execute(picView);

            }

            Button replyButton = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn1);
            Button deleteButton = (Button) view.findViewById(R.id.main_comm_agendum_detail_list_btn2);

            // Deleted rows cannot be replied to.
            if(items.get(position).get("deleted").toString().equals("1")) {
                replyButton.setEnabled(false);
            }else {
                replyButton.setEnabled(true);
            }

            // Delete is enabled only on rows whose iintid matches the user's iintid from the first
            // reply.
            if (items.get(position).get("iintid").equals(iintid.trim())) {
                deleteButton.setEnabled(true);
            }else {
                deleteButton.setEnabled(false);
            }

            // The listeners capture this row's values when the row is rendered.
            replyButton.setOnClickListener(new ItemButton_Click (position,items.get(position).get("accesskey").toString()));
            deleteButton.setOnClickListener(new ItemButton_Click_Del(items.get(position).get("author").toString(),sthreadid,items.get(position).get("accesskey").toString(),items.get(position).get("date").toString()));

            return view;

        }

        //button that opens the reply popup
        class ItemButton_Click implements Button.OnClickListener {
            private int position;
            private String accesskey;

            /**
             * Keeps the row position and its access key for opening the reply popup.
             */
            ItemButton_Click(int position,String accesskey) {
                this.position = position;
                this.accesskey = accesskey;
            }
            public void onClick(View v) {

                // An sFreply of "0" opens the first-reply popup and any other value opens the
                // regular reply popup. Both use request code 0, and a result code of 10 triggers a
                // reload in onActivityResult.
                if (sFreply.equals("0")) {
                    Intent startSubActivity = new Intent(Myfare_comm_agendum_detail_user.this, Myfare_comm_agendum_popup_first_user.class);
                    startSubActivity.putExtra("sthreadid", sthreadid);
                    startSubActivity.putExtra("accesskey", accesskey);
                    startActivityForResult(startSubActivity, 0);

                } else {
                    Intent startSubActivity = new Intent(Myfare_comm_agendum_detail_user.this, Myfare_comm_agendum_popup_user.class);
                    startSubActivity.putExtra("sthreadid", sthreadid);
                    startSubActivity.putExtra("accesskey", accesskey);
                    startActivityForResult(startSubActivity, 0);
                }
            }
        }//class ItemButton_Click

        //button for del info
        class ItemButton_Click_Del implements Button.OnClickListener {
            /**
             * Holds the author name, thread id, access key and date that identify the row to
             * delete.
             */
            private String name,tid,aid,sdate;
            ItemButton_Click_Del(String sName,String sTid,String sAid,String sDate) {
                name = sName;
                tid = sTid;
                aid = sAid;
                sdate = sDate;
            }
            public void onClick(View v) {

                // aname and fdate are URL-encoded with the platform default charset; akey and tkey
                // are passed without encoding.
                String paramstr = MyfareStartup.location_str + "/mobile_and/del_formxu_item.php?aname=" + URLEncoder.encode(name.trim()) + "&akey=" + aid.trim() + "&tkey=" + tid.trim() + "&fdate=" + URLEncoder.encode(sdate.trim());
                Myfare_Execurl execurl = new Myfare_Execurl(cont);
                execurl.execute(paramstr);

                // After the delete call, the same two-step load as in onCreate refreshes the list.
                if (uident.equals("1")) {
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim())+ "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
                }else {
                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid=" + FnToolString.encode(uname.trim())+ "&passwd=" + FnToolString.encode(upass.trim()));
                }

            }
        }//class ItemButton_Click_Del


    }//Specialadapter

}//Myfare_comm_agendum_detail_user
