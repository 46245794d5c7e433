/*
 * Shows an admin reply form for a repair thread. On create it reads the stored login and fetches
 * the thread's details over HTTP GET through RemoteProc; fetchCallback fills the header, name,
 * email and sex fields and keeps the thread's ids in the activity's string fields. The picture and
 * file buttons start the camera or the gallery picker, and onActivityResult decodes the chosen
 * image at half size and hands it to createNewImg for a preview. The OK button checks the name and
 * reply content, then passes the kept ids with the form values to UploadAsync_admin1, whose
 * success callback sets result code 10 and closes the activity. The ids come only from the fetch,
 * so pressing OK before it completes sends their empty defaults.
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
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_repair_popup_id_admin extends Activity {

	/**
	 * Rows read by SpecialAdapter by position; each map's "stat" value picks that row's background
	 * colour.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public String uname = "";
	public String upass = "";
	/**
	 * sComid, sHid, sName, siintid and sTitle are filled from the fetched thread in fetchCallback
	 * and forwarded to doFileUpload; sSex is overwritten from the radio buttons when OK is
	 * pressed.
	 */
	public String sComid = "";
	public String sHid = "";
	public String sName = "";
	public String sSex = "";
	public String siintid = "";
	public String sThreadid = "";
	public String sAccessKey = "";
	public String sTitle = "";
	/**
	 * Path of the chosen image; it stays empty when no picture was picked and is then sent empty
	 * to the upload.
	 */
	public String sUploadFilePath = "";
	//取代圖片使用
	public String chkpic = "0";
	//拍照
	private static int TAKE_PICTURE = 2;
	//選擇圖片的request code
	private static int SELECT_IMAGE = 3;

	public class SpecialAdapter extends SimpleAdapter {

		/**
		 * ARGB colours: index 0 has zero alpha, so the row shows as transparent, and index 1 is a
		 * mostly opaque red.
		 */
		private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };

		public SpecialAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// A "stat" of exactly "1" gives the transparent colour; any other value gives red.
			if ((mList.get(position).get("stat")).equals("1"))
				view.setBackgroundColor(colors[0]);
			else
				view.setBackgroundColor(colors[1]);

			return view;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_repair_popup_id_admin);

		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE",
				MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");

		Intent intent = getIntent();
		// Both extras are read unchecked: the thread id is trimmed into the fetch URL below, and
		// the access key is only forwarded to the upload.
		sThreadid = (String) intent.getExtras().get("sthreadid");
		sAccessKey = (String) intent.getExtras().get("accesskey");

		// The username and password are encoded with FnToolString.encode before being appended as
		// query parameters; the thread id goes in trimmed but not encoded.
		getData(MyfareStartup.location_str
				+ "/mobile_and/get_popup_id_admin.php?threadid="
				+ sThreadid.trim() + "&iextid=" + FnToolString.encode(uname.trim()) + "&passwd="
				+ FnToolString.encode(upass.trim()));

		Button selectImageBtn = (Button) findViewById(R.id.main_repair_popup_id_admin_btnPic);
		selectImageBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CheckPermission.hasCameraPermission(Myfare_repair_popup_id_admin.this) &&
						CheckPermission.hasStoragePermission(Myfare_repair_popup_id_admin.this)) {
					//啟動相機
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its full-size shot to image.jpg at the external storage
					// root, the same file onActivityResult reads back and createNewImg then
					// overwrites with the preview.
					File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
					// The FileProvider authority passed here is the package name, so getUriForFile
					// only resolves if a provider is declared under that authority.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(getApplicationContext(),
                                    getPackageName(), file));
					startActivityForResult(intent, TAKE_PICTURE);
				} else {
					ShowDialog("權限要求", "需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");
				}
			}
		});

		Button selectFileBtn = (Button) findViewById(R.id.main_repair_popup_id_admin_btnFile);
		// 設定監聽事件
		selectFileBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 取得相簿相關資訊
				if (CheckPermission.hasStoragePermission(Myfare_repair_popup_id_admin.this)) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, SELECT_IMAGE);
				} else {
					ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}
			}
		});

		Button btnOK = (Button) findViewById(R.id.main_repair_popup_id_admin_btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView txtReplyNote = (TextView) findViewById(R.id.main_repair_popup_id_admin_EditReply);
				TextView txtReplyContent = (TextView) findViewById(R.id.main_repair_popup_id_admin_EditReply2);
				TextView txtEmail = (TextView) findViewById(R.id.main_repair_popup_id_admin_EditEmail);
				TextView txtName = (TextView) findViewById(R.id.main_repair_popup_id_admin_EditName);

				String cReplyNote = txtReplyNote.getText().toString();
				String cReplyContent = txtReplyContent.getText().toString();
				String cEmail = txtEmail.getText().toString();
				String cName = txtName.getText().toString();

				RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
				RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

				// radio0 stands for sex "1", the same mapping fetchCallback uses when filling the
				// radios; any other state sends "0".
				if (radio0.isChecked()) {
					sSex = "1";
				} else {
					sSex = "0";
				}

				if (sUploadFilePath == null)
					sUploadFilePath = "";

				// The name and reply content are required, and the literal text "null" counts as
				// empty; email, note and image are optional.
				if (cName.equals("") || cName.equals("null") || cName.isEmpty()
						|| cReplyContent.equals("")
						|| cReplyContent.equals("null")
						|| cReplyContent.isEmpty()) {
					String nameNull = "", replyContentNull = "";

					if (cReplyContent.equals("") || cReplyContent.equals("null") || cReplyContent.isEmpty())
						replyContentNull = "1";
					if (cName.equals("") || cName.equals("null") || cName.isEmpty())
						nameNull = "1";

					// One message is chosen by which required field is missing: both, only the
					// name, or only the content.
					if (replyContentNull.equals("1") && nameNull.equals("1"))
						ShowDialog("系統提示", "請輸入回應內容與姓名!");
					else if (nameNull.equals("1"))
						ShowDialog("系統提示", "請輸入姓名!");
					else if (replyContentNull.equals("1"))
						ShowDialog("系統提示", "請輸入回應內容");
				} else {
					// The argument order must match the positions UploadAsync_admin1 reads from
					// its varargs; the title gets the same "回覆 -" prefix as the heading set in
					// fetchCallback.
					doFileUpload(sUploadFilePath, "repair_popup_id", sComid,
							sThreadid, cName, sSex, cReplyContent, sAccessKey,
							cEmail, siintid, sHid, "回覆 -" + sTitle, cReplyNote, chkpic);
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.main_repair_popup_id_admin_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	HttpCallback fetchCallback = new HttpCallback() {

		@Override
		public void OnSuccess(String result) throws JSONException {
			mList.clear();
			JSONObject response = new JSONObject(result);
			// Only a response whose "func" is "popup_id" updates the form; invalid JSON or a
			// missing key throws JSONException, which RemoteProc prints and drops without a
			// dialog.
			if (response.getString("func").equals("popup_id")) {
				TextView txtHousenum = (TextView) findViewById(R.id.main_repair_popup_id_admin_textView5);
				TextView txtCommName = (TextView) findViewById(R.id.main_repair_popup_id_admin_textView2);
				TextView txtReplyTitle = (TextView) findViewById(R.id.main_repair_popup_id_admin_textView12);
				EditText txtName = (EditText) findViewById(R.id.main_repair_popup_id_admin_EditName);
				EditText txtEmail = (EditText) findViewById(R.id.main_repair_popup_id_admin_EditEmail);
				RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
				RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

				sComid = response.getString("comid");
				sHid = response.getString("hid");
				sName = response.getString("name");
				sSex = response.getString("sex");
				siintid = response.getString("iintid");
				sTitle = response.getString("title");

				txtHousenum.setText(sHid);
				txtCommName.setText(response.getString("community_name"));
				txtReplyTitle.setText("回覆 -" + sTitle);

				txtName.setText(sName);

				txtEmail.setText(response.getString("email"));

				// A server sex of "1" checks radio0, and anything else checks radio1.
				if (response.getString("sex").equals("1"))
					radio0.setChecked(true);
				else
					radio1.setChecked(true);
			}
		}

		@Override
		public void onFail() {
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};

	/**
	 * Each call builds a new RemoteProc because an AsyncTask instance can only be executed once.
	 */
	public void getData(String url) {
		new RemoteProc(this, fetchCallback).execute(url);
	}

	public void ShowDialog(String alert_title, String alert_msg) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(alert_title);
			adb.setMessage(alert_msg);

			adb.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Any exception while building or showing the dialog is ignored, so the caller carries
			// on.
			adb.show();
		} catch (Exception e) {
		}
	}

	public class RemoteProc extends AsyncTask<String, String, String> {

		// 進度對話方塊ID
		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

		// 宣告一個進度對話方塊
		private ProgressDialog mProgressDialog;
		private Context context;
		HttpCallback callback = null;

		public RemoteProc(Context context, HttpCallback callback) {
			this.context = context;
			this.callback = callback;
			// 建構ProgressBar
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("處理中...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling only dismisses the dialog; the request keeps running and the callback
			// still fires.
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... url) {
			HttpResponse httpResp;

			HttpGet httpGet = new HttpGet(url[0]);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// This stays null for a non-200 status or any exception, and onPostExecute reports a
			// null body through onFail.
			String strResult = null;

			try {
				httpResp = httpClient.execute(httpGet);
				if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResp.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strResult;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			mProgressDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// 移除進度對話方塊
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {
			}

			try {
				// A null or empty body calls onFail, while a JSONException thrown inside OnSuccess
				// is only printed.
				if (!(result.equals(""))) {
					try {
						callback.OnSuccess(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					callback.onFail();
				}
			} catch (Exception e) {
				callback.onFail();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// inSampleSize 2 halves each dimension when decoding, so a 4000x3000 shot decodes as
		// 2000x1500, a quarter of the pixels.
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				Uri uri = Uri.fromFile(new File(
						Environment.getExternalStorageDirectory(), "image.jpg"));
				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap = null;

				//讀取上傳圖像, 圖形使用Options選項，將藍圖壓縮
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				try {
					bitmap = BitmapFactory.decodeStream(
							cr.openInputStream(uri), null, options);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				createNewImg(uri.getPath(), bitmap);

			}
		} else if (requestCode == SELECT_IMAGE) {
			if (resultCode == RESULT_OK) {
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; an item with no path returns early and leaves any earlier choice in
				// place.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 建立Cursor
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
				String image_cur_path = null;
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0)
					image_cur_path = cursor.getString(cursor.getColumnIndex(proj[0]));
				if (cursor != null) cursor.close();
				// 沒有檔案路徑的圖片不附加
				if (image_cur_path == null) return;

				this.sUploadFilePath = image_cur_path;

				//取代圖片使用
				chkpic = "1";
				//讀取上傳的圖像		
				File f = new File(image_cur_path);
				Bitmap bitmap = null;

				// If the path names no existing file, the path and chkpic are already set but no
				// preview is drawn.
				if (f.exists()) {
					//讀取上傳圖像, 同拍照時以Options選項縮小讀入
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					createNewImg(image_cur_path, bitmap);
				}

			}
		}
	}
	/**
	 * The preview is always written to image.jpg at the external storage root, replacing the
	 * camera's file or any earlier preview, then shown and recorded as the upload path.
	 */
	private void createNewImg(String imgPath, Bitmap bitmap) {
		// 預覽圖存放於拍照檔的目錄, 並嘗試直接刪除舊檔
		String pathAry[] = imgPath.split("/");
		File file_dir = null;

		String dirPath = "";
		for (int j = 0; j < pathAry.length - 1; j++) {
			dirPath = dirPath + pathAry[j];
			dirPath = dirPath + "/";
		}

		file_dir = Environment.getExternalStorageDirectory();
		file_dir.mkdirs();

		File file_img = null;
		String fname = "image.jpg";
		file_img = new File(file_dir, fname);

		// 檢查檔案是否存在 , 有的話直接移除
		if (file_img.exists())
			file_img.delete();

		//把圖寫入檔案
		FileOutputStream outStream;
		try {
			// Compresses at JPEG quality 70; any failure is only printed, and the preview is still
			// shown from the in-memory bitmap.
			outStream = new FileOutputStream(file_img);
			// 設定來源, 壓縮方式, 品質, 輸出
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
			outStream.flush();
			outStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView imgView = (ImageView) findViewById(R.id.imageView_Upload);

		//顯示SD Card上的圖形檔案 
		imgView.setVisibility(View.VISIBLE);
		imgView.setImageBitmap(bitmap);

		// For a camera shot imgPath is image.jpg itself, so the upload sends the compressed
		// preview; for a gallery pick it sends the original file.
		sUploadFilePath = imgPath;
		chkpic = "1";
	}

	private void doFileUpload(String mfilepath, String mfunc, String comid, String mthreadid,
			String mname, String msex, String mcontent, String mAccessKey, String memail, String miintid, String mhid, String m_title, String mreply, String mchkpic) {
		// All fourteen values go as positional strings to UploadAsync_admin1, and uploadCallback
		// handles the outcome.
		new UploadAsync_admin1(Myfare_repair_popup_id_admin.this, uploadCallback).execute(mfilepath, mfunc, comid, mthreadid, mname, msex, mcontent, mAccessKey, memail, miintid, mhid, m_title, mreply, mchkpic);
	}

	HttpCallback uploadCallback = new HttpCallback() {

		@Override
		public void OnSuccess(String result) throws JSONException {
			// Any successful result, whatever its body, returns code 10 to the caller's
			// onActivityResult and closes the screen.
			setResult(10);
			finish();
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤", "請檢查網路連線!");
		}
	};
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Resume and pause are both reported to MyfareApp, keeping its count of the foreground
	    // activity in step.
	    MyfareApp.activityResumed();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    MyfareApp.activityPaused();
	}
}
