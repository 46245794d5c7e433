/*
 * Collects an execution result for a day-plan item and submits it through
 * UploadAsync_dayplan_result. onCreate builds the Volley callback and service, reads the stored
 * credentials and comid, and prefills the result and cost fields from intent extras. It then
 * presets a date picker and sends a login-type check request, whose reply only closes the progress
 * dialog it opened. The OK button validates the result text and sends it with the item fields, the
 * completion flag, the next date and a 0/1 type flag. The task answers through uploadCallback, and
 * an incoming result hides the next-date and completion sections.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import tool.FnToolString;

public class Myfare_dayplan_detail_result extends Activity {
	
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Credentials and company id come from the MYFARE_MOBILE preferences; uname is also sent as an
	 * upload field.
	 */
	public String uname = "", upass = "", sComid = "", sHid = "";
	public ArrayList<String> hids;
	public MyAdapter adapter;
	public String sName = "", sSex = "", siintid = "", sThreadid = "", sAccessKey="", sAname = "", sTitle = "";
	public String sProblem = "", sResult = "", sCost = "", sDone = "", sPlace = "", sProblemOther = "", sPlaceOther = "";	
	public String sUploadFilePath = "";
	public String sVoucher = "", sId = "", sInfo = "", sNext = "";
	/**
	 * Request codes matched in onActivityResult; both branches only store a file path in
	 * sUploadFilePath.
	 */
	private static int TAKE_PICTURE = 2, SELECT_IMAGE = 3;
	/**
	 * Values passed in by the caller; a non-empty result changes the upload type flag and hides
	 * two layout sections.
	 */
	public String result = "", state = "", cost = "";
	private ProgressDialog mProgressDialog;

    private Htmlcallback mResultCallback = null;
    private Callhttpback mVolleyService;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_dayplan_detail_result);
        // This must run before the service is built, because mResultCallback is handed to the
        // Callhttpback constructor and would still be null if these two lines were swapped.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
	
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");
		sComid = settings.getString("comid", "");
		
		Intent intent = getIntent();
		try{
			result = intent.getExtras().getString("result");// 取得執行結果
			state = intent.getExtras().getString("state");// 取得狀態
			cost = intent.getExtras().getString("cost");// 取得費用
		} catch (Exception e) {
			result = "";
			state = "";
			cost = "";
		}

		// Normalising to empty strings lets the equals calls below and in the OK handler run
		// without null checks.
		if( result == null ) result = "";
		if( state == null ) state = "";
		if( cost == null ) cost = "";
		
		EditText edit_result = (EditText) findViewById(R.id.main_dayplan_detail_result_EditResult);
		if( result.equals("") == false ){
			edit_result.setText(result);
		}
		
		EditText edit_cost = (EditText) findViewById(R.id.main_dayplan_detail_result_editCost);
		if( cost.equals("") == false ){
			edit_cost.setText(cost);
		}

		sId = intent.getExtras().getString("id");
		sAname = intent.getExtras().getString("aname");
		sInfo = intent.getExtras().getString("info");
		
		TextView text_Author = (TextView) findViewById(R.id.main_dayplan_detail_result_textAuthor);
		text_Author.setText(sAname);		
		TextView text_Dayplan = (TextView) findViewById(R.id.main_dayplan_detail_result_textTitle);// 取得工作項目
		text_Dayplan.setText(sInfo); // 設定顯示工作項目
		
		// Get current date by calender
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        // The picker starts at the current year and month, with the day of month plus one.
        int mDay = c.get(Calendar.DAY_OF_MONTH) + 1;
        
        DatePicker dp_p = (DatePicker) findViewById(R.id.datePicker_next);       
        dp_p.updateDate(mYear, mMonth, mDay);	
        
		// Username and password are encoded before they go into the query string; the progress
		// dialog opened by getData stays up until a callback handler dismisses it.
		getData( MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");
		
		
		// Get the Button referred to in the XML layout
		final Button btnOK  = (Button)findViewById(R.id.main_dayplan_detail_result_btnOK);
		// Set a new Listener for the button
		btnOK.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			
			EditText edit_result = (EditText) findViewById(R.id.main_dayplan_detail_result_EditResult);
			sResult = edit_result.getText().toString();
			EditText edit_cost = (EditText) findViewById(R.id.main_dayplan_detail_result_editCost);
			sCost = edit_cost.getText().toString();
			RadioButton radio_result0 = (RadioButton)findViewById(R.id.radio_result_0);
			RadioButton radio_result1 = (RadioButton)findViewById(R.id.radio_result_1);
			DatePicker dp_p = (DatePicker) findViewById(R.id.datePicker_next);   
			// DatePicker months are zero-based, hence the +1; fields are not zero-padded, so month
			// index 2 and day 5 give year-3-5.
			sNext = dp_p.getYear() + "-" + (dp_p.getMonth() + 1) + "-" + dp_p.getDayOfMonth();
			// Only the first radio button counts as done; any other state, including neither being
			// checked, sends 0.
			if( radio_result0.isChecked() ){
				sDone = "1";//完成
			}else{
				sDone = "0";//未完成
			}
			
			// Text equal to the literal string null is rejected like empty text, and a prompt
			// dialog appears instead of an upload.
			if( !sResult.equals("") && !sResult.equals("null") && sResult.isEmpty() == false ){
				// The last upload argument is 0 when no earlier result was passed in, and 1
				// otherwise.
				if( result.equals("") ){
					doFileUpload( sId, sAname, sInfo, sResult, sCost, sDone, uname, sNext, sComid, "0" );						
				}else{
					doFileUpload( sId, sAname, sInfo, sResult, sCost, sDone, uname, sNext, sComid, "1" );						
				}
			}else{
				ShowDialog("系統提示", "請輸入執行結果");
			}//sResult.equals("")		
			}
		});		
		
		// Get the Button referred to in the XML layout  
		final Button btnCancel  = (Button)findViewById(R.id.main_dayplan_detail_result_btnCancel);
		// Set a new Listener for the button
		btnCancel.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			finish();
			}
		});		
		
		// The sections are only hidden; the OK handler still reads the picker and radio button, so
		// their default values are sent.
		if( result.equals("") == false ){
			LinearLayout nextDateLayout = (LinearLayout) findViewById(R.id.layout_nextDdate);
			LinearLayout completeLayout = (LinearLayout) findViewById(R.id.layout_Complete);
			nextDateLayout.setVisibility(View.GONE);
			completeLayout.setVisibility(View.GONE);
		}		
		
	}
	
	/**
	 * Each call creates and shows a new non-cancelable progress dialog before issuing the GET.
	 */
	public void getData(String urlAddress){
		progressDialog(this);
		mVolleyService.getDataVolley("GETCALL", urlAddress);
	}
	
	/**
	 * Shows an alert whose single button only closes it; any failure while showing it is printed
	 * and ignored.
	 */
	public void ShowDialog(String title, String message) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
				
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // For TAKE_PICTURE the returned intent is not read; the path comes from the newest row of
        // the external image store, ordered by descending _ID.
        if( requestCode == TAKE_PICTURE ){
	        if( resultCode == RESULT_OK ){
	            String[] projection = new String[]{               
	                MediaStore.Images.ImageColumns._ID,
	                MediaStore.Images.ImageColumns.DATA, 
	            }; 
	            final Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC"); 
	
	            cursor.moveToFirst();
	            String filePath = cursor.getString( cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA) );
	            Log.d("DBG", filePath);
	            sUploadFilePath = filePath;
	
	        }
	    }else if( requestCode == SELECT_IMAGE ){
	    	if( resultCode == RESULT_OK ){
        	  	// SELECT_IMAGE resolves the returned content URI to a file path through its DATA
        	  	// column. This cursor is closed here, while the managedQuery cursor above is left
        	  	// to the activity.
        	  	Uri selectedImageUri = imageReturnedIntent.getData();
        	  	String[] projection = { MediaStore.Images.Media.DATA };
        	  	Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
        	  	cursor.moveToFirst();
        	  	String selectedImagePath = cursor.getString( cursor.getColumnIndex(projection[0]) );
        	  	cursor.close(); 
        	  	Log.d("DBG", selectedImagePath);
        	  	sUploadFilePath = selectedImagePath;
	    	}        	  	
	    }		
    }	
    
	/**
	 * Success returns result code 10 to the caller and finishes; failure shows a network error
	 * dialog and keeps the entered values.
	 */
	HttpCallback uploadCallback = new HttpCallback() {

		@Override
		public void OnSuccess(String response) throws JSONException {
			setResult(10);
			finish();						
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤","請檢查網路連線!");
		}
	};	
		
	private void doFileUpload(String id, String aname, String info, String result, String cost, String done, String uname, String next, String comid, String type) {
		UploadAsync_dayplan_result upload = new UploadAsync_dayplan_result(this, uploadCallback);
		// The ten values travel as one varargs array in this order, so reordering them changes the
		// index each value lands at.
		upload.execute(id, aname, info, result, cost, done, uname, next, comid, type);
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
			              
    /**
     * Spinner adapter that builds a new black 20sp TextView for every row and dropdown entry,
     * without reusing convertView. Observer registration does nothing and isEmpty always reports
     * false.
     */
    private class MyAdapter implements SpinnerAdapter
    {
    	 
        ArrayList<String> data;
        public MyAdapter( ArrayList<String> data)
        {
            this.data = data;
        }
 
        // 決定每個 item 要呈現的內容 
        public View getView(int position, View convertView, ViewGroup parent)
        {
	        TextView tv = new TextView( getApplicationContext() );
	        tv.setTextColor(Color.BLACK);
	        tv.setTextSize(20);
	        tv.setText( data.get(position) ) ;
	        return tv; 
        }
 
        // 回傳此 adapter 包含多少個 item 
        public int getCount()
        {
            return data.size();
        }
 
        // 請本它 method 直接回傳下面的值
        public Object getItem(int position){ return data.get(position); }
        public long getItemId(int position){ return position; }
        public int getItemViewType(int position){ return android.R.layout.simple_spinner_dropdown_item; }
        public View getDropDownView(int position, View convertView, ViewGroup parent){ return getView(position, convertView, parent); }
        public int getViewTypeCount(){ return 1; }
        public boolean hasStableIds(){ return false; }
        public boolean isEmpty(){ return false; }
        public void registerDataSetObserver(DataSetObserver observer){ }
        public void unregisterDataSetObserver(DataSetObserver observer){ }   
    }	    	
	
	
    /***************************************************** Custom Adapter ************************************************/
    public class SpecialAdapter extends SimpleAdapter {
    	/**
    	 * Row colours are looked up in mList by position rather than in the items passed in, so
    	 * mList needs an entry with a stat key for every displayed position.
    	 */
    	public SpecialAdapter(Context context,  List<HashMap<String, String>> items, int resource,  String[] from, int[] to) {
    	super(context, items, resource, from, to);
    	}
    	/**
    	 * A stat of 1 selects the first entry and anything else selects the second; the modulo by
    	 * colors.length yields index 0 or 1.
    	 */
    	private int[] colors = new int[] { 0x000000FF, 0xD0FF0000};
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    		String stat = mList.get( position).get("stat");
    		if( stat.equals("1") ){
    			int colorPos = 0 % colors.length; 
    			view.setBackgroundColor(colors[colorPos]);
    		}else{
    			int colorPos = 1 % colors.length; 
    			view.setBackgroundColor(colors[colorPos]);
    		}
    	return view;
    	}
    }
    /***************************************************** Custom Adapter ************************************************/    
    
    private void initVolleyCallback(){

        // The success handler ignores the response and only dismisses the progress dialog; the
        // error handler dismisses it and also shows a retry-later dialog.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {
		    		try{
		    		cancelProgressDialog();
		    		}catch (Exception e){
		    			e.printStackTrace();
		    			cancelProgressDialog();
		    		}
            }
 
            @Override
            public void notifyError(String requestType, VolleyError error) {
            	cancelProgressDialog();
            	ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }
    
    /**
     * Builds a horizontal, non-cancelable dialog with a maximum of 100 that this class never
     * advances. The field keeps only the latest dialog, so cancelProgressDialog dismisses only
     * that one.
     */
    private void progressDialog(Context context) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
 
	/**
	 * The null check covers a callback that arrives before any dialog has been created.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}  
	   
}
