/*
 * Confirms a facility booking. onCreate reads the slot details from the Intent extras, shows them,
 * starts a background download of the facility image and wires two booking buttons. The exclusive
 * button books the whole slot only when the remaining count equals capacity and the exclusive
 * price fits the points balance. The single button lets the user pick 1 to 20 people and checks
 * both the count and the total cost first. Both send a GET request through Callhttpback; the
 * shared callback reads the reply's func field, shows a toast and closes the activity, while
 * rparam2 decides which buttons are visible.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONObject;

public class Myfare_booking_reservesure extends Activity  {
	private ListView mListView;
	private ProgressDialog mProgressDialog;
	private SpecialAdapter mSimpleAdapter;
	/**
	 * Rows that SpecialAdapter.getView looks up by position; the list is cleared at the start of
	 * each successful reply.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> item;
	private Callhttpback mVolleyService;
    /**
     * Slot values kept as strings. surplus_num, rcapacity, rexclusivevalue, rvalue and ivalue are
     * parsed with Integer.valueOf in the click handlers, so a null or non-numeric value throws
     * NumberFormatException there.
     */
    public String iintid,rid,comid,timeid,day,rexclusivevalue,ivalue,rvalue,hid,room,dfilename,bdate,rname,surplus_num,rcapacity;
    public String user_type;
    public String month,year;
	public String rstate,rparam2;
	ImageView im;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.main_booking_reservesure);
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		Intent intent = getIntent();
		// Each extra is cast to String, so an extra stored under another type throws
		// ClassCastException.
		iintid = (String) intent.getExtras().get("pvsection_iintid");
	    rid = (String) intent.getExtras().get("pvsection_rid");
		comid = (String) intent.getExtras().get("pvsection_comid");
		String time = (String) intent.getExtras().get("pvsection_rtime");
		surplus_num = (String) intent.getExtras().get("pvsection_surplus_num");
		timeid = (String) intent.getExtras().get("pvsection_timeid");
		rname = (String) intent.getExtras().get("pvsection_rname");
		String week = (String) intent.getExtras().get("pvsection_rweek");
		String remarks = (String) intent.getExtras().get("pvsection_remarks");
		rexclusivevalue = (String) intent.getExtras().get("pvsection_rexclusivevalue");
		rvalue = (String) intent.getExtras().get("pvsection_rvalue");
		hid = (String) intent.getExtras().get("pvsection_hid");
		ivalue = (String) intent.getExtras().get("pvsection_ivalue");
		dfilename = (String) intent.getExtras().get("pvsection_dfilename");		
		bdate = (String) intent.getExtras().get("pvsection_bdate");
		rcapacity = (String) intent.getExtras().get("pvsection_rcapacity");
		rparam2 = (String) intent.getExtras().get("pvsection_rparam2");	
		user_type = (String) intent.getExtras().get("user_type");
	
		TextView label;
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView);
		label.setText(hid);
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView2);
		label.setText(ivalue);
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView3);
		label.setText(rname);
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView5);
		label.setText(week);
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView6);
		label.setText(time);
		label = (TextView) findViewById(R.id.main_booking_reservesure_textView8);
		label.setText(remarks);	
		
		im = (ImageView) findViewById(R.id.reservesure_image);			
		// The image URL is stored as the view's tag so DownloadImageTask can read it from the
		// view. comid and dfilename must be non-null for the trim calls.
		im.setTag(MyfareStartup.location_str+"/web/doctype6/"+comid.trim()+"/"+dfilename.trim());	
		new DownloadImageTask()
		.execute(im);
		
		final Button exclusive_button = (Button) findViewById(R.id.exclusive_button);
		final Button single_button = (Button) findViewById(R.id.single_button);				
		exclusive_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				int surplus,capacity,price,points;
				surplus = Integer.valueOf(surplus_num);
				capacity = Integer.valueOf(rcapacity);

				price = Integer.valueOf(rexclusivevalue);
				points = Integer.valueOf(ivalue);
		    	
				// Price is checked first, then whether the slot is untouched. For example, with
				// capacity 10, surplus 10, exclusive price 50 and points 80, a request is sent
				// with exclusive=1 and point=50; with surplus 9, the "not available" toast is
				// shown instead.
				if(price > points) {
					Toast.makeText(getBaseContext(), "點數不足，請洽管理員!", Toast.LENGTH_LONG).show();			    			
    			} 
		    	else if(surplus == capacity) {	 		
    				// The exclusive request carries the exclusive price as point and sends no num
    				// parameter.
    				getData(MyfareStartup.location_str
    								+ "/mobile_and/A_reservesure.php?iintid=" + iintid.trim()
    								+ "&rid=" + rid.trim()
    								+ "&bdate=" + bdate.trim()
    								+ "&timeid="+ timeid.trim()
    								+ "&point="+ rexclusivevalue.trim()
    								+ "&comid="+comid.trim()
    								+ "&exclusive="+ 1
    								+ "&user_type="+ user_type.trim());
    					
    			} else {
    				Toast.makeText(getBaseContext(), "此時段目前無法包場預約，請重新預約!", Toast.LENGTH_LONG).show();			    			
    			}
			}
		
		});
		
		single_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fixed choices from 1 to 20; the picked index selects the string that becomes
				// both the count checked below and the num parameter.
				final CharSequence[] items = {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
				AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_booking_reservesure.this);
				builder.setTitle("請選擇預約人數");
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {


						String chosen  = items[which].toString();
						int surplus,places,price,points;
						surplus = Integer.valueOf(surplus_num);
						places = Integer.valueOf(chosen);
						price = Integer.valueOf(rvalue);
						points = Integer.valueOf(ivalue);

						// The count is checked against the remaining places before the cost. For
						// example, with surplus 3, rvalue 10 and points 25: picking 2 costs 20 and
						// books; picking 3 costs 30, which exceeds 25 and shows the points toast;
						// picking 4 exceeds the surplus.
						if(places > surplus) {
							Toast.makeText(getBaseContext(), "公設預約失敗，超過剩餘數量，請重新預約!", Toast.LENGTH_LONG).show();
						}
						else if(price * places  > points){

							Toast.makeText(getBaseContext(), "點數不足，請洽管理員!", Toast.LENGTH_LONG).show();
						}else{
							// Sends the per-person price rvalue as point, together with
							// exclusive=0 and the chosen num.
							getData(MyfareStartup.location_str
									+ "/mobile_and/A_reservesure.php?iintid=" + iintid.trim()
									+ "&rid=" + rid.trim()
									+ "&bdate=" + bdate.trim()
									+ "&timeid="+ timeid.trim()
									+ "&point="+ rvalue.trim()
									+ "&comid="+comid.trim()
									+ "&exclusive="+ 0
									+ "&num="+ chosen.trim()
									+ "&user_type="+ user_type.trim());
						}


					}

				});

				builder.show();
			}

		});
	    // "1" shows only the single button and "2" only the exclusive one; null or empty shows
	    // both. Any other value leaves the visibility set in the layout. The null test comes
	    // before equals so that a null value cannot throw.
	    if("1".equals(rparam2)){
			exclusive_button.setVisibility(View.GONE);
			single_button.setVisibility(View.VISIBLE);
		}else if("2".equals(rparam2)){
			exclusive_button.setVisibility(View.VISIBLE);
			single_button.setVisibility(View.GONE);
		}else if(rparam2 == null || rparam2.equals("")){
			exclusive_button.setVisibility(View.VISIBLE);
    		single_button.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Shows the progress dialog before the request; both callback paths dismiss it.
	 */
	public void getData(String url) {
		progressDialog(this);
			mVolleyService.getDataVolley("GETCALL", url);
	}
	public void ShowDialog(String str_title,String str_message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_title);
			builder.setMessage(str_message);
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private Htmlcallback mResultCallback = null;

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					cancelProgressDialog();
					mList.clear();

					// The reply must be JSON with a func key. "1" gives the success toast and any
					// other value the failure toast, and both paths close the activity. A parse
					// error or a missing key goes to the catch, which dismisses the dialog but
					// keeps the activity open with no message.
					JSONObject jsonObj = new JSONObject(response);
					String func = jsonObj.getString("func");
					if (func.equals("1")) {
						Toast.makeText(getBaseContext(), "公設預約成功 ，請記得於預約時間使用公設!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getBaseContext(), "無法預約，請洽管理中心!", Toast.LENGTH_LONG).show();
					}
					finish();

				} catch (Exception e) {
					cancelProgressDialog();
					e.printStackTrace();
				}
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				// On a network error the activity stays open so the user can try again.
				cancelProgressDialog();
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
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	/**
	 * Downloads the bitmap on a background thread and sets it on the UI thread in onPostExecute. A
	 * null result, for example after an IOException, is passed to setImageBitmap as it is.
	 */
	public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			this.imageView = imageViews[0];
			return download_Image((String)imageView.getTag());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				imageView.setImageBitmap(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Decodes in two passes over two connections. The first pass reads only the bounds and
		 * consumes its stream, so a second connection is opened to decode the pixels with the
		 * computed inSampleSize.
		 */
		private Bitmap download_Image(String url) {
			Bitmap bm = null;
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				
				// Only decode image size 
				final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inPreferredConfig = Bitmap.Config.RGB_565;
			    options.inJustDecodeBounds = true;
			    options.inPurgeable=true;
			    options.inInputShareable=true;
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				BitmapFactory.decodeStream(bis, null, options);
				// options.outHeight is image height
				// options.outWidth is image width
				int scale = 1;
				// calculate scale
				if (options.outHeight > 200 || options.outWidth > 200) {
					// The longer side is scaled toward 200 by a power of two. For 800 by 600:
					// ratio 0.25, exponent log(0.25)/log(0.5) = 2, scale 4, giving 200 by 150. For
					// 250: ratio 0.8, exponent rounds 0.32 to 0, scale 1.
					double size = (double) Math.max(options.outHeight,
							options.outWidth);
					// 縮放比例
					double ratio = 200 / size;
					// 計算次方
					double exponent = Math.round(Math.log(ratio) / Math.log(0.5));
					// 計算出縮放比例
					scale = (int) Math.pow(2, exponent);
				}
				
				// Decode bitmap using scale parameter and Purgeable parameter
				conn = aURL.openConnection();
				conn.connect();
				// Clearing inJustDecodeBounds makes this second decode return a real bitmap
				// instead of only sizes.
				options.inJustDecodeBounds = false;
				options.inPurgeable=true;
			    options.inInputShareable=true;
				// scale parameter
				options.inSampleSize = scale;
				InputStream is1 = conn.getInputStream();
			    BufferedInputStream bis1 = new BufferedInputStream(is1);
			    bm = BitmapFactory.decodeStream(bis1, null, options);
			    bis.close();
				is.close();
				bis1.close();
				is1.close();
			} catch (IOException e) {
				// On an IOException the error is logged and bm stays null, which onPostExecute
				// then sets on the view.
				Log.e("Hub", "Error getting the image from server : "
						+ e.getMessage());
			}
			return bm;
		}
	}
	public class SpecialAdapter extends SimpleAdapter {
		/**
		 * colors[0] is used for rows whose stat is "1", and colors[1] for every other row.
		 */
		private int[] colors = new int[] { 0xFF, 0xD0FF0000 };

		public SpecialAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The row is read from the outer mList rather than from the adapter's own data, so the
			// adapter must be built on mList, and every row needs a stat key or equals throws.
			HashMap<String, String> item = mList.get(position);
			String stat = item.get("stat");
			if (stat.equals("1")) {
				view.setBackgroundColor(colors[0]);
			} else {
				view.setBackgroundColor(colors[1]);
			}
			return view;
		}
	}
	
}
