/*
 * Shows the companies associated with the stored user and opens a per-company list screen when one
 * is tapped. onCreate reads the contractor type from the launching intent and the login fields
 * from shared preferences, binds mList to a SpecialAdapter, then calls getData to run a RemoteProc
 * off the main thread. RemoteProc fetches the URL and, back on the main thread, hands the body to
 * the dc callback. The callback parses the body into mList and refreshes the adapter, or shows an
 * error dialog. A tapped row's comid and the contractor type are forwarded as extras to
 * Myfare_repair_contractor_list.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import tool.FnToolString;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_repair_contractor_com extends Activity{
	
    private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    /**
     * Row data shared by the adapter and the callback; each map holds "comname" and "comid". The
     * adapter keeps this same list reference, so clearing and refilling it shows on screen after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

    /**
     * Reassigned for each parsed row inside the callback; it holds only the row currently being
     * built.
     */
    private HashMap<String, String> item ;
    
    public String contractor_type;
    public String uname;
	public String upass;
	public String iintid;
	public String uident;
	
	public String comid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_contractor_com);
        
        findViewById(R.id.main_comm_btn_13).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // The launching intent must carry a String extra "contractor_type"; it is not interpreted
        // here, only passed on to the next screen.
        contractor_type = (String)(this.getIntent().getExtras()).get("contractor_type");
        
        // Missing keys default to empty strings, so with no stored login the request below is sent
        // with an empty iextid.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname=settings.getString("username", "");
		upass=settings.getString("password", "");
		iintid=settings.getString("iintid", "");
		uident=settings.getString("uident", "");
        
        
        mListView = (ListView)findViewById(R.id.main_repair_contractor_com_listview1);
        
        // The from/to arrays map comname and comid to the two text views, but
        // SpecialAdapter.getView binds both fields itself.
        mSimpleAdapter = new SpecialAdapter(this,mList,R.layout.main_repair_contractor_com_list,
                new String[] {  "comname","comid" },
                new int[] { R.id.main_repair_contractor_com_list_textView1, R.id.main_repair_contractor_com_list_textView3});
        
        
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        
        
        // The trimmed username is encoded with FnToolString.encode and appended as the iextid
        // parameter. The response arrives asynchronously, so the list is still empty when onCreate
        // returns.
        getData(MyfareStartup.location_str+"/mobile_and/get_assoc_com.php?" + "iextid=" + FnToolString.encode(uname.trim()) );
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				
				// The position indexes mList directly; this is correct because this ListView has
				// no header row to offset positions.
				HashMap<String,String> map =mList.get(position);
				comid=map.get("comid");
				
				Intent sintent = new Intent();
				sintent.setClass(Myfare_repair_contractor_com.this, Myfare_repair_contractor_list.class);
				sintent.putExtra("pvcom_comid", comid);
				sintent.putExtra("pvcom_cont_type", contractor_type);
				
				
				// Request code 0; the result is not acted on, since onActivityResult only calls
				// super.
				startActivityForResult(sintent,0);
		        
				
			}
        	
        
        });
        
        
        //-- End of oncreate
    }

    
	/**
	 * Runs on the main thread from RemoteProc.onPostExecute. It expects
	 * {"func":"assoc_com","data":[{"comname":..,"comid":..}]}. Because getString on "data" returns
	 * the array's JSON text, "data" may be either a real array or a string holding one. For any
	 * other func value the list is left cleared and the adapter is not notified.
	 */
	HttpCallback dc = new HttpCallback()  {
        @Override
        public void OnSuccess(String result) throws JSONException {

        	// The list is cleared before parsing. A missing field therefore throws JSONException
        	// partway through and leaves only the rows parsed so far; RemoteProc just prints that
        	// exception.
        	mList.clear();
        	
        	JSONObject jsonObject = new JSONObject(result);            	
        	String func = jsonObject.getString("func");
        	if( func.equals("assoc_com") ) {    
        		JSONArray data = new JSONArray(jsonObject.getString("data"));
            	
            	for(int i=0;i<data.length();i++){
            		JSONObject c = data.getJSONObject(i);
            		
            		item = new HashMap<String, String>();
        	        
            		item.put( "comname", c.getString("comname") );
            		item.put( "comid", c.getString("comid") );
        	        
        	        mList.add(item);
        	        
            	}
            	
            	// This is safe to call directly because OnSuccess only runs from onPostExecute, on
            	// the UI thread.
            	mSimpleAdapter.notifyDataSetChanged();
            	
			}            	
					 
        
        }   

        @Override
        public void onFail() {
            ShowDialog("系統提示","無法連線請稍後再試!");
        }
    };
    
    
    
	
    /**
     * Loads a bitmap from the URL stored as an ImageView's tag and sets it on that same view. The
     * tag must be a String, or the cast in doInBackground fails.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap>{

        ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {

            this.imageView = imageViews[0];
            return download_Image((String)imageView.getTag());
        }

        @SuppressWarnings("unused")
		@Override
        protected void onPostExecute(Bitmap result){
        	try{
        		// Any exception while setting the bitmap is ignored. A null result, such as after
        		// a download error, clears the view's image.
        		imageView.setImageBitmap(result);
        	}catch(Exception ex){
        	}
        }

        /**
         * Reads the URL twice. The first pass decodes only the image bounds to choose a
         * power-of-two sample size. The second pass decodes the pixels at that size. On
         * IOException it logs and returns null.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                int desiredSize  = 200;

                /**
                 * First decode with inJustDecodeBounds=true to check dimensions
                 */
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();

                // Just decode image size
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills
                // outWidth and outHeight.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inInputShareable = true;
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.decodeStream(bis,null,options);

                int width = options.outWidth;
                int height = options.outHeight;

                // Find the correct scale value. It should be the power of 2.
                int scale = 1;
                // The scale is 2 raised to round(log2(size/200)). For an 800x600 image: 200/800 =
                // 0.25, log(0.25)/log(0.5) = 2, so scale 4 and a 200x150 result. For 300x300: the
                // ratio 0.667 gives 0.585, rounded to 1, so scale 2 and a 150x150 result. Images
                // at most 200 px on both sides keep scale 1.
                if( height > desiredSize || width > desiredSize ){
                    int size = Math.max(height, width);
                    scale =  (int)Math.pow(2, (int) Math.round(Math.log(desiredSize /
                            (double) size) / Math.log(0.5)));
                }


                // A second connection is opened because the first stream was already consumed by
                // the bounds pass.
                URL aURL2 = new URL(url);
                URLConnection conn2 = aURL2.openConnection();
                conn2.connect();

                // Fresh options are used so that inJustDecodeBounds is false and real pixels are
                // decoded with the computed inSampleSize.
                options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = scale;

                InputStream is2 = conn2.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);

                bm = BitmapFactory.decodeStream(bis2,null,options);

                bis.close();
                is.close();

                bis2.close();
                is2.close();

            }catch(IOException e){
                Log.e("Hub", "Error getting the image from server : " + e.getMessage().toString());
            }if (bm!=null) {
                return bm;
            }else{
                return bm;
            }

        }

    }
    
    
    
         
    /**
     * Runs one HTTP GET in the background while a horizontal progress dialog is shown, then passes
     * the body to its HttpCallback on the UI thread. An AsyncTask instance executes only once, so
     * each request needs a new RemoteProc.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {

        private ProgressDialog mProgressDialog;
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        HttpCallback dc  = null;
        private Context context;
        public RemoteProc( Context aContext, HttpCallback aHttpCallback ){
            context = aContext;
            dc = aHttpCallback;
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("確定...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
        	
        	// The URL is trimmed before the request is built.
        	HttpGet httpRequest = new HttpGet(urls[0].trim());
        	String strResult =null;
            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpResponse httpResponse = httpClient.execute(httpRequest);
                // Only status 200 yields a body. Any other status, or any exception, leaves
                // strResult null.
                if(httpResponse.getStatusLine().getStatusCode()==200) {
                    strResult = EntityUtils.toString(httpResponse.getEntity());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return strResult;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Expects each progress value as a decimal string within the 0–100 range set by
            // setMax.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String retstr) {
            // Any exception from dismissing the dialog is ignored so that the callback below still
            // runs.
            try{
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }catch (Exception ex){}

            try {
                // A null result makes equals throw NullPointerException, which the outer catch
                // turns into onFail; an empty body also leads to onFail. A JSONException from
                // OnSuccess is only printed, so bad JSON shows no dialog.
                if( !retstr.equals("") ) {

                    try {
                        dc.OnSuccess(retstr);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    dc.onFail();
                }

            }catch(Exception ex){
                dc.onFail();
            }
        }

    }
    
    
    /**
     * Builds a new RemoteProc with this activity as the dialog context and dc as the callback.
     * Each call is a separate request, and callbacks apply in whatever order the responses arrive.
     */
    public void getData(String url ){
                  
    	new RemoteProc(this, dc).execute(url);
  
    }
    
    
    /**
     * Inflates a new row view for every position and fills the two text views from its own
     * reference to the list. Both keys must be present in every row, or toString throws; rows
     * built by dc always have both.
     */
    public class SpecialAdapter extends SimpleAdapter {
    	
    	private int[] colors = new int[] { 0, 0xd0ff0000 };
    	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
    	LayoutInflater mInflater;
    	private List<? extends Map<String, ?>> mList1;
    	
        public SpecialAdapter(Context context,
        					List<? extends Map<String, ?>> list,
        					int resource,
        					String[] from,
        					int[] to) {
        	
            super(context, list, resource, from, to);
            mInflater = LayoutInflater.from(context);
            // mList1 is the same list object as mList, so getCount follows each clear and refill.
            mList1 = list;
        }

        @Override
        public int getCount() {
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
        	// Returns the position, not the row map. The click handler reads mList by position
        	// instead of going through getItem.
        	return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
        	
            // convertView is not reused; each call inflates the row layout afresh with no parent.
            convertView = mInflater.inflate(R.layout.main_repair_contractor_com_list, null); 
                          
            
            ((TextView)convertView.findViewById(R.id.main_repair_contractor_com_list_textView1)).setText( mList1.get(position).get("comname").toString() );
            
            ((TextView)convertView.findViewById(R.id.main_repair_contractor_com_list_textView3)).setText( mList1.get(position).get("comid").toString() );

            
            
            
            return convertView;
        }
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    
    /**
     * Shows a one-button alert whose button only closes it. Any exception while building or
     * showing the dialog is ignored.
     */
    public void ShowDialog(String title,String message) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( title )
                    .setMessage( message )
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            builder.show();

        }catch(Exception e){}
    }
    
 
}
