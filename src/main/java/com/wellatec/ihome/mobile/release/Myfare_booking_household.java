/*
 * Lists the households returned by a server query and lets the user open one of them or jump to
 * the reservation lists. onCreate resets two stored flags, binds the list to SpecialAdapter over
 * mList, and requests A_household.php through Callhttpback. The response arrives in the
 * Htmlcallback built by initVolleyCallback, which refills mList and refreshes the adapter. A
 * progress dialog is shown before the request and dismissed on success, on a parse failure or on a
 * network error. Tapping a row opens Myfare_booking_household_new for that row, and the two
 * buttons open Myfare_booking_reservelistall with "all" or "today".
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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

public class Myfare_booking_household extends Activity {
	public String iextid;
	/**
	 * Copy of iextid that is handed to the reservation list screens as main_iextid.
	 */
	public String agent_iextid;
	public String iintid;
	public String comid;
	public String rid;
	public String room;
	public String timeid;
	public String bdate;
	public String exclusive;
	public String user_type;
	
	private ListView mListView;
	private ProgressDialog mProgressDialog;
	private SpecialAdapter mSimpleAdapter;
    /**
     * Rows shown by the list; the adapter, getView and the click handler all index this same list
     * by position, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();
	/**
	 * Scratch reference for the row being built in notifySuccess; each parsed row gets a new map.
	 */
	private HashMap<String, String> item;
	private ImageView main_comm_btn_13;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback=null;
	private Button main_booking_household_bt1,main_booking_household_bt2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_booking_household);
        // The callback must exist before Callhttpback is constructed because it is passed into the
        // constructor; swapping these two lines would hand over null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback,this);
        
        SharedPreferences mPrefs = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		// 設定xno1的值為「0」（標示訊息）
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("xno1", "0");
		editor.putString("xno1t", "");
		editor.apply();
		
		// Updates the launcher badge with the count FnOperationUnread returns, after the flags
		// above have been reset.
		FnToolString.FnSetShortcutBadger(getApplicationContext(), FnToolString.FnOperationUnread(getApplicationContext()));
		
		main_booking_household_bt1 = (Button)findViewById(R.id.main_booking_household_bt1);
        main_booking_household_bt2 = (Button)findViewById(R.id.main_booking_household_bt2);
		Intent intent = getIntent();
		// The launch intent must carry extras with main_iextid; without extras this line throws
		// before the list is set up.
		iextid = (String) intent.getExtras().get("main_iextid");
		agent_iextid = iextid;
		user_type = (String) intent.getExtras().get("user_type");
		//
		mListView = (ListView) findViewById(R.id.main_booking_household_listview1);
		// Maps each row's hid, iname and ivalue to three text views; row backgrounds are then set
		// by SpecialAdapter.getView.
		mSimpleAdapter = new SpecialAdapter(this, mList,
							R.layout.main_booking_household_list,
							new String[] {"hid", "iname", "ivalue"},
							new int[] {R.id.main_booking_household_list_textView1,R.id.main_booking_household_list_textView2,R.id.main_booking_household_list_textView4});
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		//
		String URL = MyfareStartup.location_str + "/mobile_and/A_household.php?iextid=" + iextid.trim() + "&director=1";
		getData(URL);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	            // position matches mList because the adapter was built on that same list.
	            HashMap<String, String> item = mList.get(position);
				// 呼叫
				Intent mainIntent = new Intent(Myfare_booking_household.this, Myfare_booking_household_new.class);
				// 轉換的同時，也傳遞資料(房屋編號)
				mainIntent.putExtra("iintid",item.get("iintid"));
				mainIntent.putExtra("nickname",item.get("iname"));
				// 同上
				mainIntent.putExtra("hid",item.get("hid"));
				// 呼叫
				startActivity(mainIntent);
				// This screen closes on selection; the detail screen's back key and
				// backtolifebutler start a fresh copy with main_iextid and user_type.
				finish();
			}
		});
		
		main_booking_household_bt1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 準備執行換頁
				Intent nextPage = new Intent(Myfare_booking_household.this,
						Myfare_booking_reservelistall.class);
				nextPage.putExtra("main_iextid", agent_iextid);
				nextPage.putExtra("main_all_today", "all");
	            // Request code 0; onActivityResult acts only on result code 1, whatever the
	            // request code.
	            startActivityForResult(nextPage, 0);
			}
		});		
		
		main_booking_household_bt2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 準備執行換頁
				Intent nextPage = new Intent(Myfare_booking_household.this,
						Myfare_booking_reservelistall.class);
				nextPage.putExtra("main_iextid", agent_iextid);
				nextPage.putExtra("main_all_today", "today");
	            startActivityForResult(nextPage, 0);
			}
		});		
		
		main_comm_btn_13 = (ImageView)findViewById(R.id.main_comm_btn_13);
		main_comm_btn_13.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(Myfare_booking_household.this,
						MyfareActivity.class);	
		        startActivity(mainIntent);
		        finish();
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MyfareActivity and closes this screen; false is returned for every key, back
        // included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// 準備執行換頁
    		Intent nextPage = new Intent(this, MyfareActivity.class);
                startActivityForResult(nextPage, 0);
            finish(); 
        }
        return false;
    }
	
	// 取得 json 資料
	public void getData(String URL) {
		// Shows the blocking dialog before the request; it stays up until one of the callback
		// methods cancels it.
		progressDialog(this);
		mVolleyService.getDataVolley("GETCALL", URL);
	}
	
	public void ShowDialog(String title,String message){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
	        builder.setMessage(message);
	        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	    	   

	           public void onClick(DialogInterface dialog, int which) {
	              // Do nothing but close the dialog
	        	   
	           }
	        });
	        builder.show();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    // Result code 1 from a launched screen sends the user to Myfare_booking_reservelist for
	    // the same iextid and closes this one.
	    if(resultCode == 1){

    		Intent NextPage = new Intent(this,Myfare_booking_reservelist.class);
    		NextPage.putExtra("main_iextid", iextid);
        	startActivityForResult(NextPage, 0 );
        	finish(); 
	       
	    }
	}
	
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback(){
			
			@Override
			public void notifySuccess(String requestType,String response)   {
	            try {
	            	    // Cleared first so each response replaces the previous rows instead of
	            	    // appending; if func is not household_list the list stays empty.
	            	    mList.clear();
		            	    JSONObject result = new JSONObject(response);
		                    String status = result.getString("func");
		                    if(status.equals("household_list")){
		                        JSONArray dataobj = new JSONArray(result.getString("data"));
	                            for(int i=0;i<dataobj.length();i++){
	                            	JSONObject row = dataobj.getJSONObject(i);
			                    	item = new HashMap<String, String>();
			                    	item.put("iextid",row.getString("iextid"));
			                    	// hid is stored wrapped in parentheses, e.g. A12 becomes
			                    	// (A12); this is what the row shows and what the detail screen
			                    	// puts in front of the nickname in its title.
			                    	item.put("hid","("+row.getString("hid")+")");
			            			item.put("iname",row.getString("iname"));
			    					item.put("ivalue",row.getString("ivalue"));
			    					item.put("ilocaladdr",row.getString("ilocaladdr"));
			    					item.put("stat",row.getString("stat"));
			    					item.put("iintid",row.getString("iintid"));
			                    	mList.add(item);
		                    	}
		                        mSimpleAdapter.notifyDataSetChanged();
		                    	
		                    }
		                    cancelProgressDialog();
	            	}catch (Exception e) {
	            		// A malformed response or a missing key still dismisses the dialog, so the
	            		// screen is not left blocked.
	            		cancelProgressDialog();
	            		e.printStackTrace();
	            	}

	        }

	        @Override
	        public void notifyError(String requestType,VolleyError error)  {

	            cancelProgressDialog();
	            ShowDialog("系統提示","無法連線，請稍後在試。");
	        }
		};
	}
	
	/**
	 * Creates a new non-cancelable horizontal dialog on each call; mProgressDialog keeps only the
	 * latest one, which is the one cancelProgressDialog dismisses.
	 */
	private void progressDialog(Context context)	{
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	private void cancelProgressDialog()		{
		// Null when no request has been made yet.
		if (mProgressDialog != null)			{
			mProgressDialog.dismiss();
		}
	}
	// SpecialAdapter
	public class SpecialAdapter extends SimpleAdapter {

	    /**
	     * Background colors chosen by a row's stat: "1" picks the first entry, any other value the
	     * second.
	     */
	    private int[] colors = new int[] { 0xff, 0xd0ff0000 };

	    public SpecialAdapter(Context context, List<HashMap<String, String>> items,
	            int resource, String[] from, int[] to) {
	        super(context, items, resource, from, to);

	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = super.getView(position, convertView, parent);
	        // stat is read from mList rather than through the adapter; both refer to the list
	        // passed to the constructor, so positions line up.
	        HashMap<String, String> data=mList.get(position);
			String stat = data.get("stat");
	        if (stat.equals("1")) {
	           view.setBackgroundColor(colors[0]);
			} else {
	           view.setBackgroundColor(colors[1]);
			}

	        return view;
	    }
	}

}
