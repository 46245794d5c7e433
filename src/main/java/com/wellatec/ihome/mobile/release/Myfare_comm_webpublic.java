/*
 * Shows the resident reservation pages in a WebView and gives the page data from the app's stored
 * login. The nickname, iintid and comid are read from preferences when the screen is created. When
 * the page calls Android.Start, they are written into the page's localStorage and getlist() is
 * run. Links under the pub path stay in the WebView, and every other link opens outside the app
 * through a document-viewer address. The back key and the page's backtolifebutler call both return
 * to Myfare_comm and close this screen.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONObject;

public class Myfare_comm_webpublic extends Activity {
	private String url = MyfareStartup.location_str+"/myfare_resident/pub/reserve_des.html";
	private String pubUrl = MyfareStartup.location_str+"/myfare_resident/pub";
	private WebView webView;
	
	private String nickname;
	private String iintid;
	private String comid;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setupComponentView();
	}
	
	public void setupComponentView(){
		SharedPreferences settings=getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		nickname = settings.getString("iname", "");
		iintid = settings.getString("iintid", "");
		comid = settings.getString("comid", "");
		
		Log.e("nickname", ""+ nickname);
		Log.e("iintid", ""+ iintid);
		Log.e("comid", ""+ comid);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(url);
		
		// 啟用 JavaScript
		webView.getSettings().setJavaScriptEnabled(true);  
		webView.getSettings().setDomStorageEnabled(true);
		// 允許 file:// 網址的存取
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setSupportMultipleWindows(false);
		
		webView.clearCache(true);
		// Makes JsObject available to page scripts as window.Android.
		webView.addJavascriptInterface(new JsObject(), "Android");
		
		webView.setWebChromeClient(new WebChromeClient() {
	         @Override
	         public boolean onCreateWindow(WebView view, boolean isDialog,
	                 boolean isUserGesture, android.os.Message resultMsg) {
	        	 // A request for a new window is sent back to this same WebView instead of opening
	        	 // another one.
	        	 WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj; 
	        	 transport.setWebView(webView); 
	        	 resultMsg.sendToTarget(); 
	        	 return true;
	         }
	     });
		
		webView.setWebViewClient(new WebViewClient() {
	         @Override
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	 // This is a prefix test: a URL under pubUrl, such as pubUrl + "/list.html", loads
	        	 // in place, while any other URL is passed as the url parameter of the external
	        	 // viewer.
	        	 if (url.startsWith(pubUrl))
	              {
	                  view.loadUrl(url);
	              } else {
	            	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/gview?embedded=true&url="+url));
	            	  startActivity(intent);
	              }
	        	  // Returning true stops the WebView from loading the URL itself, since both
	        	  // branches have already handled it.
	        	  return true;
	         }
	     });
	}
	
	//按下返回鍵
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下返回鍵時,啟動一個新的Activity並關閉目前的
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back always starts a new Myfare_comm and closes this screen, instead of stepping
			// back through the WebView history.
			Intent intent = new Intent(Myfare_comm_webpublic.this, Myfare_comm.class);
			startActivityForResult(intent, 0);
			finish();
		}
		return false;
	}
	
	class JsObject {
		  @JavascriptInterface
		  public void Start() 
		  { 
		      // Methods called from JavaScript run off the UI thread, so the WebView call is
		      // posted with runOnUiThread.
		      runOnUiThread(new Runnable() {
		          @Override
		          public void run() {
		        	  // JSONObject.quote turns each value into a quoted, escaped string literal,
		        	  // so a nickname containing quotes cannot break the script; getlist() runs
		        	  // only after all three values are stored.
		        	  webView.loadUrl("javascript:{localStorage.setItem('iintid',"+JSONObject.quote(iintid)+");localStorage.setItem('comid',"+JSONObject.quote(comid)+");localStorage.setItem('nickname',"+JSONObject.quote(nickname)+");getlist();}");
		          }
		      }); 
		  }
		  @JavascriptInterface
		  public void backtolifebutler(){
			  Intent back = new Intent(Myfare_comm_webpublic.this, Myfare_comm.class);
			  startActivity(back);
			  finish();
		  }
	
	}
}
