/*
 * Shows a list of repair threads fetched from a server and lets the user filter it by reply state
 * with a segmented control. onCreate reads the type and pvcom_comid extras and the stored
 * credentials, then sends a login-check request. Only a successful check whose func is "iintid"
 * stores comid and calls get_repair_list, whose response fills mList and appends the same rows to
 * origin. onCheckedChanged rebuilds mList from origin for the chosen segment, and SpecialAdapter
 * draws each row's title, date and three indicator images from freply and dir_reply. Tapping a row
 * opens the detail screen, and an OK result from it restarts this activity so everything is
 * fetched again.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellatec.ihome.mobile.release.manager.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_repair_list extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Rows currently shown; the adapter keeps a reference to this same list, so the code clears
     * and refills it in place rather than replacing it.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    /**
     * Rows from successful fetches, kept apart from the filtered view; every filter in
     * onCheckedChanged reads from here.
     */
    private ArrayList<HashMap<String, String>> origin = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch map reused by the parse loop and the filters; each use assigns a new map before
     * filling it.
     */
    private HashMap<String, String> item;
    private String type = "";
    private ListView mListView;
    private RequestQueue queue;
    /**
     * Only uident starts as ""; uname and upass stay null until onCreate reads preferences.
     */
    private String uname, upass, uident = "";
    private SpecialAdapter mSimpleAdapter;
    /**
     * comid stays null until the login check answers; pvcom_comid starts as "" and is then
     * overwritten from the intent.
     */
    private String comid, pvcom_comid = "";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_admin1);
        queue = Volley.newRequestQueue(this);

        Intent intent = getIntent();
        // getExtras() returns null when the launching intent has no extras, so callers must always
        // put at least one extra.
        type = intent.getExtras().getString("type", "");
        // An empty value here means the list request falls back to the comid from the login
        // response.
        pvcom_comid = intent.getExtras().getString("pvcom_comid", "");
        SharedPreferences preferences_login = getSharedPreferences(
                "MYFARE_MOBILE", MODE_PRIVATE);
        uname = preferences_login.getString("username", "");
        upass = preferences_login.getString("password", "");
        uident = preferences_login.getString("uident", "");

        mListView = (ListView) findViewById(R.id.main_repair_admin1_listview1);

        // getView inflates and binds rows itself, so this from/to mapping does not decide what the
        // rows show.
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_repair_admin1_list, new String[] { "seq", "ftitle", "fdatetime", "rep", "exe", "clo" }, new int[] { R.id.main_repair_admin1_list_textView1, R.id.main_repair_admin1_list_textView2, R.id.main_repair_admin1_list_textView3, R.id.main_repair_admin1_list_textView4, R.id.main_repair_admin1_list_textView5, R.id.main_repair_admin1_list_textView6 });

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);
        SegmentedGroup segmented4 = (SegmentedGroup) findViewById(R.id.segmented4);
        segmented4.setOnCheckedChangeListener(this);
        
        // The name and password are trimmed and encoded into the query; the ident is appended as
        // stored.
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=" + uident, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				try {
					if (json.getString("status").equals("OK")) {

						// Any other func value, or a status other than OK, leaves the list empty
						// because get_repair_list is never called.
						if (json.getString("func").equals("iintid")) {
							comid = json.getString("comid");
							get_repair_list();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
// A failed login check is only logged, so the screen shows an empty list.
Log.e("", " response = error");				
			}
		});

		queue.add(loginRequest);
        
        
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through SpecialAdapter.getItem, so this is the map from
                // the filtered mList, not from origin.
                HashMap<String, String> single = (HashMap<String, String>) parent.getItemAtPosition(position);
                String info_threadid = single.get("threadid");
                Intent intent = new Intent();
                intent.setClass(Myfare_repair_list.this, Myfare_repair_list_detail.class);
                intent.putExtra("threadid", info_threadid);
                intent.putExtra("type", type);
                // Request code 99 is the one onActivityResult checks.
                startActivityForResult(intent, 99);
            }
        });
    }

    
    /**
     * Sends a POST whose form fields come from getParams, then replaces mList with the returned
     * rows.
     */
    private void get_repair_list() {
		StringRequest listRequest = new StringRequest(Request.Method.POST, 
				MyfareStartup.location_str + "/equip/api/rsc/repair_list.php",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
Log.e("", "~! " + response);					
						try {
							// The list is cleared before the success text is checked, so a reply
							// without it leaves mList empty and the adapter is not notified.
							mList.clear();
							JSONObject jsonObject = new JSONObject(response);
							if(jsonObject.getString("success").equals("查詢完成")){
								// getString also returns the text form of an array value, so
								// "data" parses whether it arrives as an array or as a string.
								JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
								for(int i=0; i<jsonArray.length(); i++){
									jsonObject = jsonArray.getJSONObject(i);
									item = new HashMap<String,String>();
									// A missing key throws and ends the loop; rows added so far
									// stay in mList, but origin is not updated and the adapter is
									// not notified.
									item.put("threadid", jsonObject.getString("threadid"));
									item.put("ftitle", jsonObject.getString("ftitle"));
									item.put("fdatetime", jsonObject.getString("fdatetime"));
									item.put("freply", jsonObject.getString("freply"));
									item.put("dir_reply", jsonObject.getString("dir_reply"));
									mList.add(item);
								}
								// origin receives the same map objects as mList; the "all" filter
								// later restores them from here.
								origin.addAll(mList);
								mSimpleAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("agent", uname);
				map.put("type", type);
				// Example: with pvcom_comid "" and comid "7" from login, comid "7" is sent; with
				// pvcom_comid "12", "12" is sent.
				map.put("comid", pvcom_comid.equals("") ? comid : pvcom_comid);
				// Only types 31, 32 and 41 also send the user name as ausername.
				if (type.equals("31") || type.equals("32") || type.equals("41"))
					map.put("ausername", uname);
				return map;
			}
		};
		queue.add(listRequest);
	}
    
    
    
    
    public class SpecialAdapter extends SimpleAdapter {
        LayoutInflater mInflater;
        private List<? extends Map<String, ?>> mList;

        SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mList = data;
        }

        @Override
        public int getCount() {
            // Counting from the shared list means the refill done by a filter shows up once the
            // adapter is notified.
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view reuses its cached holder so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_repair_admin1_list, null);
                holder = new ViewHolder();
                holder.sTitle = (TextView) convertView.findViewById(R.id.textView4);
                holder.sDate = (TextView) convertView.findViewById(R.id.textView6);
                holder.lightIcon_1 = (ImageView) convertView.findViewById(R.id.imageView13);
                holder.lightIcon_2 = (ImageView) convertView.findViewById(R.id.imageView12);
                holder.lightIcon_3 = (ImageView) convertView.findViewById(R.id.imageView11);
                
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.sTitle.setText(mList.get(position).get("ftitle").toString() == null ? "" : mList.get(position).get("ftitle").toString());
                holder.sDate.setText(mList.get(position).get("fdatetime").toString());
                // freply "1" shows the first indicator dark, any other value shows it light.
                if(mList.get(position).get("freply").toString().equals("1")){
                    holder.lightIcon_1.setImageResource(R.drawable.dark);
                }else{
                    holder.lightIcon_1.setImageResource(R.drawable.light);
                }
                // dir_reply sets the other two images: "1" gives dark and light, "2" gives light
                // and dark, "3" gives both dark, and any other value gives both light.
                if(mList.get(position).get("dir_reply").toString().equals("1") || mList.get(position).get("dir_reply").toString().equals("3")){
                    holder.lightIcon_2.setImageResource(R.drawable.dark);
                }else{
                    holder.lightIcon_2.setImageResource(R.drawable.light);
                }
                if(mList.get(position).get("dir_reply").toString().equals("2") || mList.get(position).get("dir_reply").toString().equals("3")){
                    holder.lightIcon_3.setImageResource(R.drawable.dark);
                }else{
                    holder.lightIcon_3.setImageResource(R.drawable.light);
                }
            } catch (Exception e) {
                // On an exception the row keeps whatever was already set, which for a recycled
                // view can be another row's values.
                e.printStackTrace();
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

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id matching none of the cases leaves mList as it was before the adapter is rebuilt.
        switch (checkedId) {
        case R.id.notyet:
            mList.clear();
            for (int i = 0; i < origin.size(); i++) {
                if(!origin.get(i).get("dir_reply").equals("2") && !origin.get(i).get("dir_reply").equals("3")){
                    // New maps are built, so entries shown under this filter are separate objects
                    // from those in origin.
                    item = new HashMap<String, String>();
                    item.put("threadid", origin.get(i).get("threadid"));
                    item.put("ftitle", origin.get(i).get("ftitle"));
                    item.put("fdatetime", origin.get(i).get("fdatetime"));
                    item.put("freply", origin.get(i).get("freply"));
                    item.put("dir_reply", origin.get(i).get("dir_reply"));
                    mList.add(item);
                }
            }
            
            break;
        case R.id.done:
            mList.clear();
            for (int i = 0; i < origin.size(); i++) {
                if(origin.get(i).get("dir_reply").equals("2") || origin.get(i).get("dir_reply").equals("3")){
                    item = new HashMap<String, String>();
                    item.put("threadid", origin.get(i).get("threadid"));
                    item.put("ftitle", origin.get(i).get("ftitle"));
                    item.put("fdatetime", origin.get(i).get("fdatetime"));
                    item.put("freply", origin.get(i).get("freply"));
                    item.put("dir_reply", origin.get(i).get("dir_reply"));
                    mList.add(item);
                }
            }
            break;
        case R.id.all:
            mList.clear();
            // Unlike the two filters, this puts origin's own map objects back into mList.
            mList.addAll(origin);
            break;
        }
        // A fresh adapter over the same mList is set on every segment change, which redraws the
        // list from scratch.
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_repair_admin1_list, new String[] { "seq", "ftitle", "fdatetime", "rep", "exe", "clo" }, new int[] { R.id.main_repair_admin1_list_textView1, R.id.main_repair_admin1_list_textView2, R.id.main_repair_admin1_list_textView3, R.id.main_repair_admin1_list_textView4, R.id.main_repair_admin1_list_textView5, R.id.main_repair_admin1_list_textView6 });
        mListView.setAdapter(mSimpleAdapter);
        mSimpleAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            // An OK result from the detail screen finishes this activity and starts it again with
            // the same intent, rerunning the login check and fetch; other results keep the current
            // list.
            if (RESULT_OK == resultCode) {
                finish();
                startActivity(getIntent());
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            // A filter that returns true cancels every pending request in the queue, so no
            // response callback runs after the activity is gone.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        super.onDestroy();
    }
}
