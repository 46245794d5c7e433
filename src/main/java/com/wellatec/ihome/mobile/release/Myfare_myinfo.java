/*
 * Shows a menu screen of buttons, with number badges read from the "MYFARE_MOBILE" shared
 * preferences and with buttons shown or hidden by the stored user identity. onCreate reads the
 * preferences and two string lists from the launching intent, then wires each button to start
 * another screen. It sets the badges, hides buttons per identity, and shows a version and host
 * line. When a started screen returns, onActivityResult rereads the preferences, redraws the
 * badges and visibility, and passes result code 2 back up. The button fields are set once in
 * onCreate and reused by onActivityResult, so that method relies on onCreate having run first.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Myfare_myinfo extends Activity{
    ImageView main_comm_btn_10;//回上頁(回MainActivity)

    //判斷用
    String uident, xno6s, xno7s, xno41s, xno42s,xno0s;
    /**
     * The "0" default is replaced in onCreate by the stored value, which is also "0" when the key
     * is missing.
     */
    String xno58s="0";//是否有交付首期或管理費
    
    /**
     * Each button is found once in onCreate and kept here so that onActivityResult can update the
     * same views later.
     */
    Button reloginBtn,manageFeeBtn,iValueBtn,iMoneyBtn,messageBtn,btn6,pushMsgBtn,decorateBtn,dayPlanBtn,communityNoticeBtn,residentNoticeBtn,versionBtn,ccashBtn;
    
    //接收Intent傳送過來的值
    public ArrayList<String> myListb1 = new ArrayList<String>();
    public ArrayList<String> myListb2 = new ArrayList<String>();
    
    /**
     * These boxed values are filled only in onCreate; onActivityResult parses the strings again
     * with Integer.parseInt instead.
     */
    Integer xno6,xno7,xno41,xno42,xno58,xno0; //轉成int形式
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_myinfo);

        //取出指定資料
        SharedPreferences share = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        // With no stored identity, uident is the empty string, which matches no case in the
        // visibility switches below.
        uident = share.getString("uident", "");//讀出user身分別
        xno6s = share.getString("xno6", "0");// 讀出訊息交談app內找不到確定答案的數字
        xno7s = share.getString("xno7", "0");// 讀出我要推播中心app內找不到確定答案的數字
        xno41s = share.getString("xno41", "0");// 讀出社區公告app內找不到確定答案的數字
        xno42s = share.getString("xno42", "0");// 讀出住戶公告app內找不到確定答案的數字
        xno58s = share.getString("xno58", "0");// 讀出首期或管理費設定
        // For any other identity, xno0s stays null; it is parsed only under this same check, here
        // and in onActivityResult.
        if(uident.equals("1")){//判斷是住戶, 才讀出xno0s
            xno0s = share.getString("xno0", "0");// 讀出物業行號/工廠app內找不到確定答案的數字
        }

        //取出其他intent資料
        Intent intent2 =getIntent();
        // Both lists are null when the extras are missing; they are only handed on unchanged to
        // Myfare_pushmsg by pushMsgBtn.
        myListb1 = intent2.getStringArrayListExtra("myListb1");
        myListb2 = intent2.getStringArrayListExtra("myListb2");
        
        //回上頁按鈕(回MainActivity)
        main_comm_btn_10 = (ImageView)findViewById(R.id.main_comm_btn_10);
        main_comm_btn_10.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Result code 2 is also what onActivityResult reacts to, so a parent screen of
                // this one can close itself in the same way.
                setResult(2);
                Intent intent = new Intent(Myfare_myinfo.this, MyfareActivity.class);
                startActivityForResult(intent, 0);            
                finish();

                // finish() only marks the activity to close, so the vibration still runs after it.
                doVibrate(0);
            }
        });

        reloginBtn = (Button) findViewById(R.id.main_myinfo_btn_1);
        reloginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                Intent intent = new Intent(Myfare_myinfo.this, MyfareStartup.class);
                // The "bye" extra with value "1" is passed to MyfareStartup when the user asks to
                // log in again.
                intent.putExtra("bye", "1");
                startActivityForResult(intent, 0);            
                finish();
            }
        });

        manageFeeBtn = (Button) findViewById(R.id.main_myinfo_btn_2);
        manageFeeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_myinfo_managefee.class);
                startActivityForResult(intent, 0);            
                // This button, reloginBtn, messageBtn, communityNoticeBtn, residentNoticeBtn and the back arrow finish this screen
                // after starting the next one, so it is not there to return to.
                finish();
            }
        });

        iValueBtn = (Button) findViewById(R.id.main_myinfo_btn_3);
        iValueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                // No finish() here or on iMoneyBtn, pushMsgBtn, decorateBtn, dayPlanBtn and versionBtn, so this screen stays
                // underneath and onActivityResult refreshes the badges when the started screen
                // returns.
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_myinfo_ivalue.class);
                startActivityForResult(intent, 0);            
            }
        });

        iMoneyBtn = (Button) findViewById(R.id.main_myinfo_btn_4);
        iMoneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_myinfo_imoney.class);
                startActivityForResult(intent, 0);            
            }
        });
        
        messageBtn = (Button) findViewById(R.id.main_myinfo_btn_5);
        if(uident.equals("1")){//判斷是住戶, 才讀出訊息交談的答案
        	// A value such as "05" becomes 5 and then "5", so the badge reads "5 ", while "-3" or
        	// "0" clears the text. A value that is not a number makes Integer.valueOf throw, which
        	// stops onCreate.
        	xno0 = Integer.valueOf(xno0s);//原本是String,要轉成int
        	xno0s = ""+xno0;
        	if(xno0 <=0){//如果沒有答案為0, 則不出現數字在圖上
        		messageBtn.setText("");
        		messageBtn.setBackgroundResource(R.drawable.myinfo_03);//一般圖,沒有程式按下去時的效果
        	}
        	else{
        		messageBtn.setText(xno0s+" ");//如果有答案, 則出現數字在圖上
    			messageBtn.setBackgroundResource(R.drawable.myinfo_03_on2);//按下去配合出現到哪而變深的效果
        	}
        }
        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_message.class);
                startActivityForResult(intent, 0);            
                doVibrate(0);
                finish();
            }
        });
        
        pushMsgBtn = (Button) findViewById(R.id.main_myinfo_btn_7);
        // Example: a stored "12" gives 12 > 0, so pushMsgBtn shows "12 " over the myinfo_04_on2
        // background.
        xno6 = Integer.valueOf(xno6s);//原本是String,要轉成int
    	xno6s = ""+xno6;
    	if(xno6 <=0){//如果沒有答案為0, 則不出現數字在圖上
    		pushMsgBtn.setText("");
    		pushMsgBtn.setBackgroundResource(R.drawable.myinfo_04);//一般圖,沒有程式按下去時的效果
        }
        else{
        	pushMsgBtn.setText(xno6s+" ");//如果有答案, 則出現數字在圖上
        	pushMsgBtn.setBackgroundResource(R.drawable.myinfo_04_on2);//按下去配合出現到哪而變深的效果
        }
        pushMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_pushmsg.class);
                // The two lists from the launching intent are forwarded unchanged under the same
                // extra names.
                intent.putStringArrayListExtra("myListb1", myListb1);
                intent.putStringArrayListExtra("myListb2", myListb2);
                startActivityForResult(intent, 0);
                doVibrate(0);
            }
        });

        decorateBtn = (Button) findViewById(R.id.main_myinfo_btn_8);
        decorateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_myinfo_decorate.class);
                startActivityForResult(intent, 0);
                doVibrate(0);
            }
        });

        dayPlanBtn = (Button) findViewById(R.id.main_myinfo_btn_9);
        dayPlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_dayplan.class);
                startActivityForResult(intent, 0);            
            }
        });

        versionBtn = (Button) findViewById(R.id.main_myinfo_btn_98);
        versionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVibrate(0);
                Intent intent = new Intent(Myfare_myinfo.this, Myfare_version.class);
                startActivityForResult(intent, 0);            
            }
        });

        communityNoticeBtn = (Button) findViewById(R.id.main_comm_btn_11);
        // Parsed for every identity, even "1" to "4" that later hide this button, so a non-numeric
        // "xno41" value also stops onCreate.
        xno41 = Integer.valueOf(xno41s);//原本是String,要轉成int
    	xno41s = ""+xno41;
    	if(xno41 <=0){//如果沒有答案為0, 則不出現數字在圖上
    		communityNoticeBtn.setText("");
    		communityNoticeBtn.setBackgroundResource(R.drawable.comm_10);//一般圖,沒有程式按下去時的效果
        }
        else{
        	communityNoticeBtn.setText(xno41s+" ");//如果有答案, 則出現數字在圖上
        	communityNoticeBtn.setBackgroundResource(R.drawable.comm_10_on2);//按下去配合出現到哪而變深的效果
        }
        communityNoticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doVibrate(0);
	            Intent intent = new Intent(Myfare_myinfo.this, Myfare_comm_agendum.class);//社區公告
	            startActivityForResult(intent, 0);            
	            finish();
            }
        });

        residentNoticeBtn = (Button) findViewById(R.id.main_comm_btn_12);
        // Same badge rule as communityNoticeBtn, using the "xno42" count and the comm_11
        // backgrounds.
        xno42 = Integer.valueOf(xno42s);//原本是String,要轉成int
    	xno42s = ""+xno42;
    	if(xno42 <=0){//如果沒有答案為0, 則不出現數字在圖上
    		residentNoticeBtn.setText("");
    		residentNoticeBtn.setBackgroundResource(R.drawable.comm_11);//一般圖,沒有程式按下去時的效果
        }
        else{
        	residentNoticeBtn.setText(xno42s+" ");//如果有答案, 則出現數字在圖上
        	residentNoticeBtn.setBackgroundResource(R.drawable.comm_11_on2);//按下去配合出現到哪而變深的效果
        }
        residentNoticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doVibrate(0);
	            Intent intent = new Intent(Myfare_myinfo.this, Myfare_comm_agendum_user.class);//住戶公告
	            startActivityForResult(intent, 0);            
	            finish();
            }
        });

        //我的專屬
        ccashBtn = (Button) findViewById(R.id.main_myinfo_btn_99);
        ccashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doVibrate(0);

				// startActivity rather than startActivityForResult is used, so onActivityResult is
				// not called when Ccash_pay closes.
				Intent intent = new Intent(Myfare_myinfo.this, Ccash_pay.class);
				startActivity(intent);
            }
        });

		// Parsed for every identity, even those that hide ccashBtn, so a non-numeric "xno58" value
		// fails onCreate for all users.
		xno58 = Integer.valueOf(xno58s);//原本是String,要轉成int
		xno58s = "" + xno58;
		if(xno58 > 0){//如果有資料, 則出現數字在圖上

			// The count badge and the mg_pay background are set only when the count is above zero;
			// otherwise ccashBtn keeps its layout text and background.
			ccashBtn.setText(xno58s + " ");
			ccashBtn.setBackgroundResource(R.drawable.mg_pay);
		}

		//判斷哪些功能鈕要出現或消失
        versionBtn.setVisibility(View.GONE);//先永遠不開「軟體版本」功能鈕
        // Identities other than "1" to "4", including the empty default, leave every button at its
        // layout visibility; only versionBtn is hidden for all.
        switch (uident) {
	        // Identity "1" is the only identity whose messageBtn badge is drawn above, and it
	        // keeps messageBtn and ccashBtn at their layout visibility.
	        case "1":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.VISIBLE);//住戶,我要推播中心
	        	decorateBtn.setVisibility(View.VISIBLE);//住戶,主題背景(原公用設施)

	        	dayPlanBtn.setVisibility(View.VISIBLE);//住戶,每月行事曆
	        	communityNoticeBtn.setVisibility(View.GONE);//社區公告
	        	residentNoticeBtn.setVisibility(View.GONE);//住戶公告

				break;
	        // Identity "2" keeps messageBtn, dayPlanBtn and both notice buttons at their layout
	        // visibility.
	        case "2":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.GONE);//物業公司, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//物業公司, 主題背景(原公用設施)

	        	ccashBtn.setVisibility(View.GONE);//我的專屬
	        	break;
	        // Identities "3" and "4" leave only reloginBtn and the back arrow at their layout
	        // visibility.
	        case "3":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	messageBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.GONE);//住戶物品, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//住戶物品, 主題背景(原公用設施)

	        	dayPlanBtn.setVisibility(View.GONE);//住戶物品, 每月行事曆
	        	communityNoticeBtn.setVisibility(View.GONE);//住戶物品, 社區公告
	        	residentNoticeBtn.setVisibility(View.GONE);//住戶公告

	        	ccashBtn.setVisibility(View.GONE);//我的專屬
	        	break;
	        case "4":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	messageBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.GONE);//住戶物品, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//住戶物品, 主題背景(原公用設施)

	        	dayPlanBtn.setVisibility(View.GONE);//住戶物品, 每月行事曆
	        	communityNoticeBtn.setVisibility(View.GONE);//住戶物品, 社區公告
	        	residentNoticeBtn.setVisibility(View.GONE);//住戶公告

	        	ccashBtn.setVisibility(View.GONE);//我的專屬
	        	break;
        }
        
        //版本顯示
    	TextView txtAbout = (TextView)findViewById(R.id.info);
    	// The line shows the version text, a line break, then only the host part of location_str,
    	// with no scheme, port or path. If the URL cannot be parsed, the stack trace is printed
    	// and the view keeps its layout text.
    	try {
            CharSequence line2 =
                    "版本號 : " +Myfare_version.sExtraVersion + "\n" + //Display your app's version name
                     new URL(MyfareStartup.location_str).getHost();//display base url from location_str
            txtAbout.setText(line2);
        } catch(MalformedURLException mex) {
            mex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// The back key takes the same route as the back arrow, except that it sets no result code
    	// and does not vibrate.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		Intent intent = new Intent(Myfare_myinfo.this, MyfareActivity.class);
            startActivityForResult(intent, 0);
    		finish();
        }	
        // This returns false for every key, including the back key after this screen has been
        // finished.
        return false;
    }  

    public void doVibrate(int type){
    	// The service is fetched on each call instead of being cached in a field.
    	Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE); 
        // Type 0 vibrates for 50 ms and type 1 for 100 ms; any other value does nothing.
        switch(type) { 
        case 0: 
            vibrator.vibrate(50); 
            break; 
        case 1: 
            vibrator.vibrate(100);
            break; 
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish() does not return early, so the rereading and redrawing below still run on a
        // screen that is closing.
        if(resultCode==2){//如果從MainActivity回來時, resultCode==2
        	setResult(2);
        	finish();
        }
        
        //再讀一次資料

        SharedPreferences share = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        // Unlike onCreate, this reread skips "xno7" and does not store parsed Integer values.
        uident = share.getString("uident", "");//讀出user身分別
        xno6s = share.getString("xno6", "0");// 讀出訊息交談app內找不到確定答案的數字
        xno41s = share.getString("xno41", "0");// 讀出社區公告app內找不到確定答案的數字
        xno42s = share.getString("xno42", "0");// 讀出住戶公告app內找不到確定答案的數字
        xno58s = share.getString("xno58", "0");// 讀出首期或管理費設定
        if(uident.equals("1")){//判斷是住戶, 才讀出xno0s
            xno0s = share.getString("xno0", "0");// 讀出物業行號/工廠app內找不到確定答案的數字
        }
        
        //再restart時, 抓新的值回來, 在迼裡判斷
        if(Integer.parseInt(xno6s)<=0){//如果沒有答案為0, 則不出現數字在圖上
    		pushMsgBtn.setText("");
    		pushMsgBtn.setBackgroundResource(R.drawable.myinfo_04);//一般圖,沒有程式按下去時的效果
        }
        else{
        	pushMsgBtn.setText(xno6s);//如果有答案, 則出現數字在圖上
        	pushMsgBtn.setBackgroundResource(R.drawable.myinfo_04_on2);//按下去配合出現到哪而變深的效果
        }

        if(Integer.parseInt(xno41s)<=0){//如果沒有答案為0, 則不出現數字在圖上
    		communityNoticeBtn.setText("");
    		communityNoticeBtn.setBackgroundResource(R.drawable.comm_10);//一般圖,沒有程式按下去時的效果
        }
        else{
        	communityNoticeBtn.setText(xno41s);//如果有答案, 則出現數字在圖上
        	communityNoticeBtn.setBackgroundResource(R.drawable.comm_10_on2);//按下去配合出現到哪而變深的效果
        }
        if(Integer.parseInt(xno42s)<=0){//如果沒有答案為0, 則不出現數字在圖上
    		residentNoticeBtn.setText("");
    		residentNoticeBtn.setBackgroundResource(R.drawable.comm_11);//一般圖,沒有程式按下去時的效果
        }
        else{
        	residentNoticeBtn.setText(xno42s);//如果有答案, 則出現數字在圖上
        	residentNoticeBtn.setBackgroundResource(R.drawable.comm_11_on2);//按下去配合出現到哪而變深的效果
        }
        // This uses the same check that decided whether xno0s was read, so Integer.parseInt never
        // sees null here.
        if(uident.equals("1")){//判斷是住戶, 才讀出訊息交談的答案
	        if(Integer.parseInt(xno0s)<=0){//如果沒有答案為0, 則不出現數字在圖上
	    		messageBtn.setText("");
	    		messageBtn.setBackgroundResource(R.drawable.myinfo_03);//一般圖,沒有程式按下去時的效果
	        }
	        else{
	        	messageBtn.setText(xno0s);//如果有答案, 則出現數字在圖上
	        	messageBtn.setBackgroundResource(R.drawable.myinfo_03_on2);//按下去配合出現到哪而變深的效果
	        }
        }

		// There is no else branch: when the count is not above zero, ccashBtn keeps whatever text and
		// background it already had.
		if(Integer.parseInt(xno58s)> 0){//如果有資料, 則出現數字在圖上
			ccashBtn.setText(xno58s);
			ccashBtn.setBackgroundResource(R.drawable.mg_pay);
		}

        //判斷哪些功能鈕要出現或消失
        switch (uident) {
	        case "1":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.VISIBLE);//住戶,我要推播中心
	        	decorateBtn.setVisibility(View.VISIBLE);//住戶,主題背景(原公用設施)
	
	        	dayPlanBtn.setVisibility(View.VISIBLE);//住戶,每月行事曆
	        	break;
	        case "2":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	pushMsgBtn.setVisibility(View.GONE);//物業公司, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//物業公司, 主題背景(原公用設施)
	        	break;
	        case "3":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	messageBtn.setVisibility(View.VISIBLE);
	        	pushMsgBtn.setVisibility(View.GONE);//住戶物品, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//住戶物品, 主題背景(原公用設施)
	
	        	dayPlanBtn.setVisibility(View.GONE);//住戶物品, 每月行事曆
	
	        	break;
	        case "4":
	        	manageFeeBtn.setVisibility(View.GONE);
	        	iValueBtn.setVisibility(View.GONE);
	        	iMoneyBtn.setVisibility(View.GONE);
	        	messageBtn.setVisibility(View.VISIBLE);
	        	pushMsgBtn.setVisibility(View.GONE);//住戶物品, 我要推播中心
	        	decorateBtn.setVisibility(View.GONE);//住戶物品, 主題背景(原公用設施)
	
	        	dayPlanBtn.setVisibility(View.GONE);//住戶物品, 每月行事曆
	
	        	break;
        }
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume is reported to MyfareApp and paired with activityPaused in onPause, so the
        // two calls alternate over the screen's life.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }
}
