/*
 * Shows the signed-in user's task list and lets them search it, open a task or add one. onCreate
 * reads the stored credentials and unread markers from the "MYFARE_MOBILE" preferences, shows a
 * progress dialog and sends a first request. Every reply comes back through the single
 * Htmlcallback built in initVolleyCallback, which dispatches on the JSON "func" field. An "iintid"
 * reply stores comid and iintid and then requests the list. A "comm" reply rebuilds mList and
 * refreshes SpecialAdapter, which highlights rows that match the stored notification texts.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.FnToolString;

public class Myfare_comm_agendum_user extends Activity {

    /**
     * comid and iintid start empty and are set only by an "iintid" reply, so a search sent before
     * that reply builds its URL with empty ids.
     */
    public String comid="",iintid="",uident,uname,upass;
    private HashMap<String, String> item;
    public Context cont;
    public int threadid;

    private ListView mListView;
    private SpecialAdapter mSimpleAdapter;
    private ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();

    /**
     * xno42 is the stored unread count and xno42t is a comma-separated list of datetime keys.
     * str42 is an "="-separated list of notification texts. onCreate loads all three from
     * preferences.
     */
    Integer xno42=0;
    String xno42s="",xno42t="",str42="";

    private ProgressDialog mProgressDialog;
    private Callhttpback mVolleyService;
    String[] splitStringArray;
    /**
     * Set to "1" when a "comm" reply arrives while xno42t holds entries. Row marking in the
     * callback, the badge reset on click and highlighting in getView all check it.
     */
    public String markNew="0";
    private Htmlcallback mResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_comm_agendum);

        // The callback has to exist before Callhttpback is built, because it is passed to the
        // constructor; in the other order Callhttpback would receive null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

        cont = this;
        threadid = 0;

        final SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");
        uident =settings.getString("uident", "");

        xno42t =settings.getString("xno42t","");
        xno42s =settings.getString("xno42","");
        str42 =settings.getString("str42","");
        // An empty stored value gives a count of 0. Any other value goes through Integer.valueOf,
        // so a non-numeric value throws NumberFormatException here.
        if (xno42s.equals("") || xno42s.equals(null)) {  xno42=0; xno42s="";} else xno42 = Integer.valueOf(xno42s);


        mListView = (ListView) findViewById(R.id.main_comm_agendum_listview1);

        LayoutInflater inflater = LayoutInflater.from(this);
        View header_view = inflater.inflate(R.layout.main_comm_agendum_list_title_user,null);

        // The header view is added before setAdapter, which older Android releases require. The
        // header also takes list position 0 in item clicks.
        mListView.addHeaderView(header_view);

        // Keys map in order to textView1 to textView6, for example "hid" to textView4. The
        // threadid, transed, chknew and ctime values stay in each row map without being displayed.
        mSimpleAdapter = new SpecialAdapter(Myfare_comm_agendum_user.this, mList, R.layout.main_comm_agendum_list,
                new String[] {"seq","ftitle", "fdatetime", "hid","rep","exe"},
                new int[] {R.id.main_comm_agendum_list_textView1,R.id.main_comm_agendum_list_textView2,R.id.main_comm_agendum_list_textView3,
                        R.id.main_comm_agendum_list_textView4,R.id.main_comm_agendum_list_textView5,R.id.main_comm_agendum_list_textView6});

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

        // The dialog is shown before the first request and closed only by cancelProgressDialog in
        // the callback.
        progressDialog(this);
        // When uident is "1", the trimmed, encoded credentials go to the login-type check.
        // Otherwise they go to the identity lookup, whose "iintid" reply triggers the list
        // request.
        if (uident.equals("1")) {
            String url = MyfareStartup.location_str+"/mobile_and/checklogintype.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident=1";
            mVolleyService.getDataVolley("GETCALL", url);
        } else {
            String url = MyfareStartup.location_str+"/mobile_and/get_iintid.php?iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim());
            mVolleyService.getDataVolley("GETCALL", url);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(final AdapterView<?> adapterView, View view, int i_itm, long l) {
                String threadid,transed,ctime,chknew="";
                try {
                    // Clicking the header returns a null map, so map.get throws and the empty
                    // catch swallows the exception; nothing opens.
                    final HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(i_itm);
                    threadid =  map.get("threadid");
                    transed =  map.get("transed");
                    ctime =  map.get("ctime");
                    chknew =  map.get("chknew");
                    final SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    // When markers are active, opening any row zeroes the stored count, clears the
                    // key list and refreshes the launcher badge from FnOperationUnread.
                    if (markNew.equals("1")) {
                        xno42=0;xno42t="";xno42s=xno42+""; editor.putString("xno42t",xno42t);
                        editor.putString("xno42",xno42s); editor.apply();
                        FnToolString.FnSetShortcutBadger(getApplicationContext(), FnToolString.FnOperationUnread(getApplicationContext()));
                    }

                    Intent intent = new Intent(Myfare_comm_agendum_user.this, Myfare_comm_agendum_detail_user.class);
                    intent.putExtra("threadid",threadid);
                    intent.putExtra("transed",transed);
                    // The request code is always 0. onActivityResult looks only at the result
                    // code.
                    startActivityForResult(intent,0);
                } catch(Exception ee) {}
            }
        });

        Button btnSearch = (Button) findViewById( R.id.main_comm_agendum_btnSearch );
        btnSearch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                TextView searchText = (TextView)findViewById(R.id.main_comm_agendum_searchText);
                // The search text is appended as "key" next to the current ids. The reply runs
                // through the same callback and replaces the whole list.
                String url = MyfareStartup.location_str+"/mobile_and/u_comm_user.php?comid="+comid.trim()+"&iintid="+iintid.trim()+"&key="+searchText.getText().toString().trim();
                mVolleyService.getDataVolley("GETCALL", url);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back opens Myfare_comm and finishes this screen. Every key, back included, returns
        // false.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(this, Myfare_comm.class);
            startActivityForResult(intent,0);
            finish();
        }
        return false;
    }
    public void ShowDialog(String title, String msg)
    {
        try{
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setPositiveButton("確定",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            });
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 closes this screen as well. Result 3 reloads the full list with the current
        // ids.
        if (resultCode == 1) finish();
        if (resultCode == 3) {
            String url = MyfareStartup.location_str+"/mobile_and/u_comm_user.php?comid="+comid.trim()+"&iintid="+iintid.trim();
            mVolleyService.getDataVolley("GETCALL", url);
        }
    }

    protected void onResume() {
        super.onResume();
        MyfareApp.activityResumed(); // On Resume notify the Application
    }
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();// On Pause notify the Application
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only users with uident "0" get the "new task" item, with id 0, which
        // onOptionsItemSelected handles.
        if (uident.equals("0")){
            menu.add(Menu.NONE, 0, Menu.NONE, "新增交辦事項");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { //called every time before the menu is shown
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 0:
                // The creation screen's result comes back through onActivityResult, where result 3
                // reloads the list.
                Intent intent = new Intent(this, Myfare_comm_agendum_new_user.class);
                startActivityForResult(intent,0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class SpecialAdapter extends SimpleAdapter {
        private int[] colors = new int[] { 0x00000000, 0xd0ff0000 };
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        LayoutInflater mInflater;
        private List<? extends Map<String, ?>> mList1;

        public SpecialAdapter(Context context, List<HashMap<String,String>> l, int resource, String[] from, int[] to) {
            super(context, l, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mList1 = l;
        }

        /**
         * Each row starts white. While markNew is "1", a row turns dark gray if its ftitle equals
         * any str42 entry once the entry's prefix and suffix are stripped. For example, an entry
         * "住戶反應 主題: Repair 有回覆" becomes "Repair" and matches a row titled "Repair".
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = super.getView(position, convertView, parent);

            // position indexes mList directly. That is the same list given to the super
            // constructor, and adapter positions do not count the header.
            HashMap<String, String> obj = mList.get(position);
            v.setBackgroundResource(R.drawable.white);
            if (markNew.equals("1")) {
                String str42s=str42.trim();
                // Two copies are needed because each one loses a different suffix: the first drops
                // " 有回覆" and the second drops " 新交辦事項". A single array would lose its original
                // text after the first set of replacements.
                String[] splitStringArray = str42s.split("=");
                String[] splitStringArray2 = str42s.split("=");

                // Highlight rows whose title appears in the stored notification texts
                for (int i=0 ; i < splitStringArray.length ; i++){
                    splitStringArray[i]=splitStringArray[i].replace("住戶反應 主題: ", "");
                    splitStringArray[i]=splitStringArray[i].replace(" 有回覆", "");

                    String ftitle = obj.get("ftitle");
                    if (ftitle.equals(splitStringArray[i])) {  //有回覆
                        v.setBackgroundResource(R.drawable.darkgray);
                    }
                    splitStringArray2[i]=splitStringArray2[i].replace("住戶反應 主題: ", "");
                    splitStringArray2[i]=splitStringArray2[i].replace(" 新交辦事項", "");
                    if (ftitle.equals(splitStringArray2[i])) {  //新交辦事項
                        v.setBackgroundResource(R.drawable.darkgray);
                    }

                }
            }

            return v;
        }

    }

    private void initVolleyCallback(){
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {
                try {
                    // The list is cleared before any reply is parsed, including an "iintid" reply,
                    // which refills it only after its follow-up request returns.
                    mList.clear();
                    JSONObject root = new JSONObject(response);
                    String str_func=root.getString("func");
                    if (str_func.equals("comm")) {
                        // For example, xno42t "A,B" splits into ["A","B"] and turns markers on. An
                        // empty value or "0" leaves markNew as it was.
                        if (!xno42t.equals("") && !xno42t.equals(null) && !xno42t.equals("0") ) {
                            splitStringArray = xno42t.split(",");
                            markNew="1";
                        }

                        JSONArray json = new JSONArray(root.getString("data"));
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject c = json.getJSONObject(i);
                            item = new HashMap<String, String>();
                            item.put("seq", c.getString("seq"));
                            item.put("threadid", c.getString("threadid"));
                            item.put("ftitle", c.getString("ftitle"));
                            item.put("fdatetime", c.getString("fdatetime"));
                            item.put("rep", c.getString("rep"));
                            item.put("exe", c.getString("exe"));
                            item.put("hid", c.getString("hid"));
                            item.put("occupation", c.getString("occupation"));
                            item.put("transed", c.getString("transed"));
                            item.put("chknew", "N");
                            item.put("ctime", "");

                            // A row whose fdatetime equals "B" from that split gets chknew "Y" and
                            // ctime "B". Rows that match no key keep "N" and "".
                            if (markNew.equals("1")) {
                                for (String x : splitStringArray) {
                                    if (c.getString("fdatetime").equals(x)) {
                                        item.put("ctime", x);
                                        item.put("chknew", "Y");
                                    }
                                }
                            }
                            mList.add(item);
                        }

                        mSimpleAdapter.notifyDataSetChanged();

                    } else if (str_func.equals("iintid")){
                        comid = root.getString("comid");
                        iintid = root.getString("iintid");

                        String url = MyfareStartup.location_str+"/mobile_and/u_comm_user.php?comid="+comid.trim()+"&iintid="+iintid.trim();
                        mVolleyService.getDataVolley("GETCALL", url);
                    }
                    // The dialog closes after either branch, so in the "iintid" branch it closes
                    // before the list arrives. A parse error also closes it in the catch.
                    cancelProgressDialog();
                }catch (Exception e){
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Any network failure closes the dialog and shows a "cannot connect, try later"
                // message.
                cancelProgressDialog();
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }

    //Progressdialog
    private void progressDialog(Context context){
        // The dialog is horizontal, out of 100, and not cancelable, so the user cannot dismiss it.
        // Only cancelProgressDialog closes it.
        mProgressDialog=new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog(){
        if(mProgressDialog !=null)
            mProgressDialog.dismiss();
    }
}
