/*
 * Runs the login screen, where the user enters an account, a password and an identity picked from
 * a spinner. The OK button checks the input, then sends one GET request through the Callhttpback
 * helper, with a progress dialog shown meanwhile. The reply comes back to the Htmlcallback built
 * in initVolleyCallback. On an "OK" status that callback deletes local app data, writes the
 * session values for the chosen identity into the "MYFARE_MOBILE" preferences, and then moves on.
 * The "bye" intent extra decides between a scheduled full restart and opening MyfareActivity, and
 * it also steers the cancel dialog and the back key.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the login input in public fields and the single progress dialog that getData opens and the
 * result callback closes.
 */
public class MyfareStartup extends Activity {
    // create instance
    private Htmlcallback mResultCallback = null;
    /**
     * Built in onCreate from mResultCallback, so every request it sends reports back to the
     * anonymous callback made in initVolleyCallback.
     */
    private Callhttpback mVolleyService;
    /**
     * Identity code as a string: "1" to "4" from the spinner position plus one, or "NaN" when
     * nothing is selected; the result callback switches on it.
     */
    public String uident;
    public String uname;
    public String upass;
    /**
     * Base address that getData requests are built from; it is public and static, so any code can
     * read or replace it before the OK button is pressed.
     */
    public static String location_str = "https://www.portal.example";
    // ProgressDialog
    private ProgressDialog mProgressDialog;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_startup);
        // Must run before the Callhttpback constructor on the next line, because that constructor
        // receives mResultCallback; swapping the two lines would hand it null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);
        final Spinner SpinStartup = findViewById(R.id.Startup_Spinner);
        // Spinner entries come from the item_ident array resource, and their order fixes which
        // identity code each entry maps to.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.item_ident, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinStartup.setAdapter(adapter);
        SpinStartup.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions are zero-based, so the first entry gives "1", the second "2", and so
                // on, matching the case labels in notifySuccess.
                uident = String.valueOf(position+1);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                // The "NaN" sentinel is what the OK handler tests for to reject a login with no
                // identity chosen.
                uident = "NaN";
            }
        });
        // OK button ...................................................
        Button btnOK = findViewById(R.id.Startup_btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Counts failed checks so that both checks run and each can show its own dialog
                // before the request is skipped.
                int error = 0;
                TextView unameText = findViewById(R.id.Startup_textUname);
                uname = unameText.getText().toString();
                TextView upassText = findViewById(R.id.Startup_textUpass);
                upass = upassText.getText().toString();
                // An empty account stops the request; the message text also appends location_str,
                // so the current base address shows in the dialog.
                if(uname.equals("")){
                    ShowMessage("系統提示","請輸入帳號!"+location_str);
                    error++;
                }
                if(uident.equals("NaN")){
                    ShowMessage("系統提示","請選擇登入身分!");
                    error++;
                }
                // The request goes out only when both checks passed. Each value is trimmed and
                // then URI-encoded, so spaces at either end are dropped and characters such as "&"
                // or "=" cannot break the query string.
                if(error==0) {
                    getData(location_str+"/mobile_and/checklogintype.php?iextid="+Uri.encode(uname.trim())+"&passwd="+Uri.encode(upass.trim())+"&ident="+Uri.encode(uident.trim()));
                }
            }
        });
        // cancel button ...............................................
        Button btnCancel = findViewById(R.id.Startup_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Only asks for confirmation; what happens on "OK" depends on the "bye" extra, as
                // handled in ShowExit.
                ShowExit("取消確認","確定要離開登入作業?");
            }
        });
    }
    /**
     * Shows a simple alert whose only button closes it; it is used for input errors, login
     * failures and connection errors.
     */
    public void ShowMessage(String Title, String Mess){
        AlertDialog.Builder obuilder = new AlertDialog.Builder(MyfareStartup.this);
        obuilder.setTitle(Title);
        obuilder.setMessage(Mess);
        // 加入「確定」鈕
        obuilder.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        obuilder.show();
    }
    /**
     * Confirmation dialog for leaving the login screen; the negative button just closes the dialog
     * and keeps the user here.
     */
    public void ShowExit(String Title, String Mess){
        AlertDialog.Builder obuilder = new AlertDialog.Builder(MyfareStartup.this);
        obuilder.setTitle(Title);
        obuilder.setMessage(Mess);
        // 加入「確定」鈕
        obuilder.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    // With "bye" equal to "1", the positive button opens MyfareActivity and
                    // finishes this screen. Any other non-null value leaves the user on this
                    // screen. Missing extras or a missing "bye" key make a call on null throw, and
                    // the catch then just finishes the activity.
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            String byflag = getIntent().getExtras().getString("bye");
                            if(byflag.equals("1")) {
                                Intent intent = new Intent();
                                intent.setClass(MyfareStartup.this,MyfareActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }catch (Exception ignore){ finish(); }
                    }
                });
        obuilder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        obuilder.show();
    }
     // get ajax data
    public void getData(String url){
        // The dialog is shown before the request is sent, and it cannot be cancelled by the user,
        // so it stays until notifySuccess or notifyError calls cancelProgressDialog.
        progressDialog(this);
        // The "GETCALL" tag is passed along with the request; the reply arrives on mResultCallback
        // rather than as a return value.
        mVolleyService.getDataVolley("GETCALL",url);
    }
     // delete APP 緩存
    public static boolean deleteDir(File dir) {
        // Depth-first removal: each child is deleted before its parent, because a directory must
        // be empty before File.delete can remove it.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // The loop stops at the first child that cannot be deleted and returns false, so the
            // remaining siblings and the parent are left in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // For a plain file this is the only step; for a directory it runs only after all children
        // were removed.
        return dir.delete();
    }
    /**
     * Handles only the back key here; no other key gets any handling in this method.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            try{
                // Same "bye" rule as ShowExit: "1" first opens MyfareActivity. Missing extras
                // throw, and the catch finishes the activity.
                String byflag = getIntent().getExtras().getString("bye");
                if(byflag != null && byflag.equals("1")) {
                    Intent intent = new Intent();
                    intent.setClass(MyfareStartup.this,MyfareActivity.class);
                    startActivity(intent);
                    finish();
                }
            }catch (Exception ignore){ finish(); }
            // Runs on every back press, whatever the "bye" value, so the back key always closes
            // this screen; after the branch above, finish is simply called a second time.
            finish();
        }
        // Returns false for every key, including back, so the method never reports a key as
        // consumed.
        return false;
    }
     //===================================================================
     // 建置呼叫訊息
    private void initVolleyCallback(){
        // Single callback shared by every request from mVolleyService; it reads uident, uname and
        // upass as they were when OK was pressed.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String stringtag,String Message) {
                try {
                    int errorflat = 0;
                    // Any reply that is not valid JSON, or that has no "status" key, throws here
                    // and lands in the outer catch, which only logs and closes the progress
                    // dialog.
                    JSONObject jsonObject = new JSONObject(Message);
                    String ret_status = jsonObject.getString("status");
                    String ret_comname = "";
                    String ret_aname = "";
                    String show_title = "";
                    // Only the exact string "OK" counts as success; any other status shows the
                    // wrong-credentials message and sets errorflat.
                    if(ret_status.equals("OK")){
                        // Clears stored web data before the new session's values are written.
                        WebStorage.getInstance().deleteAllData();
                        File cache = getCacheDir();
                        // The parent of the cache directory is the app's data directory, so the
                        // loop below empties that whole directory instead of just the cache.
                        String appDirectoryName = cache.getParent();
                        File appDir = new File(appDirectoryName);
                        if(appDir.exists()) {
                            String[] children = appDir.list();
                            for (int i = 0; i < children.length; i++) {
                                // Every top-level entry except "lib" is removed, and the result of
                                // deleteDir is ignored, so a partial deletion still goes on to the
                                // login steps below.
                                if(!children[i].equals("lib")) {
                                    deleteDir(new File(appDir, children[i]));
                                }
                            }
                        }
                        // 按正確登入進行處理 ......................................................................
                        switch (uident) {
                            // Each case below writes the same block of keys, with the same reset
                            // values, into "MYFARE_MOBILE" and then shows a greeting toast. The
                            // cases differ in the title text, whether iintid is trimmed, and
                            // whether comid is stored. Each putString uses its own editor and
                            // apply, so each value is saved as a separate asynchronous write.
                            case "1":      // 社區管理人員
                                Log.e("api給予的資料",jsonObject.toString());
                                ret_comname = jsonObject.optString("comname");
                                ret_aname = jsonObject.optString("aname");
                                show_title =ret_comname+" 社區的管理人員 "+ret_aname+" 您好!";
                                // These values, stored under fixed keys, are the hand-off to the
                                // screens opened after login; "first" is set to "1" and the
                                // counters to "0" on every successful login.
                                SharedPreferences optionsBlock = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                                optionsBlock.edit().putString("comname", jsonObject.optString("comname")).apply();
                                optionsBlock.edit().putString("uident", uident).apply();
                                optionsBlock.edit().putString("username", uname).apply();
                                optionsBlock.edit().putString("password", upass).apply();
                                optionsBlock.edit().putString("first", "1").apply();
                                optionsBlock.edit().putString("iintid",uname).apply();
                                optionsBlock.edit().putString("mobilepic","0").apply();
                                optionsBlock.edit().putString("lasttime","").apply();
                                optionsBlock.edit().putString("chkcount","0").apply();
                                optionsBlock.edit().putString("show_title",show_title.trim()).apply();
                                // The xnoN keys get "0" and the matching xnoNt keys get an empty
                                // string; the same set of numbers appears in all four cases.
                                optionsBlock.edit().putString("xno0","0").apply();
                                optionsBlock.edit().putString("xno1","0").apply();
                                optionsBlock.edit().putString("xno3","0").apply();
                                optionsBlock.edit().putString("xno6","0").apply();
                                optionsBlock.edit().putString("xno7","0").apply();
                                optionsBlock.edit().putString("xno8","0").apply();
                                optionsBlock.edit().putString("xno21","0").apply();
                                optionsBlock.edit().putString("xno22","0").apply();
                                optionsBlock.edit().putString("xno41","0").apply();
                                optionsBlock.edit().putString("xno42","0").apply();
                                optionsBlock.edit().putString("xno51","0").apply();
                                optionsBlock.edit().putString("xno52","0").apply();
                                optionsBlock.edit().putString("xno53","0").apply();
                                optionsBlock.edit().putString("xno54","0").apply();
                                optionsBlock.edit().putString("xno55","0").apply();
                                optionsBlock.edit().putString("xno56","0").apply();
                                optionsBlock.edit().putString("xno57","0").apply();
                                optionsBlock.edit().putString("xno0t","").apply();
                                optionsBlock.edit().putString("xno1t","").apply();
                                optionsBlock.edit().putString("xno3t","").apply();
                                optionsBlock.edit().putString("xno6t","").apply();
                                optionsBlock.edit().putString("xno7t","").apply();
                                optionsBlock.edit().putString("xno8t","").apply();
                                optionsBlock.edit().putString("xno21t","").apply();
                                optionsBlock.edit().putString("xno22t","").apply();
                                optionsBlock.edit().putString("xno41t","").apply();
                                optionsBlock.edit().putString("xno42t","").apply();
                                optionsBlock.edit().putString("xno51t","").apply();
                                optionsBlock.edit().putString("xno52t","").apply();
                                optionsBlock.edit().putString("xno53t","").apply();
                                optionsBlock.edit().putString("xno54t","").apply();
                                optionsBlock.edit().putString("xno55t","").apply();
                                optionsBlock.edit().putString("xno56t","").apply();
                                optionsBlock.edit().putString("xno57t","").apply();
                                // Only identity "1" stores comid; the other cases leave any
                                // earlier comid value in the preferences unchanged.
                                optionsBlock.edit().putString("comid", jsonObject.optString("comid")).apply();
                                Toast toast=Toast.makeText(getBaseContext(),ret_comname+" 社區的管理人員 "+ret_aname+"\n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG);
                                //顯示Toast
                                toast.show();
                                break;
                            case "2":      // "關係廠商"
                                // optString returns an empty string when "aname" is missing, so
                                // the title then starts with a space that trim removes when
                                // stored.
                                ret_aname = jsonObject.optString("aname");
                                show_title =ret_aname+" 關係廠商人員 您好!";
                                SharedPreferences optionsBlock2 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                                optionsBlock2.edit().putString("comname", jsonObject.optString("comname")).apply();
                                optionsBlock2.edit().putString("uident", uident).apply();
                                optionsBlock2.edit().putString("username", uname).apply();
                                optionsBlock2.edit().putString("password", upass).apply();
                                optionsBlock2.edit().putString("first", "1").apply();
                                // Identities "2" and "4" store a trimmed iintid, while "1" and "3"
                                // store uname as typed.
                                optionsBlock2.edit().putString("iintid",uname.trim()).apply();
                                optionsBlock2.edit().putString("mobilepic","0").apply();
                                optionsBlock2.edit().putString("lasttime","").apply();
                                optionsBlock2.edit().putString("chkcount","0").apply();
                                optionsBlock2.edit().putString("show_title",show_title.trim()).apply();
                                optionsBlock2.edit().putString("xno0","0").apply();
                                optionsBlock2.edit().putString("xno1","0").apply();
                                optionsBlock2.edit().putString("xno3","0").apply();
                                optionsBlock2.edit().putString("xno6","0").apply();
                                optionsBlock2.edit().putString("xno7","0").apply();
                                optionsBlock2.edit().putString("xno8","0").apply();
                                optionsBlock2.edit().putString("xno21","0").apply();
                                optionsBlock2.edit().putString("xno22","0").apply();
                                optionsBlock2.edit().putString("xno41","0").apply();
                                optionsBlock2.edit().putString("xno42","0").apply();
                                optionsBlock2.edit().putString("xno51","0").apply();
                                optionsBlock2.edit().putString("xno52","0").apply();
                                optionsBlock2.edit().putString("xno53","0").apply();
                                optionsBlock2.edit().putString("xno54","0").apply();
                                optionsBlock2.edit().putString("xno55","0").apply();
                                optionsBlock2.edit().putString("xno56","0").apply();
                                optionsBlock2.edit().putString("xno57","0").apply();
                                optionsBlock2.edit().putString("xno0t","").apply();
                                optionsBlock2.edit().putString("xno1t","").apply();
                                optionsBlock2.edit().putString("xno3t","").apply();
                                optionsBlock2.edit().putString("xno6t","").apply();
                                optionsBlock2.edit().putString("xno7t","").apply();
                                optionsBlock2.edit().putString("xno8t","").apply();
                                optionsBlock2.edit().putString("xno21t","").apply();
                                optionsBlock2.edit().putString("xno22t","").apply();
                                optionsBlock2.edit().putString("xno41t","").apply();
                                optionsBlock2.edit().putString("xno42t","").apply();
                                optionsBlock2.edit().putString("xno51t","").apply();
                                optionsBlock2.edit().putString("xno52t","").apply();
                                optionsBlock2.edit().putString("xno53t","").apply();
                                optionsBlock2.edit().putString("xno54t","").apply();
                                optionsBlock2.edit().putString("xno55t","").apply();
                                optionsBlock2.edit().putString("xno56t","").apply();
                                optionsBlock2.edit().putString("xno57t","").apply();
                                Toast toast1=Toast.makeText(getBaseContext(),ret_aname+" 關係廠商人員 \n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG);
                                //顯示Toast
                                toast1.show();
                                break;
                            case "3":      // 處長
                                ret_aname = jsonObject.optString("aname");
                                // The title starts with a space here; the trim when storing
                                // removes it, but the toast below keeps it.
                                show_title =" 處長 "+ret_aname+" 您好!";
                                SharedPreferences optionsBlock3 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                                optionsBlock3.edit().putString("comname", jsonObject.optString("comname")).apply();
                                optionsBlock3.edit().putString("uident", uident).apply();
                                optionsBlock3.edit().putString("username", uname).apply();
                                optionsBlock3.edit().putString("password", upass).apply();
                                optionsBlock3.edit().putString("first", "1").apply();
                                optionsBlock3.edit().putString("iintid",uname).apply();
                                optionsBlock3.edit().putString("mobilepic","0").apply();
                                optionsBlock3.edit().putString("lasttime","").apply();
                                optionsBlock3.edit().putString("chkcount","0").apply();
                                optionsBlock3.edit().putString("show_title",show_title.trim()).apply();
                                optionsBlock3.edit().putString("xno0","0").apply();
                                optionsBlock3.edit().putString("xno1","0").apply();
                                optionsBlock3.edit().putString("xno3","0").apply();
                                optionsBlock3.edit().putString("xno6","0").apply();
                                optionsBlock3.edit().putString("xno7","0").apply();
                                optionsBlock3.edit().putString("xno8","0").apply();
                                optionsBlock3.edit().putString("xno21","0").apply();
                                optionsBlock3.edit().putString("xno22","0").apply();
                                optionsBlock3.edit().putString("xno41","0").apply();
                                optionsBlock3.edit().putString("xno42","0").apply();
                                optionsBlock3.edit().putString("xno51","0").apply();
                                optionsBlock3.edit().putString("xno52","0").apply();
                                optionsBlock3.edit().putString("xno53","0").apply();
                                optionsBlock3.edit().putString("xno54","0").apply();
                                optionsBlock3.edit().putString("xno55","0").apply();
                                optionsBlock3.edit().putString("xno56","0").apply();
                                optionsBlock3.edit().putString("xno57","0").apply();
                                optionsBlock3.edit().putString("xno0t","").apply();
                                optionsBlock3.edit().putString("xno1t","").apply();
                                optionsBlock3.edit().putString("xno3t","").apply();
                                optionsBlock3.edit().putString("xno6t","").apply();
                                optionsBlock3.edit().putString("xno7t","").apply();
                                optionsBlock3.edit().putString("xno8t","").apply();
                                optionsBlock3.edit().putString("xno21t","").apply();
                                optionsBlock3.edit().putString("xno22t","").apply();
                                optionsBlock3.edit().putString("xno41t","").apply();
                                optionsBlock3.edit().putString("xno42t","").apply();
                                optionsBlock3.edit().putString("xno51t","").apply();
                                optionsBlock3.edit().putString("xno52t","").apply();
                                optionsBlock3.edit().putString("xno53t","").apply();
                                optionsBlock3.edit().putString("xno54t","").apply();
                                optionsBlock3.edit().putString("xno55t","").apply();
                                optionsBlock3.edit().putString("xno56t","").apply();
                                optionsBlock3.edit().putString("xno57t","").apply();
                                Toast toast2=Toast.makeText(getBaseContext()," 處長 "+ret_aname+"\n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG);
                                //顯示Toast
                                toast2.show();
                                break;
                            case "4":      // 建設公司人員 ..................................................................
                                // Unlike the other cases this uses getString, so a reply without
                                // "aname" throws, skips all the writes and the hand-off, and only
                                // closes the progress dialog.
                                ret_aname = jsonObject.getString("aname");
                                show_title =ret_aname+" 建設公司人員  您好!";
                                SharedPreferences optionsBlock4 = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                                optionsBlock4.edit().putString("comname", jsonObject.optString("comname")).apply();
                                optionsBlock4.edit().putString("uident", uident).apply();
                                optionsBlock4.edit().putString("username", uname).apply();
                                optionsBlock4.edit().putString("password", upass).apply();
                                optionsBlock4.edit().putString("first", "1").apply();
                                optionsBlock4.edit().putString("iintid",uname.trim()).apply();
                                optionsBlock4.edit().putString("mobilepic","0").apply();
                                optionsBlock4.edit().putString("lasttime","").apply();
                                optionsBlock4.edit().putString("chkcount","0").apply();
                                optionsBlock4.edit().putString("show_title",show_title.trim()).apply();
                                optionsBlock4.edit().putString("xno0","0").apply();
                                optionsBlock4.edit().putString("xno1","0").apply();
                                optionsBlock4.edit().putString("xno3","0").apply();
                                optionsBlock4.edit().putString("xno6","0").apply();
                                optionsBlock4.edit().putString("xno7","0").apply();
                                optionsBlock4.edit().putString("xno8","0").apply();
                                optionsBlock4.edit().putString("xno21","0").apply();
                                optionsBlock4.edit().putString("xno22","0").apply();
                                optionsBlock4.edit().putString("xno41","0").apply();
                                optionsBlock4.edit().putString("xno42","0").apply();
                                optionsBlock4.edit().putString("xno51","0").apply();
                                optionsBlock4.edit().putString("xno52","0").apply();
                                optionsBlock4.edit().putString("xno53","0").apply();
                                optionsBlock4.edit().putString("xno54","0").apply();
                                optionsBlock4.edit().putString("xno55","0").apply();
                                optionsBlock4.edit().putString("xno56","0").apply();
                                optionsBlock4.edit().putString("xno57","0").apply();
                                optionsBlock4.edit().putString("xno0t","").apply();
                                optionsBlock4.edit().putString("xno1t","").apply();
                                optionsBlock4.edit().putString("xno3t","").apply();
                                optionsBlock4.edit().putString("xno6t","").apply();
                                optionsBlock4.edit().putString("xno7t","").apply();
                                optionsBlock4.edit().putString("xno8t","").apply();
                                optionsBlock4.edit().putString("xno21t","").apply();
                                optionsBlock4.edit().putString("xno22t","").apply();
                                optionsBlock4.edit().putString("xno41t","").apply();
                                optionsBlock4.edit().putString("xno42t","").apply();
                                optionsBlock4.edit().putString("xno51t","").apply();
                                optionsBlock4.edit().putString("xno52t","").apply();
                                optionsBlock4.edit().putString("xno53t","").apply();
                                optionsBlock4.edit().putString("xno54t","").apply();
                                optionsBlock4.edit().putString("xno55t","").apply();
                                optionsBlock4.edit().putString("xno56t","").apply();
                                optionsBlock4.edit().putString("xno57t","").apply();
                                Toast toast3=Toast.makeText(getBaseContext(),ret_aname+" 建設公司人員 \n 您好!歡迎使用 My-FARE Mobile",Toast.LENGTH_LONG);
                                //顯示Toast
                                toast3.show();
                                break;
                            // An identity outside "1" to "4" writes no preferences, but errorflat
                            // stays 0, so the hand-off below still runs.
                            default:  break;
                        }

                    } else {
                        // Marks the failure so the hand-off below is skipped and the user stays on
                        // the login screen.
                        errorflat = 1;
                        ShowMessage("系統提示","帳密或者身分設定錯誤，請檢查帳密!");
                    }
                    // Runs after a successful login for any identity value, and decides where to
                    // go next from the "bye" extra.
                    if(errorflat==0) {
                        try{
                            // Three outcomes follow: "1" leads to the restart dialog; any other
                            // value, including a missing key, just closes the progress dialog at
                            // the end; missing extras throw and lead to the catch, which opens
                            // MyfareActivity.
                            String byflag = getIntent().getExtras().getString("bye");
                            if(byflag != null && byflag.equals("1")) {
                                // The dialog cannot be cancelled, so its single button is the only
                                // way out, and that button restarts the app.
                                AlertDialog alertDialog = new AlertDialog.Builder(MyfareStartup.this).setTitle(getString(R.string.restartAPP))
                                        .setMessage(getString(R.string.restartClear)).setCancelable(false)
                                        .setPositiveButton(getString(R.string.button_ok)+getString(R.string.Logout), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int which) {
                                                // Schedules SplashScreen to open about 100 ms from
                                                // now through AlarmManager. FLAG_CANCEL_CURRENT
                                                // replaces any pending intent with the same request
                                                // code, so repeated taps schedule only one launch.
                                                Intent mStartActivity = new Intent(getApplicationContext(), SplashScreen.class);
                                                int mPendingIntentId = 123456;
                                                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId,mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
                                                AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,mPendingIntent);
                                                // Ends the whole process right after the alarm is
                                                // set, so the next launch starts fresh from
                                                // SplashScreen.
                                                Runtime.getRuntime().exit(0);
                                            }
                                        }).show();
                            }
                        }catch (Exception ignore){
                            // This path is reached when getIntent has no extras, as in a normal
                            // launch, and it is how a plain login reaches MyfareActivity.
                            cancelProgressDialog();
                            Intent intent = new Intent();
                            intent.setClass(MyfareStartup.this,MyfareActivity.class);
                            startActivity(intent);
                            finish();                       //關閉該layout
                        }
                    }
                    // Reached after both success and failure, so the dialog opened in getData is
                    // closed even when only an error message is shown.
                    cancelProgressDialog();
                }catch (Exception e) {
                    // Parsing and preference errors end up here without any message to the user;
                    // only the progress dialog is closed.
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }
            @Override
            public void notifyError(String requestType,VolleyError error) {
                // Network failures close the dialog first, so the error alert is not left behind a
                // dialog the user cannot dismiss.
                cancelProgressDialog();
                ShowMessage("系統提示","無法連線，請稍後在試。");
            }
        };
    }
    //===================================================================
    // ProgressDialog
    private void progressDialog(Context context) {
        //context是宣告的Activity
        mProgressDialog = new ProgressDialog(context);
        // 設定對話方塊訊息
        mProgressDialog.setMessage("處理中");
        // 設定為確定進度模式
        mProgressDialog.setIndeterminate(false);
        // 設定進度的最大值
        mProgressDialog.setMax(100);
        //    -- HORIZONTAL -- 顯示水平進度（條形）
        //    -- SPINNER -- 顯示圓圈進度
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancellable, so back or an outside tap cannot close it; a request that never calls
        // back would leave it on screen.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(); // 顯示
    }
    private void cancelProgressDialog() {
        // The null check covers the case where no request has run yet. Each getData call replaces
        // mProgressDialog, so only the latest dialog is closed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
