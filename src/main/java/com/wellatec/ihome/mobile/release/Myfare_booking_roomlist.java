/*
 * Lists the bookable rooms of the building chosen on the previous screen and lets the user open a
 * room for reservation. Building and user ids come in through the intent extras and are sent as an
 * HTTP request; the JSON reply is turned into rows in mList, which the custom adapter renders.
 * Each rendered row starts a background task that downloads and downsamples the room picture.
 * Tapping a room whose state is "1" copies that row's fields into a bundle for the reservation
 * screen and closes this list.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * Activity that holds the room list and the fields of the row last tapped, which are copied into
 * the reservation intent.
 */
public class Myfare_booking_roomlist extends Activity {
    private SpecialAdapter mSimpleAdapter;
    public String iintid,comid,user_type,uname;
    public String rweek,rtime,room,dfilename,remarks,rcapacity,rvalue,rexclusivevalue,rstate,rid,rname;
    public String timeid,bdate;
    public String upass;
    /**
     * Must be built before mVolleyService, because its value is passed to that object's
     * constructor in onCreate.
     */
    private Htmlcallback mResultCallback = null;
    private Callhttpback mVolleyService;

    /**
     * The adapter keeps this same list object, so clearing and refilling it and then calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private ListView mListView; //实例化ListView控件
    /**
     * Reused field: each parsed room gets a new map assigned here before it is added to mList.
     */
    private HashMap<String, String> item;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_booking_roomlist);
        // Has to run before the next line; otherwise a null callback would be handed to the
        // service object.
        initVolleyCallback(); //声明回调
        mVolleyService = new Callhttpback(mResultCallback, this); //实例化接口

        // 接收住户選擇大樓的資訊
        Intent pvintent = getIntent();
        final Bundle extras =pvintent.getExtras();
        // The launching screen must supply pv_iintid and uname, since both are trimmed when the
        // request URL is built below.
        iintid=(String)extras.get("pv_iintid");
        comid=(String)extras.get("pv_comid");
        user_type=(String)extras.get("user_type");
        uname=(String)extras.get("uname");

        //取得場地清單
        mListView = (ListView) findViewById(R.id.main_booking_roomlist_listview1);
        // The from/to arrays name the three displayed keys, but getView below binds these text
        // views itself.
        mSimpleAdapter = new SpecialAdapter(Myfare_booking_roomlist.this,mList,
                R.layout.main_booking_roomlist_list,
                new String[] {
                        "rname",
                        "rweek",
                        "rtime"
                },
                new int[] {	R.id.main_booking_roomlist_list_textView1,
                        R.id.main_booking_roomlist_list_textView3,
                        R.id.main_booking_roomlist_list_textView4
                }
        );
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter); //设置ListView的适配器
        mListView.setTextFilterEnabled(true);

        // Example: with iintid "12" and uname "A3", the query is ?iintid=12&iextid=A3 appended to
        // the shared server root.
        getData(MyfareStartup.location_str +"/mobile_and/A_room_list.php?iintid="+iintid.trim()+"&iextid="+uname.trim());

        //listview的点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mList directly, matching the adapter, whose items are
                // plain positions.
                HashMap<String, String> row= mList.get(position);

                rid=row.get("rid");
                rname=row.get("rname");
                rweek=row.get("rweek");
                rtime=row.get("rtime");
                dfilename=row.get("dfilename");
                remarks=row.get("remarks");
                rcapacity=row.get("rcapacity");
                rvalue=row.get("rvalue");
                rexclusivevalue=row.get("rexclusivevalue");
                rstate=row.get("rstate");
                // Only rooms open for booking react; taps on any other state do nothing.
                if(rstate.equals("1")){ //有開放預先
                    Intent intent = new Intent(Myfare_booking_roomlist.this, Myfare_booking_reserve.class);
                    final Bundle extras = new Bundle();
                    extras.putString("pvroom_iintid", iintid);
                    extras.putString("pvroom_rid", rid);
                    extras.putString("pvroom_comid", comid);
                    extras.putString("pvroom_rname", rname);
                    extras.putString("pvroom_rweek", rweek);
                    extras.putString("pvroom_rtime", rtime);
                    extras.putString("pvroom_dfilename", dfilename);
                    extras.putString("pvroom_remarks", remarks);
                    extras.putString("pvroom_rcapacity", rcapacity);
                    extras.putString("pvroom_rvalue", rvalue);
                    extras.putString("pvroom_rexclusivevalue", rexclusivevalue);
                    extras.putString("pvroom_rstate", rstate);
                    extras.putString("user_type", user_type);
                    extras.putString("pvroom_uname", uname);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 0);
                    // Finishing right after the launch removes this list from the back stack.
                    Myfare_booking_roomlist.this.finish();

                }
            }
        });

    }

    /**
     * Shows the blocking progress dialog first; both callback methods dismiss it, so every request
     * must end in one of them.
     */
    public void getData(String url){
        progressDialog(Myfare_booking_roomlist.this);
        mVolleyService.getDataVolley("GETCALL",url);
    }

    /* show提示视窗Message 确认 */
    public void ShowDialog(String title,String message) {
        try{
            AlertDialog.Builder builder =new AlertDialog.Builder(this);
            //设置标题(非必须)
            builder.setTitle(title);
            builder.setMessage(message); //设定显示讯息
            builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });


            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the callback whose success branch parses the room list and whose error branch reports
     * the failed connection.
     */
    private void initVolleyCallback(){
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType,String response) {
                try{
                    cancelProgressDialog();
                    // Clearing first makes each reply replace the rows instead of appending to
                    // them.
                    mList.clear();

                    JSONObject parentObject = new JSONObject(response);
                    // Replies with any other func value leave the list cleared and the adapter not
                    // notified.
                    if(parentObject.getString("func").equals("roomlist")){
                        JSONArray jsonArray = new JSONArray(parentObject.getString("data"));
                        // Every element must carry all of these keys; getString throws on a
                        // missing one, which drops into the catch below with the rows added so
                        // far.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject finalObject = jsonArray.getJSONObject(i);
                            item = new HashMap<String, String>();
                            item.put("rweek",finalObject.getString("rweek"));
                            item.put("rtime",finalObject.getString("rtime"));
                            item.put("rid",finalObject.getString("rid"));
                            item.put("dfilename",finalObject.getString("dfilename"));
                            item.put("remarks",finalObject.getString("remarks"));
                            item.put("rcapacity",finalObject.getString("rcapacity"));
                            item.put("rvalue",finalObject.getString("rvalue"));
                            item.put("rexclusivevalue",finalObject.getString("rexclusivevalue"));
                            item.put("rstate",finalObject.getString("rstate"));
                            item.put("stat",finalObject.getString("stat"));
                            // Rooms not in state "1" keep their row but get a paused-booking
                            // suffix, e.g. rstate "0" and rname "Gym" give "Gym (暫停預約)".
                            if ((finalObject.getString("rstate")).equals("1"))
                                item.put("rname",finalObject.getString("rname"));
                            else
                                item.put("rname",finalObject.getString("rname")+" (暫停預約)");
                            mList.add(item);

                        }

                        mSimpleAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }
            @Override
            public void notifyError(String requestType,VolleyError error) {
                cancelProgressDialog();
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }

    //progressDialog
    private void progressDialog(Context mContext){
        // Horizontal bar with a max of 100, but nothing here sets progress; being non-cancelable,
        // it blocks input until cancelProgressDialog runs.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
    }

    //cancel progressDialog
    private void cancelProgressDialog(){
        // Guards against dismissing before any progress dialog has been created.
        if (mProgressDialog!=null)
            mProgressDialog.dismiss();
    }


    /**
     * SimpleAdapter subclass that draws each room row by hand, including its picture.
     */
    public class SpecialAdapter extends SimpleAdapter {
        private int[] colors = new int[] { 0x00000000 ,0xd0FF0000  };
        Map<Integer,Boolean> map = new HashMap<Integer,Boolean>();
        LayoutInflater mInflater;
        /**
         * Same list instance as mList, so getCount follows every change to the activity's rows.
         */
        private List<? extends Map<String, ?>> mList1;
        public SpecialAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource,
                              String[] from, int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            this.mList1=data;
        }

        @Override
        public int getCount() {
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; callers look rows up in mList
            // by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position,final View convertView,ViewGroup parent) {
            // Inflates a fresh view on every call and ignores convertView, so each redraw of a row
            // also starts a new image download.
            View v = mInflater.inflate(R.layout.main_booking_roomlist_list, null);

            TextView tv_rname = ((TextView) v.findViewById(R.id.main_booking_roomlist_list_textView1));
            // The values are read with toString, so every row needs rname, rweek, rtime and
            // dfilename, which notifySuccess always puts.
            final String rnameStr = mList1.get(position).get("rname").toString();
            tv_rname.setText(rnameStr);

            TextView tv_rweek = ((TextView) v.findViewById(R.id.main_booking_roomlist_list_textView3));
            final String rweekStr = mList1.get(position).get("rweek").toString();
            tv_rweek.setText(rweekStr);

            TextView tv_rtime = ((TextView) v.findViewById(R.id.main_booking_roomlist_list_textView4));
            final String rtimeStr = mList1.get(position).get("rtime").toString();
            tv_rtime.setText(rtimeStr);

            String value=mList1.get(position).get("dfilename").toString();
            ImageView imv=(ImageView)v.findViewById(R.id.room_image);
            // The tag carries the picture URL for the task, e.g. comid "5" and dfilename "a.jpg "
            // give location_str + "/web/doctype6/5/a.jpg".
            imv.setTag(MyfareStartup.location_str+"/web/doctype6/"+comid+"/"+value.trim());
            new DownloadImageTask().execute(imv);

            return v;
        }
    }

    /**
     * Fetches the URL stored in an ImageView's tag off the UI thread and sets the decoded bitmap
     * on that view afterwards.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
        ImageView imv = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imv = imageViews[0];
            // The tag is read on the background thread; it was set in getView before execute.
            return download_Image((String)imv.getTag());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On a failed download the result is null; any exception while setting it is ignored.
            try {
                imv.setImageBitmap(result);
            } catch (Exception e) {}
        }

        /**
         * Downloads the picture twice: once to read its size, once to decode it at a reduced size;
         * returns null on any IOException.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 定義Bitmap解碼的配置
                // Bitmap.Config.ARGB_8888每畫素大小4 bytes
                // Bitmap.Config.RGB_565每畫素大小2 bytes
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // With bounds-only decoding, decodeStream returns no bitmap and only fills
                // outWidth and outHeight.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // 以資料流的方式解析圖片檔案
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.decodeStream(bis, null, options);
                int SCALE = 1;
                // Picks a power of two that brings the longest side near 200 px: longest 800 gives
                // log(0.25)/log(0.5) = 2, so 4; longest 300 gives 0.585, rounded to 1, so 2;
                // longest 250 gives 0.32, rounded to 0, so 1.
                if (options.outHeight > 200 || options.outWidth > 200) {
                    final int longestSide = Math.max(options.outHeight, options.outWidth);
                    final double SCALE_IMAGE_SIZE  = 200.0;
                    SCALE = (int) Math.pow(2, (int) Math.round(Math.log(SCALE_IMAGE_SIZE / longestSide) / Math.log(0.5)));
                }
                // 以BitmapFactory.Options的設定從資料流中解析圖片
                aURL = new URL(url);
                // A new connection is opened because the first stream was already consumed by the
                // bounds pass.
                conn = aURL.openConnection();
                conn.connect();
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // The decoder keeps one pixel per SCALE on each side, so an 800x600 picture with
                // SCALE 4 comes out as 200x150.
                options.inSampleSize = SCALE;
                InputStream is2 = conn.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);
                bm = BitmapFactory.decodeStream(bis2, null, options);
                bis.close();
                is.close();
                bis2.close();
                is2.close();
            } catch (IOException e) {
                // Logged under the "Hub" tag; bm stays null and the row's image view gets null.
                Log.e("Hub", "Error getting the image from server : "+ e.getMessage());
            }
            return bm;
        }
    }

}
