package com.wellatec.ihome.mobile.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

public class UploadAsync_dayplan_result extends AsyncTask<String, String, String> {

	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;

	public UploadAsync_dayplan_result(Context context, HttpCallback dc) {
		this.context = context;
		this.dc = dc;

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("上傳檔案....");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {

		String urlString = MyfareStartup.location_str + "/mobile_and/put_day_plan_result.php";
		HttpURLConnection con = null;
		DataInputStream inStream = null;
		DataOutputStream output_stream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			output_stream = new DataOutputStream(con.getOutputStream());

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"id\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[0].trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"aname\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[1].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"info\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[2].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"result\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[3].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"cost\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[4].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"done\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[5].trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"uname\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[6].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"next\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[7].trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"comid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[8].trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"type\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[9].trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			Log.e("Debug", "File is written");
			output_stream.flush();
			output_stream.close();

		} catch (MalformedURLException ex) {
			Log.e("Debug", "error: " + ex.getMessage(), ex);
			return "";
		} catch (IOException ioe) {
			Log.e("Debug", "error: " + ioe.getMessage(), ioe);
			return "";
		}

		/* 取得Response內容 */
		try {

			inStream = new DataInputStream(con.getInputStream());
			String str;

			while ((str = inStream.readLine()) != null) {
				Log.e("Debug", "Server Response " + str);
			}
			inStream.close();

		} catch (IOException ioex) {
			Log.e("Debug", "error: " + ioex.getMessage(), ioex);
			return "";
		}

		return "ok";
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} catch (Exception ex) {
		}

		try {
			if (!result.equals("")) {
				try {
					dc.OnSuccess(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				dc.onFail();
			}

		} catch (Exception ex) {
			dc.onFail();
		}
	}
}
