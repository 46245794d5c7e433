/*
 * Shows a form for posting a new community message, prefilled from the resident's profile, with an
 * optional photo. On create it reads the saved login from shared preferences, shows a progress
 * dialog and sends a GET through Callhttpback. The Htmlcallback built in initVolleyCallback fills
 * the form from the JSON reply and closes the dialog. A camera shot or gallery pick sets
 * sUploadFilePath and chkpic. OK checks the required fields, then hands the values to
 * UploadAsync_comm_agendum_new, whose callback opens Myfare_comm_agendum and finishes this screen.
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
import android.view.View.OnClickListener;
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

public class									Myfare_comm_agendum_new extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
	 * pick from a camera shot, so the two values must differ.
	 */
	private static int										SELECT_IMAGE    = 3;
	private static int										TAKE_PICTURE    = 2;
	
	/**
	 * SpecialAdapter.getView reads this list by row position, so it needs a row with a "stat" key
	 * for each position shown; each successful profile response clears it.
	 */
	private ArrayList<HashMap<String,String>> 				mList 		    = new ArrayList<HashMap<String, String>>();
	
	public String 											uname = "";
	public String 											upass = "";
	public String											sComid = "";
	public String											sHid = "";
	public String 											sName = "";
	public String											sSex = "";
	public String											siintid = "";
	public String 											sTitle = "";
	public String											uident = "";
	public String 											sUploadFilePath ="";
	/**
	 * Stays "0" until onActivityResult records a camera or gallery image, then "1"; it is sent
	 * with the upload as the picture flag.
	 */
	public String											chkpic ="0";
	public String											cmc_title;
	
	private Callhttpback 									mVolleyService;
	private ProgressDialog 									mProgressDialog;
	private Htmlcallback 									mResultCallback = null;
	
	/**
	 * Receives the upload result: success returns result code 1 and moves to the message list
	 * screen, failure only shows a dialog so the user can retry.
	 */
	HttpCallback uploadCallback = new HttpCallback() {
		
		public void OnSuccess(String xml) throws JSONException 
		{			
			setResult(1);
			Intent intent = new Intent();
			intent.setClass(Myfare_comm_agendum_new.this,Myfare_comm_agendum.class);
			startActivityForResult(intent,0);
			finish();
		}
		
		@Override
		public void onFail() {
		
			ShowDialog("更新錯誤","請檢查網路連線!");
		}
	};

	/**
	 * The callback must exist before Callhttpback is constructed, because mResultCallback is
	 * handed over at construction; swapping the two lines would give the service a null callback.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_comm_agendum_new);
		
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		
		SharedPreferences setting = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = setting.getString("username", "");
		upass = setting.getString("password", "");
		uident = setting.getString("uident","");
		cmc_title = setting.getString("cmc_title", "");
		
		
		// Username and password are trimmed and passed through FnToolString.encode; the ident
		// value is only trimmed. The reply arrives in notifySuccess with the request type
		// "GETCALL".
		getData(MyfareStartup.location_str + "/mobile_and/get_comm_msg_new.php?" + "iextid=" +FnToolString.encode(uname.trim()) +"&passwd=" + FnToolString.encode(upass.trim()) +"&ident=" + uident.trim());
		
		
		Button btnPic = (Button) findViewById(R.id.main_comm_agendum_new_btnPic); 	
		btnPic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	
				
				// The camera is told to write to image.jpg in the external storage root via a
				// FileProvider URI whose authority is the package name; onActivityResult rebuilds
				// the same path, so the file names in both places must match.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
				startActivityForResult(intent, TAKE_PICTURE);
			}    
					
	    });
		
		Button btnFile = (Button) findViewById(R.id.main_comm_agendum_new_btnFile); 	
		btnFile.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	
				 // The gallery picker opens only when storage permission is already granted;
				 // otherwise a dialog explains why and nothing is requested.
				 if (CheckPermission.hasStoragePermission(Myfare_comm_agendum_new.this)) {
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, SELECT_IMAGE);
				}else{
					ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}

			}    
					
	    });
		
		Button btnOK = (Button) findViewById(R.id.main_comm_agendum_new_btnOK); 	
		btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	
				TextView EditReply = (TextView) findViewById(R.id.main_comm_agendum_new_EditReply);
				TextView EditEMail = (TextView) findViewById(R.id.main_comm_agendum_new_EditEmail);
				TextView EditName = (TextView) findViewById(R.id.main_comm_agendum_new_EditName);
				TextView EditTopic = (TextView) findViewById(R.id.main_comm_agendum_new_title);
				TextView EditExplain = (TextView) findViewById(R.id.main_comm_agendum_new_explain);
				
				String sReply = EditReply.getText().toString();
				String sEmail = EditEMail.getText().toString();
				String sFullName = EditName.getText().toString();
				String sTopic = EditTopic.getText().toString();
				String sExplain = EditExplain.getText().toString();
				
				final RadioButton Man = (RadioButton) findViewById(R.id.radio0);
				final RadioButton Woman = (RadioButton) findViewById(R.id.radio1);
				
					// The sex sent with the upload comes from the radio buttons at submit time,
					// replacing the value loaded from the server: "1" when the first button is
					// checked, "0" otherwise.
					if (Man.isChecked()){
						sSex ="1" ;
					}else{
						sSex ="0" ;}
				
				if (sUploadFilePath ==null){
					sUploadFilePath = "";}
				
				
				// Checks run in order (reply, then name, then topic) and the first failure shows a
				// dialog and returns, so only one message appears. The literal text "null" counts
				// as empty. Email and explanation are optional.
				if(sReply.equals("") || sReply.equals("null") || sReply.isEmpty()) {
					ShowDialog("系統提示", "請輸入留言內容與姓名!" ); return;}
				else if (sFullName.equals("") || sFullName.equals("null") || sFullName.isEmpty() ){
					ShowDialog("系統提示", "請輸入留言內容與姓名!" ); return;}
				else if (sTopic.equals("") || sTopic.equals("null")){
					ShowDialog("系統提示", "請輸入主題!"); return;
				}else{
					// The thirteen values are passed positionally as execute's varargs, so their
					// order here is the order the task receives them. An empty path with chkpic
					// "0" means no photo.
					doFileUpload(sUploadFilePath,"comm_agendum_popup",sComid,sFullName,sSex,sReply,sEmail,siintid,sHid,sTopic,chkpic,sExplain,cmc_title);
				}
	    	}
		});
		
		
		Button btnCancel = (Button) findViewById(R.id.main_comm_agendum_new_btnCancel); 	
		btnCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}	      
        }); 
        
		

	}
	
	/**
	 * Opens a blocking progress dialog before the request; notifySuccess and notifyError each
	 * close it.
	 */
	public void getData(String url) {  
		progressDialog(Myfare_comm_agendum_new.this);
        mVolleyService.getDataVolley("GETCALL", url);
    }  
	
	/**
	 * The single button only dismisses the dialog. Any exception while building or showing it is
	 * printed and swallowed.
	 */
	public void ShowDialog(String str_title,String str_body) {
		try {		
			AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
			alertdialogbuilder.setTitle(str_title);
			alertdialogbuilder.setMessage(str_body);
			alertdialogbuilder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
			});

			alertdialogbuilder.show();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * On RESULT_OK either branch records the image path and sets chkpic to "1"; a cancelled or
     * failed pick leaves the earlier choice untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE){
            if (resultCode == RESULT_OK) {
                // The camera wrote the shot to the file given as its output
                String imagePath = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
                Log.d("DBG", imagePath);
                sUploadFilePath = imagePath;
                chkpic = "1";
            }            
        } else if (requestCode == SELECT_IMAGE ) {
        	if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // imagePath is null when the DATA column is absent or the query returned no rows;
                // the method then returns early and keeps the previous selection.
                String imagePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
                // Closed before the null check so the cursor is released on both paths.
                cursor.close();
                if (imagePath == null) return;

                Log.d("DBG", imagePath);
                
                sUploadFilePath = imagePath;
                chkpic = "1";
                
        	}
        }
    }
	
	 private void doFileUpload(String photoPath,String filetype,String comid,String name,String sex, String reply,String email,
			 		String iintid,String hid,String title,String pic,String explain,String cmc_title) {
	    	
	    	// A new task is built on every submit; each press of OK starts a separate upload.
	    	UploadAsync_comm_agendum_new task = new UploadAsync_comm_agendum_new(Myfare_comm_agendum_new.this, uploadCallback);
	    	task.execute(photoPath,filetype,comid,name,sex,reply,email,iintid,hid,title,pic,explain,cmc_title);
	    }
	 
	 @Override
		protected void onResume() {
			super.onResume();
			// Reports resume and pause to MyfareApp so it can track whether an activity is in the
			// foreground.
			MyfareApp.activityResumed();
		}

		@Override
		protected void onPause() {
			super.onPause();
			MyfareApp.activityPaused();
		}
	 
	private void initVolleyCallback(){
	        
	        // Only a reply whose "func" is "popup_id_new" fills the form; any other reply just
	        // closes the progress dialog. A missing key or bad JSON throws into the catch, which
	        // closes the dialog without a message, and any fields already set stay as they are.
	        mResultCallback = new Htmlcallback() {
	            @Override
	            public void notifySuccess(String requestType,String response) {
	               	
	            	   try{
	            		   
	            		mList.clear();	
	            			
	            	    JSONObject jObject = new JSONObject(response);
	            		
	            		if(jObject.getString("func").equals("popup_id_new"))
	            		{
	            			TextView sHid_ins = (TextView) findViewById(R.id.main_comm_agendum_new_textView5);
	        			    TextView sCommunity_name = (TextView) findViewById(R.id.main_comm_agendum_new_textView2);
	        			    EditText sName_ins = (EditText) findViewById(R.id.main_comm_agendum_new_EditName);
	        			    EditText sEmail_ins = (EditText) findViewById(R.id.main_comm_agendum_new_EditEmail);
	        			    
	        			    final RadioButton Man_ins = (RadioButton) findViewById(R.id.radio0);
	    					final RadioButton Woman_ins = (RadioButton) findViewById(R.id.radio1);
	            			
	        				// These fields are kept for the upload: comid, hid and iintid are sent
	        				// as they are, while the name shown in the form can be edited before
	        				// submitting.
	        				sComid = jObject.getString("comid");
					        sHid = jObject.getString("hid");
					        sName  = jObject.getString("name");
					        sSex = jObject.getString("sex");
					        siintid = jObject.getString("iintid");
					        
					        sHid_ins.setText(sHid);
					        sCommunity_name.setText(jObject.getString("community_name"));
			        		sName_ins.setText(sName);
			        		sEmail_ins.setText(jObject.getString("email"));
			        		
					        // Any sex value other than "1" checks the second radio button.
					        if (jObject.getString("sex").equals("1")){
				    			Man_ins.setChecked(true);
				    		}else{
				    			Woman_ins.setChecked(true);
				    		}		        		            
	            		}			
	            		cancelProgressDialog();
	            	}catch (Exception e) {
	        			e.printStackTrace();
	        			cancelProgressDialog();
	        		}
	            }
	                 
	            @Override
	            public void notifyError(String requestType,VolleyError error) {
					cancelProgressDialog();
					ShowDialog("系統提示","無法連線，請稍後在試。");		
	            }
	        };
	    }
	 
	/**
	 * Colours each row by the "stat" value of the matching mList entry: "1" gets the first colour,
	 * anything else the second. A row without "stat" throws a NullPointerException.
	 */
	public class SpecialAdapter extends SimpleAdapter
		{
			private int[] colors = new int[]{0x000000FF, 0xd0ff0000};
			
		    public SpecialAdapter(Context context,List<HashMap<String, String>> items,int resource, String[] from, int[] to){
		        super(context, items, resource, from, to);
		    }
		  
		    @Override
		    public View getView(int position,View convertView,ViewGroup parent)
		    {
		        View view = super.getView(position, convertView, parent);
		        
		        if (mList.get(position).get("stat").equals("1")){
		        	view.setBackgroundColor(colors[0]);	
		        }else{
		        	view.setBackgroundColor(colors[1]);	
		        }
		        
		        return view;
		    }
		}

	
	/**
	 * Each call creates a new dialog and overwrites mProgressDialog, so only the latest one can be
	 * dismissed later. It cannot be cancelled by the user and closes only through
	 * cancelProgressDialog.
	 */
	private void progressDialog(Context context) {
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		
		// The guard covers a dismiss call made before any dialog has been shown.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	
}
