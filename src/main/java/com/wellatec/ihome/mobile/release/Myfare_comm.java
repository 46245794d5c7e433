/*
 * Shows a community menu whose buttons open document, message, agenda, public-service and picture
 * screens, several badged with a pending count read from the MYFARE_MOBILE preferences. onCreate
 * reads the saved identity, community id and counters, styles each counted button by whether its
 * count is positive, and wires click handlers that vibrate briefly and start the target activity,
 * often closing this one. One button instead sends a GET request through Callhttpback; the
 * Htmlcallback built in initVolleyCallback receives the reply, opens the returned link in a web
 * view and dismisses the progress dialog that getData raised.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONObject;

public class Myfare_comm extends Activity {
	
	/**
	 * Sends HTTP requests and reports results to mResultCallback; it is built in onCreate with
	 * that callback, so the callback must exist first.
	 */
	private Callhttpback mVolleyService;
	/**
	 * Stays null until initVolleyCallback runs; its handlers close mProgressDialog and may open
	 * the web view.
	 */
	private Htmlcallback mResultCallback = null;
	/**
	 * Replaced by each getData call and dismissed only through cancelProgressDialog; null before
	 * the first request.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * uident decides which buttons are shown; comid is forwarded to the document screens and
	 * appended to the server query.
	 */
	String uident,comid;
	public String cmc_title;
	/**
	 * Counter strings as stored; after parsing, each is rewritten from its Integer twin, so a
	 * stored "007" becomes "7".
	 */
	String xno41s,xno42s,xno51s,xno52s,xno53s,xno54s; 
	Integer xno41, xno42, xno51, xno52, xno53, xno54;
	String xno55s,xno56s,xno57s;
	ImageView main_comm_btn_13;
	Integer xno55, xno56, xno57;
	
	/**
	 * initVolleyCallback has to run before Callhttpback is constructed, because the callback
	 * reference is handed to the constructor at that moment; swapping the two calls would pass it
	 * null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_comm);
		
		// call htmlcallback
		initVolleyCallback();
		
		// call volley 
		mVolleyService = new Callhttpback(mResultCallback, this);

		// saved settings: identity, community and per-button counters
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
		uident = settings.getString("uident", "");
		comid = settings.getString("comid", "");
		cmc_title = settings.getString("cmc_title", "");
		xno41s = settings.getString("xno41", "");
		xno42s = settings.getString("xno42", "");
		xno51s = settings.getString("xno51", "");
		xno52s = settings.getString("xno52", "");
		xno53s = settings.getString("xno53", "");
		xno54s = settings.getString("xno54", "");
		xno55s = settings.getString("xno55", "");
		xno56s = settings.getString("xno56", "");
		xno57s = settings.getString("xno57", "");
		
		main_comm_btn_13 = (ImageView) findViewById(R.id.main_comm_btn_13);
		
		Button main_comm_btn_1 = (Button) findViewById(R.id.main_comm_btn_1);
		// Integer.valueOf needs a decimal integer string here. A count of 3 gives the label "3 "
		// and the comm_01_on2 background, while 0 or a negative count clears the label and keeps
		// the plain comm_01 image. The same scheme repeats for each counted button below.
		xno51 = Integer.valueOf(xno51s );
		xno51s = xno51+"";
		if (xno51 <= 0) {
			main_comm_btn_1.setText("");
			main_comm_btn_1.setBackgroundResource(R.drawable.comm_01);
		} else {
			main_comm_btn_1.setText(xno51s+" ");
			main_comm_btn_1.setBackgroundResource(R.drawable.comm_01_on2);
		}
		
		main_comm_btn_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "1");
				// onActivityResult only delegates to super, so the result for request code 0 is
				// unused; finish() closes this menu so the document screen replaces it.
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
				finish();
			}
		});	
		
		Button main_comm_btn_2 = (Button) findViewById(R.id.main_comm_btn_2);
		xno52 = Integer.valueOf(xno52s );
		xno52s = xno52+"";
		if (xno52 <= 0) {
			main_comm_btn_2.setText("");
			main_comm_btn_2.setBackgroundResource(R.drawable.comm_02);
		} else {
			main_comm_btn_2.setText(xno52s+" ");
			main_comm_btn_2.setBackgroundResource(R.drawable.comm_02_on2);
		}
		
		main_comm_btn_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "2");
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
				finish();
				
			}
		});	
		
		Button main_comm_btn_3 = (Button) findViewById(R.id.main_comm_btn_3);
		xno53 = Integer.valueOf(xno53s );
		xno53s = xno53+"";
		if (xno53 <= 0) {
			main_comm_btn_3.setText("");
			main_comm_btn_3.setBackgroundResource(R.drawable.comm_03);
		} else {
			main_comm_btn_3.setText(xno53s+" ");
			main_comm_btn_3.setBackgroundResource(R.drawable.comm_03_on2);
		}
		
		main_comm_btn_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "3");
				// No finish() follows here, so this menu stays beneath the document screen and
				// reappears when that screen closes.
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
			}
		});	
		
		Button main_comm_btn_4 = (Button) findViewById(R.id.main_comm_btn_4);
		xno54 = Integer.valueOf(xno54s );
		xno54s = xno54+"";
		if (xno54 <= 0) {
			main_comm_btn_4.setText("");
			main_comm_btn_4.setBackgroundResource(R.drawable.comm_04);
		} else {
			main_comm_btn_4.setText(xno54s+" ");
			main_comm_btn_4.setBackgroundResource(R.drawable.comm_04_on2);
		}
		
		main_comm_btn_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "4");
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
				finish();
			}
		});	
		
		Button main_comm_btn_5 = (Button) findViewById(R.id.main_comm_btn_5);
		xno55 = Integer.valueOf(xno55s );
		xno55s = xno55+"";
		if (xno55 <= 0) {
			main_comm_btn_5.setText("");
			main_comm_btn_5.setBackgroundResource(R.drawable.comm_05);
		} else {
			main_comm_btn_5.setText(xno55s+" ");
			main_comm_btn_5.setBackgroundResource(R.drawable.comm_05_on2);
		}
		
		main_comm_btn_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "5");
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
				finish();
			}
		});	
		
		// Public Services
		Button main_comm_btn_6 = (Button) findViewById(R.id.main_comm_btn_6);
		xno56 = Integer.valueOf(xno56s );
		xno56s = xno56+"";
		if (xno56 <= 0) {
			main_comm_btn_6.setText("");
			main_comm_btn_6.setBackgroundResource(R.drawable.comm_06);
		} else {
			main_comm_btn_6.setText(xno56s+" ");
			main_comm_btn_6.setBackgroundResource(R.drawable.comm_06_on2);
		}
		
		main_comm_btn_6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				// Unlike the document buttons, no comid or dtype extra is passed to this screen.
				Intent comm_webpublic = new Intent(Myfare_comm.this,Myfare_comm_webpublic.class);
				Myfare_comm.this.startActivity(comm_webpublic);
				finish();
			}
		});	
		
		Button main_comm_btn_7 = (Button) findViewById(R.id.main_comm_btn_7);
		xno57 = Integer.valueOf(xno57s );
		xno57s = xno57+"";
		if (xno57 <= 0) {
			main_comm_btn_7.setText("");
			main_comm_btn_7.setBackgroundResource(R.drawable.comm_07);
		} else {
			main_comm_btn_7.setText(xno57s+" ");
			main_comm_btn_7.setBackgroundResource(R.drawable.comm_07_on2);
		}
		
		main_comm_btn_7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_webdoc = new Intent(Myfare_comm.this,Myfare_comm_webdoc.class);
				comm_webdoc.putExtra("comid", comid);
				comm_webdoc.putExtra("dtype", "7");
				Myfare_comm.this.startActivityForResult(comm_webdoc, 0);
				finish();
			}
		});	
		
		// fetches the document link from the server, opened in notifySuccess
		Button main_comm_btn_8 = (Button) findViewById(R.id.main_comm_btn_8);
		main_comm_btn_8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				// comid is trimmed before it is appended, and no further encoding is applied to
				// it; the reply is handled asynchronously by the callback, not here.
				getData(MyfareStartup.location_str+"/mobile_and/get_webdoc.php?comid="+comid.trim()+"&dtype=8");
			}
		});	
		
		// 住戶留言板
		Button main_comm_btn_9 = (Button) findViewById(R.id.main_comm_btn_9);
		main_comm_btn_9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_msg = new Intent(Myfare_comm.this,Myfare_comm_msg.class);
				// This menu is kept open beneath the message board.
				Myfare_comm.this.startActivityForResult(comm_msg, 0);
				
			}
		});	
		
		main_comm_btn_13.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent desktop = new Intent(Myfare_comm.this, MyfareActivity.class);
				Myfare_comm.this.startActivityForResult(desktop, 0);
				finish();
				// Runs after finish(), which only schedules closing, so the vibration still fires.
				doVibrate(0);
			}
		});	
						
		// 社區議事系統
		Button main_comm_btn_11 = (Button) findViewById(R.id.main_comm_btn_11);
		// This agenda button counts from xno41 and uses the comm_10 images, and the next one pairs
		// xno42 with comm_11, so button, counter and image numbers do not line up.
		xno41 = Integer.valueOf(xno41s );
		xno41s = xno41+"";
		if (xno41 <= 0) {
			main_comm_btn_11.setText("");
			main_comm_btn_11.setBackgroundResource(R.drawable.comm_10);
		} else {
			main_comm_btn_11.setText(xno41s+" ");
			main_comm_btn_11.setBackgroundResource(R.drawable.comm_10_on2);
		}
		
		main_comm_btn_11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_agendum = new Intent(Myfare_comm.this,Myfare_comm_agendum.class);
				
				Myfare_comm.this.startActivity(comm_agendum);
				finish();
			}
		});	
		
		Button main_comm_btn_12 = (Button) findViewById(R.id.main_comm_btn_12);
		xno42 = Integer.valueOf(xno42s );
		xno42s = xno42+"";
		if (xno42 <= 0) {
			main_comm_btn_12.setText("");
			main_comm_btn_12.setBackgroundResource(R.drawable.comm_11);
		} else {
			main_comm_btn_12.setText(xno42s+" ");
			main_comm_btn_12.setBackgroundResource(R.drawable.comm_11_on2);
		}
		
		main_comm_btn_12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent comm_agendum_user = new Intent(Myfare_comm.this,Myfare_comm_agendum_user.class);

				Myfare_comm.this.startActivity(comm_agendum_user);
				finish();
			}
		});	
		
		Button main_comm_btn_3x = (Button) findViewById(R.id.main_comm_btn_3x);
		main_comm_btn_3x.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doVibrate(0);
				Intent loadpicture = new Intent(Myfare_comm.this,Myfare_loadpicture_1cata.class);
				Myfare_comm.this.startActivityForResult(loadpicture, 0);
				
			}
		});	
		
		// For uident "1" the message board, home and both agenda buttons are forced visible and
		// the picture button is removed; any other value leaves the visibility set by the layout.
		if (uident.equals("1")) {
			// 住戶留言板
			main_comm_btn_9.setVisibility(View.VISIBLE);
			main_comm_btn_13.setVisibility(View.VISIBLE);
			
			main_comm_btn_11.setVisibility(View.VISIBLE);
			main_comm_btn_12.setVisibility(View.VISIBLE);
			
			main_comm_btn_3x.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Back opens MyfareActivity and closes this screen; false is returned for every key, including
	 * back, so the event is not reported as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MyfareActivity.class));
			finish();
		}
       
		
		return false;
	}
	
    /*
     * MODE=0;SHORTTIME, MODE=1;LONGTIME
     */
   public void doVibrate(int mode) {
	   
	   // Mode 1 vibrates for 100 ms and mode 0 for 50 ms; any other mode does nothing.
	   Vibrator vb = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);     
       switch (mode) {
        case 1:    
        	vb.vibrate(100);    
        	break;      
        case 0:    
        	vb.vibrate(50);    
        	break;      
    	}         
   }
   
   /**
    * Shows the progress dialog before queuing the request tagged GETCALL; that dialog is closed
    * only in notifySuccess or notifyError.
    */
   public void getData(String url) {
		progressDialog(Myfare_comm.this);
		mVolleyService.getDataVolley("GETCALL", url);
   }
   
	public void ShowDialog(String title,String msgtxt) {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
		    ad.setTitle(title);
		    ad.setMessage(msgtxt);
		    // The handler is empty; pressing the button only lets the dialog close by default.
		    ad.setPositiveButton("確定", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int i) {
		    		
		    	}
		    });
		     
		    ad.show();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so MyfareApp is told each time this screen gains
		// or loses the foreground.
		MyfareApp.activityResumed();
	}
 
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	   

	/**
	 * Only delegates to super; results from the screens started for result are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					// The reply must be JSON with a func field; getString throws when a key is
					// absent, which lands in the catch and still closes the dialog.
					JSONObject obj = new JSONObject(response);
					
					// Only func webdoc_commity acts, opening its link in Myfare_webView and
					// closing this menu; any other func just closes the dialog.
					if ( obj.getString("func").equals("webdoc_commity")) {	
						
						Intent webview = new Intent(Myfare_comm.this, Myfare_webView.class);
				        	
						webview.putExtra("url", obj.getString("link"));
						startActivity(webview);
						
					    finish();
					}
						
					cancelProgressDialog();
					
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog();
				}
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				// Any request failure dismisses the progress bar and shows a retry notice with its
				// title.
				ShowDialog("系統提示","無法連線，請稍後在試。");
			}
		};
	}
	
	private void progressDialog(Context con) {
        // A new dialog is built each call; setCancelable(false) stops the user from dismissing it,
        // so only a success or error callback releases the screen.
        mProgressDialog = new ProgressDialog(con);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    
    private void cancelProgressDialog() {
        // Covers the case where no request has been made yet and no dialog exists.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
	
	
}
