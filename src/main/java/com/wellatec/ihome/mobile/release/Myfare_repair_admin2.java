/*
 * Lists repair reports for an admin account and lets the user filter them by closed state or open
 * one for detail. On create, stored credentials go to a login check; its "iintid" reply supplies a
 * comid, which starts a second request for the report list. Both requests run through RemoteProc
 * and answer into the same callback dc, which picks its branch by the reply's "func" field. Rows
 * are kept twice: origin holds every row received, and mList holds the rows shown, which the radio
 * filter rebuilds from origin.
 */
package com.wellatec.ihome.mobile.release;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import tool.FnToolString;

import com.wellatec.ihome.mobile.release.manager.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_repair_admin2 extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * The adapter set here is swapped for a new SpecialAdapter each time the filter changes, so
	 * item clicks use whichever adapter is current.
	 */
	private ListView mListView;
	/**
	 * Holds mList by reference, so clearing or refilling mList changes what this adapter reports.
	 */
	private SpecialAdapter mSimpleAdapter;
	private HashMap<String, String> item;
	/**
	 * Rows currently shown. It is cleared at the start of every successful reply and on every
	 * filter change.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Every row received from "publist" replies. Rows are only ever appended here, and the filters
	 * read from this list.
	 */
	private ArrayList<HashMap<String, String>> origin = new ArrayList<HashMap<String, String>>();
	public int threadid;

	public String uname;// 帳號
	public String upass;// 密碼
	public String iintid;// 建築物

	public Context cont;// 本畫面的activity
    public String comid;
	
	// 目前使用的http connect
	HttpCallback dc = new HttpCallback() {
		// Gets the raw reply body from RemoteProc.onPostExecute. A malformed body or a missing key
		// throws JSONException, which onPostExecute catches and only prints, so no error dialog
		// appears in that case.
		@Override
		public void OnSuccess(String value) throws JSONException {
			
			// Runs before the func check, so an "iintid" reply also empties the visible list.
			mList.clear();
			
			// json解析
			JSONObject jObject = new JSONObject(value);

			String funcname = jObject.getString("func");// 回應的是哪個func

			if (funcname.equals("publist")) {
				
				JSONArray jData = new JSONArray(jObject.getString("data"));// 組合json陣列

				for (int i = 0; i < jData.length(); i++) {

					JSONObject oj = jData.getJSONObject(i);

					item = new HashMap<String, String>();

					item.put("seq", oj.getString("seq"));// 第1欄
					item.put("threadid", oj.getString("threadid"));// 對應threadid
					item.put("ftitle", oj.getString("ftitle"));// 第2欄
					item.put("fdatetime", oj.getString("fdatetime"));// 第3欄
					item.put("rep", oj.getString("rep"));// 第4欄
					item.put("exe", oj.getString("exe"));// 第5欄
					item.put("clo", oj.getString("clo"));// 第6欄
					
					// 讓listview存取
					mList.add(item);
				}
				
				// Appends the same map objects that mList holds. Filtering builds new maps, but
				// the "all" filter puts these shared maps back into mList.
				origin.addAll(mList);

				// 更新 ListView
				mSimpleAdapter.notifyDataSetChanged();
				
			} else if(funcname.equals("iintid")){
				
				// Chains the list request only after the login reply gives the comid, so the list
				// always comes after the login check.
				comid = jObject.getString("comid");
				new RemoteProc(cont, dc).execute(MyfareStartup.location_str
						+ "/mobile_and/u_publist.php?comid="
						+ comid.trim()+"&type=1");
				
			}

		}
        
		// 連線失敗
		@Override
		public void onFail() {
			// Runs for an empty body, for a failed connection or non-200 status (null result), and
			// for non-JSON exceptions thrown while handling the reply.
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_repair_admin2);

		cont = this;

		threadid = 0;

		// 共享文檔，讀取帳號密碼
		SharedPreferences settings = this.getSharedPreferences("MYFARE_MOBILE",
				MODE_PRIVATE);
		// Empty defaults mean a missing login still sends a request, with empty iextid and passwd
		// values.
		uname = settings.getString("username", "");
		upass = settings.getString("password", "");

		// ListView的宣告
		mListView = (ListView) findViewById(R.id.main_repair_admin1_listview1);
		mSimpleAdapter = new SpecialAdapter(this, mList,
				R.layout.main_repair_admin2_list, new String[] { "seq",
						"ftitle", "fdatetime", "rep", "exe", "clo" },
				new int[] { R.id.main_repair_admin1_list_textView1,
						R.id.main_repair_admin1_list_textView2,
						R.id.main_repair_admin1_list_textView3,
						R.id.main_repair_admin1_list_textView4,
						R.id.main_repair_admin1_list_textView5,
						R.id.main_repair_admin1_list_textView6});

		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);

		// 發出請求
		new RemoteProc(this, dc).execute(MyfareStartup.location_str
				+ "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim())
				+ "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> item = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				// getItemAtPosition returns a map from the current adapter's list, so tId follows
				// the filtered view, not the position in origin.
				String tId = item.get("threadid");// 抓出對應row 的threadid

				// 新增intent物件
				Intent intent = new Intent(Myfare_repair_admin2.this,
						Myfare_repair_admin2_detail.class);

				// 夾帶所選項目的threadid
				intent.putExtra("threadid", tId);

				// 開啟詳細畫面並等待回傳
				startActivityForResult(intent, 0);
			}
		});

		// 列表篩選按鈕的監聽事件
		SegmentedGroup segmented4 = (SegmentedGroup) findViewById(R.id.segmented4);
		segmented4.setOnCheckedChangeListener(this);

	}

	/**
	 * Rebuilds mList from origin by the "clo" value: "all" restores every row, "done" keeps "是"
	 * and "notyet" keeps "未". A row with any other "clo" value shows only under "all". An unknown
	 * checkedId leaves mList unchanged, but the adapter is still replaced.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		case R.id.all:
			mList.clear();
			mList.addAll(origin);
			break;
		case R.id.done:
			mList.clear();
			for (int i = 0; i < origin.size(); i++) {
				if (origin.get(i).get("clo").equals("是")) {
					// Copies the seven fields into a new map, so rows in the filtered list are
					// separate objects from those in origin.
					item = new HashMap<String, String>();
					item.put("seq", origin.get(i).get("seq"));// 第1欄
					item.put("threadid", origin.get(i).get("threadid"));// 對應threadid
					item.put("ftitle", origin.get(i).get("ftitle"));// 第2欄
					item.put("fdatetime", origin.get(i).get("fdatetime"));// 第3欄
					item.put("rep", origin.get(i).get("rep"));// 第4欄
					item.put("exe", origin.get(i).get("exe"));// 第5欄
					item.put("clo", origin.get(i).get("clo"));// 第6欄
					mList.add(item);
				}
			}
			break;

		case R.id.notyet:
			mList.clear();
			for (int i = 0; i < origin.size(); i++) {
				if (origin.get(i).get("clo").equals("未")) {
					item = new HashMap<String, String>();
					item.put("seq", origin.get(i).get("seq"));// 第1欄
					item.put("threadid", origin.get(i).get("threadid"));// 對應threadid
					item.put("ftitle", origin.get(i).get("ftitle"));// 第2欄
					item.put("fdatetime", origin.get(i).get("fdatetime"));// 第3欄
					item.put("rep", origin.get(i).get("rep"));// 第4欄
					item.put("exe", origin.get(i).get("exe"));// 第5欄
					item.put("clo", origin.get(i).get("clo"));// 第6欄
					mList.add(item);
				}
			}
			break;
		}

		// Rows come from getView, which inflates its own row layout, so the layout id passed here
		// does not decide how rows look.
		mListView.setAdapter(new SpecialAdapter(this, mList,
				R.layout.main_repair_admin1_list, new String[] { "seq",
						"ftitle", "fdatetime", "rep", "exe", "clo" },
				new int[] { R.id.main_repair_admin1_list_textView1,
						R.id.main_repair_admin1_list_textView2,
						R.id.main_repair_admin1_list_textView3,
						R.id.main_repair_admin1_list_textView4,
						R.id.main_repair_admin1_list_textView5,
						R.id.main_repair_admin1_list_textView6 }));

		mSimpleAdapter.notifyDataSetChanged();

	}

	/**
	 * Uses the same callback dc, so the reply goes through the same "func" dispatch as the startup
	 * requests.
	 */
	public void getData(String url) {
		new RemoteProc(this, dc).execute(url);
	}

	public void ShowDialog(String sTitle, String sMessage) {
		// Any exception while building or showing the dialog is swallowed, so a failed dialog
		// never stops the caller.
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(sTitle);
			dialog.setMessage(sMessage);
			dialog.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
			dialog.show();
		} catch (Exception e) {

		}
	}

	// 跨畫面通訊
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only calls super, so coming back from the detail screen does not reload the list.
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to MyfareApp. onPause below makes the matching activityPaused call.
		MyfareApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyfareApp.activityPaused();
	}

	// 改寫listview的adapter
	public class SpecialAdapter extends SimpleAdapter {
		LayoutInflater mInflater;
		/**
		 * Shadows the activity's mList. It keeps the list passed to the constructor, which is the
		 * activity's mList in both places this adapter is built.
		 */
		private List<? extends Map<String, ?>> mList;

		SpecialAdapter(Context context,
				List<HashMap<String, String>> fromMapData, int fromResource,
				String[] from, int[] to) {
			super(context, fromMapData, fromResource, from, to);
			mInflater = LayoutInflater.from(context);
			mList = fromMapData;
		}

		@Override
		public int getCount() {
			return mList.size(); // 资料数
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		/**
		 * Inflates a row only when no recycled view is given, and keeps the found views in a
		 * ViewHolder tag so recycled rows skip findViewById. Each status column ("rep", "exe",
		 * "clo") sets one icon: "是" gives the dark image and "未" gives the light image. Any other
		 * value sets no image. A missing key throws NullPointerException at toString.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.main_repair_admin2_list, null);
				holder = new ViewHolder();

				holder.sTitle = (TextView) convertView
						.findViewById(R.id.textView4);
				holder.sDate = (TextView) convertView
						.findViewById(R.id.textView6);

				holder.lightIcon_1 = (ImageView) convertView
						.findViewById(R.id.imageView13);
				holder.lightIcon_2 = (ImageView) convertView
						.findViewById(R.id.imageView12);
				holder.lightIcon_3 = (ImageView) convertView
						.findViewById(R.id.imageView11);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.sTitle.setText(mList.get(position).get("ftitle").toString());
			holder.sDate.setText(mList.get(position).get("fdatetime")
					.toString());

			if (mList.get(position).get("rep").toString().equals("是")) {
				holder.lightIcon_1.setImageResource(R.drawable.dark);
			} else if (mList.get(position).get("rep").toString().equals("未")) {
				holder.lightIcon_1.setImageResource(R.drawable.light);
			}

			if (mList.get(position).get("exe").toString().equals("是")) {
				holder.lightIcon_2.setImageResource(R.drawable.dark);
			} else if (mList.get(position).get("exe").toString().equals("未")) {
				holder.lightIcon_2.setImageResource(R.drawable.light);
			}

			if (mList.get(position).get("clo").toString().equals("是")) {
				holder.lightIcon_3.setImageResource(R.drawable.dark);
			} else if (mList.get(position).get("clo").toString().equals("未")) {
				holder.lightIcon_3.setImageResource(R.drawable.light);
			}

			return convertView;
		}

		class ViewHolder {

			TextView sTitle;
			TextView sDate;

			ImageView lightIcon_1;
			ImageView lightIcon_2;
			ImageView lightIcon_3;

		}
	}

	// 背景執行http連線並顯示進度條
	public class RemoteProc extends AsyncTask<String, String, String> {

		/**
		 * Not read by any code in this class.
		 */
		public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

		HttpCallback dc = null;

		private ProgressDialog mProgressDialog;
		private Context context;

		// Http連線建構函式
		public RemoteProc(Context context, HttpCallback dc) {
			// The dialog is made here in the constructor, so every RemoteProc must be built on the
			// UI thread with a context that can show a dialog.
			this.context = context;
			this.dc = dc;
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("處理中..."); // 進度條顯示訊息
			mProgressDialog.setIndeterminate(false); // 非不確定模式
			mProgressDialog.setMax(100); // 進度百分比
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 進度條形狀
			mProgressDialog.setCancelable(true); // 按後退鍵關閉進度條
			mProgressDialog.setCanceledOnTouchOutside(false); // 觸摸後不會消失
		}

		// 開啟進度條顯示
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		// 執行連線
		@Override
		protected String doInBackground(String... Url) {
			// Stays null unless the status is exactly 200. A thrown exception, including a
			// connection failure, is printed and also leaves it null.
			String strResult = null;
			HttpGet httpRequest = new HttpGet(Url[0]);
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// 判斷是否成功
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strResult;
		}

		// 更新進度
		protected void onProgressUpdate(String... progress) {
			// Expects a numeric string in the range 0 to 100, matching setMax(100).
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		// 執行結束，關閉進度條
		@Override
		protected void onPostExecute(String result) {
			// Dismissal is wrapped in its own try, so an error while closing the dialog does not
			// stop the reply from reaching the callback.
			try {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {

			}
			try {

				// A null result makes equals throw NullPointerException, which the outer catch
				// turns into onFail. A failed request and an empty body therefore both end in the
				// same dialog.
				if (result.equals("")) {
					// 若無法連線顯示失敗Dialog
					dc.onFail();
				} else {

					try {
						dc.OnSuccess(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// 若無法連線顯示失敗Dialog
				dc.onFail();
			}
		}
	}

}
