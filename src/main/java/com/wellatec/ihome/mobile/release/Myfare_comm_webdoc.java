/*
 * Shows a web document chosen by the comid and dtype passed in the Intent. onCreate resets the
 * stored values for that dtype and updates the launcher badge. It then asks get_webdoc.php for a
 * link through Callhttpback and loads the returned "link" into a WebView with JavaScript and DOM
 * storage enabled. Back opens Myfare_comm and finishes this activity. As in Ccash_pay,
 * initVolleyCallback must run before Callhttpback is built, because the constructor keeps the
 * callback reference it is given.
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
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_comm_webdoc extends Activity {

	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	private ProgressDialog mProgressDialog;
	private WebView webView;

	String comid, dtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		Intent intent = getIntent();
		comid = intent.getStringExtra("comid");
		// Both extras are required; the trim() calls in the request URL would throw if either were
		// missing.
		dtype = intent.getStringExtra("dtype");

		//將此類別的記錄歸零
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The keys are built from dtype: dtype "3" resets "xno53" to "0" and "xno53t" to "".
		editor.putString("xno5" + dtype, "0");
		editor.putString("xno5" + dtype + "t", "");
		editor.apply();
		// Runs after the reset is applied, and passes FnToolString.FnOperationUnread's result to
		// FnSetShortcutBadger.
		FnToolString.FnSetShortcutBadger(getApplicationContext(), FnToolString.FnOperationUnread(getApplicationContext()));

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());

		progressDialog(Myfare_comm_webdoc.this);
		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/get_webdoc.php?comid=" + comid.trim() + "&dtype=" + dtype.trim());
	}

	//按下返回鍵
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Myfare_comm explicitly and finishes this activity; other keys get no handling
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(Myfare_comm_webdoc.this, Myfare_comm.class));
			finish();
		}
		return false;
	}

	public void ShowDialog(String title, String msgtxt) {
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(title);
			ad.setMessage(msgtxt);
			ad.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {

				}
			});
			ad.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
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

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					JSONObject obj = new JSONObject(response);
					// Loads the URL the server returns; a reply without "link" throws, the error
					// is printed, and the WebView stays blank.
					webView.loadUrl(obj.getString("link"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called after the try/catch, so the dialog closes whether or not the link loaded.
				cancelProgressDialog();
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}

	private void progressDialog(Context con) {
		mProgressDialog = new ProgressDialog(con);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
