/*
 * On a background thread, fires a GET at the URL passed as the first execute argument, encoded
 * first with Callhttpback.ascii, and discards the reply. Errors are printed and swallowed, so
 * callers never learn the outcome.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Myfare_Execurl extends AsyncTask<String, Void, Void> {
	private Context context = null;

	public Myfare_Execurl(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpGet request = new HttpGet(Callhttpback.ascii(params[0]));
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(request);
			// Reads and releases the entity so the underlying connection is freed.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
