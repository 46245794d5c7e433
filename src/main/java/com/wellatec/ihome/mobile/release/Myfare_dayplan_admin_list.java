/*
 * Shows the list of type-2 plans (dtype=2) for the community id kept in SharedPreferences, and
 * lets the user add a new entry for today. onCreate loads the stored login values, builds the
 * Volley wrapper around one shared callback and requests the list, and onResume requests it again.
 * The callback tells requests apart by type: "GETCALL" replaces mList and refreshes the adapter,
 * while "other" (the add request) only triggers a new fetch. Tapping a row opens the detail
 * activity with that row's text and id.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_dayplan_admin_list extends Activity {
	private ProgressDialog mProgressDialog;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	/**
	 * Backing list shared with mSimpleAdapter and refilled by the callback; each map holds "info",
	 * "date" and "id", but the adapter binds only info and date, so id is read back only on row
	 * click.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private HashMap<String,String> item;
	
	public Button dayplan_resident_btaddnew;
	
	/**
	 * yy, mm and dd are set to today's date in onCreate and sent with each new entry; mm is
	 * 1-based because Calendar.MONTH counts from 0, so March gives 2+1=3.
	 */
	public int yy1, mm1, dd1,yy,mm,dd;
	public String uname, upass,comid,aname,iintid,sthreadid;
	private ListView mListView;
	public int threadid;
	public Context cont;
	private SpecialAdapter mSimpleAdapter;	
	

	/**
	 * Android calls onResume right after onCreate as well, so the first launch requests the list
	 * twice; it also refreshes the list after returning from the detail screen.
	 */
	protected void onResume() {		
		super.onResume();
		getData(MyfareStartup.location_str+"/mobile_and/get_mission_plan.php?comid="+comid.trim()+"&dtype=2");
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfare_dayplan_resident_list);
        
        // Must run before the Callhttpback is built, because mResultCallback is passed in by value
        // and would otherwise be null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        
        cont = this;
        
        dayplan_resident_btaddnew = (Button) findViewById(R.id.dayplan_resident_btaddnew);
        mListView = (ListView) findViewById(R.id.listView1);       
        
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_dayplan_resident_list_item, new String[] {"info", "date"},  
                new int[] {R.id.text_content, R.id.text_date}); 
       
        
        // Missing keys default to "", so comid.trim() in the request URLs never meets a null from
        // here.
        SharedPreferences sp = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = sp.getString("username", "");
        upass = sp.getString("password", "");
        comid = sp.getString("comid", ""); 
        // This overwrites the username, so uname holds the login's aname from here on, and that is
        // what the add-new request sends as author.
        uname = sp.getString("aname", "");
                
                
        
        Calendar cal = Calendar.getInstance();
        yy = cal.get(Calendar.YEAR);
        mm = cal.get(Calendar.MONTH) + 1;                
        dd = cal.get(Calendar.DAY_OF_MONTH);
        
        
         mListView.setItemsCanFocus(true);              
         mListView.setAdapter(mSimpleAdapter);       
		 mListView.setTextFilterEnabled(true);     
		 
		 
		 
		 // The progress dialog is shown only once, here; the later fetches from onResume and after
		 // an add run without it, and the callback's cancel then finds it already dismissed.
		 progressDialog(this);
		 getData(MyfareStartup.location_str+"/mobile_and/get_mission_plan.php?comid="+comid.trim()+"&dtype=2");
		 
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {	
					
					// position indexes mList directly, which holds because the adapter was built
					// on this same list.
					HashMap<String,String> map = mList.get(position);
					String info = map.get("info"); 
					String dpId = map.get("id");                                                  
					
					Intent it= new Intent(Myfare_dayplan_admin_list.this, Myfare_dayplan_resident_list_detail.class);
	        		it.putExtra( "info",info);
	        		it.putExtra( "title","委員交辦");
	        		it.putExtra( "dp_id",dpId);
	        		
	        		
					// Request code 0 is not checked in this class; the list is refreshed through
					// onResume when the detail screen closes.
					Myfare_dayplan_admin_list.this.startActivityForResult(it,0);            
				}                                    
		   });
		 
		 
		 dayplan_resident_btaddnew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_dayplan_admin_list.this);
					builder.setTitle("新增交辦事項");


					LayoutInflater inflater = LayoutInflater.from(Myfare_dayplan_admin_list.this);     
				    View textEntryView = inflater.inflate(R.layout.main_booking_reservesure_show, null);
					   //載入自定義的EditText
				    
				final EditText note = (EditText) textEntryView.findViewById(R.id.show_edit1);                 	
				final TextView inputtext = (TextView) textEntryView.findViewById(R.id.show_text1);     
				inputtext.setText("請輸入交辦事項");
				inputtext.setTextSize(20);
				    
					   builder.setView(textEntryView);
		
					   builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							  	String info = note.getText().toString();	
							  	// Blank input and the literal text "null" are rejected and only a
							  	// notice is shown; the entry dialog closes either way.
							  	if(!info.equals("")&&!info.equals("null")&&!info.isEmpty()){
							  		
							  		// Only info is URL-encoded, with the platform default charset,
							  		// so "a b" becomes "a+b"; comid and author (the aname value)
							  		// go in as stored after trimming.
							  		String url=MyfareStartup.location_str+"/mobile_and/put_day_plan.php?comid="+
							  				comid.trim()+"&author="+uname.trim()+"&info="+
							  				URLEncoder.encode(info).trim()+"&dtype=2&yearID="+yy+"&monthID="+mm+"&plan_day="+dd;
							  		// The "other" type makes the callback ignore this response
							  		// body and fetch the list again.
							  		mVolleyService.getDataVolley("other",url);	
							  	}
							  	else{
							  		ShowDialog("系統提示","請輸入交辦事項");
							  	}
							}
						  });
		
					   builder.show();
					  }
			   	});
    }
	public void getData(String urls) {
        mVolleyService.getDataVolley("GETCALL",urls);
    }
	
	/**
	 * The OK button only closes the dialog; exceptions from building or showing it are printed,
	 * not rethrown.
	 */
	public void ShowDialog(String title ,String message){		
		 try{
			  AlertDialog.Builder  builder = new AlertDialog.Builder(this);
			  builder.setTitle(title);
			  builder.setMessage(message);	
			  builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
	
				public void onClick(DialogInterface arg0, int arg1) { 	


				
				}						
				});
			  builder.show();
		  }catch(Exception e){e.printStackTrace();}					 
	}
	private void initVolleyCallback(){
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType,String response) {
                try {   
                	// Any type other than "other" is parsed as a list response, which in this
                	// class means "GETCALL".
                	if(requestType.equals("other")){
                		
                		getData(MyfareStartup.location_str+"/mobile_and/get_mission_plan.php?comid="+comid.trim()+"&dtype=2");
                	}
                	else{
                		// The list is emptied before parsing, so a malformed reply or a func other
                		// than "dayplan" leaves the screen empty rather than showing stale rows.
                		mList.clear(); 					
                		mSimpleAdapter.notifyDataSetChanged();
						JSONObject mdata = new JSONObject(response);
						String func = mdata.getString("func");
						
						if(func.equals("dayplan")){
							// "data" is read as a string and parsed a second time into the array
							// of rows.
							JSONArray rows = new JSONArray(mdata.getString("data"));
							
							for(int i=0; i < rows.length(); i++){
								JSONObject row = rows.getJSONObject(i);
						    	item = new HashMap<String, String>();
						    	String info=row.getString("info");
						    	String date=row.getString("date");
						    	String id=row.getString("id");
						    	item.put( "info", info);
						    	item.put( "date", date); 
						    	item.put( "id", id);
						    	mList.add(item);
							}
							mSimpleAdapter.notifyDataSetChanged();  
						}
                	}
                	
                	// Reached after both request types; for "other" this happens while the
                	// follow-up fetch is still pending.
                	cancelProgressDialog();
                } catch (Exception e) {
                	e.printStackTrace();
                	cancelProgressDialog();                	
                }
            }
            
            @Override
            public void notifyError(String requestType,VolleyError error) {
            	// Any network failure on either request ends the progress dialog and shows the
            	// same retry message.
            	cancelProgressDialog();
            	ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }
	
    public class SpecialAdapter extends SimpleAdapter {
    	  
    	private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };
   	  
   	  
    	  
    	  

    	/**我們通常會重載SimpleAdapter的getView()方法來做我們自己的顯示控制．*/
    	public SpecialAdapter(Context context,
    	List<HashMap<String, String>> data, int resource, String[] from,
    	int[] to) {   
    	super(context, data, resource, from, to);
    	}
    	  
    	/**
    	 * Rows are drawn entirely by SimpleAdapter, which binds "info" to text_content and "date"
    	 * to text_date.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    	//執行到此表示呼叫重載的SpeciaAdaper.getView()
    	View view = super.getView(position,convertView,parent);
    	HashMap<String,String> map = mList.get(position);

    	return view;   
    	}

    }  
    /**
     * Non-cancelable, so the user cannot dismiss it; it stays until cancelProgressDialog runs from
     * the callback.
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
    	
    	// mProgressDialog is created only in onCreate, so the check covers a callback arriving
    	// before progressDialog has run.
    	if(mProgressDialog!=null) {    
    		
        	  mProgressDialog.dismiss();
        	  
    	}
    	
    }

}
