/*
 * Shows a reply form for one message thread and submits the reply, optionally with one photo. On
 * creation it reads stored credentials and the thread id and access key from the launching intent,
 * then fetches the thread's details over HTTP; the JSON reply fills the labels, name, email and
 * sex controls and stores ids that are later sent back. A photo comes from either the camera or
 * the gallery, and onActivityResult records its path and sets chkpic to "1". Submitting checks
 * that reply and name are non-empty, then passes fifteen positional strings to an upload task
 * whose success callback returns result code 10 and closes the screen.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * Fields filled by the details request (sComid, sHid, siintid, sTitle, sOccu) keep their empty
 * defaults until that request succeeds, and the upload sends whatever they hold at click time.
 */
public class Myfare_comm_agendum_popup_first_user extends Activity {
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
    public String sOccu = "";
    public String uident = "";
    public String sUploadFilePath = "";
    /**
     * Photo flag sent with the upload: "0" until a camera or gallery image is chosen, then "1".
     */
    public String chkpic = "0";
    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;
    private ProgressDialog mProgressDialog;
    private ArrayList<HashMap<String, String>> mList = new ArrayList();
    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result.
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_comm_agendum_popup_first);

        initVolleyCallback();
        // initVolleyCallback must run first because mResultCallback is passed here by value; if
        // the order were swapped, the service would get null.
        mVolleyService = new Callhttpback(mResultCallback, Myfare_comm_agendum_popup_first_user.this);

        SharedPreferences localSharedPreferences = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        this.uname = localSharedPreferences.getString("username", "");
        this.upass = localSharedPreferences.getString("password", "");
        this.uident = localSharedPreferences.getString("uident","");

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Both extras must be present, because sThreadid is trimmed unconditionally when the URL
        // is built below.
        this.sThreadid = (String) bundle.get("sthreadid");
        this.sAccessKey = (String) bundle.get("accesskey");

        // Username and password go through FnToolString.encode, while threadid and ident are only
        // trimmed before being appended to the query string.
        String url = MyfareStartup.location_str + "/mobile_and/get_comm_msg_popup_user.php?threadid=" + this.sThreadid.trim() + "&iextid=" + FnToolString.encode(this.uname.trim()) + "&passwd=" + FnToolString.encode(this.upass.trim()) + "&ident=" + this.uident.trim();
        // Shows the progress dialog; only the success or error callback in initVolleyCallback
        // dismisses it.
        getData(url);

        Button mButtonPic = findViewById(R.id.main_comm_agendum_popup_first_btnPic);
        mButtonPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                // Every capture targets the same image.jpg in the external storage root, so a new
                // photo overwrites the previous one, and onActivityResult rebuilds this exact path
                // to find it.
                File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                // FileProvider.getUriForFile uses the package name as the authority, so a provider
                // with that authority must be declared or the call throws.
                localIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
                startActivityForResult(localIntent, Myfare_comm_agendum_popup_first_user.TAKE_PICTURE);
            }
        });

        Button mButtonFile = findViewById(R.id.main_comm_agendum_popup_first_btnFile);
        mButtonFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Without storage permission the gallery is not opened; only an explanatory dialog
                // is shown and no permission request is made here.
                boolean permission = CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup_first_user.this);
                if (permission) {
                    Intent localIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(localIntent, Myfare_comm_agendum_popup_first_user.SELECT_IMAGE);
                } else {
                    ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
                }
            }
        });

        Button mButtonOK = findViewById(R.id.main_comm_agendum_popup_first_btnOK);
        // Reads the form at click time, so edits made after the details request fill the fields
        // are what get sent.
        class ButtonOK implements Button.OnClickListener{
            @Override
            public void onClick(View paramViewx) {
                TextView mEditReply = findViewById(R.id.main_comm_agendum_popup_first_EditReply);
                TextView mEditEmail = findViewById(R.id.main_comm_agendum_popup_first_EditEmail);
                TextView mEditName = findViewById(R.id.main_comm_agendum_popup_first_EditName);
                TextView mResult = findViewById(R.id.main_comm_agendum_popup_first_Result);
                String sReply = mEditReply.getText().toString();
                String sEmail = mEditEmail.getText().toString();
                String sName = mEditName.getText().toString();
                String sResult = mResult.getText().toString();
                RadioButton radioMan = findViewById(R.id.radio0);
                RadioButton radioWoman = findViewById(R.id.radio1);
                // The sex sent is taken from the radio state, not from the server value: "1" when
                // the first radio is checked, otherwise "0".
                if (radioMan.isChecked()) {
                    sSex = "1";
                } else {
                    sSex = "0";
                }

                if (sUploadFilePath == null) {
                    sUploadFilePath = "";
                }


                // The argument order must match doFileUpload's parameters, which are copied in the
                // same order into the task's array; the fixed tag lands in the sFileName slot.
                if (!isEmpty(sReply) && !isEmpty(sName)) {
                    doFileUpload(sUploadFilePath, "comm_agendum_popup_admin", sComid, sThreadid, sName, sSex, sReply, sAccessKey, sEmail, siintid, sHid, sTitle, chkpic, sOccu, sResult);
                } else {
                    // Flags record which inputs are blank so one dialog can be chosen: both blank
                    // gives the combined prompt, otherwise the prompt names just the missing
                    // field.
                    String tReply = "";
                    String tName = "";
                    if (isEmpty(sReply)) {
                        tReply = "1";
                    }

                    if (isEmpty(sName)) {
                        tName = "1";
                    }

                    if (tReply.equals("1") && tName.equals("1")) {
                        ShowDialog("系統提示", "請輸入回應內容與姓名!");
                    } else if (tName.equals("1")) {
                        ShowDialog("系統提示", "請輸入姓名!");
                    } else if (tReply.equals("1")) {
                        ShowDialog("系統提示", "請輸入回應內容");
                    }
                }
            }
        }
        mButtonOK.setOnClickListener(new ButtonOK());


        Button mButtonCancel = findViewById(R.id.main_comm_agendum_popup_first_btnCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramViewx) {
                Myfare_comm_agendum_popup_first_user.this.finish();
            }
        });

    }

    public void getData(String sURL) {
        progressDialog(this);
        mVolleyService.getDataVolley("GETCALL", sURL);
    }

    /**
     * Shows a one-button alert whose button does nothing beyond closing it; any exception while
     * building or showing it is printed and swallowed.
     */
    public void ShowDialog(String sType, String sMsg) {
        try {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
            mDialog.setTitle(sType);
            mDialog.setMessage(sMsg);
            mDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterfacex, int paramIntx) {
                }
            });
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the camera the result code is checked inside the branch. On success the path and
        // flag are set even if the file is missing, but the preview is shown only when the file
        // exists.
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                String pictureFilePath = new File(Environment.getExternalStorageDirectory(), "image.jpg").getPath();
                Log.d("DBG", pictureFilePath);
                this.sUploadFilePath = pictureFilePath;
                this.chkpic = "1";
                File oFile = new File(pictureFilePath);
                if (oFile.exists()) {
                    Bitmap localBitmap = BitmapFactory.decodeFile(oFile.getAbsolutePath());
                    ImageView mIV = findViewById(R.id.imageView_Upload);
                    mIV.setVisibility(View.VISIBLE);
                    mIV.setImageBitmap(localBitmap);
                }
            }
        } else if ((requestCode == SELECT_IMAGE) && (resultCode == RESULT_OK)) {
            // Resolves the gallery content URI to a file path by querying its DATA column.
            Uri oURI = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor oCursor = getContentResolver().query(oURI, filePath, null, null, null);
            oCursor.moveToFirst();
            int columnIndex = oCursor.getColumnIndex(filePath[0]);
            // If the column is absent (index -1) or the cursor has no row, the path is null and
            // the method returns, leaving the previous selection and flag unchanged.
            String picturePath = columnIndex < 0 || oCursor.isAfterLast() ? null : oCursor.getString(columnIndex);
            oCursor.close();
            if (picturePath == null) return;
            Log.d("DBG", picturePath);
            this.sUploadFilePath = picturePath;
            this.chkpic = "1";
            File file = new File(picturePath);
            if (file.exists()) {
                Bitmap localBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView mIV = findViewById(R.id.imageView_Upload);
                mIV.setVisibility(View.VISIBLE);
                mIV.setImageBitmap(localBitmap);
            }
        }
    }

    // Empty text or the literal "null" counts as no input
    private boolean isEmpty(String str) {
        return str.equals("") || str.equals("null") || str.isEmpty();
    }

    /**
     * On success, result code 10 is set for the caller before finishing; on failure the screen
     * stays open with the form intact.
     */
    HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String result) throws JSONException {
            setResult(10);
            Myfare_comm_agendum_popup_first_user.this.finish();
        }

        @Override
        public void onFail() {
            ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };

    /**
     * The array position is the only link between each value and its meaning in the upload task,
     * so reordering parameters here or at the caller silently mixes up the fields.
     */
    private void doFileUpload(String sFilePath, String sFileName, String sComid, String sThreadid, String sName, String sSex, String sComment, String sAccesskey, String sEmail, String siintid, String sHid, String sTitle, String chkpic, String sOccu, String sResult) {
        UploadAsync_comm_agendum_first_user upload = new UploadAsync_comm_agendum_first_user(Myfare_comm_agendum_popup_first_user.this, uploadCallback);
        upload.execute(new String[]{sFilePath, sFileName, sComid, sThreadid, sName, sSex, sComment, sAccesskey, sEmail, siintid, sHid, sTitle, chkpic, sOccu, sResult});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so MyfareApp is told about each transition of this
        // screen.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    private void initVolleyCallback() {
        // Only a reply whose "func" is "popup_id" fills the form; any other value just dismisses
        // the progress dialog.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType, String response) {
                try {
                    mList.clear();
                    JSONObject oBJson = new JSONObject(response);
                    String sFunc = oBJson.getString("func");
                    if (sFunc.equals("popup_id")) {
                        TextView textpopup_hid = findViewById(R.id.main_comm_agendum_popup_first_textView5);
                        TextView textpopup_community = findViewById(R.id.main_comm_agendum_popup_first_textView2);
                        TextView textpopup_title = findViewById(R.id.main_comm_agendum_popup_first_textView12);
                        EditText mEditName = findViewById(R.id.main_comm_agendum_popup_first_EditName); //name
                        EditText mEditEmail = findViewById(R.id.main_comm_agendum_popup_first_EditEmail); //email
                        RadioButton radioMan = findViewById(R.id.radio0);
                        RadioButton radioWoman = findViewById(R.id.radio1);

                        // getString throws when a key is absent. Fields assigned before the
                        // missing key keep their new values, later ones keep their old ones, and
                        // the catch below still dismisses the dialog.
                        sComid = oBJson.getString("comid");
                        sHid = oBJson.getString("hid");
                        sName = oBJson.getString("name");
                        sSex = oBJson.getString("sex");
                        siintid = oBJson.getString("iintid");
                        sTitle = oBJson.getString("title");
                        sOccu = oBJson.getString("cmt_title");
                        textpopup_hid.setText(sHid);
                        textpopup_community.setText(oBJson.getString("community_name"));
                        textpopup_title.setText(sTitle);
                        mEditName.setText(sName);
                        mEditEmail.setText(oBJson.getString("email"));

                        // A raw "sex" of "1" checks the first radio; any other value, including
                        // empty, checks the second.
                        if (oBJson.getString("sex").equals("1")) {
                            radioMan.setChecked(true);
                        } else {
                            radioWoman.setChecked(true);
                        }
                    }
                    // The dialog is dismissed on both the normal and the exception path so a
                    // malformed reply cannot leave the non-cancelable dialog blocking the screen.
                    cancelProgressDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // A network failure dismisses the dialog and keeps the screen open, so the form
                // can still be filled in by hand.
                cancelProgressDialog();
                ShowDialog("系統提示", "無法連線，請稍後在試。");
            }
        };
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the details request is in flight.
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
        // Guards against being called before progressDialog has created a dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Colours each row by its "stat" value, looking the row up in mList by position, so it must be
     * built over that same list or rows and data will not line up.
     */
    public class SpecialAdapter extends SimpleAdapter {
        /**
         * ARGB values: 0x000000ff has zero alpha and draws fully transparent, while 0xd0ff0000 is
         * a mostly opaque red.
         */
        private int[] colors = new int[]{0x000000ff, 0xd0ff0000};

        public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = super.getView(position, convertView, parent);
            HashMap<String, String> localHashMap = mList.get(position);
            String istat = localHashMap.get("stat");
            // A stat of "1" gives the transparent background, and any other value gives the red
            // tint.
            if (istat.equals("1")) {
                mView.setBackgroundColor(colors[0]);
            } else {
                mView.setBackgroundColor(colors[1]);
            }
            return mView;
        }
    }
}
