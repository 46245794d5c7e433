/*
 * Posts up to five pictures and a set of text fields to either the day-plan or the mission-plan
 * picture script as multipart/form-data on a background thread, with a progress dialog shown
 * meanwhile. params[0] to params[4] are local file paths and params[5] is sid. params[6] to
 * params[10] carry mission fields that may be missing, and whether params[7] is empty decides the
 * script. onPreExecute shows the dialog, doInBackground writes and sends the body then logs the
 * reply, and onPostExecute dismisses the dialog and calls HttpCallback.OnSuccess("ok"), or onFail
 * when the result is empty.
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

public class UploadAsync_dayplan_pic extends AsyncTask<String, String, String> {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Created in the constructor, shown in onPreExecute, then dismissed and cleared in
	 * onPostExecute; closing it does not stop the upload, since no cancel listener is set.
	 */
	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;

	public UploadAsync_dayplan_pic(Context context, HttpCallback dc) {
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

		// Mission fields default to empty so they can still be written as empty parts on a
		// day-plan upload.
		String comid = "";
		String dmp_id = "";
		String info = "";
		String dp_id = "";
		String key = "";


		// 判斷是否連至每日紀錄或任務
		String urlString = "";

		// A params array shorter than eleven, or a null entry, throws here and the catch resets
		// the fields to empty. For example, with six params, reading params[6] fails, key stays
		// empty and the day-plan script is used. comid is not reset, but it is still empty
		// whenever the catch runs, because params[10] is read last.
		try {
			// 任務上傳的欄位
			dmp_id = params[6].trim();
			key = params[7].trim();
			info = params[8].trim();
			dp_id = params[9].trim();
			comid = params[10].trim();
		} catch (Exception ex) {
			dmp_id = "";
			key = "";
			info = "";
			dp_id = "";
		}

		// An empty key, including the reset case, selects the day-plan script; any other key
		// selects the mission script.
		if (key.equals("")) {
			urlString = MyfareStartup.location_str + "/mobile_and/put_day_plan_pic.php";
		} else {
			urlString = MyfareStartup.location_str + "/mobile_and/put_mission_plan_pic.php";
		}

		// All five entries must be present. An empty path skips that slot without shifting the
		// others, so a picture given only in the third slot is still sent as dayplan3.
		String file_name1 = params[0].trim();
		String file_name2 = params[1].trim();
		String file_name3 = params[2].trim();
		String file_name4 = params[3].trim();
		String file_name5 = params[4].trim();

		HttpURLConnection con = null;
		DataInputStream inStream = null;
		DataOutputStream output_stream = null;
		FileInputStream file_inputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		// Upper bound for one read, 4 MiB, so large files go out in chunks.
		int maxBufferSize = 4 * 1024 * 1024;

		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// Getting the output stream starts the request, so the method and headers must already
			// be set here.
			output_stream = new DataOutputStream(con.getOutputStream());

			if (!file_name1.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name1));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				// Field name and filename are both the fixed slot name, so the server learns the
				// slot number rather than the local file name.
				output_stream.writeBytes("Content-Disposition: form-data; name=\"dayplan1\";" + "filename=\"dayplan1" + "\"" + lineEnd);
				output_stream.writeBytes(lineEnd);
				/*
				 * returns the number of bytes that are available in this stream
				 */
				bytesAvailable = file_inputStream.available();
				// Chunk size follows available(): a 10 MiB file that reports its remaining length
				// goes out as 4, 4 and 2 MiB, then a 0-byte read returns 0 and ends the loop.
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				/* 讀到最後，availiable會回傳0 */
				while (bytesRead > 0) {
					output_stream.write(buffer, 0, bufferSize);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				// CRLF closes the file data before the next boundary.
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			if (!file_name2.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name2));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"dayplan2\";" + "filename=\"dayplan2" + "\"" + lineEnd);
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
					output_stream.write(buffer, 0, bufferSize);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			if (!file_name3.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name3));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"dayplan3\";" + "filename=\"dayplan3" + "\"" + lineEnd);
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
					output_stream.write(buffer, 0, bufferSize);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			if (!file_name4.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name4));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"dayplan4\";" + "filename=\"dayplan4" + "\"" + lineEnd);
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
					output_stream.write(buffer, 0, bufferSize);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			if (!file_name5.equals("")) {
				file_inputStream = new FileInputStream(new File(file_name5));
				output_stream.writeBytes(twoHyphens + boundary + lineEnd);
				output_stream.writeBytes("Content-Disposition: form-data; name=\"dayplan5\";" + "filename=\"dayplan5" + "\"" + lineEnd);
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
					output_stream.write(buffer, 0, bufferSize);
					bytesAvailable = file_inputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = file_inputStream.read(buffer, 0, bufferSize);
				}
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			// sid from params[5] is sent as given, with no encoding.
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"sid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(params[5].trim());
			output_stream.writeBytes(lineEnd);

			// 任務上傳欄位
			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"dmp_id\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(dmp_id.trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"info\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			// info is URL-encoded because writeBytes keeps only the low byte of each char; the ID
			// fields are written as given.
			output_stream.writeBytes(URLEncoder.encode(info.trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"dp_id\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(dp_id.trim());
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"comid\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(comid.trim());
			output_stream.writeBytes(lineEnd);

			// The final delimiter carries a trailing "--" to end the multipart body.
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

			// getInputStream waits for the reply and throws for an HTTP error status, which also
			// yields "". Reply lines are only logged.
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

		// The only non-empty result, so OnSuccess always receives "ok".
		return "ok";
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		// Expects a whole number from 0 to 100 as text; parseInt throws on anything else.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

	}

	@Override
	protected void onPostExecute(String result) {

		// A failure while dismissing is swallowed so that the callback still runs.
		try {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} catch (Exception ex) {
		}

		try {
			// A JSONException from OnSuccess is only printed and does not lead to onFail; any
			// other exception here calls onFail.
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
