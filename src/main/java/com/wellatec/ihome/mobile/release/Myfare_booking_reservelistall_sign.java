/*
 * Collects a handwritten signature for a booking and posts it, with the booking's details, to the
 * server. onCreate reads the booking values from the launching Intent's extras and shows some of
 * them in labels. It wires a clear button that resets the DoSignView, and a finish button that,
 * once the view reports a signature, builds a JSON body and sends it through Callhttpback.
 * initVolleyCallback must run before Callhttpback is constructed, because the callback object is
 * passed in as an argument. The server's reply decides what the caller gets back: result 2 for
 * "OK", or result 3 for "not found" after the user confirms.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_booking_reservelistall_sign extends Activity {
	public DoSignView signView;
	/**
	 * Booking values copied from the Intent extras in onCreate. Every one sent in putSignature is
	 * trimmed there, so each must be present as an extra, and sSignData must already be set.
	 */
	public String point,timeid,bdate,rid,iintid,comid,sSignData,rname,iname,time;
	TextView label;
	private String start_time = "", end_time = "";
	private Callhttpback mVolleyService;
	private ProgressDialog mProgressDialog;
	private Button clear, finish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_booking_reservelist_sign);
		
	    Intent intent = getIntent();	 
	    initVolleyCallback();
	    mVolleyService = new Callhttpback(mResultCallback, this);
	    
		// getExtras() must be non-null, so this activity has to be launched with these string
		// extras.
		rid = intent.getExtras().getString("rid");
		bdate = intent.getExtras().getString("bdate");
		timeid = intent.getExtras().getString("timeid");
		comid = intent.getExtras().getString("comid");
		point = intent.getExtras().getString("point");
		iintid = intent.getExtras().getString("iintid");
			
		rname = intent.getExtras().getString("rname");
		iname = intent.getExtras().getString("iname");
		time = intent.getExtras().getString("time");
		start_time = intent.getExtras().getString("start_time");
		end_time = intent.getExtras().getString("end_time");
		// One label reference is reused to fill each TextView in turn.
		label = (TextView) findViewById(R.id.mail_booking_sign_iname);
		label.setText(iname);	
		label = (TextView) findViewById(R.id.mail_booking_sign_rname); 
		label.setText(rname);
		label = (TextView) findViewById(R.id.mail_booking_sign_time);
		label.setText(time);	
		
		label = (TextView) findViewById(R.id.mail_booking_sign_point);
		label.setText(point);	
		label = (TextView) findViewById(R.id.mail_booking_sign_bdate);
		label.setText(bdate);	
		
		signView = (DoSignView) findViewById(R.id.DoSignView);
		
		clear = (Button)findViewById(R.id.clear);
		finish = (Button)findViewById(R.id.finish);
		clear.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			signView.resetPath();
    		}
    	});
		
		finish.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			
    			// Only a view that reports a signature lets the upload start; otherwise a notice
    			// dialog is shown and nothing is sent.
    			if (signView.isSigned() == true ) {
					sSignData = signView.getSign();
					putSignature(MyfareStartup.location_str
		 					+ "/mobile_and/pda_update_booking_all.php",
		 					sSignData.trim());
				} else {
					ShowDialog("訊息提示", "您尚未簽名!");
				}
    		}
    	});
	}

	/**
	 * Builds the JSON body from the fields, sending comid under the key curr_comid and the
	 * signature from the sSignData field. It then posts the body to the fixed update endpoint, and
	 * a JSONException is only printed.
	 */
	public void putSignature(String url,String sign) {
		try {
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("point", point.trim());
			jsonBody.put("timeid", timeid.trim());
			jsonBody.put("bdate", bdate.trim());
			jsonBody.put("rid", rid.trim());
			jsonBody.put("iintid", iintid.trim());
			jsonBody.put("curr_comid", comid.trim());
			jsonBody.put("sign", sSignData.trim());
			jsonBody.put("start_time", start_time.trim());
			jsonBody.put("end_time", end_time.trim());
			// The progress dialog is shown before the request so that both callback paths can
			// dismiss it.
			progressDialog(this);
			mVolleyService.postDataVolley("POSTCALL",
					MyfareStartup.location_str+"/mobile_and/pda_update_booking_all.php",
					jsonBody);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	
	public void ShowDialog(String str_title,String str_message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(str_title);
			builder.setMessage(str_message);
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports foreground state to MyfareApp, paired with activityPaused in onPause.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	
	private Htmlcallback mResultCallback = null;
	
	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					cancelProgressDialog();
					// Matches the exact reply text. Any other reply, including an empty one, shows
					// the connection message and leaves the activity open; a null reply throws
					// inside the try and is caught.
					switch (response) {
					case "OK":
						setResult(2); 
						finish();
						break;
					case "not found":
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								Myfare_booking_reservelistall_sign.this);
						dialog.setTitle("系統提示");
						dialog.setMessage("簽用錯誤，該預約不可簽名使用。");
						// Not cancelable, so the only way out is the button, which sets result 3
						// and closes the activity.
						dialog.setCancelable(false);
						dialog.setPositiveButton("確定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										setResult(3); 
										finish();
									}
								}).show();
						break;
						
					default:
						ShowDialog("系統提示","無法連線，請稍後在試。");
						break;
					}
				} catch (Exception e) {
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
	 * Creates a new non-cancelable dialog on each call and stores it in mProgressDialog so
	 * cancelProgressDialog can dismiss it.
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
		// The null check covers a callback arriving before any dialog was created.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
