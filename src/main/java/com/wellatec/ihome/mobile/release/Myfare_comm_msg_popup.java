/*
 * Shows a reply form for one message thread and sends the reply to the server. On create it
 * fetches the thread's details, using the stored login and the thread id from the launching
 * intent. The Volley callback then fills the name, email and sex fields and keeps the comid, hid,
 * iintid and title in shared fields. The user can attach one image, either a new camera photo or
 * one picked from the gallery, and onActivityResult records its path. OK checks the input and
 * passes the form values and stored ids to UploadAsync_comm_msg, whose callback either closes the
 * screen with result 10 or shows a network error.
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

public class Myfare_comm_msg_popup extends Activity {
	
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	private static int TAKE_PICTURE = 2; 
	private static int SELECT_IMAGE = 3;
	private ProgressDialog mProgressDialog;
	/**
	 * Rows that SpecialAdapter reads by position; cleared at the start of every server response.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled from three places: login values from preferences, thread id and access key from
	 * intent extras, and the remaining ids from the server response, which OK then sends back.
	 */
	public String uname = "",upass = "",sComid = "",sHid = "",sName = "",sSex = "",
siintid = "",sThreadid = "",sAccessKey = "",sTitle = "",uident = "";
	
	private Callhttpback mVolleyService;

	private Htmlcallback mResultCallback = null;

	/**
	 * Path of the image to upload, empty when none is attached; chkpic turns to "1" once a photo
	 * is taken or picked and otherwise stays "0".
	 */
	public String sUploadFilePath = "";
	public String chkpic = "0";

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.main_comm_msg_popup);

		// Must run before the Callhttpback constructor, which receives mResultCallback; called the
		// other way round, the service would get null.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, Myfare_comm_msg_popup.this);		
		
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        uident = settings.getString("uident", "");
        Intent intent = getIntent();
        // The launching intent must carry both "sthreadid" and "accesskey" extras, because
        // sThreadid.trim() in the request below needs a value.
        sThreadid = (String) intent.getExtras().get("sthreadid");
        sAccessKey = (String) intent.getExtras().get("accesskey");
		// The name and password are encoded for the query string; the reply arrives in
		// mResultCallback.notifySuccess.
		getData(MyfareStartup.location_str + "/mobile_and/get_comm_msg_popup.php" + "?threadid=" + sThreadid.trim()
				+ "&iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=" + uident.trim());  

        
    	Button btnPic = (Button) findViewById(R.id.main_comm_msg_popup_btnPic); 
    	btnPic.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View arg0) {      
			    Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
			    // The camera writes straight to image.jpg at the external storage root, shared
			    // through FileProvider with the package name as authority, so each new photo
			    // replaces the last one.
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), new File(Environment.getExternalStorageDirectory(), "image.jpg")));
			    startActivityForResult(intent,TAKE_PICTURE);  			    
    		}   		
    	});
    	
    	Button btnFile = (Button) findViewById(R.id.main_comm_msg_popup_btnFile); 
    	btnFile.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View arg0) {      
    			// 權限處理
    			if (CheckPermission.hasStoragePermission(Myfare_comm_msg_popup.this)) {
        		    Intent intent= new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);   
        		    startActivityForResult(intent,SELECT_IMAGE);        			
    			} else {
    			    ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
    			}  			    
    		}   		
    	});    	
    	
        Button btnOK = (Button)findViewById(R.id.main_comm_msg_popup_btnOK);  
        btnOK.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) {
                TextView EditReply = (TextView)findViewById(R.id.main_comm_msg_popup_EditReply);
                TextView EditEmail = (TextView)findViewById(R.id.main_comm_msg_popup_EditEmail);
                TextView EditName = (TextView)findViewById(R.id.main_comm_msg_popup_EditName);
                String sReply = EditReply.getText().toString(); 
                String sEmail = EditEmail.getText().toString(); 
                String sName = EditName.getText().toString(); 
                
        	    RadioButton rd0 = (RadioButton)findViewById(R.id.radio0);
        	    RadioButton rd1 = (RadioButton)findViewById(R.id.radio1);
        	    
        	    // Same mapping as the response handler uses: "1" checks radio0 and anything else
        	    // checks radio1.
        	    if (rd0.isChecked()) { 
        	    	sSex = "1";
        	    } else { 
        	    	sSex = "0";
        	    }
                
                if (sUploadFilePath == null ) {
                	sUploadFilePath ="";
                }
        	    
        	    // Reply and name are both required; the literal text "null" also counts as
        	    // missing, so typing "null" in the name shows the prompt.
        	    if (sReply.equals("") || sReply.equals("null") || sReply.isEmpty() || 
        	    	sName.equals("") || sName.equals("null") || sName.isEmpty())  {
        	    	 ShowDialog("系統提示", "請輸入留言內容與姓名!");
        	    } else {
        	    	// The upload receives these values as one array by position, so their order
        	    	// must stay as doFileUpload lists them; the second value is always the fixed
        	    	// string "comm_msg_popup".
        	    	doFileUpload(sUploadFilePath, "comm_msg_popup", sComid, sThreadid, sName, sSex, sReply, sAccessKey, sEmail, siintid, sHid, sTitle, chkpic);        	    	
        	    }
            }  
        }); 

        Button btnCancel = (Button)findViewById(R.id.main_comm_msg_popup_btnCancel);  
        btnCancel.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) {  
                finish();  
            }  
        });  		
		
    }  
    
	/**
	 * Opens a progress dialog that cannot be cancelled; only notifySuccess or notifyError
	 * dismisses it.
	 */
	public void getData(String URL){ 	//非同步模式
		progressDialog(Myfare_comm_msg_popup.this);
		mVolleyService.getDataVolley("GETCALL", URL);	
	}
       	
    /**
     * The OK button's listener is empty, so it only closes the dialog; any exception while showing
     * it is printed and ignored.
     */
    public void ShowDialog(String Title,String Msg) {
    	  
    	try {   		
			AlertDialog.Builder adb = new AlertDialog.Builder(Myfare_comm_msg_popup.this); 
			adb.setTitle(Title);
			adb.setMessage(Msg);
			adb.setPositiveButton("確定", new DialogInterface.OnClickListener(){   
			
			    public void onClick(DialogInterface dialog, int i){   
			  
			    }   
			}); 
			adb.show();
    	} catch (Exception e) {
			e.printStackTrace();
    	}  	   		
    }    	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
      super .onActivityResult(requestCode, resultCode, data);   
      
      if (requestCode == TAKE_PICTURE) {
          if (resultCode == RESULT_OK) {
        	  
              // Rebuilds the same path given as EXTRA_OUTPUT, because with that extra the camera
              // saves to the file instead of returning the image in data.
              String path = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
              Log.d("DBG", path);
              sUploadFilePath = path;
              chkpic = "1";
          }
      }
      
      if (requestCode == SELECT_IMAGE){
          if (resultCode == RESULT_OK) {
        	  // Looks up the picked item's file path in the DATA column; if there is no row or no
        	  // such column, the method returns and the earlier selection is kept.
        	  String[] filePathColumn = {MediaStore.Images.Media.DATA};
        	  String path  = null;
        	  
              Uri selectedImage = data.getData();
              Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              if (cursor.moveToFirst() && columnIndex >= 0)
                  path = cursor.getString(columnIndex);
              cursor.close();
              if (path == null)
                  return;
              Log.d("DBG", path);
              sUploadFilePath = path;
              chkpic = "1";
          }
      }        
    }
    
    /**
     * Sends all thirteen values as one String array to UploadAsync_comm_msg, with uploadCallback
     * as the callback.
     */
    private void doFileUpload(String path, String filename, String comid, String threadid, String name, String sex, String reply, 
    		String sAccessKey, String sEmail , String iintid, String hid, String sTitle, String chkpic) {
    	new UploadAsync_comm_msg(this, uploadCallback).execute(
    			new String[]{path, filename, comid, threadid, name, sex, reply, 
    					sAccessKey, sEmail, iintid, hid, sTitle, chkpic});    	
    	
    }
    
    /**
     * On success, result code 10 tells the caller a reply was sent before this screen closes; on
     * failure the form stays open so the user can try again.
     */
    HttpCallback uploadCallback = new HttpCallback() {
		
		@Override
		public void OnSuccess(String result) throws JSONException {
			setResult(10);
			finish();
		}
		
		@Override
		public void onFail() {
            ShowDialog("更新錯誤","請檢查網路連線!");
		}
	};

    @Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();

	}    
    
	/**
	 * Only a response whose "func" is "popup_id" fills the form; any other response just closes
	 * the progress dialog. If a key is missing, getString throws, the fields set so far are kept,
	 * and the catch block still closes the dialog.
	 */
	private void initVolleyCallback(){
		mResultCallback = new Htmlcallback() {
			
			@Override
			public void notifySuccess(String requestType, String response) {
								
				try {					
					mList.clear();		
					JSONObject jObj = new JSONObject(response);
			        if (jObj.getString("func").equals("popup_id")) {	
			        	TextView popid = (TextView)findViewById(R.id.main_comm_msg_popup_textView5); //id
			        	TextView popcommunity = (TextView)findViewById(R.id.main_comm_msg_popup_textView2); //社區名稱
			        	TextView popTitle = (TextView)findViewById(R.id.main_comm_msg_popup_textView12); //標題
			        	EditText EditName = (EditText)findViewById(R.id.main_comm_msg_popup_EditName);  //姓名
			        	EditText EditEmail = (EditText)findViewById(R.id.main_comm_msg_popup_EditEmail);  //email
			        	RadioButton rd0 = (RadioButton)findViewById(R.id.radio0);
			        	RadioButton rd1 = (RadioButton)findViewById(R.id.radio1);
			        	sComid = jObj.getString("comid");
			        	sHid = jObj.getString("hid");
			        	sName = jObj.getString("name");
			        	sSex = jObj.getString("sex");
			        	siintid = jObj.getString("iintid");
			        	sTitle = jObj.getString("title");
			        	popid.setText(sHid);
			        	popcommunity.setText(jObj.getString("community_name"));
			        	popTitle.setText(sTitle);
			        	EditName.setText(sName);
			        	EditEmail.setText(jObj.getString("email"));
			        	if (jObj.getString("sex").equals("1")) {
			        		rd0.setChecked(true);
			        	} else {
			        		rd1.setChecked(true);
			        	}
			        }     		

					// Both the success path and the catch path dismiss the dialog, so a bad
					// response cannot leave the screen locked.
					cancelProgressDialog();	
			        	
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog();						
				}				
			}
			
			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示","無法連線，請稍後在試。");  
			}
		};
	}    
    
    /**
     * Horizontal style with max 100, but nothing here ever sets a progress value.
     */
    private void progressDialog(Context cx) {
		mProgressDialog = new ProgressDialog(cx);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * The null check covers a call made before getData has created the dialog.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}    
	
	/**
	 * Colours each row by its "stat" value in mList at the same position: "1" gets colors[0]
	 * (alpha 0, so transparent) and any other value gets colors[1] (mostly opaque red). Because it
	 * reads from mList, the adapter must be given that same list.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		private int[] colors = new int[] {  
				0x000000ff,  
				0xd0ff0000
		};
		
		public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from,
				int[] to) {
			super(context, items, resource, from,  to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);		
		    String sStat = mList.get(position).get("stat"); 
		    if (sStat.equals("1")) {
		    	view.setBackgroundColor(colors[0]);
		    } else {
		    	view.setBackgroundColor(colors[1]);
		    }	    
			return view;
		}  		
	} 	    
}
