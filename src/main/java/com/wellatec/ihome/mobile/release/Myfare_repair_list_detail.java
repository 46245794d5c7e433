/*
 * Shows one repair thread and lets the user act on it: a header with equipment details, reply,
 * execution and completion progress, and a list of the thread's messages. onCreate reads the
 * stored login and the thread id from the launching intent, wires the views, then calls
 * get_repair_detail, whose POST response fills mList and the header. Tapping the select text opens
 * the thread action menu (reply, executed, completed, forward), and tapping a message opens its
 * delete dialog. Every request goes through the one Volley queue. After a successful change the
 * screen relaunches itself with its own intent, so everything is fetched again.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellatec.ihome.mobile.release.manager.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnCheckLogin;

/**
 * Volley delivers responses on the main thread, so the network callbacks below touch the fields
 * and views set up in onCreate without any locking.
 */
public class Myfare_repair_list_detail extends Activity {
	private Context cont;
	private TextView title, text_reply, text_exec, text_done,back;
	private TextView space,equipment,format,problem,no,reason,type,select,sysname;
	private ImageView imageReply, imageProcess, imageFinish, backIcon;
	private TextView heading;
	/**
	 * Each JSON entry in get_repair_detail gets a fresh map here before it is added, so rows
	 * already in mList are not overwritten by later entries.
	 */
	private HashMap<String, String> item;
	private String sthreadid;
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;
	/**
	 * Rows shown by the list. The adapter holds this same list object, so clearing and refilling
	 * it and then calling notifyDataSetChanged is enough to update the display.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	/**
	 * Display names of the forward targets in the spinner, rebuilt each time the forward action
	 * receives a vendor list.
	 */
	private String[] vendorNames;
	private String uname, upass, comid, uident;
	/**
	 * Set to the last raw entry of the latest query, taken before the deleted check, so it may be
	 * a deleted entry.
	 */
	private JSONObject save_data;
	private String[] vvalues;
	private RequestQueue queue;
	// 99999 marks a cancelled forwarding dialog
	private int ichoosespinner = 0;
	FnCheckLogin checkLogin;
	/**
	 * Screen kind from the intent's type extra, "0" when absent. It only chooses the heading text.
	 */
	private String type_type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_repair_admin1_detail_not);
		cont = this;
		// One queue for this screen. onDestroy cancels whatever is still in it.
		queue = Volley.newRequestQueue(Myfare_repair_list_detail.this);
		// Missing keys read as empty strings, so a blank uname or uident is sent and compared as
		// it is.
		SharedPreferences userdata = getSharedPreferences("MYFARE_MOBILE",
				Context.MODE_PRIVATE);
		uname = userdata.getString("username", "");
		upass = userdata.getString("password", "");
		uident = userdata.getString("uident", "");

		// back and heading are the same view, so the title text set below is also the back
		// control.
		back=(TextView) findViewById(R.id.textView1);
		backIcon=(ImageView) findViewById(R.id.imageView1);
		text_reply = (TextView) findViewById(R.id.text_reply);
		text_exec = (TextView) findViewById(R.id.text_exec);
		text_done = (TextView) findViewById(R.id.text_done);
		// The thread title view is looked up by the support library's title id, not by an id from
		// this app's R.
		title = (TextView) findViewById(android.support.v4.R.id.title);
		space=(TextView)findViewById(R.id.space);
		equipment=(TextView)findViewById(R.id.equipment);
		format=(TextView)findViewById(R.id.format);
		problem=(TextView)findViewById(R.id.problem);
		no=(TextView)findViewById(R.id.no);
		reason=(TextView)findViewById(R.id.reason);
		type=(TextView)findViewById(R.id.type);
		select=(TextView)findViewById(R.id.select);
		sysname=(TextView)findViewById(R.id.textView18);
		imageReply = (ImageView) findViewById(R.id.imageReply);
		imageProcess = (ImageView) findViewById(R.id.imageProcess);
		imageFinish = (ImageView) findViewById(R.id.imageFinish);
		heading = (TextView) findViewById(R.id.textView1);
		Intent it = this.getIntent();
		// The launching intent must carry extras with threadid. Every request on this screen sends
		// that value as thread_id.
		sthreadid = (String) it.getExtras().get("threadid");
		type_type=it.getExtras().getString("type", "0");
		// A type that matches none of these codes, including the default "0", leaves the heading
		// at the layout's own text.
		switch(type_type)
		{
		case "21":
			heading.setText("住戶事項追蹤");
			break;
		case "22":
			heading.setText("建商事項追蹤");
			break;
		case "23":
			heading.setText("設備商事項追蹤");
			break;
		case "31":
			heading.setText("住戶事項列表");
			break;
		case "32":
			heading.setText("社區事項列表");
			break;
		case "41":
			heading.setText("社區設備修繕列表");
			break;
		}

		mListView = (ListView) findViewById(R.id.main_repair_admin1_detail_listview1);
		// SpecialAdapter binds its own views in getView. It uses only the first three ids here,
		// for name, date and body text, and finds the picture views by their ids itself.
		mSimpleAdapter = new SpecialAdapter(this,
				mList,
				R.layout.main_repair_admin1_detail_list,
				new String[] { "from", "date", "title"},
				new int[] { R.id.main_repair_publist_list_detail_textView1,
						R.id.main_repair_publist_list_detail_textView2,
						R.id.main_repair_publist_list_detail_textView3,R.id.splace,R.id.problem,R.id.main_repair_publist_list_detail_textView4 });
		
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		backIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// A negative index tells showDialog_ that no message row was chosen, so the thread action
		// menu opens instead of the delete dialog.
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog_(-1);				
			}
		});
		
		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);

		checkLogin = new FnCheckLogin();

		// comid comes from FnCheckLoginData with the stored credentials. The same refresh runs
		// again after a delete is queued, after a successful status change and after a return from
		// the reply screen with any code other than 10.
		JSONObject resultLogin = checkLogin.FnCheckLoginData(
				Myfare_repair_list_detail.this, uname, upass);
		comid = resultLogin.optString("comid");

		
		// The fetch starts after the adapter is attached, so the response can notify it directly.
		get_repair_detail();
		
		// The tapped row index is passed on, and showDialog_ reads that row's accesskey from
		// mList.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {

						showDialog_(position);
					}
				});
	}
	
	/**
	 * For a row index of zero or more, opens a dialog whose only button deletes that message. For
	 * a negative index, opens the list of thread actions.
	 */
	private void showDialog_(final int position){
		if(position>=0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("請選擇功能");

							builder.setNeutralButton("刪除留言",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// Posts agent, thread id and the chosen row's
												// accesskey to repair_del.php. The row is read from
												// mList by position when Volley builds the request
												// body.
												StringRequest request = new StringRequest(
														Request.Method.POST,
														MyfareStartup.location_str
																+ "/equip/api/rsc/repair_del.php",
														new Response.Listener<String>() {
															@Override
															public void onResponse(
																	String response) {
																try {
																	JSONObject resultinfo = new JSONObject(
																			response);
																	String reply = resultinfo
																			.get("success")
																			.toString();
																	// Only the exact success text counts. Any other
																	// reply, a parse failure or a network error (its
																	// listener is empty) leaves the screen unchanged.
																	if (reply
																			.equals("訊息刪除成功")) {
																		// Finishing and then starting the same intent
																		// reopens this screen with the same extras, so
																		// onCreate runs again and reloads the thread.
																		finish();
																		startActivity(getIntent());
																	}
																} catch (Exception e) {
																	e.printStackTrace();
																}

															}
														},
														new Response.ErrorListener() {
															@Override
															public void onErrorResponse(
																	VolleyError error) {
															}
														}) {
													@Override
													protected Map<String, String> getParams() {
														Map<String, String> MyData = new HashMap<String, String>();
														MyData.put(
																"agent",
																uname);
														MyData.put(
																"thread_id",
																sthreadid);
														MyData.put(
																"accesskey",
																mList
																		.get(position)
																		.get("accesskey"));
														return MyData;
													}
												};
												queue.add(request);

												// comid is refreshed right after the delete is
												// queued, not when the server answers.
												JSONObject resultLogin = checkLogin
														.FnCheckLoginData(
																Myfare_repair_list_detail.this,
																uname, upass);
												comid = resultLogin
														.optString("comid");

											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});

							AlertDialog dialog = builder.create();
							// The enable check waits for onShow because the dialog's buttons exist
							// only once it is shown.
							dialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface d) {

									// && binds tighter than ||, so the button is disabled when
									// uident is not "1", or when the tapped row is the first one
									// and uname differs from that row's iintid. With uident "1"
									// and row 3 tapped, it stays enabled.
									if (!uident.equals("1")
											|| !uname.equals(mList
													.get(position)
													.get("iintid"))
											&& position == 0) {
										((AlertDialog) d).getButton(
												AlertDialog.BUTTON_NEUTRAL)
												.setEnabled(false);
									}
								}
							});
							dialog.show();
		
		}else{		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Myfare_repair_list_detail.this);
		builder.setTitle("Title");
		// The tapped index picks the branch below: 0 reply, 1 executed, 2 completed, 3 forward.
		builder.setItems(new CharSequence[] { 
				"回應留言", 
				"已執行",
				"已完成",
				"轉發" 			
			
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0: {
					Intent it = new Intent(
							Myfare_repair_list_detail.this,
							Myfare_repair_popup_id_admin.class);

					it.putExtra("sthreadid", sthreadid);
					// The first list entry's fields go along when there is one; the reply screen
					// itself needs only the thread id.
					if (!mList.isEmpty()) {
						it.putExtra("hid", mList.get(0).get("hid"));
						it.putExtra("author", mList.get(0).get("author"));
						it.putExtra("fsex", mList.get(0).get("fsex"));
						it.putExtra("email", mList.get(0).get("email"));
						it.putExtra("iintid", mList.get(0).get("iintid"));
					}
					// Request code 0. onActivityResult reloads this screen only when the reply
					// screen returns result code 10.
					startActivityForResult(it, 0);
					break;
				}

				case 1: {
					// settingStatus maps 1 to the exec_done action and any other value to close.
					settingStatus(1);
					break;
				}

				case 2: {
					settingStatus(2);
					break;
				}
				case 3: {
					// Forwarding first fetches the builder and vendor accounts from
					// repair_info.php. The picker opens only when the reply's success text is the
					// vendor-list text. Other replies and errors do nothing visible.
					StringRequest request = new StringRequest(
							Request.Method.POST,
							MyfareStartup.location_str
									+ "/equip/api/rsc/repair_info.php",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										JSONObject resultinfo = new JSONObject(
												response);
										
										Log.i("轉發過程","轉發過程 = "+response );
										
										String reply=resultinfo.get("success").toString();

										if (reply.equals(
												"廠商列表")) {
											// Index 0 of both arrays holds the builder and vendors
											// fill 1..n, so the arrays are one longer than the
											// vendor array. With 3 vendors both have length 4:
											// builder at 0, vendors at 1, 2, 3. vendorNames holds the
											// display names and vvalues the account names, and the
											// two stay aligned by index.
											vendorNames = new String[resultinfo
													.getJSONObject("data")
													.getJSONArray(
															"vendor")
													.length() + 1];
											vvalues = new String[resultinfo
													.getJSONObject("data")
													.getJSONArray(
															"vendor")
													.length() + 1];

											vvalues[0] = resultinfo
													.getJSONObject("data")
													.getJSONObject(
															"builder")
													.get("ausername")
													.toString();
											vendorNames[0] = resultinfo
													.getJSONObject("data")
													.getJSONObject(
															"builder")
													.get("aname")
													.toString();

											JSONArray jarr = resultinfo
													.getJSONObject(
															"data")
													.getJSONArray(
															"vendor");
											// i and j advance together, so vendor entry j lands at
											// index j + 1. With two vendors, they fill indexes 1
											// and 2.
											int i = 0;
											for (int j = 0; j < jarr
													.length(); j++) {
												JSONObject info = jarr
														.getJSONObject(j);
												vvalues[i + 1] = info
														.getString("ausername");
												vendorNames[i + 1] = info
														.getString("aname");
												i = i + 1;
											}

											// Both arrays are complete before the picker reads
											// them, so spinner index and account index stay
											// paired.
											costumeDialog();

										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError error) {
								}
							}) {
						@Override
						protected Map<String, String> getParams() {

							// comid here comes from the stored preferences, not from the comid
							// field that FnCheckLoginData refreshes.
							SharedPreferences userPreferences = getSharedPreferences(
									"MYFARE_MOBILE", Context.MODE_PRIVATE);

							Map<String, String> MyData1 = new HashMap<String, String>();

							MyData1.put("agent", uname);
							MyData1.put("comid",
									userPreferences.getString("comid",
											""));
							MyData1.put("key", "vendor");

							return MyData1;
						}
					};
					queue.add(request);

					break;
				}

				default:
					break;
				}

			}
		});
		builder.create().show();
		}
	}

	
	// query
	private void get_repair_detail() {
		// Posts agent and thread_id to repair_get.php, then rebuilds mList and fills the header
		// and progress views from the answer.
		StringRequest request = new StringRequest(Request.Method.POST,
				MyfareStartup.location_str + "/equip/api/rsc/repair_get.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// The list is cleared before the reply is parsed, so rows from an
							// earlier response never mix with the new ones.
							mList.clear();
							JSONObject resultinfo = new JSONObject(response);

							Log.e("", "查詢結果  = " + response);

							if (resultinfo.optString("success").equals("查詢完成")) {

								// data is read with optString and then parsed as an array. This
								// works whether the server sends an array or a string holding one,
								// since optString gives the array's JSON text.
								JSONArray jinfo = new JSONArray(
										resultinfo.optString("data"));

								for (int i = 0; i < jinfo.length(); i++) {
									JSONObject jobj = jinfo.getJSONObject(i);
									item = new HashMap<String, String>();

									if (i == jinfo.length() - 1) {
										save_data = jobj;
									}

									// Entries with deleted "1" get no row. getString, unlike
									// optString, throws when the key is missing, which ends the
									// whole parse in the catch below.
									if (!jobj.getString("deleted").equals("1")) {
										item.put("accesskey",
												jobj.optString("accesskey"));
										item.put("threadid",
												jobj.optString("threadid"));
										item.put("fcontent2",
												jobj.optString("fcontent2"));
										item.put(
												"from",
												jobj.optString("hid")
														+ " "
														+ jobj.optString("author"));
										item.put("date",
												jobj.optString("fdatetime"));
										item.put("title",
												jobj.optString("ftitle"));
										item.put("content",
												jobj.optString("fcontent"));
										item.put("pic1",
												jobj.optString("pic1"));
										item.put("pic2",
												jobj.optString("pic2"));
										item.put("pic3",
												jobj.optString("pic3"));
										item.put("deleted",
												jobj.optString("deleted"));
										item.put("author",
												jobj.optString("author"));
										item.put("splace",
												jobj.optString("splace"));
										item.put("sproblem",
												jobj.optString("sproblem"));
										
										// Progress fields come only from entries with a real
										// threadid. optString turns a JSON null into the text
										// "null", hence the second test, which is repeated for
										// each time field.
										if (!jobj.optString("threadid").equals("")
												&&
												!jobj.optString("threadid").equals("null")) {
											// Each later qualifying entry overwrites these three
											// times, so the last non-blank value in the array is
											// what stays shown.
											if (!jobj
													.optString(
															"replytime")
													.equals("")
													&& !jobj.optString(
															"replytime")
													.equals("null") )
												text_reply
														.setText(jobj
																.optString("replytime"));
											if (!jobj
													.optString("actiontime1")
													.equals("")
													&& !jobj.optString(
															"actiontime1")
													.equals("null"))
												text_exec
														.setText(jobj
																.optString("actiontime1"));
											if (!jobj
													.optString("actiontime2")
													.equals("")
													&& !jobj.optString(
															"actiontime2")
													.equals("null") )
												text_done
														.setText(jobj
																.optString("actiontime2"));
											// dir_reply 1 darkens the execution icon, 2 the
											// completion icon and 3 both. Other values change
											// nothing. Icons are only ever darkened here, and a
											// relaunched screen starts again from the layout's
											// images.
											if (jobj.optString("dir_reply")
													.equals("1")) {
												imageProcess
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.dark));
											} else if (jobj
													.optString("dir_reply")
													.equals("2")) {
												imageFinish
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.dark));
											} else if (jobj
													.optString("dir_reply")
													.equals("3")) {
												imageProcess
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.dark));
												imageFinish
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.dark));
											}

											if (jobj.optString("freply")
													.equals("1")) {
												imageReply
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.dark));
											}
											
											// The title is also overwritten per entry, so the last
											// qualifying entry's title is shown.
											title.setText(jobj
													.optString("ftitle"));
											
											// Equipment fields come only from the first array
											// entry, and only when it is not deleted and has a
											// real threadid. Otherwise they keep the layout's
											// text. Each "null" is shown as blank.
											if(i==0){
												space.setText(jobj.optString("splace").equals("null")?"":jobj.optString("splace"));
												equipment.setText(jobj.optString("equip_name").equals("null")?"":jobj.optString("equip_name"));
												format.setText(jobj.optString("equip_spec").equals("null")?"":jobj.optString("equip_spec"));
												problem.setText(jobj.optString("sproblem").equals("null")?"":jobj.optString("sproblem"));
												
												no.setText(jobj.optString("equip_seq").equals("null")?"":jobj.optString("equip_seq"));
												reason.setText(jobj.optString("equip_abnormal").equals("null")?"":jobj.optString("equip_abnormal"));
												type.setText(jobj.optString("equip_class").equals("null")?"":jobj.optString("equip_class"));
												sysname.setText(jobj.optString("equip_sysname").equals("null")?"":jobj.optString("equip_sysname"));
											}
											
										}

										
										// Every non-deleted entry becomes a row, including entries
										// whose threadid failed the test above.
										mList.add(item);
									}
								}

								// One notify after the loop redraws the list with all the new rows
								// at once.
								mSimpleAdapter.notifyDataSetChanged();

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> MyData = new HashMap<String, String>();
				MyData.put("agent", uname);
				MyData.put("thread_id", sthreadid);
				return MyData;
			}
		};
		queue.add(request);
	}
	
	//costume dialog
	private void costumeDialog() {

		// Shows a spinner of forward targets built from vendorNames. OK forwards the thread to the chosen
		// entry and Cancel sets the cancel marker.
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View addview = factory.inflate(R.layout.costumedialog, null);
		final Dialog s_Dialog = new Dialog(Myfare_repair_list_detail.this,
				R.style.Dialog);
		s_Dialog.setContentView(addview);
		// Without cancel-on-back, the picker closes only through OK or Cancel, which are the paths
		// that set or use ichoosespinner.
		s_Dialog.setCancelable(false);
		Button ok = (Button) addview.findViewById(R.id.dg_button_ok_p);
		Button can = (Button) addview.findViewById(R.id.dg_button_cancel_p);

		Spinner spinner = (Spinner) addview.findViewById(R.id.spinner1);

		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, vendorNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setSelection(0, true);
		// Resetting on every open clears a 99999 left by an earlier Cancel. Pressing OK without
		// touching the spinner forwards to index 0, the builder.
		ichoosespinner = 0;

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The same position indexes vendorNames for display and vvalues for the account
				// sent.
				ichoosespinner = position;

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK sends the forward unless the cancel marker is set, and it dismisses the
				// picker either way.
				if (ichoosespinner != 99999) {
					try {
						StringRequest request = new StringRequest(
								Request.Method.POST,
								MyfareStartup.location_str
										+ "/equip/api/rsc/repair_redir.php",
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										try {
											JSONObject resultinfo = new JSONObject(
													response);
											// Any success text that contains the forwarded marker
											// counts as success. Otherwise the server's error text
											// is appended to the failure message.
											if (resultinfo.optString("success")
													.contains("已轉發")) {
												ShowDialog("轉發結果", "轉發完成");
											} else {
												ShowDialog(
														"轉發結果",
														"轉發失敗\n"
																+ resultinfo
																		.optString("error"));
											}

										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Network failures get their own message, separate from
										// refusals reported by the server.
										ShowDialog("轉發結果", "轉發錯誤");
									}
								}) {
							@Override
							protected Map<String, String> getParams() {

								Map<String, String> MyData = new HashMap<String, String>();

								MyData.put("agent", uname);
								MyData.put("thread_id", sthreadid);
								// The spinner index picks the account name from vvalues at the
								// same position as the name the user saw in vendorNames.
								MyData.put("ausername", vvalues[ichoosespinner]);
								return MyData;
							}
						};
						queue.add(request);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				s_Dialog.dismiss();
			}
		});
		can.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ichoosespinner = 99999;
				s_Dialog.dismiss();
			}
		});

		s_Dialog.show();
	}
	
	/**
	 * Shows a one-button message dialog. Pressing OK on the forward-success message relaunches the
	 * screen so the new state is fetched. For every other message, OK only closes the dialog.
	 */
	public void ShowDialog(String caption, final String message) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					Myfare_repair_list_detail.this);
			builder.setTitle(caption);
			builder.setMessage(message);
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							if (message.equals("轉發完成")) {
								finish();
								startActivity(getIntent());
							}
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Posts the exec_done action for status 1, or close for any other value, to repair_proc.php.
	 * Either success text relaunches the screen and refreshes comid. Any other reply shows a
	 * failure dialog, and a network error shows an error dialog.
	 */
	private void settingStatus(final int status) {
		StringRequest request = new StringRequest(Request.Method.POST,
				MyfareStartup.location_str + "/equip/api/rsc/repair_proc.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							Log.i("設定結果","設定結果 = "+ response);
							JSONObject resultinfo = new JSONObject(response);
							String reply = resultinfo.optString("success");
							if (reply.equals("設定執行完成")||reply.equals("修繕提報設為已結案")) {
								finish();
								startActivity(getIntent());
								ShowDialog("設定結果", "設定完成");
								JSONObject resultLogin = checkLogin
										.FnCheckLoginData(
												Myfare_repair_list_detail.this,
												uname, upass);
								comid = resultLogin.optString("comid");
							}else{
								ShowDialog("設定結果", "設定失敗");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ShowDialog("設定結果", "設定錯誤");
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> MyData = new HashMap<String, String>();
				MyData.put("agent", uname);
				MyData.put("thread_id", sthreadid);
				MyData.put("act", status == 1 ? "exec_done" : "close");
				return MyData;
			}
		};
		queue.add(request);
	}
	
	// message list adapter
	public class SpecialAdapter extends SimpleAdapter {
		Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
		LayoutInflater mInflater;
		/**
		 * The list given at construction, here the activity's mList itself, so row changes appear
		 * after notifyDataSetChanged.
		 */
		private List<? extends Map<String, ?>> mList1;
		private int[] keyIds;
		private String[] key;

		public SpecialAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			this.mList1 = data;
			this.key = from;
			this.keyIds = to;
		}

		/**
		 * The count is read live from the shared list on every call.
		 */
		public int getCount() {
			return mList1.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given and caches its views in a ViewHolder
		 * tag. A recycled row reuses those cached views, so every text and picture is set again
		 * for the new position.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.main_repair_admin1_detail_list, null);
				// keyIds[0], [1] and [2] are the first three ids of the constructor's to array:
				// sender, date and body.
				holder.name = (TextView) convertView
						.findViewById(keyIds[0]);
				holder.date = (TextView) convertView
						.findViewById(keyIds[1]);
				holder.title = (TextView) convertView
						.findViewById(keyIds[2]);
				holder.im1 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic1);
				holder.im2 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic2);
				holder.im3 = (ImageView) convertView
						.findViewById(R.id.main_repair_publist_list_detail_pic3);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// from holds the house id and the author joined by a space, as built in
			// get_repair_detail.
			holder.name.setText(mList1.get(position).get("from")
					.toString());
			if (mList1.get(position).get("deleted").toString()
					.equals("1")) {
				holder.name.setPaintFlags(holder.name.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			holder.date.setText(mList1.get(position).get("date")
					.toString());
			if (mList1.get(position).get("deleted").toString()
					.equals("1")) {
				holder.date.setPaintFlags(holder.date.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// The third text view shows the message body from content, not the title key named in
			// the from array.
			holder.title.setText(mList1.get(position).get("content")
					.toString());
			if (mList1.get(position).get("deleted").toString()
					.equals("1")) {
				holder.title.setPaintFlags(holder.title.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}

			// An empty string means no picture, and a reused row's picture is cleared. centerInside with resize fits the image inside
			// 1920×1080 and keeps its aspect ratio: 4000×3000 becomes 1440×1080.
			if (!mList.get(position).get("pic1").equals("")) {
				Picasso.with(parent.getContext())
						.load(mList.get(position).get("pic1"))
						.resize(1920, 1080).centerInside().into(holder.im1);
			} else {
				// Cancelling first stops a load still pending for the view's previous row from
				// filling it after it has been cleared.
				Picasso.with(parent.getContext()).cancelRequest(holder.im1);
				holder.im1.setImageDrawable(null);
			}
			// pic2 and pic3 follow the same rule as pic1, each with its own image view.
			if (!mList.get(position).get("pic2").equals("")) {
				Picasso.with(parent.getContext())
						.load(mList.get(position).get("pic2"))
						.resize(1920, 1080).centerInside().into(holder.im2);
			} else {
				Picasso.with(parent.getContext()).cancelRequest(holder.im2);
				holder.im2.setImageDrawable(null);
			}
			if (!mList.get(position).get("pic3").equals("")) {
				Picasso.with(parent.getContext())
						.load(mList.get(position).get("pic3"))
						.resize(1920, 1080).centerInside().into(holder.im3);
			} else {
				Picasso.with(parent.getContext()).cancelRequest(holder.im3);
				holder.im3.setImageDrawable(null);
			}

			return convertView;
		}// getView

	}// SpecialAdapter

	/**
	 * Caches one row's views so getView looks them up once per inflated row.
	 */
	static class ViewHolder {
		public TextView name, date, title;
		public ImageView im1, im2, im3;
	}// ViewHolder

	/**
	 * requestCode is not checked. The only launch for a result on this screen uses request code 0.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 from the reply screen (a reply was sent) reloads this screen. Any other
		// result, including a cancel, only refreshes comid.
		if (resultCode != 10) {
			JSONObject resultLogin = checkLogin.FnCheckLoginData(
					Myfare_repair_list_detail.this, uname, upass);
			comid = resultLogin.optString("comid");
		} else {
			finish();
			startActivity(getIntent());
		}
	}// onActivityResult

	/**
	 * The filter accepts every request, so all queued and running requests are cancelled and
	 * Volley delivers no response to this destroyed screen's listeners.
	 */
	protected void onDestroy() {
		if (queue != null) {
			queue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
		super.onDestroy();
	}// onDestroy
	
}
