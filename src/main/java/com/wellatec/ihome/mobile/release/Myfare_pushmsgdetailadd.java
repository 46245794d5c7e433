/*
 * Shows the list of message recipients for the user's company, fetched from get_recv_list.php, and
 * lets the user tap one to type a message and post it to send_msg_to.php. onCreate reads the
 * company, id, user name and identity from the "MYFARE_MOBILE" preferences, shows a progress
 * dialog and sends a GET tagged "GETCALL". The callback built in initVolleyCallback parses the
 * reply into mList, refreshes SpecialAdapter and closes the dialog. A tap builds a JSON body whose
 * sender fields depend on the identity and posts it tagged "POSTCALL"; a successful post finishes
 * the activity, and a network error shows a retry notice.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_pushmsgdetailadd extends Activity {
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	private ListView mListView;
	/**
	 * Rows shared by the adapter and the network callback, each with the keys "id", "name" and
	 * "dd"; only "dd" and "name" are shown, while "id" is kept as the recipient for the send.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private SpecialAdapter mSimpleAdapter;
	/**
	 * Holds each new row while the reply is parsed; a fresh map is created for every array
	 * element, so rows already in mList are not overwritten.
	 */
	private HashMap<String, String> item;
	private ProgressDialog mProgressDialog;
	
	public Context cont;
	
	/**
	 * Only uname, iintid, comid and uident are filled from preferences in onCreate; the others
	 * keep their empty defaults here.
	 */
	public String uname="",upass="",iintid="",comid="",uident="",sid="",ft="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pushmsgdetailadd);
		
		// Must run before Callhttpback is built, because the constructor receives the current
		// value of mResultCallback, which would still be null otherwise.
		initVolleyCallback();
		mVolleyService=new Callhttpback(mResultCallback,this);
		
		cont=Myfare_pushmsgdetailadd.this;
		
		SharedPreferences SP = getSharedPreferences(
				"MYFARE_MOBILE",
				android.content.Context.MODE_PRIVATE);
		
		comid = SP.getString("comid", "");
		iintid = SP.getString("iintid", "");
		uname = SP.getString("username", "");
		uident = SP.getString("uident", "");
		
		mListView = (ListView) findViewById(R.id.main_pushmsgdetailadd_listview1);
		
		mSimpleAdapter = new SpecialAdapter(this, mList,
				R.layout.main_pushmsgdetailadd_list, new String[] { "dd","name" },
				new int[] { R.id.main_pushmsgdetailadd_list_textView1,
						R.id.main_pushmsgdetailadd_list_textView2 });
		
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		
		progressDialog(this);//progress dialog
		
		
		// The type parameter is the user's identity code, so the server returns residents or
		// administrators; the reply arrives in notifySuccess under "GETCALL".
		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_recv_list.php?comid="+comid.trim()+"&type="+uident.trim());
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				
				HashMap<String, String> row = (HashMap<String, String>)parent.getItemAtPosition(position);
				// The recipient key set in notifySuccess: a resident's iintid when uident is "1",
				// an administrator's username when uident is "0".
				final String id = row.get("id");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_pushmsgdetailadd.this);
				builder.setTitle("簡訊服務");
				
				View dialogView = LayoutInflater.from(Myfare_pushmsgdetailadd.this).inflate(R.layout.main_booking_reservesure_show, null);
				final EditText messageEdit = (EditText) dialogView.findViewById(R.id.show_edit1);
				TextView prompt = (TextView) dialogView.findViewById(R.id.show_text1);
				prompt.setText("請輸入欲發送訊息");
				prompt.setTextSize(26);
				
				builder.setView(dialogView);
				
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				// The "確定" button sits in the negative slot and does the send; the "取消" button in
				// the positive slot only closes the dialog.
				builder.setNegativeButton("確定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						String message = messageEdit.getText().toString();
						String sender,ft,tt;
						// Sender and direction codes come from the identity: "0" sends iintid with
						// ft "0" and tt "1", "1" sends the user name with ft "1" and tt "0", and
						// any other identity sends empty strings.
						if(uident.equals("0")){
							sender = iintid;
							tt = "1";
							ft = "0";
						}else if(uident.equals("1")){
							sender = uname;
							ft = "1";
							tt = "0";
						}else{
							sender = "";
							ft = "";
							tt = "";
						}
						
						// Empty text or the literal word "null" is rejected with a notice and
						// nothing is posted; the input dialog has already closed by then.
						if(message.equals("")||message.equals("null")||message.isEmpty()){
							ShowDialog("系統提示","請輸入訊息內容!");
						}else{
							String url = MyfareStartup.location_str + "/mobile_and/send_msg_to.php";
							JSONObject jsonBody;
							try {
								jsonBody = new JSONObject();
								jsonBody.put("comid",comid);
								jsonBody.put("f",sender);
								jsonBody.put("ft",ft);
								jsonBody.put("t",id);
								jsonBody.put("tt",tt);
								jsonBody.put("context",message);
								
								// On success the "POSTCALL" branch of the callback finishes this
								// activity whatever the reply body says.
								mVolleyService.postDataVolley("POSTCALL", url,jsonBody);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				builder.show();
			}
		});
	}
	
	public void ShowDialog(String title,String msg){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Code 0 vibrates for 50 ms and 1 for 100 ms; any other value does nothing.
	 */
	public void doVibrate(int vt) { // 產生震動
		Vibrator myVibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		switch (vt) {
		case 0:
			myVibrator.vibrate(50);
			break;
		case 1:
			myVibrator.vibrate(100);
			break;
		}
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
	
	public boolean onCreateOptionsMenu(Menu menu) {
		/* 第一個參數是群組ID，用來在丟棄自訂功能選單時使用
		 * 第二個參數是此功能的ID，之後的OnOptionsItemSelected()會用到
		 * 第三個參數是這個選單的排列順序
		 * 第四個參數是功能的名稱 */
		menu.add(0, 0, 0, "新增簡訊");
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* 執行動態產生的menu后，一定要回傳super 
		 * 回傳true則顯示該menu,false 則不會顯示 */
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The "新增簡訊" item is consumed and does nothing; other items go to the superclass.
		case 0:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try{
					// Any successful post ends the screen without reading the response.
					if(requestType.equals("POSTCALL")){
						finish();
					}else{
						// The list is cleared before parsing, and only a reply whose "func" is
						// "recv_list" refreshes the adapter and closes the progress dialog; "data"
						// must be a string holding a JSON array.
						mList.clear();
						JSONObject jsonobject = new JSONObject(response);
						if(jsonobject.getString("func").equals("recv_list")){
							JSONArray jsonArray = new JSONArray(jsonobject.getString("data"));
							for(int i=0;i<jsonArray.length();i++){
								JSONObject js = jsonArray.getJSONObject(i);
								item = new HashMap<String, String>();
								// For identity "1" rows map iintid, iname and hid; for "0" they
								// map ausername, aname and director; any other identity adds empty
								// rows.
								if(uident.equals("1")){//住戶
									item.put("id",js.getString("iintid"));
									item.put("name",js.getString("iname"));
									item.put("dd",js.getString("hid"));
								}else if(uident.equals("0")){//管理員
									item.put("id",js.getString("ausername"));
									item.put("name",js.getString("aname"));
									item.put("dd",js.getString("director"));
								}
								mList.add(item);
							}
							
							mSimpleAdapter.notifyDataSetChanged();
							cancelProgressDialog();
						}
					}
				}catch(Exception e){
					// A parse failure leaves the adapter unrefreshed but still closes the progress
					// dialog so the screen is usable.
					e.printStackTrace();
					cancelProgressDialog();
				}
			}
			
			@Override
			public void notifyError(String requestType, com.android.volley.VolleyError error){
				cancelProgressDialog();
				ShowDialog("系統提示","無法連線，請稍後在試。");
			}
			
		};
	}
	
	
	/**
	 * Binds "dd" and "name" through SimpleAdapter; getView returns the superclass view unchanged.
	 */
	public class SpecialAdapter extends SimpleAdapter{
		private int[] colors = new int[] {0x00000000, 0xcfffffff };

		public SpecialAdapter(Context context,List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = super.getView(position, convertView, parent);
			
			return view;
		}
		
	}
	
	/**
	 * The dialog cannot be cancelled by the user, so it stays up until cancelProgressDialog runs
	 * from one of the callback paths.
	 */
	private void progressDialog(Context cont) {
		mProgressDialog = new ProgressDialog(cont);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	private void cancelProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
