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
	private static int TAKE_PICTURE = 2;
	private static int SELECT_IMAGE = 3;
	public String cmc_title, sSex = "";
	private Callhttpback mVolleyService;
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    public String uname ="";
	public String upass = "";
	public String sComid = "";
	public String sHid = "";
	public String sName = "";
	public String siintid = "";
	public String sTitle = "";
	public String uident = "";
	public String sUploadFilePath ="";
	public String chkpic = "0";
	private ProgressDialog mProgressDialog;
	
    HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String unused) throws JSONException {
        	
			setResult(1);
			Intent it = new Intent();
			it.setClass(Myfare_comm_agendum_new_user .this, Myfare_comm_agendum_user.class);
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
    	
    	initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback,this);

		SharedPreferences MyfareSharedPreferences = getSharedPreferences("MYFARE_MOBILE", 0);	
		
		uname= MyfareSharedPreferences.getString("username", "");
		upass = MyfareSharedPreferences.getString("password", "");
		uident = MyfareSharedPreferences.getString("uident", "");
		cmc_title = MyfareSharedPreferences.getString("cmc_title", "");
		
		final String urls = MyfareStartup.location_str + "/mobile_and/get_comm_msg_new.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=" + uident.trim();

		getData(urls);
		
		 Button button = (Button) this.findViewById(R.id.main_comm_agendum_new_btnPic);
		 button.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
				 //當按下使用相機
			        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
			        it.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
			        startActivityForResult(it, TAKE_PICTURE);
			 }
		 });
		 Button button2 = (Button) this.findViewById(R.id.main_comm_agendum_new_btnFile);
		 button2.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
				 if (CheckPermission.hasStoragePermission(Myfare_comm_agendum_new_user.this)) {

					
					 Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                startActivityForResult(it, SELECT_IMAGE);
				 }else
				 {
					 ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				 }
			 }
		 });
		 Button button3 = (Button) this.findViewById(R.id.main_comm_agendum_new_btnOK);
		 button3.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){
			  	 TextView txte = (TextView)findViewById(R.id.main_comm_agendum_new_EditReply);
				 TextView txte2 = (TextView)findViewById(R.id.main_comm_agendum_new_EditEmail);
				 TextView txte3 = (TextView)findViewById(R.id.main_comm_agendum_new_EditName);
				 TextView txte4 = (TextView)findViewById(R.id.main_comm_agendum_new_title);
				 TextView txte5 = (TextView)findViewById(R.id.main_comm_agendum_new_explain);

			 	String sReply = txte.getText().toString() ;
			 	String smail = txte2.getText().toString();
			 	String sIntname = txte3.getText().toString();
			 	String sTitle = txte4.getText().toString();
			 	String sIntnote = txte5.getText().toString();
				RadioButton w0 = (RadioButton)findViewById(R.id.radio0);
				RadioButton w1 = (RadioButton)findViewById(R.id.radio1);
				if (w0.isChecked())
			 	{sSex = "1";}
				else
				{sSex = "0";}
				
			 	if(sUploadFilePath == null )sUploadFilePath = "";
			 	if (   sReply.equals("")||sReply.equals("null")||sReply.isEmpty() || sIntname.equals("")||sIntname.equals("null") ||sIntname.isEmpty())
			 	{
			 		ShowDialog("系統提示","請輸入留言內容與姓名!");
			 		return;
			 	}
			 	else
			 	{
			 		if(sTitle.equals("") || sTitle.equals("null"))
			 		{
			 			ShowDialog("系統提示","請輸入主題!");
			 			return;

			 		}
			 		else
			 		{
			 			doFileUpload(sUploadFilePath,"comm_agendum_popup",sComid,sIntname,sSex,sReply,smail,siintid,sHid,sTitle,chkpic,sIntnote,cmc_title);

			 		}
			 	}
			 }
		 });
		 Button button4 = (Button) this.findViewById(R.id.main_comm_agendum_new_btnCancel);
		 button4.setOnClickListener(new Button.OnClickListener(){
			 public void onClick(View v){

			    finish();

			 }
		 });
    }
    public void getData(String url){
    	progressDialog(this);
        mVolleyService.getDataVolley("GETCALL", url);
    }
    private Htmlcallback mResultCallback = null;
    public void ShowDialog(String title,String Messages){
		try {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(title.toString());
			dialog.setMessage(Messages.toString());
			dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginerface, int i) {

					}

			});
	   	 	dialog.show();
		} catch (Exception e) {
		}
	}
	
	    public class SpecialAdapter extends SimpleAdapter {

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
	            if (resultCode == RESULT_OK ) {        
	                // 取得檔案的Uri
	                Uri uri = data.getData();
	                // 取得檔案的路徑位置
	                String[] pro = {MediaStore.Images.Media.DATA};
	                ContentResolver resolver = getContentResolver();
	                Cursor cursor = resolver.query(uri, pro, null, null, null);
	                int column_index = cursor.getColumnIndex(pro[0]);
	                cursor.moveToFirst();
	    
	                String uri_string = column_index < 0 || cursor.isAfterLast() ? null : cursor.getString(column_index);
	                cursor.close();
	                if (uri_string == null) return;
	                Log.d("DBG",uri_string);		    	    
	                sUploadFilePath = uri_string;
		    	    chkpic = "1";
	            }
	        }  
	    }
	    
	    private void doFileUpload(String ImagePaths,String iFunc,String idComno,String iName,String iSex,String iContent,String iEmail,String iVal,String iExpand,String iNotitle,String ichkPic,String iNotes,String ollType)
	    {
	    	new UploadAsync_comm_agendum_new_user(this,uploadCallback).execute(ImagePaths,iFunc,idComno,iName,iSex,iContent,iEmail,iVal,iExpand,iNotitle,ichkPic,iNotes,ollType);
	    }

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
	    private void initVolleyCallback(){
	        mResultCallback = new Htmlcallback() {
	            @Override
	            public void notifySuccess(String requestType,String response) {
	                try {
	                	mList.clear();
	    				String jsondata = response;
	    				JSONObject jsonResult = new JSONObject(jsondata);

	                	if(jsonResult.getString("func").equals("popup_id_new")){
	                		TextView txte = (TextView)findViewById(R.id.main_comm_agendum_new_textView5);
	    					TextView txte2 = (TextView)findViewById(R.id.main_comm_agendum_new_textView2);
	    					EditText txte3 = (EditText)findViewById(R.id.main_comm_agendum_new_EditName);
	    					EditText txte4 = (EditText)findViewById(R.id.main_comm_agendum_new_EditEmail);
	    					RadioButton w0 = (RadioButton)findViewById(R.id.radio0);
	    					RadioButton w1 = (RadioButton)findViewById(R.id.radio1);
	    					sComid=jsonResult.getString("comid");
	    					sHid=jsonResult.getString("hid");
	    					sName=jsonResult.getString("name");
	    					sSex=jsonResult.getString("sex");
	    					siintid=jsonResult.getString("iintid");

	    					 txte.setText(sHid);
	    					 txte2.setText(jsonResult.getString("community_name"));
	    					 txte3.setText(sName);
	    					 txte4.setText(jsonResult.getString("email"));
	    					 if(jsonResult.getString("sex").equals("1"))
	    					 {
	    						 w0.setChecked(true); 
	    					 }
	    					 else
	    					 {
	    						 w1.setChecked(true); 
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
	            	ShowDialog("系統提示","無法連線，請稍後在試。");

	            }
	        };
	    }
	    
	    private void progressDialog(Context context) {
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
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
}
