/*
 * Repair menu screen whose layout and buttons depend on the identity code in the "MYFARE_MOBILE"
 * preferences. Identity "1" gets the admin layout, where the first button shows a badge count read
 * from "xno22"; identities "3" and "4" get the contractor layout, with some buttons then hidden
 * per identity. Each button vibrates briefly and opens a repair activity with a "type" extra, plus
 * "contractor_type" for the contractor screens. The home button and the back key open
 * MyfareActivity and finish this one, and onResume rebuilds everything from preferences.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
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

public class Myfare_repair extends Activity{
	
	/**
	 * upass and the other credentials are read in onCreate from preferences; uident chooses which
	 * layout and listeners are set.
	 */
	private String uname,upass,comid,uident,iintid;
	ImageView btnHome;
	Button btn1,btn2,btn3,btn4,btn6,btn7;
	
	Integer xno21 , xno22;
	String  xno21s,xno22s,xno21t,xno22t, xno23t , xno24t ,xno25t;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences SP = getSharedPreferences(
				"MYFARE_MOBILE",
				android.content.Context.MODE_PRIVATE);
		uname = SP.getString("username", "");
		upass = SP.getString("password", "");
		comid = SP.getString("comid", "");
		iintid = SP.getString("iintid", "");
		uident = SP.getString("uident", "");
		
		// Defaults to "0" so a missing key shows no badge; a non-numeric stored value would make
		// Integer.valueOf throw.
		xno22s = SP.getString("xno22", "0");
		
		if(uident.equals("1")){
			setContentView(R.layout.main_repair_admin);
			btn1 = (Button) findViewById(R.id.main_repair_admin_btn_1);
			// Round-tripping through Integer normalises the text, e.g. "07" becomes 7 and then
			// "7"; a count above zero is shown as "7 " on the highlighted background.
			xno22 = Integer.valueOf(xno22s);
			xno22s =""+xno22;
			if(xno22>0){
				btn1.setText(xno22s+" ");
				btn1.setBackgroundResource(R.drawable.repair_admin_01_on);
			}else{
				btn1.setText("");
				btn1.setBackgroundResource(R.drawable.repair_admin_01);
			}
			
			btn1.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					SharedPreferences SP = getSharedPreferences(
							"MYFARE_MOBILE",
							android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor SPEditor = SP.edit();
					// Opening the list clears the stored count and "xno22t" first, so when
					// onResume rebuilds the screen the badge is gone.
					xno22=0;
					xno22t="";
					xno22s =""+xno22;
					SPEditor.putString("xno22t", xno22t);
					SPEditor.putString("xno22", xno22s);
					SPEditor.apply();
					
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin1.class);
					// The admin buttons pass type "21", "1", "22", "2", "23" and "3"; the list
					// screens get two-digit codes and the add screen single-digit ones.
					it.putExtra("type","21");
					startActivity(it);
				}
				
			});
			
			btn2 = (Button) findViewById(R.id.main_repair_admin_btn_2);
			btn2.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin1_add.class);
					it.putExtra("type","1");
					startActivity(it);
				}
				
			});
			
			btn3 = (Button) findViewById(R.id.main_repair_admin_btn_3);
			btn3.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin2.class);
					it.putExtra("type","22");
					startActivity(it);
				}
				
			});
			
			btn4 = (Button) findViewById(R.id.main_repair_admin_btn_4);
			btn4.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin1_add.class);
					it.putExtra("type","2");
					startActivity(it);
				}
				
			});
			
			btn6 = (Button) findViewById(R.id.main_repair_admin_btn_6);
			btn6.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin3.class);
					it.putExtra("type","23");
					startActivity(it);
				}
				
			});
			
			btn7 = (Button) findViewById(R.id.main_repair_admin_btn_7);
			btn7.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_admin1_add.class);
					it.putExtra("type","3");
					startActivity(it);
				}
				
			});
			
			btnHome = (ImageView) findViewById(R.id.main_comm_btn_13);
			btnHome.setOnClickListener(new ImageView.OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(Myfare_repair.this,MyfareActivity.class);
					// The request code is never consumed here, because this activity finishes
					// right after starting the home screen.
					startActivityForResult(it, 0);
					doVibrate(0);
					finish();
					
				}
				
			});
			
			
		}else if(uident.equals("3")||uident.equals("4")){
			// Any identity other than "1", "3" or "4" sets no layout and attaches no listeners.
			setContentView(R.layout.main_repair_contractor);
			btn1 = (Button) findViewById(R.id.main_repair_contractor_btn_1);
			btn1.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_contractor_com.class);
					it.putExtra("contractor_type", "1");
					it.putExtra("type", "31");
					startActivity(it);
				}
				
			});
			
			btn2 = (Button) findViewById(R.id.main_repair_contractor_btn_2);
			btn2.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_contractor_com.class);
					it.putExtra("contractor_type", "2");
					it.putExtra("type", "32");
					startActivity(it);
				}
				
			});
			
			btn3 = (Button) findViewById(R.id.main_repair_contractor_btn_3);
			btn3.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					doVibrate(0);
					Intent it = new Intent(Myfare_repair.this,Myfare_repair_contractor_com.class);
					it.putExtra("contractor_type", "3");
					it.putExtra("type", "41");
					startActivity(it);
				}
				
			});
			
			btnHome = (ImageView) findViewById(R.id.main_comm_btn_13);
			btnHome.setOnClickListener(new ImageView.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(Myfare_repair.this,MyfareActivity.class);
					startActivityForResult(it, 0);
					doVibrate(0);
					finish();
					
				}
				
			});
			
		}
		
		// Runs after the contractor branch only: identity "3" hides btn2 and keeps btn3, identity
		// "4" hides btn3 and keeps btn1 and btn2.
		if(uident.equals("3")){
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.VISIBLE);
			btnHome.setVisibility(View.VISIBLE);
		}else if(uident.equals("4")){
			btn1.setVisibility(View.VISIBLE);
			btn2.setVisibility(View.VISIBLE);
			btn3.setVisibility(View.GONE);
			btnHome.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Back goes to MyfareActivity instead of the previous screen; the method returns false for
	 * every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
			if ((keyCode == KeyEvent.KEYCODE_BACK) )
		    {
				Intent getlocation = new Intent();
				getlocation.setClass(this, MyfareActivity.class);
				startActivityForResult(getlocation, 0);
				finish();
		    }
		return false;
	}
	
	public void doVibrate(int vt){//產生震動 // 0: 50ms 1: 100ms 
		Vibrator myVibrator = (Vibrator) getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		switch(vt){
		  case 0:
			  myVibrator.vibrate(50);
		      break;
		  case 1:
			  myVibrator.vibrate(100);
		      break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
		// Re-running onCreate each time the screen returns reloads the layout, listeners and badge
		// count from preferences, so changes made elsewhere show up.
		onCreate(null);		
	}
	
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	
	/**
	 * Shows a message with one "確定" button that only closes it; any exception from building or
	 * showing the dialog is printed instead of thrown.
	 */
	public void ShowDialog(String title,String msg){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				}
			});
			builder.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
