/*
 * Shows a checkable list of held mail and parcels for one household, loaded from a remote service,
 * and passes the checked items' codes to a detail page. onResume starts a RemoteProc, which posts
 * a form on a background thread and hands the response body to the HttpCallback dc. dc then
 * rebuilds mList and a new myAdapter and sets which rows are checked. Checked state is kept in two
 * places, the ListView's checked positions and the adapter's map, and both the load and
 * onItemClick keep them equal. Returning from the detail page sets callback in onActivityResult,
 * which Android runs before the onResume that reloads, so the reload keeps the earlier checks
 * instead of checking every row.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row click listener; the list is in multiple choice mode, so isItemChecked
 * reports each checked row.
 */
public class Myfare_mail_deliver extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Read from the launching intent and sent with every request; a response with status iintid
	 * replaces ihid and comid but not iptype.
	 */
	public String ihid,comid,iptype;
	/**
	 * Sent in the request data only when iptype is total; otherwise iptype itself is sent as
	 * ptype.
	 */
	private String iit2;
	private myAdapter mSimpleAdapter;
	/**
	 * One map of strings per row, shared by the adapter, the confirm button and the reload; it is
	 * cleared and refilled on each load.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private ListView mListView;
	public Context cont;
	private String TAG = "Myfare_mail_deliver";
	private HashMap<String, String> item;
	/**
	 * False until the detail page returns; while false, a load checks every row, and once true, a
	 * load keeps checked only the rows that were checked before.
	 */
	private  boolean callback=false;
	/**
	 * Row count, set after each load and again when the confirm button reads the adapter.
	 */
	int count;
	
	public int threadid;
    public String extcode;
    public String receiver;
    public String iintid;
    public String rec_datetime;
    public String ptype;
    public String intcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_mail_deliver);
		cont=this;

		Intent i = this.getIntent();
		// The intent must carry extras; a missing key gives null here, and ihid and iptype are
		// trimmed later, so both are required.
		comid=(String)i.getExtras().get("icomid");
		ihid=(String)i.getExtras().get("ihid");
		iptype=(String)i.getExtras().get("iptype");
        iit2=(String)i.getExtras().get("iintid");
		
		Log.d(TAG, "this is ihid = "+ihid+"========");
		Log.d(TAG, "this is comid = "+comid+"========");
		Log.d(TAG, "this is iptype = "+iptype+"========");

		mListView = (ListView)this.findViewById(R.id.main_mail_deliver_listview1);
		mListView.setTextFilterEnabled(true);
		// Multiple choice makes the ListView keep a checked flag per position, which the confirm
		// button and the reload both read.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(true);
		mListView.setOnItemClickListener(this);
		
		Button btn_ok = (Button) this.findViewById(R.id.sure_button);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The adapter's size is mList's size; mSimpleAdapter only exists after the first
				// successful load.
				count=mSimpleAdapter.getCount();
				String extcodes="";
				int count_true=0;
				// Builds a list of quoted codes, with a comma before each code after the first: if
				// rows 0 and 2 are checked and hold A1 and C3, extcodes becomes 'A1','C3'.
				for (int i = 1; i <= count; i++) {
					if (mListView.isItemChecked(i - 1)){
						if(count_true!=0){
							extcodes=extcodes+",";
						}
						extcodes=extcodes+"'"+mList.get(i - 1).get("extcode")+"'";
						count_true++;
					}
				}

				// With nothing checked, the detail page is not opened and a notice is shown
				// instead.
				if(count_true!=0){
					
					// The detail page gets the quoted code list plus the household and company
					// ids.
					Intent mIntent = new Intent(Myfare_mail_deliver.this,Myfare_mail_deliver_detail.class);

					mIntent.putExtra("extcode",    extcodes);
					mIntent.putExtra("hid",    ihid);
					mIntent.putExtra("comid",    comid);

					   // 經由 startActivityForResult呼叫明細頁，requestCode為662
					startActivityForResult(mIntent, 662);

				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_mail_deliver.this);
					builder.setMessage("您尚未選取任何郵件!");
					builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {}});
					builder.show();
				}
			}
		});

	}

	/**
	 * Builds each row by hand from the row map's ptype instead of SimpleAdapter's from/to binding,
	 * which gets an empty id array, and draws each row's checkbox from map.
	 */
	public class myAdapter extends SimpleAdapter {
		/**
		 * When built in OnSuccess this is the same list object as mList, so getCount on mList and
		 * lookups on items agree.
		 */
		private List<? extends Map<String, ?>> items; 
		LayoutInflater mInflater;
		/**
		 * Checked state per row position, filled with false for every item when the adapter is
		 * built. The load then sets it with the rows' checked state, and onItemClick updates it.
		 */
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>(); 


		/**
		 * Items must already be filled, since map gets one false entry per item at this moment and
		 * rows added later have no entry.
		 */
		public myAdapter(Context c, List<? extends Map<String, ?>> items,int resource, String[] from, int[] to) {

			super(c, items, resource, from, to);
			mInflater = LayoutInflater.from(c);
			this.items=items;
			Log.e("data size", ""+items.size());
			for (int i = 0; i < items.size(); i++) 
			{
				map.put(i, false);
			}
		}

		/**
		 * Counts the activity's mList rather than items; OnSuccess passes mList itself, so both
		 * sizes agree.
		 */
		public int getCount() {
			return mList.size();
		}

		/**
		 * Returns the position instead of the row map; code that needs row data reads mList
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is reused when given, so every field this method changes must be set or
		 * reset for each row.
		 */
		public View getView(final int position, View convertView,ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.main_mail_deliver_list, null);
			}

			CheckBox cb=  (CheckBox) view.findViewById(R.id.main_mail_deliver_list_textView6);
			// Checked by default here; the stored state for this position replaces it further
			// down.
			cb.setChecked(true);

			
			LinearLayout layout1= (LinearLayout)view.findViewById(R.id.layout1);
			LinearLayout layout2= (LinearLayout)view.findViewById(R.id.layout2);
			LinearLayout layout3= (LinearLayout)view.findViewById(R.id.layout3);
			LinearLayout layout4= (LinearLayout)view.findViewById(R.id.layout4);
			LinearLayout layout5= (LinearLayout)view.findViewById(R.id.layout5);

			TextView savetype= (TextView) view.findViewById(R.id.savetype);
			TextView savetypedata= (TextView) view.findViewById(R.id.savetypedata);
			TextView commissionname = (TextView) view.findViewById(R.id.commissionname);	
			TextView commissionnamedata = (TextView) view.findViewById(R.id.commissionnamedata);
			TextView barcode = (TextView) view.findViewById(R.id.barcode);	
			TextView item = (TextView) view.findViewById(R.id.item);
			TextView peoplename= (TextView) view.findViewById(R.id.peoplename);
			TextView peoplenamedata= (TextView) view.findViewById(R.id.peoplenamedata);
			TextView date = (TextView) view.findViewById(R.id.date);	
			TextView datedata = (TextView) view.findViewById(R.id.datedata);




			// ptype chooses the labels and which fields show; values are read with toString, so
			// each key a case reads must be present, and OnSuccess puts all the keys read here.
			String ptype = items.get(position).get("ptype").toString();

			// A reused row view may come from another type, so what the types below hide or relabel
			// is first put back as the layout has it.
			layout2.setVisibility(View.VISIBLE);
			date.setVisibility(View.VISIBLE);
			datedata.setVisibility(View.VISIBLE);
			commissionname.setText(R.string.mail_consignor);
			peoplename.setText(R.string.mail_col_receiver);

			switch(ptype)
			{   // 1 信函 2 印刷品 3 小包 4 包裹 5 掛號 6 衣物 100 物品 101 現金
			// Types 1 to 5 share one look: layout2 removed, the date hidden, sender and receiver
			// labels set, and a source or receiver holding the text null shown empty.
			case "1":  //信函
				layout2.setVisibility(View.GONE);
				// INVISIBLE keeps the date's space in the row, unlike GONE, which is used for
				// layout2.
				date.setVisibility(View.INVISIBLE);
				datedata.setVisibility(View.INVISIBLE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("信函");				
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString().equals("null") ? "" : items.get(position).get("source").toString());
				peoplenamedata.setText(!items.get(position).get("receiver").toString().equals("null") ? items.get(position).get("receiver").toString() : "");
				break;

			case "2":  //印刷品
				layout2.setVisibility(View.GONE);
				date.setVisibility(View.INVISIBLE);
				datedata.setVisibility(View.INVISIBLE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("印刷品");				
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString().equals("null") ? "" : items.get(position).get("source").toString());
				peoplenamedata.setText(!items.get(position).get("receiver").toString().equals("null") ? items.get(position).get("receiver").toString() : "");
				break;

			case "3":  //小包
				layout2.setVisibility(View.GONE);
				date.setVisibility(View.INVISIBLE);
				datedata.setVisibility(View.INVISIBLE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("小包");
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString().equals("null") ? "" : items.get(position).get("source").toString());
				peoplenamedata.setText(!items.get(position).get("receiver").toString().equals("null") ? items.get(position).get("receiver").toString() : "");
				break;

			case "4":   //包裹
				layout2.setVisibility(View.GONE);
				date.setVisibility(View.INVISIBLE);
				datedata.setVisibility(View.INVISIBLE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("包裹");
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString().equals("null") ? "" : items.get(position).get("source").toString());
				peoplenamedata.setText(!items.get(position).get("receiver").toString().equals("null") ? items.get(position).get("receiver").toString() : "");
				break;

			case "5":  //掛號
				layout2.setVisibility(View.GONE);
				date.setVisibility(View.INVISIBLE);
				datedata.setVisibility(View.INVISIBLE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("掛號");
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString().equals("null") ? "" : items.get(position).get("source").toString());
				peoplenamedata.setText(!items.get(position).get("receiver").toString().equals("null") ? items.get(position).get("receiver").toString() : "");
				break;

			// Type 6 keeps layout2, the date and the default labels, and shows source, receiver
			// and date exactly as stored.
			case "6":  //衣物
				item.setText("衣物");				
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString());
				peoplenamedata.setText(items.get(position).get("receiver").toString());
				datedata.setText(items.get(position).get("item_entrusted_date").toString());
				break;

			case "100":  //物品

				// Goods show their item name after the type label.
				item.setText("物品 / " + items.get(position).get("item_name").toString());
				barcode.setText(items.get(position).get("extcode").toString());
				savetypedata.setText(items.get(position).get("item_storage_type").toString());
				commissionnamedata.setText(items.get(position).get("source").toString());
				peoplenamedata.setText(items.get(position).get("receiver").toString());
				// Only the date is blanked when it holds the text null.
				datedata.setText(!items.get(position).get("item_entrusted_date").toString().equals("null") ? items.get(position).get("item_entrusted_date").toString() : "");
								
				break;

			// Cash removes layout2 but keeps the date; the label joins currency and remark2 with
			// no separator, so currency X and remark2 100 give 現金 / X100.
			case "101":  //現金
				layout2.setVisibility(View.GONE);
				commissionname.setText("寄件人");
				peoplename.setText("收件人");
				item.setText("現金 / "+ items.get(position).get("currency").toString() +items.get(position).get("remark2").toString());
				barcode.setText(items.get(position).get("extcode").toString());
				commissionnamedata.setText(items.get(position).get("source").toString());
				peoplenamedata.setText(items.get(position).get("receiver").toString());								
				datedata.setText(!items.get(position).get("item_entrusted_date").toString().equals("null") ? items.get(position).get("item_entrusted_date").toString() : "");
			
				break;

			// An unlisted ptype sets no text, so a reused view keeps the texts of the row it last
			// showed.
			default:
				break;
			}

			try
			{ 
				// If map has no entry for this position, unboxing the null throws and is caught,
				// and the box stays checked as set above.
				cb.setChecked(map.get(position)); 
			}
			catch (NullPointerException ex)
			{
				ex.printStackTrace();
			}

			return view;
		}
		

	}

	/**
	 * Shows a titled message with one button that only closes it.
	 */
	public void ShowDialog(String title, String msg){
		try {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(title);
		  builder.setMessage(msg);
		  builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		    
		   }
		  });
		  builder.show();
		  
		} catch (Exception e) {
		  e.printStackTrace();
		 }
		}
	
	//   資料取得後的處理在這裡
	HttpCallback dc = new HttpCallback(){
		// Runs on the UI thread from onPostExecute with the raw response body; a JSONException
		// thrown here reaches onPostExecute's catch, which calls onFail.
		@Override
		public void OnSuccess(String result) throws JSONException {
			
			// The extcodes of the rows checked so far, which a reload keeps checked.
			ArrayList<String> checked = new ArrayList<String>();
			for (int i = 0; i < mList.size(); i++) {
				if (mListView.isItemChecked(i)) checked.add(mList.get(i).get("extcode"));
			}
			// The list is emptied and the old adapter told so before parsing, so if parsing fails
			// or the status is neither success nor iintid, the screen shows no rows.
			mList.clear();
			if (mSimpleAdapter != null) mSimpleAdapter.notifyDataSetChanged();
			JSONObject jsonObject = new JSONObject(result);
			String status =jsonObject.getString("status");
			
			if(status.equals("success")){
					// msg is read as text and parsed as a JSON array of row objects.
					JSONArray jsonArray = new JSONArray(jsonObject.getString("msg"));
			        String ptype ;
			        String intcode ;
			        String box_no ;
			        
					for(int i=0;i<jsonArray.length();i++){

						JSONObject e = jsonArray.getJSONObject(i);	
						ptype =	e.getString("ptype");	
						intcode =	e.getString("intcode");	
						box_no = e.getString("box_no");
						String direction = "";
						if(box_no.equals("")){
							
						}else{
							
						}
						item = new HashMap<String, String>();
						
						// getString throws when a key is absent, so each entry must carry every
						// field read here, or the whole load ends in onFail.
						item.put("extcode", e.getString("extcode"));
						item.put("rec_datetime", e.getString("rec_datetime"));
						item.put("receiver", e.getString("receiver"));
						
						item.put("sender_addr", e.getString("sender_addr"));
						item.put("source", e.getString("source")); 
						item.put("item_name", e.getString("item_name")); 
						item.put("item_storage_type", e.getString("item_storage_type"));
						item.put("item_entrusted_date", e.getString("item_entrusted_date")); 
						item.put("remark2", e.getString("remark2")); 
						item.put("currency", e.getString("currency")); 

						// intcode sets the direction and the labels: 0 prefixes the receiver with
						// the household id, 1 prefixes the source with the sender address, and 2
						// does both. For goods and cash the outside party is also marked as a
						// visitor, and any other intcode keeps the plain fields and an empty
						// direction.
						if(intcode.equals("0")){
							if(ptype.equals("100") || ptype.equals("101")){
								item.put("source", "外賓 / "+e.getString("source"));
							}							
							// For example, hid 12 and receiver X give 12 / X.
							item.put("receiver", e.getString("hid") + " / " + e.getString("receiver"));
							direction = "外->住戶";
						}else if(intcode.equals("1")){
							if(ptype.equals("100") || ptype.equals("101")){
								item.put("receiver", "外賓 / "+e.getString("receiver"));
							}
							item.put("source", e.getString("sender_addr") + " / " + e.getString("source"));
							direction = "住戶->外";
						}else if(intcode.equals("2")){
							item.put("source", e.getString("sender_addr") + " / " + e.getString("source"));
							item.put("receiver", e.getString("hid") + " / " + e.getString("receiver"));
							direction = "住戶->住戶";
						}
						
						item.put("ptype", ptype); 
						// The intcode key now holds the direction text rather than the server's
						// code.
						item.put("intcode", direction); 
						
						mList.add(item);
					}

					count=mList.size();

					// A new adapter is built on every successful load, so its map starts again
					// with every position false, and setAdapter clears the rows' checked state.
					mSimpleAdapter = new myAdapter(
							Myfare_mail_deliver.this,
							mList,
							R.layout.main_mail_deliver_list,
							//項目內的的陣列名稱
							new String[]{"extcode","rec_datetime","receiver","ptype","intcode"},
							new int[]{}//對應視圖名稱
					);

					mListView.setAdapter(mSimpleAdapter);	
					// Only the first load checks every row. After returning from the detail page,
					// the rows checked before stay checked.
					for (int i = 0; i < count; i++) {
						// Example: on the first load callback is false, so every row is on; after
						// returning, with A1 checked before and B2 not, only A1's row is on, and a
						// row that is new since then stays off.
						boolean on = !callback || checked.contains(mList.get(i).get("extcode"));
						mListView.setItemChecked(i, on);
						mSimpleAdapter.map.put(i, on);
					}
					// Redraws the rows so each checkbox shows the map values just set, since
					// getView reads them from map.
					mSimpleAdapter.notifyDataSetChanged();

			}else if(status.equals("iintid")){
				// The server supplied different ids; they replace the current ones, so later
				// requests use them too.
				comid=jsonObject.getString("comid");
				iintid =jsonObject.getString("iintid");
				ihid =jsonObject.getString("ihid");
				
				// The household id goes into the URL query, so it is URL-encoded as UTF-8 first.
				String encode_ihid = null;
				try {
					encode_ihid = URLEncoder.encode(ihid.trim(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} 
				
				// Starts a second load with the same callback; RemoteProc posts to this URL, query
				// included, with the same form fields, and the response comes back to OnSuccess.
				new Myfare_mail_deliver.RemoteProc(cont,dc).execute(
						MyfareStartup.location_str+"/mobile_and/get_mail_deliver.php?comid="+comid.trim()+"&hid="+encode_ihid.trim() + "&ptype=" + iptype.trim()
						);
				}
			
			}
		
		// Called for an empty body and for any exception in onPostExecute, including one from
		// OnSuccess; it redraws the list and shows a connection notice.
		@Override
		public void onFail() {
			if (mSimpleAdapter != null) mSimpleAdapter.notifyDataSetChanged();
			ShowDialog("系統提示","無法連線請稍後再試!");
		}
	};

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){

		super.onActivityResult(requestCode, resultCode, data);  
		
		// Any result for request 662, whatever its resultCode, turns on keeping the earlier checks
		// for the reload that onResume starts next.
		if (requestCode == 662){
			callback = true;
		}   
	}

	/**
	 * Reloads on each resume, on first showing and again when coming back from the detail page, so
	 * the list follows the server each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();

		try {
			URLEncoder.encode(ihid.trim(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 

		// Posts to the package data endpoint; the form fields are added by RemoteProc, not carried
		// in the URL.
		new Myfare_mail_deliver.RemoteProc(cont,dc).execute(
				MyfareStartup.location_str + "/twibm_api/index.php?r=mail-reg/get-package-data"
				);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}
	
	// 處理ListView的點擊事件
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Reads the checkbox in the clicked row view, flips it, and copies the new state to map
		// and to the list, so getView and the confirm button see the same value.
		CheckBox cb=  (CheckBox) view.findViewById(R.id.main_mail_deliver_list_textView6);
		cb.toggle();
		mSimpleAdapter.map.put(position, cb.isChecked());
		mListView.setItemChecked(position, cb.isChecked());
	}

	/**
	 * Fetches one URL with a form POST on a background thread, shows a progress dialog meanwhile,
	 * and passes the body to its HttpCallback on the UI thread.
	 */
	public class RemoteProc extends AsyncTask<String, String, String>    
	{
		private Context context;
		HttpCallback dc = null;
		private ProgressDialog mProgressDialog;
		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
		/**
		 * Each instance can be executed once, as with any AsyncTask, so every load creates a new
		 * RemoteProc with its own dialog.
		 */
		public RemoteProc(Context context , HttpCallback dc)
		{
			this.context = context;
			this.dc = dc;
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("處理中...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Back closes only the dialog; the request keeps running and still calls the callback.
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {
			String path = arg[0];
			String result=null;
			HttpResponse httpResponse;
			HttpPost httpPost = new HttpPost(path);

			try {
				// The saved username is sent as iintid, or an empty string if none is saved.
				SharedPreferences myPrefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);

				List <NameValuePair> params = new ArrayList <NameValuePair>();
				params.add(new BasicNameValuePair("version", "2"));
				params.add(new BasicNameValuePair("comid", comid));
				params.add(new BasicNameValuePair("iintid", myPrefs.getString("username", "")));
				// The data field is a JSON object built by string joining, with pstate 0 and hid
				// plus either iit2 or ptype: with hid 12 and iptype 3 it reads
				// {"pstate":"0","hid":"12","ptype":"3"}.
				if(iptype.equals("total")){
					params.add(new BasicNameValuePair("data", "{\"pstate\":\"0\",\"hid\":\""+ihid+"\",\"iit2\":\""+iit2+"\"}"));
				}else{
					params.add(new BasicNameValuePair("data", "{\"pstate\":\"0\",\"hid\":\""+ihid+"\",\"ptype\":\""+iptype+"\"}"));	
				}

				// The form fields are sent encoded as UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

				httpResponse = new DefaultHttpClient().execute(httpPost);
				// Only a 200 response yields a body; any other status or an IO error leaves result
				// null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity httpEntity = httpResponse.getEntity();
					result = EntityUtils.toString(httpEntity);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		};

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Dismissed first, so the dialog closes whatever the outcome.
				mProgressDialog.dismiss();
				mProgressDialog=null;
				// A null result throws at equals and lands in the catch, so a failed request, an
				// empty body and an exception from OnSuccess all end in onFail.
				if(!result.equals("")){
					dc.OnSuccess(result);
				}else
				{
					dc.onFail();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dc.onFail();
			}
		}
	}
}
