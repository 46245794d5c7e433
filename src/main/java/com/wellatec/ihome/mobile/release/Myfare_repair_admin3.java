/*
 * Shows a list of repair tickets for a company and lets the user narrow it by the clo field. On
 * creation it reads the stored username and password and sends a login-type check over HTTP. The
 * shared callback dc chains the replies: an "iintid" reply yields comid and triggers the list
 * request, and a "publist" reply fills mList and backs it up in origin. The segmented control
 * rebuilds mList from origin, and tapping a row opens the detail screen with that row's threadid.
 * RemoteProc runs each GET off the main thread behind a progress dialog and hands the body to dc.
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

public class Myfare_repair_admin3 extends FragmentActivity implements RadioGroup.OnCheckedChangeListener{

	public Context cont;
	
	/**
	 * Built once in onCreate over mList and holds that same list object, so changing mList and
	 * notifying this adapter refreshes the rows.
	 */
	private SpecialAdapter mSimpleAdapter;
	public String upass, uname,comid,iintid,ausername;
	public int threadid; 
	
	private ListView mListView;
	/**
	 * Rows currently shown. Every server reply and every filter change clears and refills this
	 * list.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Unfiltered rows, kept so filters can be applied again. Each publist reply appends to it, and
	 * it is never cleared in this class, so two replies leave both sets of rows in it.
	 */
	private ArrayList<HashMap<String, String>> origin = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch reference, reused for each row map while it is built.
	 */
	private HashMap<String, String> item;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_repair_admin3);
        cont = this;
        
        threadid = 0;
        
    	// Credentials come from private preferences. When nothing is stored they are empty
    	// strings, and the request below is still sent.
    	SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
    	uname      = settings.getString("username", "");
    	upass      = settings.getString("password", "");
        
        mListView = (ListView) findViewById(R.id.main_repair_admin1_listview1);
        
        // The keys and view ids are handed to SimpleAdapter, but SpecialAdapter.getView binds its
        // own views, so these arrays do not fill the rows.
        mSimpleAdapter = new SpecialAdapter(Myfare_repair_admin3.this, mList,
        		R.layout.main_repair_admin3_list, new String[] { "seq", "ftitle", "fdatetime", "rep", "exe", "clo" }, 
        		new int[] { R.id.main_repair_admin1_list_textView1,
        					R.id.main_repair_admin1_list_textView2,
        					R.id.main_repair_admin1_list_textView3,
        					R.id.main_repair_admin1_list_textView4,
        					R.id.main_repair_admin1_list_textView5,
        					R.id.main_repair_admin1_list_textView6});
        
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        
		// First request of the chain. Its reply is expected to carry func "iintid" and comid,
		// which dc then uses to request the ticket list. Username and password are trimmed and
		// encoded before they go into the query string.
		new RemoteProc(Myfare_repair_admin3.this, dc).execute(MyfareStartup.location_str+
  				"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// getItemAtPosition returns the adapter's getItem, which is the row map itself, so
            	// threadid is read straight from the data. The cast holds because all rows are
            	// HashMaps.
            	String tId = ((HashMap<String, String>)parent.getItemAtPosition(position)).get("threadid");
            	Intent intent = new Intent(Myfare_repair_admin3.this,Myfare_repair_admin3_detail.class);
    			intent.putExtra("threadid", tId);
    			// Uses request code 0. onActivityResult only calls super, so the list is not
    			// reloaded when the detail screen returns.
    			Myfare_repair_admin3.this.startActivityForResult(intent, 0);
            }
        });
		
		
		SegmentedGroup segmented4 = (SegmentedGroup) findViewById(R.id.segmented4);
		segmented4.setOnCheckedChangeListener(this);
		
    }
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Keeps the rows whose clo equals 未 for notyet and 是 for done, and restores every origin
		// row for all. For example, origin rows with clo 是, 未, 是 give one row under notyet and two
		// under done. A row with any other clo value appears only under all.
		switch (checkedId) {
			case R.id.all:
				mList.clear();
				mList.addAll(origin);
			break;
			case R.id.notyet:
			
				mList.clear();
				for(int i=0;i<origin.size();i++){
					
					if(origin.get(i).get("clo").equals("未")){
						
						// Each matching row is copied into a new map, so later edits to mList rows
						// do not reach origin. The all case instead shares origin's maps.
						item = new HashMap<String, String>();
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
				for(int i=0;i<origin.size();i++){
					
					if(origin.get(i).get("clo").equals("是")){
						
						item = new HashMap<String, String>();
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
		
		// A new adapter over the same mList is attached after each change. The layout id passed
		// here differs from the one in onCreate, but getView inflates its own layout either way.
		mListView.setAdapter(new SpecialAdapter(Myfare_repair_admin3.this, mList,
					R.layout.main_repair_admin1_list, new String[] { "seq", "ftitle", "fdatetime", "rep", "exe", "clo" }, 
					new int[] { R.id.main_repair_admin1_list_textView1,
	        					R.id.main_repair_admin1_list_textView2,
	        					R.id.main_repair_admin1_list_textView3,
	        					R.id.main_repair_admin1_list_textView4,
	        					R.id.main_repair_admin1_list_textView5,
	        					R.id.main_repair_admin1_list_textView6}));
			
		mSimpleAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One callback serves every request and tells the replies apart by the func field, which lets
	 * it handle both steps of the chain.
	 */
	HttpCallback dc = new HttpCallback() {
		
		@Override
		public void OnSuccess(String result) throws JSONException {
			
			// The list is cleared before func is checked, so an iintid reply empties the visible
			// list until the publist reply arrives.
			mList.clear();
			
			JSONObject js = new JSONObject(result);
			String funcName = js.getString("func");
			if(funcName.equals("publist")){
				
				// If any element lacks one of the seven keys, getString throws JSONException.
				// RemoteProc only prints it, and the rows built so far stay in mList without a
				// notify.
				JSONArray ja = new JSONArray(js.getString("data"));
				
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jobj = ja.getJSONObject(i);
		            item = new HashMap<String, String>();
		            item.put("seq", jobj.getString("seq"));
		            item.put("threadid", jobj.getString("threadid"));
		            item.put("ftitle", jobj.getString("ftitle"));
		            item.put("fdatetime", jobj.getString("fdatetime"));
		            item.put("rep", jobj.getString("rep"));
		            item.put("exe", jobj.getString("exe"));
		            item.put("clo", jobj.getString("clo"));
		            mList.add(item);
		        }
				
				//新增備份資料
				origin.addAll(mList);
				
				mSimpleAdapter.notifyDataSetChanged();
				
			}else if(funcName.equals("iintid")){
				// comid is trimmed and placed in the list request with type=2. The reply to that
				// request comes back into this same callback.
				comid = js.getString("comid");
				
				new RemoteProc(Myfare_repair_admin3.this, dc).execute(MyfareStartup.location_str+
						"/mobile_and/u_publist.php?comid="+comid.trim()+"&type=2");
				
			}
			
		}
		
		@Override
		public void onFail() {
			
			// RemoteProc calls this when the body is empty or null, or when handling it throws
			// anything other than JSONException.
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};
	
	/**
	 * Sends a GET to a full url through the same callback. onCreate and dc create their own
	 * RemoteProc instead of calling this.
	 */
	public void getData(String url){
		new RemoteProc(Myfare_repair_admin3.this, dc).execute(url);
	}
	
	/**
	 * An AsyncTask can be executed only once, so each request needs a new RemoteProc.
	 */
	public class RemoteProc extends AsyncTask<String, String, String> {
		
	    HttpCallback dc = null;
	    
	    private ProgressDialog mProgressDialog;
	    private Context context;
	    public RemoteProc(Context context,HttpCallback cb) {
	    	
	    	this.context = context;
	        dc = cb;
	        // The dialog is created here, shown in onPreExecute and dismissed in onPostExecute.
	        // The back key can cancel it, but a touch outside cannot.
	        mProgressDialog = new ProgressDialog(context);
	        mProgressDialog.setMessage("處理中...");
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setCanceledOnTouchOutside(false);
	        
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog.show();
	    }

	    @Override
	    protected void onProgressUpdate(String... progress) {
	        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	    }

	    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	    @Override
	    protected String doInBackground(String... uri) {
	        // stays null when the request fails or the status is not OK
	        String data = null;
	        // Only the first url passed to execute is used.
	        HttpGet request = new HttpGet(uri[0]);

	        try {
	            HttpClient client = new DefaultHttpClient();
	            HttpResponse response = client.execute(request);
	            int status = response.getStatusLine().getStatusCode();
	            // Any status other than 200 leaves data null. So does any exception from the
	            // client or from reading the body, which is printed and not rethrown.
	            if (status == HttpStatus.SC_OK) {
	                data = EntityUtils.toString(response.getEntity());
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        } 

	        return data;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Any exception from dismissing the dialog is ignored, so the result still reaches the
	    	// callback.
	    	try{
	    		
	    		mProgressDialog.dismiss();
	        	mProgressDialog = null;
	    	}catch(Exception e){
	    		
	    	}
	    	
	    	try {
	    		    		
	    		// A null result makes equals throw, and the outer catch turns that into onFail. An
	    		// empty body calls onFail directly. A JSONException from OnSuccess is only
	    		// printed, so malformed JSON shows no dialog.
	    		if(!result.equals("")){
	        		try {
	        			dc.OnSuccess(result);
	        		} catch (org.json.JSONException e) {
	        			e.printStackTrace();
	        		}
	        	}else{
	        		dc.onFail();
	        	}
	    		
			} catch (Exception e) {
				dc.onFail();
			}
	        
	    }
	}
	
	/**
	 * Shows an alert with one button that only closes it. Any exception while building or showing
	 * the alert is swallowed.
	 */
	public void ShowDialog(String Title,String Msg) {
		try {
			AlertDialog.Builder objbuilder = new AlertDialog.Builder(this);
			objbuilder.setTitle(Title);
			objbuilder.setMessage(Msg);
			objbuilder.setPositiveButton("確定",
		            new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            });
			objbuilder.show();
		} catch (Exception e) {

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Reports to the app-wide tracker that this screen has resumed. onPause reports that it
		// has paused.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    MyfareApp.activityPaused();
	}
    
	/**
	 * Keeps its own reference to the list it was given and draws each row itself: title, date, and
	 * three status icons for rep, exe and clo.
	 */
	public class SpecialAdapter extends SimpleAdapter { 
	    LayoutInflater mInflater; 
	    private List<? extends Map<String, ?>> mList;
	    SpecialAdapter(Context context, 
	    				List<HashMap<String, String>> mList, 
	                    int resource,
	                    String[] from,  
	                    int[] to) {  
	       super(context, mList, resource, from, to);   
	            mInflater = LayoutInflater.from(context);
	            this.mList = mList;
	    }
	    
	    @Override
	    public int getCount(){ 
	    	// The count and items come from the shared list reference, so changes the activity
	    	// makes to mList show up on the next notify.
	    	return mList.size(); 
		}  
		
		@Override
		public Object getItem(int position){  
			return mList.get(position); 
		}  
	    
		@Override 
		public long getItemId(int position){  
			// SimpleAdapter returns the position as the id.
			return super.getItemId(position); 
		}  
		
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) { 
	    	ViewHolder holder; 
	        // The five child views are looked up once per inflated row and cached in its tag, then
	        // reused when the list recycles that view.
	        if (convertView == null) {  
	        	 convertView = mInflater.inflate(R.layout.main_repair_admin2_list, null); 
	        	 holder = new ViewHolder(); 
	        	 holder.sTitle = (TextView)convertView.findViewById(R.id.textView4);  
	        	 holder.sDate = (TextView)convertView.findViewById(R.id.textView6);  
	        	 holder.lightIcon_1 = (ImageView)convertView.findViewById(R.id.imageView13);
	        	 holder.lightIcon_2 = (ImageView)convertView.findViewById(R.id.imageView12);
	        	 holder.lightIcon_3 = (ImageView)convertView.findViewById(R.id.imageView11);
	        	 convertView.setTag(holder);
	        }else{
	        	holder = (ViewHolder)convertView.getTag();
	        } 
	        
	        holder.sTitle.setText(mList.get(position).get("ftitle").toString()); 
	        holder.sDate.setText(mList.get(position).get("fdatetime").toString());
	        
	        // 是 selects the dark image and 未 the light one. Any other value leaves the image the
	        // view already has, which on a recycled view is the previous row's.
	        if(mList.get(position).get("rep").toString().equals("是")){
	        	 holder.lightIcon_1.setImageResource(R.drawable.dark);
	        }else if(mList.get(position).get("rep").toString().equals("未")){
	        	 holder.lightIcon_1.setImageResource(R.drawable.light);
	        }
	        
	        if(mList.get(position).get("exe").toString().equals("是")){
	        	 holder.lightIcon_2.setImageResource(R.drawable.dark);
	        }else if(mList.get(position).get("exe").toString().equals("未")){
	        	 holder.lightIcon_2.setImageResource(R.drawable.light);
	        }
	        
	        if(mList.get(position).get("clo").toString().equals("是")){
	        	 holder.lightIcon_3.setImageResource(R.drawable.dark);
	        }else if(mList.get(position).get("clo").toString().equals("未")){
	        	 holder.lightIcon_3.setImageResource(R.drawable.light);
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
}
