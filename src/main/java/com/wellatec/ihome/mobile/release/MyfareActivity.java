/*
 * Serves as the manager app's home menu: it restores the saved login fields and unread counters,
 * checks the app version, verifies the stored credentials with the server, then fetches new
 * messages and tallies them into per-category badge counts on the menu buttons. Every server reply
 * arrives through the one callback built in initVolleyCallback, which tells replies apart by their
 * JSON keys and, for the login answer, by the recount flag. Counters, their timestamp lists and
 * the last fetch time live in the MYFARE_MOBILE preferences; onCreate loads them, each count reply
 * adds to them and writes them back. A push extra can open a feature screen directly, a scanned QR
 * code opens the mail delivery screen, and several child results relaunch this activity so it
 * reloads from preferences.
 */
package com.wellatec.ihome.mobile.release;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;
import com.zxing.activity.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import tool.FnToolString;

/**
 * Implements the EasyPermissions callbacks so the permission request started from onCreate reports
 * back to onPermissionsGranted and onPermissionsDenied.
 */
public class MyfareActivity extends Activity implements EasyPermissions.PermissionCallbacks{
	private SpecialAdapter mSimpleAdapter;
	private ListView mListView;
	String cmc_title;
	String comid;
	/**
	 * Id that counts are requested for; for uident "1" or "2" onCreate replaces the stored value
	 * with the username.
	 */
	String iintid;
	/**
	 * When "1", onCreate requests camera and storage permissions; when "0" and chkcount is "1",
	 * the count reply switches it to "1" and opens the picture loader once.
	 */
	String mobilepic;
	SharedPreferences settings; 
	/**
	 * Reused for each message of a count reply, holding its msg and ctime, before being added to
	 * mList.
	 */
	private HashMap<String, String> item;
	/**
	 * Rows backing the list adapter, one map per message of each count reply; it is only appended
	 * to, so repeated replies add more rows.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<>();
	/**
	 * Per-sender maps with msgc, sender and reader from msg_data, appended in reply order.
	 */
	private ArrayList<HashMap<String, String>> mList2 = new ArrayList<>();
	/**
	 * Per-sender counts (msgc) from msg_data, index-aligned with the sender names in myListb2;
	 * both lists are handed to the myinfo screen.
	 */
	private ArrayList<String> myListb1 = new ArrayList<String>();
	private ArrayList<String> myListb2 = new ArrayList<String>();
	String uname="";
	String upass="";
	String uident="";
	String first="";
	String show_title="";
	String lasttime="";
	Button btnBooking;
	Button btnRepair;
	Button btnMail;
	Button btnComm;
	Button btnMyinfo;
	Button btnInventory;
	Button btnLoginA;
	Button btnLoginB;
	Button btnLoginD;
	/**
	 * Reply-routing state: "0" before checkLogin, "2" once the login request is queued, and "1"
	 * after a successful login so onResume fetches counts.
	 */
	String recount="0";

	String msgc_sender;
	String msgc_reader;
	private final int permissionsRequest = 1;
	/**
	 * Unread counter per category, loaded from preferences in onCreate (an empty saved value
	 * becomes 0) and increased by each count reply.
	 */
	Integer xno0,xno1,xno3,xno6,xno7,xno8,xno21,xno22,xno41,xno42,xno51,xno52,xno53,xno54,xno55,xno56,xno57,xno58;
	/**
	 * String forms of the counters, the form written back to preferences.
	 */
	String xno0s,xno1s,xno3s,xno6s,xno7s,xno8s,xno21s,xno22s,xno41s,xno42s,xno51s,xno52s,xno53s,xno54s,xno55s,xno56s,xno57s,xno58s;
	/**
	 * Texts of category 41 and 42 messages, each joined with a leading "=", so adding message m to
	 * an empty value gives "=m".
	 */
	String str41,str42;
	/**
	 * Badge totals shown on the menu buttons, derived from the counters after each count reply.
	 */
	Integer myinfoCount,commCount,bookingCount,mailCount,repairCount;
	/**
	 * Comma-separated ctime values of the messages counted in each category: "" plus t1 gives
	 * "t1", then adding t2 gives "t1,t2".
	 */
	String xno0t="",xno1t="",xno3t="",xno6t="",xno7t="",xno8t="",xno21t="",xno22t="",xno41t="",xno42t="",
			xno51t="",xno52t="",xno53t="",xno54t="",xno55t="",xno56t="",xno57t="",xno58t="";
			/**
			 * Version-check endpoint on the server base held by MyfareStartup; the callback
			 * recognizes its reply by the version and update_status keys.
			 */
			private String sUrl;
	private Callhttpback mVolleyService;//callback 寫法
	private Htmlcallback mResultCallback = null;
	private ProgressDialog mProgressDialog;
	/**
	 * Request code for the scanner, matched in onActivityResult.
	 */
	private static final int QR = 33;
	/**
	 * Restart flag from preferences: "0" (or missing) makes the first count reply store "1" and
	 * relaunch this activity; "1" allows the picture loader step.
	 */
	String chkcount="0";
	private ImageView scan;
	/**
	 * Exposes the most recently created instance through a static field.
	 */
	public static MyfareActivity MyfareActivity_2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyfareActivity_2 = this;
		sUrl= MyfareStartup.location_str+"/myfare_resident/mobile_app_api/check_version.php?app_type=manager&device=android";
		// The callback must be built before Callhttpback, because the constructor receives
		// mResultCallback and would otherwise get null.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = settings.getString("username", ""); 
		upass = settings.getString("password", "");
		uident = settings.getString("uident", "");
		comid = settings.getString("comid", "");
		first = settings.getString("first", "");
		show_title = settings.getString("show_title", "");
		iintid = settings.getString("iintid", "");
		mobilepic = settings.getString("mobilepic", "");
		cmc_title = settings.getString("cmc_title", "");
		lasttime = settings.getString("lasttime", "");
		chkcount = settings.getString("chkcount", "");
		// No first-run marker sends the user to MyfareStartup; finish() only marks this activity
		// to close, so the remaining setup below still executes.
		if(first.equals("")){
			Intent intent = new Intent();
			intent.setClass(MyfareActivity.this, MyfareStartup.class);
			startActivity(intent);
			MyfareActivity.this.finish();
		}else {
			// Shows the blocking progress dialog before the version check; the reply handlers
			// dismiss it.
			progressDialog(MyfareActivity.this);
			mVolleyService.getDataVolley("GETCALL", sUrl);
		}
		// Roles "1" and "2" use the username as the id for count requests.
		if(uident.equals("1")||uident.equals("2")){
			iintid = uname;
			Log.e("iintid 2",""+iintid);
		}
		/*
		 * 準備count
		 * 
		 */		
		if(chkcount==null || chkcount.equals("")) {
			// A missing flag is treated as "0", so the first count reply will relaunch the
			// activity.
			chkcount = "0";
		}
		// Each saved counter is a string; an empty value maps to 0 and anything else goes through
		// Integer.valueOf, so stored values must be digits.
		xno0s = settings.getString("xno0", ""); 
		if(xno0s.equals("")||xno0s.equals(null)){
			xno0s="";
			xno0 = 0;
		}else{
			xno0 = Integer.valueOf(xno0s);
		}
		xno1s = settings.getString("xno1", ""); 
		if(xno1s.equals("")||xno1s.equals(null)){
			xno1s="";
			xno1 = 0;
		}else{
			xno1 = Integer.valueOf(xno1s);
		}
		xno3s = settings.getString("xno3", ""); 
		if(xno3s.equals("")||xno3s.equals(null)){
			xno3s="";
			xno3 = 0;
		}else{
			xno3 = Integer.valueOf(xno3s);
		}
		xno6s = settings.getString("xno6", ""); 
		if(xno6s.equals("")||xno6s.equals(null)){
			xno6s="";
			xno6 = 0;
		}else{
			xno6 = Integer.valueOf(xno6s);
		}
		xno7s = settings.getString("xno7", ""); 
		if(xno7s.equals("")||xno7s.equals(null)){
			xno7s="";
			xno7 = 0;
		}else{
			xno7 = Integer.valueOf(xno7s);
		}
		// Defaults to "0", so a missing key parses straight to 0 without the empty check used for
		// the other counters.
		xno8s = settings.getString("xno8", "0");
		xno8 = Integer.valueOf(xno8s);
		xno21s = settings.getString("xno21", ""); 
		if(xno21s.equals("")||xno21s.equals(null)){
			xno21s="";
			xno21 = 0;
		}else{
			xno21 = Integer.valueOf(xno21s);
		}
		xno22s = settings.getString("xno22", ""); 
		if(xno22s.equals("")||xno22s.equals(null)){
			xno22s="";
			xno22 = 0;
		}else{
			xno22 = Integer.valueOf(xno22s);
		}
		xno41s = settings.getString("xno41", ""); 
		if(xno41s.equals("")||xno41s.equals(null)){
			xno41s="";
			xno41 = 0;
		}else{
			xno41 = Integer.valueOf(xno41s);
		}
		xno42s = settings.getString("xno42", ""); 
		if(xno42s.equals("")||xno42s.equals(null)){
			xno42s="";
			xno42 = 0;
		}else{
			xno42 = Integer.valueOf(xno42s);
		}
		
		xno51s = settings.getString("xno51", ""); 
		if(xno51s.equals("")||xno51s.equals(null)){
			xno51s="";
			xno51 = 0;
		}else{
			xno51 = Integer.valueOf(xno51s);
		}
		
		xno52s = settings.getString("xno52", ""); 
		if(xno52s.equals("")||xno52s.equals(null)){
			xno52s="";
			xno52 = 0;
		}else{
			xno52 = Integer.valueOf(xno52s);
		}
		xno53s = settings.getString("xno53", ""); 
		if(xno53s.equals("")||xno53s.equals(null)){
			xno53s="";
			xno53 = 0;
		}else{
			xno53 = Integer.valueOf(xno53s);
		}
		xno54s = settings.getString("xno54", ""); 
		if(xno54s.equals("")||xno54s.equals(null)){
			xno54s="";
			xno54 = 0;
		}else{
			xno54 = Integer.valueOf(xno54s);
		}
		xno55s = settings.getString("xno55", ""); 
		if(xno55s.equals("")||xno55s.equals(null)){
			xno55s="";
			xno55 = 0;
		}else{
			xno55 = Integer.valueOf(xno55s);
		}
		xno56s = settings.getString("xno56", ""); 
		if(xno56s.equals("")||xno56s.equals(null)){
			xno56s="";
			xno56 = 0;
		}else{
			xno56 = Integer.valueOf(xno56s);
		}
		xno57s = settings.getString("xno57", ""); 
		if(xno57s.equals("")||xno57s.equals(null)){
			xno57s="";
			xno57 = 0;
		}else{
			xno57 = Integer.valueOf(xno57s);
		}
		// Defaults to "0", and an empty saved value is rewritten as "0" rather than "" as for the
		// other counters.
		xno58s = settings.getString("xno58", "0"); 
		if(xno58s.equals("")||xno58s.equals(null)){
			xno58s="0";
			xno58 = 0;
		}else{
			xno58 = Integer.valueOf(xno58s);
		}
		// Timestamp lists are restored as saved, so new ctime values get appended to them.
		xno0t = settings.getString("xno0t", ""); 
		xno1t = settings.getString("xno1t", ""); 
		xno3t = settings.getString("xno3t", ""); 
		xno6t = settings.getString("xno6t", ""); 
		xno7t = settings.getString("xno7t", ""); 
		xno21t = settings.getString("xno21t", ""); 
		xno22t = settings.getString("xno22t", ""); 
		xno41t = settings.getString("xno41t", ""); 
		xno42t = settings.getString("xno42t", ""); 
		xno51t = settings.getString("xno51t", ""); 
		xno52t = settings.getString("xno52t", ""); 
		xno53t = settings.getString("xno53t", ""); 
		xno54t = settings.getString("xno54t", ""); 
		xno55t = settings.getString("xno55t", ""); 
		xno56t = settings.getString("xno56t", ""); 
		xno57t = settings.getString("xno57t", ""); 
		xno58t = settings.getString("xno58t", ""); 
		str41 = settings.getString("str41", "");
		str42 = settings.getString("str42", "");
		// The layout must be set before any findViewById below.
		setContentView(R.layout.main);	
		/*
		 * 由於有分類需要用list的方式製作畫面
		 * ListView
		 */
		mListView = (ListView)findViewById(R.id.main_butler_art_2cata_listview1);
		//-----------加入標頭檔-----------
		mListView.addHeaderView(LayoutInflater.from(MyfareActivity.this).
				inflate(R.layout.main_butler_art_2cata_list_title, null));
		//-------------------------------
		//SimpleAdapter(context, data, resource, from, to)
		//context = 執行的類別
		//data = 用ArrayList<HashMap<String, String>>元件準備的資料
		//resource = 準備好的layout給予每一列item使用
		//from = 元件所對應的字串
		// to="所對應的layout之元件(對應from)
		mSimpleAdapter = new SpecialAdapter(MyfareActivity.this, mList, R.layout.main_butler_ds_8shoplist_list,
				new String[] { "pname", "count","psum" }, 
				new int[] { R.id.main_butler_hsr_route_list_textView1, R.id.main_butler_hsr_route_list_textView3,
						R.id.main_butler_hsr_route_list_textView5 });
		//若清單中的Item還包含有其他可以獲得焦點的物件，例如按鈕(Button)、核取方塊、圖片連結等會干擾清單的連接事件。
		mListView.setItemsCanFocus(true);//The list selector should not steal clicks from its children ? should not (false), should (true).
		// 把每一項的資料填進ListView
		mListView.setAdapter(mSimpleAdapter);
		// 設定讓mListView可以接受過濾
		mListView.setTextFilterEnabled(true);
		
		
		//------------------------------------------
		//接推播資料
	    Intent n_intent = getIntent();



		// Id of the notification that launched this screen; 0 means none, and a nonzero id is
		// cancelled further down.
		int notifyNo=n_intent.getIntExtra("notify", 0);
		
			// The push target type is converted to a string to match the case labels; 0 (no extra)
			// matches no case and the menu stays on screen.
			int gototype = n_intent.getIntExtra("gototype",0);
		String typ=Integer.toString(gototype);
		Intent intent;
		switch(typ) {
			case "1":
				doVibrate(0);
				// Booking opens a different screen by role: "1" gets the household view, "0" the
				// reserve list, and any other role opens nothing after the vibration.
				if (uident.equals("1")) {
					intent = new Intent(MyfareActivity.this,
							Myfare_booking_household.class);
					intent.putExtra("main_iextid", uname);
					intent.putExtra("user_type", "1");
					startActivityForResult(intent, 0);

				} else if (uident.equals("0")) {
					intent = new Intent(MyfareActivity.this,
							Myfare_booking_reservelist.class);
					intent.putExtra("main_iextid", uname);
					intent.putExtra("user_type", "0");
					startActivityForResult(intent, 0);
				}
			break;
			
				// Type 21 opens messages for role "0" and the repair screen for every other role;
				// type 22 always opens repair.
				case "21":
					if(uident.equals("0")){
						doVibrate(0);
						intent = new Intent();
						intent.setClass(MyfareActivity.this, Myfare_message.class);
						// Request code 1 makes onActivityResult relaunch this activity when the
						// child returns.
						startActivityForResult(intent, 1);
					}else{
						doVibrate(0);
						intent = new  Intent();
						intent.setClass(MyfareActivity.this , Myfare_repair.class);
						startActivityForResult(intent, 1);
					}
				break;
				case "22":
					doVibrate(0);
				intent = new  Intent();
				intent.setClass(MyfareActivity.this , Myfare_repair.class);
				startActivityForResult(intent, 1);
				break;
				case "3":
				doVibrate(0);
				intent = new  Intent();
				intent.setClass(MyfareActivity.this, Myfare_mail.class);
				startActivityForResult(intent, 0);
				break;
				case "41":
					doVibrate(0);
					intent = new  Intent();
					intent.setClass(MyfareActivity.this, Myfare_comm_agendum.class);
					startActivityForResult(intent, 0);
					break;
				case "42":
					doVibrate(0);
					intent = new  Intent();
					intent.setClass(MyfareActivity.this, Myfare_comm_agendum_user.class);
					startActivityForResult(intent, 0);
					break;
				// Types 51 to 57 all open the web document screen, with dtype equal to the type
				// minus 50, e.g. 53 sends "3".
				case "51":
					doVibrate(0);
				intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
				intent.putExtra("comid", comid);
				intent.putExtra("dtype", "1");
				startActivityForResult(intent, 0);
				break;
				case "52":
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "2");
                startActivityForResult(intent, 0);
                break;
				case "53":
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "3");
                startActivityForResult(intent, 0);
                break;
				case "54":
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "4");
                startActivityForResult(intent, 0);
                break;
				case "55":
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "5");
                startActivityForResult(intent, 0);
                break;
				case "56":
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "6");
                startActivityForResult(intent, 0);
                break;
				case "57":	
					doVibrate(0);
                intent = new  Intent(MyfareActivity.this , Myfare_comm_webdoc.class);
                intent.putExtra("comid", comid);
                intent.putExtra("dtype", "7");
                startActivityForResult(intent, 0);
                break;
				case "6":
				doVibrate(0);
				intent = new  Intent(MyfareActivity.this, Myfare_pushmsg.class);
                startActivityForResult(intent, 0);
				break;
				case "7":
					doVibrate(0);
				intent = new  Intent(MyfareActivity.this, Myfare_myinfo_managefee.class);
				startActivityForResult(intent, 0);
				break;
				case "8":
					doVibrate(0);
					intent = new  Intent(MyfareActivity.this , Myfare_taxi.class);
					intent.putExtra("comid", comid);
					startActivityForResult(intent, 0);				
				break;
		}
		
		
		//---------------------------------------------------

		/*
		 * 取消點選進來的通知
		 */
		if(notifyNo!=0){
		    // Removes the notification that was tapped to open this screen.
		    NotificationManager mNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotification.cancel(notifyNo);		
		}
		((TextView) findViewById(R.id.main_textView1)).setText(show_title);
		this.btnBooking = (Button) findViewById( R.id.main_btn_1);
        btnBooking.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
            	// Roles "1" and "2" share the household booking view with user_type "1"; the menu
            	// finishes afterwards, so it leaves the back stack.
            	if(uident.equals("1") || uident.equals("2") ){
            		Intent intent = new Intent(MyfareActivity.this , Myfare_booking_household.class);
            		intent.putExtra("main_iextid", uname);
            		intent.putExtra("user_type", "1");
            		startActivityForResult(intent, 0);
            		MyfareActivity.this.finish();
            	}else if(uident.equals("0")){
            		Intent intent = new Intent(MyfareActivity.this , Myfare_booking_reservelist.class);
            		intent.putExtra("main_iextid", uname);
            		intent.putExtra("user_type", "0");
            		MyfareActivity.this.startActivityForResult(intent, 0);
            		MyfareActivity.this.finish();
            	}
            }
        });
        this.btnRepair = (Button) findViewById( R.id.main_btn_2);
        btnRepair.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
        		Intent intent = new  Intent();
        		intent.setClass(MyfareActivity.this , Myfare_repair.class);
        		startActivityForResult(intent, 1);
        		MyfareActivity.this.finish();	
            }
        });
        // Unlike booking, repair, comm, myinfo and inventory, mail leaves this activity open, so
        // its result returns here with request code 0.
        this.btnMail = (Button) findViewById( R.id.main_btn_3);
        btnMail.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
        		Intent intent = new  Intent();
        		intent.setClass(MyfareActivity.this , Myfare_mail.class);
        		startActivityForResult(intent, 0);
            }
        });
        this.btnComm = (Button) findViewById( R.id.main_btn_4);
        btnComm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
        		Intent intent = new  Intent();
        		intent.setClass(MyfareActivity.this , Myfare_comm.class);
        		startActivityForResult(intent, 0);
        		MyfareActivity.this.finish();
            }
        });
        this.btnMyinfo = (Button) findViewById( R.id.main_btn_5);
        btnMyinfo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
        		Intent intent = new  Intent();
        		intent.setClass(MyfareActivity.this,  Myfare_myinfo.class);
        		// Passes the per-sender counts and names gathered from msg_data; both lists are
        		// empty until a count reply has arrived.
        		intent.putStringArrayListExtra("myListb1", myListb1);
        		intent.putStringArrayListExtra("myListb2", myListb2);
        		startActivityForResult(intent, 1);
        		MyfareActivity.this.finish();	
        	}
        });
        this.btnInventory = (Button) findViewById( R.id.main_btn_6);
        btnInventory.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	Intent intent = new  Intent();
        		intent.setClass(MyfareActivity.this, Myfare_inventory_webview.class);
        		startActivityForResult(intent, 0);
        		MyfareActivity.this.finish();
            }
        });
        // The three login buttons open server pages in an external viewer via ACTION_VIEW rather
        // than in-app screens.
        this.btnLoginA = (Button) findViewById( R.id.main_btn_8);
        btnLoginA.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
            	Uri uri = Uri.parse(MyfareStartup.location_str+"/login_a.htm");
        		Intent intent2 = new Intent(Intent.ACTION_VIEW,uri);
        		startActivity(intent2);
        	}
        });
        this.btnLoginB = (Button) findViewById( R.id.main_btn_9);
        btnLoginB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
            	Uri uri = Uri.parse(MyfareStartup.location_str+"/login_b.htm");
        		Intent intent2 = new Intent(Intent.ACTION_VIEW,uri);
        		startActivity(intent2);
        	}
        }); 	
        this.btnLoginD = (Button) findViewById( R.id.main_btn_10);
        btnLoginD.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v){
            	doVibrate(0);
        		Uri uri = Uri.parse(MyfareStartup.location_str+"/login_d.htm");
        		Intent intent2 = new Intent(Intent.ACTION_VIEW,uri);
        		startActivity(intent2);
        	}
        }); 	

		// 依身分隱藏按鈕
		switch (uident) {
			// Role "2" hides the four feature buttons, roles "3" and "4" keep only repair, and
			// other roles keep the layout defaults.
			case "2":
				btnBooking.setVisibility(View.GONE);
				btnRepair.setVisibility(View.GONE);
				btnMail.setVisibility(View.GONE);
				btnComm.setVisibility(View.GONE);
				break;
			case "3":
				btnBooking.setVisibility(View.GONE);
				btnRepair.setVisibility(View.VISIBLE);
				btnMail.setVisibility(View.GONE);
				btnComm.setVisibility(View.GONE);
				break;
			case "4":
				btnBooking.setVisibility(View.GONE);
				btnRepair.setVisibility(View.VISIBLE);
				btnMail.setVisibility(View.GONE);
				btnComm.setVisibility(View.GONE);
				break;
		}

		// Login is verified only after setup has run; its reply, routed by recount, triggers the
		// count fetch.
		if(!first.equals("")){ 
			checkLogin(uname,upass,uident);
		}

		// Tapping the scan icon starts the ZXing capture screen; the scanned text returns under
		// request code QR.
		scan = (ImageView) findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent getScan = new Intent(MyfareActivity.this, CaptureActivity.class);
				startActivityForResult(getScan, QR);
			}
		});

		if (mobilepic.equals("1")) {
			// Only asked when mobilepic is "1", i.e. after the picture loader step has been
			// reached once.
			methodRequiresTwoPermission();
		}
	}


	/**
	 * Issues a GET whose reply goes to the shared callback, which routes it by content.
	 */
	private void getData(String url) {
		mVolleyService.getDataVolley("GETCALL", url);
	}
	
	
	/**
	 * Queues the credential check and then sets recount to "2"; the callback treats a reply
	 * without version or func keys as the login answer while that flag holds. Username and
	 * password go through FnToolString.encode, while the ident is only trimmed.
	 */
	public void checkLogin(String i_iextid ,String i_passwd , String i_ident){
		
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+ FnToolString.encode(i_iextid.trim())+"&passwd="+FnToolString.encode(i_passwd.trim())+"&ident="+i_ident.trim());
			recount = "2";
	}
	/**
	 * Shows a one-button alert whose button only closes it; any failure while building or showing
	 * it is printed and swallowed.
	 */
	public void ShowDialog(String title, String msg) {
        try {
            AlertDialog.Builder bdr = new AlertDialog.Builder(MyfareActivity.this);
            bdr.setTitle(title);
            bdr.setMessage(msg);
            bdr.setPositiveButton("確定", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    }
            });
            bdr.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }	
	/*************************************************************
	 * 內部類別
	 * 設定連接秀出清單的adapter
	 *
	 */
	public class SpecialAdapter extends SimpleAdapter {
		LayoutInflater mInflater;
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
		/**
		 * Holds the same list object the activity appends to, so notifyDataSetChanged after a
		 * count reply picks up the new rows.
		 */
		private List<? extends Map<String, ?>> mList;
		public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mList = data;
		}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = mInflater.inflate( R.layout.main_butler_rec_2cata_list, null);

		return layout;
	}
}
	
	
	/**
	 * Type 0 vibrates for 50 ms and type 1 for 100 ms; other types and a missing vibrator do
	 * nothing.
	 */
	public void doVibrate(int vtype){
		Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		switch(vtype){
		case 0:
			if(v!=null)
				v.vibrate(50);
			break;
		case 1:
			if(v!=null)
			v.vibrate(100);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Until the login check has succeeded, its reply asks for the counts (a second request would count them twice).
		if(recount.equals("1"))
			getData(MyfareStartup.location_str+"/mobile_and/get_count.php?comid="+comid+"&iintid="+iintid+"&msgTime="+lasttime+"&ft=0");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	/**
	 * 當activity關閉後回傳資料(由Callback Method取得回傳值)
	 * 藉由requestCode比對是哪個startActivityForResult呼叫到的
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 4 relaunch this activity with its original intent so onCreate reloads
		// counters and buttons from preferences; code 2 just closes it.
		switch(requestCode) {
			case 1:
				finish();
				startActivity(getIntent());
				finish();
				break;
			case 2:
				finish();
				break;
			case 4:
				finish();
				startActivity(getIntent());
				finish();
				break;
			case QR:
				// Only successful scans are handled; a cancelled scan falls through to the
				// preference reload below.
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					String str = extras.getString("result");

					// Newlines are stripped and the literal "person" removed before Base64
					// decoding; the decoded text must itself contain "person" and split on ":"
					// into at least four fields.
					str = str.replace("\n","").trim();

					String newStr = str.replace("person","");
					// Bytes become chars one to one in the 0 to 255 range.
					char[] chars = bytes2Chars(base64Decode(newStr));

					StringBuilder sb = new StringBuilder();
					for (char c : chars) {
						sb.append(c);
					}
					String[] table = sb.toString().split(":");
					// For decoded text person:12:34:56, table[1]=12 becomes ihid, table[2]=34
					// iintid and table[3]=56 icomid, with iptype fixed to total.
					if (sb.toString().contains("person") && table.length > 3) {
						Intent intent = new Intent(MyfareActivity.this,Myfare_mail_deliver.class);
						intent.putExtra("icomid",table[3]);
						intent.putExtra("ihid",table[1]);
						intent.putExtra("iptype","total");
						intent.putExtra("iintid",table[2]);
						startActivityForResult(intent, 0);
					} else {
						// Text that fails to decode becomes an empty string, which fails the check
						// and shows this error dialog.
						new AlertDialog.Builder(MyfareActivity.this)
								.setTitle("掃描")
								.setMessage("資料錯誤。")
								.setCancelable(false)
								.setPositiveButton("確定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								})
								.show();
					}
				}
				break;
		}

        // Reloads the login fields from preferences after every result, then re-applies visibility
        // for roles "1" and "2" only; other roles keep their current visibility.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);        
        uname = settings.getString("username", ""); 
        upass = settings.getString("password", "");  	
        uident = settings.getString("uident", ""); 
        first = settings.getString("first", ""); 
		
		switch (uident) {
			case "1":
				btnBooking.setVisibility(View.VISIBLE);
				btnRepair.setVisibility(View.VISIBLE);
				btnMail.setVisibility(View.VISIBLE);
				btnComm.setVisibility(View.VISIBLE);
				break;
			case "2":
				btnBooking.setVisibility(View.GONE);
				btnRepair.setVisibility(View.GONE);
				btnMail.setVisibility(View.GONE);
				btnComm.setVisibility(View.GONE);
				break;
		}
	}
	
	 /**
	  * Registers the push key with the server as JSON carrying trimmed regid, comid and iintid
	  * plus gcm set to "1"; a JSON build error is printed and nothing is sent.
	  */
	 public void doRegid(String regid,String i_comid,String i_intid){
			System.out.println("regid:"+regid);
	        try {
			JSONObject params = new JSONObject();
				params.put("regid",regid.trim());
				params.put("comid",i_comid.trim());
				params.put("iintid",i_intid.trim());
				params.put("gcm","1");
			
				mVolleyService.postDataVolley("POSTCALL",MyfareStartup.location_str+"/mobile_and/set_regid.php", params);

	    } catch (JSONException e) {
	        e.printStackTrace();
	    } 

	}
	/**
	 * Builds the single reply handler for every request this screen makes, telling replies apart
	 * by their keys and the recount flag.
	 */
	private void initVolleyCallback(){
		 mResultCallback = new Htmlcallback() {
	         @Override
	         public void notifySuccess(String tag, String response) {

				 JSONObject resultt;
				 try {
					 resultt = new JSONObject(response);
					 // 檢查版本更新
					 if (resultt.has("version") && resultt.has("update_status")) {
						 Log.d("MyfareApp.sVersion_app",Myfare_version.sVersion);
						 Log.d("resultt.get(version)",resultt.get("version").toString());
						 // Compares the local version string with the raw JSON value via equals,
						 // so the server value must be a JSON string to count as equal.
						 if (!Myfare_version.sVersion.equals(resultt.get("version")) &&
								 resultt.get("update_status").toString().equals("1")) {
							 cancelProgressDialog();
							 // The dialog cannot be dismissed; its only button opens store_url and
							 // closes this screen.
							 new AlertDialog.Builder(MyfareActivity.this)
									 .setTitle("更新版本")
									 .setMessage("有新的版本號，請更新才能繼續使用")
									 .setCancelable(false)
									 .setPositiveButton("確定", new DialogInterface.OnClickListener() {
										 @Override
										 public void onClick(DialogInterface dialog, int which) {
											 try {
												 Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(resultt.getString("store_url")));
												 startActivity(intent);
												 MyfareActivity.this.finish();
											 }catch (Exception e){
												 e.printStackTrace();
											 }
										 }
									 })
									 .show();
						 } else {
							 if(!TextUtils.equals(settings.getString("registrationKey_FCM", ""),"")){
								 // Sends the stored username as the iintid field.
								 doRegid(settings.getString("registrationKey_FCM", ""),settings.getString("comid", ""),settings.getString("username", ""));
							 }
						 }
					 } else if (resultt.has("func") && resultt.getString("func").equals("msg_count")) {

						 // msg_data lists per-sender counts: each msgc is parsed and added to
						 // xno6, so senders with 2 and 3 raise it by 5; each value and name is
						 // also saved under indexed keys such as myListb_number0 and
						 // myListb_name0.
						 JSONArray msg_data = new JSONArray(resultt.getString("msg_data"));
						 for (int i = 0; i < msg_data.length(); i++) {
							 JSONObject post = msg_data.getJSONObject(i);
							 HashMap<String, String> mapb = new HashMap<>();
							 mapb.put("msgc", post.getString("msgc"));
							 mapb.put("sender", post.getString("sender"));
							 mapb.put("reader", post.getString("reader"));
							 myListb1.add(post.getString("msgc"));
							 myListb2.add(post.getString("sender"));

							 SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
							 SharedPreferences.Editor editor = settings.edit();
							 editor.putString("myListb_number" + String.valueOf(i), post.getString("msgc"));
							 editor.putString("myListb_name" + String.valueOf(i), post.getString("sender"));
							 editor.apply();

							 xno6 = xno6 + Integer.valueOf(post.getString("msgc"));
							 msgc_sender = post.getString("sender");
							 msgc_reader = post.getString("reader");

							 mList2.add(mapb);
						 }

						 // Each data entry is one message; for roles other than "1" it is counted
						 // by the first keyword group its msg contains, so a msg with both 設備 and
						 // 修繕 counts only under xno1.
						 JSONArray data = new JSONArray(resultt.getString("data"));
						 for (int i = 0; i < data.length(); i++) {
							 JSONObject post = data.getJSONObject(i);
							 item = new HashMap<>();
							 item.put("msg", post.getString("msg"));
							 item.put("ctime", post.getString("ctime"));

							 // Role "1" classifies differently: a tit containing cCash小額 counts
							 // only in xno58, while other messages can raise xno22 and also one of
							 // xno41 or xno42, since those checks are separate ifs.
							 if (uident.equals("1")) {
								 if (post.getString("tit").contains("cCash小額")) {
									 xno58 = xno58 + 1;
									 if (xno58t.equals("") || xno58t.equals(null)) {
										 xno58t = post.getString("ctime");
									 } else {
										 xno58t = xno58t + "," + post.getString("ctime");
									 }
								 } else {
									 if (post.getString("msg").contains("回覆修繕需求") || post.getString("msg").contains("私領域")
											 || post.getString("msg").contains("修繕") || post.getString("msg").contains("公領域")) {
										 xno22 = xno22 + 1;
										 if (xno22t.equals("") || xno22t.equals(null)) {
											 xno22t = post.getString("ctime");
										 } else {
											 xno22t = xno22t + "," + post.getString("ctime");
										 }
									 }
									 if (post.getString("msg").contains("委員交辦")) {
										 str41 = str41 + "=" + post.getString("msg");
										 xno41 = xno41 + 1;
										 if (xno41t.equals("") || xno41t.equals(null)) {
											 xno41t = post.getString("ctime");
										 } else {
											 xno41t = xno41t + "," + post.getString("ctime");
										 }
									 } else if (post.getString("msg").contains("住戶反應")) {
										 str42 = str42 + "=" + post.getString("msg");
										 xno42 = xno42 + 1;
										 if (xno42t.equals("") || xno42t.equals(null)) {
											 xno42t = post.getString("ctime");
										 } else {
											 xno42t = xno42t + "," + post.getString("ctime");
										 }
									 }
								 }
							 } else {

								 // Both the first and later branches test 設備, so such messages
								 // always land in xno1 and never reach xno53.
								 if (post.getString("msg").contains("設備") || post.getString("msg").contains("公設")) {
									 xno1 = xno1 + 1;
									 if (xno1t.equals("") || xno1t.equals(null)) {
										 xno1t = post.getString("ctime");
									 } else {
										 xno1t = xno1t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("修繕")) {
									 if (post.getString("msg").contains("代發")) {
										 xno21 = xno21 + 1;
										 if (xno21t.equals("") || xno21t.equals(null)) {
											 xno21t = post.getString("ctime");
										 } else {
											 xno21t = xno21t + "," + post.getString("ctime");
										 }
									 } else {
										 xno22 = xno22 + 1;
										 if (xno22t.equals("") || xno22t.equals(null)) {
											 xno22t = post.getString("ctime");
										 } else {
											 xno22t = xno22t + "," + post.getString("ctime");
										 }
									 }
								 } else if (post.getString("msg").contains("郵件") || post.getString("msg").contains("信函") || post.getString("msg").contains("印刷品")
										 || post.getString("msg").contains("小包") || post.getString("msg").contains("包裹")
										 || post.getString("msg").contains("掛號") || post.getString("msg").contains("衣物")
										 || post.getString("msg").contains("委託")) {

									 xno3 = xno3 + 1;
									 if (xno3t.equals("") || xno3t.equals(null)) {
										 xno3t = post.getString("ctime");
									 } else {
										 xno3t = xno3t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("一般公告")) {
									 xno51 = xno51 + 1;
									 if (xno51t.equals("") || xno51t.equals(null)) {
										 xno51t = post.getString("ctime");
									 } else {
										 xno51t = xno51t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("文藝") || post.getString("msg").contains("宣導")) {
									 xno52 = xno52 + 1;
									 if (xno52t.equals("") || xno52t.equals(null)) {
										 xno52t = post.getString("ctime");
									 } else {
										 xno52t = xno52t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("環保") || post.getString("msg").contains("設備")) {
									 xno53 = xno53 + 1;
									 if (xno53t.equals("") || xno53t.equals(null)) {
										 xno53t = post.getString("ctime");
									 } else {
										 xno53t = xno53t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("會議") || post.getString("msg").contains("記錄")) {
									 xno54 = xno54 + 1;
									 if (xno54t.equals("") || xno54t.equals(null)) {
										 xno54t = post.getString("ctime");
									 } else {
										 xno54t = xno54t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("財務報表") || post.getString("msg").contains("財務")) {
									 xno55 = xno55 + 1;
									 if (xno55t.equals("") || xno55t.equals(null)) {
										 xno55t = post.getString("ctime");
									 } else {
										 xno55t = xno55t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("公設介紹") || post.getString("msg").contains("介紹")) {
									 xno56 = xno56 + 1;
									 if (xno56t.equals("") || xno56t.equals(null)) {
										 xno56t = post.getString("ctime");
									 } else {
										 xno56t = xno56t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("管理規章")) {
									 xno57 = xno57 + 1;
									 if (xno57t.equals("") || xno57t.equals(null)) {
										 xno57t = post.getString("ctime");
									 } else {
										 xno57t = xno57t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("管理人員")) {
									 xno6 = xno6 + 1;
									 if (xno6t.equals("") || xno6t.equals(null)) {
										 xno6t = post.getString("ctime");
									 } else {
										 xno6t = xno6t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("管理費")) {
									 xno7 = xno7 + 1;
									 if (xno7t.equals("") || xno7t.equals(null)) {
										 xno7t = post.getString("ctime");
									 } else {
										 xno7t = xno7t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("影音留言")) {
									 xno8 = xno8 + 1;
									 if (xno8t.equals("") || xno8t.equals(null)) {
										 xno8t = post.getString("ctime");
									 } else {
										 xno8t = xno8t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("交辦") || post.getString("msg").contains("委員交辦")) {
									 xno41 = xno41 + 1;
									 if (xno41t.equals("") || xno41t.equals(null)) {
										 xno41t = post.getString("ctime");
									 } else {
										 xno41t = xno41t + "," + post.getString("ctime");
									 }
								 } else if (post.getString("msg").contains("反應") || post.getString("msg").contains("住戶反應")) {
									 xno42 = xno42 + 1;
									 if (xno42t.equals("") || xno42t.equals(null)) {
										 xno42t = post.getString("ctime");
									 } else {
										 xno42t = xno42t + "," + post.getString("ctime");
									 }
								 }
							 }
							 mList.add(item);
						 }

						 // Counters are converted to strings and saved along with the server's
						 // last_time, which the next count request sends as msgTime.
						 xno0s = xno0 + "";
						 xno22s = xno22 + "";
						 xno1s = xno1 + "";
						 xno3s = xno3 + "";
						 xno6s = xno6 + "";
						 xno7s = xno7 + "";
						 xno8s = xno8 + "";
						 xno21s = xno21 + "";
						 xno22s = xno22 + "";
						 xno41s = xno41 + "";
						 xno42s = xno42 + "";
						 xno51s = xno51 + "";
						 xno52s = xno52 + "";
						 xno53s = xno53 + "";
						 xno54s = xno54 + "";
						 xno55s = xno55 + "";
						 xno56s = xno56 + "";
						 xno57s = xno57 + "";
						 xno58s = xno58 + "";
						 SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
						 SharedPreferences.Editor editor = settings.edit();
						 editor.putString("lasttime", resultt.getString("last_time"));
						 editor.putString("xno0", xno0s);
						 editor.putString("xno1", xno1s);
						 editor.putString("xno3", xno3s);
						 editor.putString("xno6", xno6s);
						 editor.putString("xno7", xno7s);
						 editor.putString("xno8", xno8s);
						 editor.putString("xno21", xno21s);
						 editor.putString("xno22", xno22s);
						 editor.putString("xno41", xno41s);
						 editor.putString("xno42", xno42s);
						 editor.putString("xno51", xno51s);
						 editor.putString("xno52", xno52s);
						 editor.putString("xno53", xno53s);
						 editor.putString("xno54", xno54s);
						 editor.putString("xno55", xno55s);
						 editor.putString("xno56", xno56s);
						 editor.putString("xno57", xno57s);
						 editor.putString("xno58", xno58s);
						 editor.putString("str41", str41);
						 editor.putString("str42", str42);
						 editor.putString("xno0t", xno0t);
						 editor.putString("xno1t", xno1t);
						 editor.putString("xno3t", xno3t);
						 editor.putString("xno6t", xno6t);
						 editor.putString("xno7t", xno7t);
						 editor.putString("xno8t", xno8t);
						 editor.putString("xno21t", xno21t);
						 editor.putString("xno22t", xno22t);
						 editor.putString("xno41t", xno41t);
						 editor.putString("xno42t", xno42t);
						 editor.putString("xno51t", xno51t);
						 editor.putString("xno52t", xno52t);
						 editor.putString("xno53t", xno53t);
						 editor.putString("xno54t", xno54t);
						 editor.putString("xno55t", xno55t);
						 editor.putString("xno56t", xno56t);
						 editor.putString("xno57t", xno57t);
						 editor.putString("xno58t", xno58t);
						 editor.apply();
						 FnToolString.FnSetShortcutBadger(getApplicationContext(), FnToolString.FnOperationUnread(getApplicationContext()));

						 // Badge rule for each button: a total of 0 or less clears the label,
						 // otherwise it shows a leading space and the number in red.
						 lasttime = settings.getString("lasttime", "");
						 xno1 = Integer.valueOf(xno1s);
						 bookingCount = xno1; //設備管理
						 if (bookingCount <= 0) {
							 btnBooking.setText("");
						 } else {
							 btnBooking.setText(" " + bookingCount);
							 btnBooking.setTextColor(Color.RED);
						 }
						 xno3 = Integer.valueOf(xno3s);
						 mailCount = xno3;
						 if (mailCount <= 0) {
							 btnMail.setText("");

						 } else {
							 btnMail.setText(" " + mailCount);

							 btnMail.setTextColor(Color.RED);    //未領郵件
						 }
						 xno41 = Integer.valueOf(xno41s);
						 xno42 = Integer.valueOf(xno42s);
						 xno51 = Integer.valueOf(xno51s);
						 xno52 = Integer.valueOf(xno52s);
						 xno53 = Integer.valueOf(xno53s);
						 xno54 = Integer.valueOf(xno54s);
						 xno55 = Integer.valueOf(xno55s);
						 xno56 = Integer.valueOf(xno56s);
						 xno57 = Integer.valueOf(xno57s);
						 // The community badge sums the seven document types and both task types,
						 // e.g. xno51=2 and xno41=1 with the rest 0 shows " 3".
						 commCount = xno51 + xno52 + xno53 + xno54 + xno55 + xno56 + xno57 + xno41 + xno42;
						 if (commCount <= 0) {
							 btnComm.setText("");
						 } else {
							 btnComm.setText(" " + commCount);
							 btnComm.setTextColor(Color.RED);
						 }
						 xno6 = Integer.valueOf(xno6s); //管理人員
						 xno0 = Integer.valueOf(xno0s);
						 xno41 = Integer.valueOf(xno41s); //委員交辦
						 xno42 = Integer.valueOf(xno42s); //住戶反應

						 // The myinfo badge combines the sender-count total in xno6 with the cCash
						 // count in xno58.
						 myinfoCount = xno6 + xno58;

						 if (myinfoCount <= 0) {
							 btnMyinfo.setText("");
						 } else {
							 btnMyinfo.setText(" " + myinfoCount);

							 btnMyinfo.setTextColor(Color.RED);
						 }
						 xno22 = Integer.valueOf(xno22s); //修繕需求
						 repairCount = xno22;
						 if (repairCount <= 0) {
							 btnRepair.setText("");
						 } else {
							 btnRepair.setText(" " + repairCount);
							 btnRepair.setTextColor(Color.RED);
						 }


						 // Uses this instance's chkcount, so the picture loader opens only on a
						 // relaunched instance that read "1"; its result, code 4, relaunches the
						 // menu.
						 if (settings.getString("mobilepic", "").equals("0") && chkcount.equals("1") ) {
							 editor.putString("mobilepic", "1");
							 editor.apply();
							 doVibrate(0);
							 Intent intent = new Intent();
							 intent.setClass(MyfareActivity.this, Myfare_loadpicture_1cata.class);
							 startActivityForResult(intent, 4);
						 }

						 // On the first run chkcount is saved as "1" and the activity relaunches
						 // itself, so the next instance reads "1" and can reach the picture loader
						 // step.
						 if (chkcount.equals("0")) {
							 editor.putString("chkcount", "1");
							 editor.apply();
							 Intent intent = new Intent();
							 intent.setClass(MyfareActivity.this, MyfareActivity.class);
							 startActivityForResult(intent, 0);
							 MyfareActivity.this.finish();
						 }
						 mSimpleAdapter.notifyDataSetChanged();
						 cancelProgressDialog();
					 } else if (recount.equals("2")) {
						 System.out.println("resultt = " + resultt.toString());
						 final String status = resultt.getString("status");
						 if (status.equals("OK")) {
							 SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
							 SharedPreferences.Editor editor = settings.edit();
							 // optString turns missing fields into empty strings before they are
							 // saved.
							 editor.putString("comid", resultt.optString("comid", ""));
							 editor.putString("email", resultt.optString("email", ""));
							 editor.putString("aname", resultt.optString("aname", ""));
							 editor.putString("cmc_title", resultt.optString("cmc_title", ""));
							 editor.apply();

							 // lasttime is URL-encoded in place before building the count URL; the
							 // encoded form stays in the field and is what onResume sends later.
							 try {
								 if (lasttime.equals("")) {
									 lasttime = "";
								 } else {
									 lasttime = URLEncoder.encode(lasttime, "utf-8");
								 }
							 } catch (UnsupportedEncodingException e) {
								 e.printStackTrace();
							 }
							 // From here on onResume also requests counts on each return to this
							 // screen.
							 recount = "1";
							 //comid, iintid, lasttime
							 System.out.println(MyfareStartup.location_str + "/mobile_and/get_count.php?comid=" + comid + "&iintid=" + iintid + "&msgTime=" + lasttime + "&ft=0");
							 getData(MyfareStartup.location_str + "/mobile_and/get_count.php?comid=" + comid + "&iintid=" + iintid + "&msgTime=" + lasttime + "&ft=0");

						 } else if (status.equals("NOP")) {
							 // NOP shows the login failure dialog; any other status only dismisses
							 // the progress dialog.
							 ShowDialog("錯誤", "登入失敗，請到帳號管理設定帳密!");
						 }
						 cancelProgressDialog();
					 }
				 } catch (Exception e) {
					 // Any parse error or missing key in any reply dismisses progress and shows
					 // the connection notice.
					 e.printStackTrace();
					 cancelProgressDialog();
					 ShowDialog("系統提示", "無法連線，請稍後在試。");
				 }
	         }
	         @Override
	         public void notifyError(String tag,VolleyError error) {
	        	 // Network errors only dismiss the progress dialog, with no message to the user.
	        	 cancelProgressDialog();
	         }

	     };
	}
		/**
		 * Non-cancelable horizontal dialog with max 100 and no progress updates; in this code it
		 * closes only through cancelProgressDialog.
		 */
		private void progressDialog(Context context){
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("處理中");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		private void cancelProgressDialog(){
			// The null check covers calls made before any dialog was created.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}   	
		}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the system result to EasyPermissions so it can call the granted or denied
		// callbacks.
		EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	/**
	 * Logs each refused permission and tells the user that some features will not work.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		for (int i =0;i<perms.size();i++) {
			Log.e("","onPermissionsDenied = " + perms.get(i));
		}
		new AlertDialog.Builder(MyfareActivity.this)
				.setTitle("系統提示")
				.setMessage("您不同意部分授權請求將有部分功能會無法使用")
				.setCancelable(false)
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				})
				.show();
	}

	/**
	 * EasyPermissions calls this again once every permission under this request code is granted;
	 * when all three are already held it does nothing.
	 */
	@AfterPermissionGranted(permissionsRequest)
	private void methodRequiresTwoPermission() {
		String[] perms = {Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!EasyPermissions.hasPermissions(this,perms)) {
			EasyPermissions.requestPermissions(this,"經理版部分功能需要用到相機檔案權限如果不同意將無法使用部分功能",permissionsRequest,perms);
		}
	}


	/**
	 * Masks each byte to 0 to 255, so byte -61 becomes char 195; null input gives null and an
	 * empty array gives an empty array.
	 */
	private char[] bytes2Chars(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		int len = bytes.length;
		if (len <= 0) {
			return new char[0];
		}
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/**
	 * Null, empty or invalid Base64 input yields an empty array, so a bad scan decodes to empty
	 * text instead of throwing.
	 */
	private byte[] base64Decode(String s) {
		if (s == null || s.length() == 0) {
			return new byte[0];
		}
		try {
			return Base64.decode(s, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

}
