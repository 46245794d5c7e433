/*
 * Shows one facility's time slots for a chosen date, lets the user pick a head count or an
 * exclusive booking (包場) for each slot, and books what was picked. onCreate reads the facility and
 * user data from the intent extras, requests the slot list and loads the facility image in the
 * background. The list reply fills mList, which the adapter shows with one spinner per row; each
 * spinner choice is stored as that row's "qty" index. The book button checks every row against its
 * remaining places and the user's point balance, then sends one booking request for each row that
 * passes. Replies are matched to rows by their request tag, the slot's rtime, and pending counts
 * them down until a summary toast shows and the activity finishes.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Myfare_booking_section extends Activity {
    private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    private Callhttpback mVolleyService;
    /**
     * Rows of the slot list, one string map per slot with keys rtime, timeid, exclusive_dsc,
     * surplus_num, rcapacity, stat and qty. The adapter shows this same list object, the spinner
     * listener writes qty into it and the book button reads it.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch reference to a row, reused by both the list parsing and the spinner listener.
     */
    private HashMap<String, String> item;
    ImageView sectionImage;
    /**
     * ivalue, the user's point balance, only gets a value from the slot list reply. Until then
     * Integer.valueOf(ivalue) throws in the book button and every row is skipped by its catch.
     * surplus_num and rcapacity are overwritten with each row's values while the button loops.
     */
    public String room,surplus_num,rcapacity,rvalue,rexclusivevalue,hid,ivalue,uname,upass,rparam2,user_type,dfilename,remarks,rweek,rtime;
    private Button main_booking_section_bt1;

    /**
     * Identifiers copied from the extras and sent in every booking request; comid also forms part
     * of the image path.
     */
    public String rname,iintid,comid,rid,timeid,bdate;
    private Htmlcallback mResultCallback = null;
    /**
     * Filled with a 0 for each data index in the adapter constructor.
     */
    private HashMap<Integer,Integer> map_reg;
    // The message of the last press of the book button, and how many of its bookings still await their reply.
    private String alert_msg = "";
    private int pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_booking_section);
        // This must run before Callhttpback is built, because the constructor is handed the
        // current value of mResultCallback; swapping the two lines would pass null.
        initVolleyCallback();

        mVolleyService = new Callhttpback(mResultCallback, this);
        main_booking_section_bt1 = (Button) findViewById(R.id.main_booking_section_bt1);

        Intent intent = getIntent();
        // Every extra is read with getExtras().get and a String cast. The ones trimmed later
        // (iintid, rid, bdate, rcapacity, user_type, pvsection_uname, pvsection_dfilename) must be
        // present, since trim on null throws NullPointerException and onCreate stops.
        String title = rname = (String) intent.getExtras().get("pvsection_rname");

        iintid = (String) intent.getExtras().get("pvsection_iintid");
        comid = (String) intent.getExtras().get("pvsection_comid");


        rid = (String) intent.getExtras().get("pvsection_rid");
        bdate = (String)intent.getExtras().get("pvsection_bdate");




        // These date parts are used only for the title text.
        String year = (String) intent.getExtras().get("pvsection_year");
        String month = (String) intent.getExtras().get("pvsection_month");
        String day = (String) intent.getExtras().get("pvsection_day");
        String week = (String) intent.getExtras().get("pvsection_week");


        rcapacity = (String) intent.getExtras().get("pvsection_rcapacity");
        rvalue = (String) intent.getExtras().get("pvsection_rvalue");
        rexclusivevalue = (String) intent.getExtras().get("pvsection_rexclusivevalue");
        String rstate = (String) intent.getExtras().get("pvsection_rstate");
        dfilename = (String) intent.getExtras().get("pvsection_dfilename");

        rweek = (String)intent.getExtras().get("pvsection_rweek");
        remarks = (String)intent.getExtras().get("pvsection_remarks");
        // rparam2 selects the booking mode for both getView and the book button: "1" means head
        // counts only, "2" means exclusive only, and null or empty allows both.
        rparam2 = (String)intent.getExtras().get("pvsection_rparam2");
        user_type = (String)intent.getExtras().get("user_type");
        uname = (String)intent.getExtras().get("pvsection_uname");


        // The slot list request is tagged "GETCALL", which notifySuccess and notifyError use to
        // tell it apart from booking replies; the user name is sent as iextid.
        getData(MyfareStartup.location_str + "/mobile_and/A_section_list.php?iintid="+iintid.trim()+"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&rcapacity="+rcapacity.trim()+"&user_type="+user_type.trim()+"&iextid="+uname.trim(), "GETCALL");

        TextView main_booking_section_date = (TextView) findViewById(R.id.main_booking_section_list_title_textView);
        main_booking_section_date.setText(title+": "+year+"-"+month+"-"+day+" "+week);

        TextView main_booking_section_exclusivevalue = (TextView) findViewById(R.id.main_booking_section_list_title_textView2);
        main_booking_section_exclusivevalue.setText(rexclusivevalue);

        TextView main_booking_section_value = (TextView) findViewById(R.id.main_booking_section_list_title_textView4);
        main_booking_section_value.setText(rvalue);

        sectionImage = (ImageView) findViewById(R.id.section_image);

        // set some tag which includes the url of the image
        sectionImage.setTag(MyfareStartup.location_str + "/web/doctype6/"+comid+"/"+dfilename.trim());
        // The image URL travels in the view's tag; DownloadImageTask reads it from there on its
        // worker thread and sets the bitmap back on the same view.
        new DownloadImageTask().execute(sectionImage);


        mListView = (ListView) findViewById(R.id.main_booking_section_listview1);
        // FROM and TO are passed to SimpleAdapter, but SpecialAdapter.getView fills these three
        // text views itself from the row map.
        String[] FROM = new String[] { "rtime", "exclusive_dsc", "surplus_num" };
        int[] TO = new int[] { R.id.main_booking_section_list_textView1,R.id.main_booking_section_list_textView4,R.id.main_booking_section_list_textView3};

        // mList is still empty here, so the adapter constructor's loop adds nothing; the rows
        // arrive later through notifyDataSetChanged.
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_booking_section_list, FROM, TO);


        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);



        main_booking_section_bt1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each press starts a new message. pending is not reset here; it returns to 0 only
                // after every reply to an earlier press has come in.
                alert_msg = "";
                for(int i=0;i<mList.size();i++) {



                    // surplus_num and rcapacity come from the row. qty is the spinner index stored
                    // by the listener, and "0" means nothing was chosen, so such a row sends
                    // nothing.
                    surplus_num = mList.get(i).get("surplus_num");
                    rcapacity = mList.get(i).get("rcapacity");
                    // Any parse failure, such as a non-numeric count or ivalue still being null,
                    // throws; the catch prints it and that row is skipped without a message.
                    try {
                            // Mode "1" uses personCounts, where the spinner index equals the head
                            // count.
                            if("1".equals(rparam2)){

                                if(!mList.get(i).get("qty").equals("0")) {

                                    int surplus_num_p = Integer.valueOf(surplus_num);
                                    int qty_p = Integer.valueOf(mList.get(i).get("qty"));
                                    int rvalue_p = Integer.valueOf(rvalue);
                                    int ivalue_p = Integer.valueOf(ivalue);


                                    // For example, surplus 3 with qty 4 fails here. With qty 3,
                                    // rvalue 10 and ivalue 25, the cost of 30 exceeds the balance,
                                    // so 點數不足 (not enough points) is added instead of sending a
                                    // request.
                                    if(qty_p > surplus_num_p) {
                                        alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] 公設預約失敗，超過剩餘數量"+"\n";
                                    }else {
                                        if(rvalue_p * qty_p > ivalue_p) {
                                            alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] " + "點數不足"+"\n";
                                        }else {

                                            // Each booking is tagged with the slot's trimmed
                                            // rtime, which notifySuccess passes to booked to name
                                            // the slot in the message. The point sent is the
                                            // per-person rvalue, and num is the head count.
                                            getData(MyfareStartup.location_str + "/mobile_and/A_reservesure.php?iintid="+iintid.trim()
                                                    +"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+mList.get(i).get("timeid").trim()
                                                    +"&point="+rvalue.trim()+"&comid="+comid.trim()+"&exclusive=0&num="+String.valueOf(qty_p)+"&user_type="+user_type.trim()+"&uname="+uname.trim(), mList.get(i).get("rtime").trim());
                                            // The counter goes up only after a request is sent, so
                                            // rows that fail a check never hold back the finish.
                                            pending++;
                                        }
                                    }

                                }

                            }else if("2".equals(rparam2)){

                                // In mode "2" the spinner uses exclusiveChoices, so index 1 is 包場
                                // (exclusive booking).
                                if(mList.get(i).get("qty").equals("1")) {

                                    int surplus_num_p = Integer.valueOf(surplus_num);
                                    int rcapacity_p = Integer.valueOf(rcapacity);
                                    int rexclusivevalue_p = Integer.valueOf(rexclusivevalue);
                                    int ivalue_p = Integer.valueOf(ivalue);

                                    // An exclusive booking costs rexclusivevalue as a flat price,
                                    // checked against the whole balance.
                                    if(rexclusivevalue_p > ivalue_p) {
                                        alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] " + "點數不足"+"\n";
                                    }else {

                                        // An exclusive booking is allowed only while the slot is
                                        // untouched, meaning remaining places equal capacity. For
                                        // example, 8 of 8 passes, while 7 of 8 adds 此時段目前無法包場預約
                                        // (slot cannot be booked exclusively now).
                                        if(surplus_num_p==rcapacity_p){

                                            // This request sends exclusive=1 with no num, and the
                                            // point is the exclusive price.
                                            getData(MyfareStartup.location_str + "/mobile_and/A_reservesure.php?iintid="+iintid.trim()
                                                    +"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+mList.get(i).get("timeid").trim()
                                                    +"&point="+rexclusivevalue.trim()+"&comid="+comid.trim()+"&exclusive=1&user_type="+user_type.trim()+"&uname="+uname.trim(), mList.get(i).get("rtime").trim());

                                            pending++;

                                        }else{
                                            alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"]"+" 此時段目前無法包場預約"+"\n";
                                        }

                                    }

                                }else{

                                    if(!mList.get(i).get("qty").equals("0")) {

                                        int surplus_num_p = Integer.valueOf(surplus_num);
                                        int qty_p = Integer.valueOf(mList.get(i).get("qty"))-1;
                                        int rvalue_p = Integer.valueOf(rvalue);
                                        int ivalue_p = Integer.valueOf(ivalue);


                                        if(qty_p > surplus_num_p) {
                                            alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] "+"超過剩餘數量"+"\n";
                                        }else {
                                            if(rvalue_p * qty_p > ivalue_p) {
                                                alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] " + "點數不足"+"\n";
                                            }else {

                                                getData(MyfareStartup.location_str + "/mobile_and/A_reservesure.php?iintid="+iintid.trim()
                                                        +"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+mList.get(i).get("timeid").trim()
                                                        +"&point="+rvalue.trim()+"&comid="+comid.trim()+"&exclusive=0&num="+String.valueOf(qty_p)+"&user_type="+user_type.trim()+"&uname="+uname.trim(), mList.get(i).get("rtime").trim());
                                                pending++;
                                            }
                                        }

                                    }

                                }

                            }else{
                                // This branch is reached when rparam2 is neither "1" nor "2"; for
                                // null or empty, getView gives these rows bothChoices, where index
                                // 1 is 包場. The exclusive path here matches mode "2".
                                if(mList.get(i).get("qty").equals("1")) {

                                    Log.d("DEBUG","+++++++++++"+mList.get(i).get("qty"));

                                    Log.d("DEBUG","======包場======");

                                    int surplus_num_p = Integer.valueOf(surplus_num);
                                    int rcapacity_p = Integer.valueOf(rcapacity);
                                    int rexclusivevalue_p = Integer.valueOf(rexclusivevalue);
                                    int ivalue_p = Integer.valueOf(ivalue);

                                    if(rexclusivevalue_p > ivalue_p) {
                                        alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] " + "點數不足"+"\n";
                                    }else {

                                        if(surplus_num_p==rcapacity_p){

                                            getData(MyfareStartup.location_str + "/mobile_and/A_reservesure.php?iintid="+iintid.trim()
                                                    +"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+mList.get(i).get("timeid").trim()
                                                    +"&point="+rexclusivevalue.trim()+"&comid="+comid.trim()+"&exclusive=1&user_type="+user_type.trim()+"&uname="+uname.trim(), mList.get(i).get("rtime").trim());

                                            pending++;

                                        }else{
                                            alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"]"+" 此時段目前無法包場預約"+"\n";
                                        }

                                    }

                                }else{

                                    if(!mList.get(i).get("qty").equals("0")) {

                                        int surplus_num_p = Integer.valueOf(surplus_num);
                                        int qty_p = Integer.valueOf(mList.get(i).get("qty"));
                                        // timeid is parsed here, so a non-numeric timeid throws
                                        // and the row is skipped; the URL sends back the parsed
                                        // number.
                                        int timeid_p = Integer.valueOf(mList.get(i).get("timeid"));


                                        // bothChoices holds 包場 at index 1, so index k of 2 or more
                                        // means k−1 people. For example, choosing "3" stores index
                                        // 4, which gives qty_p 3.
                                        qty_p = qty_p-1;
                                        Log.d("DEBUG","======單人======"+mList.get(i).get("qty"));

                                        int rvalue_p = Integer.valueOf(rvalue);
                                        int ivalue_p = Integer.valueOf(ivalue);


                                        if(qty_p > surplus_num_p) {
                                            alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] "+"超過剩餘數量"+"\n";
                                        }else {
                                            if(rvalue_p * qty_p > ivalue_p) {
                                                alert_msg = alert_msg+"["+mList.get(i).get("rtime").trim()+"] " + "點數不足"+"\n";
                                            }else {

                                                // This is the same request as in mode "1", sent with
                                                // the corrected head count.
                                                getData(MyfareStartup.location_str + "/mobile_and/A_reservesure.php?iintid="+iintid.trim()+"&rid="+rid.trim()+"&bdate="+bdate.trim()+"&timeid="+String.valueOf(timeid_p).trim()+"&point="+rvalue.trim()+"&comid="+comid.trim()+"&exclusive=0&num="+String.valueOf(qty_p).trim()+"&user_type="+user_type.trim()+"&uname="+uname.trim(), mList.get(i).get("rtime").trim());
                                                pending++;
                                            }
                                        }

                                    }

                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                }

                // With bookings sent, their replies show the message and close the screen.
                if (pending == 0) {
                // If no row had a choice, alert_msg is empty and an empty toast shows before the
                // screen closes; otherwise the toast lists the rows that failed their checks.
                Toast.makeText(getBaseContext(),
                        alert_msg, Toast.LENGTH_LONG).show();

                finish();
                }

            }

        });
    }

    /**
     * Every request goes through here. It dismisses the dialog held from the previous call, shows
     * a new one and sends the request tagged with tag through mVolleyService. With several
     * bookings, only the newest dialog is held, and the first reply dismisses it.
     */
    public void getData(String url, String tag) {

        cancelProgressDialog();
        progressDialog(this);
        mVolleyService.getDataVolley(tag,url);
    }

    // A slot's booking has its reply (booked only when its func is "1") or failed; the last one shows the message and closes the screen.
    private void booked(String rtime, boolean done) {
        // For example, with two slots sent, the first reply adds "[rtime] 預約成功" and leaves pending
        // at 1. The second reply brings it to 0, and the toast shows the failed checks plus both
        // results before finishing.
        alert_msg = alert_msg+"["+rtime+"]"+(done ? " 預約成功" : " 預約失敗")+"\n";
        if (--pending == 0) {
            Toast.makeText(getBaseContext(), alert_msg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Shows a titled message with one 確定 (OK) button that only closes it; builder failures are
     * printed, not thrown.
     */
    public void ShowDialog(String title,String message){
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("確定",  new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });


            builder.show();

        }catch( Exception e ) {
            e.printStackTrace();
        }

    }

    private void initVolleyCallback(){
        // Both handlers first dismiss the progress dialog, then route by requestType: "GETCALL" is
        // the slot list, and any other tag is a booking reply keyed by its rtime.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType,String response) {
                cancelProgressDialog();
                try {
                    if (!requestType.equals("GETCALL")) {
                        // A booking counts as done only when the reply's func is "1"; optString
                        // gives "" for a missing func, so that case counts as a failure too.
                        booked(requestType, new JSONObject(response).optString("func").equals("1"));
                        return;
                    }

                    // The list is cleared before parsing; if parsing throws later, the adapter is
                    // not notified.
                    mList.clear();
                    JSONObject jsonObj = new JSONObject(response);

                    String func = jsonObj.getString("func");

                    hid = jsonObj.getString("user_hid");

                    // The balance is kept as text in ivalue for the book button's checks and is
                    // also shown on screen.
                    ivalue = jsonObj.getString("user_ivalue");


                    TextView user_hid = (TextView) Myfare_booking_section.this.findViewById(R.id.main_booking_section_textView);
                    user_hid.setText(hid);

                    TextView user_ivalue = (TextView) Myfare_booking_section.this.findViewById(R.id.main_booking_section_textView2);
                    user_ivalue.setText(ivalue);

                    // Rows are loaded only when func is "section_list"; any other func leaves the
                    // list empty but still shows the user's hid and balance.
                    if (func.equals("section_list")) {
                        JSONArray jsonarray = new JSONArray(jsonObj.getString("data"));

                        for(int i=0; i<jsonarray.length(); i++){
                            JSONObject jsonObject = jsonarray.getJSONObject(i);
                            item = new HashMap<String, String>();
                            item.put("rtime", jsonObject.getString("rtime"));
                            item.put("timeid",jsonObject.getString("timeid"));
                            item.put("exclusive_dsc", jsonObject.getString("exclusive_dsc"));
                            item.put("surplus_num",jsonObject.getString("surplus_num"));
                            item.put("rcapacity",jsonObject.getString("rcapacity"));
                            item.put("stat", jsonObject.getString("stat"));
                            // Every row starts with qty "0", meaning nothing chosen, until its
                            // spinner listener writes the chosen index.
                            item.put("qty", "0");
                            mList.add(item);
                        }

                        mSimpleAdapter.notifyDataSetChanged();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A booking reply that is not valid JSON still counts down pending, as a
                    // failure.
                    if (!requestType.equals("GETCALL"))
                        booked(requestType, false);
                }
            }

            @Override
            public void notifyError(String requestType,VolleyError error) {
                cancelProgressDialog();
                // A failed booking is recorded as a failure in booked; a failed list request shows
                // the 無法連線 (cannot connect) dialog and leaves the list as it was.
                if (!requestType.equals("GETCALL"))
                    booked(requestType, false);
                else
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }

    private ProgressDialog mProgressDialog;
    /**
     * Creates a fresh non-cancelable horizontal dialog with the text 處理中 (processing), kept in
     * mProgressDialog so the next request or reply can dismiss it.
     */
    private void progressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        // mProgressDialog is null before the first request; calling dismiss on an already
        // dismissed dialog does nothing.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Builds each row itself: a spinner whose choices follow rparam2, plus three text views from
     * the row map. Each row's chosen index is restored from map, because a recycled row view still
     * carries another row's spinner state.
     */
    public class SpecialAdapter extends SimpleAdapter {
        LayoutInflater mInflater;
        /**
         * Spinner choice lists; the stored qty is the index into whichever list is in use, and it
         * equals the head count only in personCounts.
         */
        String[] personCounts = {"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
        String[] bothChoices = {"0","包場","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
        String[] exclusiveChoices = {"0","包場"};
        /**
         * Spinner index chosen for each row position, written by MyOnItemSelectedListener and read
         * back in getView.
         */
        Map<Integer,Integer> map = new HashMap<Integer,Integer>();
        /**
         * Same list object as the activity's mList, so getCount follows its clears and reloads.
         */
        private List<? extends Map<String, ?>> mList1;

        @Override
        public int getCount() {
            return mList1.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are reused when Android hands back convertView; only when it is null is a
            // new one inflated.
            if(convertView == null){
                //LayoutInflate，用來實體化xml定義的Layout
                convertView = mInflater.inflate(R.layout.main_booking_section_list, null);
            }

            Spinner main_booking_section_list_spin =  (Spinner) convertView.findViewById(R.id.main_booking_section_list_spin);

            if("1".equals(rparam2)){
                ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(convertView.getContext(), android.R.layout.simple_spinner_item,personCounts);
                spinnerListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                main_booking_section_list_spin.setAdapter(spinnerListAdapter);

                try {
                    // For a position with no entry in map, get returns null and intValue throws
                    // the caught NullPointerException, so the spinner keeps its default selection.
                    main_booking_section_list_spin.setSelection(map.get(position).intValue());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                // A new listener for each bind ties the spinner to this row position, replacing
                // the one left from the view's previous row.
                main_booking_section_list_spin.setOnItemSelectedListener(new MyOnItemSelectedListener(position));

            }else if("2".equals(rparam2)){
                ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(convertView.getContext(), android.R.layout.simple_spinner_item,exclusiveChoices);
                spinnerListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                main_booking_section_list_spin.setAdapter(spinnerListAdapter);

                try {
                    main_booking_section_list_spin.setSelection(map.get(position).intValue());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                main_booking_section_list_spin.setOnItemSelectedListener(new MyOnItemSelectedListener(position));

            }else if(rparam2 == null || rparam2.equals("")){

                ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(convertView.getContext(), android.R.layout.simple_spinner_item,bothChoices);
                spinnerListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                main_booking_section_list_spin.setAdapter(spinnerListAdapter);

                try {
                    main_booking_section_list_spin.setSelection(map.get(position).intValue());
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                main_booking_section_list_spin.setOnItemSelectedListener(new MyOnItemSelectedListener(position));
            }

            TextView rtime = (TextView) convertView.findViewById(R.id.main_booking_section_list_textView1);
            // Values are read with toString, so a row missing rtime, exclusive_dsc or surplus_num
            // throws here.
            rtime.setText(mList1.get(position).get("rtime").toString());


            TextView exclusive_dsc = (TextView) convertView.findViewById(R.id.main_booking_section_list_textView4);
            exclusive_dsc.setText(mList1.get(position).get("exclusive_dsc").toString());

            TextView surplus_num = (TextView) convertView.findViewById(R.id.main_booking_section_list_textView3);
            surplus_num.setText(mList1.get(position).get("surplus_num").toString());

            TextView surplus_num_dsc = (TextView)convertView.findViewById(R.id.main_booking_section_list_textView2);
            // Fixed label 尚餘 (remaining) shown before the remaining-places count.
            surplus_num_dsc.setText("尚餘:");


            return convertView;
        }

        public SpecialAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            // Replaces the activity's map_reg and fills it and map with 0 for each index present
            // in data at construction; when data is empty, nothing is added.
            map_reg = new HashMap<Integer, Integer>();

            //LayoutInflate，用來實體化xml定義的Layout
            mInflater = LayoutInflater.from(context);
            mList1 = data;

            for(int i=0; i<data.size(); i++){

                map.put(i,0);
                map_reg.put(i,0);


            }

        }
    }

    /**
     * Per-row spinner listener that stores the chosen index as the row's "qty" string and in the
     * adapter's map.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public int position;

        public MyOnItemSelectedListener(int position){
            this.position = position;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
            // The row write is skipped while the list is empty, but map still records the index.
            if(mList.size() > 0){
                try {
                    item = (mList.get(position));
                    // qty holds the index, not the label; for example, choosing 包場 in bothChoices
                    // stores "1".
                    item.put("qty", String.valueOf(selectedPosition));
                    mList.set(position, item);
                }catch (NullPointerException e){}
            }
            mSimpleAdapter.map.put(position,selectedPosition);

        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    /**
     * Loads the image on a worker thread: doInBackground downloads and scales it, and
     * onPostExecute sets it on the main thread.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, String, Bitmap> {

        ImageView imageView = null;



        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {

            this.imageView = imageViews[0];
            return download_Image((String)imageView.getTag());


        }

        @Override
        protected void onPostExecute(Bitmap result) {

            try {

                // result is null when the download or decoding failed.
                imageView.setImageBitmap(result);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        /**
         * Downloads the image twice. A first pass with inJustDecodeBounds reads only its width and
         * height. Because that stream has already been read, a new connection then fetches the
         * image again and decodes it at the computed sample size.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();

                conn.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inInputShareable = true;


                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
                // outHeight.
                BitmapFactory.decodeStream(bis, null, options);

               // set desired_size = 200 (in pixel value  200*200)
                int desired_size = 200;
                int scale = 1;
                if (options.outHeight > desired_size || options.outWidth > desired_size) {
                    // Scale is a power of two near longer side / 200. For example, 800 px gives
                    // log(0.25)/log(0.5) = 2, so scale 4 and 200 px; 1000 px gives 2.32, rounded
                    // to 2, so scale 4 and 250 px. Images of 200 px or less keep scale 1.
                    scale = (int) Math.pow(2, (int) Math
                            .round(Math.log(desired_size / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                }

                // Turning inJustDecodeBounds off makes the second decode return the bitmap,
                // downsampled by inSampleSize.
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                aURL = new URL(url);
                conn = aURL.openConnection();
                conn.connect();
                InputStream is2 = conn.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);
                bm = BitmapFactory.decodeStream(bis2, null, options);

                bis.close();
                is.close();
                bis2.close();
                is2.close();


            } catch (IOException e) {
                // On IOException, bm stays null and onPostExecute receives null.
                Log.e("Hub","Error getting the image from server : " + e.getMessage().toString());
            }
            return bm;

        }


    }

}
