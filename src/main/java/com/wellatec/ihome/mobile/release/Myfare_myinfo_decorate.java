/*
 * Shows three buttons that each open a server report page for the stored community, using the
 * system ACTION_VIEW handler, plus an image that closes the screen. The community id and identity
 * are read from the "MYFARE_MOBILE" preferences when the screen is created. Returning from a child
 * activity reloads only the identity.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_myinfo_decorate extends Activity {
	public String comid;
	public String uident;

	Button btn1;
	Button btn2;
	Button btn3;
	ImageView main_comm_btn_13;

   @Override  
    protected void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);  
      	setContentView(R.layout.main_myinfo_decorate);
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uident = settings.getString("uident", "");
		// The comid is read once here, so all three buttons keep using this value until the
		// activity is recreated; an empty comid gives an empty comid parameter.
		comid = settings.getString("comid", "");

		btn1 = (Button) findViewById(R.id.main_myinfo_deco_btn_1);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				// Each button differs only in the report page number (1, 2 or 3); the trimmed
				// comid is appended without further escaping.
				Uri uri=Uri.parse(MyfareStartup.location_str+"/report_deco_work1.php?comid="+comid.trim());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);        
			}
      		});

		btn2 = (Button) findViewById(R.id.main_myinfo_deco_btn_2);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Uri uri=Uri.parse(MyfareStartup.location_str+"/report_deco_work2.php?comid="+comid.trim());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);        
			}
      		});

		btn3 = (Button) findViewById(R.id.main_myinfo_deco_btn_3);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Uri uri=Uri.parse(MyfareStartup.location_str+"/report_deco_work3.php?comid="+comid.trim());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);        
			}
      		});

		main_comm_btn_13 = (ImageView) findViewById(R.id.main_comm_btn_13);
		main_comm_btn_13.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                	// finish() only marks the activity to close, so the vibration on the next line
                	// still runs.
                	Myfare_myinfo_decorate.this.finish();
				doVibrate(0);
			}
		});
		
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
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
        	SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uident = settings.getString("uident", "");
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
}
