/*
 * Menu screen with three buttons and a back image. The first and third buttons open the barcode
 * capture screen with keyvalue "0" or "2". The second opens the inventory web view with keyvalue
 * "1", an empty seq and the stored user name and company id. The back image closes the screen. The
 * user name and company id are read once, during view setup, so a later change shows only after
 * the screen is recreated.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.wellatec.ihome.mobile.release.manager.R;
import com.zxing.activity.CaptureActivity;

public class Myfare_inventory  extends Activity implements View.OnClickListener{
	private Button main_inventory_btn1,main_inventory_btn2,main_inventory_btn3;
	private ImageView inventory_back;
	private String uname,comid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_inventory);
        setupComponentView();
	}

	private void setupComponentView() {
	    main_inventory_btn1 = (Button)findViewById(R.id.main_inventory_btn1);
	    main_inventory_btn2 = (Button)findViewById(R.id.main_inventory_btn2);
		main_inventory_btn3 = (Button)findViewById(R.id.main_inventory_btn3);
		inventory_back = (ImageView)findViewById(R.id.inventary_back);
	    
        // Missing keys give "", which is passed on to the web view unchanged.
        SharedPreferences mUserCountSetting = getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
        uname=mUserCountSetting.getString("username","");
    	comid = mUserCountSetting.getString("comid", "");
        
        
		main_inventory_btn1.setOnClickListener(this);
		main_inventory_btn2.setOnClickListener(this);
		main_inventory_btn3.setOnClickListener(this);
		inventory_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; all four views share this single listener.
		switch (v.getId()) {
			case R.id.main_inventory_btn1:
				Intent iscan = new Intent(Myfare_inventory.this, CaptureActivity.class);
				iscan.putExtra("keyvalue", "0");
				startActivity(iscan);
				break;
			case R.id.main_inventory_btn2:
				Intent iview = new Intent(Myfare_inventory.this, Myfare_inventory_webview.class);
				iview.putExtra("keyvalue", "1");
				iview.putExtra("uname", uname);
				iview.putExtra("comid", comid);
				iview.putExtra("seq", "");
				startActivity(iview);
				break;
			case R.id.main_inventory_btn3:
				Intent ichk = new Intent(Myfare_inventory.this, CaptureActivity.class);
				ichk.putExtra("keyvalue", "2");
				startActivity(ichk);
				break;
			case R.id.inventary_back:
				finish();
		}
	}
	
}
