/*
 * Posts one multipart/form-data request in the background. onPreExecute shows a progress dialog.
 * doInBackground writes an optional file part through writeFile, the form parts through
 * writeFields and the closing boundary, then reads the response. onPostExecute dismisses the
 * dialog and calls the HttpCallback. Subclasses change urlString in their constructors and
 * override writeFile or writeFields, so every variant shares the connection setup and result
 * handling. The callback only learns "ok" after a response was read, or "" after any I/O failure.
 */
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

public class UploadAsync_comm_msg extends AsyncTask<String, String, String> {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;
	/**
	 * Read only when doInBackground starts, so a subclass constructor may overwrite it after
	 * super() and the new value is used.
	 */
	public String urlString;

	protected static final String lineEnd = "\r\n";
	protected static final String twoHyphens = "--";
	/**
	 * Every part begins with "--*****" and the body ends with "--*****--", matching the boundary
	 * named in the Content-Type header.
	 */
	protected static final String boundary = "*****";

	public UploadAsync_comm_msg(Context context, HttpCallback dc) {
		this.context = context;
		this.dc = dc;
		urlString = MyfareStartup.location_str + "/mobile_and/put_comm_msg_popup.php";

		// Built in the constructor, so the task must be created with a context that can show a
		// dialog.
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

		// Declared outside the first try because the response is read from the same connection
		// after the body is sent.
		HttpURLConnection con = null;
		DataInputStream inStream = null;
		DataOutputStream output_stream = null;

		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// Getting the output stream opens the connection, so every request property must
			// already be set.
			output_stream = new DataOutputStream(con.getOutputStream());

			// The file part precedes the fields. Overriding writeFile with an empty body, as
			// UploadAsync_dayplan_result does, frees params 0 and 1 for other values.
			writeFile(output_stream, params);
			writeFields(output_stream, params);

			output_stream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			Log.e("Debug", "File is written");
			output_stream.flush();
			// The body must be complete before getInputStream, which sends the request and waits
			// for the reply.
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

			// HttpURLConnection throws from getInputStream on an error status such as 404 or 500,
			// so those replies also end as "".
			inStream = new DataInputStream(con.getInputStream());
			String str;

			// Response lines are only logged; the callback gets the fixed "ok", never the body.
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

	// params: 0 local file path ("" sends no file part), 1 filename sent to the server
	protected void writeFile(DataOutputStream output_stream, String... params) throws IOException {
		String file_name = params[0].trim();
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		// Each chunk is capped at 4 MiB; a 10 MiB file goes as 4, 4 and 2 MiB when available()
		// reports the whole remainder.
		int maxBufferSize = 4 * 1024 * 1024;

		if (!file_name.equals("")) {
			// A missing file throws FileNotFoundException, an IOException, so the upload returns
			// "" and the callback gets onFail.
			FileInputStream file_inputStream = new FileInputStream(new File(file_name));
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			// The part is always named item_pic; params[1] only sets the filename the server sees.
			output_stream.writeBytes("Content-Disposition: form-data; name=\"item_pic\";" + "filename=\"" + params[1].trim() + "\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			bytesAvailable = file_inputStream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];
			// read with a length of 0 returns 0, which is what ends the loop once available()
			// reports nothing left.
			bytesRead = file_inputStream.read(buffer, 0, bufferSize);
			/* 讀到最後，availiable會回傳0 */
			while (bytesRead > 0) {
				output_stream.write(buffer, 0, bytesRead);
				bytesAvailable = file_inputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = file_inputStream.read(buffer, 0, bufferSize);
			}
			// The CRLF after the data ends the file part before the next boundary line.
			output_stream.writeBytes(lineEnd);
			file_inputStream.close();
		}
	}

	// params: 2 comid, 3 threadid, 4 name, 5 sex, 6 reply, 7 accesskey, 8 email, 9 iintid, 10 hid, 11 title, 12 chkpic
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		writeField(output_stream, "icomid", params[2]);
		writeField(output_stream, "itid", params[3]);
		writeField(output_stream, "iname", params[4]);
		writeField(output_stream, "isex", params[5]);
		writeField(output_stream, "icontent", params[6]);
		writeField(output_stream, "iaccesskey", params[7]);
		writeField(output_stream, "iemail", params[8]);
		writeField(output_stream, "iintid", params[9]);
		writeField(output_stream, "ihid", params[10]);
		writeField(output_stream, "ititle", params[11]);
		writeField(output_stream, "chkpic", params[12]);
	}

	// writeBytes keeps only the low byte of each char, so free text goes URL-encoded (UTF-8).
	protected void writeField(DataOutputStream output_stream, String name, String value) throws IOException {
		writeRawField(output_stream, name, URLEncoder.encode(value.trim(), "UTF-8"));
	}

	/**
	 * For name "icomid" and value "C1" this writes "--*****", "Content-Disposition: form-data;
	 * name=\"icomid\"", an empty line and "C1", each ending in CRLF.
	 */
	protected void writeRawField(DataOutputStream output_stream, String name, String value) throws IOException {
		output_stream.writeBytes(twoHyphens + boundary + lineEnd);
		output_stream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
		output_stream.writeBytes(lineEnd);
		output_stream.writeBytes(value.trim());
		output_stream.writeBytes(lineEnd);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		// progress[0] must be a whole-number string; the dialog's maximum is 100.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

	}

	@Override
	protected void onPostExecute(String result) {
		// Dismissal has its own try, so a failure there still lets the callback run.
		try {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} catch (Exception ex) {
		}

		try {
			// A JSONException from OnSuccess is only printed. Any other exception thrown by
			// OnSuccess reaches the outer catch, so onFail runs after OnSuccess.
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
