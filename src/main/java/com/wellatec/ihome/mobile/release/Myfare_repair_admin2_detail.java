/*
 * Shows the entries of one repair thread to an administrator and lets them reply to or delete
 * single entries. On create it reads the stored username and password. RemoteProc then runs two
 * GET requests through the shared callback dc: first a login check whose JSON carries func
 * "iintid" and a company id, then a detail request whose JSON carries func "publist_detail" and
 * the entries. dc rebuilds mList, which SpecialAdapter renders, and fills the reply, execution and
 * completion time labels. A row's reply button opens a popup whose result code 10 restarts the two
 * requests, and its delete button sends a delete request and then restarts them.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the credentials, thread id and row list that the request chain, the callback and the
 * adapter all read and write.
 */
public class Myfare_repair_admin2_detail extends Activity {

	/**
	 * Kept so the anonymous callback and the inner button handlers can start new requests with
	 * this activity as their context.
	 */
	public Context cont;

    /**
     * Set only when the login-check reply arrives, then sent in the detail request URL.
     */
    public String comid;
    public String uname;
    public String upass;
    /**
     * Thread id from the launching intent; it is sent with the detail request and passed on to the
     * reply popup and the delete request.
     */
    public String sthreadid;
	public String iintid;

	public int threadid;
	
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;
	/**
	 * Shared with SpecialAdapter by reference, so changing it and then calling
	 * notifyDataSetChanged is all the adapter needs to redraw.
	 */
	private ArrayList<HashMap<String,String>> mList=new ArrayList<HashMap<String,String>>();
	/**
	 * Reassigned to a fresh map for each JSON entry in OnSuccess, so every added row is a distinct
	 * map.
	 */
	private HashMap<String,String> item;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_admin2_detail);
        this.cont=this;
        
        this.threadid=0;
        
        // Missing keys fall back to empty strings, which are still sent in the login check.
        SharedPreferences prefs = this.getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);  
        uname=prefs.getString("username", ""); //讀取使用者名稱
        upass=prefs.getString("password", ""); //讀取密碼       
        
      	Bundle bundle = this.getIntent().getExtras();
      	// The launching intent must carry a String extra named "threadid", because later steps
      	// call trim on it.
      	sthreadid=(String) bundle.get("threadid");
        
        mListView=(ListView) findViewById(R.id.main_repair_admin1_detail_listview1);
		// getView reads keys and keyIds by index 0 to 5 instead of relying on SimpleAdapter's own
		// binding, so both arrays must keep this order.
		mSimpleAdapter=new SpecialAdapter(this,mList,R.layout.main_repair_admin2_detail_list,
				new String[]{"from","date","title","splace","sproblem","content"},
				new int[]{R.id.main_repair_publist_list_detail_textView1,R.id.main_repair_publist_list_detail_textView2,R.id.main_repair_publist_list_detail_textView3,R.id.splace,R.id.problem,R.id.main_repair_publist_list_detail_textView4});

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        
        // Starts the two-step load: the login check answers with func "iintid", and dc then sends
        // the detail request. Credentials are trimmed before encoding.
        new Myfare_repair_admin2_detail.RemoteProc(this,dc).execute(MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
        
	    // A row tap only shows a fixed dialog; replies and deletes go through the row buttons.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	HashMap<String, String> clickedItem = (HashMap<String, String>) parent.getItemAtPosition(position);
	        	ShowDialog("TEST", "Dialogue Clicked!");
	        }
		});	
    	
	}
	

    /**
     * Sends any URL through RemoteProc with the shared callback, so the reply must carry one of
     * the func values that dc handles.
     */
    public void getData(String url)
    {
        new Myfare_repair_admin2_detail.RemoteProc(this,dc).execute(url);
        
    }
	
	
    /**
     * Builds an alert with one button whose handler is empty, because a click on an alert button
     * already closes the dialog. Any exception while building or showing it is printed and
     * swallowed.
     */
    public void ShowDialog(String title,String message) 
     {
       try
       {
         AlertDialog.Builder mDiaBuilder = new AlertDialog.Builder(this);
         mDiaBuilder.setTitle(title);   
         mDiaBuilder.setMessage(message);  
         mDiaBuilder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
         });
         mDiaBuilder.show();
      }catch(Exception e)
      {  
          e.printStackTrace();
      }
    
    }
    
     /**
      * Shared by every RemoteProc this activity starts; it branches on the reply's "func" field,
      * so one callback drives both steps of the load.
      */
     HttpCallback dc = new HttpCallback() { 
            
    public void OnSuccess(String msg) throws JSONException    
    {
    	int i;
        String str_func;
        
        // The list is cleared on every successful reply, including the intermediate "iintid" one,
        // so rows vanish until the detail reply rebuilds them. A JSONException after this point
        // goes back to RemoteProc, which only prints it.
        mList.clear(); //清空集合列表
        mSimpleAdapter.notifyDataSetChanged();
        
        JSONObject obj = new JSONObject (msg);

 		str_func=obj.getString("func");
 		
        if ( str_func.equals("publist_detail") ) {        	
		    // "data" is read as text and parsed again, which works whether the server sends an
		    // array or its string form.
		    JSONArray arr = new JSONArray(obj.getString("data"));		    
		    for(i=0; i<arr.length(); i++) {
			  JSONObject o= arr.getJSONObject(i);	
			  
			  item = new HashMap<String, String>();	
			  
			  StringBuilder sb_splace = new StringBuilder(o.getString("splace"));
			  StringBuilder sb_sproblem = new StringBuilder(o.getString("sproblem"));
			  
			  // Joins class and name with " - ": "pump" and "P1" give "pump - P1". getView shows
			  // this when the last entry has no place and no problem.
			  StringBuilder sb_equip_class_name = new StringBuilder(o.getString("equip_class")+" - "+o.getString("equip_name"));
			  StringBuilder sb_equip_abnormal = new StringBuilder(o.getString("equip_abnormal"));			  
			  
			  // The row header is hid and author separated by one space.
			  String from=o.getString("hid")+" "+ o.getString("author");
			  String date=o.getString("fdatetime");
			  String title=o.getString("ftitle");
			  String content= o.getString("fcontent");
			  String editable=o.getString("editable");
			  String deleted=o.getString("deleted");			  
			  
			  // Entries whose deleted flag is "1" are dropped; any other value, "0" included, is
			  // listed.
			  if (!deleted.equals("1")) {
				  
				  // The access key is read later by both row buttons.
				  item.put("accesskey", o.getString("accesskey"));
				  item.put("threadid", o.getString("threadid"));
				  item.put("fcontent2", o.getString("fcontent2"));
				  
				  item.put("from", from);
				  item.put("date", date);
				  item.put("title", title);
				  item.put("content", content);
				  item.put("editable", editable);
				  
				  item.put("picurl", o.getString("picurl"));
				  item.put("deleted", deleted);
				  
				  item.put("author", o.getString("author"));
				  item.put("equip_class_name", sb_equip_class_name.toString());
				  item.put("equip_abnormal", sb_equip_abnormal.toString());

				  item.put("splace", sb_splace.toString());
				  item.put("sproblem", sb_sproblem.toString());
				  
				  // The time labels belong to the activity, not to a row, and each qualifying
				  // entry overwrites them, so the last entry with a real thread id and time wins.
				  // An empty string and the literal text "null" both count as absent.
				  if (!o.getString("threadid").equals("") && !o.getString("threadid").equals("null") ) {
					  if (!o.getString("replytime").equals("")&&!o.getString("replytime").equals("null"))
					  { ((TextView) findViewById(R.id.text_reply)).setText("回覆時間 : " + o.getString("replytime")); }
					  if (!o.getString("actiontime1").equals("")&&!o.getString("actiontime1").equals("null"))
					  { ((TextView) findViewById(R.id.text_exec)).setText("執行時間 : " + o.getString("actiontime1")); }
					  if (!o.getString("actiontime2").equals("")&&!o.getString("actiontime2").equals("null"))
					  { ((TextView) findViewById(R.id.text_done)).setText("完成時間 : " + o.getString("actiontime2")); }
	          	  }
				  mList.add(item);
			  }			  
		   }
		    // A single notify after the loop, so the parsed rows appear together.
		    mSimpleAdapter.notifyDataSetChanged();
	   }
        else if ( str_func.equals("iintid") ) {			
			// For the login-check reply, uname is sent encoded as iintid, while comid and the
			// thread id are only trimmed.
			comid=obj.getString("comid");
			new RemoteProc(cont,dc).execute(MyfareStartup.location_str+"/mobile_and/u_publist_detail.php?comid="+comid.trim()+"&iintid="+FnToolString.encode(uname.trim())+"&threadid="+sthreadid.trim()+"&ident=1");
		}  
     }
      
        
    // Called by RemoteProc when the body is empty (status other than 200, or a network error) or
    // when the callback throws anything but a JSONException.
    public void onFail()     
     {
 		   ShowDialog("系統提示","無法連線請稍後再試!");  
     }

    };
    
    /**
     * Overrides count, item and view, so all binding reads the shared list directly with the given
     * keys and view ids.
     */
    public class SpecialAdapter extends SimpleAdapter{
        private int[] keyIds;
        private String[] keys;
        private List<? extends Map<String, ?>> items;
        
        LayoutInflater mInflater;  
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        
        public SpecialAdapter(Context context, List<? extends Map<String, ?>> items,
                int resource, String[] keys, int[] keyIds) {
        	super(context, items, resource, keys, keyIds);
            mInflater = LayoutInflater.from(context); 
            this.items=items;         
            this.keys = keys;            
            this.keyIds = keyIds;
		}

        @Override  
        public int getCount() {  
            // Reads the live list size, so it follows mList without a copy.
            return this.items.size();  
        }             

        @Override  
        public Object getItem(int position) {  
            return this.items.get(position);  
        }  

        @Override  
        public long getItemId(int position) {  
            // Positions serve as ids and change whenever the list is rebuilt.
            return position;  
        }
        
        /**
         * Reply handler for one row; onClick uses the stored access key and the activity's thread
         * id.
         */
        class ItemButton_Click implements View.OnClickListener{	    	 
			private String accessKey; 
		    private int position;
  		   
  		    ItemButton_Click(int position,String accessKey){  
			    this.position=position;
			    this.accessKey=accessKey;
			}  
		   
			public void onClick(View view) {  
  			   Intent myIntent = new Intent(Myfare_repair_admin2_detail.this,Myfare_repair_popup_db_admin.class);  
  			   myIntent.putExtra("sthreadid", sthreadid);
  			   myIntent.putExtra("accesskey", accessKey);
			   // onActivityResult reloads only when the popup returns result code 10; it does not
			   // check this request code.
			   Myfare_repair_admin2_detail.this.startActivityForResult(myIntent,0);
		    }
		}
        
        /**
         * Delete handler holding the author, thread id, access key and date of one row.
         */
        class ItemButton_Click_Del implements View.OnClickListener{	    	  		    
        	private String name,tid,aid,sdate;
		    
		    ItemButton_Click_Del(String name,String tid,String aid,String sdate){   	  
			   this.name=name;
			   this.tid=tid;
			   this.aid=aid;
			   this.sdate=sdate;
		    }
		   
			public void onClick(View view) {  
                    // Only the date is URL-encoded, with the single-argument URLEncoder.encode and
                    // its platform default charset; the other values are trimmed and inserted as
                    // they are.
                    String exec_str=MyfareStartup.location_str+"/mobile_and/del_formx_item.php?aname="+name.trim()+"&akey="+aid.trim()+"&tkey="+tid.trim()+"&fdate="+URLEncoder.encode(sdate.trim());
					Myfare_Execurl Myexecurl = new Myfare_Execurl(cont);
					Myexecurl.execute(exec_str);
					// Restarts the login-check chain so the list reloads after the delete request
					// has been started.
					new Myfare_repair_admin2_detail.RemoteProc(cont,dc).execute(MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");	
		    }
		}

        /**
         * Inflates the views and caches them in a ViewHolder on first use, then on every call
         * rebinds the text, button states, header fields, image and click handlers so that a
         * recycled view shows the current row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {            
            ViewHolder holder = null;  
            if (convertView == null) {                    
                  
                holder=new ViewHolder();    
                  
                convertView = mInflater.inflate(R.layout.main_repair_admin2_detail_list, null);
                // keyIds[3] and keyIds[4] are the place and problem views, which receive the
                // header pair chosen below.
                holder.name = (TextView)convertView.findViewById(keyIds[0]);  
                holder.date = (TextView)convertView.findViewById(keyIds[1]);                    
                holder.title = (TextView)convertView.findViewById(keyIds[2]);
                
                holder.equip_class_name = (TextView)convertView.findViewById(keyIds[3]); 
                holder.equip_abnormal = (TextView)convertView.findViewById(keyIds[4]);
                holder.description = (TextView)convertView.findViewById(keyIds[5]);
                
                holder.im1= (ImageView)convertView.findViewById(R.id.main_repair_publist_list_detail_pic1); 
                holder.im2= (ImageView)convertView.findViewById(R.id.main_repair_publist_list_detail_pic2); 
                holder.im3= (ImageView)convertView.findViewById(R.id.main_repair_publist_list_detail_pic3); 
                
                holder.replyButton = (Button)convertView.findViewById(R.id.main_repair_publist_detail_list_btn1); 
                holder.deleteButton = (Button)convertView.findViewById(R.id.main_repair_publist_detail_list_btn2); 
                convertView.setTag(holder);                           
            }else { holder = (ViewHolder)convertView.getTag();  } 

            holder.name.setText(this.items.get(position).get(keys[0]).toString()); 
            // The strike-through flag is added with a bitwise OR so the view's other paint flags
            // stay set.
            if ( this.items.get(position).get("deleted").toString().equals("1") ) { holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG ); }            
            
            holder.date.setText(this.items.get(position).get(keys[1]).toString()); 
            if ( this.items.get(position).get("deleted").toString().equals("1") ) { holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG ); } 
            
            holder.title.setText(this.items.get(position).get(keys[2]).toString());
            if ( this.items.get(position).get("deleted").toString().equals("1") ) { holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG ); }            
            
            holder.description.setText("說明 : "+this.items.get(position).get(keys[5]).toString());
            if ( this.items.get(position).get("deleted").toString().equals("1") ) { holder.description.setPaintFlags(holder.description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG ); }             
            
            
            // An entry that is live (deleted "0") but not editable gets its delete button
            // disabled; every other combination enables both buttons.
            if ( this.items.get(position).get("deleted").toString().equals("0") && this.items.get(position).get("editable").toString().equals("0") ) { 
            	holder.deleteButton.setEnabled(false);
            }
            else {
            	holder.replyButton.setEnabled(true);
                holder.deleteButton.setEnabled(true);
            }
            
            // Without place and problem on the last entry, show its equipment class and abnormality instead
            if (this.items.get( this.items.size() - 1 ).get("splace").toString().equals("")&&this.items.get( this.items.size() - 1 ).get("sproblem").toString().equals("")) {
            	holder.equip_class_name.setText(this.items.get(this.items.size()-1).get("equip_class_name").toString());
            	holder.equip_abnormal.setText(this.items.get(this.items.size()-1).get("equip_abnormal").toString());
            }
            else {
            	// Every row shows the same header pair, taken from the last list entry rather than
            	// from the row at position. size() - 1 is valid because getView is only called
            	// while getCount, the list size, is above zero.
            	holder.equip_class_name.setText(this.items.get(this.items.size()-1).get("splace").toString());
            	holder.equip_abnormal.setText(this.items.get(this.items.size()-1).get("sproblem").toString());            	
            }
      
            // Images are cleared when the deleted flag is not "0" or there is no picture URL, so a
            // recycled view never keeps an earlier row's picture.
            if ( !this.items.get(position).get("deleted").equals("0") || this.items.get(position).get("picurl").equals("") ) {
            	holder.im1.setImageDrawable(null);
            	holder.im2.setImageDrawable(null);
            	holder.im3.setImageDrawable(null);
            }
            else {
    			// Removes every "../" before adding the server root, so "../upload/a.jpg" becomes
    			// location_str + "/upload/a.jpg".
    			String tmp_url_str=this.items.get(position).get("picurl").toString().replace("../","");

                         // Only im3 is loaded; resize with centerInside scales the picture to fit
                         // within 1920 by 1080 and keeps its aspect ratio.
                         Picasso.with(parent.getContext()).load(MyfareStartup.location_str+"/"+tmp_url_str.trim()).resize(1920,1080).centerInside().into(holder.im3);
            }
            
            // New listeners are set on each bind so that a recycled view's buttons act on the row
            // it now shows.
            holder.replyButton.setOnClickListener(new ItemButton_Click(position,this.items.get(position).get("accesskey").toString())); 	
            // Passes, in order, the author, the activity's thread id, the row's access key and the
            // row's date as name, tid, aid and sdate.
            holder.deleteButton.setOnClickListener(new ItemButton_Click_Del(this.items.get(position).get("author").toString(),sthreadid,this.items.get(position).get("accesskey").toString(),this.items.get(position).get("date").toString()));
                      
            return convertView;  
        }
        
    }	

    /**
     * Stored as the row view's tag so the child views are looked up only once.
     */
    static class ViewHolder {  
    	public Button replyButton,deleteButton;
    	public ImageView  im1,im2,im3;
        public TextView name,date, title, description, equip_class_name, equip_abnormal;
    }     
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 from the reply popup triggers a full reload through the login-check
		// chain; other codes leave the list as it is.
		if (resultCode==10) {
		   new Myfare_repair_admin2_detail.RemoteProc(this,dc).execute(MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");		   	
		}
	} 
	
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to MyfareApp's static hook; it pairs with the pause call below.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    /**
     * Runs one GET per execute call with a progress dialog over it, and hands the body to the
     * given callback on the UI thread.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {
		    
    		public final static int DIALOG_DOWNLOAD_PROGRESS = 0;
    		
    		private ProgressDialog mProgressDialog;
    		private Context context;    		
    		/**
    		 * This field shadows the activity's dc and holds whatever callback the caller passed.
    		 */
    		HttpCallback dc = null;
    		    		
    		public RemoteProc(Context context, HttpCallback dc){
    			
    			this.context=context;
    			
    	        this.dc = dc;
    	        
    			mProgressDialog = new ProgressDialog(context);
    			mProgressDialog.setMessage("處理中...");
    			mProgressDialog.setIndeterminate(false);
   				mProgressDialog.setMax(100);
    			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			// Because the dialog is cancelable, Back can close it while the request keeps
    			// running.
    			mProgressDialog.setCancelable(true);	

    			
    		}
    		
    	    @Override
    	    protected void onPreExecute() {
    	        super.onPreExecute();
    			mProgressDialog.show();
    	    }
    	     
    	    @Override
    	    protected String doInBackground(String... urls) {
	        	String content="";
	        	// Only the first URL is fetched; any further arguments are ignored.
	        	HttpGet request = new HttpGet(urls[0]); 
	        	try {
	        		HttpClient httpclient = new DefaultHttpClient();
	        		
	        		HttpResponse response = httpclient.execute(request);
	        		
	        		// Any status other than 200, and any exception, leaves content empty, which
	        		// onPostExecute treats as a failure.
	        		if ( response.getStatusLine().getStatusCode() == 200 ) {
	        			
	        		     content = EntityUtils.toString(response.getEntity());
	        			
	        		}
	        		
	        	}
	        	catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	
	        	return content;

    	    }
    	     
    	    //進度更新
    	    @Override
    	    protected void onProgressUpdate(String... progress) {
    	        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    	    }

    	    @Override
    	    protected void onPostExecute(final String content) {
    	    
    	        // Errors while closing the dialog are ignored so the callback still runs.
    	        try{ mProgressDialog.dismiss(); mProgressDialog=null; }catch(Exception e) {}
    	            	        
    	        try{    		            	        
    	            // A non-empty body goes to OnSuccess, and a JSONException there is only
    	            // printed. An empty body, or any other exception, calls onFail.
    	            if ( !content.equals("") ) {

    	            	try {

							dc.OnSuccess(content);
						
    	            	} catch (JSONException e) {
							e.printStackTrace();
						}    	            	
    	            }
    	        		else{
    	            			dc.onFail();
    	            }
       
    	         }catch(Exception e){ dc.onFail(); }
    	    }
		}
}
