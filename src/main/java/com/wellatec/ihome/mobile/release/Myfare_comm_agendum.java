/*
 * Shows a list of assigned items fetched from a server, shading rows whose titles appear in stored
 * notification text. On creation it reads the stored login and new-item markers, shows a blocking
 * progress dialog and requests the account ids. The shared Htmlcallback turns an "iintid" reply
 * into a list request, and turns a "comm" reply into rows for SpecialAdapter. Searching and
 * returning from a detail or add screen with result 3 both reuse u_comm_admin.php through the same
 * callback, which clears and rebuilds mList. Tapping a row clears the stored new-item markers and
 * opens the detail screen.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_comm_agendum extends Activity {

	/**
	 * Scratch map rebuilt for each JSON element in notifySuccess and then added to mList.
	 */
	private HashMap<String,String> item=null;
	/**
	 * Backing data for mSimpleAdapter, also read by index in SpecialAdapter.getView, so both must
	 * keep referring to this same list object.
	 */
	private ArrayList<HashMap<String,String>> mList=new ArrayList<HashMap<String,String>>();

	private SpecialAdapter mSimpleAdapter;
	private ListView mListView;
	
    private ProgressDialog mProgressDialog;
	
    public int threadid;    
    /**
     * Empty until an "iintid" reply arrives, so a search or reload before then sends empty comid
     * and iintid.
     */
    public String comid = "";                   //社區代號
    public String iintid = "";                  //住戶代號
    public String uname;        	      			//使用者帳號
    public String upass;        	      			//使用者密碼
    public String uident;																//使用者身分
    public String str41;        	      			//通訊存儲
        
    private Callhttpback mVolleyService;				//呼叫api
    private Htmlcallback mResultCallback = null;
	public Context cont;		

	
	String [] splitStringArray;							//切割要讀取的資料
	/**
	 * Parsed from the stored "xno41" string and left at 0 when that string is empty.
	 */
	Integer xno41 = 0;											//是否有要讀取的資料 1(有)
	String xno41s = "";											//是否有要讀取的資料 1(有)
	String xno41t = "";											//要讀取的資料
	/**
	 * Becomes "1" when a "comm" reply arrives while xno41t holds a value other than "" or "0";
	 * both row flagging and row shading check it.
	 */
	public String markNew = "0";							//標記是否有要讀取的資料

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_comm_agendum);
    
        //建立呼叫api介面
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback,this);
        cont = this ;

		//設定執行序
		threadid = 0;
		
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");
		uident = settings.getString("uident", "");
		
		xno41t = settings.getString("xno41t", "");
		xno41s = settings.getString("xno41", "");	
		str41 = settings.getString("str41","");
		
		// An empty stored value keeps xno41 at 0; any other value is parsed as an integer.
		if (xno41s.equals("") ||  xno41s.equals(null) ){
			xno41s = "";
		}else{
			xno41 = Integer.valueOf(xno41s);
		}

    	mListView = (ListView)findViewById(R.id.main_comm_agendum_listview1);
    	
		//設定標題資料顯示
    	mListView.addHeaderView((LayoutInflater.from(Myfare_comm_agendum.this)).inflate(R.layout.main_comm_agendum_list_title, null));
		
		// The six keys fill the six text views in order; threadid, transed, hid, chknew and ctime
		// stay in each map for the click handler but are not displayed.
		mSimpleAdapter   = new SpecialAdapter(this,mList,R.layout.main_comm_agendum_list, 
	                                    new String[]{"seq", "ftitle", "fdatetime","occupation","rep", "exe"}, 
	                                    new int[]{R.id.main_comm_agendum_list_textView1, R.id.main_comm_agendum_list_textView2,
	                                    					R.id.main_comm_agendum_list_textView3,R.id.main_comm_agendum_list_textView4,R.id.main_comm_agendum_list_textView5,R.id.main_comm_agendum_list_textView6});
        mListView.setItemsCanFocus(true); 
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);  
        
        // Shown before the request so it covers the whole chain; it stays up until the "comm"
        // reply, a parse failure or a network error dismisses it.
        progressDialog(Myfare_comm_agendum.this);
        
        
        // Accounts with uident "1" call checklogintype.php with ident=1, all others call
        // get_iintid.php; both replies go to the same callback.
        if (uident.equals("1")){
        	mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
        }else{
        	mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_iintid.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim()));
        }
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
					
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
            	try {
                // getItemAtPosition takes the header row into account, so the position maps to the
                // right row map.
                HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
            	
            	String threadid = map.get("threadid" );
            	String transed = map.get("transed" );
            	String ctime = map.get("ctime" );
            	String chknew = map.get("chknew" );

            	SharedPreferences settings = Myfare_comm_agendum.this.getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
            	SharedPreferences.Editor editor = settings.edit();

            	// While new items are marked, a tap stores xno41 as "0" and xno41t as empty and
            	// refreshes the launcher badge count through FnToolString.
            	if (markNew.equals("1")){
	            	xno41 = 0 ;
	            	xno41t = "";
	            	xno41s = xno41+"";
	
	            	editor.putString("xno41t",xno41t);
	            	editor.putString("xno41",xno41s);
	            	editor.apply();
	            	FnToolString.FnSetShortcutBadger(getApplicationContext(),FnToolString.FnOperationUnread(getApplicationContext())); 
            	}
            	
	             Intent i = new Intent(Myfare_comm_agendum.this,Myfare_comm_agendum_detail.class);
	          		 i.putExtra("threadid", threadid);
	          		 i.putExtra("transed", transed);

	             // Request code 0; the detail screen's result code is handled in onActivityResult.
	             startActivityForResult(i, 0);

            	} catch (Exception e) {
            		e.printStackTrace();
            	} 
                
            }
        }     
          );	
        
        
        
        //查找
        Button btnSearch = (Button)this.findViewById(R.id.main_comm_agendum_btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
					//取得輸入搜尋文字
	        TextView searchText =(TextView) findViewById(R.id.main_comm_agendum_searchText);
	        String key = searchText.getText().toString().trim();
	        try {
	        	// Encodes spaces and non-ASCII text for the query string; if encoding throws, the
	        	// raw trimmed text is sent.
	        	key = URLEncoder.encode(key, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        }
	        	//搜尋
      	  mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/u_comm_admin.php?comid="+comid.trim()+"&iintid="+iintid.trim()+"&key="+key);
          
			}
            	
        });
        
			}
  
		//攔截按鍵
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// Back opens Myfare_comm and finishes this screen instead of just returning.
			if (keyCode == KeyEvent.KEYCODE_BACK ){  //返回鍵
		      Intent intent = new Intent();
		      intent.setClass(Myfare_comm_agendum.this, Myfare_comm.class);        
		        startActivity(intent);
		        finish();      
			}
		  return false;
		}
		
		/**
		 * Simple message box whose only button closes it.
		 */
		public void ShowDialog(String title, String message){ 
			try {
					
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    		alertDialog.setTitle(title);
	    		alertDialog.setMessage(message);  
	    		alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener(){  
	        		public void onClick(DialogInterface dialog, int which) {  
	        			
	        		}
	    		});
	  
	    		alertDialog.show();
	    			
	    	
	 		}catch (Exception e) {
	     e.printStackTrace();
	 		}	
		}
	    
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);  
			// Result 1 closes this screen too; result 3 reloads the full list without a search
			// key.
			if (resultCode == 1){
				finish();
			}else if(resultCode == 3){	
	    	  mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/u_comm_admin.php?comid="+comid.trim()+"&iintid="+iintid.trim());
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
    
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {  

		// Only uident "0" gets the add item, with id 0, which onOptionsItemSelected matches.
		if (uident.equals("0")){
			menu.add(0, 0, 0, "新增交辦事項");
	 	}  
	     return super.onCreateOptionsMenu(menu);  
	}   
	@Override    
	public boolean onPrepareOptionsMenu(Menu menu) {  
	      return super.onPrepareOptionsMenu(menu);  
	 }   
	@Override    
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch( item.getItemId() )
 		{
 			//新增交辦事項
			case 0:
				Intent intent = new Intent(Myfare_comm_agendum.this,Myfare_comm_agendum_new.class);
				// The add screen's result also goes through onActivityResult, so returning 3
				// reloads the list.
				startActivityForResult(intent, 0);
       	return true;
		}
 		return super.onOptionsItemSelected(item);
	} 
     
	
	// Volley Callback interface
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
		@Override
		public void notifySuccess(String requestType, String response) {
			String reqType ;

			try {	
				// Runs on every successful reply, including the "iintid" one, before the func
				// value is checked.
				mList.clear();
				JSONObject jsonObject = new JSONObject(response);	
				reqType = jsonObject.getString("func");

				if (reqType.equals("comm")){
					
					if (!xno41t.equals("") && !xno41t.equals(null) && !xno41t.equals("0") ){
						// For example, xno41t "a,b" splits into ["a","b"], and rows whose
						// fdatetime equals "a" or "b" are flagged below.
						splitStringArray = xno41t.split(",");
						markNew = "1";
					}
					JSONArray ja = new JSONArray(jsonObject.getString("data"));
					for (int i=0; i<ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);	
 						item = new HashMap<String,String>();  						
 						   
 						item.put("seq", jo.getString("seq"));	
 						item.put("threadid", jo.getString("threadid"));	
 						item.put("ftitle", jo.getString("ftitle"));	
 						item.put("fdatetime", jo.getString("fdatetime"));	
 						item.put("rep", jo.getString("rep"));	
 						item.put("exe", jo.getString("exe"));	 								
 						item.put("hid", jo.getString("hid"));
 						item.put("occupation", jo.getString("occupation"));
 						item.put("transed", jo.getString("transed"));
 						// Defaults for rows that do not match any stored entry.
 						item.put("chknew", "N");
 						item.put("ctime", "");
 						

 						if (markNew.equals("1")){

 							for (String temp_string : splitStringArray){
 								// A match sets chknew to "Y" and ctime to the matched entry.
 								if (jo.getString("fdatetime").equals(temp_string) ){
 									item.put("ctime", temp_string);
 									item.put("chknew", "Y");
 								}
 							}
 						}
 						
 							
 						mList.add(item);			
					}

					// The adapter is notified once, after the whole list is rebuilt.
					mSimpleAdapter.notifyDataSetChanged();	
	    	cancelProgressDialog();
				
				}else if(reqType.equals("iintid")){
					// The ids are stored for later searches and reloads, then chained into the
					// list request while the dialog stays up.
					comid = jsonObject.getString("comid");
			 		iintid = jsonObject.getString("iintid");

					mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/u_comm_admin.php?comid="+comid.trim()+"&iintid="+iintid.trim());
				}
			}catch (Exception e) {
			  e.printStackTrace();
			  // A missing key or bad JSON abandons the rebuild and closes the dialog without any
			  // message.
			  cancelProgressDialog();
    	}	

		}
	@Override
	public void notifyError(String requestType, VolleyError error) {
		// Network failures close the dialog and show a retry message.
		cancelProgressDialog();
		ShowDialog("系統提示","無法連線，請稍後在試。");
	}

	};
}
	        

	//特殊調整listview顏色
  public class SpecialAdapter extends SimpleAdapter {   
  	
  	Map<Integer, Boolean>    map = new HashMap<Integer, Boolean>();  
  	
  	LayoutInflater   mInflater;
  	
  	private List<? extends Map<String, ?>> mList1;   
  	public SpecialAdapter(Context context, List<HashMap<String, String>> data,
  	                     int resource, String[] from, int[] to) {
  	  super(context, data, resource, from, to);   
  	  mInflater = LayoutInflater.from(context);  
  	  mList1 = data;   

  	}   
  	@Override   
  	public View getView(int position, View convertView, ViewGroup parent) {   
  	   // SimpleAdapter binds the six text fields; this method only changes the background.
  	   View v =  super.getView(position, convertView, parent);
	   
  	   // Position is the adapter position without the header, which matches the mList index
  	   // because the adapter was built on this same list.
  	   HashMap<String, String> inputMap = mList.get(position );
  	 
  	   // Reset to white on every call because a recycled convertView may still carry the dark
  	   // background of another row.
  	   v.setBackgroundResource(R.drawable.white);
  	   if (markNew.equals("1")){

	   	String str41s = str41.trim();
	   	
	   	// For example, "委員交辦 主題: A 有回覆=委員交辦 主題: B 新交辦事項" splits into two entries, which clean to
	   	// "A" and "B" below, so rows titled A or B turn dark gray.
	   	String[] splitStrings = str41s.split("=");
	   	// A second copy lets each suffix be removed separately without affecting the other
	   	// comparison.
	   	String[] splitStrings2 = str41s.split("=");
	   	
	   	for (int i=0; i<splitStrings.length; i++){
	   	  
	   	 splitStrings[i] = splitStrings[i].replace("委員交辦 主題: ", "");
	   	 splitStrings[i] = splitStrings[i].replace(" 有回覆", "");
	   	 
	   	 String ftitle = inputMap.get("ftitle" );

	   	 if (ftitle.equals(splitStrings[i])){
	     	v.setBackgroundResource(R.drawable.darkgray);   
	 			}
	   	 
	   	 splitStrings2[i] = splitStrings2[i].replace("委員交辦 主題: ", "");
	   	 splitStrings2[i] = splitStrings2[i].replace(" 新交辦事項", "");
	   	 if (ftitle.equals(splitStrings2[i])){
	     	v.setBackgroundResource(R.drawable.darkgray);    
	   	 }

	   	} //end for
	  	 }
			return v;   
  	}   
  }



    /**
     * A horizontal dialog that cannot be cancelled, so only cancelProgressDialog closes it.
     */
    private void progressDialog(Context context){
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

     private void cancelProgressDialog(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

} //end Myfare_comm_agendum
