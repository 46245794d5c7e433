/*
 * Lets a signed-in user write a new community message, with an optional photo, and submit it.
 * onCreate reads the stored login from the "MYFARE_MOBILE" preferences and sends a Volley GET for
 * the sender's profile. The callback fills the form and keeps the community, household and
 * internal ids for the later upload. The camera or gallery buttons set sUploadFilePath and chkpic.
 * OK checks the text fields and passes thirteen strings to an upload task, whose callback either
 * opens the message list and closes this screen or shows an error dialog.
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

public class Myfare_comm_agendum_new_user extends Activity {
	/**
	 * Request codes matched in onActivityResult: 2 means the camera returned, 3 means the gallery
	 * picker returned.
	 */
	private static int TAKE_PICTURE = 2;
	private static int SELECT_IMAGE = 3;
	/**
	 * sSex is first set from the profile response, then overwritten from the radio buttons when OK
	 * is pressed: "1" if the first button is checked, otherwise "0".
	 */
	public String cmc_title, sSex = "";
	private Callhttpback mVolleyService;
    /**
     * Cleared on every profile response; SpecialAdapter reads each row's "stat" value from it by
     * position.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    public String uname ="";
	public String upass = "";
	/**
	 * sComid, sHid and siintid stay empty unless a "popup_id_new" response arrives, and are sent
	 * as-is in the upload.
	 */
	public String sComid = "";
	public String sHid = "";
	public String sName = "";
	public String siintid = "";
	public String sTitle = "";
	public String uident = "";
	/**
	 * Empty until a photo is taken or picked; chkpic goes from "0" to "1" at the same moment and
	 * is sent as the picture flag.
	 */
	public String sUploadFilePath ="";
	public String chkpic = "0";
	private ProgressDialog mProgressDialog;
	
    /**
     * Passed to the upload task, which calls OnSuccess or onFail when it finishes.
     */
    HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String unused) throws JSONException {
        	
			// Result code 1 is set before finish so the activity that started this one receives
			// it.
			setResult(1);
			Intent it = new Intent();
			it.setClass(Myfare_comm_agendum_new_user .this, Myfare_comm_agendum_user.class);
			// Opens the message list, then finishes, so Back does not return to the submitted
			// form.
			startActivityForResult(it, 0);
	        finish();
        }
        
        @Override
        public void onFail(){
        	ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.main_comm_agendum_new);
    	
    	// Must run before Callhttpback is built: the constructor receives mResultCallback's
    	// current value, which is null until initVolleyCallback assigns it.
    	initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback,this);

		SharedPreferences MyfareSharedPreferences = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);	
		
		uname= MyfareSharedPreferences.getString("username", "");
		upass = MyfareSharedPreferences.getString("password", "");
		uident = MyfareSharedPreferences.getString("uident", "");
		cmc_title = MyfareSharedPreferences.getString("cmc_title", "");
		
		// Username and password are trimmed and passed through FnToolString.encode; uident is only
		// trimmed.
		final String urls = MyfareStartup.location_str + "/mobile_and/get_comm_msg_new.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=" + uident.trim();

		// getData shows the blocking progress dialog first; both Volley callbacks dismiss it.
		getData(urls);
		
		 Button btnPic = (Button) this.findViewById(R.id.main_comm_agendum_new_btnPic);
		 btnPic.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
				 //當按下使用相機
			        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // The camera writes to image.jpg at the external storage root, exposed through
			        // a FileProvider whose authority is the package name; onActivityResult
			        // rebuilds this same path.
			        File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
			        it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
			        startActivityForResult(it, TAKE_PICTURE);
			 }
		 });
		 Button btnFile = (Button) this.findViewById(R.id.main_comm_agendum_new_btnFile);
		 btnFile.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
				 // The gallery picker opens only when storage permission is held; otherwise a
				 // dialog explains that the permission is required.
				 if (CheckPermission.hasStoragePermission(Myfare_comm_agendum_new_user.this)) {

					
					 Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                startActivityForResult(it, SELECT_IMAGE);
				 }else
				 {
					 ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				 }
			 }
		 });
		 Button btnOK = (Button) this.findViewById(R.id.main_comm_agendum_new_btnOK);
		 btnOK.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
			  	 TextView EditReply = (TextView)findViewById(R.id.main_comm_agendum_new_EditReply);
				 TextView EditEMail = (TextView)findViewById(R.id.main_comm_agendum_new_EditEmail);
				 TextView EditName = (TextView)findViewById(R.id.main_comm_agendum_new_EditName);
				 TextView EditTopic = (TextView)findViewById(R.id.main_comm_agendum_new_title);
				 TextView EditExplain = (TextView)findViewById(R.id.main_comm_agendum_new_explain);

			 	String sReply = EditReply.getText().toString() ;
			 	String sEmail = EditEMail.getText().toString();
			 	String sFullName = EditName.getText().toString();
			 	String sTopic = EditTopic.getText().toString();
			 	String sExplain = EditExplain.getText().toString();
				RadioButton Man = (RadioButton)findViewById(R.id.radio0);
				RadioButton Woman = (RadioButton)findViewById(R.id.radio1);
				if (Man.isChecked())
			 	{sSex = "1";}
				else
				{sSex = "0";}
				
			 	// Guard so the upload never receives a null path; an empty path still means no
			 	// picture.
			 	if(sUploadFilePath == null )sUploadFilePath = "";
			 	// Reply and name must be non-empty and must not be the literal text "null". For
			 	// example, a name typed as "null" is rejected, while a blank email passes.
			 	if (   sReply.equals("")||sReply.equals("null")||sReply.isEmpty() || sFullName.equals("")||sFullName.equals("null") ||sFullName.isEmpty())
			 	{
			 		ShowDialog("系統提示","請輸入留言內容與姓名!");
			 		return;
			 	}
			 	else
			 	{
			 		// Topic is checked only after reply and name pass; email and explanation are
			 		// never validated.
			 		if(sTopic.equals("") || sTopic.equals("null"))
			 		{
			 			ShowDialog("系統提示","請輸入主題!");
			 			return;

			 		}
			 		else
			 		{
			 			// The argument order must match the positions from which the upload task
			 			// reads its parameters.
			 			doFileUpload(sUploadFilePath,"comm_agendum_popup",sComid,sFullName,sSex,sReply,sEmail,siintid,sHid,sTopic,chkpic,sExplain,cmc_title);

			 		}
			 	}
			 }
		 });
		 Button btnCancel = (Button) this.findViewById(R.id.main_comm_agendum_new_btnCancel);
		 btnCancel.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){

			    finish();

			 }
		 });
    }
    public void getData(String url){
    	progressDialog(this);
        mVolleyService.getDataVolley("GETCALL", url);
    }
    /**
     * Assigned in initVolleyCallback; it stays null if that method is not run first.
     */
    private Htmlcallback mResultCallback = null;
    public void ShowDialog(String title,String message){
		// Any exception while building or showing the dialog is swallowed, so a failed dialog is
		// silent.
		try {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginerface, int i) {

					}

			});
	   	 	dialog.show();
		} catch (Exception e) {
		}
	}
	
	    /**
	     * Colours each row by the "stat" value in mList at the same position: "1" gets colors[0],
	     * any other value gets colors[1]. A row without "stat" throws.
	     */
	    public class SpecialAdapter extends SimpleAdapter {

	        /**
	         * ARGB values: the first has alpha 00, so it is fully transparent; the second is red
	         * with alpha D0.
	         */
	        private int[] colors = new int[] { 0x000000FF, 0xD0FF0000 };
	        
	        public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource,String[] from, int[] to) {
	            super(context, items, resource, from, to);
	        
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View view = super.getView(position, convertView, parent);
	            
	            if (mList.get(position).get("stat").equals("1")) {
	            	view.setBackgroundColor(colors[0]);
	            }else
	            {
	            	view.setBackgroundColor(colors[1]);
	            }
	            return view;
	        }
	    }
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

	        // On success the picture is already in the output file handed to the camera, so no
	        // data from the Intent is read.
	        if (requestCode == TAKE_PICTURE) {
	            // 確定拍攝
	            if (resultCode == RESULT_OK) {
	    // the shot is in the file given to the camera as its output
	    String img_path = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
	    Log.d("DBG",img_path);
	    sUploadFilePath = img_path;
	    chkpic = "1";
	            }
	        }
	        else if (requestCode == SELECT_IMAGE) {
	            // Resolves the picked content Uri to a file path through the MediaStore DATA
	            // column.
	            if (resultCode == RESULT_OK ) {        
	                // 取得檔案的Uri
	                Uri uri = data.getData();
	                // 取得檔案的路徑位置
	                String[] filePathColumn = {MediaStore.Images.Media.DATA};
	                ContentResolver resolver = getContentResolver();
	                Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
	                int column_index = cursor.getColumnIndex(filePathColumn[0]);
	                cursor.moveToFirst();
	    
	                // A missing column (index -1) or an empty cursor yields null. In that case the
	                // method returns, and any earlier path and chkpic stay unchanged.
	                String imagePath = column_index < 0 || cursor.isAfterLast() ? null : cursor.getString(column_index);
	                cursor.close();
	                if (imagePath == null) return;
	                Log.d("DBG",imagePath);		    	    
	                sUploadFilePath = imagePath;
		    	    chkpic = "1";
	            }
	        }  
	    }
	    
	    private void doFileUpload(String photoPath,String filetype,String comid,String name,String sex,String reply,String email,String iintid,String hid,String title,String pic,String explain,String cmc_title)
	    {
	    	// The thirteen values are passed as varargs strings; the picture flag is the eleventh
	    	// and cmc_title is the last.
	    	new UploadAsync_comm_agendum_new_user(this,uploadCallback).execute(photoPath,filetype,comid,name,sex,reply,email,iintid,hid,title,pic,explain,cmc_title);
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        // Tells MyfareApp that this activity is in the foreground; it is paired with
	        // activityPaused in onPause.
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
	                	mList.clear();
	    				JSONObject jsonResult = new JSONObject(response);

	                	// Only a response whose "func" is "popup_id_new" fills the form; any other
	                	// value just dismisses the progress dialog.
	                	if(jsonResult.getString("func").equals("popup_id_new")){
	                		TextView sHid_ins = (TextView)findViewById(R.id.main_comm_agendum_new_textView5);
	    					TextView sCommunity_name = (TextView)findViewById(R.id.main_comm_agendum_new_textView2);
	    					EditText sName_ins = (EditText)findViewById(R.id.main_comm_agendum_new_EditName);
	    					EditText sEmail_ins = (EditText)findViewById(R.id.main_comm_agendum_new_EditEmail);
	    					RadioButton Man_ins = (RadioButton)findViewById(R.id.radio0);
	    					RadioButton Woman_ins = (RadioButton)findViewById(R.id.radio1);
	    					sComid=jsonResult.getString("comid");
	    					sHid=jsonResult.getString("hid");
	    					sName=jsonResult.getString("name");
	    					sSex=jsonResult.getString("sex");
	    					siintid=jsonResult.getString("iintid");

	    					 sHid_ins.setText(sHid);
	    					 sCommunity_name.setText(jsonResult.getString("community_name"));
	    					 sName_ins.setText(sName);
	    					 sEmail_ins.setText(jsonResult.getString("email"));
	    					 // A sex of "1" checks the first radio button; any other value checks
	    					 // the second.
	    					 if(jsonResult.getString("sex").equals("1"))
	    					 {
	    						 Man_ins.setChecked(true); 
	    					 }
	    					 else
	    					 {
	    						 Woman_ins.setChecked(true); 
	    					 }
	    				}
	                	// The progress dialog is dismissed both after a normal parse and in the
	                	// catch block below, so a malformed response does not leave the screen
	                	// blocked.
	                	cancelProgressDialog();
	                } catch (Exception e) {
	                	// Parse or missing-key errors are only logged; the user sees no message
	                	// and the form stays unfilled.
	                	e.printStackTrace();
	                	cancelProgressDialog();
	                }
	            }

	            @Override
	            public void notifyError(String requestType,VolleyError error) {
	            	cancelProgressDialog();
	            	// A network failure dismisses the progress dialog and then shows a retry-later
	            	// message.
	            	ShowDialog("系統提示","無法連線，請稍後在試。");

	            }
	        };
	    }
	    
	    private void progressDialog(Context context) {
			// A new dialog is created on each call and cannot be cancelled by the user, so it
			// stays until a callback dismisses it.
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("處理中");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	    
		private void cancelProgressDialog() {
			// Guards against being called before any dialog has been shown.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
}
