/*
 * Lets the user pick up to five images, shows downscaled previews of them, and uploads the image
 * paths with day-plan identifiers through UploadAsync_dayplan_pic. onCreate reads the intent
 * extras and turns missing ones into empty strings, then wires three buttons. The pick button
 * starts a multi-pick activity whose reply reaches onActivityResult and fills sPath1 to sPath5.
 * The OK button hands those paths and identifiers to doFileUpload, and cancel closes the screen.
 * The upload task reports back through uploadCallback, and decodeSampledBitmapFromFile with
 * calculateInSampleSize keeps preview bitmaps near 500x500.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;

import org.json.JSONException;

public class Myfare_dayplan_detail_pic extends Activity {
	/**
	 * Paths of the picked images in pick order; an empty string means that slot has no image, and
	 * onActivityResult resets all five before each new pick.
	 */
	public String sPath1 = "", sPath2 = "", sPath3 = "", sPath4 = "", sPath5 = "" ;
	public String sid, sthreadid, uname, upass; 
	public String dpmid="", dpid="", comid="", dtype="", info="";
	public Context cont;
	/**
	 * Target size for preview decoding; sampling only shrinks by powers of two, so a decoded
	 * bitmap can stay up to about twice this size.
	 */
	int INT_WIDTH = 500;
	int INT_HEIGHT = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_dayplan_detail_pic);
		cont=this;
		
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE",MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");
		Intent intent = getIntent();
		sid = intent.getExtras().getString("id");
		// Any exception while reading these four extras resets all of them to empty strings.
		try{
			dpmid = intent.getExtras().getString("dpmid");
			dpid = intent.getExtras().getString("dpid");
			comid = intent.getExtras().getString("comid");
			dtype = intent.getExtras().getString("dtype");
		}catch(Exception ex){
			dpmid = "";
			dpid = "";
			comid = "";
			dtype = "";
		}
		
		// getString returns null for an absent key rather than throwing, so nulls are replaced
		// here; later code calls equals on these fields.
		if( dpmid == null ) dpmid = "";
		if( dpid == null ) dpid = "";
		if( comid == null ) comid = "";
		if( dtype == null ) dtype = "";
		
		try{
			if( sid.equals("") || sid.isEmpty() || sid == null ) sid = "";
		}catch(Exception ex){
			sid = "";
		}
		
		// A non-empty dtype switches the screen into result mode: the result input section becomes
		// visible, and OK will then require text in it.
		if( dtype.equals("") == false ){
			LinearLayout layout = (LinearLayout) findViewById( R.id.layout_exec_result);
			layout.setVisibility(View.VISIBLE);
		}			
		
		// Get the Button referred to in the XML layout
		final Button btnPic1 = (Button)findViewById(R.id.main_dayplan_detail_pic_btnPic1);
		// Set a new Listener for the button
		btnPic1.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Request code 200 is the one onActivityResult handles; the picker's paths are read
			// from its all_path string-array extra.
			Intent it = new Intent("luminous.ACTION_MULTIPLE_PICK");
			startActivityForResult(it, 200);
			}
		});
		
		
		// Get the Button referred to in the XML layout
		final Button btnOK = (Button)findViewById(R.id.main_dayplan_detail_pic_btnOK);
		// Set a new Listener for the button
		btnOK.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// In result mode the trimmed text becomes info, and the upload runs only if that text
			// is non-empty; otherwise a prompt dialog appears and nothing is sent. Without dtype,
			// info keeps its initial empty value.
			if( dtype.equals("") == false ){
				EditText edit_result  = (EditText)findViewById(R.id.edit_exe_result);
				info = edit_result.getText().toString().trim();
				if( info.isEmpty() == false && info.equals("") == false && info != null ) {
					doFileUpload( sPath1, sPath2, sPath3, sPath4, sPath5, sid, dpmid, dtype, info, dpid, comid );					
				}else{
					ShowDialog("系統提示","請輸入執行結果!");				
				}
				
			}else{
				doFileUpload( sPath1, sPath2, sPath3, sPath4, sPath5, sid, dpmid, dtype, info, dpid, comid );
			}						
			}
		});
		
		
		// Get the Button referred to in the XML layout
		final Button btnCancel = (Button)findViewById(R.id.main_dayplan_detail_pic_btnCancel);
		// Set a new Listener for the button
		btnCancel.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) { 
			finish();
			}
		});
		
		
	}
	
	/**
	 * Success returns result code 10 to the caller and closes this screen; failure shows a network
	 * error dialog and keeps the picks, so OK can be pressed again.
	 */
	HttpCallback uploadCallback = new HttpCallback() {

		@Override
		public void OnSuccess(String response) throws JSONException {
			setResult(10);
			finish();						
		}

		@Override
		public void onFail() {
			ShowDialog("更新錯誤","請檢查網路連線!");
		}
	};	
	
	private void doFileUpload(String sPath1, String sPath2, String sPath3, String sPath4, String sPath5, String sid, String dpmid, String dtype, String info, String dpid, String comid ) {
		UploadAsync_dayplan_pic upload = new UploadAsync_dayplan_pic(this, uploadCallback);
		// The eleven values reach the task as one varargs array, so their order decides which
		// index each value lands at.
		upload.execute(sPath1, sPath2, sPath3, sPath4, sPath5, sid, dpmid, dtype, info, dpid, comid);
	}
	
	/**
	 * Shows an alert whose single button only dismisses it; any exception while building or
	 * showing it is printed and swallowed.
	 */
	public void ShowDialog(String title, String message) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
				
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
           case 200:
              // if request code is same we pic multiple files
              if (resultCode == RESULT_OK) {
                 // Each new pick replaces the previous one: all five previews are hidden and all
                 // paths cleared first, then they are filled in list order.
                 String[] all_path = data.getStringArrayExtra("all_path");
                 int i = 0 ;
                 
                 ImageView Picture1 = (ImageView) findViewById(R.id.inventary_back);
                 ImageView Picture2 = (ImageView) findViewById(R.id.imageView2);
                 ImageView Picture3 = (ImageView) findViewById(R.id.imageView3);
                 ImageView Picture4 = (ImageView) findViewById(R.id.imageView4);
                 ImageView Picture5 = (ImageView) findViewById(R.id.imageView5);
                 Picture1.setVisibility( View.GONE );
                 Picture2.setVisibility( View.GONE );
                 Picture3.setVisibility( View.GONE );
                 Picture4.setVisibility( View.GONE );
                 Picture5.setVisibility( View.GONE );
                 sPath1 = "";
                 sPath2 = "";
                 sPath3 = "";
                 sPath4 = "";
                 sPath5 = "";
                 // Only the first five paths are kept; i keeps counting past 4 but no branch
                 // matches, so later paths are ignored. An empty array leaves every preview
                 // hidden.
                 for (String path : all_path) {
                	Log.e("=========Pic Path","============" + path);
                    Log.d("DBG", path);

                    if( i == 0 ){
                    	sPath1 = path;
                    	File imgFile = new File(sPath1);
                		// A path whose file is missing still fills the slot and makes the view
                		// visible, only without setting a bitmap.
                		if(imgFile.exists()){
                			Picture1.setImageBitmap( decodeSampledBitmapFromFile(sPath1, INT_WIDTH, INT_HEIGHT));
                		}
                    	Picture1.setVisibility( View.VISIBLE );
                    }else if( i == 1 ){
                    	sPath2 = path;
                    	File imgFile = new File(sPath2);
                		if(imgFile.exists()){
                			Picture2.setImageBitmap( decodeSampledBitmapFromFile(sPath2, INT_WIDTH, INT_HEIGHT) );
                		}
                    	Picture2.setVisibility( View.VISIBLE );
                    }else if( i == 2){
                    	sPath3 = path;
                    	File imgFile = new File(sPath3);
                		if(imgFile.exists()){
                			Picture3.setImageBitmap( decodeSampledBitmapFromFile(sPath3, INT_WIDTH, INT_HEIGHT) );
                		}
                    	Picture3.setVisibility( View.VISIBLE );
                    }else if( i == 3 ){
                    	sPath4 = path;
                    	File imgFile = new File(sPath4);
                		if(imgFile.exists()){
                			Picture4.setImageBitmap( decodeSampledBitmapFromFile(sPath4, INT_WIDTH, INT_HEIGHT) );
                		}
                    	Picture4.setVisibility( View.VISIBLE );
                    }else if( i == 4 ){
                    	sPath5 = path;
                    	File imgFile = new File(sPath5);
                		if(imgFile.exists()){
                			Picture5.setImageBitmap( decodeSampledBitmapFromFile(sPath5, INT_WIDTH, INT_HEIGHT));
                		}
                    	Picture5.setVisibility( View.VISIBLE );
                    }
                    i++;
                 }
                 
              }
           } 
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

    /**
     * Finds the largest power-of-two factor that keeps both halved dimensions above the request.
     * Example: a 4000x3000 image with 500x500 requested gives halves 2000 and 1500. Factor 1
     * passes, giving 2; 1000 and 750 still pass, giving 4; 500 and 375 fail, so 4 is returned and
     * the decoded bitmap is 1000x750. An image no larger than the request returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始尺寸
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算出实际宽高和目标宽高的比率
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }    
    
    /**
     * Decodes twice: the first pass only fills the bounds in options without allocating pixels,
     * and the second decodes with the computed factor. The same options object carries those
     * bounds into calculateInSampleSize, so the passes must stay in this order.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path,
            int reqWidth, int reqHeight) {

        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null when the file cannot be decoded, and that null is passed on
        // to setImageBitmap.
        return BitmapFactory.decodeFile(path, options);
    }
    
}
