/*
 * Shows one service thread to an administrator, prefills a reply form from the server, lets the
 * user attach a photo from the camera or the gallery, and submits the reply. onCreate reads the
 * stored credentials and the thread extras, then RemoteProc fetches the thread and loadCallback
 * fills the form and the shared fields sComid, sHid, siintid, sTitle and sSex. The image handlers
 * set sUploadFilePath and chkpic. The OK button checks the form and passes those fields to
 * doFileUpload, whose uploadCallback closes the screen on success. Submitting a reply before the
 * load returns sends the fields' empty defaults.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_repair_popup_db_admin extends Activity {

	/**
	 * Row data for SpecialAdapter, which reads the "stat" key by list position; loadCallback
	 * clears it on each load and adds no rows.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	/**
	 * Request codes sent to startActivityForResult and matched in onActivityResult; they must stay
	 * distinct.
	 */
	private static int TAKE_PICTURE = 2;
	private static int SELECT_IMAGE = 3;

	public String uname = "";
	public String upass = "";
	public String sComid = "";
	public String sHid = "";
	public String sName = "";
	public String sSex = "";
	/**
	 * siintid, sComid and sHid are empty until loadCallback fills them from the server response,
	 * and are sent back unchanged on submit.
	 */
	public String siintid = "";
	public String sThreadid = "";
	public String sAccessKey = "";
	public String sTitle = "";

	/**
	 * sUploadFilePath is the local image path sent with the reply; chkpic becomes "1" once an
	 * image is chosen and is sent as the isPic argument.
	 */
	public String sUploadFilePath = "";
	public String chkpic = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_repair_popup_db_admin);

		// Credentials are read from the private "MYFARE_MOBILE" preferences; missing keys give
		// empty strings, which are still sent.
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");

		Intent i = getIntent();
		// Both extras are needed: a missing "sthreadid" leaves sThreadid null and the trim() in
		// the query throws.
		sThreadid = (String) i.getExtras().get("sthreadid");
		sAccessKey = (String) i.getExtras().get("accesskey");
		// The thread id goes into the URL as it is, while the name and password pass through
		// FnToolString.encode first.
		String query = MyfareStartup.location_str + "/mobile_and/get_popup_db_admin.php?" + "threadid=" + sThreadid.trim() + "&iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim());
		getData(query);

		Button btnPic = (Button) findViewById(R.id.main_repair_popup_db_admin_btnPic);
		btnPic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				//權限檢查 Permissions control
				if (CheckPermission.hasCameraPermission(Myfare_repair_popup_db_admin.this)
						&&CheckPermission.hasStoragePermission(Myfare_repair_popup_db_admin.this)) {
					// The camera writes its full-size result to image.jpg in the external storage
					// root, shared through a FileProvider whose authority is the package name;
					// onActivityResult reads the same file back.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
					// 轉換Uri file to content uri
					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName(),file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
					startActivityForResult(intent, TAKE_PICTURE);
				}else{
					ShowDialog("權限要求","需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");
				}
			}
		});

		Button btnFile = (Button) findViewById(R.id.main_repair_popup_db_admin_btnFile);
		btnFile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//權限檢查 Permissions control
				if (CheckPermission.hasStoragePermission(Myfare_repair_popup_db_admin.this)) {
					// ACTION_PICK on the media store returns a content URI, which onActivityResult
					// resolves to a file path.
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, SELECT_IMAGE);
				}else{
					ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}
			}
		});

		Button btnOK = (Button) findViewById(R.id.main_repair_popup_db_admin_btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					TextView txtName = (TextView) findViewById(R.id.main_repair_popup_db_admin_EditName);
					TextView txtEmail = (TextView) findViewById(R.id.main_repair_popup_db_admin_EditEmail);
					TextView txtReply = (TextView) findViewById(R.id.main_repair_popup_db_admin_EditReply);

					String sName = txtName.getText().toString();
					String sEmail = txtEmail.getText().toString();
					String sReply = txtReply.getText().toString();

					RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
					RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

					// radio0 maps to sex "1" and any other choice to "0", matching how
					// loadCallback sets the radios.
					if (radio0.isChecked()) {
						sSex = "1";
					} else {
						sSex = "0";
					}

					// 如果圖片路徑為空，設空白字串
					if (sUploadFilePath == null) {
						sUploadFilePath = "";
					}

					// A name or reply counts as missing when it is empty or the literal text
					// "null". A separate dialog covers each missing case, and email is not
					// checked.
					if ((sName.equals("") || sName.equals("null") || sName.isEmpty()) || (sReply.equals("") || sReply.equals("null") || sReply.isEmpty())) {

						String sReplyNull = "";
						String sNameNull = "";

						if (sReply.equals("") || sReply.equals("null") || sReply.isEmpty()) {
							sReplyNull = "1";
						}

						if (sName.equals("") || sName.equals("null") || sName.isEmpty()) {
							sNameNull = "1";
						}

						if (sReplyNull.equals("1") && sNameNull.equals("1")) {
							ShowDialog("系統提示", "請輸入回應內容與姓名!");
						} else if (sNameNull.equals("1")) {
							ShowDialog("系統提示", "請輸入姓名!");
						} else if (sReplyNull.equals("1")) {
							ShowDialog("系統提示", "請輸入回應內容");
						}

					} else {
						// The order of these thirteen arguments must match the order in which
						// UploadAsync_admin2 reads them.
						doFileUpload(sUploadFilePath, "repair_popup_db_admin", sComid, sThreadid, sName, sSex, sReply, sAccessKey, sEmail, siintid, sHid, "回覆 -" + sTitle, chkpic);
					}
				} catch (Exception e) {
					// Any exception while reading the form, such as a view missing from the
					// layout, shows a generic error instead of crashing.
					ShowDialog("系統提示", "更新錯誤請稍後再試!");
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.main_repair_popup_db_admin_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Myfare_repair_popup_db_admin.this.finish();
			}
		});
	}

	public void getData(String sURL) {
		// Each call starts a new task; the response goes to loadCallback on the UI thread.
		new RemoteProc(Myfare_repair_popup_db_admin.this, loadCallback).execute(sURL);
	}

	/**
	 * Runs one HTTP GET off the UI thread and returns the body through an HttpCallback. A progress
	 * dialog stays open while the request runs, and a status other than 200 or any exception
	 * yields null.
	 */
	public class RemoteProc extends AsyncTask<String, String, String> {
		HttpCallback callback = null;

		private Context mContext;
		private ProgressDialog mProgressDialog;

		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

		public RemoteProc(Context context, HttpCallback callback) {
			this.mContext = context;
			this.callback = callback;

			// Add progress dialog to show updating status
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("處理中...");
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
		protected String doInBackground(String... urls) {
			// Only the first URL is used; any others passed to execute are ignored.
			final HttpGet httpGet = new HttpGet(urls[0]);

			try {
				HttpClient myClient = new DefaultHttpClient();
				HttpResponse myConnection = myClient.execute(httpGet);
				int response = myConnection.getStatusLine().getStatusCode();

				if (response == 200) {
					return EntityUtils.toString(myConnection.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... percent) {
			mProgressDialog.setProgress(Integer.parseInt(percent[0]));
		}

		@Override
		protected void onPostExecute(String output) {
			try {
				// The dialog may already be gone, for example if the activity was destroyed, so a
				// dismiss failure is swallowed.
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {
			}
			try {
				// A null result (network error or status other than 200) throws here and reaches
				// the outer catch, so both null and an empty body end in onFail. A JSONException
				// thrown by OnSuccess is only logged.
				if (output.equals("")) {
					callback.onFail();
				} else {
					try {
						callback.OnSuccess(output);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				callback.onFail();
			}
		}
	}

	/**
	 * Parses the thread response and fills the form. It also keeps the ids that the OK button
	 * sends back.
	 */
	HttpCallback loadCallback = new HttpCallback() {
		@Override
		public void OnSuccess(String output) throws JSONException {
			mList.clear();
			try {
				JSONObject json = new JSONObject(output);
				String func = json.getString("func");
				// Responses whose "func" is not "popup_db" are ignored, leaving the form blank.
				if (func.equals("popup_db")) {
					TextView txtHid = (TextView) findViewById(R.id.main_repair_popup_db_admin_textView5);
					TextView txtCommunity = (TextView) findViewById(R.id.main_repair_popup_db_admin_textView2);					
					TextView txtTitle = (TextView) findViewById(R.id.main_repair_popup_db_admin_textView12);
					EditText txtName = (EditText) findViewById(R.id.main_repair_popup_db_admin_EditName);
					EditText txtEmail = (EditText) findViewById(R.id.main_repair_popup_db_admin_EditEmail);
					RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
					RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

					// Any missing key throws JSONException and shows the generic error, which can
					// leave the form partly filled.
					sComid = json.getString("comid");
					sHid = json.getString("hid");
					sName = json.getString("name");
					sSex = json.getString("sex");
					siintid = json.getString("iintid");
					sTitle = json.getString("title");

					txtHid.setText(sHid);
					txtCommunity.setText(json.getString("community_name"));
					txtTitle.setText("回覆 -" + sTitle);
					txtName.setText(sName);
					txtEmail.setText(json.getString("email"));

					if (json.getString("sex").equals("1")) {
						radio0.setChecked(true);
					} else {
						radio1.setChecked(true);
					}
				}
			} catch (Exception e) {
				ShowDialog("系統提示", "更新錯誤請稍後再試!");
			}
		}

		@Override
		public void onFail() {
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};

	/**
	 * Shows a one-button alert. Failures, such as showing it after the activity is finished, are
	 * silently ignored.
	 */
	public void ShowDialog(String sTitle, String sBody) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(Myfare_repair_popup_db_admin.this);
			dialog.setTitle(sTitle);
			dialog.setMessage(sBody);
			dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			dialog.show();
		} catch (Exception e_ss) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera result has no data intent here; the photo is read from the same fixed
				// file that was passed as EXTRA_OUTPUT.
				Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));

				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves each dimension, so a 4000x3000 photo decodes as 2000x1500,
				// a quarter of the pixels.
				options.inSampleSize = 2;
				try {
					bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// 建立新圖
				createNewImg(uri.getPath(), bitmap);
			}
		} else if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				String[] projection = { MediaStore.MediaColumns.DATA };
				// If there is no cursor, no row or no DATA column, the path is null and the method
				// returns without attaching anything.
				Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
				int column_index = cursor != null && cursor.moveToFirst() ? cursor.getColumnIndex(projection[0]) : -1;
				String picturePath = column_index >= 0 ? cursor.getString(column_index) : null;
				if (cursor != null) cursor.close();
				// 沒有檔案路徑的圖片不附加
				if (picturePath == null) return;
				Log.d("DBG", picturePath);

				// The path and flag are set before the existence check, so a path to a missing
				// file is still sent, just with no preview.
				sUploadFilePath = picturePath;
				chkpic = "1";

				File imgFile = new File(picturePath);
				if (imgFile.exists()) {
					// 建立新圖
					createNewImg(picturePath, BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
				}
			}
		}
	}

	/**
	 * Re-encodes the bitmap to image.jpg in the external storage root, shows it as the preview and
	 * records camerImgPath as the upload path. For camera shots that path is image.jpg itself, so
	 * the upload sends the re-encoded copy. For gallery picks it is the original file.
	 */
	private void createNewImg(String camerImgPath, Bitmap bitmap) {
		String[] pathAry = camerImgPath.split("/");
		String dirPath = "";
		for (int i = 0; i < pathAry.length - 1; i++) {
			dirPath += pathAry[i];
			dirPath += "/";
		}
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();

		// 建立新圖
		File newCamerImg = new File(dir, "image.jpg");
		// In the camera case this deletes the file the bitmap was decoded from, which is safe only
		// because decoding has already finished.
		if (newCamerImg.exists()) {
			newCamerImg.delete();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(newCamerImg);
			// JPEG quality 70. A null bitmap throws here, the exception is logged, and the preview
			// is then cleared.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);

			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView imageView = (ImageView) findViewById(R.id.imageView_Upload);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(bitmap);
		sUploadFilePath = camerImgPath;
		chkpic = "1";
	}

	HttpCallback uploadCallback = new HttpCallback() {
		@Override
		public void OnSuccess(String output) throws JSONException {
			// Result code 10 tells the calling activity that a reply was sent; the response body
			// is not inspected.
			setResult(10);
			finish();
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤", "請檢查網路連線!");
		}
	};

	private void doFileUpload(String loc_path, String iloc, String Comid, String Threadid, String Name, String Sex, String Reply, String Accesskey, String Email, String Siintid,
			String sHid, String sTitle, String isPic) {
		// The arguments are passed to execute as thirteen positional strings.
		new UploadAsync_admin2(Myfare_repair_popup_db_admin.this, uploadCallback).execute(loc_path, iloc, Comid, Threadid, Name, Sex, Reply, Accesskey, Email, Siintid, sHid, sTitle, isPic);
	}

	/**
	 * List adapter that tints each row by the "stat" value of the mList entry at the same
	 * position, so its items must line up with mList.
	 */
	public class SpecialAdapter extends SimpleAdapter {

		/**
		 * Colors are ARGB. The first has zero alpha, so rows with stat "1" show no tint.
		 */
		private int[] colors = new int[] { 0x000000FF, 0xD0FF0000 };

		public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			HashMap<String, String> mList_btn = mList.get(position);

			try {
				// A row without "stat" throws here; the catch shows an error dialog and the row
				// keeps its default background.
				if (mList_btn.get("stat").equals("1")) {
					int colorPos = 0;
					view.setBackgroundColor(colors[colorPos]);
				} else {
					int colorPos = 1;
					view.setBackgroundColor(colors[colorPos]);
				}
			} catch (Exception e) {
				ShowDialog("系統提示", "更新錯誤請稍後再試!");
			}
			return view;
		}
	}

	// 畫面顯示時記錄Activity狀態
	@Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
	}

	// 畫面離開時記錄Activity狀態
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
}
