/*
 * Shows the detail of one repair thread by reading the stored username and password and the thread
 * id passed in the launching intent, then fetching data through two chained HTTP GET requests run
 * by RemoteProc. The first request answers with func "iintid" and a comid, which the shared
 * callback uses to send the second request; its "publist_detail" answer refills mList and the
 * reply, execution and completion time labels. SpecialAdapter draws each entry with reply and
 * delete buttons. Deleting calls a server URL and then restarts the whole chain, as does a result
 * code of 10 from the reply screen.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

public class Myfare_repair_admin3_detail extends Activity {
	
	private SpecialAdapter mSimpleAdapter;
	/**
	 * Backing list shared by the adapter and the callback; the adapter holds this same reference,
	 * so the callback changes it in place and then calls notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public String uname, upass;
	/**
	 * Thread id from the "threadid" extra, sent in the detail request and passed on to the reply
	 * screen and the delete URL.
	 */
	public String sthreadid;
	/**
	 * Set only by an "iintid" response and used at once to build the detail request.
	 */
	public String comid;
	public String iintid;
	/**
	 * The activity itself, kept so the anonymous callback and listeners can pass it as the Context
	 * for new tasks.
	 */
	public Context cont;
	public int threadid;
	private ListView mListView;
	/**
	 * Reassigned to a fresh map on each loop pass of OnSuccess, so every list entry is a distinct
	 * map.
	 */
	private HashMap<String, String> item;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.main_repair_admin3_detail);
		this.cont = this;
		this.threadid = 0;
		
		// Missing keys give empty strings, which are then trimmed, encoded and sent as empty query
		// values.
		SharedPreferences preferences = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = preferences.getString("username", "");
		upass = preferences.getString("password", "");
		
		
		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras with a String "threadid"; without extras getExtras returns
		// null and this line throws.
		sthreadid = (String) bundle.get("threadid");


		//2.指定列表绑定的元素
		mListView = (ListView)findViewById(R.id.main_repair_admin1_detail_listview1);		
		// The from and to arrays pair up by index, and getView reads keyIds by position, so index
		// 3 must stay the place view and index 4 the problem view.
		mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_repair_admin3_detail_list,     
			new String[] {"from", "date","title","splace","sproblem", "content", }, 
			new int[] {R.id.main_repair_publist_list_detail_textView1, R.id.main_repair_publist_list_detail_textView2,R.id.main_repair_publist_list_detail_textView3,
					R.id.splace,R.id.problem,R.id.main_repair_publist_list_detail_textView4}
		);
	//---------------控件部分-----------------	
		mListView.setItemsCanFocus(true);	
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		
		//呼叫http讀取PHP檔案
		new RemoteProc(this,callback).execute(
		MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + 
			FnToolString.encode(uname.trim()) + 
			"&passwd=" +
			FnToolString.encode(upass.trim()) +
			"&ident=1"); 
		
		// A row click only shows a fixed dialog; the row's map comes from SpecialAdapter.getItem.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position 
					, long id) {
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);				
				ShowDialog("TEST","Dialogue Clicked!");
			}
		});
	}
	
	//8.輔助方法2: 回覆結果處理
		HttpCallback callback = new HttpCallback() {		
			// Serves both requests and tells them apart by the "func" field of the JSON reply.
			@Override
			public void OnSuccess(String result) throws JSONException {
				//自行處理result
				mList.clear();
				// The list is emptied before parsing, so a reply with func "iintid" or any other
				// value also leaves the list empty until the detail reply arrives.
				mSimpleAdapter.notifyDataSetChanged();
				JSONObject jObject = new JSONObject(result);
					String func = jObject.getString("func");
					//取現有資料
					if(func.equals("publist_detail")) {
						JSONArray jsonarray = new JSONArray(jObject.getString("data"));
						
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jsonobject = jsonarray.getJSONObject(i);
							item = new HashMap<String, String>();
							
							StringBuilder splace = new StringBuilder(jsonobject.getString("splace"));
							StringBuilder sproblem = new StringBuilder(jsonobject.getString("sproblem"));
							// Joins class and name with a dash, for example "A" and "B" give "A -
							// B".
							StringBuilder equip_class_name = new StringBuilder(jsonobject.getString("equip_class").concat(" - ").concat(jsonobject.getString("equip_name")));
							StringBuilder equip_abnormal = new StringBuilder(jsonobject.getString("equip_abnormal"));
							
							// The sender line is hid and author joined by one space.
							String from = jsonobject.getString("hid").concat(" ").concat(jsonobject.getString("author"));
							String date = jsonobject.getString("fdatetime");
							String title = jsonobject.getString("ftitle");
							String content = jsonobject.getString("fcontent");
							String editable = jsonobject.getString("editable");
							
							// 已刪除的項目不列出
							if(!jsonobject.getString("deleted").equals("1")){
								item.put("accesskey", jsonobject.getString("accesskey"));
								item.put("threadid", jsonobject.getString("threadid"));
								item.put("fcontent2", jsonobject.getString("fcontent2"));
								item.put("from", from);
								item.put("date", date);
								item.put("title", title);
								item.put("content", content);
								item.put("editable", editable);
								item.put("picurl", jsonobject.getString("picurl"));
								item.put("deleted", jsonobject.getString("deleted"));
								item.put("author", jsonobject.getString("author"));
								item.put("equip_class_name", equip_class_name.toString());
								item.put("equip_abnormal", equip_abnormal.toString());
								item.put("splace", splace.toString());
								item.put("sproblem", sproblem.toString());
								
								// getString turns a JSON null into the text "null", so both "" and
								// "null" count as absent; the labels are updated once per
								// qualifying entry, so the last entry with a non-empty time wins.
								if((!jsonobject.getString("threadid").equals("")) && (!jsonobject.getString("threadid").equals("null"))){
									TextView text_reply = (TextView) findViewById(R.id.text_reply);
									if((!jsonobject.getString("replytime").equals("")) && (!jsonobject.getString("replytime").equals("null"))){
										text_reply.setText("回覆時間 : " + jsonobject.getString("replytime"));
									}
									TextView text_exec = (TextView) findViewById(R.id.text_exec);
									if((!jsonobject.getString("actiontime1").equals("")) && (!jsonobject.getString("actiontime1").equals("null"))){
										text_exec.setText("執行時間 : " + jsonobject.getString("actiontime1"));
									}
									TextView text_done = (TextView) findViewById(R.id.text_done);
									if((!jsonobject.getString("actiontime2").equals("")) && (!jsonobject.getString("actiontime2").equals("null"))){
										text_done.setText("完成時間 : " + jsonobject.getString("actiontime2"));
									}
								}
								
								mList.add(item);
							}
									
						}
						mSimpleAdapter.notifyDataSetChanged();	
					}
					else if(func.equals("iintid")){
						
						// Starts the second request; comid and the thread id are trimmed but not
						// encoded, while the username is encoded and sent as iintid.
						comid = jObject.getString("comid");
						new RemoteProc(cont, callback).execute(
						MyfareStartup.location_str + "/mobile_and/u_publist_detail.php?comid=" + comid.trim() + "&iintid=" +
						FnToolString.encode(uname.trim()) +
						"&threadid=" +
						sthreadid.trim() +
						"&ident=1"
						);
						
						Log.e("3所帶的參數",MyfareStartup.location_str + "/mobile_and/u_publist_detail.php?comid=" + comid.trim() + "&iintid=" +
								FnToolString.encode(uname.trim()) +
								"&threadid=" +
								sthreadid.trim() +
								"&ident=1"
								);
					}
				
			}
			
			// Also reached from onPostExecute when the body is empty or null, not only on network
			// failure.
			@Override
			public void onFail() {
				// 自行處理連線失敗Fail
				ShowDialog("系統提示", "無法連線請稍後再試!");
			}
		};
	
	//5.非同步連線獲取遠端資料

		public class RemoteProc extends AsyncTask<String, String, String> {	

			public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
			HttpCallback callback = null;
			private ProgressDialog mProgressDialog;
			private Context context;

			/**
			 * Builds the progress dialog here, so the task must be constructed on the UI thread
			 * with a Context that can host a dialog.
			 */
			public RemoteProc(Context context, HttpCallback callback) {
				this.context = context;
				this.callback = callback;
				//---建立進度對話框---
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setMessage("處理中...");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Cancelling the dialog only hides it; the request keeps running and onPostExecute
				// still calls the callback.
				mProgressDialog.setCancelable(true);
			}
			
			//3.執行背景工作(連線與取資料)
			@Override
			protected String doInBackground(String... aurl) {
				String result = null;
				HttpClient httpClient = null;
				// Only the first URL argument is used.
				HttpGet httpGet = new HttpGet(aurl[0]);
                
        		try{
        			httpClient = new DefaultHttpClient();
        			HttpResponse httpResponse = httpClient.execute(httpGet);
        			// Any status other than 200 leaves result null.
        			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
        				result = EntityUtils.toString(httpResponse.getEntity());
            		}
        		}
        		catch (Exception e){
        		e.printStackTrace();
        		}
				
				
				return result;
			}
			
			//2.選單資料準備中
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog.show();

			}
			
			//4.更新連線資料
			@Override
			protected void onProgressUpdate(String... values) {
				mProgressDialog.setProgress(Integer.parseInt(values[0]));
			}
			
			//4.更新連線結束
			@Override
			protected void onPostExecute(String result) {
				// Dismissal errors are ignored so the callback below still runs.
				try{
				  mProgressDialog.dismiss();
				  mProgressDialog = null;
			    } 
				  catch (Exception e) {
	    		}
				try{
					 // A null result makes equals throw, which the outer catch turns into onFail;
					 // an empty body calls onFail directly.
					 if(!result.equals("")){
						 
						 try {
								// A JSONException from parsing is only printed, so bad JSON shows
								// no dialog and leaves the list as OnSuccess left it.
								callback.OnSuccess(result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						  } 
						  else{
							callback.onFail();
							// 連線失敗Fail!!
						  }
				  }catch (Exception e) {
				          callback.onFail();
				  }
		}
	}

	/**
	 * Runs any URL through the shared callback, so the reply must carry a "func" the callback
	 * knows or only the list clearing happens.
	 */
	public void getData(String url){
			new RemoteProc(this,callback).execute(
					url); 
	}
	
	//ShowDialog
    public void ShowDialog(String title, String msg) {
		// 設定顯示的畫面
		try {
			// Any exception while building or showing the dialog is printed, not rethrown.
			AlertDialog.Builder adlg = new AlertDialog.Builder(Myfare_repair_admin3_detail.this);
			adlg.setTitle(title);                 
			adlg.setMessage(msg);                
			adlg.setPositiveButton("確定", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Empty
					}
					});
			// 顯示訊息
			adlg.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reads rows straight from the passed list and builds each row view itself rather than using
     * SimpleAdapter's own binding.
     */
    public class SpecialAdapter extends SimpleAdapter {

		private List<? extends Map<String, ?>> data;
		private int[] keyIds;
		private String[] keys;
		LayoutInflater mInflater;
	 
		public SpecialAdapter(Context context, 
		                      List<? extends Map<String, ?>> data, int resource, 
		                      String[] from, int[] to) {
			
			super(context,  data,  resource,  from,  to);	
			mInflater = LayoutInflater.from(context);
			this.data = data;
			this.keys = from;
			this.keyIds = to;
			
		}	
	  
		 public int getCount() {
			 return this.data.size();
		 }
		
		
		 public Object getItem(int position) {
			 return this.data.get(position);
		 }
	  
		
		 public long getItemId(int position) {
			 return position;
		 }
	  
		 
	   /**
	    * Reuses convertView through a ViewHolder stored as its tag, so findViewById runs only when
	    * a row is first inflated.
	    */
	   public View getView(final int position, View convertView, ViewGroup parent) {
				 
				View v = convertView;
				final ViewHolder holder;
				 
				if (convertView == null) {		    	 
					holder = new ViewHolder();
					// Always inflates the detail row layout, whatever resource was given to the
					// constructor.
					v = mInflater.inflate(R.layout.main_repair_admin3_detail_list, null);				
					
					// keyIds order is from, date, title, place, problem, content, matching the
					// constructor's to array.
					holder.name = (TextView) v.findViewById(this.keyIds[0]);
					holder.date = (TextView) v.findViewById(this.keyIds[1]);
					holder.title= (TextView) v.findViewById(this.keyIds[2]);
					holder.equip_class_name= (TextView) v.findViewById(this.keyIds[3]);
					holder.equip_abnormal = (TextView) v.findViewById(this.keyIds[4]);
					holder.description = (TextView) v.findViewById(this.keyIds[5]);
					holder.picture1 = (ImageView) v.findViewById(R.id.main_repair_publist_list_detail_pic1);
					holder.picture2 = (ImageView) v.findViewById(R.id.main_repair_publist_list_detail_pic2);
					holder.picture3 = (ImageView) v.findViewById(R.id.main_repair_publist_list_detail_pic3);
					holder.replyButton = (Button) v.findViewById(R.id.main_repair_publist_detail_list_btn1);
					holder.deleteButton = (Button) v.findViewById(R.id.main_repair_publist_detail_list_btn2);

					v.setTag(holder);
				 } 
				 else {
					 holder = (ViewHolder)convertView.getTag();
				 }	

				 holder.name.setText( this.data.get(position).get("from").toString() );
				 
				 //控制是否顯示刪除線 0:未刪除 1:已刪除
				 if( this.data.get(position).get("deleted").toString().equals("1")){
					 holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				 }
				 
				 
				 holder.date.setText( this.data.get(position).get("date").toString() );
				 if( this.data.get(position).get("deleted").toString().equals("1")){
					 holder.date.setPaintFlags(holder.date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				 }
				 
				 
				 holder.title.setText( this.data.get(position).get("title").toString() );
				 if( this.data.get(position).get("deleted").toString().equals("1")){
					 holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				 }
				 
				 holder.description.setText("說明 : " + this.data.get(position).get("content").toString() );
				 if( this.data.get(position).get("deleted").toString().equals("1")){
					 holder.description.setPaintFlags(holder.description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				 }
				 
				 // not deleted and not editable: the delete button is disabled
				 if ( this.data.get(position).get("deleted").toString().equals("0") && this.data.get(position).get("editable").toString().equals("0")  ) {	 
					 holder.deleteButton.setEnabled(false);
				 }else{
					 holder.replyButton.setEnabled(true);//enable
					 holder.deleteButton.setEnabled(true);//enable
				 }

				 // show place and problem of the last item, or its equipment when both are empty
				 if(this.data.get(this.data.size()-1).get("splace").toString().equals("") && this.data.get(this.data.size()-1).get("sproblem").toString().equals("")){
					 holder.equip_class_name.setText(this.data.get(this.data.size()-1).get("equip_class_name").toString());
					 holder.equip_abnormal.setText(this.data.get(this.data.size()-1).get("equip_abnormal").toString());
				 }
				 else{
					 holder.equip_class_name.setText(this.data.get(this.data.size()-1).get("splace").toString());
					 holder.equip_abnormal.setText(this.data.get(this.data.size()-1).get("sproblem").toString());
				 }


								
				 // Loads a picture only for entries not deleted with a non-empty picurl; for
				 // example "../upload/a.jpg" becomes "upload/a.jpg" and is fetched from
				 // location_str plus "/upload/a.jpg", because replace removes every "../".
				 if( this.data.get(position).get("deleted").toString().equals("0")  && ( !this.data.get(position).get("picurl").equals("") )  ) {
					 String new_picurl = this.data.get(position).get("picurl").toString().replace("../", "");
					 Picasso.with(parent.getContext())
	                 .load(MyfareStartup.location_str +"/" + new_picurl.trim())														                  
	                 .resize(1920,1080)
	                 .centerInside()													 
	                 .into(holder.picture3);      					 
				 }else{														
					 // Clears all three images so a recycled row shows no picture from an earlier
					 // entry.
					 holder.picture1.setImageDrawable(null);
					 holder.picture2.setImageDrawable(null);
					 holder.picture3.setImageDrawable(null);
				 }


				 //編輯與刪除按鈕的ClickListener
				 holder.replyButton.setOnClickListener(new ItemButton_Click(position,this.data.get(position).get("accesskey").toString()));
				 holder.deleteButton.setOnClickListener(new ItemButton_Click_Del(this.data.get(position).get("author").toString(),sthreadid,this.data.get(position).get("accesskey").toString(),this.data.get(position).get("date").toString()));
				   
				 return v;
				 
		  }
		   
		    //註冊事件：新查看按鈕的ClickListener
		    class ItemButton_Click implements View.OnClickListener {
				private int position;
			    private String accessKey;
				     
				ItemButton_Click(int pos,String accessKey) {
			       this.position = pos;
			       this.accessKey = accessKey;
			  }
			     
			  public void onClick(View v) {
				  Intent intent = new Intent(Myfare_repair_admin3_detail.this, Myfare_repair_popup_db_admin.class);
	              intent.putExtra("sthreadid",sthreadid);
				  intent.putExtra("accesskey",this.accessKey);
				  startActivityForResult(intent, 0);
			  }	     
	    }	
		    
		  //註冊事件：刪除按鈕的ClickListener(實際執行動作)
			class ItemButton_Click_Del implements View.OnClickListener {
				private String name;
				private String tid;
				private String aid;
				private String sdate;
				
			    ItemButton_Click_Del(String name,String tid,String aid,String sdate) {
			       this.name = name;       
			       this.tid = tid;    
			       this.aid = aid;  
			       this.sdate = sdate;  
			    }
				
				/**
				 * Author, access key and thread id are trimmed but not encoded; only the date goes
				 * through URLEncoder, which turns a space into "+", for example "a b" becomes
				 * "a+b".
				 */
				public void onClick(View v) {
					String url = MyfareStartup.location_str +"/mobile_and/del_formx_item.php?aname=" +
							name.trim() +  "&akey=" +
							aid.trim() +  "&tkey=" +
							tid.trim() +  "&fdate=" +
							URLEncoder.encode(sdate.trim());
					// The refresh below starts right after the delete request is sent, not when it
					// finishes.
					new Myfare_Execurl(cont).execute(url);//呼叫刪除網址
					//再次刷新列表
					new RemoteProc(cont, callback).execute(
							MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + 
								FnToolString.encode(uname.trim()) + 
								"&passwd=" +
								FnToolString.encode(upass.trim()) +
								"&ident=1"); 
				}
			}

	}

	/**
	 * Caches a row's views so getView can rebind without looking them up again.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView title;
		public ImageView picture1;
		public ImageView picture2;
		public ImageView picture3;
		public TextView equip_class_name;
		public TextView equip_abnormal;
		public TextView description;
		public Button replyButton;
		public Button deleteButton;
	}
	
	//当这个Activity执行完startActivity的返回的方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10 triggers a reload, whatever the request code; the reload reruns the
		// login check and then the detail request.
		if(resultCode == 10) {
			//重新更新list的结果列表
			 new RemoteProc(this,callback).execute(
					 MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + 
								FnToolString.encode(uname.trim()) + 
								"&passwd=" +
								FnToolString.encode(upass.trim()) +
								"&ident=1"); 
		}
		
	}
	
	//通知應用程式此畫面已恢復
	@Override
	protected void onResume() {
		super.onResume();
		// Reports to MyfareApp that this screen is in front; onPause reports the opposite.
		MyfareApp.activityResumed();
	}

	//通知應用程式此畫面已暫停
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}		
	
}
