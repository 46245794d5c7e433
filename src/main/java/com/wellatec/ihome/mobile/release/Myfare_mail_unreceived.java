/*
 * Lists the mail rows returned by the get_mail_unreceived endpoint and highlights the ones stored
 * as new. Startup reads the credentials and a new-item list from the MYFARE_MOBILE preferences. It
 * then chains two GET requests through Callhttpback: the first returns comid, iintid and ihid, and
 * its handler issues the second, whose rows fill mList for SpecialAdapter. The new-item list
 * (xno3t, comma-separated rec_datetime values) and its count xno3 are shared by the loader, the
 * adapter's highlighting and the click handler, which removes a clicked time and opens the detail
 * screen.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

public class Myfare_mail_unreceived extends Activity {
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;

	public Context cont;
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;
	private ProgressDialog mProgressDialog;
	private HashMap<String,String> item;
	/**
	 * Row maps keyed extcode, rec_datetime, receiver, ptype, intcode, chknew and ctime; cleared
	 * and refilled on each successful response.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private Button loadMoreButton;
	public String uname;
	public String upass;
	public String comid;
	public String ihid;
	public int threadid;
	public String iintid;
	public int page;
	/**
	 * xno3t split on commas; assigned only when markNew becomes "1", and read elsewhere only in
	 * that state.
	 */
	String [] splitStringArray;
	/**
	 * Comma-separated rec_datetime values of items flagged as new, copied from preferences.
	 */
	String xno3t;
	String xno3s;
	/**
	 * Count of flagged items, parsed from the stored string and decremented once per removed time
	 * on click.
	 */
	Integer xno3=0;
	/**
	 * Set to "1" once the loader has split a non-empty xno3t other than "0"; gates highlighting
	 * and time removal on click.
	 */
	public String markNew="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_mail_unreceived);

		// Must run first: Callhttpback receives mResultCallback at construction, and the field is
		// null before this call.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		cont=this; 
		// 匯入變數值
		threadid=0;
		SharedPreferences preferences = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = preferences.getString("username","");
		upass = preferences.getString("password","");
		xno3t = preferences.getString("xno3t","");
		xno3s = preferences.getString("xno3","");
		// Parses the stored count only when present; a stored value must be a decimal integer for
		// Integer.valueOf.
		if (!xno3s.equals("") && !xno3s.equals(null)) {
			xno3 = Integer.valueOf(xno3s);
		} else {
			xno3s = "";
		}
		page=10;
		
		// Clears the stored list and count right after reading them, so the field copies are the
		// only record until the click handler or the loader writes them back.
		SharedPreferences.Editor editor = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE).edit();
		editor.putString("xno3", "0");
		editor.putString("xno3t", "0");
		editor.apply();

		mListView = (ListView) findViewById(R.id.main_mail_unreceived_listview1);
		// The header occupies list position 0, which is why clicks at position 0 are ignored
		// below.
		View header = LayoutInflater.from(this).inflate(R.layout.main_mail_unreceived_list_title, null);
		mListView.addHeaderView(header);
		
		// Maps the five keys, in order, to the five row TextViews; chknew and ctime stay in each
		// map but are not displayed.
		mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_mail_unreceived_list,
				new String[] { "extcode", "rec_datetime","receiver", "ptype","intcode" }, new int[] {
						R.id.main_mail_unreceived_list_textView1, R.id.main_mail_unreceived_list_textView2, R.id.main_mail_unreceived_list_textView3, R.id.main_mail_unreceived_list_textView4, R.id.main_mail_unreceived_list_textView5, 
						});

		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);

		mListView.setTextFilterEnabled(true);
	
		// The dialog stays up across both chained requests and is dismissed only after the list is
		// filled, on a parse exception or on a network error.
		progressDialog(this);
        // First request, with trimmed and URL-encoded username and password; the response whose
        // func is iintid triggers the list request.
        mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_iintid.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim()));
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position > 0) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> item2 = (HashMap<String, String>) parent.getItemAtPosition(position);

						String extcode = item2.get("extcode");
						String ctime = item2.get("ctime");
						String chknew = item2.get("chknew");

						SharedPreferences.Editor editor = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE).edit();
						// Only a row marked new while marking is active removes its time. Example:
						// xno3t "t1,t2,t3" and xno3 3; clicking the t2 row gives remainingTimes
						// ",t1,t3" and xno3 2, both written to preferences.
						if (markNew.equals("1") && chknew.equals("Y")) {
							
							String remainingTimes="";
							for (String s : splitStringArray) {
							    if (s.equals(ctime)) {
							    	xno3--;
							    } else {
							    	remainingTimes=remainingTimes+","+s;
							    }
							}
							xno3t=remainingTimes;
							xno3s=xno3+"";
							editor.putString("xno3t", xno3t);
							editor.putString("xno3", xno3s);
							editor.apply();
						}
						// The detail screen reads these under the keys extcode, comid and hid;
						// comid and ihid come from the first request.
						Intent aIntent = new Intent(Myfare_mail_unreceived.this,Myfare_mail_unreceived_detail.class);
						aIntent.putExtra("extcode", extcode);
						aIntent.putExtra("comid", comid);
						aIntent.putExtra("hid", ihid);
						
						startActivityForResult(aIntent,0);
					}
				}
			});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Myfare_mail and closes this screen; returning false for every key reports the
		// event as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    Intent aIntent = new Intent(Myfare_mail_unreceived.this,Myfare_mail.class);
		    startActivityForResult(aIntent,0);
		    finish();
		}
		return false;
	}
	
	public void getData(String url){
        mVolleyService.getDataVolley("GETCALL",url);
    }

	/**
	 * Shows a one-button alert whose empty listener just lets it close; any exception while
	 * building or showing it is printed.
	 */
	public void ShowDialog(String title, String msg) {
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			builder.setTitle(title).setMessage(msg);
			builder.setPositiveButton("確定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the activityPaused call in onPause.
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
                try{
                    // Runs on every successful response, including the iintid one, before func is
                    // checked.
                    mList.clear();
                    JSONObject aobj = new JSONObject(response);
                    String afunc=aobj.getString("func");
                    if (afunc.equals("mail_unreceived")) {
                    	
                		// Turns on new-item marking only when the copied list is non-empty and not
                		// the reset value "0".
                		if (!xno3t.equals("") && xno3t!=null && !xno3t.equals("0")) {
                    		splitStringArray = xno3t.split(",");
                            markNew = "1";
                    	}
                        JSONArray aArray = new JSONArray(aobj.getString("data"));
                        int newRowCount=0;
                        for (int w = 0; w <aArray.length(); w++) {
                            JSONObject jb = aArray.getJSONObject(w);
    	            		String ptype=jb.getString("ptype");
    	            		String intcode=jb.getString("intcode");
    	            		String box_no=jb.getString("box_no");
    	            		// An empty box number is shown as "--", so ptype "4" with box_no ""
    	            		// becomes "包裹(--)".
    	            		if (box_no.equals("")) {
    	            			box_no = "--";
    	            		}
    	            		
    	                	item = new HashMap<String, String>();
    			            item.put("extcode", jb.getString("extcode"));
     			            item.put("rec_datetime", jb.getString("rec_datetime"));
     			            item.put("receiver", jb.getString("receiver"));

     			           // Unknown type codes map to an empty label, so the cell shows only the
     			           // box part, such as "(--)".
     			           switch (ptype) {
	     			            case "1" : ptype = "信函";
	     			           				break;
	     			            case "2" : ptype = "印刷品";
										break;
	     			            case "3" : ptype = "小包";
										break;
	     			            case "4" : ptype = "包裹";
										break;
	     			            case "5" : ptype = "掛號";
										break;
	     			            case "6" : ptype = "衣物";
										break;
	     			            case "100" : ptype = "委託";
	     			                        break;
	     			            case "101" : ptype = "現金";
										break;
	     			            default  : ptype = "";
										break;
			     			    }

     			            // Direction codes 0, 1 and 2 map to labels, and any other code shows
     			            // empty.
     			            switch (intcode) {
	     			            case "0" : intcode = "外->住戶";
										break;
	     			            case "1" : intcode = "住戶->外";
										break;
	     			            case "2" : intcode = "住戶->住戶";
	     			                        break;
	     			            default  : intcode = "";
										break;
			     			    }	
     			            
     			            item.put("ptype", ptype+"("+box_no+")");
     			            item.put("intcode", intcode);
     			            // Defaults, overwritten below when the row's rec_datetime matches a
     			            // listed time.
     			            item.put("chknew", "N");
     			            item.put("ctime", "");

     			           if (markNew.equals("1")) {
     			        	   // Each matching listed time sets the flags and counts separately,
     			        	   // so a time listed twice adds two to newRowCount.
     			        	   for (String s : splitStringArray) {
     						    if (jb.getString("rec_datetime").equals(s)) {
     					            item.put("ctime", s);
     	     			            item.put("chknew", "Y");
     						    	newRowCount++;
     						    }
     						}
   				 			}
   				 			mList.add(item);
                        }
	                    // When no row matches a listed time, the count and list are reset in the
	                    // fields and in preferences; markNew and splitStringArray keep their
	                    // values.
	                    if (newRowCount==0) {
                            SharedPreferences.Editor editor = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE).edit();
							xno3 = 0;
							xno3t ="";
							xno3s = xno3+"";
							editor.putString("xno3t", xno3t);
							editor.putString("xno3", xno3s);
							editor.apply();
	                    }
	                    // Only this branch refreshes the adapter and dismisses the progress dialog
	                    // on success.
	                    mSimpleAdapter.notifyDataSetChanged();
                        cancelProgressDialog();
                    } else {
                    	if (afunc.equals("iintid")) {
                            comid=aobj.getString("comid");
                            iintid=aobj.getString("iintid");
                            ihid=aobj.getString("ihid");
    	                    // Second request; comid and ihid are trimmed but not URL-encoded.
    	                    mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/get_mail_unreceived.php?comid="+comid.trim()+"&hid="+ihid.trim());
                    	}
                    }
                }
                catch(Exception e){ e.printStackTrace(); cancelProgressDialog();}
            }
            @Override
            public void notifyError(String requestType,VolleyError error) {
                cancelProgressDialog();
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
 
        };
    }
    /**
     * Builds a new non-cancelable horizontal dialog on each call; cancelProgressDialog dismisses
     * only the latest one.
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
    private void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Binds rows as SimpleAdapter does, then gives rows whose rec_datetime is in the new-item list
     * a darkgray background.
     */
    public class SpecialAdapter extends SimpleAdapter {

        private int[] colors = new int[] { 0x00000000, 0xd0ff0000};

        LayoutInflater mInflater;

        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        private List<? extends Map<String, ?>> mList1;
        @SuppressWarnings("unchecked")
		public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mList1 = data;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Recycled row views keep their old background, so it is cleared before darkgray may
            // be set.
            view.setBackgroundResource(0);
            // position is relative to this adapter, not the header-wrapped list, so it indexes
            // mList directly.
            String rec_datetime =  mList.get(position).get("rec_datetime");
            
            if (markNew.equals("1")) {
	            for (String s : splitStringArray) {
				    if (rec_datetime.equals(s)) {
				    	view.setBackgroundResource(R.drawable.darkgray);
				    }
				}
            }           
            return view;
        }

    }

}
