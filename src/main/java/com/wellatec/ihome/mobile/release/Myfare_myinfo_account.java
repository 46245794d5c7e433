/*
 * Lets the user sign in by picking an identity type from a spinner and entering an account and
 * password. The saved login in the "MYFARE_MOBILE" preferences prefills the form. OK sends the
 * values as a GET request through Callhttpback, and the reply comes back to the Htmlcallback built
 * in initVolleyCallback. On an "OK" status, the branch chosen by uident saves the login, can
 * register the stored FCM key, sets result 2, opens Myfare_myinfo and finishes.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_myinfo_account extends Activity {
	
	/**
	 * Identity code as a string: "1" to "4" for the spinner positions 0 to 3, "NaN" when nothing
	 * is selected, or "" before any value is loaded.
	 */
	public String uident = "";
	public String uname = "";
	public String upass = "";
	private SharedPreferences settings;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	
	HttpCallback noopCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String message) throws JSONException {
        }

        @Override
        public void onFail() {

        }
    };
	
	/**
	 * The callback must exist before Callhttpback is constructed, because the constructor receives
	 * the current value of mResultCallback; swapping these two lines would hand it null.
	 */
	@Override    
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.main_myinfo_account);

		initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback,this);		
		Spinner mySpinner = (Spinner)findViewById(R.id.Account_Spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.item_ident, android.R.layout.simple_spinner_item);	
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner.setAdapter(adapter);
		mySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			// Position is zero-based and identity codes start at 1, so the third entry (position
			// 2) gives "3".
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				uident = String.valueOf(position + 1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
				uident = "NaN";
			}
		});
		
		settings			= getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname				= settings.getString("username", "");
		upass				= settings.getString("password", "");
		// The saved identity replaces whatever the spinner listener set, and the setSelection call
		// below moves the spinner to match it.
		uident				= settings.getString("uident", "");

		final EditText text_acc = (EditText) findViewById(R.id.main_myinfo_account_text_acc);  
		final EditText text_pwd = (EditText) findViewById(R.id.main_myinfo_account_text_pwd);  

		final Button okBtn = (Button) findViewById(R.id.main_myinfo_account_btn1);
		final Button cancelBtn = (Button) findViewById(R.id.main_myinfo_account_btn2);

		text_acc.setText(uname);
		text_pwd.setText(upass);

		// An empty string means no earlier login was saved, so the spinner keeps its default; a
		// saved "3" selects position 2.
		if (!uident.equals("")){
			mySpinner.setSelection(Integer.parseInt(uident) - 1);
		}

		okBtn.setOnClickListener(new View.OnClickListener() {
			// Both checks run independently, so two dialogs can appear at once. The request is
			// only sent when ck stays 0, and an empty password is allowed.
			public void onClick(View v) {
				int ck = 0;
				doVibrate(0);
				uname	= text_acc.getText().toString();
				upass	= text_pwd.getText().toString();
				if (uname.equals("")){
					ShowDialog("系統提示","請輸入帳號!");
					ck = ck + 1;}
				if (uident.equals("NaN")){
					ShowDialog("系統提示","請選擇登入身分!");
					ck = ck + 1;}
				if (ck == 0){
					CheckLogin(uname,upass,uident);}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				finish();
			}
		});
    }

    /**
     * Trims each value and escapes it with Uri.encode before it is placed in the query string, so
     * spaces and symbols reach the server intact. The reply is delivered to mResultCallback, not
     * returned here.
     */
    public void CheckLogin(String username, String password, String ident){
 		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/checklogintype.php"+"?iextid="+Uri.encode(username.trim())+"&passwd="+Uri.encode(password.trim())+"&ident="+Uri.encode(ident.trim()));   
    }    

	/**
	 * Shows a dialog with one confirm button that just closes it; any exception thrown while
	 * building or showing it is only printed.
	 */
	public void ShowDialog(String title, String message) {
  		try {
      		AlertDialog.Builder adb=new AlertDialog.Builder(Myfare_myinfo_account.this);
      		adb.setTitle(title);
      		adb.setMessage(message);
      		adb.setPositiveButton("確定",new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
    			}
			});
	     	adb.show();
  		} catch (Exception e) {
			e.printStackTrace();
  		}
	}

	/**
	 * Mode 0 vibrates for 50 ms and mode 1 for 100 ms; any other value does nothing.
	 */
	public void doVibrate(int mode) {
		Vibrator myVibrator=(Vibrator)getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);
		switch (mode){
			case 0:	myVibrator.vibrate(50);
					break;
			case 1: myVibrator.vibrate(100);
					break;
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

    /**
     * Sends the FCM registration key, community id and user id as a JSON POST, with the "gcm" flag
     * fixed at "1"; a JSONException from building the body is only printed.
     */
    public void doRegid(String regid, String comid, String iintid){
		try {
	    	JSONObject myjson=new JSONObject();          
    		myjson.put("regid",regid.trim());
	    	myjson.put("comid",comid.trim());
	    	myjson.put("iintid",iintid.trim());
	    	myjson.put("gcm","1");
	    	mVolleyService.postDataVolley("POSTCALL", MyfareStartup.location_str+"/mobile_and/set_regid.php", myjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    private void initVolleyCallback(){
        mResultCallback = new Htmlcallback () {
         @Override
            public void notifySuccess(String requestType,String response) {
            	try {
	    			JSONObject myjsonr = new JSONObject(response);

            		if (myjsonr.getString("status").equals("OK")){
		            
	            	
	    	    	// Switches on the uident chosen in the form at send time, not on anything in
	    	    	// the reply. A code with no case here gets no feedback at all.
	    	    	switch(uident){
	      	    		case "1":			// 社區管理人員
      					String title1 = myjsonr.getString("comname") + " 社區的管理人員 " + myjsonr.getString("aname") + " 您好!";
          				// apply() updates the in-memory preferences at once, so the comid read a
          				// few lines down is the value just saved from this reply.
          				SharedPreferences settings0 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
      					SharedPreferences.Editor editor0 = settings0.edit();
      					editor0.putString("uident", uident);
						editor0.putString("u_aname", myjsonr.getString("aname"));
	    				editor0.putString("username", uname);
	    				editor0.putString("password", upass);
	    				editor0.putString("comid", myjsonr.getString("comid"));
      					editor0.putString("show_title", title1.trim());
      					editor0.apply();
						String regid1 = settings0.getString("registrationKey_FCM", "");
      					if (!TextUtils.equals(regid1, "")){
      						doRegid(settings0.getString("registrationKey_FCM", ""),settings0.getString("comid", ""),uname);
      					}
      					Toast.makeText(getBaseContext(),myjsonr.getString("comname") + " 社區的管理人員 " + myjsonr.getString("aname") +"\n 您好!"+"歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG).show();
      					Myfare_myinfo_account.this.setResult(2);
      					Intent i1 = new Intent(Myfare_myinfo_account.this, Myfare_myinfo.class);
      					startActivityForResult(i1, 0);
	    				Myfare_myinfo_account.this.finish();
	    				break;
	      	    		case "3":			// 處長
      					String title2 = " 處長 " + myjsonr.getString("aname") + " 您好!";
          				SharedPreferences settings1 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
      					SharedPreferences.Editor editor1 = settings1.edit();
      					editor1.putString("uident", uident);
						editor1.putString("username", uname);
						// For this identity the user name is also saved as "iintid".
						editor1.putString("iintid", uname);
	    				editor1.putString("password", upass);
	    				editor1.putString("comid", myjsonr.getString("comid"));
      					editor1.putString("show_title", title2.trim());
      					editor1.apply();
						String regid2 = settings1.getString("registrationKey_FCM", "");
      					if (!TextUtils.equals(regid2, "")){
	      					doRegid(settings1.getString("registrationKey_FCM", ""),settings1.getString("comid", ""),uname);
      					}
      					Toast.makeText(getBaseContext()," 處長 " + myjsonr.getString("aname")+"\n 您好!"+"歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG).show();
      					Myfare_myinfo_account.this.setResult(2);
      					Intent i2 = new Intent(Myfare_myinfo_account.this, Myfare_myinfo.class);
      					startActivityForResult(i2, 0);
	    				Myfare_myinfo_account.this.finish();
	    				break;
						// This branch saves neither comid nor iintid and does not register the FCM
						// key.
						case "2":			// 關係廠商人員
      					String title5 = myjsonr.getString("aname") + " 關係廠商人員 您好!";
          				SharedPreferences settings4 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
      					SharedPreferences.Editor editor4 = settings4.edit();
      					editor4.putString("uident", uident);
						editor4.putString("username", uname);
	    				editor4.putString("password", upass);
      					editor4.putString("show_title", title5.trim());
      					editor4.apply();
	    				Toast.makeText(getBaseContext(),myjsonr.getString("aname")+" 關係廠商人員 \n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG).show();
          				Myfare_myinfo_account.this.setResult(2);
      					Intent i5 = new Intent(Myfare_myinfo_account.this, Myfare_myinfo.class);
      					startActivityForResult(i5, 0);
	    				Myfare_myinfo_account.this.finish();
	    				break;
	      	    		case "4":			// 建設公司人員
      					String title4 = myjsonr.getString("aname") + " 建設公司人員  您好!";
          				SharedPreferences settings3 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
      					SharedPreferences.Editor editor3 = settings3.edit();
      					editor3.putString("uident", uident);
						editor3.putString("username", uname);
						editor3.putString("iintid", uname);
	    				editor3.putString("password", upass);
      					editor3.putString("show_title", title4.trim());
      					editor3.apply();
						String regid3 = settings3.getString("registrationKey_FCM", "");
      					if (!TextUtils.equals(regid3, "")){
	      					// No comid is written in this branch, so the comid sent is whatever an
	      					// earlier login left in preferences, or "" if there is none.
	      					doRegid(settings3.getString("registrationKey_FCM", ""),settings3.getString("comid", ""),uname);
      					}
      					Toast.makeText(getBaseContext(),myjsonr.getString("aname")+" 建設公司人員 \n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG).show();
      					Myfare_myinfo_account.this.setResult(2);
      					Intent i3 = new Intent(Myfare_myinfo_account.this, Myfare_myinfo.class);
      					startActivityForResult(i3, 0);
	    				Myfare_myinfo_account.this.finish();
	    				break;
	      	    	}
					}
					else {
      					ShowDialog("系統提示","帳密或者身分設定錯誤，請檢查帳密!");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            @Override
            public void notifyError(String requestType,VolleyError error) {
                ShowDialog("系統提示","無法連線，請稍後在試。");
             }
        };
    }
}
