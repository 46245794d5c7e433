/*
 * Shows a day's work-log entries for a date chosen on a DatePicker and lets the user add entries,
 * delete them, or open picture and result screens for each one. On create, the stored credentials
 * go to checklogintype.php. A reply whose func is "iintid" sets comid and aname and then requests
 * get_day_plan.php. A reply whose func is "dayplan" refills mList, which SpecialAdapter draws row
 * by row. Date changes, new entries, deletes and returns from child screens all send more
 * requests, and every reply goes through the one handler built in initVolleyCallback. The date,
 * add and refresh paths call comid.trim(), so they depend on the login reply having arrived first.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_dayplan_detail extends Activity {

	public Context cont;

	/**
	 * Rows parsed from "dayplan" replies. The same list object is handed to SpecialAdapter, so
	 * clearing or filling it and then calling notifyDataSetChanged is what redraws the ListView.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned to a fresh map for each parsed row before it is added to mList.
	 */
	private HashMap<String, String> item;
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;// 自定义适配器
	/**
	 * yy/mm/dd hold the date at creation, and yy1/mm1/dd1 copy it to set up the picker and to
	 * serve as the refresh fallback. Both months are zero-based (Calendar.MONTH), so they need +1
	 * before they go into a URL.
	 */
	public int yy, mm, dd, yy1, mm1, dd1;
	/**
	 * The date last picked, with a one-based month. A cyy of 0 means nothing has been picked yet,
	 * and that selects the request branches that send no date.
	 */
	public int cyy = 0, cmm = 0, cdd = 0;
	public int threadid;
	public String iintid;
	public String sthreadid;
	/**
	 * Read from the "MYFARE_MOBILE" preferences in onCreate. They default to "" when nothing is
	 * stored.
	 */
	public String uname, upass;
	/**
	 * Stays null until an "iintid" reply sets it. Every URL that appends comid.trim() needs that
	 * reply first.
	 */
	public String comid;
	/**
	 * Set by the same "iintid" reply and passed through each row's result button to the result
	 * screen.
	 */
	public String aname;

	public Button main_dayplan_btaddnew;
	/**
	 * Created and shown once in onCreate. It is not cancelable, so it stays up until the response
	 * handler dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;

	/**
	 * Records the picked date and reloads that day's entries. For example, picking the third month
	 * gives monthOfYear 2, so cmm becomes 3 and the URL carries mm=3.
	 */
	private DatePicker.OnDateChangedListener dateSetListener = new DatePicker.OnDateChangedListener() {

		public void onDateChanged(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			cyy = year;
			cmm = monthOfYear + 1;
			cdd = dayOfMonth;
			// Anything thrown while building the request is shown in a dialog. One case is comid
			// still being null because the login reply has not arrived.
			try {

				mVolleyService
						.getDataVolley(
								"GETCALL",
								MyfareStartup.location_str
										+ "/mobile_and/get_day_plan.php?comid="
										+ comid.trim()
										+ "&yy="
										+ Integer.toString(year)
										+ "&mm="
										+ Integer.toString(monthOfYear + 1)
										+ "&dd="
										+ Integer.toString(dayOfMonth));

			} catch (Exception e) {
				ShowDialog("日期選擇發生問題", "請拍照回報。 " + e.toString());
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_dayplan_detail);
		// This must run before Callhttpback is built, because mResultCallback is null until
		// initVolleyCallback assigns it and the service receives that reference at construction.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback, this);
		cont = this;
		threadid = 0;

		SharedPreferences share = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		uname = share.getString("username", "");
		upass = share.getString("password", "");

		Calendar cal = Calendar.getInstance();
		yy = cal.get(Calendar.YEAR);
		mm = cal.get(Calendar.MONTH);
		dd = cal.get(Calendar.DAY_OF_MONTH);
		yy1 = yy;
		mm1 = mm;
		dd1 = dd;

		// The picker starts on the creation date and reports each change to dateSetListener.
		DatePicker dp = (DatePicker) findViewById(R.id.datePicker_dayplan);
		dp.init(yy1, mm1, dd1, dateSetListener);

		mListView = (ListView) findViewById(R.id.main_dayplan_detail_listview1);
		// 生成适配器的Item和动态数组对应的元素
		mSimpleAdapter = new SpecialAdapter(this,
				mList,// 数据来源
				R.layout.main_dayplan_detail_list,// ListItem的XML实现
				// 动态数组与ListItem对应的子项
				new String[] { "author", "date", "info", "result" },
				// ListItem的XML文件里面的TextView ID
				new int[] { R.id.main_dayplan_list_detail_textView1,
						R.id.main_dayplan_list_detail_textView2,
						R.id.main_dayplan_list_detail_textView3,
						R.id.main_dayplan_list_detail_textView4 });

		// 添加并且显示
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		// Shown before the first request. Both notifySuccess and notifyError dismiss it, so it
		// clears whether the login call succeeds or fails.
		progressDialog(Myfare_dayplan_detail.this);
		// The login request. Its "iintid" reply supplies comid and starts the first day-plan load,
		// so nothing else can be requested until it returns.
		mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
				"/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" +
				FnToolString.encode(upass.trim()) + "&ident=1");

		main_dayplan_btaddnew = (Button) findViewById(R.id.main_dayplan_btaddnew);
		main_dayplan_btaddnew.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				AlertDialog.Builder builder2 = new AlertDialog.Builder(
						Myfare_dayplan_detail.this);
				builder2.setTitle("新增工作日誌");

				// The add dialog reuses the main_booking_reservesure_show layout and relabels its
				// prompt text for entering work content.
				final View dialog = LayoutInflater.from(
						Myfare_dayplan_detail.this).inflate(
						R.layout.main_booking_reservesure_show, null);
				final EditText editInfo = (EditText) dialog
						.findViewById(R.id.show_edit1);

				TextView promptText = (TextView) dialog
						.findViewById(R.id.show_text1);
				promptText.setText("請輸入工作內容");
				promptText.setTextSize(20.0f);

				builder2.setView(dialog);
				builder2.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {

								String info = editInfo.getText().toString();
								// Empty input, or the literal text "null", opens a prompt instead
								// of sending a request.
								if (info.equals("") || info.equals("null")
										|| info.isEmpty()) {
									ShowDialog("系統提示", "請輸入工作內容");
								} else {
									// Once a date has been picked, the new entry is sent with
									// yearID, monthID and plan_day taken from cyy/cmm/cdd.
									// Otherwise the request carries only comid, author and the
									// URL-encoded info.
									if (cyy > 0) {
										mVolleyService
												.getDataVolley(
														"GETCALL",
														MyfareStartup.location_str
																+ "/mobile_and/put_day_plan.php?comid="
																+ comid.trim()
																+ "&author="
																+ uname.trim()
																+ "&info="
																+ URLEncoder
																		.encode(info)
																		.trim()
																+ "&dtype=0"
																+ "&yearID="
																+ String.valueOf(cyy)
																+ "&monthID="
																+ String.valueOf(cmm)
																+ "&plan_day="
																+ String.valueOf(cdd));
									} else {
										mVolleyService
												.getDataVolley(
														"GETCALL",
														MyfareStartup.location_str
																+ "/mobile_and/put_day_plan.php?comid="
																+ comid.trim()
																+ "&author="
																+ uname.trim()
																+ "&info="
																+ URLEncoder
																		.encode(info)
																		.trim());
									}
							}
							}
						});
				builder2.show();

			}
		});
	}

	/**
	 * Shows a one-button alert with the given title and message. An exception while building or
	 * showing it is printed, not thrown, so callers inside the response handler keep running.
	 */
	public void ShowDialog(String ptitle, String pmessage) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ptitle);
			builder.setMessage(pmessage);
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Nothing
						}
					});

			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after any child screen opened with startActivityForResult returns, whatever the request
	 * or result code, and reloads that day's list. Without a picked date it uses the creation date
	 * and adds 1 to mm1. For example, mm1 0 is sent as mm=1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (cyy > 0) {
			mVolleyService.getDataVolley("GETCALL",
					MyfareStartup.location_str + "/mobile_and/get_day_plan.php?comid="
							+ comid.trim() + "&yy=" + Integer.toString(cyy)
							+ "&mm=" + Integer.toString(cmm) + "&dd="
							+ Integer.toString(cdd));
		} else {

			mVolleyService.getDataVolley("GETCALL",
					MyfareStartup.location_str + "/mobile_and/get_day_plan.php?comid="
							+ comid.trim() + "&yy=" + Integer.toString(yy1)
							+ "&mm=" + Integer.toString(mm1 + 1) + "&dd="
							+ Integer.toString(dd1));
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Activity resumed
        MyfareApp.activityResumed();
    }
     
    @Override
    protected void onPause() {
        super.onPause();
        // Activity paused
        MyfareApp.activityPaused();
    }

	/**
	 * On success this repeats the checklogintype request with the same stored credentials. On
	 * failure it shows a connection-error dialog.
	 */
	HttpCallback loginCallback = new HttpCallback() {
		@Override
		public void OnSuccess(String response) throws JSONException {
			mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str +
					"/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" +
					FnToolString.encode(upass.trim()) + "&ident=1");
		}

		@Override
		public void onFail() {
			ShowDialog("系統提示", "無法連線請稍後再試!");
		}
	};
	 /**
	  * Builds the single handler for every request this screen sends. Each reply is routed by its
	  * "func" field.
	  */
	 private void initVolleyCallback(){
	        mResultCallback = new Htmlcallback() {
	            @Override
	            public void notifySuccess(String requestType, String response) {

                    try {
						// Every successful reply empties the list first. A reply whose func is
						// neither "dayplan" nor "iintid", or one that fails to parse, therefore
						// leaves the list empty.
						mList.clear();
						mSimpleAdapter.notifyDataSetChanged();

						// A body that is not a JSON object, or that has no "func", throws here.
						// The catch below still dismisses the progress dialog.
						JSONObject json = new JSONObject(response);
						String func = json.getString("func");

						if (func.equals("dayplan")) {

							// "data" is read as a string and then parsed as an array. That works
							// whether the server sends a nested array or a string holding one.
							JSONArray rows = new JSONArray(json.getString("data"));

							for (int i = 0; i < rows.length(); i++) {

								// Every key below is required. A missing key throws JSONException,
								// which skips the rest of the rows and the notify after the loop.
								JSONObject json1 = rows.getJSONObject(i);
								String as_id = json1.getString("id");
								String as_author = json1.getString("author");
								String as_year = json1.getString("year");
								String as_month = json1.getString("month");
								String as_day = json1.getString("day");
								// Joined with hyphens exactly as the server sent the parts, with
								// no zero padding added.
								String as_date = as_year + "-" + as_month + "-"
										+ as_day;
								String as_nextyear = json1.getString("next_year");
								String as_nextmonth = json1.getString("next_month");
								String as_nextday = json1.getString("next_day");
								String as_info = json1.getString("info");
								String as_result = json1.getString("result");
								String as_cost = json1.getString("plan_cost");
								String as_state = json1.getString("state");
								String as_pic1 = json1.getString("pic1");
								String as_pic2 = json1.getString("pic2");
								String as_pic3 = json1.getString("pic3");
								String as_pic4 = json1.getString("pic4");
								String as_pic5 = json1.getString("pic5");

								item = new HashMap<String, String>();
								item.put("id", as_id);
								item.put("author", as_author);
								item.put("date", as_date);
								item.put("year", as_year);
								item.put("month", as_month);
								item.put("day", as_day);
								item.put("info", as_info);
								item.put("result", as_result);
								item.put("cost", as_cost);
								item.put("pic1", as_pic1);
								item.put("pic2", as_pic2);
								item.put("pic3", as_pic3);
								item.put("pic4", as_pic4);
								item.put("pic5", as_pic5);
								item.put("state", as_state);
								item.put("next_year", as_nextyear);
								item.put("next_month", as_nextmonth);
								item.put("next_day", as_nextday);
								mList.add(item);

							}

							mSimpleAdapter.notifyDataSetChanged();

						} else if (func.equals("iintid")) {
							// The login reply. It stores comid and aname, then loads the picked
							// day, or sends no date parameters if nothing has been picked yet.
							comid = json.getString("comid");
							aname = json.getString("aname");
							if (cyy > 0) {
								mVolleyService.getDataVolley("GETCALL",
										MyfareStartup.location_str + "/mobile_and/get_day_plan.php?comid="
												+ comid.trim() + "&yy="
												+ Integer.toString(cyy) + "&mm="
												+ Integer.toString(cmm) + "&dd="
												+ Integer.toString(cdd));
							} else {
								mVolleyService.getDataVolley("GETCALL",
										MyfareStartup.location_str
												+ "/mobile_and/get_day_plan.php?comid="
												+ comid.trim());
							}
						}
						// Dismisses the progress dialog after every handled reply. The catch block
						// does the same for failures.
						cancelProgressDialog();
					} catch (Exception e) {
						e.printStackTrace();
						cancelProgressDialog();
					}
	            }

	            @Override
	            public void notifyError(String requestType, VolleyError error) {

					// Any network or server error dismisses the progress dialog and shows a retry
					// message.
					cancelProgressDialog();
					ShowDialog("系統提示", "無法連線，請稍後在試。");
	            }
	        };
	    }
	 
	/**
	 * Configures a horizontal progress bar with a maximum of 100 and no cancel option, then shows
	 * it.
	 */
	private void progressDialog(Context context){
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();	
	}
	 
	/**
	 * The null check covers any call made before progressDialog has created the dialog.
	 */
	private void cancelProgressDialog(){
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Builds each row by hand from the row map instead of relying only on SimpleAdapter's from/to
	 * binding. It does this so it can compose status text, load images and switch button
	 * visibility.
	 */
	public class SpecialAdapter extends SimpleAdapter {

		private int[] colors = new int[] { 0x00000000, 0xd0ff0000 };

		/**
		 * The same list as mList, so getCount and getView always reflect its current contents.
		 */
		private List<? extends Map<String, ?>> data;

		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();

		LayoutInflater mInflater;

		public SpecialAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			this.data = data;
		}

		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Inflates a new row view on every call, so text, images and visibility from a previous
		 * row never carry over.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			convertView = mInflater.inflate(R.layout.main_dayplan_detail_list,
					null);

			TextView author = (TextView) convertView
					.findViewById(R.id.main_dayplan_list_detail_textView1);
			author.setText(data.get(position).get("author").toString());

			TextView date = (TextView) convertView
					.findViewById(R.id.main_dayplan_list_detail_textView2);
			date.setText(data.get(position).get("date").toString());

			TextView info = (TextView) convertView
					.findViewById(R.id.main_dayplan_list_detail_textView3);
			// With no result yet, the text is the status label plus info. The label is "completed"
			// when state is "1" and "not completed" otherwise. With a result, the cost is added,
			// plus the next date when next_year is present. For example, state "1", info "A", cost
			// "200", next parts "Y","4","9" give "[已完成]\nA\n花費金額:\n200\n下次完成日期:\nY/4/9".
			String stext = "";
			if (data.get(position).get("result").toString().isEmpty() || data.get(position).get("result").toString().equals("")
					|| data.get(position).get("result").toString().equals("null")) {
				if (data.get(position).get("state").toString().equals("1")) {
					stext = "[已完成]\n" + data.get(position).get("info").toString();
				} else {
					stext = "[未完成]\n" + data.get(position).get("info").toString();
				}
			} else {
				if (data.get(position).get("state").toString().equals("1")) {
					stext = "[已完成]\n" + data.get(position).get("info").toString();
					stext += "\n花費金額:\n" + data.get(position).get("cost").toString();
				} else {
					stext = "[未完成]\n" + data.get(position).get("info").toString();
					stext += "\n花費金額:\n" + data.get(position).get("cost").toString();
				}

				if (!data.get(position).get("next_year").toString().isEmpty()
						&& !data.get(position).get("next_year").toString().equals("")
						&& !data.get(position).get("next_year").toString().equals("null")) {
					stext += "\n下次完成日期:\n" + data.get(position).get("next_year").toString() + "/" + data.get(position).get("next_month").toString() + "/" + data.get(position).get("next_day").toString();
				}
			}
			info.setText(stext);

			TextView result = (TextView) convertView
					.findViewById(R.id.main_dayplan_list_detail_textView4);
			// The result text is set only when a real value exists. Otherwise the TextView keeps
			// whatever text its layout defines.
			if (data.get(position).get("result").toString().isEmpty() || data.get(position).get("result").toString().equals("null")) {
			} else {
				result.setText("執行結果:\n"+data.get(position).get("result").toString());
			}

			// The same rule applies to pic1 through pic5. An empty or "null" name leaves the
			// ImageView as laid out. Any other name is loaded from location_str + "/web_plan/" +
			// trimmed name, resized to 1920x1080 and center-cropped.
			if (data.get(position).get("pic1").toString().isEmpty() || data.get(position).get("pic1").toString().equals("")
					|| data.get(position).get("pic1").toString().equals("null")) {
			} else {
				ImageView pic1 = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic1);
				Picasso.with(parent.getContext())
						.load(MyfareStartup.location_str + "/web_plan/" + data.get(position).get("pic1").toString().trim())
						.resize(1920, 1080).centerCrop().into(pic1);
			}

			if (data.get(position).get("pic2").toString().isEmpty() || data.get(position).get("pic2").toString().equals("")
					|| data.get(position).get("pic2").toString().equals("null")) {
			} else {
				ImageView pic2 = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic2);
				Picasso.with(parent.getContext())
						.load(MyfareStartup.location_str + "/web_plan/" + data.get(position).get("pic2").toString().trim())
						.resize(1920, 1080).centerCrop().into(pic2);
			}

			if (data.get(position).get("pic3").toString().isEmpty() || data.get(position).get("pic3").toString().equals("")
					|| data.get(position).get("pic3").toString().equals("null")) {
			} else {
				ImageView pic3 = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic3);
				Picasso.with(parent.getContext())
						.load(MyfareStartup.location_str + "/web_plan/" + data.get(position).get("pic3").toString().trim())
						.resize(1920, 1080).centerCrop().into(pic3);
			}

			if (data.get(position).get("pic4").toString().isEmpty() || data.get(position).get("pic4").toString().equals("")
					|| data.get(position).get("pic4").toString().equals("null")) {
			} else {
				ImageView pic4 = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic4);
				Picasso.with(parent.getContext())
						.load(MyfareStartup.location_str + "/web_plan/" + data.get(position).get("pic4").toString().trim())
						.resize(1920, 1080).centerCrop().into(pic4);
			}

			if (data.get(position).get("pic5").toString().isEmpty() || data.get(position).get("pic5").toString().equals("")
					|| data.get(position).get("pic5").toString().equals("null")) {
			} else {
				ImageView pic5 = (ImageView) convertView.findViewById(R.id.main_dayplan_list_detail_pic5);
				Picasso.with(parent.getContext())
						.load(MyfareStartup.location_str + "/web_plan/" + data.get(position).get("pic5").toString().trim())
						.resize(1920, 1080).centerCrop().into(pic5);
			}

			// Each button's listener takes the row's id when the row is bound. The result button
			// also gets aname, info and the row position.
			Button picButton = (Button) convertView
					.findViewById(R.id.main_dayplan_detail_list_btn1);
			picButton.setOnClickListener(new ItemButton_Click_Pic(data
					.get(position).get("id").toString()));

			Button delButton = (Button) convertView
					.findViewById(R.id.main_dayplan_detail_list_btn2);
			delButton.setOnClickListener(new ItemButton_Click_Del(data
					.get(position).get("id").toString()));

			Button resultButton = (Button) convertView
					.findViewById(R.id.main_dayplan_detail_list_btn3);
			resultButton.setOnClickListener(new ItemButton_Click_Result(data
					.get(position).get("id").toString(),aname,data
					.get(position).get("info").toString(),position));

			if (data.get(position).get("result").toString().isEmpty() || data.get(position).get("result").toString().equals("")
					|| data.get(position).get("result").toString().equals("null")) {
				delButton.setVisibility(View.VISIBLE);
				resultButton.setVisibility(View.GONE);
			} else {
				delButton.setVisibility(View.GONE);
				resultButton.setVisibility(View.GONE);
			}


			Calendar dt = Calendar.getInstance();
			Calendar sdt = Calendar.getInstance();
			sdt.set(Calendar.YEAR, yy1);
			sdt.set(Calendar.MONTH, mm1);
			sdt.set(Calendar.DAY_OF_MONTH, dd1);
			dt.set(Calendar.YEAR, yy);
			dt.set(Calendar.MONTH, mm);
			dt.set(Calendar.DAY_OF_MONTH, dd);
			// Rows without a result show all three buttons. Once a result exists, delete is
			// hidden, and only the picture and result buttons remain.
			if (data.get(position).get("result").toString().isEmpty() || data.get(position).get("result").toString().equals("")
					|| data.get(position).get("result").toString().equals("null")) {
				picButton.setVisibility(View.VISIBLE);
				delButton.setVisibility(View.VISIBLE);
				resultButton.setVisibility(View.VISIBLE);
			} else {
				picButton.setVisibility(View.VISIBLE);
				delButton.setVisibility(View.GONE);
				resultButton.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Opens the picture screen for one entry id with request code 1. On return,
		 * onActivityResult reloads the list.
		 */
		class ItemButton_Click_Pic implements OnClickListener {

			private String id;

			ItemButton_Click_Pic(String id) {
				this.id = id;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Myfare_dayplan_detail.this,
						Myfare_dayplan_detail_pic.class);
				intent.putExtra("id", id);
				startActivityForResult(intent, 1);
			}
		}

		/**
		 * Opens the result screen with the entry id, aname and info. It reads the row at click
		 * time by its stored position.
		 */
		class ItemButton_Click_Result implements OnClickListener {

			private String id;
			private String aname;
			private String info;
			private int position;

			ItemButton_Click_Result(String id,String aname,String info,int position) {
				this.id = id;
				this.aname = aname;
				this.info = info;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Myfare_dayplan_detail.this,
						Myfare_dayplan_detail_result.class);
				intent.putExtra("id", id);
				intent.putExtra("aname", aname);
				intent.putExtra("info", info);

			// Result, state and cost are added to the intent only when the row already has a
			// result. A row without one sends just id, aname and info.
			if (data.get(position).get("result").toString().isEmpty() || data.get(position).get("result").toString().equals("")
					|| data.get(position).get("result").toString().equals("null")) {
			} else {
				intent.putExtra("result", data.get(position).get("result").toString());
				intent.putExtra("state", data.get(position).get("state").toString());
				intent.putExtra("cost", data.get(position).get("cost").toString());
			}

				startActivityForResult(intent, 1);
			}
		}
		/**
		 * Sends a delete request for one entry id. Its reply goes through the shared handler,
		 * which clears the list before reading func.
		 */
		class ItemButton_Click_Del implements OnClickListener {

			private String id;

			ItemButton_Click_Del(String id) {
				this.id = id;
			}

			@Override
			public void onClick(View v) {

				mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/del_day_plan.php?id="
						+ id.trim());
			}
		}

	}

}
