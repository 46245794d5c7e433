/*
 * Shows a list of facility bookings fetched from a server, lets the user tick rows and forward the
 * ticked bookings to a signing screen, and lets a long press cancel one unused booking. onCreate
 * builds the list with a header row and sends a GET through Callhttpback. The callback built in
 * initVolleyCallback refills mList from the JSON reply and refreshes SpecialAdapter. Because the
 * header takes list position 0, list position p maps to mList index p-1 in every handler. Rows are
 * coloured and labelled by their "stat" value, and only stat "1" rows can be cancelled or
 * submitted.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_booking_reservelistall extends Activity implements
		AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener {
	/**
	 * Row fields copied here by onItemLongClick and read later by the cancel dialog's button;
	 * comid is also overwritten by each parsed row in the callback and forwarded by the confirm
	 * button.
	 */
	public String exclusive,room,bdate,iintid,rid,timeid,comid,uname,upass,bstate,number,time,number_text;
	public String iname,overdue_stat;
	public String point;
	public Context cont;
	/**
	 * Row count of mList, refreshed before each loop over list positions.
	 */
	int count;
	/**
	 * Backing rows, one map of string fields per JSON booking; read by the adapter's getCount and
	 * getView and by all click handlers.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<>();
	private SpecialAdapter mSimpleAdapter;
	private HashMap<String, String> item;
	private ListView mListView;
	private Callhttpback mVolleyService;
	private ProgressDialog mProgressDialog;
	/**
	 * Set on long press and appended to the cancel URL; the confirm button declares locals with
	 * the same names that shadow these.
	 */
	private String start_time="",end_time="";
	private String weekday="";
	private Htmlcallback mResultCallback = null;
	public String all_today,login_uname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_booking_reservelistall);
		// The callback must exist before Callhttpback is constructed on the next line, because the
		// constructor receives it.
		initVolleyCallback();
		mVolleyService = new Callhttpback(mResultCallback,Myfare_booking_reservelistall.this);
		cont = this;
		Intent intent = getIntent();
		// The starting intent must carry "main_iextid" and "main_all_today"; all_today chooses the
		// title and is sent as the request's type parameter.
		uname = (String)intent.getExtras().get("main_iextid");
		all_today = (String)intent.getExtras().get("main_all_today");
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
		login_uname = settings.getString("username", "");
		mListView = (ListView)findViewById(R.id.main_booking_reservelistall_listview1);
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.main_booking_reservelistall_list_title, null);
		// Added before setAdapter, so the header takes position 0 and data rows start at position
		// 1.
		mListView.addHeaderView(header);

		mSimpleAdapter = new SpecialAdapter(this, mList,
				R.layout.main_booking_reservelistall_list,
				new String[] { "iname","number_text","bdate", "time" },
				new int[] {R.id.main_booking_reservelistall_list_textView1,R.id.main_booking_reservelistall_list_textView2,R.id.main_booking_reservelistall_list_textView3,R.id.main_booking_reservelistall_list_textView4});
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);
		// Multiple choice mode makes the ListView track a checked flag per position, which the
		// confirm button reads with isItemChecked.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// "all" shows the full-list title; any other value shows today's title.
		if (all_today.equals("all")){
			TextView textView = (TextView)findViewById(R.id.main_booking_reservelistall_list_title_textView);
			textView.setText("全部預約清單");
		}
		else{
			TextView textView = (TextView)findViewById(R.id.main_booking_reservelistall_list_title_textView);
			textView.setText("今日預約清單");
		}
		// Shown before the request and dismissed by the callback on success, on parse failure or
		// on network error.
		progressDialog(Myfare_booking_reservelistall.this);
		getData(MyfareStartup.location_str+"/myfare_resident/mobile_app_api/pub/get_book.php?comid="+settings.getString("comid", "")+"&type="+all_today);
		Button sure_btn = (Button) findViewById(R.id.main_booking_reservelistall_sure_button);
		sure_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				count = mSimpleAdapter.getCount();
				String rid_check ="";
				String bdate_check ="";
				String timeid_check ="";
				String point_check="";
				String iintid_check="";
				String rname_check="";
				String iname_check="";
				String time_check="";
				String start_time = "";
				String end_time = "";
				int selected=0,unusable=0;
				// Starts at 1 to skip the header; the matching row is mList index i-1.
				for (int i=1;i<=count;i++){
					if(mListView.isItemChecked(i)==true){
						// A comma goes only before the second and later picks, so two ticked rows
						// give rid_check = 'r1','r2', each value wrapped in single quotes.
						if (selected!=0){
							rid_check+=",";
							bdate_check+=",";
							timeid_check+=",";
							point_check+=",";
							iintid_check+=",";
							rname_check+=",";
							iname_check+=",";
							time_check+=",";
							start_time+=",";
							end_time+=",";
						}
						rid_check+="'"+mList.get(i-1).get("rid")+"'";
						bdate_check+="'"+mList.get(i-1).get("bdate")+"'";
						timeid_check+="'"+mList.get(i-1).get("timeid")+"'";
						point_check+="'"+mList.get(i-1).get("point")+"'";
						iintid_check+="'"+mList.get(i-1).get("iintid")+"'";
						rname_check+="'"+mList.get(i-1).get("room")+"'";
						iname_check+="'"+mList.get(i-1).get("iname")+"'";
						time_check+="'"+mList.get(i-1).get("time")+"'";
						start_time+="'"+mList.get(i-1).get("start_time")+"'";
						end_time+="'"+mList.get(i-1).get("end_time")+"'";
						// unusable counts selected rows whose stat is not "1". Any such row blocks the
						// whole submission.
						if (!mList.get(i-1).get("stat").equals("1")) { unusable++; }
						selected++;
					}
				}
				if (unusable>0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Myfare_booking_reservelistall.this);
					dialog.setMessage("項目中不能包含已使用項目，請重新選取!");
					dialog.setNegativeButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
				else{
					if (selected!=0){
						// Each extra is a comma-joined quoted list, except comid, which is one
						// value taken from the last parsed row; request code 0 brings results back
						// to onActivityResult.
						Intent resevation_intent = new Intent(Myfare_booking_reservelistall.this,Myfare_booking_reservelistall_sign.class);
						resevation_intent.putExtra("rid", rid_check);
						resevation_intent.putExtra("bdate", bdate_check);
						resevation_intent.putExtra("timeid", timeid_check);
						resevation_intent.putExtra("comid", comid);
						resevation_intent.putExtra("point", point_check);
						resevation_intent.putExtra("iintid", iintid_check);
						resevation_intent.putExtra("rname", rname_check);
						resevation_intent.putExtra("iname", iname_check);
						resevation_intent.putExtra("time", time_check);
						resevation_intent.putExtra("start_time", start_time);
						resevation_intent.putExtra("end_time", end_time);
						startActivityForResult(resevation_intent, 0);
					}
					else{
						AlertDialog.Builder dialog = new AlertDialog.Builder(Myfare_booking_reservelistall.this);
						dialog.setMessage("您尚未選取任何項目!");
						dialog.setNegativeButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.show();
					}
				}
			}
		});
	}
	/**
	 * Every request is tagged "GETCALL" and answered through mResultCallback, so list loads and
	 * cancel requests share one success handler, which clears mList on each reply.
	 */
	public void getData(String url){
 		mVolleyService.getDataVolley("GETCALL", url);
    	}
 	/**
 	 * One-button alert; any exception while building or showing it is printed, not thrown.
 	 */
 	public void ShowDialog(String ptitle,String pmsg){
		  try{
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
				localBuilder.setTitle(ptitle);
				localBuilder.setMessage(pmsg);
				localBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener()
					{
					 public void onClick(DialogInterface paramDialogInterface, int paramInt)
				        {	
				        }
			    	});
				localBuilder.show();
			  }
			  catch(Exception e)
			  {
			     e.printStackTrace();
			  }
		 }
	/**
	 * Result codes 2 or 3 restart this activity with its own intent, which reloads the list from
	 * the server; other codes leave the list as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == 2 || resultCode == 3)	{
			finish();
			startActivity(this.getIntent());
		}
	}
	/**
	 * Position 0 is the header and is ignored. The row's fields are copied to activity fields so
	 * the dialog button can build its URL later. Returning false leaves the long press unconsumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		if (position==0){}
		else{
			try{
				HashMap<String, String> item = mList.get(position-1);
				room = item.get("room");
				bdate = item.get("bdate");
				iintid = item.get("iintid");
				rid = item.get("rid");
				timeid = item.get("timeid");
				comid = item.get("comid");
				exclusive = item.get("exclusive");
				bstate = item.get("stat");
				number = item.get("number");
				start_time = item.get("start_time");
				end_time = item.get("end_time");
				weekday = item.get("weekday");
				// Only unused rows (stat "1") offer cancellation; other rows do nothing.
				if (!bstate.equals("1")){}
				else {
					AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
					localBuilder.setTitle("是否取消預約");
					localBuilder.setMessage("取消" + room + "預約?");
					localBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							// Most values are trimmed, but start_time, end_time and weekday are
							// not; delbook_num and user_type are fixed at 1.
							getData(MyfareStartup.location_str+"/myfare_resident/mobile_app_api/pub/cancel_book.php?curr_username="+uname.trim()+"&iintid="+iintid.trim()+"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+timeid.trim()+"&comid="+comid.trim()+"&delbook_num=1&user_type=1&login_uname="+login_uname.trim()+"&start_time="+start_time+"&end_time="+end_time+"&weekday="+weekday);
							// The toast appears as soon as the request is queued, before any
							// server reply.
							Toast.makeText(getBaseContext(), "預約取消成功 !",Toast.LENGTH_LONG).show();
						}
					});
					localBuilder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
					});
					localBuilder.show();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * In multiple choice mode the ListView updates its own checked flag before calling this. Here
	 * the row's checkbox is toggled and stored in the adapter map under mList index position-1.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position==0){}
		else{
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.main_booking_reservelistall_list_textView5);
			checkBox.toggle();
			mSimpleAdapter.map.put(position-1, checkBox.isChecked());
		}
	}
	/**
	 * SimpleAdapter that colours each row by stat and restores its checkbox from map.
	 */
	public class SpecialAdapter extends SimpleAdapter {

		LayoutInflater mInflater;
		private List<? extends Map<String, ?>> mList1;

		/**
		 * 建構子
		 */

		public SpecialAdapter(Context context,
							  List<HashMap<String, String>> list, int resource, String[] from,
							  int[] to) {

			super(context, list, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mList1 = list;
			// mList is empty when onCreate builds the adapter, so map starts empty and gains
			// entries only from onItemClick.
			for (int i = 0; i < list.size(); i++) {
				map.put(i, false);
			}
		}

		@Override
		public int getCount() {

			// Reads the outer mList, which is the same list object passed in as mList1.
			return mList.size();

		}


		@Override
		public Object getItem(int position) {

			// Returns the position, not the row map.
			return position;

		}


		@Override
		public long getItemId(int position) {

			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;

			v = super.getView(position, convertView, parent);

			// stat "1" gets colors[0], "2" gets colors[2], and "0" or any other value gets
			// colors[1].
			switch (mList.get(position).get("stat"))
			{
				case "1":
					v.setBackgroundColor(colors[0]);
					break;
				case "2":
					v.setBackgroundColor(colors[2]);
					break;
				case "0":
				default:
					v.setBackgroundColor(colors[1]);
					break;
			}

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.main_booking_reservelistall_list, null);
				}
			CheckBox chk = (CheckBox) convertView.findViewById(R.id.main_booking_reservelistall_list_textView5);
			chk.setChecked(false);
			TextView inameText = (TextView) convertView.findViewById(R.id.main_booking_reservelistall_list_textView1);
			inameText.setText(mList1.get(position).get("iname").toString() );
			TextView numberText = (TextView) convertView.findViewById(R.id.main_booking_reservelistall_list_textView2);
			numberText.setText(mList1.get(position).get("number_text").toString());
			TextView bdateText = (TextView) convertView.findViewById(R.id.main_booking_reservelistall_list_textView3);
			bdateText.setText(mList1.get(position).get("bdate").toString());
			TextView timeText = (TextView) convertView.findViewById(R.id.main_booking_reservelistall_list_textView4);
			timeText.setText(mList1.get(position).get("time").toString());

			try{
				// Rows never clicked have no map entry; unboxing the null throws a
				// NullPointerException, which is caught, so the box stays unchecked from the line
				// above.
				chk.setChecked(map.get(position));
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			return v;
		}

		/**
		 * ARGB values: the first has zero alpha and is fully transparent, and the other two are
		 * red and blue at alpha 0xd0.
		 */
		private int[] colors = new int[] {
				0x000000ff,
				0xd0ff0000,
				0xd00000ff};

		/**
		 * Keys are mList indexes, values are the last toggled checkbox state.
		 */
		Map<Integer,Boolean > map = new HashMap<Integer,Boolean >();
	}
	private void initVolleyCallback() {
		mResultCallback = new Htmlcallback()
		{
			@Override
			public void notifySuccess(String requestType, String response) {
				try {
					// The list is cleared before parsing, so a failed parse or an unexpected
					// status leaves it empty.
					mList.clear();
					mSimpleAdapter.notifyDataSetChanged();
                    JSONObject main_obj = new JSONObject(response);
					if (main_obj.getString("status").equals("ok")){
						// "data" is read as a string and then parsed as an array.
						JSONArray bookings = new JSONArray(main_obj.getString("data"));
						//將json array完全解開&資料放回list
                        for(int i=0;i<bookings.length();i++){
							JSONObject jobj = bookings.getJSONObject(i);
							item = new HashMap<>();
							item.put("room",jobj.getString("rid_name"));
							item.put("exclusive",jobj.getString("exclusive"));
							item.put("bdate",jobj.getString("bdate"));
							item.put("time",jobj.getString("time"));
							item.put("comid",jobj.getString("comid"));
							comid = jobj.getString("comid");
							item.put("iintid",jobj.getString("iintid"));
							item.put("rid",jobj.getString("rid"));
							item.put("timeid",jobj.getString("timeid"));
							item.put("iname",jobj.getString("iname"));
							item.put("point",jobj.getString("point"));
							item.put("stat",jobj.getString("stat"));
							// Appends a used, unused or expired label to the number; a stat
							// outside 0-2 leaves number_text unset.
							switch (jobj.getString("stat")){
								case "0":
									item.put("number_text", jobj.getString("number")+" 已使用");
									break;
								case "1":
									item.put("number_text", jobj.getString("number")+" 未使用");
									break;
								case "2":
									item.put("number_text", jobj.getString("number")+" 已過期");
									break;
							}
							item.put("number",jobj.getString("number"));
							item.put("start_time",jobj.getString("start_time"));
							item.put("end_time",jobj.getString("end_time"));
							item.put("weekday",jobj.getString("weekday"));
							mList.add(item);
						}
						mSimpleAdapter.notifyDataSetChanged();
						count = mSimpleAdapter.getCount();
						// Clears checked flags carried over from the previous load, for positions
						// 1..count.
						for (int i=1;i<=count;i++){
							mListView.setItemChecked(i,false);
						}
						cancelProgressDialog();
					}
					else if (main_obj.getString("status").equals("沒資料")){
						cancelProgressDialog();
						ShowDialog("系統提示","沒資料");
					}
				} catch (Exception e) {
					e.printStackTrace();
					cancelProgressDialog();
				}
			}
			@Override
			public void notifyError(String requestType, VolleyError error) {
				// Network or HTTP failure: the progress dialog closes and a try-again message is
				// shown.
				cancelProgressDialog();
				ShowDialog("系統提示","無法連線，請稍後在試。");
			}
		};
	}
	/**
	 * Built fresh on each call and kept in mProgressDialog so cancelProgressDialog can dismiss it.
	 */
	private void progressDialog(Context context) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("處理中");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
	}
	private void cancelProgressDialog() {
		// The null check covers a dismiss request made before any progress dialog was created.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
}
