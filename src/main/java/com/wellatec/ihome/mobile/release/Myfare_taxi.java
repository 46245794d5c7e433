/*
 * Lists the current taxi calls for a community and lets the user place a new call. onCreate reads
 * the username from preferences and comid from the launching intent, binds a SimpleAdapter to
 * mList, and requests get_taxi.php through Callhttpback with the callback built in
 * initVolleyCallback. That callback rebuilds mList from the "data" array of a "taxi_list" response
 * and closes the progress dialog that getData opened on both the success and the error path. The
 * call button sends put_taxi.php through Myfare_Execurl, shows a toast and closes the activity
 * without waiting for a reply.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_taxi extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> item;
	private ListView mListView;
	private SimpleAdapter mSimpleAdapter;
	private String uname, comid;
	private ProgressDialog mProgressDialog;
	Button callBtn;
	Context cont;

	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfare_taxi);
		// This must run first: Callhttpback receives mResultCallback when it is constructed, and
		// before this call the field is null.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		cont = this;

		// 取得SharedPreferences物件
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = settings.getString("username", "");
		// 取得Intent物件
		Intent intent = getIntent();
		// The comid extra is required and goes unencoded into both request URLs.
		comid = (String) intent.getExtras().get("comid");
		// The adapter maps carno, call_time and time to the three text views in that order; the
		// callback stores the server's "eta" under "time" and its "time" under "call_time".
		mListView = (ListView) findViewById(R.id.myfare_taxi_listview1);

		// 在專案意義layoout設計一個List View, 並來接受外部輸入的值
		mSimpleAdapter = new SimpleAdapter(this, mList, R.layout.myfare_taxi_list,
				new String[] { "carno", "call_time", "time" }, new int[] {
						R.id.myfare_taxi_list_text1, R.id.myfare_taxi_list_text2, R.id.myfare_taxi_list_text3 });

		mListView.setItemsCanFocus(true);

		mListView.setAdapter(mSimpleAdapter);

		mListView.setOnItemClickListener(this);

		// 按下後送出叫車要求
		callBtn = (Button) findViewById(R.id.myfare_taxi_btn1);
		callBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The username is sent as iintid, unencoded.
				String urlString = MyfareStartup.location_str + "/mobile_and/put_taxi.php?comid=" + comid + "&iintid=" + uname;
				Myfare_Execurl server_msg = new Myfare_Execurl(cont);
				server_msg.execute(urlString);
				// The toast and finish run right after execute, before the server answers, so the
				// success message appears whatever the outcome.
				Toast.makeText(getBaseContext(), "叫車送出成功，請等候訊息回覆!", Toast.LENGTH_LONG).show();
				finish();
			}
		});
		// 往伺服器要求現在的叫車資訊紀錄
		String urlString = MyfareStartup.location_str + "/mobile_and/get_taxi.php?comid=" + comid;
		getData(urlString);
	}

	public void getData(String urlString) {
		progressDialog(this);
		mVolleyService.getDataVolley("GETCALL", urlString);
	}

	public void ShowDialog(String alert_title, String alert_msg) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(alert_title);
			adb.setMessage(alert_msg);

			adb.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			adb.show();
		} catch (Exception e) {
		}
	}

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {

				try {
					// mList is cleared before parsing, so a malformed reply or one with another
					// func leaves it empty.
					mList.clear();
					JSONObject json = new JSONObject(response);

					if ((json.getString("func")).equals("taxi_list")) {
						// "data" is read as a string and parsed again as an array; each element
						// needs carno, eta and time, or the whole list parse stops in the catch.
						JSONArray jsonArray = new JSONArray(json.getString("data"));
						for(int i = 0 ; i < jsonArray.length(); i++){
							JSONObject thiselem = jsonArray.getJSONObject(i);
							item = new HashMap<String, String>();
							item.put("carno", thiselem.getString("carno"));
							item.put("time", thiselem.getString("eta"));
							item.put("call_time", thiselem.getString("time"));
							mList.add(item);
						}
						mSimpleAdapter.notifyDataSetChanged();
					}
					cancelProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog(); }
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}

	private void progressDialog(Context context) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog is not cancelable, so only cancelProgressDialog from the callback removes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		// The null check covers a callback that arrives when no dialog was created.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return false;
	}

}
