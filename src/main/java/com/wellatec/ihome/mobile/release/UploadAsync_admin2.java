package com.wellatec.ihome.mobile.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

public class UploadAsync_admin2 extends AsyncTask<String, String, String> {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;
	public String urlString;

	public UploadAsync_admin2(Context context, HttpCallback dc) {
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

		String file_name = params[0].trim();
		HttpURLConnection con = null;
		DataInputStream inStream = null;
		DataOutputStream output_stream = null;
		FileInputStream file_inputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 4 * 1024 * 1024;

		urlString = MyfareStartup.location_str + "/mobile_and/put_popup_db_admin.php";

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

			if (!file_name.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"item_pic\";" + "filename=\"" + params[1].trim() + "\"" + lineEnd);
				output_stream.writeBytes(lineEnd);
				/*
				 * returns the number of bytes that are available in this stream
				 */
				bytesAvailable = file_inputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				/* 讀到最後，availiable會回傳0 */
				while (bytesRead > 0) {
					output_stream.write(buffer, 0, bytesRead);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"icomid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[2].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"itid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[3].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"iname\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[4].trim()));
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"isex\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[5].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"icontent\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[6].trim()));
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"iaccesskey\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[7].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"iemail\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[8].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"iintid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[9].trim());
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"ihid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[10].trim()));
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"ititle\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[11].trim()));
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"chkpic\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[12].trim()));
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
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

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
