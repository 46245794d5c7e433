/*
 * Shows the signed-in user's message threads as a list filled by two chained GET requests. Stored
 * credentials go either to a login-type check (identity "1") or to a lookup that returns comid and
 * iintid. That lookup's reply triggers the request for the thread list. Both replies arrive in one
 * callback that branches on the JSON "func" key and refills mList, which backs the adapter. A
 * progress dialog shown in onCreate closes on any reply or error. Tapping a row or the menu item
 * opens a child screen, and a child result code of 1 closes this screen.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class Myfare_comm_msg extends Activity{
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;//SimpleAdapter簡單配接器 
	/**
	 * Set from the "iintid" reply and put into the thread-list request URL.
	 */
	public String iintid,comid;
	private ArrayList<HashMap<String, String>> mList=new ArrayList<HashMap<String, String>>();
	/**
	 * Each loop pass assigns a fresh map, so rows added to mList never share one map object.
	 */
	private HashMap<String, String> item ;
	public String uname; //user name
	public String upass; //user password
	public String uident;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	public Context cont;
	public int threadid;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main_comm_msg);
	
	// Must run before Callhttpback is built, or a null mResultCallback would be passed in.
	initVolleyCallback();
	mVolleyService = new Callhttpback(mResultCallback,this);		
	cont=this;
	threadid=0;
	
	// Missing keys default to an empty string, so the trim and equals calls below still work on a
	// fresh install.
	SharedPreferences sp = getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
    uname=sp.getString("username","");
    upass=sp.getString("password","");
    uident=sp.getString("uident","");
		
	 //取得 ListView 物件
	mListView = (ListView) findViewById(R.id.main_comm_msg_listview1);
	
	 // Add the title row as the list header
    LayoutInflater inflater = LayoutInflater.from(this);
    // The header takes list position 0, so data rows start at position 1; getItemAtPosition
    // accounts for this through the header-wrapping adapter.
    mListView.addHeaderView(inflater.inflate(R.layout.main_comm_msg_list_title, null));
	
	// 取得排版格式，指定給 SimpleAdapter 物件
	mSimpleAdapter = new SpecialAdapter
			(this,             // 目前畫面
			mList,               // 要呈現的資料陣列
			R.layout.main_comm_msg_list, // 每筆資料的格式（XML）
			new String[]{"seq","ftitle","fdatetime","hid","rep","exe"}, // 對應資料名稱
			new int[]{R.id.main_comm_msg_list_textView1,     // 對應到 xml 的 TextView
					  R.id.main_comm_msg_list_textView2,
					  R.id.main_comm_msg_list_textView3,
					  R.id.main_comm_msg_list_textView4,
					  R.id.main_comm_msg_list_textView5,
					  R.id.main_comm_msg_list_textView6
					});
	

		
	mListView.setItemsCanFocus(true);
	// 改成使用 SimpleAdapter 呈現
	mListView.setAdapter(mSimpleAdapter);
	// 設定濾鏡文字
	mListView.setTextFilterEnabled(true);	
 
	//顯示處理中的狀況 
	progressDialog(this);
	
	//Identity type 1 checks the login type, others fetch the iintid
	if(uident.equals("1"))
		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
	else
	   mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_iintid.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim()));

	//選單點下事件
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Open the detail of the clicked thread
			try{
				// Clicking the header yields null here, so map.get throws and the empty catch
				// ignores the tap.
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				
				String threadid = map.get("threadid");
				
				Intent intent = new Intent();
                intent.setClass(Myfare_comm_msg.this,Myfare_comm_msg_detail.class);
                Bundle bundle=new Bundle(); 
                bundle.putString("threadid", threadid); 
                intent.putExtras(bundle); 
                // Request code 0 is not checked; only the result code matters in onActivityResult.
                startActivityForResult(intent, 0);

			}catch (Exception e)
		      {
		      }
			
		}	
	};
	//setup listener 設定listview的點選監聽物件
	mListView.setOnItemClickListener(listener);			
	
	}
	
	//用此方法以對話框顯示訊息.
	public void ShowDialog(String title,String message){
		try{
        	AlertDialog.Builder bdr=new AlertDialog.Builder(this);
        	bdr.setTitle(title);
        	bdr.setMessage(message);
        	// The empty listener is enough because the dialog closes itself when the button is
        	// pressed.
        	bdr.setPositiveButton("確定",new DialogInterface.OnClickListener(){   //準備一個按鈕讓Alert按下結束用
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
			 }
			  });
        	bdr.show();
			}catch (Exception e)
			      {
				   e.printStackTrace();
			      }
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	// A result code of 1 from either the detail or the new-message screen also closes this list.
	if (resultCode == 1){ 
			finish();
		}
	}
	
	public class SpecialAdapter extends SimpleAdapter{

		private int[] colors = new int[] { 0x00000000, 0xd0ff0000 };		

		public SpecialAdapter (Context context, List<HashMap<String, String>> items,   
							int resource, String[] from, int[] to) {  
				 super(context, items, resource, from, to);  

		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are drawn exactly as SimpleAdapter binds them.
			View view = super.getView(position, convertView, parent);		

		    return view;

			}  	

	}	    
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reports foreground state to the app-wide MyfareApp counterpart of onPause.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		int base = Menu.NONE;
		String smnt="發起新留言";
		
		// Item id Menu.NONE + 0 (0) is the case matched in onOptionsItemSelected.
		menu.add(base, base + 0, 0, smnt);
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
	   return super.onPrepareOptionsMenu(menu);
	}
		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {			
			case Menu.NONE + 0:
				Intent intent = new Intent();
	            intent.setClass(Myfare_comm_msg.this,Myfare_comm_msg_new.class);	            
	            startActivityForResult(intent, 0); 	 
	           return true;		
	
		}
				
				
		return super.onOptionsItemSelected(item);
	}
	
    private void initVolleyCallback()
    {
        mResultCallback = new Htmlcallback() {
		@Override
		public void notifySuccess(String requestType, String response) {
			try{

        	// Runs on every successful reply, including the "iintid" one that carries no rows.
        	mList.clear();        						
        	
        	//解析JONS欄位將內容填入mList
            JSONObject jsonObj = new JSONObject(response);
            
    		//解析檔拿key func
    		String types = jsonObj.getString("func");
    		
    		//Check if the response is the message list
    		if(types.equals("comm")){    			
    		// "data" is read as a string and parsed again, so it must hold a JSON array text.
    		JSONArray itm=new JSONArray(jsonObj.getString("data"));
    		
    		for(int i=0;i<itm.length();i++)
    		{
    		   // Every listed field is required; one missing key throws JSONException and jumps to
    		   // the catch block, which only closes the progress dialog.
    		   JSONObject obj=itm.getJSONObject(i);    		 
    		   item = new HashMap<String, String>();    		    
    		   item.put("seq", obj.getString("seq"));
    		   item.put("threadid", obj.getString("threadid"));
    		   item.put("ftitle", obj.getString("ftitle"));
    		   item.put("fdatetime", obj.getString("fdatetime"));
    		   item.put("rep", obj.getString("rep"));
    		   item.put("exe", obj.getString("exe"));
    		   item.put("hid", obj.getString("hid"));
    		   mList.add(item);
    		   
    		}//end of for

    		// 透過 SimpleAdapter 通知 ListView 新資料已進來
    		mSimpleAdapter.notifyDataSetChanged();    		
    	
    		}else if(types.equals("iintid"))
    		{//get iinid,comid         		
                // The lookup reply does not update the list; it chains the thread-list request,
                // whose reply returns here with func "comm".
                comid=jsonObj.getString("comid");
                iintid=jsonObj.getString("iintid");
                
                //Get the message list
                mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/u_comm.php?comid="+comid.trim()+"&iintid="+iintid.trim());    			
    		}    		//end of check types
    		
        	// Also runs after the "iintid" branch, so the dialog closes before the chained list
        	// request answers.
        	cancelProgressDialog();       			   		
			}catch(Exception e)
	{			
		e.printStackTrace();
		cancelProgressDialog();     
	}
		
			
		}//end of notify
		
		@Override
		public void notifyError(String requestType, VolleyError error) {
		// The same message is shown for any failed request, whichever stage it was in.
		cancelProgressDialog();
		ShowDialog("系統提示","無法連線，請稍後在試。");
		}
      };
    }

    
    private void progressDialog(Context ctx)
    {
        mProgressDialog = new ProgressDialog(ctx);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so back cannot close it; only cancelProgressDialog does.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog()
    {
        // The null check guards calls made before progressDialog has created the dialog.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }
	
}
