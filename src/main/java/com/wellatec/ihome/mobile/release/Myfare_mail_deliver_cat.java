/*
 * Loads a list of per-row counts from a remote endpoint each time the screen resumes, and shows
 * one list row per "hid" with a button for each count. Nonzero counts become red buttons that open
 * Myfare_mail_deliver for that row and category. onResume runs RemoteProc, which posts the form
 * and hands the response body to the callback dc. dc clears and refills mList, which is the same
 * list object the SpecialAdapter reads, so its notifyDataSetChanged calls redraw the list. A child
 * screen that returns result code 2 makes this screen also return 2 and close.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_mail_deliver_cat extends Activity {

	public Context cont;
	private Button main_mail_deliver_catbt1;
	public String comid;
	public String ihid;
	public String iintid;
	public String uname;
	public String upass;
	public String uident;
	public int threadid;
	private Button search;
	/**
	 * Scratch map reused by dc.OnSuccess; it is reassigned to a new map for every JSON row before
	 * being added, so rows never share a map.
	 */
	private HashMap<String, String> item;


	/**
	 * The adapter keeps this exact reference, so it must be cleared and refilled in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private SpecialAdapter mSimpleAdapter;
	private ListView mListView;

	/**
	 * Does its own row binding in getView, so the from/to arrays passed to the superclass are not
	 * what fills the rows.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		private List<? extends Map<String, ?>> mList1;
		LayoutInflater mInflater;
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

		public SpecialAdapter(Context context,
							  List<? extends Map<String, ?>> data, int resource,
							  String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			// The stored reference is the activity's live mList, so getCount and getView see every
			// change dc makes.
			mList1=data;
		}

		@Override
		public int getCount() {
			return mList1.size();
		}

		@Override
		public Object getItem(int i) {

			// Returns the position itself, not the row map; callers wanting data must read mList1
			// by index.
			return i;
		}

		@Override
		public long getItemId(int i) {

			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// Inflates a fresh row on every call and ignores the recycled view, so no enabled
			// state or red text can carry over from another row.
			view = mInflater.inflate(R.layout.main_mail_deliver_cat_list, null);
			TextView tv = (TextView) view.findViewById(R.id.main_mail_deliver_cat_list_textView1);
			tv.setText(mList1.get(i).get("hid").toString());
			Button bt1 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView3);
			// Rule repeated for each button: the exact string "0" disables the button and leaves
			// its layout text; any other value becomes the button text in red. For example, "1" =
			// "3" gives an enabled red "3", while "1" = "0" gives a disabled button. A missing key
			// throws NullPointerException, but dc always fills every key.
			if (mList1.get(i).get("1").toString().equals("0")) {
				bt1.setEnabled(false);
			}else{
				bt1.setText(mList1.get(i).get("1").toString());
				bt1.setTextColor(Color.RED);
			}
			Button bt2 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView4);
			if (mList1.get(i).get("2").toString().equals("0")) {
				bt2.setEnabled(false);
			}else{
				bt2.setText(mList1.get(i).get("2").toString());
				bt2.setTextColor(Color.RED);
			}
			Button bt3 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView5);
			if (mList1.get(i).get("3").toString().equals("0")) {
				bt3.setEnabled(false);
			}else{
				bt3.setText(mList1.get(i).get("3").toString());
				bt3.setTextColor(Color.RED);
			}
			Button bt4 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView6);
			if (mList1.get(i).get("4").toString().equals("0")) {
				bt4.setEnabled(false);
			}else{
				bt4.setText(mList1.get(i).get("4").toString());
				bt4.setTextColor(Color.RED);
			}
			Button bt5 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView7);
			if (mList1.get(i).get("5").toString().equals("0")) {
				bt5.setEnabled(false);
			}else{
				bt5.setText(mList1.get(i).get("5").toString());
				bt5.setTextColor(Color.RED);
			}
			Button bt6 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView8);
			if (mList1.get(i).get("6").toString().equals("0")) {
				bt6.setEnabled(false);
			}else{
				bt6.setText(mList1.get(i).get("6").toString());
				bt6.setTextColor(Color.RED);
			}
			Button bt7 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView9);
			if (mList1.get(i).get("100").toString().equals("0")) {
				bt7.setEnabled(false);
			}else{
				bt7.setText(mList1.get(i).get("100").toString());
				bt7.setTextColor(Color.RED);
			}
			// The "101" count goes to textView11 and "total" to textView10, matching the to-array
			// order used in onCreate.
			Button bt8 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView11);
			if (mList1.get(i).get("101").toString().equals("0")) {
				bt8.setEnabled(false);
			}else{
				bt8.setText(mList1.get(i).get("101").toString());
				bt8.setTextColor(Color.RED);
			}
			Button bt9 = (Button) view.findViewById(R.id.main_mail_deliver_cat_list_textView10);
			if (mList1.get(i).get("total").toString().equals("0")) {
				bt9.setEnabled(false);
			}else{
				bt9.setText(mList1.get(i).get("total").toString());
				bt9.setTextColor(Color.RED);
			}
			// 這裡要將按鈕的點擊事件保存
			bt1.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"1",mList1.get(i).get("iintid").toString()));
			// Listeners are attached even to disabled buttons; a disabled button delivers no
			// clicks, so only nonzero counts open the detail screen.
			bt2.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"2",mList1.get(i).get("iintid").toString()));
			bt3.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"3",mList1.get(i).get("iintid").toString()));
			bt4.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"4",mList1.get(i).get("iintid").toString()));
			bt5.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"5",mList1.get(i).get("iintid").toString()));
			bt6.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"6",mList1.get(i).get("iintid").toString()));
			bt7.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"100",mList1.get(i).get("iintid").toString()));
			bt8.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"101",mList1.get(i).get("iintid").toString()));
			// "total" is passed as the type in the same way as the numeric category keys.
			bt9.setOnClickListener(new ItemButton_Click(comid,mList1.get(i).get("hid").toString(),"total",mList1.get(i).get("iintid").toString()));
			return view;
		}
		/**
		 * Captures comid, hid, type and iintid when the row is bound, so a click uses the values
		 * that row was drawn with.
		 */
		class ItemButton_Click implements View.OnClickListener {
			private String lhid;
			private String lcomid;
			private String iintid;
			private String lptype;
			ItemButton_Click(String comid, String hid, String ptype, String iintid){
				lcomid=comid;
				lhid=hid;
				lptype=ptype;
				this.iintid=iintid;
			}
			@Override
			public void onClick(View v) {
				Intent in = new Intent(Myfare_mail_deliver_cat.this, Myfare_mail_deliver.class);
				in.putExtra("icomid", lcomid);
				in.putExtra("ihid", lhid);
				in.putExtra("iptype", lptype);
				in.putExtra("iintid", iintid);
				// Request code 0; onActivityResult acts only on the result code, so any child
				// returning 2 closes this screen too.
				startActivityForResult(in,0);
			}
		}
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_mail_deliver_cat);
		cont = this;
		threadid =0;
		// Settings saved elsewhere under "MYFARE_MOBILE"; any missing key becomes an empty string,
		// not null.
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");
		uident = settings.getString("uident", "");
		comid = settings.getString("comid", "");
		main_mail_deliver_catbt1 = (Button) this
				.findViewById(R.id.main_mail_deliver_catbt1);
		search = (Button) this
				.findViewById(R.id.search);
		mListView = (ListView)findViewById(R.id.main_mail_deliver_cat_listview1);
		mSimpleAdapter = new SpecialAdapter(this,
				mList,
				R.layout.main_mail_deliver_cat_list,
				new String[] {"hid", "1", "2", "3", "4", "5", "6", "100", "101", "total"},
				new int[] {R.id.main_mail_deliver_cat_list_textView1, R.id.main_mail_deliver_cat_list_textView3, R.id.main_mail_deliver_cat_list_textView4,
						R.id.main_mail_deliver_cat_list_textView5, R.id.main_mail_deliver_cat_list_textView6, R.id.main_mail_deliver_cat_list_textView7,
						R.id.main_mail_deliver_cat_list_textView8, R.id.main_mail_deliver_cat_list_textView9, R.id.main_mail_deliver_cat_list_textView11,
						R.id.main_mail_deliver_cat_list_textView10});
		// Lets the buttons inside each row take focus and clicks instead of the row as a whole.
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);

		main_mail_deliver_catbt1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					// Opens the combined view for the whole comid with type "all" and no hid.
					Intent in = new Intent(Myfare_mail_deliver_cat.this, Myfare_mail_deliver_all.class);
					in.putExtra("icomid", comid);
					in.putExtra("iptype", "all");
					startActivityForResult(in,0);

			}

		});
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final View dialogView = LayoutInflater.from(Myfare_mail_deliver_cat.this).inflate(R.layout.custome, null);
				new AlertDialog.Builder(Myfare_mail_deliver_cat.this)
						.setTitle("請輸入搜尋戶別關鍵字")
						.setView(dialogView)
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(DialogInterface dialog, int which) {
							   	// The input is upper-cased and compared to each hid with exact
							   	// equals, and the first match is scrolled to. For example, "a12"
							   	// finds hid "A12" but not "A12-1".
							   	String searchHid = ((EditText)dialogView.findViewById(R.id.hid)).getText().toString().toUpperCase();
									for(int i=0 ; i < mList.size(); i++){
										if(mList.get(i).get("hid").equals(searchHid)){
											mListView.smoothScrollToPosition(i);
											break;
										}else {
											// The not-found dialog appears only once the last
											// index has been checked without a match; with an
											// empty mList the loop never runs, so nothing is shown
											// at all.
											if (i == mList.size()-1) {
												new AlertDialog.Builder(Myfare_mail_deliver_cat.this)
														.setTitle("搜尋結果")
														.setMessage("搜尋不到相關資料，請檢查搜尋內容")
														.setPositiveButton("確定", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {

															}
														})
														.show();
											}
										}
									}
							   }
						}
						).show();

			}

		});
	}
	/**
	 * Any exception while building the dialog is printed and swallowed.
	 */
	public void ShowDialog(String Title, String strMessage)
	{
		try{
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(Title);
			bd.setMessage(strMessage);
			bd.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					});
			bd.show();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes result 2 up the chain and closes, so a child can unwind this screen along with
		// itself.
		if( resultCode ==2 ){
			setResult(2);
			finish();
		}
	}
	protected void onResume() {
		super.onResume();
		MyfareApp.activityResumed();
		new RemoteProc(this,dc);
		// Runs on every resume, including a return from a child screen, so the counts reload after
		// each visit. The URL is appended to MyfareStartup.location_str.
		new RemoteProc(cont, dc).execute(MyfareStartup.location_str + "/twibm_api/index.php?r=mail-reg/get-package-list");


	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always opens Myfare_mail and closes this screen. The method returns false for
		// every key.
		if (keyCode == event.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(),
					Myfare_mail.class);
			startActivity(intent);
			finish();
		}
		return false;

	}


	HttpCallback dc = new HttpCallback() {
		@Override
		public void OnSuccess(String response) throws JSONException {

			// Clearing before parsing means a JSONException later in this method leaves an empty
			// list; onPostExecute then catches it and calls onFail.
			mList.clear();
			mSimpleAdapter.notifyDataSetChanged();
			JSONObject jsonObject = new JSONObject(response);
			String status = jsonObject.getString("status");
			// Any status other than "success" leaves the list empty and shows no dialog.
			if (status.equals("success")) {
				// "msg" is read as a string and parsed again, so it works whether the server sends
				// an array or the array's JSON text.
				JSONArray mJSONArray = new JSONArray(jsonObject.getString("msg"));
				for (int i = 0; i < mJSONArray.length(); i++) {
					JSONObject row = mJSONArray.getJSONObject(i);
					item = new HashMap<String, String>();
					// Each listed key is required: getString throws JSONException if one is
					// missing, which aborts the whole load rather than skipping the row.
					item.put("hid", row.getString("hid"));
					item.put("1", row.getString("1"));
					item.put("2", row.getString("2"));
					item.put("3", row.getString("3"));
					item.put("4", row.getString("4"));
					item.put("5", row.getString("5"));
					item.put("6", row.getString("6"));
					item.put("100", row.getString("100"));
					item.put("101", row.getString("101"));
					item.put("total", row.getString("total"));
					item.put("iintid", row.getString("iintid"));
					mList.add(item);
				}
				mSimpleAdapter.notifyDataSetChanged();

				// A successful reply with an empty array shows a notice instead of a blank screen.
				if(mList.size()==0){
					ShowDialog("系統提示","該社區用戶目前並無任何未領件資料!");
				}
			}else {
				if(status.equals("iintid")){
				}
			}
		}

		@Override
		public void onFail() {
			// Also reached for a null or empty body and for parse errors, through onPostExecute.
			mSimpleAdapter.notifyDataSetChanged();
			ShowDialog("系統提示","無法連線請稍後再試!");
		}
	};

	/**
	 * Posts a form to the URL given to execute and returns the body text, or null. It shows a
	 * progress dialog from onPreExecute until onPostExecute.
	 */
	public class RemoteProc extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog;
		HttpCallback dc = null;
		private Context context ;

		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

		public RemoteProc(Context context,HttpCallback callback) {
			this.context = context;
			this.dc = callback;
			// The dialog is tied to the enclosing activity, not to the context argument.
			mProgressDialog = new ProgressDialog(Myfare_mail_deliver_cat.this);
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

		// 執行非同步工作
		@Override
		protected String doInBackground(String... params) {
			HttpPost httpPost = new HttpPost(params[0]);
			String strResult = null;
			try {
				// The username is read again here at request time and sent as the iintid field,
				// with comid taken from the activity.
				SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
				String uname = settings.getString("username", "");
				Log.e("",params[0]);
				// 設置 HTTP POST 的資料
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("version", "2"));
				nameValuePairs.add(new BasicNameValuePair("comid", comid));
				nameValuePairs.add(new BasicNameValuePair("iintid", uname));
				Log.e("",nameValuePairs.toString());
				// The form is encoded as UTF-8 so non-ASCII values survive.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// 設定 HTTP POST 請求
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpPost);

				// Only status 200 yields a body; any other status, or a protocol or IO exception,
				// leaves strResult null.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {

			}
			return strResult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The dialog is dismissed before the result is checked, so it closes on success
				// and on failure alike.
				mProgressDialog.dismiss();
				mProgressDialog = null;
				// A null result throws NullPointerException here or at the equals check, and the
				// catch turns it into onFail. An empty body goes straight to onFail.
				Log.e("123456", result);
				if (!result.equals(""))
					dc.OnSuccess(result);
				else
					dc.onFail();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from OnSuccess, such as a JSONException from a malformed reply,
				// also ends in onFail and its connection message.
				dc.onFail();
			}
		}
	}
}
