/*
 * Fetches a list of records from a remote server in two chained HTTP GET requests, shows them in a
 * list, and lets the user filter them by their "clo" value. onCreate sends the stored username and
 * password to checklogintype.php through RemoteProc. The shared callback dc reads the JSON reply:
 * func "iintid" starts a second request to u_publist.php with the returned comid, and func
 * "publist" fills mList and copies the rows into origin. The segmented control rebuilds mList from
 * origin, and tapping a row opens Myfare_repair_admin1_detail with that row's threadid.
 */
package com.wellatec.ihome.mobile.release;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_repair_admin1 extends FragmentActivity  implements RadioGroup.OnCheckedChangeListener {
	
	private ListView mListView;
	/**
	 * Rows currently shown; the adapter made in onCreate holds this same list, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public Context cont;
	public String iintid,uname,upass;
	private SpecialAdapter mSimpleAdapter;	
	private HashMap<String,String> item;
	public String comid;
	public String ausername;
	public int threadid;
	/**
	 * Every row received from a publist reply, kept so the segment filters can rebuild mList; the
	 * filters only read it.
	 */
	private  ArrayList<HashMap<String, String>> origin=new ArrayList<HashMap<String,String>>();;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_repair_admin1);
		cont = this;
		threadid=0;
		// Missing preference keys fall back to empty strings, so the trim() calls below never see
		// null.
		SharedPreferences share=getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
    	uname=share.getString("username","");
    	upass=share.getString("password", "");
		
		mListView = (ListView)findViewById(R.id.main_repair_admin1_listview1);
		mSimpleAdapter = new SpecialAdapter(this,mList, 
				R.layout.main_repair_admin1_list,
				new String[]{"seq","ftitle","fdatetime","rep","exe","clo"},
				new int[]{R.id.main_repair_admin1_list_textView1,R.id.main_repair_admin1_list_textView2,R.id.main_repair_admin1_list_textView3,R.id.main_repair_admin1_list_textView4,R.id.main_repair_admin1_list_textView5,R.id.main_repair_admin1_list_textView6});
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		
		// First of two chained requests; dc handles the reply and, when func is "iintid", starts
		// the list request itself.
		new RemoteProc(this, dc).execute(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Each row map carries "threadid" even though no view shows it; it is read only
				// here, to hand to the detail screen.
				String threadid_=(String) ((HashMap)adapter.getItemAtPosition(position)).get("threadid");
				Intent intent=new Intent(Myfare_repair_admin1.this,Myfare_repair_admin1_detail.class);
				intent.putExtra("threadid", threadid_);
				// onActivityResult only calls the superclass, so the detail screen's result is not
				// used.
				Myfare_repair_admin1.this.startActivityForResult(intent, 0);
			}			
		});
		
		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented4);
		segmented.setOnCheckedChangeListener(this);
	    
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Rebuilds mList from origin for the chosen segment: all rows, rows whose "clo" is
			// "未", or rows whose "clo" is "是". A row with any other "clo" value appears only under
			// the all segment.
			int i=0;
		    switch (checkedId) {
		        case R.id.all:
		        		mList.clear();
		        		mList.addAll(origin);
		        	break;
		        case R.id.notyet:
		        	mList.clear();
		        	Log.e("origin大小", "="+origin.size());
		        	// Matching rows are copied into fresh maps with the same seven keys, while the
		        	// all case reuses origin's own map objects.
		        	for(i=0;i<origin.size();i++)
		        	{
		        		String s= origin.get(i).get("clo");
		        		if(s.equals("未"))
		        		{
		        			item=new HashMap<String,String>();
		        			item.put("seq", origin.get(i).get("seq"));
		    				item.put("threadid", origin.get(i).get("threadid"));
		    				item.put("ftitle", origin.get(i).get("ftitle"));
		    				item.put("fdatetime", origin.get(i).get("fdatetime"));
		    				item.put("rep", origin.get(i).get("rep"));
		    				item.put("exe", origin.get(i).get("exe"));
		    				item.put("clo", origin.get(i).get("clo"));
		    				mList.add(item);
		        		}	        	
		        	}
		        	break;
		        case R.id.done:
		        	mList.clear();
		        	for(i=0;i<origin.size();i++)
		        	{
		        		String s= origin.get(i).get("clo");
		        		if(s.equals("是"))
		        		{	
		        			item=new HashMap<String,String>();
		        			item.put("seq", origin.get(i).get("seq"));
		    				item.put("threadid", origin.get(i).get("threadid"));
		    				item.put("ftitle", origin.get(i).get("ftitle"));
		    				item.put("fdatetime", origin.get(i).get("fdatetime"));
		    				item.put("rep", origin.get(i).get("rep"));
		    				item.put("exe", origin.get(i).get("exe"));
		    				item.put("clo", origin.get(i).get("clo"));
		            		mList.add(item);
		        		}	        		
		        	}
		        	break;
		     }
		    // A new SpecialAdapter over the refilled mList is installed so the list view draws the
		    // filtered rows.
		    mListView.setAdapter(new SpecialAdapter(this,mList, 
							R.layout.main_repair_admin1_list,
							new String[]{"seq","ftitle","fdatetime","rep","exe","clo"},
							new int[]{R.id.main_repair_admin1_list_textView1,R.id.main_repair_admin1_list_textView2,R.id.main_repair_admin1_list_textView3,R.id.main_repair_admin1_list_textView4,R.id.main_repair_admin1_list_textView5,R.id.main_repair_admin1_list_textView6}));
		    mSimpleAdapter.notifyDataSetChanged();
	   
	}
	
	/**
	 * Reads the caller's list directly for getCount and getItem, and fills each row itself in
	 * getView through a ViewHolder without calling SimpleAdapter's getView, so the from and to
	 * arrays given to the constructor never bind any views.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		LayoutInflater mInflater;
		private List<? extends Map<String, ?>> mList;
		
		SpecialAdapter(Context context,List<HashMap<String, String>> data,int resource,String[] from,int[] to){		
				super(context, data, resource, from, to);
				mInflater = LayoutInflater.from(context);
				mList = data;			
		}	
		
		public int getCount() {
            	return mList.size();
        }
		
		public Object getItem(int position){
			return mList.get(position);
		}
		
		public long getItemId(int position){
			return super.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already holds its ViewHolder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_repair_admin1_list, null);							
				holder = new ViewHolder();
				holder.sTitle =(TextView) convertView.findViewById(R.id.textView4);
				holder.sDate  =(TextView) convertView.findViewById(R.id.textView6);
				holder.lightIcon_1=(ImageView)convertView.findViewById(R.id.imageView13);
				holder.lightIcon_2=(ImageView)convertView.findViewById(R.id.imageView12);
				holder.lightIcon_3=(ImageView)convertView.findViewById(R.id.imageView11);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// If a key is missing, toString() on the null value throws; the exception is printed
			// and the row is returned showing whatever it held before.
			try{
				holder.sTitle.setText(mList.get(position).get("ftitle").toString()==null?"":mList.get(position).get("ftitle").toString());	
				holder.sDate.setText(mList.get(position).get("fdatetime").toString());
				
				// Each of "rep", "exe" and "clo" drives one icon: "是" sets the dark drawable, "未"
				// sets the light one, and any other value leaves the icon as it was.
				if(mList.get(position).get("rep").toString().equals("是"))
				{
					holder.lightIcon_1.setImageResource(R.drawable.dark);
				}
				else if(mList.get(position).get("rep").toString().equals("未"))
				{
					holder.lightIcon_1.setImageResource(R.drawable.light);
				}
				
				if(mList.get(position).get("exe").toString().equals("是"))
				{
					holder.lightIcon_2.setImageResource(R.drawable.dark);
				}
				else if(mList.get(position).get("exe").toString().equals("未"))
				{
					holder.lightIcon_2.setImageResource(R.drawable.light);
				}
				
				if(mList.get(position).get("clo").toString().equals("是"))
				{
					holder.lightIcon_3.setImageResource(R.drawable.dark);
				}
				else if(mList.get(position).get("clo").toString().equals("未"))
				{
					holder.lightIcon_3.setImageResource(R.drawable.light);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView sTitle;
			TextView sDate;	
			ImageView lightIcon_1;
			ImageView lightIcon_2;
			ImageView lightIcon_3;
		}			

	} 
	
	/**
	 * Callback shared by every RemoteProc started here; it branches on the reply's "func" field
	 * and clears mList first for every reply, including the "iintid" one. A missing key makes
	 * getString throw JSONException, which RemoteProc catches and turns into onFail.
	 */
	HttpCallback dc=new HttpCallback(){
	
		@Override
		public void OnSuccess(String str) throws JSONException {
			mList.clear();
			
			JSONObject jObj = new JSONObject(str);
			String func=jObj.getString("func");
			
			if(func.equals("publist")){
				// "data" holds the rows as a JSON array encoded inside a string, so it is read
				// with getString and parsed a second time.
				JSONArray rows=new JSONArray(jObj.getString("data"));
				
				for(int i=0;i<rows.length();i++){
					JSONObject o=rows.getJSONObject(i);
					item= new HashMap<String,String>();
					item.put("seq", o.getString("seq"));
					item.put("threadid", o.getString("threadid"));
					item.put("ftitle", o.getString("ftitle"));
					item.put("fdatetime", o.getString("fdatetime"));
					item.put("rep", o.getString("rep"));
					item.put("exe", o.getString("exe"));
					item.put("clo", o.getString("clo"));
					mList.add(item);
				}			
			
				// origin gets the same map objects that were just added to mList.
				origin.addAll(mList);
				mSimpleAdapter.notifyDataSetChanged();
			}
			else if(func.equals("iintid")){			
				comid=jObj.getString("comid");
				// Passing dc again sends the list reply back into this method with func "publist";
				// comid is trimmed but not run through FnToolString.encode.
				new RemoteProc(cont, dc).execute(MyfareStartup.location_str+"/mobile_and/u_publist.php?comid="+comid.trim());				
			}
			
		}

		@Override
		public void onFail() {
			ShowDialog("系統提示","無法連線請稍後再試!");		
		}		
	};
	
	/**
	 * Runs one HTTP GET per execute call off the UI thread, shows a horizontal progress dialog
	 * while it runs, and hands the body to its callback on the UI thread.
	 */
	public class RemoteProc extends AsyncTask<String, String, String>{
		private ProgressDialog mProgressDialog;
		private Context context=null;
		HttpCallback dc;
		
		public static final int DIALOG_DOWNLOAD_PROGRESS=0;
		
		public RemoteProc(Context context, HttpCallback dc){
			this.context=context;
			this.dc=dc;
			mProgressDialog=new ProgressDialog(this.context);
			mProgressDialog.setMessage("處理中...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The back key only dismisses the dialog; no cancel listener is set, so the request
			// keeps running.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays null when the status is not 200 or the request throws.
			String result=null;
			
			String url = params[0]; 
			HttpGet request = new HttpGet(url); // 創建 HttpGet
			
			try {
				HttpClient httpclient = new DefaultHttpClient(); 
				HttpResponse response = httpclient.execute(request); // 執行 Get
				
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){ // 如果 StatusCode 為 200
					result=EntityUtils.toString(response.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Expects values[0] to be an integer string within the dialog's 0 to 100 range.
			mProgressDialog.setProgress(Integer.parseInt(values[0]));
		}
		
		@Override
		protected void onPostExecute(String str) {
			// A null result makes str.equals throw, and the catch sends it to onFail, as it does
			// any exception thrown from OnSuccess; an empty body reaches onFail through the else
			// branch.
			try{
				mProgressDialog.dismiss();
				mProgressDialog = null;
				
				if(!str.equals("")){
					dc.OnSuccess(str);
				}
				else{
					dc.onFail();
				}
			}catch (Exception e) {
				dc.onFail();
			}
		}
	}
	
	/**
	 * Starts one request with dc as its callback, the same path onCreate and dc use.
	 */
	public void getData(String url) {
		new RemoteProc(this, dc).execute(new String[] { url });
	}
	
	/**
	 * Shows an alert whose single button handler does nothing, so the button only closes the
	 * dialog; any exception while building or showing it is swallowed.
	 */
	public void ShowDialog(String title, String msg) {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title); 
			builder.setMessage(msg);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() 
			{         
				public void onClick(DialogInterface dialog, int which) 
				{
				} 
			});     
			builder.show();    
		}catch (Exception e) {
		}	
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Called on every resume, with a matching activityPaused call in onPause.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		MyfareApp.activityPaused();
	}
}
