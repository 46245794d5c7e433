/*
 * Shows the message conversation with one target and lets the user send new messages. The idx
 * extra picks the mode: "0" uses the cmc endpoints and a row layout that also shows iname, and it
 * enables a button that opens Myfare_pushmsg_group_setting; any other value uses the plain
 * endpoints and hides that button. A GETCALL reply replaces the rows in mList, and SpecialAdapter
 * aligns each row left or right by its type. Sending posts a JSON body as POSTCALL; on success the
 * callback fetches the conversation again and clears the input.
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
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class Myfare_pushmsgdetail extends Activity{
    public Context cont;
    private SpecialAdapter mSimpleAdapter;
    private ListView mListView;
    
	/**
	 * Rows behind the adapter. Each holds id, type, context and send_date, plus iname in idx "0"
	 * mode.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> item = null;
	public String uname = "";
	public String upass = "";
	public String iintid = "";
	public String comid = "";
	public String uident = "";
	public String sid = "";
	public String ft = "";
	public String idx = "";
	public String f = "";
	
	private Htmlcallback mResultCallback = null;
	private Callhttpback mVolleyService;
	
	private ProgressDialog mProgressDialog;
	private Button main_pushmsgdetail_btngroup;
	
	/**
	 * Parses a reply the same way as the GETCALL branch of initVolleyCallback, but does not touch
	 * the progress dialog.
	 */
	HttpCallback dc = new HttpCallback()
	{
		@Override
		public void OnSuccess(String response) throws JSONException
		{
			mList.clear();
			JSONObject jObj= new JSONObject(response);
			
			if((jObj.getString("func").equals("msg")))
			{
				JSONArray jObjData = new JSONArray(jObj.getString("data"));

				for(int i=0;i<jObjData.length();i++){
					JSONObject jDetail = jObjData.getJSONObject(i);
					
					item = new HashMap<String, String>();
					// In idx "0" mode the reply uses the keys ctxt and sd and has no id. Both
					// modes store the text under context and send_date, so the adapter's key
					// arrays can name the same fields.
					if(idx.equals("0")) {
						item.put("id", "");
						item.put("type", jDetail.getString("type"));
						item.put("context", jDetail.getString("ctxt"));
						item.put("send_date", jDetail.getString("sd"));
						item.put("iname", jDetail.getString("iname"));
					} else {
						item.put("id", jDetail.getString("id"));
						item.put("type", jDetail.getString("type"));
						item.put("context", jDetail.getString("context"));
						item.put("send_date", jDetail.getString("send_date"));	
					}

					mList.add(item);
				}
				
				mSimpleAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFail()
		{
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pushmsgdetail);
		
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		
		cont = this;
		
		Intent intent = getIntent();
		// Each extra is turned into a string with toString, so sid, ft, idx and f must all be
		// present in the starting intent.
		sid = intent.getExtras().get("sid").toString();
		ft = intent.getExtras().get("ft").toString();
		idx = intent.getExtras().get("idx").toString();
		f = intent.getExtras().get("f").toString();
		
		setTitle("簡訊服務 " + f);
		

		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		comid = settings.getString("comid", "");
		iintid = settings.getString("iintid", "");
		uname = settings.getString("username", "");
		uident = settings.getString("uident", "");
		
		main_pushmsgdetail_btngroup = (Button) findViewById(R.id.main_pushmsgdetail_btngroup);

		mListView = (ListView) findViewById(R.id.main_pushmsgdetail_listview1);
		
		// In idx "0" mode the cmc row layout binds three keys, including iname; otherwise only
		// context and send_date are bound.
		if(idx.equals("0")) {
			mSimpleAdapter = new SpecialAdapter(this,
					mList,
					R.layout.main_pushmsgdetail_list_cmc,
					new String[]{"iname", "context", "send_date"},
					new int[]{R.id.main_pushmsgdetail_list_textView0, R.id.main_pushmsgdetail_list_textView1, R.id.main_pushmsgdetail_list_textView2});
		} else {
			mSimpleAdapter = new SpecialAdapter(this,
					mList,
					R.layout.main_pushmsgdetail_list,
					new String[]{"context", "send_date"},
					new int[]{R.id.main_pushmsgdetail_list_textView1, R.id.main_pushmsgdetail_list_textView2});
		}
		
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		
		progressDialog(this);

		// idx "0" queries get_pushmsg_detail_cmc.php with sid as iintid and the stored user name.
		// Otherwise it queries get_pushmsg_detail.php with the stored iintid and sid as
		// target_iintid.
		if(idx.equals("0")) {
			mVolleyService.getDataVolley("GETCALL",  MyfareStartup.location_str + "/mobile_and/get_pushmsg_detail_cmc.php?comid="+ comid.trim() + "&iintid=" + sid.trim() + "&type=1&userid="+ uname.trim());
		} else {
			mVolleyService.getDataVolley("GETCALL",  MyfareStartup.location_str + "/mobile_and/get_pushmsg_detail.php?comid="+ comid.trim() + "&iintid=" + iintid.trim() + "&type=1&target_iintid="+ sid);
		}

		Button sendBtn = (Button) findViewById(R.id.main_pushmsgdetail_btnSend);
		sendBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				TextView input = (TextView) findViewById(R.id.main_pushmsgdetail_inputtext);

				String message = input.getText().toString();
				// These locals hide the f and ft fields, so the ft extra is read below through
				// Myfare_pushmsgdetail.this.ft.
				String t = "";
				String f = "";
				String ft = "";
				String tt = "";
				String userid = "";
				String sendUrl = "";
				
				if(idx.equals("0")) {
					sendUrl = MyfareStartup.location_str + "/mobile_and/send_msg_to_cmc.php";
				} else {
					sendUrl = MyfareStartup.location_str + "/mobile_and/send_msg_to.php";
				}
				
				t = sid;
				tt = Myfare_pushmsgdetail.this.ft;
				
				// uident "0" sends as the stored iintid with ft "0"; uident "1" sends as the user
				// name with ft "1" and that name as userid. Any other value leaves f, ft and
				// userid empty.
				if(uident.equals("0")) {
					f = iintid;
					ft = "0";
					userid = "";
				} else if (uident.equals("1")) {
					f = uname;
					ft = "1";
					userid = uname;
				}
				
				// Empty text, or the literal text "null", shows a prompt and nothing is posted.
				if(message.equals("") || message.equals("null") || message.isEmpty()) {
					ShowDialog("系統提示", "請輸入訊息內容!");	
				} else {
					
					try {
						// The body names the sender (f and ft), the target (t is the sid extra, tt
						// is the ft extra) and the text in context.
						JSONObject jBody = new JSONObject();
						jBody.put("comid", comid);
						jBody.put("f", f);
						jBody.put("ft", ft);
						jBody.put("t", t);
						jBody.put("tt", tt);
						jBody.put("context", message);
						jBody.put("userid",userid);
						mVolleyService.postDataVolley("POSTCALL", sendUrl, jBody);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}			
		});		
		
		
		if(idx.equals("0"))
		{
			main_pushmsgdetail_btngroup.setOnClickListener(new View.OnClickListener() 
			{			
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Myfare_pushmsgdetail.this, Myfare_pushmsg_group_setting.class);
					// Opens the group setting screen with request code 101.
					startActivityForResult(intent, 101);
								
				}
			});
		}
		else
		{
			 main_pushmsgdetail_btngroup.setVisibility(View.GONE);
		}		

    }
    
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

	/**
	 * Code 0 vibrates for 50 ms and code 1 for 100 ms; any other code does nothing.
	 */
	public void doVibrate(int i)
	{
		Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		switch (i)
		{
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
       // Paired with activityPaused in onPause, so MyfareApp is told each time this screen shows
       // or hides.
       MyfareApp.activityResumed();
    }
    
    @Override
    protected void onPause() {
       super.onPause();
       MyfareApp.activityPaused();

    }
    
    public class SpecialAdapter extends SimpleAdapter
    {
        /**
         * The first color is fully transparent (alpha 0); the second is a faint dark tint with
         * alpha 0x22.
         */
        private int[] colors = new int[]
        { 0x00000000, 0x22111111};

        public SpecialAdapter(Context context,
                List<HashMap<String, String>> items, int resource, String[] from,int[] to)
        {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            
            // Rows of type "out" align left on the transparent background; every other type aligns
            // right on the tinted one. Both branches set new layout params each time, because a
            // recycled view keeps the alignment of its last row.
            if(mList.get(position).get("type").equals("out")) {
            	LinearLayout detailLayout = (LinearLayout)view.findViewById(R.id.main_pushmsgdetail_list_detail_layout);
            	LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            	myLayoutParams.gravity = Gravity.LEFT;
            	myLayoutParams.setMargins(12, 12, 12, 12);
            	detailLayout.setLayoutParams(myLayoutParams);
            	
                view.setBackgroundColor(colors[0]);
            } else {
            	LinearLayout detailLayout = (LinearLayout) view.findViewById(R.id.main_pushmsgdetail_list_detail_layout);
            	LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            	myLayoutParams.gravity = Gravity.RIGHT;
            	myLayoutParams.setMargins(12, 12, 12, 12);
            	detailLayout.setLayoutParams(myLayoutParams);
            	
                view.setBackgroundColor(colors[1]);
            }
            
            return view;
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
                	// A successful post fetches the conversation again and empties the input box.
                	// The progress dialog is not shown for this reload.
                	if(requestType.equals("POSTCALL")) {
                		if(idx.equals("0")) {
                			mVolleyService.getDataVolley("GETCALL",  MyfareStartup.location_str + "/mobile_and/get_pushmsg_detail_cmc.php?comid="+ comid.trim() + "&iintid=" + sid.trim() + "&type=1&userid="+ uname.trim());
                		} else {
                			mVolleyService.getDataVolley("GETCALL",  MyfareStartup.location_str + "/mobile_and/get_pushmsg_detail.php?comid="+ comid.trim() + "&iintid=" + iintid.trim() + "&type=1&target_iintid="+ sid);
                		}

                		EditText input = (EditText) findViewById(R.id.main_pushmsgdetail_inputtext);
                		input.setText("");
                		
                	} else {
                		// mList is cleared, and the adapter told, before parsing. If func is not
                		// "msg", the progress dialog stays open.
                		mList.clear();
                		mSimpleAdapter.notifyDataSetChanged();
        				JSONObject jObj= new JSONObject(response);
        				
        				// Rows are rebuilt, and the progress dialog closed, only when func is
        				// "msg".
        				if((jObj.getString("func").equals("msg")))
        				{
        					JSONArray jObjData = new JSONArray(jObj.getString("data"));

        					for(int i=0;i<jObjData.length();i++){
        						JSONObject jDetail = jObjData.getJSONObject(i);
        						
        						item = new HashMap<String, String>();
        						if(idx.equals("0")) {
        							item.put("id", "");
        							item.put("type", jDetail.getString("type"));
        							item.put("context", jDetail.getString("ctxt"));
        							item.put("send_date", jDetail.getString("sd"));
        							item.put("iname", jDetail.getString("iname"));
        						} else {
        							item.put("id", jDetail.getString("id"));
        							item.put("type", jDetail.getString("type"));
        							item.put("context", jDetail.getString("context"));
        							item.put("send_date", jDetail.getString("send_date"));	
        						}

        						mList.add(item);
        					}
        					
                			mSimpleAdapter.notifyDataSetChanged();
        					cancelProgressDialog();
        				}
                	}
    			}
    			catch (Exception ex)
    			{
    				// A parse failure prints the error and closes the progress dialog.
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
	 * Shows a non-cancelable progress dialog. It is closed only by cancelProgressDialog, once a
	 * reply is parsed or a request fails.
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
}
