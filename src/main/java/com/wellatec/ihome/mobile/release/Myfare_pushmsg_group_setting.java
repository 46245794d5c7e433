/*
 * Lets the user choose which entries take part in group messaging and saves that choice. On create
 * it asks get_group_cmt_list.php for the stored comid, and the shared callback fills three
 * parallel lists: the names the adapter shows, the checked flags in listShow, and the row maps in
 * mList that carry each hid. Tapping a row flips its flag. The button joins every hid and its 0/1
 * flag with colons and sends them to put_group_cmt.php. A successful "finish" reply closes the
 * activity.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_pushmsg_group_setting extends Activity {

	private Button activity_myfare_pushmsg_groupbt1;
	ListAdapter adapterItem; 
	ListView listview;
	private Htmlcallback mResultCallback = null;
	private Callhttpback mVolleyService;
	private ProgressDialog mProgressDialog;
	private HashMap<String, String> item = null;
	/**
	 * Parsed rows with iname, hid and gp. Index i must match index i of list and listShow, because
	 * the save button pairs them by position.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	List<String> list;
	/**
	 * Checked state for each row. The adapter reads it when it draws a row, and the save button
	 * reads it to build gpall.
	 */
	List<Boolean> listShow; 
	String comid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfare_pushmsg_group_setting);
		
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		
		activity_myfare_pushmsg_groupbt1 = (Button)findViewById(R.id.activity_myfare_pushmsg_groupbt1);
		// Falls back to an empty string when comid was never stored. It is trimmed into both
		// request URLs.
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		comid = settings.getString("comid", "");

		listview = (ListView) findViewById(R.id.listView1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{   
				// Flips the row's visible check and records the new state at the same position.
				// Without that record, a recycled row would be redrawn from the old flag.
				CheckedTextView  checkBox = (CheckedTextView) view.findViewById(R.id.check1);
				checkBox.setChecked(!checkBox.isChecked());
				listShow.set(position, checkBox.isChecked());
			}
			
		});	
		
		progressDialog(this);
		// The GETCALL reply comes back through mResultCallback, which appends to list and
		// listShow. Those lists are created just below, so they must exist before that reply is
		// handled.
		mVolleyService.getDataVolley("GETCALL",  MyfareStartup.location_str + "/mobile_and/get_group_cmt_list.php?comid="+ comid.trim());
	
		list = new ArrayList<String>();
		listShow = new ArrayList<Boolean>();
		adapterItem = new ListAdapter(this, list);
		listview.setAdapter(adapterItem);
		
		activity_myfare_pushmsg_groupbt1.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) {
				String agrhid = "";
				String agrgp = "";
				String hidall = "";
				String gpall = "";
				
				// Example: rows with hids 5 and 9, only the first checked, build agrhid "5:9:" and
				// agrgp "1:0:".
				for(int i = 0 ; i < listShow.size(); i++)
				{
					if(listShow.get(i) == true)
					{
						agrhid += mList.get(i).get("hid") + ":";
						agrgp += "1" + ":";
					}
					else
					{
						agrhid += mList.get(i).get("hid") + ":";
						agrgp += "0" + ":";
					}
						
				}
				
				// An empty or not yet loaded list has nothing to save.
				if(listShow.isEmpty()) return;
				// Drops the trailing colon, so "5:9:" becomes hidall "5:9" and "1:0:" becomes
				// gpall "1:0".
				hidall = agrhid.substring(0, agrhid.length()-1);
				gpall = agrgp.substring(0, agrgp.length()-1);
				// The "finish" request type makes the success callback close the activity instead
				// of parsing a list.
				mVolleyService.getDataVolley("finish", MyfareStartup.location_str + "/mobile_and/put_group_cmt.php?comid="+ comid.trim() +"&hidall=" + hidall + "&gpall=" + gpall);
				
			}
		});
	}
	
	/**
	 * Shows an alert whose single confirm button only dismisses it. Any exception while building
	 * or showing it is printed and swallowed.
	 */
	public void ShowDialog(String Title, String Msg)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(Title);
			dialog.setMessage(Msg);
			dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {

				}
			});	
			dialog.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	private void initVolleyCallback()
    {
        mResultCallback = new Htmlcallback()
        {
            @Override
            public void notifySuccess(String requestType, String response)
            {
                try 
    			{	
                	// Every request type other than "finish" is handled as the list load.
                	if(requestType.equals("finish")) {
                		finish();
                	} else {
                		mList.clear();
        				JSONObject jObj= new JSONObject(response);

        				// Rows are parsed, and the progress dialog closed, only when func is
        				// "cmt".
        				if((jObj.getString("func").equals("cmt")))
        				{
        					JSONArray jObjData = new JSONArray(jObj.getString("data"));

        					for(int i=0;i<jObjData.length();i++){
        						JSONObject jDetail = jObjData.getJSONObject(i);
        						
        						item = new HashMap<String, String>();
        						item.put("iname", jDetail.getString("iname"));
        						item.put("hid", jDetail.getString("hid"));
        						item.put("gp", jDetail.getString("gp"));
        				
        						// A gp of "1" starts the row checked; any other value starts it
        						// unchecked.
        						if(jDetail.getString("gp").equals("1"))
        						{
        							listShow.add(true);
        						}
        						else
        						{
        							listShow.add(false);
        						}
        						
        						list.add(jDetail.getString("iname"));
        						mList.add(item);
        					
        					}

        					adapterItem.notifyDataSetChanged();
        					cancelProgressDialog();
        				}
                	}
    			}
    			catch (Exception ex)
    			{
    				ex.printStackTrace();
    				cancelProgressDialog();
    			}
            }
    		@Override
            public void notifyError(String requestType, VolleyError error)
    		{
    			// A failure on either request closes the progress dialog and shows a retry
    			// message.
    			cancelProgressDialog();
    			ShowDialog("系統提示", "無法連線，請稍後在試。");
    		}
        };
    }
	
	/**
	 * Shows a non-cancelable progress dialog; only cancelProgressDialog closes it.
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
	
	
	/**
	 * Draws each name as a CheckedTextView. Its checked state is read from the outer listShow at
	 * the same index rather than from this adapter's own list, so the two lists must have the same
	 * length.
	 */
	public class ListAdapter extends BaseAdapter 	
	{
		private Activity activity;
		private List<String> mList;
		LayoutInflater inflater = null;
		
		
		public ListAdapter(Activity activity,  List<String> mlist) 
		{
			super();
			this.activity = activity;
			this.mList = mlist;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}	
		@Override
		public int getCount() { return mList.size(); } 
		@Override
		public Object getItem(int position) { return position; }
		@Override
		public long getItemId(int position) { return position; } 
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			// Reuses a recycled row when one is given. The check state is set on every call
			// because a reused view still holds its previous state.
			if (convertView == null)  
			{
				convertView = inflater.inflate(R.layout.activity_myfare_pushmsg_group_setting_item , null);	
			}
			CheckedTextView  checkBox = (CheckedTextView)convertView.findViewById(R.id.check1);

			if(listShow.get(position) == true)
			{
				checkBox.setChecked(true);
			}
			else
			{
				checkBox.setChecked(false);
			}
			
		    checkBox.setText(mList.get(position));
		    
		   
			return convertView;
		}
		
	}
	private void cancelProgressDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
}
