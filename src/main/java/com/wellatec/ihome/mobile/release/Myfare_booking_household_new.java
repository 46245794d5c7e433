/*
 * Shows one household's page in a WebView and passes it that household's identifiers.
 * setupComponentView reads username and comid from the MYFARE_MOBILE preferences and nickname,
 * iintid and hid from the launch intent. It titles the screen with hid followed by the nickname,
 * and loads the fixed pub URL with JsObject registered as Android. The page calls Android.Start()
 * to have iintid, comid and nickname written into its localStorage before getlist() runs.
 * backtolifebutler() or the back key returns to Myfare_booking_household, using the stored
 * username as main_iextid.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONObject;

public class Myfare_booking_household_new extends Activity {
	private String iintid;
	private String uname;
	private TextView title;
	private String comid;
	private String nickname;
	private WebView webView;
	private String url = MyfareStartup.location_str + "/myfare_resident/pub";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setupComponentView();
		
	}
	
	public void setupComponentView()	{
		title = (TextView) findViewById(android.support.v4.R.id.title);
		title.setVisibility(View.VISIBLE);
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", Activity.MODE_PRIVATE);

		uname = settings.getString("username", "");
        comid = settings.getString("comid", "");

        Intent intent = getIntent();
        // The intent must carry nickname, iintid and hid extras; a missing one makes toString()
        // throw.
        nickname = intent.getExtras().get("nickname").toString();
        iintid = intent.getExtras().get("iintid").toString();
        // hid already arrives in parentheses, so the title reads like (A12) followed by the
        // nickname.
        title.setText(intent.getExtras().get("hid").toString()+nickname);

        Log.d("nickname", nickname);
        Log.d("iintid", iintid);
        Log.d("comid", " "+comid);
		webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true); 
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.clearCache(true);
		// Exposes JsObject to page scripts as window.Android; only its @JavascriptInterface
		// methods can be called from the page.
		webView.addJavascriptInterface(new JsObject(), "Android");
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	//準備執行換頁
        	Intent nextPage = new Intent( this, Myfare_booking_household.class );
        	//執行換頁
        	nextPage.putExtra("main_iextid", uname);
        	nextPage.putExtra("user_type", "1");
        	startActivity(nextPage);
            finish(); 
        }
        return false;
    }
	
	class JsObject {

		@JavascriptInterface
        public void Start() {
			
			// JavascriptInterface methods run on a WebView background thread, and WebView calls
			// must be made on the UI thread.
			Myfare_booking_household_new.this.runOnUiThread(new Runnable () {
                public void run() {
                	// values are quoted as JS string literals so they cannot break out of the script
        			webView.loadUrl("javascript:{localStorage.setItem('iintid',"+JSONObject.quote(iintid)+");localStorage.setItem('comid',"+JSONObject.quote(comid)+");localStorage.setItem('nickname',"+JSONObject.quote(nickname)+");getlist();}");
                }
              });
        	
        }
		@JavascriptInterface
		public void backtolifebutler() {
			// Same navigation as the back key, triggered from the page instead.
			Intent nextPage = new Intent( Myfare_booking_household_new.this, Myfare_booking_household.class );
        	//執行換頁
			nextPage.putExtra("main_iextid", uname);
        	nextPage.putExtra("user_type", "1");
        	startActivity(nextPage);
            finish(); 
		}
	 }
}
