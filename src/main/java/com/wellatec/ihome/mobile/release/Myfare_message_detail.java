/*
 * Shows one message's date, title and body, which Myfare_message passes as the extras "cdate",
 * "title" and "content". If reading them fails, all three fields show a placeholder instead, and
 * if even that fails the activity closes.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_message_detail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfare_message_detail);
		Intent intent=this.getIntent();
		TextView textView_date = null;
		TextView textView_title = null;
		TextView textView_content = null;
		try{
		    textView_date = (TextView)findViewById(R.id.textView_date);
    	    textView_title = (TextView)findViewById(R.id.textView_title);
    	    textView_content = (TextView)findViewById(R.id.textView_content);		
    	    // With no extras, getExtras returns null and this call throws. The catch below then
    	    // fills in the placeholder text.
    	    textView_date.setText(intent.getExtras().getString("cdate"));
    	    textView_title.setText(intent.getExtras().getString("title"));
    	    textView_content.setText(intent.getExtras().getString("content"));
		}catch(Exception e){
			try{
			   textView_date.setText("查無資料");
			   textView_title.setText("查無資料");
			   textView_content.setText("查無資料");
			}catch(Exception e2){
				e2.printStackTrace();
				// Reached only when the TextViews themselves could not be set, for example when a
				// lookup returned null.
				finish();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.myfare_message_detail, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
