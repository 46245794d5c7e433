/*
 * Shows the details of one mail or parcel record on a single screen. On creation it reads extcode,
 * comid and hid from the launching intent and builds a GET query from them. It runs the request
 * off the UI thread through RemoteProc while a progress dialog is up. The body goes to the
 * callback dc, which parses the JSON and fills the labels, the type text, the pickup state and a
 * signature shown either as a photo or as drawn content. A failed or empty request shows an alert.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_mail_received_detail extends Activity {
	
    /**
     * Set once in onCreate from the intent extras and used only to build the request query.
     */
    public String extcode;
    public String comid; 
    public String ihid;     
    
    //查询	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mail_received_detail);
        
        Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	this.extcode = bundle.getString("extcode");
    	this.comid   = bundle.getString("comid");
    	// The resident id arrives under the key "hid", not "ihid".
    	this.ihid    = bundle.getString("hid");

    	try {
    		// The checked exception is required by URLEncoder.encode, and its catch below skips
    		// the request entirely, so the screen stays unfilled.
    		String ihid_  = URLEncoder.encode(this.ihid.trim(), "utf-8");  	    
        	String extcode_  = URLEncoder.encode(this.extcode, "utf-8");  	    
        	
            // The already encoded extcode is encoded a second time, so a '%' from the first pass
            // becomes "%25" in the query.
            String extcode_no = URLEncoder.encode(extcode_.trim(), "utf-8");    	        	
            
            // comid goes into the query trimmed but not encoded, while hid and extcode are
            // encoded.
            String req_str = "/mobile_and/get_mail_detail.php?extcode="+extcode_no+"&comid="+this.comid.trim()+"&hid="+ihid_.trim();            
    	    // The path is appended to the base address held in MyfareStartup.location_str.
    	    getData(MyfareStartup.location_str+req_str);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }     	    
    }

    /**
     * Runs from RemoteProc.onPostExecute, so it is on the UI thread and may touch views directly.
     */
    HttpCallback dc = new HttpCallback() {

        @Override
        public void OnSuccess(String result) throws JSONException {
        	//載入資料至TextView

        	JSONObject jsonObject = new JSONObject(result);
        	// Only a response whose func is "mail_detail" updates the screen; any other value is
        	// ignored silently.
        	String func = jsonObject.getString("func");
        	
            if (func.equals("mail_detail")){
         		// data is read as a string and parsed again, so it may come as a JSON array or as
         		// a string holding one. Each element writes the same views, so with several
         		// elements the last one's values remain.
         		JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
         		for (int i=0;i<jsonArray.length();i++){
         			jsonObject = jsonArray.getJSONObject(i);
         		
         			((TextView)findViewById(R.id.mail_mail_received_textView1)).setText(jsonObject.getString("extcode"));    //掛號號碼
         			((TextView)findViewById(R.id.mail_mail_received_textView2)).setText(jsonObject.getString("rec_datetime"));        //郵件收到時間
         			((TextView)findViewById(R.id.mail_mail_received_textView4)).setText(jsonObject.getString("source"));        //寄件人單位名稱
         			((TextView)findViewById(R.id.mail_mail_received_textView5)).setText(jsonObject.getString("sender_addr"));        //寄件人地址
                 
         			String ptype_str = "";
         			String ptype_def = jsonObject.getString("ptype");         			         			         			
         			String package_size = "";         			         			         			
        			// Maps ptype codes to display names; a code not in the map makes map.get
        			// return null for the type label.
        			Map<String, String> map = new HashMap<String, String>();
        			map.put("1", "信函");
        			map.put("2", "印刷品");
        			map.put("3", "小包");
        			map.put("4", "包裹");
        			map.put("5", "掛號");
        			map.put("6", "衣物");
        			map.put("100", "物品交存");
        			map.put("101", "現金");
                    
        			// Codes 1 to 6 take the size text from remark2, codes 100 and 101 from
        			// remark4. Any other code leaves package_size empty.
        			switch(ptype_def){
        			case "1":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "2":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "3":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "4":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "5":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "6":
                     	package_size = jsonObject.getString("remark2");
                     	break;
        			case "100":
        				package_size = jsonObject.getString("remark4");
                     	break;
        			case "101":
        				package_size = jsonObject.getString("remark4");
                     	break;
        			}        			
        			
        			ptype_str = map.get(ptype_def); 
        			((TextView)findViewById(R.id.mail_mail_received_textView6)).setText(ptype_str);        //郵件類型
        			
        			
        			TextView ihid_tv = ((TextView)findViewById(R.id.mail_mail_received_textView7));
        			ihid_tv.setText(jsonObject.getString("hid")+" "+jsonObject.getString("receiver"));    //收件人戶號 姓名                        			   
        			
        			// intcode gives the direction of the item: 0 in from outside, 1 out from a
        			// resident, 2 between residents. Other values leave the label empty.
        			String rec_type = jsonObject.getString("intcode");
        			String rec_type_str = "";
        			
        			if (rec_type.equals("0")){
        				rec_type_str = "外->住戶";
        			}else if(rec_type.equals("1")){
        				// For outgoing items the receiver line drops the household id and shows a
        				// visitor label with the receiver name instead.
        				ihid_tv.setText("外賓  / "+jsonObject.getString("receiver"));
        			   
       				    rec_type_str = "住戶->外";
        			}else if(rec_type.equals("2")){
       				    rec_type_str = "住戶->住戶";
        			}

        			((TextView)findViewById(R.id.mail_mail_received_textView9)).setText(rec_type_str);        //郵件異動類型             
        			
        			String p_remark = package_size;
        			// org.json's getString turns a JSON null into the text "null", so that text is
        			// cleared here and for remark below.
        			if (p_remark.equals("null")){
        				p_remark = "";
        			}
        			((TextView)findViewById(R.id.mail_mail_received_textView10)).setText(p_remark);               //物品尺寸      
                 
        			((TextView)findViewById(R.id.mail_mail_received_textView11)).setText(jsonObject.getString("release_datetime"));        //郵件領取時間
                 
        			String pstate = jsonObject.getString("pstate");
        			String pstate_str = "";
        			// pstate codes 0, 1, 2, 3 and 99 each map to a pickup status text. An unlisted
        			// code shows an empty label.
        			if (pstate.equals("0")){
        				pstate_str = "未領取";
        			}else if(pstate.equals("1")){
        				pstate_str = "收件人領件簽收";
        			}else if(pstate.equals("2")){
        				pstate_str = "代領人領件簽收";
        			}else if(pstate.equals("3")){
        				pstate_str = "轉寄郵差簽收";
        			}else if(pstate.equals("99")){
        				pstate_str = "未領取退件簽收";
        			}

        			((TextView)findViewById(R.id.mail_mail_received_textView12)).setText(pstate_str);        			//領取狀態			
        			
        			String p_rle_remark = jsonObject.getString("remark");
        			if (p_rle_remark.equals("null")){
        				p_rle_remark = "";
        			}
        			((TextView)findViewById(R.id.mail_mail_received_textView13)).setText(p_rle_remark);        			//領取備註        			        			
               
                    String sign_str = jsonObject.getString("sign");
                    // Only the first path segment of sign picks the mode. For example
                    // "item_photo/a.jpg" gives "item_photo" and shows a photo; a value with no '/'
                    // is compared whole.
                    String[] sign_parts = sign_str.split("/");                 
                    String sign_folder = sign_parts[0];                                    
                                      
                    if (sign_folder.equals("item_photo")){        //取影像做簽章機制
                       ImageView signImageView = (ImageView) findViewById(R.id.imageView1);
                       SignView  sv            = (SignView) findViewById(R.id.SignView);
                       
                       // The photo replaces the hand-drawn signature area.
                       sv.setVisibility(View.GONE);
                       signImageView.setVisibility(View.VISIBLE);
                       
                       // The full sign path is loaded from the "/twibm_api/" folder under the base
                       // address. It is scaled to fit within 600 by 400.
                       Picasso.with(getApplicationContext())
                              .load(MyfareStartup.location_str+"/twibm_api/"+jsonObject.getString("sign"))
                              .resize(600,400)
                              .centerInside()
                              .into(signImageView);
                    }else{                                      //做手繪簽章機制
             			// For any other sign value the whole string is handed to the SignView as
             			// its draw content.
             			SignView signView = (SignView)findViewById(R.id.SignView);
                        signView.setDrawContent(jsonObject.getString("sign"));
                    }
         		}
            }           
        }

        @Override
        public void onFail() {
            // Called for a null, empty or unparsable response, and for any exception thrown while
            // OnSuccess fills the screen.
            ShowDialog("系統提示","無法連線請稍後再試!");
        }
    };     
    
    /**
     * Starts one background request per call. Its result arrives asynchronously through dc.
     */
    public void getData(String urlstr) {     
    	//呼叫網路資料庫，抓取相關資料  
        new RemoteProc(this, dc).execute(urlstr);    	        
    }
   
    /**
     * Follows the AsyncTask order: onPreExecute shows the dialog, doInBackground fetches, and
     * onPostExecute dismisses it and hands the body to the callback.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {            
    	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;  
        private ProgressDialog mProgressDialog;  
        private Context context = null;   
        HttpCallback dc         = null;

        public RemoteProc(Context context,HttpCallback dc) {            	  
            this.context   = context; 
            this.dc        = dc;
            // The dialog is built with the activity context, so it must be made and shown on the
            // UI thread before the task runs.
            mProgressDialog = new ProgressDialog(context);  
            mProgressDialog.setMessage("處理中...");  
            mProgressDialog.setIndeterminate(false);  
            mProgressDialog.setMax(100);  
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
            mProgressDialog.setCancelable(true);          
        }        

        @Override  
        protected void onPreExecute() {  
            super.onPreExecute();      
            mProgressDialog.show();
        } 
        
        @Override
        protected String doInBackground(String... urlstr) {
       	   	/*此方法会在onPreExecute方法之后执行，并且运行在后台模式，此方法主要做耗时操作*/
            // Create a new HttpClient and GET request
            HttpClient httpClient = new DefaultHttpClient();
            // Only the first URL argument is used, trimmed of surrounding spaces.
            HttpGet httpGet = new HttpGet((urlstr[0].trim()));
            // Stays null unless the status is 200 and the body was read; network errors are
            // printed and also leave it null.
            String content = null;
             try {      	    
          	    HttpResponse response = httpClient.execute(httpGet);
          	    // Get the status of the request we just executed
          	    int status = response.getStatusLine().getStatusCode();

          	    // Check the status for success <200 Success>
          	    if (status == HttpStatus.SC_OK) {
              	    // Convert the result into a string and pass it back to the UI thread
              	    content = EntityUtils.toString(response.getEntity());
          	    }
             	} catch (Exception e) {
          	      e.printStackTrace();
          	}
             return content;
        }

        @Override
        protected void onProgressUpdate(String... progress) {              
            // Expects a numeric string, since progress[0] is parsed as an int.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));              
        }
        
        @Override
        protected void onPostExecute(String result) {  
           /*在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
             onPostExecute不可以在doInBackground 中被显示调用，  
            后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户.*/            	   
        	try {
               // The dialog is dismissed before the result is checked, so it closes on success and
               // failure alike.
               mProgressDialog.dismiss();
       		   mProgressDialog = null;
               // A null result throws here, and the catch below routes it to onFail just like an
               // empty body.
               if (!result.equals("")){
                   this.dc.OnSuccess(result);
               }else{
            	   this.dc.onFail();
               }           
            }catch(Exception e){
            	 // Also catches JSONException and runtime errors raised inside OnSuccess, so a
            	 // malformed response ends in the failure dialog.
            	 this.dc.onFail();
            }
           
        }
    }
  
    /**
     * Builds a one-button alert. The button's listener does nothing beyond the dialog's own
     * dismissal on click.
     */
    public  void  ShowDialog(String title,String msg) {
    	//信息显示
    	try {
           AlertDialog.Builder ad_srvmsg = new AlertDialog.Builder(this);
           ad_srvmsg.setTitle(title);
           ad_srvmsg.setMessage(msg);
           ad_srvmsg.setPositiveButton("確定",
    		      new DialogInterface.OnClickListener() {
    		      public void onClick(DialogInterface dialog,int i) {
    		      } } );
           ad_srvmsg.show();          
       } catch(Exception e) { 
    	   // Exceptions from building or showing the dialog, for example after the activity has
    	   // gone, are only printed.
    	   e.printStackTrace();
     } 	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	 }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the application class so it can track whether an activity is in
		// the foreground; paired with the pause call below.
		MyfareApp.activityResumed(); // On Resume notify the Application
	}
	

	@Override
	protected void onPause() {
		super.onPause();		
		MyfareApp.activityPaused(); // On Pause notify the Application
	}    
}
