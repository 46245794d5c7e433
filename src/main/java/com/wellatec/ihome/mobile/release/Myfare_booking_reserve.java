/*
 * Shows one bookable room's name, week, time, remarks and picture, then loads the room's dates
 * from the server into a list where only dates with stat "1" can be opened. onCreate reads the
 * room fields from the launching Intent, fills the text views, starts the picture download and
 * sets up the list. It then calls getData, which shows a blocking progress dialog and issues a GET
 * through Callhttpback. The callback built in initVolleyCallback refills mList from the JSON
 * reply, refreshes SpecialAdapter and dismisses the dialog. mList is the state shared by the
 * callback, the adapter's row colouring and the click handler.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_booking_reserve extends Activity {

	ImageView reserveImage ;
	private ProgressDialog mProgressDialog;
    private Callhttpback mVolleyService;  
    private Htmlcallback mResultCallback = null;
    /**
     * Rows for the date list, keyed year, month, day, week, now_time, rparam2 and stat;
     * notifySuccess clears and refills it, and SpecialAdapter reads stat from it by position.
     */
    private ArrayList<HashMap<String, String>> mList =  new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item;
    private SpecialAdapter  mSimpleAdapter;
    private ListView mListView;
    /**
     * Hold the values of the most recently tapped date row, copied from the row just before they
     * are sent on to the section screen.
     */
    public String stat,bdate,year,month,day,week;
    public String iintid,rid,comid,rname,rweek,dfilename,remarks,rcapacity,rvalue,rexclusivevalue,rstate,rparam2,room;

	public String  user_type,uname,upass; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_booking_reserve);

        // Must run before Callhttpback is constructed, because mResultCallback is passed by value
        // on the next line and would otherwise be null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

		
        Intent myIntent = getIntent();
		// Each extra is cast straight to String; rid, comid and dfilename are trimmed further
		// down, so any of them missing would throw a NullPointerException in onCreate.
		iintid = (String) myIntent.getExtras().get("pvroom_iintid");
		rid = (String) myIntent.getExtras().get("pvroom_rid");
		comid = (String) myIntent.getExtras().get("pvroom_comid");
		rname = (String) myIntent.getExtras().get("pvroom_rname");
		rweek = (String) myIntent.getExtras().get("pvroom_rweek");
		dfilename = (String) myIntent.getExtras().get("pvroom_dfilename");
		
		String rtime = (String) myIntent.getExtras().get("pvroom_rtime");
		remarks = (String) myIntent.getExtras().get("pvroom_remarks");
		rcapacity = (String) myIntent.getExtras().get("pvroom_rcapacity");
		rvalue = (String) myIntent.getExtras().get("pvroom_rvalue");
		rexclusivevalue = (String) myIntent.getExtras().get("pvroom_rexclusivevalue");
		rstate = (String) myIntent.getExtras().get("pvroom_rstate");
		
        user_type = (String) myIntent.getExtras().get("user_type");
        uname = (String) myIntent.getExtras().get("pvroom_uname");
		
		TextView mTextView = (TextView) findViewById(R.id.main_booking_reserve_textView1);
		mTextView.setText(rname);	

		mTextView = (TextView) findViewById(R.id.main_booking_reserve_textView3);
		mTextView.setText(rweek);			

		mTextView = (TextView) findViewById(R.id.main_booking_reserve_textView4);
		mTextView.setText(rtime);		

		mTextView = (TextView) findViewById(R.id.main_booking_reserve_textView6);
		mTextView.setText(remarks);	

		reserveImage = (ImageView) findViewById(R.id.reserve_image);
		// The picture URL travels as the view's tag, which DownloadImageTask reads on its
		// background thread.
		reserveImage.setTag(MyfareStartup.location_str+"/web/doctype6/"+comid.trim()+"/"+dfilename.trim());
		new DownloadImageTask().execute(reserveImage);
		
	
        mListView = (ListView) findViewById(R.id.main_booking_reserve_listview1);
 
		// The header takes list position 0, so the click handler uses getItemAtPosition, which
		// skips the header; position 1 maps to mList.get(0).
		mListView.addHeaderView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_booking_reserve_datelist_title, null));
 
        String[] from = {"year","month","day","week"};
        int[] to = {R.id.main_booking_reserve_datelist_textView1,R.id.main_booking_reserve_datelist_textView2, R.id.main_booking_reserve_datelist_textView3,R.id.main_booking_reserve_datelist_textView4};
                
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_booking_reserve_datelist,
                from, to );


       mListView.setItemsCanFocus(true);
        
        mListView.setAdapter(mSimpleAdapter); 
        mListView.setTextFilterEnabled(true);   


		// The rid is trimmed before being appended as the query value.
		getData(MyfareStartup.location_str+"/mobile_and/A_reserve_date.php?rid="+rid.trim());
		
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

        	 public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
        		 try {
		        	 
	        		   HashMap<String,String> row =(HashMap<String, String>) parent.getItemAtPosition(position);
					   bdate = row.get("now_time");
					   year = row.get("year");
					   month = row.get("month");
					   day = row.get("day");
					   week = row.get("week");			        
					   stat = row.get("stat");
					   rparam2 = row.get("rparam2");
			           
					   // Only stat "1" opens the section screen; rows with any other stat ignore
					   // the tap, and a row without stat throws, which the catch below prints.
					   if (stat.equals("1"))   {
					    	 Intent intent = new Intent ();
					    	 intent.setClass(Myfare_booking_reserve.this, Myfare_booking_section.class);
					         intent.putExtra("pvsection_rname",rname);
					         intent.putExtra("pvsection_iintid", iintid);
					         intent.putExtra("pvsection_comid", comid);
					         intent.putExtra("pvsection_rid", rid);
					         intent.putExtra("pvsection_bdate", bdate);
					         intent.putExtra("pvsection_year", year);
					         intent.putExtra("pvsection_month", month);
					         intent.putExtra("pvsection_day", day);
					         intent.putExtra("pvsection_week", week);
					         intent.putExtra("pvsection_rcapacity", rcapacity);
					         intent.putExtra("pvsection_rvalue", rvalue);
					         intent.putExtra("pvsection_rexclusivevalue", rexclusivevalue);
					         intent.putExtra("pvsection_rstate", rstate);
					         intent.putExtra("pvsection_dfilename", dfilename);
					         intent.putExtra("pvsection_rweek", rweek);
					         intent.putExtra("pvsection_remarks", remarks);
		                     intent.putExtra("pvsection_rparam2", rparam2);					         
					         intent.putExtra("user_type", user_type);
					         intent.putExtra("pvsection_uname", uname);
				
					         startActivityForResult(intent, 0);
					    	 // Finishing right after starting the section screen removes this list
					    	 // from the back stack, so Back from that screen does not return here.
					    	 Myfare_booking_reserve.this.finish();		  
					    }   
					   
        		}  catch (Exception e) { 
					e.printStackTrace();
 
				}
				
        	 }; 
        });         		
	}

    /**
     * The progress dialog appears before the request and is dismissed by whichever callback runs,
     * notifySuccess or notifyError.
     */
    public void getData(String URL) {
    	progressDialog(Myfare_booking_reserve.this);
        mVolleyService.getDataVolley("GETCALL", URL);
    }  	

	public void ShowDialog(String Title,String message) { 
	      try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_booking_reserve.this);
	        builder.setTitle(Title);
	        builder.setMessage(message);
	        // The listener is empty; the button only closes the dialog.
	        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) 
		        {

		        }
	        });
	        builder.show();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}  	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		super.onActivityResult(requestCode, resultCode, resultIntent);

	}
	
    private void initVolleyCallback(){

        mResultCallback = new Htmlcallback() {
   
            @Override
            public void notifySuccess(String TAG,String response) {
                try {
                	
                	// Clearing first means each reply replaces the rows instead of appending to
                	// them.
                	mList.clear();
	
					JSONObject myJson = new JSONObject(response);
					String tfunc = myJson.getString("func");
					
					if(tfunc.equals("reserve"))
					{ 
						// "data" is read as a string and parsed again as an array. Each element
						// needs all seven keys; a missing one throws a JSONException into the
						// catch, leaving the rows added so far in mList.
						JSONArray mArray = new JSONArray(myJson.getString("data"));      
					    for (int l=0; l< mArray.length(); l++) {
					       	  JSONObject jsonObject = mArray.getJSONObject(l);
					       	  item = new HashMap<String,String>();
					       	  item.put("year",jsonObject.getString("year"));
					       	  item.put("month",jsonObject.getString("month"));
					       	  item.put("day",jsonObject.getString("day"));
					       	  item.put("week",jsonObject.getString("week"));
					       	  item.put("now_time", jsonObject.getString("now_time"));
					       	  item.put("rparam2", jsonObject.getString("rparam2"));
					       	  item.put("stat", jsonObject.getString("stat"));
					      	  mList.add(item); 
					    } 
					    // Must run so the ListView redraws from the refilled mList.
					    mSimpleAdapter.notifyDataSetChanged(); 
					 	  
					}
					
                    cancelProgressDialog();
                	
                	
                } catch (Exception e) { 
                	e.printStackTrace();
                	cancelProgressDialog();
                }                
            }

            @Override
            public void notifyError(String TAG,VolleyError error) {
                
            	cancelProgressDialog();
            	// Any network failure dismisses the progress dialog and shows a fixed "cannot
            	// connect, try later" notice.
            	ShowDialog("系統提示","無法連線，請稍後在試。");
            	
            }
        };
    }
    
	/**
	 * Each call builds a new dialog and overwrites mProgressDialog; it cannot be cancelled by the
	 * user, and its 0–100 bar is never advanced.
	 */
	private void progressDialog(Context mContext) 
	{
       mProgressDialog = new ProgressDialog(mContext);
       mProgressDialog.setMessage("處理中");
       mProgressDialog.setIndeterminate(false);
       mProgressDialog.setMax(100);
       mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       mProgressDialog.setCancelable(false);
       mProgressDialog.show();            		
    }	     
    
	private void cancelProgressDialog() 
	{
			    // Guards against a callback arriving when no dialog was ever created.
			    if (mProgressDialog != null) 
			    {
			        mProgressDialog.dismiss();
			    }
	}  	
	
	
	 public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {
	        ImageView imageView = null;

	        @Override
	        protected Bitmap doInBackground(ImageView... imageViews) {
	            // The view is kept in a field so onPostExecute, which runs on the UI thread, can
	            // set the bitmap on it.
	            this.imageView = imageViews[0];
	            return download_Image((String)imageView.getTag());
	        }

	        @Override
	        protected void onPostExecute(Bitmap result) {
	        	try
	        	{
	        		// result is null when download_Image failed, which leaves the view with no
	        		// image.
	        		imageView.setImageBitmap(result);	
	        	}  catch (Exception e) {
                
	            }
	        }
	        
	        /**
	         * Decodes in two passes over two connections: the first reads only the picture's size
	         * to pick a power-of-two sample size, and the second decodes the scaled bitmap.
	         * Returns null on an IOException.
	         */
	        private Bitmap download_Image(String paramImageURL ) {
	    		Bitmap bitmap = null;
	    		InputStream in = null;
	         	
	        	BufferedInputStream bufferStream = null;
	        	
				try {
					
		        	URL url = new URL(paramImageURL); 
		        	URLConnection urlConn = url.openConnection();
		        	urlConn.connect(); 
		        	
	    	        BitmapFactory.Options options = new BitmapFactory.Options();
	    	        options.inPreferredConfig = Bitmap.Config.RGB_565;  //-- 圖片顯示品質 --           
					
		    	    //-- 取得網頁上圖片的大小 --   
		    	    options.inJustDecodeBounds = true;     
		    	         
		    	    //-- 設置圖片資料可回收 --
		    	    options.inPurgeable = true;  
		    	    options.inInputShareable = true;
		    	           
		    	    in = urlConn.getInputStream();
		    	    bufferStream = new BufferedInputStream(in);
		    	    
		    	    //-- 解析出圖片的大小 --只得到圖像的大小 
		    	    BitmapFactory.decodeStream(bufferStream, null, options);
		    	    
		    	    int scale = 1;
		    	    
		    	    // Pictures up to 200 pixels on both sides keep scale 1. For 800x600:
		    	    // log(200/800)/log(0.5) = 2, so scale = 2^2 = 4; for 300x250:
		    	    // log(200/300)/log(0.5) ≈ 0.58, which rounds to 1, giving scale 2.
		    	    if (options.outHeight > 200 || options.outWidth > 200) {
		    	          //選擇縮放比例
		    	          double dlog = Math.log((double)200 / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5);
		    	          scale=(int)Math.pow(2, (int) Math.round(dlog));
		    	          
		    	    }		
		    	    
					// 重新開始
		       		bufferStream.close();
		    		// The bounds pass has already consumed the stream, so it is closed and a fresh
		    		// connection is opened for the real decode.
		    		bufferStream = null;
		    		in.close();
	    	    	in = null;	    			
		    	               
		        	urlConn = url.openConnection();
		        	urlConn.connect(); 
		        	
		        	BitmapFactory.Options o2 = new BitmapFactory.Options();
		        	o2.inPreferredConfig = Bitmap.Config.RGB_565;
		    		
	            	o2.inPurgeable = true;    			        	
		        	o2.inInputShareable = true; //分享
	    			// inSampleSize makes the decoder keep every scale-th pixel in each direction,
	    			// so scale 4 gives a bitmap one sixteenth of the full size.
	    			o2.inSampleSize = scale;    			

	    			in = urlConn.getInputStream();
		    	    bufferStream = new BufferedInputStream(in);			
			   		bitmap = BitmapFactory.decodeStream(bufferStream, null, o2);
			   		
			   		bufferStream.close();	
					in.close();
					
				} catch (IOException e) {
					// Streams opened before the failure stay open on this path, and the method
					// returns the still-null bitmap.
					Log.e("Hub", "Error getting the image from server : " + e.getMessage());
				}      			
	    		 
				return bitmap;
	        } 			
			
	    }	
	 
	 /**
	  * Colours each date row by its stat so that bookable dates look different from the rest.
	  */
	 public class SpecialAdapter extends SimpleAdapter {  
	      
	    /**
	     * ARGB values: the first has alpha 00 and is fully transparent, and the second is a mostly
	     * opaque red (alpha d0).
	     */
	    private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };  
	  
	    public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {  
	      super(context, items, resource, from, to);  
	    }  
	  
	    @Override  
	    public View getView(int position, View convertView, ViewGroup parent) {  
	      View view = super.getView(position, convertView, parent);  

	         // Here position is the adapter's own index with the header excluded, so it lines up
	         // with mList directly.
	         String stat = mList.get(  position ).get("stat");

	        
	      // Same test as the click handler: stat "1" rows stay transparent and every other row is
	      // tinted red.
	      if(stat.equals("1") )
	      {
	          view.setBackgroundColor(colors[0]);
	      }
	      else
	      {  
	          view.setBackgroundColor(colors[1]);
	      } 
	  	
	      return view;  
	    }  
	}	     
	 
}
