/*
 * Shows the signed-in user's reservations in a list and lets the user cancel them or go on to make
 * a new one. onCreate wires a Volley callback, requests the reservation list and installs click
 * handlers. Every request goes through getData, which raises a progress dialog, and every reply
 * comes back through the single callback, which dismisses it. The callback either rebuilds the
 * list or, after a cancellation, shows a toast and closes the screen. The selected row's values
 * are copied into public fields that the dialog handlers later use to build the cancel URL.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_booking_reservelist extends Activity {

	private Callhttpback mVolleyService;
	/**
	 * Built by initVolleyCallback and handed to Callhttpback. It stays null until that method has
	 * run.
	 */
	private Htmlcallback mResultCallback = null;

	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Ends up holding the last row parsed from a "reservelist" reply. It is reused both as scratch
	 * during parsing and as the source of iintid and comid for the add button.
	 */
	private HashMap<String, String> item;

	/**
	 * The fields from here down are overwritten on each row click. The dialog listeners read them
	 * later, when the user confirms.
	 */
	public String overdue_stat;
	public String room;
	public String number;
	public String bdate;
	public String iintid;
	public String rid;
	public String timeid;
	public String comid;
	public String login_uname;
	public String uname;
	public String exclusive;
	public String upass;
	public String user_type;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_booking_reservelist);

		// Must run before the next line: Callhttpback receives mResultCallback by value, and it
		// would get null if the callback were created afterwards.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, Myfare_booking_reservelist.this);

		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE",
				MODE_PRIVATE);
		login_uname = settings.getString("username", "");
		SharedPreferences.Editor settings_editor = settings.edit();
		settings_editor.putString("xno1", "0");
		settings_editor.apply();

		Intent intent = getIntent();
		// The extra "main_iextid" is what the code calls uname, and it is sent as the iextid query
		// parameter on every request.
		uname = (String) intent.getExtras().get("main_iextid");
		user_type = (String) intent.getExtras().get("user_type");

		mListView = (ListView) findViewById(R.id.main_booking_reservelist_listview1);
		LayoutInflater localLayoutInflater = LayoutInflater
				.from(Myfare_booking_reservelist.this);
		View header = localLayoutInflater.inflate(
				R.layout.main_booking_reservelist_list_title, null);
		// Because the list has a header, click positions include it. parent.getItemAtPosition
		// accounts for this, so it returns the right row map.
		mListView.addHeaderView(header);

		mSimpleAdapter = new SpecialAdapter(this, mList,
				R.layout.main_booking_reservelist_list, new String[] {
				"room", "number", "bdate", "time"}, new int[] {
				R.id.main_booking_reservelist_list_textView1,
				R.id.main_booking_reservelist_list_textView2,
				R.id.main_booking_reservelist_list_textView3,
				R.id.main_booking_reservelist_list_textView4});
		mListView.setItemsCanFocus(true);

		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		// The first request. The reply is expected to carry func "reservelist" and fills mList
		// through the callback.
		getData(MyfareStartup.location_str + "/mobile_and/A_infrastructure.php?iextid=" + uname.trim());

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					HashMap localHashMap = (HashMap) parent
							.getItemAtPosition(position);
					room = ((String) localHashMap.get("room"));
					bdate = ((String) localHashMap.get("bdate"));
					iintid = ((String) localHashMap.get("iintid"));
					rid = ((String) localHashMap.get("rid"));
					timeid = ((String) localHashMap.get("timeid"));
					comid = ((String) localHashMap.get("comid"));
					exclusive = ((String) localHashMap.get("exclusive"));
					number = ((String) localHashMap.get("number"));
					overdue_stat = ((String) localHashMap.get("stat"));

					// A row whose stat is "0" takes no action on click. The adapter gives rows
					// that are not "1" the second background colour.
					if (overdue_stat.equals("0"))
						return;
					// An exclusive booking is cancelled whole, so the confirm path always sends
					// delbook_num=1.
					if (exclusive.equals("1")) {
							AlertDialog.Builder localBuilder2 = new android.app.AlertDialog.Builder(Myfare_booking_reservelist.this);
							localBuilder2.setTitle("是否取消預約");
							localBuilder2.setMessage("取消" + room + "預約?");
							localBuilder2.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
									// A user_type of "0" sends no login_uname. Any other type
									// appends the name read from shared preferences.
									if (user_type.equals("0")) {
										getData(MyfareStartup.location_str + "/mobile_and/A_reserve_delete.php?iextid=" + uname.trim() + "&iintid=" + iintid.trim() + "&rid=" + rid.trim() + "&bdate="
														+ bdate.trim() + "&timeid=" + timeid.trim() + "&comid=" + comid.trim() + "&delbook_num=1&user_type=" + user_type.trim());
									} else {
										getData(MyfareStartup.location_str + "/mobile_and/A_reserve_delete.php?iextid=" + uname.trim() + "&iintid=" + iintid.trim() + "&rid=" + rid.trim() + "&bdate=" + bdate.trim() + "&timeid="
																+ timeid.trim() + "&comid=" + comid.trim() + "&delbook_num=1&user_type=" + user_type.trim() + "&login_uname=" + login_uname.trim());
									}
								}
							});
							localBuilder2.setNegativeButton("返回", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
								}
							});
							localBuilder2.show();
					} else if (exclusive .equals("0")) {
						// Offers counts from 1 to 20 whatever the row's number is. The check below
						// rejects a count above it.
						final CharSequence[] bookingnum = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18","19","20" };
						AlertDialog.Builder localBuilder = new android.app.AlertDialog.Builder(Myfare_booking_reservelist.this);
						localBuilder.setTitle("請選擇取消預約人數");
						localBuilder.setItems(bookingnum,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String count = bookingnum[which].toString();
										// Both values are parsed as integers. For example, with
										// number "3", picking "5" gives 3 >= 5, which is false, so
										// a toast is shown and no request is sent. Picking "2"
										// sends delbook_num=2.
										if (Integer.parseInt(number) >= Integer.parseInt(count)) {
											if (user_type.equals("0")) {
												getData(MyfareStartup.location_str+ "/mobile_and/A_reserve_delete.php?iextid=" + uname.trim() + "&iintid=" 
												+ iintid.trim()+ "&rid=" + rid.trim() + "&bdate=" + bdate.trim() + "&timeid=" 
												+ timeid.trim()+ "&comid=" + comid.trim() + "&delbook_num="  	
												+ count.trim()+ "&user_type=" + user_type.trim());  
												
											} else {
												getData(MyfareStartup.location_str+ "/mobile_and/A_reserve_delete.php?iextid=" + uname.trim() + "&iintid="
												+ iintid.trim() + "&rid=" + rid.trim() + "&bdate="+ bdate.trim() + "&timeid=" 
												+	timeid.trim()+ "&comid=" + comid.trim() + "&delbook_num="  	
												+	count.trim() + "&user_type=" + user_type.trim()+ "&login_uname=" +login_uname.trim());  
											}
										} else {
											Toast.makeText(getBaseContext(), "超過預約人數，預約取消失敗 !",Toast.LENGTH_LONG).show();
										}
									}
								});
						localBuilder.show();
					}
				} catch (Exception localException) {localException.printStackTrace();}
			}
		});

		((Button)findViewById(R.id.add_button)) .setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramAnonymousView) {
							// item holds the last row parsed from the list response, so the new
							// booking reuses that row's iintid and comid; it is null until a list
							// has been parsed, and until then the tap does nothing.
							if (item == null)
								return;
							iintid = item.get("iintid");
							comid = item.get("comid");
							Intent localIntent = new Intent(Myfare_booking_reservelist.this,Myfare_booking_roomlist.class);
							localIntent.putExtra("pv_iintid", iintid);
							localIntent.putExtra("pv_comid", comid);
							localIntent.putExtra("user_type", user_type);
							localIntent.putExtra("uname", uname);
							startActivityForResult(localIntent, 0);
							finish();
					}
				});
	}

	/**
	 * Back closes this screen. Returning false leaves every key, Back included, unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	/**
	 * Each call creates and shows a new non-cancelable progress dialog before the GET.
	 * cancelProgressDialog dismisses only the most recent one.
	 */
	public void getData(String URL) {
		progressDialog(Myfare_booking_reservelist.this);
		mVolleyService.getDataVolley("GETCALL", URL);
	}

	/**
	 * Shows a one-button message dialog. Any failure while building it is printed and not
	 * rethrown.
	 */
	public void ShowDialog(String title, String Message) {
		try {
			android.app.AlertDialog.Builder localBuilder2 = new android.app.AlertDialog.Builder(Myfare_booking_reservelist.this);
			localBuilder2.setTitle(title);
			localBuilder2.setMessage(Message);
			localBuilder2.setPositiveButton("確定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramAnonymous2DialogInterface,int paramAnonymous2Int) {}
					});
			localBuilder2.show();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback() {
			public void notifySuccess(String tag, String result) {
				cancelProgressDialog();
				try {
					// The list is cleared for every successful reply, including "done" and
					// "undone", before func is read.
					mList.clear();
					JSONObject jsonObj = new JSONObject(result);
					// The reply's func field selects the action. An unknown value leaves the list
					// empty without notifying the adapter.
					switch (jsonObj.getString("func")) { 
						case "reservelist":
								// The data field holds a JSON array encoded as a string, so it is
								// read with getString and parsed a second time.
								JSONArray jsonArray = new JSONArray(jsonObj.getString("data"));
						    for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject row = jsonArray.getJSONObject(i);
										item = new HashMap<String, String>();
										item.put("room", row.getString("rid_name"));
										item.put("number", row.getString("number"));
										// Rows whose rid_name equals this literal carry no
										// exclusive key, so the click handler never reaches either
										// cancel dialog for them.
										if (!row.getString("rid_name").equals("目前無預約資料")) {
											item.put("exclusive",row.getString("exclusive"));
										}
										item.put("bdate", row.getString("bdate"));
										item.put("time", row.getString("time"));
										item.put("stat", row.getString("stat"));
										item.put("comid", row.getString("comid"));
										item.put("iintid", row.getString("iintid"));
										item.put("rid", row.getString("rid"));
										item.put("timeid", row.getString("timeid"));
										mList.add(item);
								}
								// Needed because mList is the adapter's own backing list and was
								// changed in place.
								mSimpleAdapter.notifyDataSetChanged();
							break;
						// Both outcomes of a cancel request close the activity rather than
						// reloading the list.
						case "done":
								Toast.makeText(getBaseContext(), "預約取消成功 !",Toast.LENGTH_LONG).show();
								finish();
							break;
						case "undone":
								Toast.makeText(getBaseContext(), "預約取消失敗 !",Toast.LENGTH_LONG).show();
								finish();
							break;
						default:
							break;
					}
				} catch (Exception e) {e.printStackTrace();}
			}
			// A network failure dismisses the spinner and shows a generic dialog. The list is left
			// as it was.
			public void notifyError(String tag, VolleyError error) {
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
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * The null check covers a reply arriving before any dialog was created.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * A SimpleAdapter that tints each row by its stat value. It reads mList directly, which is the
	 * same list passed to the constructor.
	 */
	public class SpecialAdapter extends SimpleAdapter {
		private int[] colors = new int[] { 0x000000FF, 0xD00000FF };

		public SpecialAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		/**
		 * Here position counts rows inside this adapter, not including the list header, so
		 * mList.get(position) lines up with the row shown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			HashMap<String, String> row = mList.get(position);
			String stat = row.get("stat");
			// A stat of exactly "1" gets colors[0]. Any other value, "0" included, gets colors[1].
			// A row missing stat would make equals throw here.
			if (stat.equals("1")) {
				view.setBackgroundColor(colors[0]);
			} else {
				view.setBackgroundColor(colors[1]);
			}
			return view;
		}
	}
}
