/*
 * Menu screen for day plans, with three buttons that open the detail, resident list and admin list
 * screens. Each button gives a short vibration first and then starts its screen with request code
 * 0. The image button vibrates and closes this screen. The action bar gets the myfare_dayplan
 * menu.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_dayplan extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfare_dayplan);
       
        Button main_dayplan_btn_1 = (Button)findViewById(R.id.main_dayplan_btn_1); 
        Button main_dayplan_btn_2 = (Button)findViewById(R.id.main_dayplan_btn_2);
        Button main_dayplan_btn_3 = (Button)findViewById(R.id.main_dayplan_btn_3);
        // Although it has a comm-style name, this image acts as the close button for this screen.
        ImageView main_comm_btn_13 = (ImageView)findViewById(R.id.main_comm_btn_13); 
        
        main_dayplan_btn_1.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		doVibrate(0);
        		Intent intent = new Intent(Myfare_dayplan.this, Myfare_dayplan_detail.class);
                startActivityForResult(intent, 0);	
        	}
        });

        main_dayplan_btn_2.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		doVibrate(0);
                Intent intent = new Intent(Myfare_dayplan.this, Myfare_dayplan_resident_list.class);
                startActivityForResult(intent, 0);	
        	}
        });
        
        main_dayplan_btn_3.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		doVibrate(0);
                Intent intent = new Intent(Myfare_dayplan.this, Myfare_dayplan_admin_list.class);
                startActivityForResult(intent, 0);	
        	}
        });

        main_comm_btn_13.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		doVibrate(0);
                finish();
        	}
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myfare_dayplan, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    /**
     * Mode 0 vibrates for 50 ms and mode 1 for 100 ms; any other value does nothing. Every caller
     * here passes 0.
     */
    public void doVibrate(int mode) {
    	Vibrator v = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
      	if (mode == 0) {
      		v.vibrate(50);    			    		
      	} else if (mode == 1) {
      		v.vibrate(100);
      	}    	
    }    
}
