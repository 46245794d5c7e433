/*
 * Shows the stored user's imoney records through two chained GET requests. onCreate reads the
 * saved username and password, opens a blocking progress dialog and asks get_iintid.php for the
 * user's ids. The shared callback branches on the reply's func field: "iintid" stores comid and
 * iintid and requests get_imoney.php, and "imoney" fills mList and refreshes the adapter. mList is
 * shared with SpecialAdapter, which colours each row by its type.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_myinfo_imoney extends Activity {
	
	private Callhttpback mVolleyService;
	private Htmlcallback  mResultCallback = null;
	
	public  String iintid,comid;
	public  String uname,upass;
	public  Context cont;
	public  int threadid;
	
	/**
	 * Backing rows for the list. This same instance is given to SpecialAdapter and read in its
	 * getView, so it is only changed in place and then announced with notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();	
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;	
	private HashMap<String, String> item;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_myinfo_imoney);
		
		// Must run before Callhttpback is built, because its constructor receives mResultCallback,
		// which stays null until initVolleyCallback assigns it.
		initVolleyCallback();		
		mVolleyService = new Callhttpback(mResultCallback,this);
		
		cont = this;	
		threadid = 0;
		
		// Credentials default to empty strings when nothing has been saved. They are trimmed
		// before being sent.
		final SharedPreferences preferences  = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = preferences.getString("username","");
		upass = preferences.getString("password","");	
		
		mListView = (ListView) findViewById(R.id.main_myinfo_imoney_listview1);
		View view = LayoutInflater.from(this).inflate(R.layout.main_myinfo_imoney_list_title, null);
		// ListView wraps the adapter when a header is present, so adapter positions still start at
		// the first data row and match mList indexes.
		mListView.addHeaderView(view);
		
		// Binds the five keys, in order, to the five text views. The id, bonus and type keys
		// stored per row are not displayed, though type sets the row colour.
		mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_myinfo_imoney_list,
				new String[] { "title", "datetime", "amount", "remain","cid" }, 
				new int[] { R.id.main_myinfo_imoney_list_textView1 , R.id.main_myinfo_imoney_list_textView2 , R.id.main_myinfo_imoney_list_textView3 , R.id.main_myinfo_imoney_list_textView4 , R.id.main_myinfo_imoney_list_textView5 });
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);		
		mListView.setTextFilterEnabled(true);
		
		// Closed only by cancelProgressDialog, which runs on the final list reply, a parse failure
		// or a network error.
		progressDialog(this);	
		String url= MyfareStartup.location_str + "/mobile_and/get_iintid.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim());
		mVolleyService.getDataVolley("GETCALL",url);
	}
	
	/**
	 * The button's listener is empty, so tapping it just closes the alert. Any exception while
	 * building or showing it is printed and swallowed.
	 */
	public void ShowDialog(String Title,String Msg){
		
		AlertDialog.Builder builder;
		try{	
			builder = new AlertDialog.Builder(this);
			builder.setTitle(Title);
			builder.setMessage(Msg);
			builder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				
				}	
			});
		    builder.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		       

	}	 
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType,String response) {
				try{
					// Runs on every successful reply, including the intermediate iintid reply.
					mList.clear();
					JSONObject jsonObj = new JSONObject(response);	
					String func = jsonObj.getString("func");
					if(func.equals("imoney")){
						// data is read as a string and parsed again as an array. A missing field
						// in any entry makes getString throw, which jumps to the catch.
						JSONArray line = new JSONArray(jsonObj.getString("data"));
						for(int i=0; i<line.length(); i++){
							JSONObject obj = line.getJSONObject(i);
							item = new HashMap<String, String>();
							item.put("id", obj.getString("rno"));
							item.put("title", obj.getString("title"));
							item.put("datetime", obj.getString("datetime"));
							item.put("amount", obj.getString("amount"));
							item.put("remain", obj.getString("remain"));
							item.put("bonus", obj.getString("bonus"));
							item.put("cid", obj.getString("cid"));
							item.put("type", obj.getString("type"));
							mList.add(item);
						}
						
						mSimpleAdapter.notifyDataSetChanged();
						cancelProgressDialog();
					} else if(func.equals("iintid")){
							comid = jsonObj.getString("comid");
							iintid = jsonObj.getString("iintid");
							// Second step: the trimmed comid and iintid go into the get_imoney.php
							// query, and its reply re-enters notifySuccess.
							String url= MyfareStartup.location_str + "/mobile_and/get_imoney.php?curr_comid="+comid.trim()+"&iintid="+iintid.trim();
							mVolleyService.getDataVolley("GETCALL",url);
					}
				}catch(Exception e){
					e.printStackTrace();	
					// A malformed reply only closes the progress dialog; no alert is shown.
					cancelProgressDialog();
				} 
			}
			
			public void notifyError(String requestType,VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示","無法連線，請稍後在試。");
			}
		};
	}
	
	/**
	 * Horizontal, non-cancelable, max 100. Nothing here advances its progress, so it serves only
	 * as a busy indicator.
	 */
	private void progressDialog(Context mContext) { 
		mProgressDialog = new ProgressDialog(mContext); 
		mProgressDialog.setMessage("處理中"); 
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);  
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);  
		mProgressDialog.show();
	} 
	
	private void cancelProgressDialog() { 
		if (mProgressDialog != null) { 
			mProgressDialog.dismiss();
		} 
	}	
	
	public class SpecialAdapter extends SimpleAdapter {
		
		private int[] colors = new int[] { Color.TRANSPARENT, 0xd0ff0000 };
		
	    public SpecialAdapter(Context context,
	    		List<HashMap<String, String>> items, int resource, String[] from,
	    		int[] to) {
	        super(context, items, resource, from, to);
	    }

	    /**
	     * Rows whose type is not "0" get a red tint.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        View view = super.getView(position, convertView, parent);

	        // Reads the outer mList, the same list given to super, so indexes line up. Every row
	        // has a type key because notifySuccess always puts one.
	        HashMap<String, String> map = mList.get(position);
	        if(map.get("type").equals("0")){
		        view.setBackgroundColor(colors[0]);	
	        } else {
		        view.setBackgroundColor(colors[1]);
	        }
	        	        
	        return view;
	    }
	}	
}
