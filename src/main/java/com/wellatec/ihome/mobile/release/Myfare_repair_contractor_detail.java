/*
 * Shows one repair thread for a contractor and lets them mark it as executed or completed. Setup
 * and every later action follow the same two-request chain through the shared callback. A
 * checklogintype request comes first, and its "iintid" reply starts a u_publist_detail request.
 * The "publist_detail" reply then refills mList, updates the status texts and buttons, and the
 * SpecialAdapter draws the rows. The state shared across these steps is mList, the credentials,
 * sthreadid, contractor_type and comid. The row buttons and the popup result all restart the chain
 * to reload the thread.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread detail screen. It expects the launching Intent to carry string extras "threadid",
 * "contractor_type" and "comid", and the "MYFARE_MOBILE" preferences to hold the login.
 */
public class Myfare_repair_contractor_detail extends Activity {
	
	/**
	 * Built over mList itself, so rows change only when mList changes and the adapter is notified.
	 */
	private SpecialAdapter mSimpleAdapter;
    private ListView mListView;
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch map for the row being parsed; OnSuccess replaces it with a new map for each JSON
     * entry before adding it to mList.
     */
    private HashMap<String, String> item;
    public int threadid;
    public String sthreadid;
    public String uname;
    public String upass;
    public String iintid;
    public String contractor_type;
    public String comid;
    
    public Context cont;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_contractor_detail);
        
        
        // Kept so the anonymous listeners and inner classes can create tasks and dialogs on this
        // activity.
        cont = this;
        threadid = 0;
		
        // An absent username or password becomes "", which is still trimmed, encoded and sent.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
		upass = settings.getString("password", "");
		
		Intent intent = getIntent();
		// getExtras() must not be null and the values must be Strings, or this cast or the later
		// trim() calls throw during creation.
		sthreadid = (String)intent.getExtras().get("threadid");
		contractor_type = (String)intent.getExtras().get("contractor_type");
		comid = (String)intent.getExtras().get("comid");
        
        
        mListView = (ListView) findViewById(R.id.main_repair_contractor_detail_listview1);

        // The keys and view ids are paired by index. SpecialAdapter.getView reads keyIds[0..5] in
        // this order (from, date, title, splace, sproblem, content), so both arrays must keep six
        // entries in matching order.
        mSimpleAdapter = new SpecialAdapter(
        		this, mList, R.layout.main_repair_contractor_detail_list,
                new String[] { "from", "date", "title", "splace", "sproblem", "content" ,
                               },
                new int[] { R.id.main_repair_publist_list_detail_textView1, R.id.main_repair_publist_list_detail_textView2,
                		    R.id.main_repair_publist_list_detail_textView3, R.id.splace ,
                		    R.id.problem, R.id.main_repair_publist_list_detail_textView4
                		   });
        
        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);

        mListView.setTextFilterEnabled(true);
        
        
        // Initial load. Type "1" or "2" sends ident=4 and type "3" sends ident=3. Any other value
        // sends no request, so the list stays empty. The credentials go in the query string
        // through FnToolString.encode.
        if(contractor_type.equals(1) || contractor_type.equals("1") ||
     	   contractor_type.equals(2) || contractor_type.equals("2"))
     	{
     		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=4" });
     	}
     	else if(contractor_type.equals(3) || contractor_type.equals("3"))
     	{
     		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=3" });
     	}
        
        // A row tap only shows a fixed test dialog. Reply and delete are handled by the row's own
        // buttons.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			@SuppressWarnings("unchecked")
    			HashMap<String, String> local_item = (HashMap<String, String>) parent
    					.getItemAtPosition(position);
    			
    			ShowDialog("TEST", "Dialogue Clicked!");
    		}
    	});
        
        Button button_done = (Button)findViewById(R.id.repair_contractor_btn_done);
        button_done.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	
            	// type=1 is sent for this button and type=2 for the exec button, each with the
            	// trimmed thread id.
            	String j_url = MyfareStartup.location_str + "/mobile_and/update_fourmx_time.php?threadid=" + sthreadid.trim() + "&type=1";

                // The reload below starts right after this update is queued, and this method does
                // not wait for the update's result.
                new Myfare_Execurl(cont).execute(new String[] { j_url });
            	
            	// Restarts the login-then-detail chain so the new time and button states come back
            	// from the server.
            	if(contractor_type.equals(1) || contractor_type.equals("1") ||
            	   contractor_type.equals(2) || contractor_type.equals("2"))
            	{
            		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=4" });
            	}
            	else if(contractor_type.equals(3) || contractor_type.equals("3"))
            	{
            		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=3" });
            	}
            }
        });
        
        Button button_exec = (Button)findViewById(R.id.repair_contractor_btn_exec);
        button_exec.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	
            	String j_url = MyfareStartup.location_str + "/mobile_and/update_fourmx_time.php?threadid=" + sthreadid.trim() + "&type=2";

                new Myfare_Execurl(cont).execute(new String[] { j_url });
            	
            	if(contractor_type.equals(1) || contractor_type.equals("1") ||
              	   contractor_type.equals(2) || contractor_type.equals("2"))
              	{
              		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=4" });
              	}
              	else if(contractor_type.equals(3) || contractor_type.equals("3"))
              	{
              		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=3" });
              	}
            }
        });
    }
    
    /**
     * Runs any URL through RemoteProc with the shared callback, so the reply must match one of the
     * "func" values OnSuccess handles.
     */
    public void getData(String url) {
		new RemoteProc(this, callback).execute(new String[] { url });
	}
    
    /**
     * The single callback for every RemoteProc in this activity. It dispatches on the reply's
     * "func" field, so one instance drives both steps of the load chain.
     */
    HttpCallback callback = new HttpCallback() {

		@Override
		public void onFail() {
			// Called for an empty or null body and for non-JSON failures raised while handling a
			// reply.
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}

		@Override
		public void OnSuccess(String content) throws JSONException {
			
			// Clearing and notifying at the start of every reply also empties the list during the
			// intermediate "iintid" step, until the detail reply arrives.
			mList.clear();
			mSimpleAdapter.notifyDataSetChanged();
			
			// Unknown "func" values fall through both branches and leave the list empty.
			JSONObject myjso = new JSONObject(content);
			String sfunc = myjso.getString("func");
			
			if(sfunc.equals("publist_detail"))
			{
				// "data" is read as a string and parsed again, so the server may send the array as
				// a JSON string or as an array.
				JSONArray data = new JSONArray(myjso.getString("data"));
			
				for(int ii=0;ii<data.length();ii++)
				{
					// getString throws JSONException for any missing key. Rows added before that
					// point stay in mList, but the final notify below is skipped.
					JSONObject match = data.getJSONObject(ii);
				
					item = new HashMap<String, String>();
				
					StringBuilder sbPlace = new StringBuilder(match.getString("splace"));
					StringBuilder sbProblem = new StringBuilder(match.getString("sproblem"));
				
					// The "from" column is the hid, a space, then the author, e.g. hid "A3" and
					// author "Lee" give "A3 Lee".
					String fauthor = match.getString("hid");
					fauthor += " ";
					fauthor += match.getString("author");
				
					String fdate = match.getString("fdatetime");
					String subject = match.getString("ftitle");
					String pre_content = match.getString("fcontent");
				
					String editable = match.getString("editable");
				
					item.put("accesskey", match.getString("accesskey"));
				
					item.put("threadid", match.getString("threadid"));
					item.put("fcontent2", match.getString("fcontent2"));
					
					item.put("from", fauthor);
					item.put("date", fdate);
					item.put("title", subject);
					item.put("content", pre_content);
					item.put("editable", editable);
					item.put("picurl", match.getString("picurl"));
					item.put("deleted", match.getString("deleted"));
					item.put("author", match.getString("author"));
					
					item.put("splace", sbPlace.toString());
					item.put("sproblem", sbProblem.toString());
					
					// Status texts are set only for rows with a real thread id. org.json returns
					// JSON null as the string "null", so both "" and "null" count as absent.
					if(!match.getString("threadid").equals("") &&
					   !match.getString("threadid").equals("null"))
					{
						if(!match.getString("replytime").equals("") &&
						   !match.getString("replytime").equals("null"))
						   ((TextView)findViewById(R.id.repair_contractor_text_reply)).setText("回覆時間 : " + match.getString("replytime"));
						// When actiontime1 is present, its text is shown and the done button is
						// disabled. When actiontime2 is present, the exec button is disabled.
						// Nothing in this activity enables these two buttons again.
						if(!match.getString("actiontime1").equals("") &&
						   !match.getString("actiontime1").equals("null"))
						{
						   ((TextView)findViewById(R.id.repair_contractor_text_exec)).setText("執行時間: " + match.getString("actiontime1"));
						   ((Button)findViewById(R.id.repair_contractor_btn_done)).setEnabled(false);
						}
						if(!match.getString("actiontime2").equals("") &&
						   !match.getString("actiontime2").equals("null"))
						{
						   ((TextView)findViewById(R.id.repair_contractor_text_done)).setText("完成時間: " + match.getString("actiontime2"));
						   ((Button)findViewById(R.id.repair_contractor_btn_exec)).setEnabled(false);
						}
					}
					
					mList.add(item);
				}
			
				// One notify after the loop redraws all parsed rows at once.
				mSimpleAdapter.notifyDataSetChanged();
			}
			else if(sfunc.equals("iintid"))
			{
				if(contractor_type.equals(1) || contractor_type.equals("1") ||
				   contractor_type.equals(2) || contractor_type.equals("2"))
				{
					new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/u_publist_detail.php?comid=" + comid.trim() + "&iintid=" + FnToolString.encode(uname.trim()) + "&threadid=" + sthreadid.trim() + "&ident=4" });
				}
				else if(contractor_type.equals(3) || contractor_type.equals("3"))
				{
					new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/u_publist_detail.php?comid=" + comid.trim() + "&iintid=" + FnToolString.encode(uname.trim()) + "&threadid=" + sthreadid.trim() + "&ident=3" });
				}
			}
		}
	};
    
    /**
     * Runs one HTTP GET off the UI thread with a progress dialog, then hands the body to the
     * callback on the UI thread. Each instance is meant for a single execute.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {
		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
		
		HttpCallback callback = null;
		private Context context;
		private ProgressDialog mProgressDialog;

		public RemoteProc(Context context, HttpCallback callback) {
			this.context = context;
			this.callback = callback;
			// The dialog is bound to the given context, so it must be an Activity that is still
			// showing when onPreExecute calls show().
			mProgressDialog = new ProgressDialog(this.context);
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
		protected String doInBackground(String... aurl) {
			// Stays null for non-200 statuses and for any exception, and onPostExecute treats null
			// as a failure.
			String res = null;

			HttpGet request = new HttpGet(aurl[0]);

			// A new client is made for each request, so no connection or cookie state carries over
			// between calls.
			HttpClient httpclient = new DefaultHttpClient();

			// Get the response that comes back
			HttpResponse response;
			
			try {
				// Status 200 is the only code that returns the body; redirects that are not
				// followed and error pages both leave res null.
				response = httpclient.execute(request);

				// get the status line from that
				StatusLine status = response.getStatusLine();

				// check the status code
				int statusCode = status.getStatusCode();

				// 200 represents HTTP OK
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					res = EntityUtils.toString(entity);
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return res;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Expects progress[0] to be an integer string, interpreted against the 0–100 range set
			// by setMax(100).
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed in its own try so that a failure here still lets the
			// callback run.
			try {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {
			}

			try {
				// With a null result this throws NullPointerException, which the outer catch turns
				// into onFail. An empty body also calls onFail.
				if (!result.equals("")) {
					try {
						// A JSONException from the callback is only printed and does not reach
						// onFail. Other runtime exceptions fall to the outer catch and do call
						// onFail.
						callback.OnSuccess(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					callback.onFail();
				}
			} catch (Exception e) {
				callback.onFail();
			}
		}
	}
    
    /**
     * Shows a modal message with a single button that only closes it. Any exception while building
     * or showing the dialog is ignored.
     */
    public void ShowDialog(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Binds the thread rows with a ViewHolder and adds strike-through, button states, the place
	 * and problem fields, and a remote picture. It reads the list passed in, which is the
	 * activity's mList, for counts and items.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		private int[] colors = new int[] {0x00000000, 0xd0ff0000};
		private List<? extends Map<String, ?>> mList;
		private String[] key;
		private int[] keyIds;
		
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

		/** 用来导入布局 */
		LayoutInflater mInflater;

		public SpecialAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			this.mList = data;
			this.key = from;
			this.keyIds = to;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A new row is inflated only when none is recycled. Its child views are looked up once
			// and cached in the tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.main_repair_contractor_detail_list, null);
				holder.name = (TextView) convertView
						.findViewById(keyIds[0]);
				holder.date = (TextView) convertView
						.findViewById(keyIds[1]);
				holder.title = (TextView) convertView
						.findViewById(keyIds[2]);
				holder.splace = (TextView) convertView
						.findViewById(keyIds[3]);
				holder.problem = (TextView) convertView
						.findViewById(keyIds[4]);
				holder.description = (TextView) convertView
						.findViewById(keyIds[5]);
				holder.im1 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic1);
				holder.im2 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic2);
				holder.im3 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic3);
				
				holder.replyButton = (Button) convertView.findViewById(R.id.main_repair_publist_detail_list_btn1);
				holder.deleteButton = (Button) convertView.findViewById(R.id.main_repair_publist_detail_list_btn2);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(mList.get(position).get("from")
					.toString());
			// A "deleted" value of "1" adds strike-through to name, date, title and description.
			// Each row map must contain "deleted", or toString() throws.
			if(mList.get(position).get("deleted")
					.toString().equals("1"))
				holder.name.setPaintFlags(holder.name.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			holder.date.setText(mList.get(position).get("date")
					.toString());
			if(mList.get(position).get("deleted")
					.toString().equals("1"))
				holder.date.setPaintFlags(holder.date.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			holder.title.setText(mList.get(position).get("title")
					.toString());
			if(mList.get(position).get("deleted")
					.toString().equals("1"))
				holder.title.setPaintFlags(holder.title.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			holder.description.setText("說明 : " + mList.get(position).get("content")
					.toString());
			if(mList.get(position).get("deleted")
					.toString().equals("1"))
				holder.description.setPaintFlags(holder.description.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			
			// The delete button is disabled only when the row is both not deleted ("0") and not
			// editable ("0"). Every other combination enables both buttons.
			if(mList.get(position).get("deleted")
					.toString().equals("0") &&
			   mList.get(position).get("editable")
					.toString().equals("0"))
			{
				
				holder.deleteButton.setEnabled(false);
			}
			else
			{
				holder.replyButton.setEnabled(true);
				holder.deleteButton.setEnabled(true);
			}
			
			// Place and problem come from the last row in the list, not from the row at position,
			// so every row shows the same two values.
			holder.splace.setText(mList.get(mList.size()-1).get("splace")
					.toString());
			holder.problem.setText(mList.get(mList.size()-1).get("sproblem")
					.toString());
			
			// A picture loads only for rows that are not deleted and have a picurl. Otherwise all
			// three image views are cleared so a recycled row does not show a stale image.
			if(mList.get(position).get("deleted")
					.toString().equals("0") &&
			   !mList.get(position).get("picurl").equals(""))
			{
				String m_picurl = mList.get(position).get("picurl").toString();
			
				// Every "../" is removed, e.g. "../upload/a.jpg" becomes "upload/a.jpg", which is
				// then appended to location_str after a "/".
				m_picurl = m_picurl.replace("../", "");
			
				// Picasso fits the image inside 1920×1080 while keeping its aspect ratio, and only
				// im3 receives it.
				Picasso.with(parent.getContext())
			       .load(MyfareStartup.location_str + "/" + m_picurl.trim())
			       .resize(1920, 1080)
			       .centerInside()
			       .into(holder.im3);
			}
			else
			{
				holder.im1.setImageDrawable(null);
				holder.im2.setImageDrawable(null);
				holder.im3.setImageDrawable(null);
			}
			
			// Listeners are set again on every bind because recycled views keep the previous row's
			// listeners.
			holder.replyButton.setOnClickListener(new ItemButton_Click(position,mList.get(position).get("accesskey").toString()));
			holder.deleteButton.setOnClickListener(new ItemButton_Click_Del(mList.get(position).get("author").toString()
					, sthreadid
					, mList.get(position).get("accesskey").toString()
					, mList.get(position).get("date").toString()));

			return convertView;
		}
		
		/** 回复点击事件监听器 */
		class ItemButton_Click implements View.OnClickListener {
			private int position;
			private String accessKey;
			ItemButton_Click(int position, String accessKey) {
				this.position = position;
				this.accessKey = accessKey;
			}

			/**
			 * The popup gets the activity's thread id and contractor type plus this row's access
			 * key.
			 */
			public void onClick(View v) {
					Intent intent=new Intent(Myfare_repair_contractor_detail.this,Myfare_repair_popup_ib_contractor.class);
					intent.putExtra("sthreadid", sthreadid);
					intent.putExtra("accesskey", accessKey);
					intent.putExtra("contractor_type", contractor_type);
					
					startActivityForResult(intent,0);
			}
		}
		
		/**
		 * Deletes one row through del_formx_item.php, using values captured when the row was
		 * bound.
		 */
		class ItemButton_Click_Del implements View.OnClickListener {
			private String tid;
			private String name;
			private String aid;
			private String sdate;
			
			ItemButton_Click_Del(String aStr_name, String aStr_tid, String aStr_aid, String aStr_sdate) {
				this.name = aStr_name;
				this.tid = aStr_tid;
				this.aid = aStr_aid;
				this.sdate = aStr_sdate;
			}

			public void onClick(View v) {
               	
               	// The name, key and thread id are only trimmed. The date is encoded with the
               	// one-argument URLEncoder.encode, which uses the platform default charset.
               	String j_url = MyfareStartup.location_str + "/mobile_and/del_formx_item.php?aname=" + this.name.trim() + "&akey=" + this.aid.trim() + "&tkey=" + this.tid.trim() + "&fdate=" + URLEncoder.encode(this.sdate.trim());
               							
               	new Myfare_Execurl(cont).execute(new String[] { j_url });
               	
               	// Reloads through the same login-then-detail chain, started right after the delete
               	// request is queued.
               	if(contractor_type.equals(1) || contractor_type.equals("1") ||
               	   contractor_type.equals(2) || contractor_type.equals("2"))
               	{
               		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=4" });
               	}
               	else if(contractor_type.equals(3) || contractor_type.equals("3"))
               	{
               		new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=3" });
               	}
                       
			}
		}

	}

	/** 存放控件 */
	static class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView title;
		public TextView problem;
		public TextView splace;
		public TextView description;
		public ImageView im1;
		public ImageView im2;
		public ImageView im3;
		public Button replyButton;
		public Button deleteButton;
	}
    
    /**
     * Loads an image into an ImageView whose tag holds the image URL as a String, downsampling it
     * so that neither side exceeds about 400 pixels.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap>
	{

		ImageView bmImage = null;

		@Override
		protected Bitmap doInBackground(ImageView... urls)
		{
			bmImage = urls[0];
			
			// The tag must be a String URL, or the cast throws inside the background thread.
			return download_Image((String)bmImage.getTag());
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			try
			{
				// A null bitmap from a failed download is still passed in, which clears the view.
				bmImage.setImageBitmap(result);
			}
			catch (Exception ex)
			{

			}

		}

		private Bitmap download_Image(String url)
		{

			Bitmap bm = null;
			try
			{
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				
				// Decoding uses two passes. The first reads only the bounds and fills outWidth and
				// outHeight without allocating pixels. The second decodes at the chosen sample
				// size.
				int sample = 1;
				
				//Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.RGB_565;	
				o.inJustDecodeBounds = true;
			    o.inPurgeable = true;
			    o.inInputShareable = true;
				
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				BitmapFactory.decodeStream(bis, null, o);
				
				if (o.outHeight > 400 || o.outWidth > 400)
				{
					double startScale = Math.max(o.outHeight,o.outWidth);
					
					// The sample size is a power of two, rounded from log base 2 of the larger
					// side divided by 400. For example, a 1600 px side gives 400/1600 = 0.25, log
					// ratio 2, sample 4. A 1000 px side gives ratio 1.32, which rounds to 1,
					// sample 2.
					sample = (int) Math.pow( 2d,
									   (int) Math.round( Math.log( 400.0 / startScale) / Math.log( 0.5d )));
				}
				
				//Decode bitmap with inSampleSize set, from a fresh connection
				URLConnection conn2 = new URL(url).openConnection();
				conn2.connect();
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
			    o2.inPurgeable = true;
			    o2.inInputShareable = true;
				o2.inSampleSize = sample;
				
				InputStream is2 = conn2.getInputStream();
				BufferedInputStream bis2 = new BufferedInputStream(is2);
				
				bm = BitmapFactory.decodeStream(bis2, null, o2);
				bis.close();
				is.close();
				bis2.close();
				is2.close();
				
			}
			catch (IOException e)
			{
				// Only IOException is caught. The method then returns null, so the view is cleared
				// in onPostExecute.
				Log.e("Hub", "Error getting the image from server : "
								+ e.getMessage().toString());
			}

			return bm;
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 10 from any started activity reloads the thread through the same ident rule
		// used at startup. The request code is not checked.
		if (resultCode == 10)
		{
			if(contractor_type.equals(1) || contractor_type.equals("1") ||
			   contractor_type.equals(2) || contractor_type.equals("2"))
			{
				new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=4" });
			}
			else if(contractor_type.equals(3) || contractor_type.equals("3"))
			{
				new RemoteProc(cont, callback).execute(new String[] { MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=3" });
			}
		}

	}
    
    @Override
	protected void onResume()
	{
		super.onResume();

		// Reports the resume to MyfareApp's static hook; onPause reports the matching pause.
		MyfareApp.activityResumed();

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		MyfareApp.activityPaused();
	}
    
}
