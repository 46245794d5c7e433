/*
 * Shows the entries of one day plan and lets the user add pictures, delete entries or run a plan
 * check. On each resume it reads the saved login and company id and takes the plan id and text
 * from the launching intent. It then asks the server for the plan's detail list through one
 * request helper, whose single callback branches on the tag given with each request. A "dayplan"
 * reply fills mList, which SpecialAdapter draws as rows with up to five thumbnails fetched by
 * DownloadImageTask. A delete tagged "dc1" reloads the list on success, and a check tagged "dc2"
 * closes the screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Myfare_dayplan_resident_list_detail extends Activity{
	private Button main_dayplan_detial_bt1,main_dayplan_detial_bt2;
	private ListView mListView;
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private SpecialAdapter mSimpleAdapter;
	private ProgressDialog mProgressDialog = null;
	public int yy, mm, dd, yy1, mm1, dd1,threadid;
	public String uname,upass,aname,comid,iintid,sthreadid,dp_id;
	private HashMap<String, String> item;
	private Htmlcallback mResultCallback = null;
	private Callhttpback mVolleyService;
	public Context cont;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfare_dayplan_resident_list_detail);
		// Must run before the helper is built, because mResultCallback is passed to it and is
		// still null until this method assigns it.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback,Myfare_dayplan_resident_list_detail.this);
		cont = Myfare_dayplan_resident_list_detail.this;
		threadid=0;
		main_dayplan_detial_bt1 = (Button) findViewById(R.id.main_dayplan_detial_bt1);
		main_dayplan_detial_bt2 = (Button) findViewById(R.id.main_dayplan_detial_bt2);
	    
		// The title comes from the intent's "title" extra; with no extras the exception is caught
		// and the default title stays.
		try{
	       	 Bundle bundle = this.getIntent().getExtras();
			 setTitle(bundle.getString("title"));
	         }catch(Exception e){e.printStackTrace();}
		
		main_dayplan_detial_bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dp_id and comid are set by doInit, which runs in onResume before any click can
				// reach this listener.
				String strurl = MyfareStartup.location_str + "/mobile_and/chk_mission_plan.php?dp_id="
						+ (dp_id.trim()) + "&comid=" + comid.trim();
				// The "dc2" tag makes a successful reply close this screen.
				mVolleyService.getDataVolley("dc2",strurl);
			}
		});
		
		main_dayplan_detial_bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Myfare_dayplan_resident_list_detail.this, Myfare_dayplan_detail_pic.class);
				// An empty dpmid here, unlike the row button's entry id, asks the picture screen
				// for the whole plan rather than one entry.
				i.putExtra("dpmid", "");
				i.putExtra("dpid", dp_id.trim());
				i.putExtra("comid", comid.trim());
				i.putExtra("dtype", "1");
				// onActivityResult only calls super; the list is refreshed by the onResume that
				// follows the picture screen's return.
				startActivityForResult(i, 1);
			}
		});
	}
	
	public void getData(String strurl) {
		mVolleyService.getDataVolley("GETCALL", strurl);
	}

	//顯示對話訊息
	public void ShowDialog(String title,String message){
		try{
			AlertDialog.Builder dialog = new AlertDialog.Builder(Myfare_dayplan_resident_list_detail.this);
			dialog.setTitle(title);
			dialog.setMessage(message);
			 
			// The button's handler is empty, so pressing it only closes the dialog.
			dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					  
				}
			});
			dialog.show();
			
		}catch(Exception e){e.printStackTrace();}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
		// Reloading on every resume keeps the rows current after the picture screen changes them.
		doInit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	
	public void doInit(){
        // Missing preference keys yield "", which is then sent as is in the request URLs.
        SharedPreferences mUserCountSetting = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = mUserCountSetting.getString("username", "");
        upass=mUserCountSetting.getString("password", "");
		comid=mUserCountSetting.getString("comid","");
		String info=getIntent().getExtras().getString("info","");
		dp_id=getIntent().getExtras().getString("dp_id","");
		TextView text_content = (TextView) findViewById(R.id.text_content);
		text_content.setText(info);
		mListView = (ListView) findViewById(R.id.main_dayplan_detail_listview1);
		// A new adapter is built on each call but always wraps the same mList, so the callback's
		// clear and add calls reach whichever adapter is current.
		mSimpleAdapter = new SpecialAdapter(this,mList,R.layout.main_dayplan_resident_list_detail_item,
				                                   new String[] { "mdate","info" }, 
				                                   new int[] { R.id.main_dayplan_list_detail_textView1,
				                                               R.id.main_dayplan_list_detail_textView2 }
		                                          );
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		
		// Sent as "GETCALL", so the reply is handled by the callback's default branch.
		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_mission_plan_detail.php?comid=" + comid + "&dp_id=" + dp_id);
	}
	
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType,String response) {
				try{
					// Every reply arrives here, and the tag chosen at request time picks the
					// action; any parse error is printed and ignored.
					switch(requestType){
					case "dc1":
						//刷新頁面
						doInit();
						break;
					case "dc2":
						Myfare_dayplan_resident_list_detail.this.finish();
						break;
					default:	
						// The list is emptied and redrawn before parsing, so a reply that fails to
						// parse leaves an empty list rather than stale rows.
						mList.clear();
						mSimpleAdapter.notifyDataSetChanged();
						JSONObject json = new JSONObject(response);
						String func = json.getString("func");

						// An "iintid" reply stores the company and chains another "GETCALL", whose
						// reply comes back through this same branch.
						if (func.equals("iintid")) {
							comid = json.getString("comid");
							aname = json.getString("aname");
							String strurl = MyfareStartup.location_str + "/mobile_and/get_day_plan.php?comid=" + comid.trim();
							mVolleyService.getDataVolley("GETCALL", strurl);

						} else if (func.equals("dayplan")) {
							// "data" holds the array as a string, so it is parsed a second time.
							JSONArray jsonData = new JSONArray(json.getString("data"));
							for (int i = 0; i < jsonData.length(); i++) {
								JSONObject o = jsonData.getJSONObject(i);
								item = new HashMap<String, String>();
								item.put("dpmid", o.getString("dpmid"));
								item.put("mdate", o.getString("mdate"));
								item.put("info", o.getString("info"));
								item.put("pic1", o.getString("pic1"));
								item.put("pic2", o.getString("pic2"));
								item.put("pic3", o.getString("pic3"));
								item.put("pic4", o.getString("pic4"));
								item.put("pic5", o.getString("pic5"));
								mList.add(item);
							}
							mSimpleAdapter.notifyDataSetChanged();
						}
						break;
						}
				}catch(Exception e){e.printStackTrace();}
          }
			@Override
			public void notifyError(String requestType, VolleyError error) {
				// The same message is shown for every failed request, whatever its tag.
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}
	
	/**
	 * Holds one row's dpmid so that the picture screen opens for that entry.
	 */
	class ItemButton_Click_Pic implements View.OnClickListener{
		private String id;
		ItemButton_Click_Pic(String id){this.id=id;}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(Myfare_dayplan_resident_list_detail.this, Myfare_dayplan_detail_pic.class);
			i.putExtra("dpmid", id.trim());
			i.putExtra("dpid", dp_id.trim());
			i.putExtra("comid", comid.trim());
			i.putExtra("dtype", "1");
			startActivityForResult(i, 1);
		}
	}
	
    class ItemButton_Click_Del implements View.OnClickListener{
    	private String id;
    	ItemButton_Click_Del(String id){this.id=id;}

		@Override
		public void onClick(View v) {
			String strurl = MyfareStartup.location_str + "/mobile_and/del_mission_plan_Detail.php?dpm_id="
					        + id.trim() + "&comid=" + comid.trim();
			// Tagged "dc1" so that a successful delete triggers a reload.
			mVolleyService.getDataVolley("dc1",strurl);
		}
    	
    }

	/**
	 * The target ImageView carries its picture URL in its tag; the image is fetched and decoded in
	 * the background, and onPostExecute sets it on the UI thread, where a null result clears the
	 * view.
	 */
	public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			this.imageView = imageViews[0];
			return download_Image((String) imageView.getTag());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				imageView.setImageBitmap(result);
			}catch(Exception e){}
		}

		/**
		 * Opens two connections: the first decode reads only the image size, and the second
		 * decodes with a power-of-two sample size. With 1600x1200, scale = 400/1600 = 0.25,
		 * log(0.25)/log(0.5) = 2 and the sample size is 4, giving about 400x300. With a largest
		 * side of 600, 0.585 rounds to 1 and gives 2. Images of 400 or less keep 1.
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
				// With this flag decodeStream returns no bitmap and only fills outWidth and
				// outHeight.
				o.inJustDecodeBounds = true;
				o.inPurgeable = true;
				o.inInputShareable = true;
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				BitmapFactory.decodeStream(bis, null, o);

				int scaleTobeUsedfromPowerof2 = 1;
				if (o.outHeight > 400 || o.outWidth > 400) {
					double scale = 400.0
							/ Math.max(o.outHeight, o.outWidth);
					scaleTobeUsedfromPowerof2 = (int) Math.pow(2,
							(int) Math
									.round(Math.log(scale) / Math.log(0.5)));
				}
				// The first stream has already been read, so a new connection is opened for the
				// real decode.
				aURL = new URL(url);
				conn = aURL.openConnection();
				conn.connect();

				o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inPurgeable = true;
				o.inInputShareable = true;
				o.inSampleSize = scaleTobeUsedfromPowerof2;
				InputStream is2 = conn.getInputStream();
				BufferedInputStream bis2 = new BufferedInputStream(is2);
				bm = BitmapFactory.decodeStream(bis2, null, o);
				bis.close();
				is.close();
				bis2.close();
				is2.close();
				return bm;
			} catch (IOException e) {
				// On an IOException the method returns null.
				Log.e("Hub", "Error getting the image from server : "
						+ e.getMessage().toString());
			}
			return bm;
		}
	}
	
	/**
	 * Overrides getView with its own row layout, so the layout and mapping given to the
	 * constructor are not used for drawing.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		 LayoutInflater mInflater; 
		 private List<? extends Map<String, ?>> mList1;  
		 Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();  
		 private int[] colors = new int[] { 0x00000000, 0xd0ff0000 }; 
		 
		 public SpecialAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			 super(context, data, resource, from, to);  
			 mInflater = LayoutInflater.from(context); 
			 this.mList1 = data;
	     }
		 
		public int getCount() {
			return mList1.size(); 
		}
		
		/**
		 * The position itself serves as both the item and its id.
		 */
		public Object getItem(int position) { 
			return position;
		}
		
		public long getItemId(int position) { 
			return position; 
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {  
			// A fresh row is inflated on every call instead of reusing convertView, so each redraw
			// starts new downloads for that row's pictures.
			convertView = mInflater.inflate(R.layout.main_dayplay_resident_detail_list, null);  
			TextView infoText = (TextView) convertView.findViewById(R.id.main_dayplan_list_detail_textView1);
			infoText.setText(mList1.get(position).get("info").toString());
			TextView dateText = (TextView) convertView.findViewById(R.id.main_dayplan_list_detail_textView2);
			dateText.setText(mList1.get(position).get("mdate").toString());
			
			// A slot is loaded only when its name is non-empty and not the text "null", which is
			// what org.json's getString returns for a JSON null; otherwise the layout's own image
			// stays.
			if(!mList1.get(position).get("pic1").toString().isEmpty() && !mList1.get(position).get("pic1").toString().equals("") && !mList1.get(position).get("pic1").toString().equals("null")){
				String pstr=MyfareStartup.location_str+"/web_plan/"+mList1.get(position).get("pic1").toString().trim();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic1);
				imageView.setTag(pstr);
				new DownloadImageTask().execute(imageView);
			}
			if(!mList1.get(position).get("pic2").toString().isEmpty() && !mList1.get(position).get("pic2").toString().equals("") && !mList1.get(position).get("pic2").toString().equals("null")){
				String pstr=MyfareStartup.location_str+"/web_plan/"+mList1.get(position).get("pic2").toString();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic2);
				imageView.setTag(pstr);
				new DownloadImageTask().execute(imageView);
			}
			if(!mList1.get(position).get("pic3").toString().isEmpty() && !mList1.get(position).get("pic3").toString().equals("") && !mList1.get(position).get("pic3").toString().equals("null")){
				String pstr=MyfareStartup.location_str+"/web_plan/"+mList1.get(position).get("pic3").toString().trim().trim();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic3);
				imageView.setTag(pstr);
				new DownloadImageTask().execute(imageView);
			}
			if(!mList1.get(position).get("pic4").toString().isEmpty() && !mList1.get(position).get("pic4").toString().equals("") && !mList1.get(position).get("pic4").toString().equals("null")){
				String pstr=MyfareStartup.location_str+"/web_plan/"+mList1.get(position).get("pic4").toString();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic4);
				imageView.setTag(pstr);
				new DownloadImageTask().execute(imageView);
			}
			if(!mList1.get(position).get("pic5").toString().isEmpty() && !mList1.get(position).get("pic5").toString().equals("") && !mList1.get(position).get("pic5").toString().equals("null")){
				String pstr=MyfareStartup.location_str+"/web_plan/"+mList1.get(position).get("pic5").toString().trim();
				ImageView imageView = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic5);
				imageView.setTag(pstr);
				new DownloadImageTask().execute(imageView);
			}

			Button picButton = (Button) convertView.findViewById(R.id.main_dayplan_detail_list_btn1);
			// Both buttons carry this row's dpmid: one opens its pictures and the other deletes
			// it.
			picButton.setOnClickListener(new ItemButton_Click_Pic(mList1.get(position).get("dpmid").toString()));
		
			Button delButton = (Button) convertView.findViewById(R.id.main_dayplan_detail_list_btn2);
			delButton.setOnClickListener(new ItemButton_Click_Del(mList1.get(position).get("dpmid").toString()));
		
			return convertView; 
		}
	}
	
}
