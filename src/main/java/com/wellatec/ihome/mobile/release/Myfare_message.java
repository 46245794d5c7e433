/*
 * Shows a list of messages fetched from the server for the user whose login fields are stored in
 * the "MYFARE_MOBILE" preferences. onCreate reads those fields, builds the list with a header row
 * and SpecialAdapter, shows a blocking progress dialog, then sends one GET whose query depends on
 * uident. The callback built in initVolleyCallback fills the shared mList, clears the saved
 * new-message marks, refreshes the adapter and sets the launcher badge. SpecialAdapter reads
 * mList, markNew and splitStringArray to shade rows, and tapping a row opens Myfare_message_detail
 * with that row's date, title and longtext.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_message extends Activity {
	private ListView mListView;
	/**
	 * The same list object is handed to SpecialAdapter, so clearing and adding here followed by
	 * notifyDataSetChanged is what redraws the rows.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();
	private HashMap<String, String> item;
	private SpecialAdapter mSimpleAdapter;
	public String uname = "";
	public String upass = "";
	public String iintid = "";
	public String comid = "";
	public String uident = "";	
	private ProgressDialog mProgressDialog;
	private Htmlcallback mResultCallback = null;
	private Callhttpback mVolleyService;
	private static String NOTIFY_KEY = "myfare_notify";
	Integer xno0 = 0;
	/**
	 * Comma-separated create_date values saved as new; for example "A,B" marks rows whose
	 * create_date is exactly "A" or "B".
	 */
	String xno0t;
	String xno0s;
	String[] splitStringArray;
	/**
	 * Becomes "1" in notifySuccess when xno0t holds anything other than empty or "0"; getView only
	 * shades rows while it is "1".
	 */
	public String markNew = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_message);
		// Must run before the next line because mResultCallback is passed to Callhttpback's
		// constructor; swapping them would pass null.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback ,this);
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		comid = settings.getString("comid", "");
		iintid = settings.getString("iintid", "");
		uname = settings.getString("username", "");
		uident = settings.getString("uident", "");
		// Only uident "1" or "2" loads the saved new-message dates. For other roles xno0t stays
		// null, so notifySuccess leaves markNew at "0" and nothing is highlighted.
		if(uident.equals("1") || uident.equals("2")){
			xno0t = settings.getString("xno0t", "");
			xno0s = settings.getString("xno0", "");
			// An empty stored count leaves xno0 at its initial 0.
			if(xno0s.equals("")||xno0s.equals(null)){
				xno0s = "";				
			}else{
				xno0 = Integer.valueOf(xno0s);  //超過2147483647就會error
			}			
		}
		mListView = findViewById(R.id.main_message_listview1);
		LayoutInflater inflator = LayoutInflater.from(Myfare_message.this);
		// The header is added as not selectable, and getItemAtPosition in the click handler
		// accounts for its row, so taps map to the right message.
		mListView.addHeaderView(inflator.inflate(R.layout.main_message_list_title, null), null, false);
		// Keys are bound in order: title to textView1, create_date to textView2, longtext to
		// textView3.
		mSimpleAdapter = new SpecialAdapter(Myfare_message.this, mList, R.layout.main_message_list, 
				new String[]{"title","create_date","longtext"}, 
				new int[]{R.id.main_message_list_textView1,R.id.main_message_list_textView2 ,R.id.main_message_list_textView3});
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		// The dialog cannot be cancelled by the user; only cancelProgressDialog, called from the
		// callback, closes it.
		this.progressDialog(Myfare_message.this);
		
		// Role "0" sends the stored iintid, while the other roles send the username in the iintid
		// parameter. Roles "3" and "4" make the same type=4 request. Any other uident sends
		// nothing.
		switch(uident){
		case "0":		
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+iintid.trim()+"&type=1");
			break;
		case "1":
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+uname.trim()+"&type=1&ident=0");
			break;
		case "2":
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+uname.trim()+"&type=1&ident=1");			
			break;
		case "3":
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+uname.trim()+"&type=4");
			break;				
		case "4":
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+uname.trim()+"&type=4");
			break;				
		default:
			break;
		}
	    Log.e("======Message Link",MyfareStartup.location_str+"/mobile_and/get_message.php?comid="+comid.trim()+"&iintid="+uname.trim()+"&type=1&ident=0");
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        	  @Override 
        	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		    HashMap<String, String> objItem = (HashMap<String, String>) parent.getItemAtPosition(position);
              	    String date =objItem.get("create_date");
                  	String title =objItem.get("title");
                    String content =objItem.get("longtext");
                    // An extra value of 0, which is also the default when the extra is missing,
                    // means there is no notification to cancel.
                    int notification_id = getIntent().getIntExtra("notify", 0);
        			if (notification_id != 0) {
        				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notification_id);
        			}
              	    Intent intent=new Intent(Myfare_message.this, Myfare_message_detail.class);
              	    intent.putExtra("cdate" , date );
              	    intent.putExtra("title" , title );
              	    intent.putExtra("content" , content );
			        startActivity(intent);	
        	  } 
        });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	switch (keyCode) {//辨別哪個按鍵被按下 
		    // Back opens Myfare_myinfo and closes this screen. This is the only case handled.
		    case KeyEvent.KEYCODE_BACK://如果按下Back鍵 
			Intent intent2 = new Intent(this,Myfare_myinfo.class);
			startActivityForResult(intent2, 0);
			finish();
		}
		return false;
	}

	public void ShowDialog(String title,String message){
		try{
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle(title);
		   builder.setMessage(message);
		   // The OK button has no action beyond closing the dialog.
		   builder.setPositiveButton("確定",new DialogInterface.OnClickListener(){
			   public void onClick(DialogInterface dialog, int which)
		       {
		       }
		   });
		   builder.show();
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
	}
	public void doVibrate(int ID) {
	    Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	    // ID 0 vibrates for 50 ms and ID 1 for 100 ms. Any other ID does nothing.
	    switch (ID) {
	    case 0:
	        vibrator.vibrate(50);
	        break;
	    case 1:
	        vibrator.vibrate(100);
	        break;
	    }
	}
	@Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so MyfareApp is told when this screen is in front.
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
                try {
				    // Cleared first so that each response replaces the rows instead of appending
				    // to them.
				    mList.clear();
					JSONObject jsonObjRecv = new JSONObject(response);
					// For any other func value the list stays cleared but the adapter is not
					// notified, and only the dialog is closed.
					if(jsonObjRecv.getString("func").equals("msg")){
					   if((xno0t == null||xno0t.equals("")||xno0t.equals("0"))){
						
					   }else{
						   splitStringArray = xno0t.split(",");
						   markNew = "1";
					   }
					   JSONArray messages = new JSONArray(jsonObjRecv.getString("data"));
		               // Each message must have all seven keys, because getString throws
		               // JSONException when a key is missing. The catch below then closes the
		               // dialog, and rows added so far stay in mList without a refresh.
		               for(int i=0;i<messages.length();i++){
					       JSONObject jsonObject  = messages.getJSONObject(i);
						   item = new HashMap<String, String>();
						   item.put("id", jsonObject.getString("id"));
						   item.put("title", jsonObject.getString("title"));
						   item.put("context", jsonObject.getString("context"));
						   item.put("longtext", jsonObject.getString("longtext"));
						   item.put("create_date", jsonObject.getString("create_date"));
						   item.put("send_date", jsonObject.getString("send_date"));
						   item.put("is_read", jsonObject.getString("is_read"));
						   // Only role "1" gets chknew and ctime. A row gets "Y" and its date in
						   // ctime when its create_date equals any saved new date; otherwise it
						   // gets "N" and an empty ctime.
						   if(uident.equals("1")){
							   item.put("chknew", "N");
							   item.put("ctime", "");
							   if(markNew.equals("1")){
								   for(String newDate : splitStringArray){
								       if (jsonObject.getString("create_date").equals(newDate)){
								    	   item.put("ctime", newDate); 
									       item.put("chknew", "Y");
								       }
								   }															   
							   }
						   }
						   mList.add(item);
		               }
		               // After the list is shown, the saved new-message marks are reset so the
		               // next visit starts unmarked. markNew and splitStringArray keep this visit's
		               // values, so highlights persist until the activity is recreated.
		               SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		               SharedPreferences.Editor editor = settings.edit();
		               editor.putString("xno0", "0");
		               editor.putString("xno0t", "");
		               editor.apply();
					   mSimpleAdapter.notifyDataSetChanged();					 
					   // Sets the launcher badge to the count returned by FnOperationUnread.
					   FnToolString.FnSetShortcutBadger(getApplicationContext(), FnToolString.FnOperationUnread(Myfare_message.this.getApplicationContext()));										   
					}
					// The dialog is closed on the success path and also in the catch, so a parse
					// failure does not leave the screen blocked.
					Myfare_message.this.cancelProgressDialog();
		        } catch (Exception ex) {
					ex.printStackTrace();
					Myfare_message.this.cancelProgressDialog();	        	
		        }                           
            }
            @Override
            public void notifyError(String requestType,VolleyError error) {
            	// A network failure closes the progress dialog and shows a retry message.
            	Myfare_message.this.cancelProgressDialog();
            	Myfare_message.this.ShowDialog("系統提示", "無法連線，請稍後在試。");            	
            }
        };
    }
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
		// The null check covers calls made before progressDialog has created the dialog.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
	 /**
	  * Extends SimpleAdapter so that rows for role "1" can be shaded when their create_date is in
	  * the saved new list.
	  */
	 public class SpecialAdapter extends SimpleAdapter {
		 Map<Integer,Boolean> map = new HashMap<>();
		 private int[] colors = new int[] { 0x00000000, 0xd0ff0000 };
		 private List<? extends Map<String, ?>> mList1;
		 LayoutInflater mInflater;
		 public SpecialAdapter(Context context, List<HashMap<String,String>> data,
		         int resource, String[] from, int[] to) {
		     super(context, data, resource, from, to);
		     mInflater = LayoutInflater.from(context);
		     mList1 = data;
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			    View view = super.getView(position, convertView, parent);
			    // Recycled row views keep their old background, so it is reset before deciding
			    // whether this row is highlighted.
			    view.setBackgroundResource(0);
				
				// Reads the activity's mList, which is the same list passed to the constructor as
				// mList1.
				final HashMap<String, String> item = mList.get(position);
		    	   if(Myfare_message.this.uident.equals("1")){
		    		   String mcdate = item.get("create_date");
		    		   if(Myfare_message.this.markNew.equals("1")){
		    			   // Highlight entries whose create_date is listed as new
		    			   for(String newDate : Myfare_message.this.splitStringArray){
		    				   if (mcdate.equals(newDate)){
		    					   view.setBackgroundResource(R.drawable.darkgray);
		    				   }			    				 				    				   
		    			   }
		    		   }
		    	   }
		    	
	          return view;
		 }
         }
}
