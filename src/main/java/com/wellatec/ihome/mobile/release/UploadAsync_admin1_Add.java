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

public class UploadAsync_admin1_Add extends AsyncTask<String, String, String> {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;
	public String urlString;

	// Form fields for params[2] to params[18].
	private static final String[] FIELDS = { "icomid", "iname", "isex", "icontent", "imisc", "iemail", "ititle", "ihid", "iintid",
			"isplace", "isproblem", "isplaceother", "isproblemother", "ivoucher", "ianame", "chkpic", "ivid" };

	public UploadAsync_admin1_Add(Context context, HttpCallback dc) {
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

		// Callers that stop before chkpic (index 17) or the vendor (index 18) send them as "1"
		// when a file is given, else "0", and as "".
		String[] values = new String[FIELDS.length + 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = (i < params.length && params[i] != null) ? params[i].trim() : "";
		}
		String file_name = values[0];
		if (params.length < 18) {
			values[17] = file_name.equals("") ? "0" : "1";
		}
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

		urlString = MyfareStartup.location_str + "/mobile_and/put_publist_add.php";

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

			// A forwarded report names a picture path even when the original has none; chkpic "0"
			// leaves the file out.
			if (!file_name.equals("") && !values[17].equals("0")) {
				file_inputStream = new FileInputStream(new File(file_name));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"item_pic\";" + "filename=\"" + values[1] + "\"" + lineEnd);
				output_stream.writeBytes(lineEnd);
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

			// Every value is sent URL-encoded (UTF-8): writeBytes keeps only the low byte of each char.
			for (int i = 0; i < FIELDS.length; i++) {
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"" + FIELDS[i] + "\"" + lineEnd);
				output_stream.writeBytes(lineEnd);
				output_stream.writeBytes(URLEncoder.encode(values[i + 2], "UTF-8"));
				output_stream.writeBytes(lineEnd);
			}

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
