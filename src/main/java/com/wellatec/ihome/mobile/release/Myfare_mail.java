/*
 * Shows the mail menu. onCreate reads the login details and the stored unread count xno3 from
 * shared preferences, draws the count as a badge on the pending-mail button and uses the user
 * identity to decide which buttons are shown. Each button vibrates briefly and opens the pending,
 * received or delivery screen for a result; a returned result code of 2 shows a signed-for
 * message. Back, from the button or the key, reopens MyfareActivity and closes this screen.
 * onResume and onPause report to MyfareApp.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_mail extends Activity{
	ImageView  main_comm_btn_13;
	public String uname="", upass="", comid="", iintid="" ,uident="" ;
    String xno3s ;
	Integer xno3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_mail);

		SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        uname = prefs.getString("username", "");
        upass = prefs.getString("password", "");
        comid = prefs.getString("comid", "");
        iintid = prefs.getString("iintid", "");
        uident = prefs.getString("uident", "");
        xno3s = prefs.getString("xno3", "");
        
		Button main_mail_btn_1 = (Button) findViewById(R.id.main_mail_btn_1);
        // xno3 must be stored as a decimal integer; a missing key reads as an empty string, which
        // Integer.valueOf rejects with NumberFormatException.
        xno3 = Integer.valueOf(xno3s);
        // Reformats the parsed number, e.g. 007 becomes 7.
        xno3s=xno3+"";
        // Zero or less shows the plain icon with no text; a positive count, e.g. 3, shows "3 " on
        // the highlighted icon.
        if(xno3<=0){
        	main_mail_btn_1.setText("");
			main_mail_btn_1.setBackgroundResource(R.drawable.mail_01);
        }
        else{
        	main_mail_btn_1.setText(xno3s+" ");
        	main_mail_btn_1.setBackgroundResource(R.drawable.mail_01_on2);
        }

		// 待收郵件
        main_mail_btn_1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	
				doVibrate(0);
				Intent mail_unreceived=new Intent(Myfare_mail.this,Myfare_mail_unreceived.class);
				startActivityForResult(mail_unreceived, 0);
			}
        	
        });
		
		// 已收郵件
        Button  main_mail_btn_4= (Button) findViewById(R.id.main_mail_btn_4);
        main_mail_btn_4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doVibrate(0);
				Intent mail_received=new Intent(Myfare_mail.this,Myfare_mail_received.class);
				// The received-mail screen gets the identity code as the user_type extra.
				mail_received.putExtra("user_type", uident);
				startActivityForResult(mail_received,0);
			}
        	
        });

		// 回上頁
        main_comm_btn_13 = (ImageView)findViewById(R.id.main_comm_btn_13);
        main_comm_btn_13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Myfare_mail.this,MyfareActivity.class);
				// Opens the home screen and closes this one, the same as the back key below.
				startActivityForResult(intent, 0);
				doVibrate(0);
				finish();	
			}
		});

     // 配送管理
        Button  main_mail_btn_2= (Button) findViewById(R.id.main_mail_btn_2);
        main_mail_btn_2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doVibrate(0);
				Intent mail_deliver_cat=new Intent(Myfare_mail.this,Myfare_mail_deliver_cat.class);
				startActivityForResult(mail_deliver_cat,0);
			}
        	
        });
        // Identity 0 shows pending and received mail and hides delivery; identity 1 hides pending
        // and shows received and delivery; any other value leaves the layout's visibility as it
        // is.
        if(uident.equals("0")){
        	main_mail_btn_1.setVisibility(View.VISIBLE);
        	main_mail_btn_4.setVisibility(View.VISIBLE);
        	main_mail_btn_2.setVisibility(View.GONE);            		
        }
        else if(uident.equals("1")){
        	main_mail_btn_1.setVisibility(View.GONE);
        	main_mail_btn_4.setVisibility(View.VISIBLE);
        	main_mail_btn_2.setVisibility(View.VISIBLE);        		
        }       
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivityForResult(new Intent(Myfare_mail.this, MyfareActivity.class), 0);
			finish();
		}
		return false;
	}

	public void doVibrate(int catalog) {
		Vibrator myVibrator;
		myVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// Catalog 0 vibrates for 50 ms and 1 for 100 ms; any other value does nothing.
		switch (catalog) {       
		   case 0 :  myVibrator.vibrate(50);  /*Vibrate = 50*/
			    break ;
		   case 1 :  myVibrator.vibrate(100); /*Vibrate = 100*/
			    break ;
		}
	}
	
    @Override
      protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so MyfareApp is told each time this screen comes
        // and goes.
        MyfareApp.activityResumed();
      }
      @Override
      protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
      }	
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
      	// A result code of 2 from any screen started here shows the signed-for success message;
      	// every other code is ignored.
      	if(resultCode==2){
  	        ShowDialog("訊息提示","簽收成功!");
      	}
      }
      
	  /**
	   * The confirm button only closes the dialog; a failure while building it is printed and not
	   * shown.
	   */
	  public void ShowDialog(String title,String msg) { 
		  try  {
		    AlertDialog.Builder upd = new AlertDialog.Builder(this);
		    upd.setTitle(title);
		    upd.setMessage(msg);
            DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener()  {
		     @Override
		     public void onClick(DialogInterface dialog, int which) { }
		    };
		    upd.setPositiveButton("確定",oc);
		    upd.show();
		    }
		    catch(Exception e) {  e.printStackTrace(); }	  
	      } 
}
