/*
 * Shows a reply form for one thread: it fetches that thread's popup details from the server, fills
 * the form with them, lets the user attach a photo from the camera or the gallery, checks that a
 * reply and a name were entered, and passes every value to an upload task. The server reply
 * arrives through the Htmlcallback built in initVolleyCallback. Handlers on the fields share
 * state: notifySuccess stores the thread's ids and titles, onActivityResult stores the photo path
 * and chkpic, and the OK button reads both. If the upload succeeds, the activity returns result
 * code 10 and closes.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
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

public class Myfare_comm_agendum_popup_first extends Activity
{

	/**
	 * Cleared on each server reply. SpecialAdapter reads it by row position, so any rows must be
	 * added in the same order as the adapter's items.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();
	/**
	 * Credentials come from the MYFARE_MOBILE preferences and the thread id and access key from
	 * the intent. The server reply fills the remaining ids and titles. Before that reply they keep
	 * their empty defaults, and the OK button sends them unchanged. chkpic stays "0" until a
	 * picture is chosen and then becomes "1".
	 */
	public String uname="",upass="",sComid="",sHid="",sName="",sSex="",siintid="",sThreadid="",sAccessKey="",sTitle="" ,sOccu=""
			,uident="",sUploadFilePath="",chkpic="0" ;
    private ProgressDialog  mProgressDialog;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
	 */
	private static int SELECT_IMAGE = 3;
	private static int TAKE_PICTURE = 2;
	private Htmlcallback mResultCallback = null;
	private Callhttpback mVolleyService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_comm_agendum_popup_first);
		// This must run before the Callhttpback constructor, because mResultCallback is passed as
		// a value there and would still be null otherwise.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		final SharedPreferences myfarePres = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
		uname=myfarePres.getString("username", "");
		upass=myfarePres.getString("password", "");
		uident=myfarePres.getString("uident", "");

		Intent localIntent =  getIntent();
		sThreadid = (String) localIntent.getExtras().get("sthreadid");
		sAccessKey = (String) localIntent.getExtras().get("accesskey");

		// Username and password go through FnToolString.encode, while the thread id and ident are
		// only trimmed before they are put into the query string.
		String Url = MyfareStartup.location_str+"/mobile_and/get_comm_msg_popup_admin.php?threadid="+sThreadid.trim()+"&iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident="+uident.trim();
		getData(Url);

		final Button btnPic  = (Button) findViewById(R.id.main_comm_agendum_popup_first_btnPic);
		btnPic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a fixed external-storage path, so each new shot replaces
                // the last one. onActivityResult rebuilds the same path because the returned
                // intent does not carry it.
                File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
                startActivityForResult(intent, TAKE_PICTURE);
			}
		});

		final Button btnFile  = (Button) findViewById(R.id.main_comm_agendum_popup_first_btnFile);
		btnFile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If storage permission is missing, the picker is never opened and only an
				// explanatory dialog is shown.
				if (CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup_first.this)){
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, SELECT_IMAGE);
				}else{
					ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}
			}
		});

		final Button btnOK  = (Button) findViewById(R.id.main_comm_agendum_popup_first_btnOK);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final TextView vEditReply = ((TextView)findViewById( R.id.main_comm_agendum_popup_first_EditReply));
				final TextView vEditEmail = ((TextView)findViewById( R.id.main_comm_agendum_popup_first_EditEmail));
				final TextView vEditName = ((TextView)findViewById( R.id.main_comm_agendum_popup_first_EditName));
				final TextView vEditResult = ((TextView)findViewById( R.id.main_comm_agendum_popup_first_Result));
				String vReply = vEditReply.getText().toString();
				String vEmail = vEditEmail.getText().toString();
				String vName = vEditName.getText().toString();
				String vResult = vEditResult.getText().toString();

				RadioButton radioMan = (RadioButton) findViewById(R.id.radio0);
				RadioButton radioWoman = (RadioButton) findViewById(R.id.radio1);

				// Radio 0 maps to "1" and anything else maps to "0", including the case where
				// neither radio is checked. This overwrites the sex value loaded from the server.
				if(radioMan.isChecked()){
					sSex = "1";
				}else{
					sSex = "0";
				}
				if(sUploadFilePath == null){
					sUploadFilePath = "";
				}

				// With an empty reply and the name "Ann", only tReply becomes "1", so the third
				// branch asks for the reply content. The email and the result field are not
				// checked.
				if(vReply.equals("") || vReply.equals("null") || vReply.isEmpty() || vName.equals("") || vName.equals("null") || vName.isEmpty()){
					String tReply = "",tName = "";
					if(vReply.equals("") || vReply.equals("null") || vReply.isEmpty()){
						tReply = "1";
					}
					if(vName.equals("") || vName.equals("null") || vName.isEmpty()){
						tName = "1";
					}

					if(tReply.equals("1") && tName.equals("1")){
						ShowDialog("系統提示","請輸入回應內容與姓名!");
					}else if(tName.equals("1")){
						ShowDialog("系統提示","請輸入姓名!");
					}else if(tReply.equals("1")){
						ShowDialog("系統提示","請輸入回應內容");
					}

				}else{
                    // The order of these arguments must match the doFileUpload parameters, which
                    // in turn set the positions in the array the upload task receives.
                    doFileUpload(sUploadFilePath,"comm_agendum_popup_admin",sComid,sThreadid,vName,sSex,vReply,sAccessKey,vEmail,siintid,sHid,sTitle,chkpic,sOccu,vResult);
				}

			}
		});

		final Button btnCancel  = (Button) findViewById(R.id.main_comm_agendum_popup_first_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Myfare_comm_agendum_popup_first.this.finish();
			}
		});
	}

	/**
	 * Shows a modal progress dialog, then starts a GET whose reply goes to notifySuccess or
	 * notifyError. Each of those dismisses the dialog.
	 */
	public void getData(String url){
		progressDialog(Myfare_comm_agendum_popup_first.this);
		mVolleyService.getDataVolley("GETCALL",url);
	}

	/**
	 * Shows a one-button message box. The button has no action of its own, so tapping it only
	 * closes the box. An exception while building the box is printed and ignored.
	 */
	public void ShowDialog(String title,String message)
	{
		try {

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(Myfare_comm_agendum_popup_first.this);

			builderSingle.setTitle(title);
			builderSingle.setMessage(message);

			builderSingle.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			builderSingle.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PICTURE) {
			if(resultCode == RESULT_OK){
				// The camera wrote the shot to the file given as its output
				String pictureFilePath = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
				Log.d( "DBG", pictureFilePath );
				sUploadFilePath= pictureFilePath;
				chkpic = "1";
				File imgFile = new  File(pictureFilePath);
				if(imgFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					ImageView myImage = (ImageView) findViewById(R.id.imageView_Upload);
					myImage.setVisibility(View.VISIBLE);
					myImage.setImageBitmap(myBitmap);
				}
			}
		} else if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
			// Asks the media provider for the file path of the chosen image. If the column is
			// missing or the cursor is empty, the path becomes null and the method returns early,
			// so any earlier selection is kept.
			Uri selectedImage = data.getData();
			String[] filePath = {MediaStore.Images.Media.DATA};
			Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
			c.moveToFirst();
			int columnIndex = c.getColumnIndex(filePath[0]);
			String picturePath = columnIndex < 0 || c.isAfterLast() ? null : c.getString(columnIndex);
			c.close();
			if (picturePath == null) return;
			Log.d( "DBG", picturePath );
			sUploadFilePath= picturePath;
			chkpic = "1";
			File imgFile = new  File(picturePath);
			// The path is stored even when no file exists there. In that case only the preview is
			// skipped.
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				ImageView myImage = (ImageView) findViewById(R.id.imageView_Upload);
				myImage.setVisibility(View.VISIBLE);
				myImage.setImageBitmap(myBitmap);
			}
		}
	}

	/**
	 * On success, the activity hands result code 10 to whichever activity started it for a result
	 * and then closes. On failure it stays open so the user can try again.
	 */
	HttpCallback uploadCallback = new HttpCallback() {

		@Override
		public void OnSuccess(String data)  throws JSONException {
			Myfare_comm_agendum_popup_first.this.setResult(10);
			Myfare_comm_agendum_popup_first.this.finish();
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤","請檢查網路連線!");
		}
	};

    private void doFileUpload(String sFilePath,String sFileName,String sComid,String sThreadid,String sName,String sSex,String sComment,String sAccesskey ,String sEmail,
                              String siintid,String sHid,String sTitle,String chkpic,String sOccu,String result) {
        // The upload task knows what each value means only by its position in this array, so the
        // order here must not change.
        String[] prms = {sFilePath ,sFileName,sComid,sThreadid,sName,sSex,sComment,sAccesskey ,sEmail,siintid,sHid,sTitle,chkpic,sOccu,result};
        UploadAsync_comm_agendum_first task = new UploadAsync_comm_agendum_first(Myfare_comm_agendum_popup_first.this, uploadCallback);
        task.execute(prms);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to MyfareApp in pairs, matching the activity lifecycle.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}

	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType,String response) {
				try {
					// Only a reply whose func is "popup_id" fills the form. Any other func just
					// dismisses the progress dialog. A missing key makes getString throw, so
					// fields read before that key stay set and the catch still dismisses the
					// dialog.
					mList.clear();


					JSONObject jsonobject = new JSONObject(response);
					String sFunc =jsonobject.getString("func");
					if(sFunc.equals("popup_id") ){
						final TextView textpopup_hid = (TextView)findViewById(R.id.main_comm_agendum_popup_first_textView5);
						final TextView textpopup_community = (TextView)findViewById(R.id.main_comm_agendum_popup_first_textView2);
						final TextView textpopup_title = (TextView)findViewById(R.id.main_comm_agendum_popup_first_textView12);

						final EditText EditName = ((EditText)findViewById( R.id.main_comm_agendum_popup_first_EditName));
						final EditText EditEmail = ((EditText)findViewById( R.id.main_comm_agendum_popup_first_EditEmail));

						RadioButton radioMan = (RadioButton) findViewById(R.id.radio0);
						RadioButton radioWoman = (RadioButton) findViewById(R.id.radio1);

						sComid = jsonobject.getString("comid");
						sHid = jsonobject.getString("hid");
						sName = jsonobject.getString("name");
						sSex = jsonobject.getString("sex");
						siintid = jsonobject.getString("iintid");
						sTitle = jsonobject.getString("title");
						sOccu = jsonobject.getString("cmt_title");

						textpopup_hid.setText(sHid);
						textpopup_community.setText(jsonobject.getString("community_name"));
						textpopup_title.setText(sTitle);
						EditName.setText(sName);
						EditEmail.setText(jsonobject.getString("email"));

						// A sex value of "1" checks radio 0. Every other value checks radio 1.
						if(jsonobject.getString("sex").equals("1")){
							radioMan.setChecked(true);
						}else{
							radioWoman.setChecked(true);
						}
					}
					cancelProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog();
				}
			}
			@Override
			public void notifyError(String requestType,VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}

	/**
	 * The dialog cannot be cancelled by the user, so only cancelProgressDialog closes it.
	 */
	private void progressDialog(Context context){
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * The null check covers a call made before any dialog was created.
	 */
	private void cancelProgressDialog(){
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Colors each list row by its "stat" entry in mList. A row whose stat is "1" gets colors[0],
	 * and any other value gets colors[1]. For example, a row with stat "0" gets 0xD0FF0000.
	 */
	public class SpecialAdapter extends SimpleAdapter
	{
		private int[] colors = new int[] { 0x000000FF , 0xD0FF0000};
		public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String str[], int[] a)
		{
			super(context, items, resource, str, a);
		}
		public View getView(int position, View convertview, ViewGroup parent)
		{
			View view = super.getView(position, convertview, parent);
			String istat = mList.get(position).get("stat");
			if(istat.equals("1"))
			{
				view.setBackgroundColor(colors[0]);
			}
			else
			{
				view.setBackgroundColor(colors[1]);
			}
			return view;
		}
	}


}
