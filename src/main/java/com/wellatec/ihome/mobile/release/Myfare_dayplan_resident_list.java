/*
 * Android screen that lists the day-plan entries of type 1 for the company whose comid is stored
 * in preferences, and lets the user add one. onCreate reads the stored login values and builds the
 * HTTP service around one shared callback. It then requests get_mission_plan.php, and onResume
 * requests it again. Because onResume follows onCreate, a fresh start sends two requests, but each
 * reply clears mList first, so rows are not doubled. Tapping a row opens the detail screen with
 * that row's info and id. The add button sends the typed text to put_day_plan.php with today's
 * date.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_dayplan_resident_list extends Activity {
	private ListView mListView;
	/**
	 * Sends every request and routes each reply to mResultCallback, so list loads and add requests
	 * share one result handler.
	 */
	private Callhttpback mVolleyService;
	private Htmlcallback mResultCallback = null;
	private SpecialAdapter mSimpleAdapter;
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch reference for parsing; each JSON row gets a new HashMap, so rows already added to
	 * mList are never overwritten.
	 */
	private HashMap<String, String> item;
	private ProgressDialog mProgressDialog;
	
	public Button dayplan_resident_btaddnew; 
	
	public String iintid,upass,comid;
	public String aname;
	
	public int threadid;

	public String sthreadid;	
	
	public String uname;
	
	public Context cont;	
	
	public int mm,dd,yy; // mm holds the 1-based month (1-12)
	public int mm1,dd1,yy1;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, such as after the detail activity closes, so the
		// list is refetched then.
		getData(MyfareStartup.location_str + "/mobile_and/get_mission_plan.php?comid="
                + comid.trim()+"&dtype=1");		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_myfare_dayplan_resident_list);	
		
		initVolleyCallback(); // http協定初始化
        // Must follow initVolleyCallback; if the order were swapped, the service would be built
        // with a null mResultCallback.
        mVolleyService = new Callhttpback(mResultCallback, this);

        dayplan_resident_btaddnew = (Button) findViewById(R.id.dayplan_resident_btaddnew);
		

		cont = this;
		
		
		mListView = (ListView) findViewById(R.id.listView1);
		// Each row shows the "info" key in text_content and "date" in text_date; the "id" key is
		// kept in the map for the click handler but not displayed.
		mSimpleAdapter = new SpecialAdapter(this, mList,
				R.layout.main_dayplan_resident_list_item, new String[] {
						"info", "date" }, new int[] { R.id.text_content,
						R.id.text_date });
		
		SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        comid = settings.getString("comid", "");
        // uname is assigned twice, and this later read wins, so the author sent when adding is the
        // stored aname value, or "" if none is saved.
        uname = settings.getString("aname", "");
        
        Calendar mCalendar = Calendar.getInstance();
        yy = mCalendar.get(Calendar.YEAR);
        mm = mCalendar.get(Calendar.MONTH)+1; // Note: zero based! 原本是0-11
        dd = mCalendar.get(Calendar.DAY_OF_MONTH);

		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);

		// Shown before the first request; both callback paths dismiss it.
		progressDialog(this);
		
		getData(MyfareStartup.location_str + "/mobile_and/get_mission_plan.php?comid="
                + comid.trim()+"&dtype=1");
		
				
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps this same mList, so a row's position indexes the matching map
                // directly.
                HashMap<String, String> listData = mList.get(position);
                String item_info = listData.get("info");
                String dpId = listData.get("id");

                Intent intent = new Intent(Myfare_dayplan_resident_list.this, Myfare_dayplan_resident_list_detail.class);
                intent.putExtra("info", item_info);
                intent.putExtra("title", "住戶交辦");
                intent.putExtra("dp_id", dpId);
                // The list is refreshed by onResume when this screen comes back to the front.
                Myfare_dayplan_resident_list.this.startActivityForResult(intent, 0);
            }
        });

		dayplan_resident_btaddnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Myfare_dayplan_resident_list.this);
                dialogBuilder.setTitle("新增交辦事項");

                LayoutInflater layoutInflater = LayoutInflater.from(Myfare_dayplan_resident_list.this);
                final View textEntryView = layoutInflater.inflate(R.layout.main_booking_reservesure_show, null);

                final EditText memo_text = (EditText) textEntryView.findViewById(R.id.show_edit1);
                TextView showText = (TextView) textEntryView.findViewById(R.id.show_text1);
                showText.setText("請輸入交辦事項");
                showText.setTextSize(20);

                dialogBuilder.setView(textEntryView);
                dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String memo_text_read = memo_text.getText().toString();
                        // Rejects an empty entry or the literal text "null"; text made only of
                        // spaces passes.
                        if (memo_text_read.equals("") || memo_text_read.equals("null") || memo_text_read.isEmpty()) {
                            ShowDialog("系統提示", "請輸入交辦事項");
                        } else {
                            // Encoding keeps spaces, '&' and Chinese text intact in the query,
                            // e.g. "a&b" becomes "a%26b". Encoded spaces become '+', so the trim
                            // below does not strip them.
                            String encodedText = URLEncoder.encode(memo_text_read);
                            // yy, mm and dd were captured in onCreate, so the date sent is when
                            // the screen was created, not when the button is tapped. The reply
                            // goes to notifySuccess like any list reply.
                            mVolleyService.getDataVolley("GETCALL", MyfareStartup.location_str + "/mobile_and/put_day_plan.php?comid="
                                    + comid.trim() + "&author="
                                    + uname.trim() + "&info="
                                    + encodedText.trim() + "&dtype=1&yearID="
                                    + yy + "&monthID="
                                    + mm + "&plan_day="
                                    + dd);
                        }
                    }
                });

                dialogBuilder.show();

            }
        });
		
	}
	
	/**
	 * Fire-and-forget: the parsed result arrives later in mResultCallback, not as a return value.
	 */
	public void getData(String strURL){
		// 以get方式跟server要資料
		mVolleyService.getDataVolley("GETCALL", strURL);
	}
	
	/**
	 * The OK button has no action beyond closing the dialog; failures while building it are only
	 * logged.
	 */
	public void ShowDialog(String sTitle,String sMessage)
    {
         try
         {
             AlertDialog.Builder dialog_alert = new AlertDialog.Builder(this);
             dialog_alert.setTitle(sTitle);
             dialog_alert.setMessage(sMessage);
            dialog_alert.setPositiveButton("確定", new
                    DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                   }
           });
             dialog_alert.show();
         }
         catch (Exception e)
         {
        	 e.printStackTrace();
         }

    }

	private void initVolleyCallback(){ // 設定http call-back
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType,String response) {
                try{
                	// Clearing first means any reply whose func is not "dayplan", or that fails to
                	// parse, leaves the list empty.
                	mList.clear();
                	mSimpleAdapter.notifyDataSetChanged();
                	JSONObject jObject = new JSONObject(response);
                	String func = jObject.getString("func");
                    if(func.equals("dayplan")){
                    	// getString followed by re-parsing works both when "data" is a nested
                    	// array and when it is a string holding one.
                    	JSONArray daypln = new JSONArray(jObject.getString("data")); // 從返回的html的json部分中取得...
                        for(int i=0; i<daypln.length(); i++){
                            JSONObject obj = daypln.getJSONObject(i);
                            item = new HashMap<String, String>();
                            item.put("info", obj.getString("info"));
                            item.put("date", obj.getString("date"));
                            item.put("id", obj.getString("id"));
                            mList.add(item);
                        }
                        mSimpleAdapter.notifyDataSetChanged();
                    }
                	// Dismissed on both the success and exception paths, so the non-cancelable
                	// dialog cannot stay stuck after a reply.
                	cancelProgressDialog();
                }catch (Exception e){
                	e.printStackTrace();
                	cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType,VolleyError error) {//error
            	// Network failures only dismiss the dialog and warn; mList is left as it was.
            	cancelProgressDialog();
            	ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
        };
    }

	/**
	 * Progress is never advanced, so the horizontal bar stays at zero and only signals waiting.
	 * setCancelable(false) blocks the back key until a callback dismisses the dialog.
	 */
	private void progressDialog(Context c){
    	mProgressDialog = new ProgressDialog(c);
    	mProgressDialog.setMessage("處理中");
    	mProgressDialog.setIndeterminate(false);
    	mProgressDialog.setMax(100);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
    }

	private void cancelProgressDialog(){
    	// The dialog exists only after onCreate has called progressDialog; this check also allows
    	// repeated dismiss calls.
    	if(mProgressDialog != null)    {
    		mProgressDialog.dismiss();
    	}
    }

	public class SpecialAdapter extends SimpleAdapter {

        private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };  // listview item背景顏色 new int[] { 藍,紅 };

        public SpecialAdapter(Context context,
                              List<HashMap<String, String>> items, int resource, String[] from,
                              int[] to) {
            super(context, items, resource, from, to);

        }

        /**
         * Returns exactly the row SimpleAdapter builds from the info and date keys; nothing is
         * changed per position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HashMap<String, String> data  = mList.get(position);

            return view;

        }

    }	
}
