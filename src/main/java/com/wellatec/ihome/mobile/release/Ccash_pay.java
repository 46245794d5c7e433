/*
 * Lists entries fetched from get_ccash.php for the comid and iintid stored in the "MYFARE_MOBILE"
 * preferences. onCreate resets the stored xno58 values, binds mList to a SimpleAdapter under a
 * header row, shows a non-cancelable progress dialog and sends a GET through Callhttpback. The
 * Htmlcallback built in initVolleyCallback either refills mList from the reply and closes the
 * dialog, or closes it and shows a connection error. initVolleyCallback must run before
 * Callhttpback is constructed, because the constructor keeps whatever callback reference is
 * current at that moment.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ccash_pay extends Activity {

	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;

	public String iintid, comid;

	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private ListView mListView;
	private SimpleAdapter mSimpleAdapter;
	private HashMap<String, String> item;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccash_pay);

		// Order matters: if this ran after the Callhttpback constructor, that constructor would
		// store null and every reply would be ignored.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);

		SharedPreferences preferences = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		// The empty-string defaults keep the later trim() calls from meeting null when nothing is
		// stored yet.
		comid = preferences.getString("comid", "");
		iintid = preferences.getString("iintid", "");

		//將記錄歸零
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("xno58", "0");
		editor.putString("xno58t", "");
		// apply() writes the reset in the background; the new values are visible to readers of
		// these preferences right away.
		editor.apply();

		mListView = (ListView) findViewById(R.id.ccash_pay_listview1);
		View view = LayoutInflater.from(this).inflate(R.layout.ccash_pay_list_title, null);
		// The header row is added before setAdapter, so it stays above the data rows.
		mListView.addHeaderView(view);

		// The four keys map, in order, onto the four TextViews of each list row.
		mSimpleAdapter = new SimpleAdapter(this, mList, R.layout.ccash_pay_list,
				new String[] { "title", "datetime", "amount", "stat" },
				new int[] { R.id.ccash_pay_list_textView1, R.id.ccash_pay_list_textView2, R.id.ccash_pay_list_textView3, R.id.ccash_pay_list_textView4 });
		mListView.setAdapter(mSimpleAdapter);

		progressDialog(this);
		// The ids are concatenated raw; Callhttpback percent-encodes spaces and non-ASCII
		// characters before sending.
		String url = MyfareStartup.location_str + "/mobile_and/get_ccash.php?comid=" + comid.trim() + "&iintid=" + iintid.trim();
		mVolleyService.getDataVolley("GETCALL", url);
	}

	public void ShowDialog(String Title, String Msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Title);
			builder.setMessage(Msg);
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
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

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					// Cleared before parsing, so a reply with another func leaves the list empty,
					// and an exception partway leaves only the rows parsed so far.
					mList.clear();
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.getString("func").equals("ccash")) {
						// "data" holds the rows as a JSON array string; a row missing any of the
						// four keys throws, which stops the loop at that row.
						JSONArray line = new JSONArray(jsonObj.getString("data"));
						for (int i = 0; i < line.length(); i++) {
							JSONObject obj = line.getJSONObject(i);
							item = new HashMap<String, String>();
							item.put("title", obj.getString("title"));
							item.put("datetime", obj.getString("datetime"));
							item.put("amount", obj.getString("amount"));
							item.put("stat", obj.getString("stat"));
							mList.add(item);
						}
					}
					mSimpleAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called after the try/catch, so the dialog closes even when parsing fails.
				cancelProgressDialog();
			}

			@Override
			public void notifyError(String requestType, VolleyError error) {
				cancelProgressDialog();
				ShowDialog("系統提示", "無法連線，請稍後在試。");
			}
		};
	}

	private void progressDialog(Context mContext) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable by the user, so only the two callbacks close it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
