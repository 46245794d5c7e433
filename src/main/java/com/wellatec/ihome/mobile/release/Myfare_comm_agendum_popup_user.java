/*
 * Shows a popup form for replying to a thread and uploads the reply with an optional image.
 * onCreate reads stored credentials from SharedPreferences and the thread id and access key from
 * the launching intent, then sends a Volley GET request. The response handler fills the labels,
 * name, email and sex radio buttons, and stores the community, household and title values for
 * later use. The camera and gallery buttons set sUploadFilePath and chkpic through
 * onActivityResult. OK checks the reply and name, then passes every field to an upload AsyncTask
 * whose callback either closes the popup with result 10 or shows an error.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_comm_agendum_popup_user extends Activity{


    /**
     * Cleared on every GET response and read by position in SpecialAdapter.getView to choose a row
     * colour.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

    private ProgressDialog mProgressDialog;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * camera result from a gallery pick.
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;

    private Callhttpback mVolleyService;
    private Htmlcallback mResultCallback = null;

    public String uname = "";  //身份證號
    public String upass = "";  //用戶密碼
    public String sComid = "";  //社區代碼
    public String sHid = "";  //戶號
    public String sName = "";  //姓名
    public String sSex = "";  //性別
    public String siintid = "";  //戶號代碼
    public String sThreadid = "";  //主旨代碼
    public String sAccessKey = "";     //accessKey
    public String sTitle = ""; //主旨
    public String sOccu = ""; //住戶類別
    public String uident = ""; //裝置
    /**
     * Holds a file system path, either the camera's image.jpg or the MediaStore DATA column of the
     * picked image; it stays "" when nothing is attached.
     */
    public String sUploadFilePath = "";  //附件照/檔
    /**
     * Set to "1" only in onActivityResult once a capture or pick succeeds, and sent to the upload
     * task as its own argument.
     */
    public String chkpic = "0";  //是否有傳附件 0->沒有    1->有

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_agendum_popup);

        // This must run before Callhttpback is constructed, because the constructor receives
        // mResultCallback, which is null until initVolleyCallback assigns it.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

        //取出共用參數
        SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        // Missing preference keys give "" rather than null, so the trim() calls in the request URL
        // cannot fail on these three values.
        this.uname = settings.getString("username","");
        this.upass = settings.getString("password","");
        this.uident = settings.getString("uident","");

        // 取出傳入的參數
        Intent it = getIntent();
        // The launching intent must carry extras: if "sthreadid" is absent, sThreadid becomes null
        // and the trim() in the request URL throws.
        sThreadid = (String) it.getExtras().get("sthreadid");
        sAccessKey = (String)it.getExtras().get("accesskey");

        // VOLLEY get資料
        String sUrl = MyfareStartup.location_str+"/mobile_and/get_comm_msg_popup_user.php";
        // The username and password pass through FnToolString.encode, while threadid and ident are
        // only trimmed before being appended; the reply is parsed in notifySuccess.
        getData(sUrl+"?threadid="+sThreadid.trim()+"&iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim())+"&ident="+uident.trim());



        //拍照上傳
        Button btnPic = (Button) this.findViewById(R.id.main_comm_agendum_popup_btnPic);
        btnPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //相機&儲存權限
                boolean isCamera = CheckPermission.hasCameraPermission(Myfare_comm_agendum_popup_user.this);
                boolean isStorage = CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup_user.this);

                // If either permission is missing, a dialog explains the requirement and nothing
                // else happens; no permission request is made here.
                if (!isCamera || !isStorage) {

                    ShowDialog("權限要求","需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");

                } else {

                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture is written to image.jpg in the external storage root, and
                    // onActivityResult rebuilds this same path to read it back, so the two must
                    // change together; getUriForFile needs a FileProvider registered with the
                    // package name as its authority.
                    File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");

                    Uri uri = FileProvider.getUriForFile(Myfare_comm_agendum_popup_user.this.getApplicationContext(),
                            Myfare_comm_agendum_popup_user.this.getPackageName(), file);

                    it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(it, TAKE_PICTURE);
                }
            }
        });


        //選檔案上傳
        Button btnFile = (Button) this.findViewById(R.id.main_comm_agendum_popup_btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //儲存權限
                boolean isStorage = CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup_user.this);

                if (!isStorage) {

                    ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");

                } else {

                    // The picker returns a content URI in the result intent, which
                    // onActivityResult resolves to a file path.
                    Intent it = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(it, SELECT_IMAGE);

                }
            }
        });


        // OK鈕
        Button btnOK = (Button) this.findViewById(R.id.main_comm_agendum_popup_btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView textpopup_reply = (TextView) findViewById(R.id.main_comm_agendum_popup_EditReply);
                TextView textpopup_email = (TextView) findViewById(R.id.main_comm_agendum_popup_EditEmail);
                TextView textpopup_name = (TextView) findViewById(R.id.main_comm_agendum_popup_EditName);

                String sreply = textpopup_reply.getText().toString();
                String semail = textpopup_email.getText().toString();
                String sname = textpopup_name.getText().toString();

                RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
                RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

                // radio0 maps to "1" and any other state to "0", mirroring notifySuccess, which
                // checks radio0 when the server's sex is "1".
                if(radio0.isChecked()){
                    sSex = "1";
                }else{
                    sSex = "0";
                }

                if(sUploadFilePath==null) sUploadFilePath = "";

                // 檢查user的欄位
                if(sreply.equals("") || sreply.equals("null") || sreply.isEmpty() || sname.equals("") || sname.equals("null") || sname.isEmpty()){

                    String isnul_reply="";
                    String isnul_name="";

                    if(sreply.equals("") || sreply.equals("null") || sreply.isEmpty())
                        isnul_reply = "1";

                    if(sname.equals("") || sname.equals("null") || sname.isEmpty())
                        isnul_name = "1";

                    if(isnul_reply.equals("1") && isnul_name.equals("1"))
                    {
                        ShowDialog("系統提示","請輸入回應內容與姓名!");
                        return;

                    }else if(isnul_name.equals("1"))
                    {
                        ShowDialog("系統提示","請輸入姓名!");
                        return;

                    }else if(isnul_reply.equals("1"))
                    {
                        ShowDialog("系統提示","請輸入回應內容");
                        return;
                    }
                }

                //檔案上傳
                doFileUpload(sUploadFilePath,"comm_agendum_popup_admin",sComid,sThreadid,sname,sSex,sreply,sAccessKey,semail,siintid,sHid,sTitle,chkpic,sOccu);

            }
        });


        // Cancel鈕
        Button btnCancel = (Button) this.findViewById(R.id.main_comm_agendum_popup_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    //VOLLEY GET資料
    public void getData(String url)
    {
        // The progress dialog opens before the request and is dismissed in both the success and
        // error callbacks.
        progressDialog(this);
        mVolleyService.getDataVolley("GETCALL", url);
    }


    /**
     * Any exception while building or showing the dialog is caught and printed; the single button
     * only closes the dialog.
     */
    public void ShowDialog(String titleStr,String msgStr) {
        try {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setTitle(titleStr);
            d.setMessage(msgStr);
            d.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 拍照 CALLBACK
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                // This rebuilds the same file the capture intent wrote to. inSampleSize 2 decodes
                // at half width and height, so a 4000x3000 photo becomes 2000x1500, a quarter of
                // the pixels.
                File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                Uri uri = Uri.fromFile(file);
                Bitmap image = null;

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 2;
                ContentResolver cr = this.getContentResolver();
                try {
                    // If the file cannot be opened, image stays null, yet the path and chkpic
                    // below are still set and the ImageView is shown with a null bitmap.
                    image = BitmapFactory.decodeStream(cr.openInputStream(uri), null, option);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // For a file URI, getPath returns the absolute file path that the upload task
                // receives.
                sUploadFilePath = uri.getPath();
                chkpic = "1";

                ImageView imageview = (ImageView) findViewById(R.id.imageView_Upload);
                imageview.setVisibility(View.VISIBLE);
                imageview.setImageBitmap(image);


            }
        }

        // 開啟相簿
        else if(requestCode == SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri selectImage = data.getData();

                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // The picked URI is queried for its DATA column. A missing column or an empty
                // cursor yields null, and the early return then leaves the previous attachment
                // state unchanged.
                Cursor cursor = getContentResolver().query(selectImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
                cursor.close();
                if (picturePath == null) return;
                Log.d("DBG", picturePath);

                sUploadFilePath = picturePath;
                chkpic = "1";

                File imgFile = new  File(picturePath);
                // Only the preview depends on the file existing; sUploadFilePath and chkpic are
                // already set either way.
                if(imgFile.exists()){

                    // Unlike the camera branch, this decodes at full size with no sampling.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    ImageView myImage = (ImageView) findViewById(R.id.imageView_Upload);
                    myImage.setVisibility(View.VISIBLE);
                    myImage.setImageBitmap(myBitmap);

                }

            }
        }
    }


    //檔案上傳
    private void doFileUpload(String path, String filename, String comid, String threadid, String name, String sex, String reply, String accesskey, String email, String iintid, String hid, String title, String chkpic, String occu){
        // A new task is created on each OK press; uploadCallback decides whether the popup closes
        // or stays open.
        UploadAsync_comm_agendum_user task = new UploadAsync_comm_agendum_user(this, uploadCallback);
        task.execute(path, filename, comid, threadid, name, sex, reply, accesskey, email, iintid, hid, title, chkpic, occu);
    }

    HttpCallback uploadCallback = new HttpCallback() {

        // 成功會收到成功的response
        @Override
        public void OnSuccess(String response) throws JSONException {

            // Result code 10 goes back to the launching activity before the popup closes.
            setResult(10);
            finish();

        }

        // 失敗
        @Override
        public void onFail() {

            // On failure the popup stays open with its inputs intact, so OK can be pressed again.
            ShowDialog("更新錯誤", "請檢查網路連線!");

        }
    };

    //******** OnResume & OnPause ********//
    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported in pairs to MyfareApp's static hooks.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

    //**** VOLLEY 初始化 ****//
    private void initVolleyCallback(){
        mResultCallback = new Htmlcallback() {

            @Override
            public void notifySuccess(String requestType,String response) {
                try {

                    mList.clear();

                    JSONObject json = new JSONObject(response);
                    // A missing "func" key throws JSONException, which is caught below. Only
                    // "popup_id" fills the form; any other value just dismisses the progress
                    // dialog.
                    String sfunc = json.getString("func");

                    //---填入主旨popup資料 ---//
                    if(sfunc.equals("popup_id")){

                        TextView textpopup_hid = (TextView)findViewById(R.id.main_comm_agendum_popup_textView5);
                        TextView textpopup_community = (TextView)findViewById(R.id.main_comm_agendum_popup_textView2);
                        TextView textpopup_title = (TextView)findViewById(R.id.main_comm_agendum_popup_textView12);
                        EditText textpopup_name = (EditText)findViewById(R.id.main_comm_agendum_popup_EditName);
                        EditText textpopup_email = (EditText)findViewById(R.id.main_comm_agendum_popup_EditEmail);
                        RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
                        RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

                        // These values are kept for doFileUpload; sOccu comes from "cmt_title". If
                        // a later key is missing, the fields already assigned keep their new
                        // values and the catch still dismisses the dialog.
                        sComid = json.getString("comid");
                        sHid = json.getString("hid");
                        sName = json.getString("name");
                        sSex = json.getString("sex");
                        siintid = json.getString("iintid");
                        sTitle = json.getString("title");
                        sOccu = json.getString("cmt_title");

                        textpopup_hid.setText(sHid);
                        textpopup_community.setText(json.getString("community_name"));
                        textpopup_title.setText(sTitle);

                        textpopup_name.setText(sName);
                        textpopup_email.setText(json.getString("email"));

                        // A sex of "1" checks radio0 and any other value checks radio1, matching
                        // the mapping the OK button reads back.
                        if(json.getString("sex").equals("1")){
                            radio0.setChecked(true);
                        }else{
                            radio1.setChecked(true);
                        }


                    }

                    cancelProgressDialog();  //正常

                } catch (Exception e) {
                    e.printStackTrace();
                    cancelProgressDialog();  //error
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                cancelProgressDialog();
                // The error dialog follows the dismissal, so it is not hidden behind the progress
                // dialog.
                ShowDialog("系統提示", "無法連線，請稍後在試。");

            }
        };
    }


    /**
     * Each call creates a new dialog and overwrites mProgressDialog. Because it is not cancelable,
     * it blocks the back button until a callback dismisses it.
     */
    private void progressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);

        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false); //true->可以取消  false->無法取消
        mProgressDialog.show();
    }

    // hide progress dialog
    private void cancelProgressDialog() {
        // The null check covers a callback that arrives when no dialog was ever created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    // 自訂義的Adapter，實作ListView裡的項目變色
    public class SpecialAdapter extends SimpleAdapter {
        /**
         * These are ARGB colours: the first has alpha 0, so it is fully transparent, and the
         * second is red at alpha 0xd0.
         */
        private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };
        public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position,View convertView, ViewGroup parent) {
            View v ;
            v =super.getView(position, convertView, parent);

            // The row status is read from mList, not from the list given to the constructor, so
            // that list must be mList for the positions to line up. A "stat" of "1" gives the
            // transparent background and anything else gives red, and a row without "stat" throws
            // on equals.
            String sStat = mList.get(position).get("stat");

            if (sStat.equals("1")){
                v.setBackgroundColor(colors[0]);
            }
            else{
                v.setBackgroundColor(colors[1]);
            }

            return v;
        }
    }



}
