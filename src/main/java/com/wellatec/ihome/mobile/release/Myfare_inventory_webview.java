/*
 * Hosts the inventory web page in a Cordova web view and connects it to native camera, gallery, QR
 * scanning and navigation. onCreate reads the stored username and company id, builds the Cordova
 * web view over the layout's SystemWebView and loads the bundled page. The context, activity and
 * web view are kept in static fields so the static methods can start activities and run page
 * scripts without an instance, which means onCreate must run first. Those static methods launch
 * activities with the request codes QR, CAMERA or PHOTO. onActivityResult decodes each result and
 * runs JavaScript that sets page globals and calls qrBack or picBack.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.wellatec.ihome.mobile.release.manager.R;
import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import tool.CheckPermission;

public class Myfare_inventory_webview extends CordovaActivity implements CordovaInterface {
	public static SystemWebView inventory_wv01;
	/**
	 * Handed to Cordova through getThreadPool so plugins can run work off the UI thread.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Plugin waiting for an activity result, set by setActivityResultCallback and replaced when
	 * another plugin registers.
	 */
	protected CordovaPlugin activityResultCallback;
    protected int activityResultRequestCode;
	
	public static String url = "file:///android_asset";
	public static String pageUrl = Myfare_inventory_webview.url + "/www/InventoryManage.html";
	public static String TAG = "Myfare_inventory_webview";
	public static int status = 0;
	public static Context context; 
	public static Activity activity; 
    public static CordovaWebView cordovaWebView;
    public static String ausername;
    public static String comid;
    
    /**
     * Request codes that tell onActivityResult which of the three launches a result belongs to.
     */
    public static final int QR = 33;
    public static final int CAMERA = 66;
	public static final int PHOTO = 99;
	
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_webview);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Kept static so goback, qrCall, picCall and the other static methods can reach them; they
		// stay null until this runs.
		context =getApplicationContext();
		activity = this.getActivity();
		setupComponentView();
	}

	private void setupComponentView() {
		// Missing keys read as empty strings, and those empty strings are what ready later injects
		// into the page.
		SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        ausername = prefs.getString("username", "");
        comid = prefs.getString("comid", "");
        inventory_wv01 = (SystemWebView) findViewById(R.id.tutorialView);
        ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(this);
		cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(inventory_wv01));
		// The plugin entries and preferences come from the config parsed just above, so parse must
		// run before init.
		cordovaWebView.init(new CordovaInterfaceImpl(this), parser.getPluginEntries(), parser.getPreferences());
	    
        inventory_wv01.loadUrl(pageUrl);
	    // Passing true also drops the disk cache, not only the memory cache.
	    inventory_wv01.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          // Remote debugging is turned on only for debuggable builds, and only on API 19 and up
          // where the call exists.
          WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
	}

	/**
	 * Sets the page globals ausername, comid and manager, then calls the page's webviewReady; it
	 * goes through sendJavascript so it may be called from any thread.
	 */
	public static void ready(){
		sendJavascript("javascript: "+
				"ausername = '" + ausername +"'; " +
				"comid = '"+comid+"';" +
				"var manager = true;"+
				"webviewReady();"
				);
	}

  	public static void goback(){
		Intent intent = new Intent(context, MyfareActivity.class);
		// NEW_TASK is required when starting from the application context, and CLEAR_TASK drops
		// the current task, so this screen is removed as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
  	}
  	
  	public static void qrCall(Activity activity){
  		Intent intent = new Intent(context, CaptureActivity.class);  
        activity.startActivityForResult(intent, QR);    

		}  	
  	
  	public static void picCall(Activity activity){
		// When either permission is missing, nothing is launched and no permission request is
		// made.
		if(CheckPermission.hasCameraPermission(context)
				 && CheckPermission.hasStoragePermission(context)
				 ){
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定调用相机拍照后照片的储存路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(context, context.getPackageName(), new File(Environment
					.getExternalStorageDirectory(), "image.jpg")));
			activity.startActivityForResult(intent, CAMERA);

		}
	}
  	
  	public static void picImgCall(Activity activity){
		Intent intent;
		
		if(CheckPermission.hasStoragePermission(context)){
			// Before KitKat the picker uses GET_CONTENT, and later versions use ACTION_PICK;
			// either way the type is any file, so the result may not be an image.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            intent = new Intent();
	            intent.setType("*/*");
	            intent.setAction(Intent.ACTION_GET_CONTENT);
	        }
			else {
	            intent = new Intent(Intent.ACTION_PICK);
	            intent.setType("*/*");
	        }
			activity.startActivityForResult(intent, PHOTO);
		}
        
		}
	
	
    /**
     * Posting to the web view's own view runs the script on the UI thread whatever thread calls
     * this; KitKat and later use sendJavascript, and older versions load the javascript: URL.
     */
    private static void sendJavascript(final String javascript) {

            cordovaWebView.getView().post(new Runnable() {
            
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    Log.d(TAG,"RUN sendJavascript");
                    cordovaWebView.sendJavascript(javascript);
                } else {

                    Log.d(TAG,"RUN loadURL");
                    cordovaWebView.loadUrl(javascript);
                }
            }
        });
  	}

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added for quotes are not doubled again, e.g.
        // O'Neil becomes O\'Neil; a null value stays null and prints as null when concatenated.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
  	
    /**
     * Passes the five device fields as extras to the repair form with request code 0; none of the
     * branches in onActivityResult matches 0, so that result only clears the cache.
     */
    public static void gotorepair(
            final String devictype, 
            final String sysname, 
            final String devicename, 
            final String devicenum, 
            final String devicespeci, 
            Activity activity){
        Intent repair_intent = new Intent();
        repair_intent.setClass(context, Myfare_repair_admin1_add.class);  
        repair_intent.putExtra("devictype", devictype);
        repair_intent.putExtra("sysname", sysname);
        repair_intent.putExtra("devicename", devicename);
        repair_intent.putExtra("devicenum", devicenum);
        repair_intent.putExtra("devicespeci", devicespeci);
        activity.startActivityForResult(repair_intent, 0);

    }
    public static void gorepair(){
        Intent intent = new Intent(activity, Myfare_repair.class);
        activity.startActivity(intent);
    }
  	
  	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		// Runs for every result, including cancelled ones and codes not handled below.
  		inventory_wv01.clearCache(true);
  		
  		if(requestCode==CAMERA){
  			if(resultCode ==  Activity.RESULT_OK){
  				// This is the same file picCall gave the camera; a file URI lets the content
  				// resolver open it directly.
  				Uri mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
  				ContentResolver cr = this.getContentResolver();
  				Bitmap bitmap = null;
 
  				BitmapFactory.Options options = new BitmapFactory.Options();
  				// A sample size of 2 halves each side, e.g. a 4000x3000 photo decodes as
  				// 2000x1500, a quarter of the pixels.
  				options.inSampleSize = 2;
 
  				try {
  					bitmap = BitmapFactory.decodeStream(cr.openInputStream(mUri),null,options);
  				 } catch (FileNotFoundException e) {
  					 e.printStackTrace();
  				 }
  				createNewImg(mUri.getPath(), bitmap);
  			}
 
  		}else if(requestCode==PHOTO){

  			if(resultCode ==  Activity.RESULT_OK){
  				Uri imageUri = data.getData();
  				Bitmap bitmap = null;
  				String imagePath=null;
  				ContentResolver cr = this.getContentResolver();
 
  				// The DATA column gives the file path, which createNewImg needs to read the EXIF
  				// orientation.
  				String[] proj = { MediaStore.Images.Media.DATA };
  				CursorLoader loader = new CursorLoader(this, imageUri,
  						proj, null, null, null);
  				Cursor cursor = loader.loadInBackground();
  				// -1 when there is no cursor or no such column, which leaves imagePath null, so
  				// nothing is sent to the page.
  				int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
  				if (column_index >= 0 && cursor.moveToFirst())
  					imagePath =cursor.getString(column_index);
 
  				BitmapFactory.Options options = new BitmapFactory.Options();
  				options.inSampleSize = 2;
  				if (cursor != null)
  					cursor.close();
  				try {
  					// The pixels come from the content URI; the path found above is used only for
  					// the EXIF data.
  					bitmap = BitmapFactory.decodeStream(cr.openInputStream(imageUri),null,options);
  				 } catch (FileNotFoundException e) {
  					 e.printStackTrace();
  				 }
 
  				// A pick with no file path or no picture (any file may be picked) leaves the page as it was.
  				if (imagePath != null && bitmap != null)
  					createNewImg(imagePath,bitmap);
  			}
  		}else if(requestCode==QR){
  			if(resultCode ==RESULT_OK){
  				// This branch reads the credentials again from preferences rather than using the
  				// static copies.
  				SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
  		        String prefUsername = prefs.getString("username", "");
  		        String prefComid = prefs.getString("comid", "");
  		        Bundle bundle = data.getExtras(); 
  				String scanResult = bundle.getString("result");
  				Log.e("Tag", "scanResult=" + scanResult);
  				// Only the text before the first comma is sent, escaped, as seq, e.g. A123,room5
  				// gives seq = 'A123'; a result with no comma is sent whole.
  				String[] fields=scanResult.split(",");
  				cordovaWebView.sendJavascript(
  					"javascript:{ "+
  					"ausername = '"+prefUsername+
  	  				"'; comid = '"+prefComid+
  					"'; seq = '"+escapeJs(fields[0])+
  					"';qrBack();}"
  				);
  			}
  		}

  		// Every result still reaches CordovaActivity, including the three handled above.
  		super.onActivityResult(requestCode, resultCode, data);
  	}
  	
  	private void createNewImg(String path, Bitmap bitmap){
  		try {
  			ExifInterface exif= new ExifInterface(path);
  			int degree=0;
  			Matrix matrix=new Matrix();
  			int width, height;
  			Bitmap tmpBitmap;
  			// Any other value, including undefined or mirrored orientations, leaves degree at 0,
  			// which rotates nothing.
  			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
 
  			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
  				degree = 90;
  			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
  				degree = 180;
  			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
  				degree = 270;
  			}
 
  			width=bitmap.getWidth();
  			height=bitmap.getHeight();
 
  			matrix.setRotate(degree);
  			// A 90 or 270 degree rotation swaps the sides, e.g. 2000x1500 becomes 1500x2000;
  			// filtering smooths the resampled pixels.
  			tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  			String imgBase64 = getBitmapStrBase64(tmpBitmap);
  			// Stores the data URL in the page global pic1 and then calls the page's picBack.
  			cordovaWebView.sendJavascript(
  				"javascript:{ pic1 ='data:image/jpeg;base64," +
  					imgBase64+
  					"';picBack();}"
  			);

  		 } catch (FileNotFoundException e) {
  			e.printStackTrace();
  		 }catch (IOException e) {
  	  			e.printStackTrace();
  	  		 }
  	
  	}
  	
    public static String getBitmapStrBase64(Bitmap bitmap) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on it; NO_WRAP leaves out
        // line breaks so the text fits in one JavaScript string literal.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
  	
	/**
	 * Writes the decoded bytes to the Templmages folder on external storage with fileName appended
	 * as given; if the folder is missing, the open fails and only a stack trace is printed.
	 */
	public void saveBitmapStrBase64(String base64Bitmap,String fileName){
		String[] strarr = fileName.split("/");
		FileOutputStream ou = null;
		try {
			ou = new FileOutputStream(Environment.getExternalStorageDirectory()+"/Templmages/"+fileName);
			byte[] c=Base64.decode(base64Bitmap.getBytes(),Base64.DEFAULT);
			Bitmap decodeByteArray = BitmapFactory.decodeByteArray(c, 0, c.length);
			ou.write(c);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps through the page history; on the first page it opens MyfareActivity
			// and closes this screen. False is returned for every key.
			if (inventory_wv01.canGoBack()) {
				inventory_wv01.goBack();
			} else {
				startActivity(new Intent(this, MyfareActivity.class));
				finish();
			}
		}
		return false;
	}
	
    @Override
    public void onDestroy() {
        if (inventory_wv01 != null) {
        	// Destroyed before super.onDestroy so it is released while the activity still exists.
        	inventory_wv01.destroy();
        }
        super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
	
	@Override
	public Object onMessage(String id, Object data) {
        // Only the exit message has an effect; every id returns null.
        if ("exit".equals(id)) {
            super.finish();
        }
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
        // Cancel any previously pending activity.
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(activityResultRequestCode, Activity.RESULT_CANCELED, null);
        }
        activityResultCallback = plugin;
	}

	@Override
	public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        setActivityResultCallback(plugin);
        try {
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) { // E.g.: ActivityNotFoundException
            // Clears the callback so a launch that fails does not leave the plugin waiting, then
            // rethrows.
            activityResultCallback = null;
            throw e;
        }
	}

	@Override
	public boolean hasPermission(String permission) {
        Log.d("hasPermission",permission);
		// Reports every permission as not held; the two request methods below only log.
		return false;
	}
	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		Log.d("requestPermission",plugin.toString() + " " + requestCode + " " + permission);

	}

	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        Log.d("requestPermissions",plugin.toString() + " " + requestCode + " " + permissions);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
