/*
 * Lists the repair records of one company and opens a detail screen for the tapped record.
 * onCreate takes the company id and contractor type from the extras set by
 * Myfare_repair_contractor_com and reads the username from shared preferences. It then adds a
 * column-title header and picks a server endpoint by contractor type, fetching it through
 * RemoteProc. The dc callback rebuilds mList with seven fields per record and refreshes the
 * SimpleAdapter-based SpecialAdapter. A tapped non-header row forwards its threadid, the
 * contractor type and the company id, and resume and pause are reported to MyfareApp.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_repair_contractor_list extends Activity {
    
	private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    /**
     * Set to this activity in onCreate and used as the context for RemoteProc's progress dialog.
     */
    public Context cont;
    public int threadid;
    
    /**
     * Each row map holds seq, threadid, ftitle, fdatetime, rep, exe and clo. All except threadid
     * are shown; threadid is kept for the click handler.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

    private HashMap<String, String> item ;
    
    public String contractor_type;
    public String uname;
	public String upass;
	public String iintid;
	public String ausername;
	
	public String comid;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_contractor_list);
        
        
        Intent intent = getIntent();
        // Both extras must be present as Strings; they are the "pvcom_" keys put by the company
        // screen.
        contractor_type = (String)(intent.getExtras()).get("pvcom_cont_type");
        comid =  (String)(intent.getExtras()).get("pvcom_comid");
        
        cont = this;
        threadid = 0;
        
        
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname=settings.getString("username", "");
		upass=settings.getString("password", "");
		
        
        
        mListView = (ListView)findViewById(R.id.main_repair_contractor_list_listview1);
        
        //add title header
		LayoutInflater inflater = LayoutInflater.from(this);
		// The header occupies list position 0, so every data row's list position is one more than
		// its mList index.
		mListView.addHeaderView(inflater.inflate(R.layout.main_repair_contractor_list_list_title,null));
        
        // SimpleAdapter's own binding writes the six keys, in order, into the six text views of
        // each row.
        mSimpleAdapter = new SpecialAdapter(this,mList,R.layout.main_repair_contractor_list_list,
                new String[] {  "seq","ftitle","fdatetime","rep","exe","clo" },
                new int[] { R.id.main_repair_contractor_list_list_textView1, 
        					R.id.main_repair_contractor_list_list_textView2, 
        					R.id.main_repair_contractor_list_list_textView3,
        					R.id.main_repair_contractor_list_list_textView4,
        					R.id.main_repair_contractor_list_list_textView5,
        					R.id.main_repair_contractor_list_list_textView6
        					});
        
        
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        
        
        // Types 1 and 2 call u_builderlist with that type. Type 3 calls u_equiplist with no type
        // parameter. Any other value sends no request, so the list stays empty and no dialog
        // appears.
        if( contractor_type.equals(1)||contractor_type.equals("1")){
           	new RemoteProc(cont, dc).execute(MyfareStartup.location_str+"/mobile_and/u_builderlist.php?comid="+FnToolString.encode(comid.trim())+"&iextid="+FnToolString.encode(uname.trim())+"&type=1" );
        }else if ( contractor_type.equals(2)||contractor_type.equals("2")){
        	new RemoteProc(cont, dc).execute(MyfareStartup.location_str+"/mobile_and/u_builderlist.php?comid="+FnToolString.encode(comid.trim())+"&iextid="+FnToolString.encode(uname.trim())+"&type=2" );
        }else if ( contractor_type.equals(3)||contractor_type.equals("3")){
        	new RemoteProc(cont, dc).execute(MyfareStartup.location_str+"/mobile_and/u_equiplist.php?comid="+FnToolString.encode(comid.trim())+"&iextid="+FnToolString.encode(uname.trim())); 
        }
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header row
				if( position != 0){
					// Through the header-aware adapter, getItemAtPosition subtracts the header and
					// returns the row map. For example, list position 1 returns mList index 0.
					HashMap<String, String> item = (HashMap<String,String>)parent.getItemAtPosition(position);
			        
		        	String threadId = item.get("threadid");
		        	
		        	Intent intent = new Intent();
		        	intent.setClass(Myfare_repair_contractor_list.this, Myfare_repair_contractor_detail.class);

		        	intent.putExtra("threadid", threadId);
		        	intent.putExtra("contractor_type", contractor_type);
		        	intent.putExtra("comid", comid);
		            
		            startActivityForResult(intent,0);
					
				}
				
			}
        	
        
        });
        
        
        //-- End of oncreate
    }

    
	/**
	 * Accepts func "buildlist" or "equiplist", which share the same row fields. A missing field
	 * throws JSONException at that row, leaving only the rows parsed before it, because the list
	 * was cleared first.
	 */
	HttpCallback dc = new HttpCallback()  {
        @Override
        public void OnSuccess(String result) throws JSONException {

        	mList.clear();
        	
        	JSONObject jsonObject = new JSONObject(result);            	
        	String func = jsonObject.getString("func");
        	if( func.equals("buildlist") || func.equals("equiplist") ) { 
        		JSONArray data = new JSONArray(jsonObject.getString("data"));
            	
            	for(int i=0;i<data.length();i++){
            		JSONObject c = data.getJSONObject(i);
            		
            		item = new HashMap<String, String>();
        	        
            		item.put( "seq", c.getString("seq") );
            		item.put( "threadid", c.getString("threadid") );
            		item.put( "ftitle", c.getString("ftitle") );
            		item.put( "fdatetime", c.getString("fdatetime") );
            		item.put( "rep", c.getString("rep") );
            		item.put( "exe", c.getString("exe") );
            		item.put( "clo", c.getString("clo") );
            		
        	        mList.add(item);
        	        
            	}

            	// Runs on the UI thread because OnSuccess is only called from onPostExecute.
            	mSimpleAdapter.notifyDataSetChanged();
            	
			}
					
					 
        
        }   

        @Override
        public void onFail() {
            ShowDialog("系統提示","無法連線請稍後再試!");
        }
    };
    
    
         
    /**
     * Same flow as the company screen's RemoteProc: a background GET with a progress dialog, then
     * the callback on the UI thread.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {

        private ProgressDialog mProgressDialog;
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        HttpCallback dc  = null;
        private Context context;
        public RemoteProc( Context aContext, HttpCallback aHttpCallback ){
            context = aContext;
            dc = aHttpCallback;
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
        	
        	// The URL is used exactly as given, without trimming.
        	HttpGet httpRequest = new HttpGet(urls[0]);
        	String strResult =null;
            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpResponse httpResponse = httpClient.execute(httpRequest);
                if(httpResponse.getStatusLine().getStatusCode()==200) {
                    strResult = EntityUtils.toString(httpResponse.getEntity());

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return strResult;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String retstr) {
            try{
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }catch (Exception ex){}

            try {
                // A null result, from a non-200 status or a network exception, throws here and
                // reaches onFail through the outer catch; an empty body calls onFail directly.
                if( !retstr.equals("") ) {

                    try {
                        dc.OnSuccess(retstr);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    dc.onFail();
                }

            }catch(Exception ex){
                dc.onFail();
            }
        }

    }
    
    
    /**
     * Equivalent to the direct RemoteProc calls in onCreate; each call starts a separate request.
     */
    public void getData(String url ){
                  
    	new RemoteProc(this, dc).execute(url);
  
    }
    
    
    public class SpecialAdapter extends SimpleAdapter {
    	
        public SpecialAdapter(Context context,
        					List<HashMap<String, String>> list,
        					int resource,
        					String[] from,
        					int[] to) {
        	
            super(context, list, resource, from, to);
            
        }

        private int[] colors = new int[] { 0, 0xd0ff0000 };

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// SimpleAdapter.getView reuses convertView when given one and binds the from/to
        	// mapping.
        	View view = super.getView(position, convertView, parent);
            
            // This position is the adapter's own position with the header already excluded, so it
            // indexes mList directly.
            HashMap<String, String> item = mList.get(position);
            
            return view;
            
        }
        
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    
    public void ShowDialog(String title,String message) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( title )
                    .setMessage( message )
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            builder.show();

        }catch(Exception e){}
    }
    
    
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports this activity as visible to MyfareApp; it is paired with activityPaused in
        // onPause.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyfareApp.activityPaused();
    }
    
 
}
