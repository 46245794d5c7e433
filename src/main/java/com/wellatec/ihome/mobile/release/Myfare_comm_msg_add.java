/*
 * Shows a form for filing a report about a place and a problem, fills it from the server, and
 * submits it with an optional image. onCreate reads the stored username and password and fetches
 * the user's record. notifySuccess copies that record into shared fields such as sComid, sHid and
 * siintid and into the form widgets. The OK button collects the form plus those fields and passes
 * everything to UploadAsync_Publist_Add. On success, uploadCallback closes the screen. The camera
 * and gallery buttons set sUploadFilePath through onActivityResult, so a picture must be chosen
 * before OK is pressed for it to be sent.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_comm_msg_add extends Activity {
    /**
     * Request codes that let onActivityResult tell a camera result (2) from a gallery result (3).
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;
    public String uname = "";
    public String upass = "";
    public String sComid = "";
    public String sHid = "";
    public String sName = "";
    public String sSex = "";
    public String siintid = "";
    public String sThreadid = "";
    public String sAccessKey = "";
    public String sTitle = "";
    public String sProblem = "";
    public String sPlace = "";
    public String sPlaceOther = "";
    public String sProblemOther = "";
    /**
     * Local path of the image to upload; it stays empty until onActivityResult records a camera or
     * gallery result, and a later pick overwrites an earlier one.
     */
    public String sUploadFilePath = "";
    private ProgressDialog mProgressDialog;
    /**
     * Row data read by SpecialAdapter by position; notifySuccess clears it on every response.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();
    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;
    /**
     * Called by the upload task: success closes the activity, failure keeps the form open and
     * shows a network error dialog.
     */
    HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String result) throws JSONException {
            finish();
        }

        @Override
        public void onFail() {
            ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_comm_msg_add);

        // Must run before Callhttpback is built, because the constructor receives mResultCallback
        // by value and would otherwise get null.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, Myfare_comm_msg_add.this);


        // Credentials saved under the "MYFARE_MOBILE" preferences; a missing key yields an empty
        // string, which is still sent.
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = settings.getString("username", "");
        upass = settings.getString("password", "");

        //取得樓管資料
        String mURL = MyfareStartup.location_str + "/mobile_and/get_iintid.php" + "?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim());
        // The trimmed, encoded credentials go in the query string; the JSON reply arrives in
        // notifySuccess, which fills the form.
        getData(mURL);

        Button btnPic = (Button) findViewById(R.id.main_comm_msg_add_btnPic);
        btnPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //開啟相機
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a fixed image.jpg in the external storage root, exposed
                // through a FileProvider whose authority is the package name. onActivityResult
                // rebuilds the same path, so each capture replaces the last one.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), new File(Environment.getExternalStorageDirectory(), "image.jpg")));
                startActivityForResult(cameraIntent, TAKE_PICTURE);

            }
        });


        Button btnFile = (Button) findViewById(R.id.main_comm_msg_add_btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //檢查權限
                if (CheckPermission.hasStoragePermission(Myfare_comm_msg_add.this)) {
                    // Opens the system picker over external images; the chosen Uri is resolved to
                    // a file path in onActivityResult.
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, SELECT_IMAGE);
                } else {
                    ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
                }
            }
        });

        Button btnOK = (Button) findViewById(R.id.main_comm_msg_add_btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView sEditContext = (TextView) findViewById(R.id.main_comm_msg_add_EditContext);
                TextView sEditMisc = (TextView) findViewById(R.id.main_comm_msg_add_EditMisc);
                TextView sEditEmail = (TextView) findViewById(R.id.main_comm_msg_add_EditEmail);
                TextView sEditName = (TextView) findViewById(R.id.main_comm_msg_add_EditName);
                TextView sEditTitle = (TextView) findViewById(R.id.main_comm_msg_add_editTitle);

                String sContent = sEditContext.getText().toString();
                String sMisc = sEditMisc.getText().toString();
                String sEmail = sEditEmail.getText().toString();
                String sFullName = sEditName.getText().toString();

                //選項數據
                TextView sEditPosOther = (TextView) findViewById(R.id.main_comm_msg_add_EditPosOther);
                TextView sEditTypeOther = (TextView) findViewById(R.id.main_comm_msg_add_EditTypeOther);
                // The "other" text boxes are sent as typed, whether or not any checkbox is ticked.
                sPlaceOther = sEditPosOther.getText().toString();
                sProblemOther = sEditTypeOther.getText().toString();

                CheckBox c_pos1 = (CheckBox) findViewById(R.id.main_comm_msg_add_pos1);
                CheckBox c_pos2 = (CheckBox) findViewById(R.id.main_comm_msg_add_pos2);
                CheckBox c_pos3 = (CheckBox) findViewById(R.id.main_comm_msg_add_pos3);
                CheckBox c_pos4 = (CheckBox) findViewById(R.id.main_comm_msg_add_pos4);
                // Each ticked place label is appended with a trailing comma. For example, ticking
                // the first and third boxes builds "公共空間,樓梯間,".
                sPlace = "";
                if (c_pos1.isChecked()) {
                    sPlace += "公共空間,";
                }
                if (c_pos2.isChecked()) {
                    sPlace += "電梯間,";
                }
                if (c_pos3.isChecked()) {
                    sPlace += "樓梯間,";
                }
                if (c_pos4.isChecked()) {
                    sPlace += "停車場,";
                }
                // Drops the trailing comma, turning the example into "公共空間,樓梯間"; with nothing
                // ticked the string stays empty.
                if (sPlace.length() > 1) {
                    sPlace = sPlace.substring(0, sPlace.length() - 1);
                }

                CheckBox t_type1 = (CheckBox) findViewById(R.id.main_comm_msg_add_type1);
                CheckBox t_type2 = (CheckBox) findViewById(R.id.main_comm_msg_add_type2);
                CheckBox t_type3 = (CheckBox) findViewById(R.id.main_comm_msg_add_type3);
                CheckBox t_type4 = (CheckBox) findViewById(R.id.main_comm_msg_add_type4);
                CheckBox t_type5 = (CheckBox) findViewById(R.id.main_comm_msg_add_type5);
                CheckBox t_type6 = (CheckBox) findViewById(R.id.main_comm_msg_add_type6);
                CheckBox t_type7 = (CheckBox) findViewById(R.id.main_comm_msg_add_type7);
                CheckBox t_type8 = (CheckBox) findViewById(R.id.main_comm_msg_add_type8);
                // Built the same way as sPlace: ticked labels in checkbox order, comma-joined,
                // with the last comma removed below.
                sProblem = "";
                if (t_type1.isChecked()) {
                    sProblem += "地板問題,";
                }
                if (t_type2.isChecked()) {
                    sProblem += "牆壁問題,";
                }
                if (t_type3.isChecked()) {
                    sProblem += "天花板問題,";
                }
                if (t_type4.isChecked()) {
                    sProblem += "門窗問題,";
                }
                if (t_type5.isChecked()) {
                    sProblem += "電路問題,";
                }
                if (t_type6.isChecked()) {
                    sProblem += "給排水問題,";
                }
                if (t_type7.isChecked()) {
                    sProblem += "操作問題,";
                }
                if (t_type8.isChecked()) {
                    sProblem += "滲水問題,";
                }
                if (sProblem.length() > 1) {
                    sProblem = sProblem.substring(0, sProblem.length() - 1);
                }

                RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
                RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);


                sTitle = sEditTitle.getText().toString();

                // radio0 maps to "1" and any other state to "0", the same encoding notifySuccess
                // reads from the "sex" key when it ticks radio0.
                if (radio0.isChecked()) {
                    sSex = "1";
                } else {
                    sSex = "0";
                }

                //判斷圖片有無
                if (sUploadFilePath == null) sUploadFilePath = "";
                //執行圖片上傳並送出資料
                doFileUpload(sUploadFilePath, "repair_publis_add", sComid, sFullName, sSex, sContent, sMisc, sEmail, sTitle, sHid, siintid, sPlace, sProblem, sProblemOther, sPlaceOther);
            }
        });


        Button btnCancel = (Button) findViewById(R.id.main_comm_msg_add_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Shows the blocking progress dialog before the request. Both notifySuccess and notifyError
     * dismiss it, so every outcome releases the screen.
     */
    public void getData(String mURL) {
        progressDialog(Myfare_comm_msg_add.this);
        mVolleyService.getDataVolley("GETCALL", mURL);

    }

    /**
     * The empty button listener only closes the dialog. Any exception while building or showing it
     * is printed rather than thrown, so a failure leaves no dialog instead of ending the activity.
     */
    public void ShowDialog(String title, String msg) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Myfare_comm_msg_add.this);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int i) {
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 事件接收器
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // The path is saved only on RESULT_OK, so a cancelled camera or picker keeps the earlier
        // selection.
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                //相機寫入的檔案
                String path = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
                Log.d("DBG", path);
                sUploadFilePath = path;
            }
        } else if (requestCode == SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Looks up the MediaStore DATA column for the picked Uri to get a file path for
                // the upload task.
                Uri selectedImage = returnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // Falls back to null when the cursor is empty or the column is missing; the early
                // return then leaves sUploadFilePath unchanged.
                String path = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (path == null) return;
                Log.d("DBG", path);
                sUploadFilePath = path;
            }
        }
    }

    //上傳
    private void doFileUpload(String path, String filename, String comid, String name, String sex, String content, String misc, String email, String title, String hid, String iintid, String places, String problems, String problemOther, String placeOther) {
        // The fifteen values go through execute as a positional array, so their order alone
        // identifies each one. Results come back through uploadCallback.
        UploadAsync_Publist_Add mUpLoadAsyncTask = new UploadAsync_Publist_Add(Myfare_comm_msg_add.this, uploadCallback);
        mUpLoadAsyncTask.execute(path, filename, comid, name, sex, content, misc, email, title, hid, iintid, places, problems, problemOther, placeOther);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so each resume reported to MyfareApp is matched
        // by a pause.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    //處理網路回傳
    private void initVolleyCallback() {
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {

                try {
                    // Any parse error, including a missing key, falls to the catch below, which
                    // still dismisses the progress dialog.
                    mList.clear();
                    //解析回傳JSON
                    JSONObject jsondata = new JSONObject(response);
                    String sfunc = jsondata.getString("func");

                    // Only replies tagged "iintid" update state. Any other func value just
                    // dismisses the dialog.
                    if (sfunc.equals("iintid")) {

                        TextView comhid = (TextView) findViewById(R.id.main_comm_msg_add_textView5);
                        TextView comName = (TextView) findViewById(R.id.main_comm_msg_add_textView2);
                        EditText editName = (EditText) findViewById(R.id.main_comm_msg_add_EditName);
                        EditText editEmail = (EditText) findViewById(R.id.main_comm_msg_add_EditEmail);
                        RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
                        RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

                        // These fields are later read by the OK handler. If this reply never
                        // arrives, the upload sends their initial empty strings.
                        sComid = jsondata.getString("comid");
                        sHid = jsondata.getString("ihid");
                        sName = jsondata.getString("iname");
                        sSex = jsondata.getString("isex");
                        siintid = jsondata.getString("iintid");

                        comhid.setText(sHid);
                        comName.setText(jsondata.getString("icom_name"));
                        editName.setText(sName);
                        editEmail.setText(jsondata.getString("iemail"));
                        // The radio state comes from the "sex" key, while sSex above comes from
                        // "isex". The OK handler then recomputes sSex from whichever radio is
                        // checked.
                        if (jsondata.getString("sex").equals("1")) {
                            radio0.setChecked(true);
                        } else {
                            radio1.setChecked(true);
                        }
                    }
                    cancelProgressDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            //回傳錯誤處理
            public void notifyError(String requestType, VolleyError error) {
                // Network failures dismiss the dialog first so the alert is not hidden behind a
                // non-cancelable progress window.
                cancelProgressDialog();
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
        };

    }

    /**
     * Each call creates a new dialog and replaces the field, so cancelProgressDialog dismisses
     * only the most recent one. It cannot be cancelled by the user.
     */
    private void progressDialog(Context mContext) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        // The null check covers a dismissal before any dialog has been created.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    public class SpecialAdapter extends SimpleAdapter {

        /**
         * Row background colors: index 0 for rows whose "stat" is "1", index 1 for every other
         * row.
         */
        private int[] colors = new int[]{0x0000FF, 0xD0FF0000};

        public SpecialAdapter(Context context,
                              List<HashMap<String, String>> items, int resource,
                              String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Rows are matched to mList by position, so the adapter's items must line up with
            // mList. Each entry needs a "stat" value, because get returns null when the key is
            // absent and calling equals on it throws.
            if (mList.get(position).get("stat").equals("1"))
                view.setBackgroundColor(colors[0]);
            else
                view.setBackgroundColor(colors[1]);

            return view;
        }
    }

}
