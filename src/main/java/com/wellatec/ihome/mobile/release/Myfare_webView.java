package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_webView extends Activity {
	private WebView v_wb001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String url = getIntent().getStringExtra("url");

		v_wb001 = (WebView) findViewById(R.id.webView1);
		v_wb001.getSettings().setJavaScriptEnabled(true);
		v_wb001.getSettings().setDomStorageEnabled(true);
		v_wb001.setWebViewClient(new WebViewClient());
		v_wb001.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && v_wb001.canGoBack()) {
			v_wb001.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
