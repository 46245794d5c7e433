/*
 * Collects a report form and uploads it, together with an optional photo, through
 * UploadAsync_admin1_Add. onCreate reads the stored username and password and sends them to
 * checklogintype.php. A reply whose func is "iintid" fills sComid and sAname and triggers a
 * get_hidlist.php request, and the "hidlist" reply fills the hid spinner. The public String fields
 * are shared state: network callbacks, onActivityResult and the spinner listener fill them, and
 * the OK button reads them when the form is submitted. If the user presses OK before both replies
 * have arrived, sComid, sAname and sHid are still empty strings and are sent that way.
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
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_dayplan_add extends Activity {

	/**
	 * Cleared at the start of every Volley reply and read by SpecialAdapter by position, so it
	 * must stay aligned with whatever list that adapter displays.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public MyAdapter  adapter;
	public String uname="";
	public String upass="";
	/**
	 * Set from the "comid" key of the func "iintid" reply and later used as the query parameter
	 * for the hid list request.
	 */
	public String sComid="";
	/**
	 * Set only by the spinner's onItemSelected listener, so it stays empty until a selection event
	 * fires.
	 */
	public String sHid="";
	public String sName="";
	public String sSex="";
	public String siintid="";
	public String sThreadid="";
	public String sAccessKey="";
	public String sAname="";
	public String sTitle="";
	public String sProblem="";
	public String sPlace="";
	public String sProblemOther="";
	public String sPlaceOther="";
	/**
	 * Holds a filesystem path set in onActivityResult; it stays empty when no picture is taken or
	 * picked, and the empty value is still passed to the upload.
	 */
	public String sUploadFilePath="";
    public String sVoucher="";

	public ArrayList<String> hids;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the camera and gallery
	 * results apart by these two values.
	 */
	private static int TAKE_PICTURE = 2;
	private static int SELECT_IMAGE = 3;
	
	private ProgressDialog mProgressDialog;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_dayplan_add);

		// Must run before Callhttpback is constructed, because mResultCallback is still null until
		// initVolleyCallback assigns it.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback,Myfare_dayplan_add.this);

		SharedPreferences preferences = getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
		uname = preferences.getString("username","");
		upass = preferences.getString("password","");
		
		// Starts the request chain: the "iintid" reply in notifySuccess issues the second request,
		// for the hid list.
		getData(MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1");
		
		Button btnPic = (Button)findViewById(R.id.main_dayplan_add_btnPic);
		btnPic.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed image.jpg at the external storage root, through the
				// FileProvider whose authority is the package name; onActivityResult rebuilds this
				// same path, so the two must stay in sync.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), new File(Environment.getExternalStorageDirectory(), "image.jpg")));
				startActivityForResult(intent, TAKE_PICTURE);
				}
		});

		Button btnFile = (Button)findViewById(R.id.main_dayplan_add_btnFile);
		btnFile.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Without storage permission only an explanatory dialog is shown and no picker is
				// launched.
				if (CheckPermission.hasStoragePermission(Myfare_dayplan_add.this)) {
					// 已获取存储权限
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, SELECT_IMAGE);
				}else{
					ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
				}
			
				}
		});

		Button btnOK = (Button)findViewById(R.id.main_dayplan_add_btnOK);
		btnOK.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
			TextView contentText = (TextView)findViewById(R.id.main_dayplan_add_EditContext);
			TextView miscText = (TextView)findViewById(R.id.main_dayplan_add_EditMisc);
			TextView emailText = (TextView)findViewById(R.id.main_dayplan_add_EditEmail);
			TextView nameText = (TextView)findViewById(R.id.main_dayplan_add_EditName);
			TextView titleText = (TextView)findViewById(R.id.main_dayplan_add_editTitle);
			String content=contentText.getText().toString();
			String misc=miscText.getText().toString();
			String mail=emailText.getText().toString();
			String name=nameText.getText().toString();
			String title=titleText.getText().toString();
		    TextView placeOtherText = (TextView)findViewById(R.id.main_dayplan_add_EditPosOther);
		    TextView problemOtherText = (TextView)findViewById(R.id.main_dayplan_add_EditTypeOther);
            TextView voucherText = (TextView)findViewById(R.id.main_dayplan_add_EditVoucher);

            // The voucher and "other" texts are sent as typed, with no emptiness check.
            sVoucher=voucherText.getText().toString();
            sPlaceOther=""+placeOtherText.getText().toString();
		    sProblemOther=""+problemOtherText.getText().toString();
		    
			CheckBox place1=(CheckBox)findViewById(R.id.main_dayplan_add_pos1);
			CheckBox place2=(CheckBox)findViewById(R.id.main_dayplan_add_pos2);
			CheckBox place3=(CheckBox)findViewById(R.id.main_dayplan_add_pos3);
			CheckBox place4=(CheckBox)findViewById(R.id.main_dayplan_add_pos4);
			// Rebuilt from empty on every press, so repeated submits don't accumulate. Example:
			// pos1 and pos3 checked give "公共空間,樓梯間," and the trim below drops the final comma;
			// with none checked it stays "".
			sPlace="";
			if(place1.isChecked()){
			sPlace=sPlace+"公共空間"+",";
			}  
			if(place2.isChecked()){
			sPlace=sPlace+"電梯間"+",";
			}
			if(place3.isChecked()){
			sPlace=sPlace+"樓梯間"+",";
			}
			if(place4.isChecked()){
			sPlace=sPlace+"停車場"+",";
			}
			// The length test keeps substring from running on an empty string, since every
			// appended label ends with a comma.
			if(sPlace.length()>1){
			sPlace=sPlace.substring(0, sPlace.length()-1);	
			}
   
			CheckBox problem1=(CheckBox)findViewById(R.id.main_dayplan_add_type1);
			CheckBox problem2=(CheckBox)findViewById(R.id.main_dayplan_add_type2);
			CheckBox problem3=(CheckBox)findViewById(R.id.main_dayplan_add_type3);
			CheckBox problem4=(CheckBox)findViewById(R.id.main_dayplan_add_type4);
			CheckBox problem5=(CheckBox)findViewById(R.id.main_dayplan_add_type5);
			CheckBox problem6=(CheckBox)findViewById(R.id.main_dayplan_add_type6);
			CheckBox problem7=(CheckBox)findViewById(R.id.main_dayplan_add_type7);
			CheckBox problem8=(CheckBox)findViewById(R.id.main_dayplan_add_type8);
			// Built the same way as sPlace: the labels of the checked boxes in box order, joined
			// by commas.
			sProblem="";
			if(problem1.isChecked()){
			sProblem=sProblem+"地板問題"+",";
			}  
			if(problem2.isChecked()){
			sProblem=sProblem+"牆壁問題"+",";
			}
			if(problem3.isChecked()){
			sProblem=sProblem+"天花板問題"+",";
			}
			if(problem4.isChecked()){
			sProblem=sProblem+"門窗問題"+",";
			}
			if(problem5.isChecked()){
			sProblem=sProblem+"電路問題"+",";
			}
			if(problem6.isChecked()){
			sProblem=sProblem+"給排水問題"+",";
			}
			if(problem7.isChecked()){
			sProblem=sProblem+"操作問題"+",";
			}
			if(problem8.isChecked()){
			sProblem=sProblem+"滲水問題"+",";
			}
			if(sProblem.length()>1){
			sProblem=sProblem.substring(0, sProblem.length()-1);	
			}
			
			RadioButton radio0 = (RadioButton)findViewById(R.id.radio0);
			RadioButton radio1 = (RadioButton)findViewById(R.id.radio1);
				
				sTitle=titleText.getText().toString();
				// The login username is what gets sent in the iintid position.
				siintid=uname;
							
				// radio0 maps to "1"; anything else, including neither button checked, maps to
				// "0".
				if(radio0.isChecked()){
					sSex="1";
				}else{
					sSex="0";
				}
				

				if(sUploadFilePath==null){
					sUploadFilePath="";
				}

				// A field counts as missing when it is empty or holds the literal text "null". The
				// message is chosen by which combination is missing: for example, name and content
				// missing with a title present reaches the "姓名，補充說明" branch.
				if(name.equals("")||name.equals("null")||name.isEmpty()||sTitle.equals("")||sTitle.equals("null")||sTitle.isEmpty()||content.equals("")||content.equals("null")||content.isEmpty()){
				String noTitle="";
				String noName="";
				String noContent="";
				if(title.equals("")||title.equals("null")||title.isEmpty()){
				noTitle="1";
				}
				if(name.equals("")||name.equals("null")||name.isEmpty()){
				noName="1";
				}
				if(content.equals("")||content.equals("null")||content.isEmpty()){
				noContent="1";
				}
				if(noTitle.equals("1")&&noName.equals("1")&&noContent.equals("1")){
				ShowDialog("系統提示" ,"請輸入姓名，提報主題與補充說明");	
				}else if(noTitle.equals("1")&&noName.equals("1")){
				ShowDialog("系統提示" ,"請輸入姓名，提報主題");
				}else if(noName.equals("1")&&noContent.equals("1")){
				ShowDialog("系統提示" ,"請輸入姓名，補充說明");	
				}else if(noTitle.equals("1")&&noContent.equals("1")){
				ShowDialog("系統提示" ,"請輸入提報主題，補充說明");
				}else if(noTitle.equals("1")){
				ShowDialog("系統提示" ,"請輸入提報主題");
				}else if(noName.equals("1")){
				ShowDialog("系統提示" ,"請輸入姓名");
				}else if(noContent.equals("1")){
				ShowDialog("系統提示" ,"請輸入補充說明");					
				}
				
				}else{
				// Arguments are positional and must match the order the upload task reads them in;
				// the second argument is the fixed string "repair_publis_add".
				doFileUpload(sUploadFilePath,"repair_publis_add",sComid,name,sSex,content,misc,mail,sTitle,sHid,siintid,sPlace,sProblem,sPlaceOther,sProblemOther,sVoucher,sAname);		
				}
			}
		});	

	//取消按钮动作	
	Button btnCancel = (Button)findViewById(R.id.main_dayplan_add_btnCancel);
	btnCancel.setOnClickListener(new Button.OnClickListener(){
	public void onClick(View v) {
	finish();
	}
	});	
			
	}
    
	/**
	 * Each call shows a new progress dialog and stores it in mProgressDialog, replacing the
	 * reference to any earlier one.
	 */
	public void getData(String urlLink) {
		progressDialog(Myfare_dayplan_add.this);
		mVolleyService.getDataVolley("GETCALL",urlLink);
	}

	public void ShowDialog(String strTitle,String strMessage){
		try{
			AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
			msgBox.setTitle(strTitle);
			msgBox.setMessage(strMessage);
			// The button only closes the dialog; exceptions while building or showing it are
			// printed and otherwise ignored.
			msgBox.setPositiveButton("確定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			msgBox.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
			  super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
			 
			  if (requestCode == TAKE_PICTURE) {
			    if (resultCode == RESULT_OK) {
			 
			        // The camera result carries no data, so the path is rebuilt from the same
			        // location that was passed as EXTRA_OUTPUT.
			        String photoPath = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
			 
			        Log.d("DBG", photoPath);
			 
		        	sUploadFilePath=photoPath;	

			    } else if (resultCode == RESULT_CANCELED) {
			 
			    } else {
			    }
			  }else if (requestCode == SELECT_IMAGE) {
				    if(resultCode==RESULT_OK){
				    // Resolves the gallery content URI to a file path by reading the MediaStore
				    // DATA column of the first row of the query result.
				    Uri SelectedImage=imageReturnedIntent.getData();
				    String[] filePathColumn = {MediaStore.Images.Media.DATA};
				    Cursor c=getContentResolver().query(SelectedImage,filePathColumn,null,null,null);
				    c.moveToFirst();
				    int columnIndex=c.getColumnIndex(filePathColumn[0]);
				    String picturePath=c.getString(columnIndex);
				    c.close();
				    Log.d("DBG", picturePath);
				    sUploadFilePath=picturePath;	
				    }	                
				  }
		}
	
	/**
	 * On success the response body is not examined: result code 10 is returned to the calling
	 * activity, and this screen closes.
	 */
	HttpCallback uploadCallback=new HttpCallback(){

		@Override
		public void OnSuccess(String result) throws JSONException {
			
			setResult(10);//呼叫結束後回傳10
			finish();
		}

		@Override
		public void onFail() {
			// Only a message is shown on failure; the form stays filled in, so the user can press
			// OK again.
			ShowDialog("更新錯誤","請檢查網路連線!");
		}};
		
	private void doFileUpload(String fileName,String siid,String comid, String name, String sex, String context, String misc,String mail, String title, String hid, String iintid,String place, String problem, String placeOther, String problemOther, String voucher, String aname){
        // The activity is passed as the task's context, and uploadCallback receives the outcome.
        new UploadAsync_admin1_Add(this, uploadCallback) // this代表目前畫面的context
                .execute(fileName,siid,comid, name, sex, context, misc,mail, title, hid, iintid, place, problem,placeOther, problemOther, voucher, aname);
	}
		
    
	@Override
    protected void onResume() {   
       super.onResume();
       // Reports visibility to MyfareApp so it can track whether one of the app's activities is in
       // the foreground.
       MyfareApp.activityResumed();
    }
	@Override
    protected void onPause() {   
       super.onPause();
       MyfareApp.activityPaused();
       
    }
    

	  private void initVolleyCallback(){  
			
		   mResultCallback = new Htmlcallback(){
			   
				// Dispatches on the reply's "func" value; a value matching neither branch only
				// closes the progress dialog.
				public void notifySuccess(String requestType,String response) {
					
					try {
						mList.clear();
						JSONObject jobjecttext = new JSONObject(response);
						String strFunc=jobjecttext.getString("func");
						
						if(strFunc.equals("iintid")){
				    	TextView TvText = (TextView)findViewById(R.id.main_dayplan_add_textView2);
			    	    sComid=jobjecttext.getString("comid");
			    	    sAname=jobjecttext.getString("aname");
			    	    TvText.setText(jobjecttext.getString("comname"));	
			    	    // Dismisses the login-check dialog before getData opens a new one, because
			    	    // getData overwrites mProgressDialog.
			    	    cancelProgressDialog();
			    	    getData(MyfareStartup.location_str+"/mobile_and/get_hidlist.php?comid="+sComid.trim());	
			    	    }else if(strFunc.equals("hidlist")){
			    	    // The "data" value is read as a string and parsed a second time as a JSON
			    	    // array of objects, each with a "hid" key.
			    	    JSONArray data = new JSONArray(jobjecttext.getString("data"));
			    	    Spinner spinner = (Spinner) findViewById(R.id.hid_Spinner);	
						hids = new ArrayList<String>();
	                    for (int i = 0; i < data.length(); i++) {
						JSONObject eachobject = data.getJSONObject(i);
						hids.add(eachobject.getString("hid"));
	                    }
	     		        // A new adapter is built for each hidlist reply, because MyAdapter ignores
	     		        // data set observers and cannot report changes.
	     		        adapter = new MyAdapter(hids);
	    		    	spinner.setAdapter(adapter);
	    		    	
	    		    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> parent, View arg1,int position, long arg3) {
						// The selected hid is stored here for the next submit; it is not sent
						// anywhere at the moment of selection.
						sHid = (String) parent.getItemAtPosition(position);
						}
						public void onNothingSelected(AdapterView arg0) {
						}
						});
						}

						// Reached for every func value, so a reply doesn't leave a dialog showing;
						// parse errors in the catch below also close it.
						cancelProgressDialog();
					} catch (Exception e) {
						e.printStackTrace();
						cancelProgressDialog();
					}
				}
				public void notifyError(String requestType,VolleyError error) {
					cancelProgressDialog();
					// Any network error gives the same retry message, whichever of the two
					// requests failed.
					ShowDialog("系統提示" ,"無法連線，請稍後在試。");
				}
			};
	}
			   
    private void progressDialog(Context context){
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled, so it stays up until a reply or error handler calls
		// cancelProgressDialog.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
    }

	private void cancelProgressDialog(){
		// The null check covers a call before getData has created any dialog.
		if(mProgressDialog!=null){
		   mProgressDialog.dismiss();		
		}

	}
	
	/**
	 * Minimal SpinnerAdapter over the list of hid strings, used both for the closed spinner and
	 * for its drop-down list.
	 */
	private class MyAdapter implements SpinnerAdapter{
		ArrayList<String> data;
		 
		public MyAdapter(ArrayList<String> hids){
		data=hids;
		}
			 
		public int getCount() {
		return data.size();
		}
	
		public Object getItem(int position) {
		return data.get(position);
		}
	
		public long getItemId(int position) {
		return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
		// A new black, size-20 TextView is created on every call; convertView is never reused.
		TextView txt=new TextView(getApplicationContext());
		txt.setTextColor(Color.BLACK);
		txt.setTextSize(20);
		txt.setText(data.get(position));
					  
		return(txt);
		}
	
		public int getItemViewType(int position) {
		return(android.R.layout.simple_spinner_dropdown_item);
		}
	
		public View getDropDownView(int position, View convertView,
		ViewGroup parent) {
		// The drop-down rows reuse getView, so they look identical to the selected item.
		return(getView(position, convertView, parent));
		}
	
		public int getViewTypeCount() {
		return(1);
		}
	
		public boolean hasStableIds() {
		return(false);
		}
	
		public boolean isEmpty() {
		return(false);
		}
	
		public void registerDataSetObserver(DataSetObserver observer) {
		}
	
		public void unregisterDataSetObserver(DataSetObserver observer) {
        }
	}
	
	/**
	 * Colours each row by the "stat" value of the matching mList entry: "1" uses colors[0], and
	 * any other value uses colors[1].
	 */
	public class SpecialAdapter extends SimpleAdapter { 
        
        /**
         * ARGB values passed directly to setBackgroundColor.
         */
        private int[] colors = new int[] { 0x000000ff, 0xd0ff0000, };  
        
        public SpecialAdapter(Context context,  
                List<HashMap<String, String>> items, int resource,  
                String[] from, int[] to) {  
            super(context, items, resource, from, to);  
        }  
  
        @Override  
        public View getView(int position, View view, ViewGroup parent) {  
            View view2 = super.getView(position, view, parent);  			
			// Throws if the row's map has no "stat" key, because equals is then called on null.
			String strStat=mList.get(position).get("stat");
			
 			if(strStat.equals("1")) {
 			   view2.setBackgroundColor(colors[0]);
			}else{
			   view2.setBackgroundColor(colors[1]);
			}
			
            return view2 ; 
  
        }    
	}
}
