/*
 * Runs a screen for composing a new community message with an optional photo. onCreate reads
 * stored credentials from SharedPreferences, requests the sender's details from the server and,
 * through the Volley callback, fills the form and the sComid, sHid, sName, sSex and siintid
 * fields. The camera and gallery buttons return through onActivityResult, which sets
 * sUploadFilePath and chkpic. The OK handler validates the form and passes all of this state to
 * UploadAsync_comm_msg_new. That task reports back through uploadCallback, which returns result 1,
 * starts Myfare_comm_msg and closes this screen.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_comm_msg_new extends Activity {
	private ProgressDialog mProgressDialog;
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public String uname = "";
	public String upass = "";
	public String sComid = "";
	public String sHid = "";
	public String sName = "";
	public String sSex = "";
	public String siintid = "";
	public String sTitle = "";
	public String uident = "";
	public String sUploadFilePath = "";
	/**
	 * Stays "0" until onActivityResult accepts a taken or picked picture and sets it to "1". It is
	 * sent as the last upload argument.
	 */
	public String chkpic = "0";

	private static final int TAKE_PICTURE = 2;
	private static final int SELECT_IMAGE = 3;

	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;

	/**
	 * On success it returns result 1 to the caller, opens Myfare_comm_msg and finishes this
	 * activity. On failure the form stays open so the user can retry.
	 */
	HttpCallback uploadCallback = new HttpCallback() {
		@Override
		public void OnSuccess(String strResult) throws JSONException {
			setResult(1);    //回傳值到 caller
			Intent intent = new Intent(Myfare_comm_msg_new.this, Myfare_comm_msg.class);
			startActivityForResult(intent, 0);
			Myfare_comm_msg_new.this.finish();
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤", "請檢查網路連線!");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_comm_msg_new);

		// Must run before Callhttpback is built, because mResultCallback is null until
		// initVolleyCallback assigns it.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		SharedPreferences setting = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		this.uname = setting.getString("username", "");
		this.upass = setting.getString("password", "");
		this.uident = setting.getString("uident", "");

		// 調用getData函數
		String url2 = MyfareStartup.location_str + "/mobile_and/get_comm_msg_new.php?" + "iextid=" + FnToolString.encode(uname.trim()) + "&" + "passwd=" + FnToolString.encode(upass.trim()) + "&" + "ident=" + uident.trim();
		getData(url2);

		/**
		 * 拍照事件 *
		 */
		Button btnpic = (Button) findViewById(R.id.main_comm_msg_new_btnPic);
		btnpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes to a fixed image.jpg at the external storage root, shared
				// through FileProvider with the package name as authority. onActivityResult
				// rebuilds the same path.
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), new File(Environment.getExternalStorageDirectory(), "image.jpg")));
				startActivityForResult(i, TAKE_PICTURE);
			}
		});

		/**
		 * 路徑事件 *
		 */
		Button btnFile = (Button) findViewById(R.id.main_comm_msg_new_btnFile);
		btnFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery picker opens only with storage permission; otherwise a dialog
				// explains why the button does nothing.
				if (CheckPermission.hasStoragePermission(Myfare_comm_msg_new.this)) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, SELECT_IMAGE);
				} else {
					ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}
			}
		});

		/**
		 * 確定事件 *
		 */
		Button btnOk = (Button) findViewById(R.id.main_comm_msg_new_btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TextView xtvMemo = (TextView) findViewById(R.id.main_comm_msg_new_EditReply);
				TextView xtvEmail = (TextView) findViewById(R.id.main_comm_msg_new_EditEmail);
				TextView xtvName = (TextView) findViewById(R.id.main_comm_msg_new_EditName);
				TextView xtvTitle = (TextView) findViewById(R.id.main_comm_msg_new_title);
				String memo = xtvMemo.getText().toString();
				String email = xtvEmail.getText().toString();
				String name = xtvName.getText().toString();
				String title = xtvTitle.getText().toString();

				RadioButton radioState1 = (RadioButton) findViewById(R.id.radio0);
				RadioButton radioState2 = (RadioButton) findViewById(R.id.radio1);

				// The radio choice overrides the sex value loaded from the server: radio0 gives
				// "1", and anything else gives "0".
				if (radioState1.isChecked()) {
					sSex = "1";
				} else {
					sSex = "0";
				}

				if (sUploadFilePath == null)
					sUploadFilePath = "";

				// Memo and name must be non-empty and must not be the literal text "null". The
				// title is checked next. Any failure shows a prompt and returns without uploading.
				if (!memo.equals("") && !memo.equals("null") && !memo.isEmpty() && !name.equals("") && !name.equals("null") && !name.isEmpty()) {
					if (!title.equals("") && !title.equals("null")) {
						// sComid, siintid and sHid come from the server reply, so they are still
						// "" if that reply has not been parsed yet.
						doFileUpload(sUploadFilePath, "comm_msg_popup", sComid, name, sSex, memo, email, siintid, sHid, title, chkpic);
					} else {
						ShowDialog("系統提示", "請輸入主題!");
						return;
					}
				} else {
					ShowDialog("系統提示", "請輸入留言內容與姓名!");
					return;
				}
			}
		});

		/**
		 * 取消事件 *
		 */
		Button btnCancel = (Button) findViewById(R.id.main_comm_msg_new_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/* JsonVolley for get data */
	public void getData(String strUrl) {
		// The progress dialog opens before the request, and both notifySuccess and notifyError
		// dismiss it.
		progressDialog(this);
		mVolleyService.getDataVolley("GETCALL", strUrl);
	}

	/**
	 * Shows a one-button alert whose button only closes it. Exceptions while building or showing
	 * the dialog are printed and swallowed.
	 */
	public void ShowDialog(String sTitle, String sMessage) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_comm_msg_new.this);
			builder.setTitle(sTitle);
			builder.setMessage(sMessage);

			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Other request codes, and results other than RESULT_OK, leave the upload path and chkpic
		// unchanged.
		switch (reqCode) {
			case (TAKE_PICTURE):
				if (resultCode == Activity.RESULT_OK) {
					// This matches the file the camera intent was told to write, so no data is
					// read from the returned Intent.
					String picpath = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
					Log.d("DBG", picpath);

					sUploadFilePath = picpath;
					chkpic = "1";
				}
				break;
			case (SELECT_IMAGE):
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					// Resolves the picked content URI to a file path through the MediaStore DATA
					// column. If the cursor is empty or the column is missing, picpath is null and
					// the earlier selection is kept.
					String[] projection = {MediaStore.Images.Media.DATA};
					Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
					int columnIndex = cursor.getColumnIndex(projection[0]);
					String picpath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();
					if (picpath == null)
						break;
					Log.d("DBG", picpath);

					sUploadFilePath = picpath;
					chkpic = "1";
				}
				break;
		}
	}

	private void doFileUpload(String path, String filename, String comid, String name, String sex, String content, String email, String iintid, String hid, String title, String chkpic) {
		// The eleven values are passed as positional varargs in this fixed order, with the upload
		// callback handling the result.
		new UploadAsync_comm_msg_new(Myfare_comm_msg_new.this, uploadCallback).execute(path, filename, comid, name, sex, content, email, iintid, hid, title, chkpic);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MyfareApp is told about each resume here and about each pause in onPause.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					// Only a reply whose func is "popup_id_new" fills the form. Any other func
					// just dismisses the progress dialog.
					mList.clear();
					JSONObject obj = new JSONObject(response);
					if (obj.getString("func").equals("popup_id_new")) {
						TextView xtvHID = (TextView) findViewById(R.id.main_comm_msg_new_textView5);
						TextView xtvCName = (TextView) findViewById(R.id.main_comm_msg_new_textView2);
						EditText xetName = (EditText) findViewById(R.id.main_comm_msg_new_EditName);
						EditText xetEmail = (EditText) findViewById(R.id.main_comm_msg_new_EditEmail);
						RadioButton xradio0 = (RadioButton) findViewById(R.id.radio0);
						RadioButton xradio1 = (RadioButton) findViewById(R.id.radio1);

						sComid = obj.getString("comid");
						sHid = obj.getString("hid");
						sName = obj.getString("name");
						sSex = obj.getString("sex");
						siintid = obj.getString("iintid");

						xtvHID.setText(sHid);
						xtvCName.setText(obj.getString("community_name"));
						xetName.setText(sName);
						xetEmail.setText(obj.getString("email"));
						// Maps sex back to the radios with the same rule the OK handler uses: "1"
						// checks radio0, and any other value checks radio1.
						if (obj.getString("sex").equals("1")) {
							xradio0.setChecked(true);
						} else {
							xradio1.setChecked(true);
						}
					}
					cancelProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog();
				}
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}

	private void progressDialog(Context context) {
		// Creates a new dialog on each call and stores it in mProgressDialog for
		// cancelProgressDialog. It is not cancelable, so it stays up until a Volley callback
		// dismisses it.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Colours each row by the "stat" value of the mList entry at the same position: "1" uses
	 * colors[0] and any other value colors[1]. Each displayed position needs an mList entry with a
	 * "stat" key, or getView throws.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		private int[] colors = new int[] {0x000000FF, 0xD0FF0000};

		public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if(mList.get(position).get("stat").equals("1")) {
				view.setBackgroundColor(colors[0]);
			} else {
				view.setBackgroundColor(colors[1]);
			}

			return view;
		}
	}


}
