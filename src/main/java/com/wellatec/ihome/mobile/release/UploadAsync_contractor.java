/*
 * Posts one optional picture and thirteen text fields to a server script as a multipart/form-data
 * request on a background thread, with a horizontal progress dialog shown meanwhile. The mode in
 * params[14] picks the build or the equipment script. params[0] is the local file path and
 * params[1] the file name reported to the server. onPreExecute shows the dialog, doInBackground
 * writes the body, sends it and logs each reply line, and onPostExecute dismisses the dialog and
 * calls HttpCallback.OnSuccess with "ok", or onFail when doInBackground returned the empty string.
 * Callers must pass at least fifteen params.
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

public class UploadAsync_contractor extends AsyncTask<String, String, String> {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Created in the constructor, shown in onPreExecute, then dismissed and cleared in
	 * onPostExecute; it is cancelable, but no cancel listener is set, so closing it does not stop
	 * the upload.
	 */
	private ProgressDialog mProgressDialog;

	private Context context;
	private HttpCallback dc;
	/**
	 * Set by doInBackground from the mode; for a mode other than "1", "2" or "3" it keeps its
	 * earlier value, null on a fresh task, so building the URL fails and the task reports failure.
	 */
	public String urlString;

	public UploadAsync_contractor(Context context, HttpCallback dc) {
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

		// An empty path after trimming leaves out the picture part entirely.
		String file_name = params[0].trim();
		String isite_mode = params[14].trim();
		HttpURLConnection con = null;
		DataInputStream inStream = null;
		DataOutputStream output_stream = null;
		FileInputStream file_inputStream = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Each part opens with "--*****" plus CRLF, and the final delimiter adds a trailing "--"
		// to mark the end of the body.
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		// Upper bound for one read, 4 MiB, so a large file is sent in chunks instead of one array.
		int maxBufferSize = 4 * 1024 * 1024;

		if (isite_mode.equals(1) || isite_mode.equals("1") || isite_mode.equals(2) || isite_mode.equals("2")) {
			urlString = MyfareStartup.location_str + "/mobile_and/put_popup_ib_contractor_build.php";
		} else if (isite_mode.equals(3) || isite_mode.equals("3")) {
			urlString = MyfareStartup.location_str + "/mobile_and/put_popup_ib_contractor_equip.php";
		}

		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// Getting the output stream starts the request, so the method and headers must all be
			// set before this point.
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
				// Chunk size follows available(): for a 10 MiB file that reports its remaining
				// length, the loop sends 4, 4 and 2 MiB, then available() gives 0, read asks for 0
				// bytes and returns 0, and the loop ends.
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
				// CRLF closes the file data so the next boundary starts on its own line.
				output_stream.writeBytes(lineEnd);
				file_inputStream.close();
			}

			// Text fields follow in fixed order from params[2] to params[13]. writeBytes keeps
			// only the low byte of each char, so the free-text fields (iname, icontent, ihid,
			// ititle, icontent2, chkpic) are URL-encoded into ASCII escapes first, while the rest
			// are sent as given.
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
			output_stream.writeBytes("Content-Disposition: form-data; name=\"icontent2\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[12].trim()));
			output_stream.writeBytes(lineEnd);

			output_stream.writeBytes(twoHyphens + boundary + lineEnd);
			output_stream.writeBytes("Content-Disposition: form-data; name=\"chkpic\"" + lineEnd);
			output_stream.writeBytes(lineEnd);
			output_stream.writeBytes(URLEncoder.encode(params[13].trim()));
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

			// getInputStream waits for the reply and throws for an HTTP error status, which also
			// yields "". Reply lines are only logged and never reach the callback.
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
		// Expects a whole number from 0 to 100 as text; anything else makes parseInt throw.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

	}

	@Override
	protected void onPostExecute(String result) {
		// A failure while dismissing is swallowed so that the callback below still runs.
		try {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} catch (Exception ex) {
		}

		try {
			// A JSONException thrown by OnSuccess is only printed and does not lead to onFail; any
			// other exception on this path does.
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
