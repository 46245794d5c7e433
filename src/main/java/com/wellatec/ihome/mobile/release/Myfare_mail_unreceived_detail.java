/*
 * Shows the details of one mail item. onCreate reads extcode, comid and hid from the launching
 * Intent and requests get_mail_detail through Callhttpback. getData shows a progress dialog before
 * each request, and both callback paths dismiss it. For a mail_detail response, each returned row
 * fills eight TextViews, with the ptype and intcode codes turned into labels.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_mail_unreceived_detail extends Activity {
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	private ProgressDialog mProgressDialog;
	public String extcode;
	public String comid;
	public String ihid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_mail_unreceived_detail);

		initVolleyCallback();
		// initVolleyCallback must run first, because Callhttpback takes mResultCallback at
		// construction.
		mVolleyService = new Callhttpback(mResultCallback, this);

		Intent aIntent = this.getIntent();    
		// The Intent must carry extras with all three keys: getExtras() and each value are
		// dereferenced, and the values are trimmed when the URL is built.
		extcode = aIntent.getExtras().getString("extcode");
		comid = aIntent.getExtras().getString("comid");  
		ihid = aIntent.getExtras().getString("hid");  
		// Values go into the query string trimmed but not URL-encoded.
		getData(MyfareStartup.location_str+"/mobile_and/get_mail_detail.php?extcode="+extcode.trim()+"&comid="+comid.trim()+"&hid="+ihid.trim());
	}

	public void getData(String url){
		// Each call shows a fresh dialog, which is later dismissed by either the success or the
		// error callback.
		progressDialog(this);
        mVolleyService.getDataVolley("GETCALL",url);
    }

	/**
	 * One-button alert whose empty listener only lets it close; exceptions while showing it are
	 * printed.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
                	JSONObject aobj = new JSONObject(response);
                    String afunc=aobj.getString("func");
                    // A response with any other func skips the fill but still dismisses the dialog
                    // below.
                    if (afunc.equals("mail_detail")) {
                        JSONArray aArray = new JSONArray(aobj.getString("data"));
                        // Every row writes to the same views, so with several rows the last row's
                        // values remain.
                        for (int w = 0; w <aArray.length(); w++) {
                            JSONObject jb = aArray.getJSONObject(w);
                            TextView extcodeText=(TextView)findViewById(R.id.mail_mail_unreceived_textView1);
                            extcodeText.setText(jb.getString("extcode"));
                            TextView recDatetimeText=(TextView)findViewById(R.id.mail_mail_unreceived_textView2);
                            recDatetimeText.setText(jb.getString("rec_datetime"));
                            TextView sourceText=(TextView)findViewById(R.id.mail_mail_unreceived_textView4);
                            sourceText.setText(jb.getString("source"));
                            TextView senderAddrText=(TextView)findViewById(R.id.mail_mail_unreceived_textView5);
                            senderAddrText.setText(jb.getString("sender_addr"));
    	            		String ptype=jb.getString("ptype");
    	            		// Type codes map to the same labels as on the list screen, and unknown
    	            		// codes show empty.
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
                            TextView ptypeText=(TextView)findViewById(R.id.mail_mail_unreceived_textView6);
                            ptypeText.setText(ptype);
                            TextView receiverText=(TextView)findViewById(R.id.mail_mail_unreceived_textView7);
                            // Household id and receiver name are joined with a single space.
                            receiverText.setText(jb.getString("hid")+" "+jb.getString("receiver"));
                            
    	            		String intcode=jb.getString("intcode");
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
                            TextView intcodeText=(TextView)findViewById(R.id.mail_mail_unreceived_textView9);
                            intcodeText.setText(intcode);
                            TextView remark2Text=(TextView)findViewById(R.id.mail_mail_unreceived_textView10);
                            remark2Text.setText(jb.getString("remark2"));
                        }                    	
                    } 
                    
                    // Reached after the fill or for an unrecognised func; after a JSON exception
                    // the catch block dismisses the dialog instead.
                    cancelProgressDialog();
                }
                catch(Exception e){  e.printStackTrace(); cancelProgressDialog(); }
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
}
