/*
 * Shows one message thread as a popup where the user can write a reply with an optional photo and
 * send it. On creation it fetches the thread's details with an HTTP GET, and the response callback
 * fills the form and stores server values in fields. The photo comes from the camera or the
 * gallery; it is shown as a cropped, rotated preview, and its file path and flag are recorded for
 * the upload. The OK button checks that the reply and name are filled in, then passes the
 * collected fields to an async upload task; on success the activity returns result code 10 and
 * closes.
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
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_comm_agendum_popup extends Activity {

    private Callhttpback mVolleyService;
    /**
     * Cleared on every GET response and read by position in SpecialAdapter, so adapter positions
     * must line up with this list's entries.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();
    public String uname = "", upass = "";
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
    /**
     * Local file path of the chosen image, set by the gallery branch of onActivityResult or by
     * createNewImg; it stays empty when no image is attached.
     */
    public String sUploadFilePath = "";
    /**
     * Stays "0" until an image is chosen or previewed, then becomes "1"; it is sent with the
     * upload next to the path.
     */
    public String chkpic = "0";

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comm_agendum_popup);

        // Must run before the next line, because mResultCallback is null until initVolleyCallback
        // assigns it and its current value is handed to the Callhttpback constructor.
        initVolleyCallback();
        mVolleyService = new Callhttpback(mResultCallback, this);

        SharedPreferences pref = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = (pref.getString("username", ""));
        upass = (pref.getString("password", ""));
        uident = (pref.getString("uident", ""));

        Intent intent = getIntent();
        // The launching intent must carry extras with "sthreadid" and "accesskey"; the thread id
        // is used right away in the request URL, and the access key is kept for the upload.
        sThreadid = (String) intent.getExtras().get("sthreadid");
        sAccessKey = (String) intent.getExtras().get("accesskey");

        // The stored username and password go through FnToolString.encode before being placed in
        // the query string, while the thread id and ident are only trimmed.
        String mUrl = MyfareStartup.location_str + "/mobile_and/get_comm_msg_popup_admin.php?threadid=" + sThreadid.trim() + "&iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=" + uident.trim();
        // Shows a modal progress dialog that only the response callback's success or error path
        // dismisses.
        getData(mUrl);

        Button btnPic = (Button) findViewById(R.id.main_comm_agendum_popup_btnPic);
        btnPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both camera and storage permission must already be granted; this handler does
                // not request them and only shows an explanatory dialog.
                if(CheckPermission.hasCameraPermission(Myfare_comm_agendum_popup.this) && CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup.this)) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The same fixed file under external storage is read back in onActivityResult,
                    // so both places must name the same file.
                    File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                    // With FileProvider, the authority passed here (the package name) must match a
                    // provider declared in the app manifest, or getUriForFile throws.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                    getApplicationContext(),
                                    getPackageName(),
                                    photo));
                    startActivityForResult(cameraIntent, TAKE_PICTURE);
                } else{
                    ShowDialog("權限要求", "需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");
                }
            }
        });

        Button btnFile = (Button) findViewById(R.id.main_comm_agendum_popup_btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(CheckPermission.hasStoragePermission(Myfare_comm_agendum_popup.this)) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, SELECT_IMAGE);
                }
                else {
                    ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
                }
            }
        });

        Button btnOK = (Button) findViewById(R.id.main_comm_agendum_popup_btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TextView textpopup_reply = (TextView) findViewById(R.id.main_comm_agendum_popup_EditReply);
                TextView textpopup_email = (TextView) findViewById(R.id.main_comm_agendum_popup_EditEmail);
                TextView textpopup_name = (TextView) findViewById(R.id.main_comm_agendum_popup_EditName);
                String sreply = textpopup_reply.getText().toString();
                String semail = textpopup_email.getText().toString();
                String sname = textpopup_name.getText().toString();
                RadioButton rb0 = (RadioButton) findViewById(R.id.radio0);
                RadioButton rb1 = (RadioButton) findViewById(R.id.radio1);
                // Radio0 maps to "1" and any other state to "0", replacing the value the server
                // response put in sSex.
                if (rb0.isChecked()) {
                    sSex = "1";
                } else {
                    sSex = "0";
                }

                if (sUploadFilePath == null) {
                    sUploadFilePath = "";
                }

                // Both the reply and the name must be non-empty and must not be the literal text
                // "null" before anything is uploaded.
                if ((!sreply.equals("") && !sreply.equals("null") && !sreply.isEmpty()) && (!sname.equals("") && !sname.equals("null") && !sname.isEmpty())) {
                    // Thread fields such as sComid and sHid are still empty strings if the GET
                    // response has not arrived or did not have func "popup_id".
                    doFileUpload(sUploadFilePath, "comm_agendum_popup_admin", sComid, sThreadid, sname, sSex, sreply, sAccessKey, semail, siintid, sHid, sTitle, chkpic, sOccu);
                } else {
                    // Each flag is "1" when its field failed the same test, and the flags pick one
                    // of three messages: both missing, name only, or reply only.
                    String isnul_reply = "", isnul_name = "";
                    if (!sreply.equals("") && !sreply.equals("null") && !sreply.isEmpty()) {
                        isnul_reply = "";
                    } else {
                        isnul_reply = "1";
                    }
                    if (!sname.equals("") && !sname.equals("null") && !sname.isEmpty()) {
                        isnul_name = "";
                    } else {
                        isnul_name = "1";
                    }
                    if (isnul_reply.equals("1") && isnul_name.equals("1")) {
                        ShowDialog("系統提示", "請輸入回應內容與姓名!");
                    } else if (isnul_name.equals("1")) {
                        ShowDialog("系統提示", "請輸入姓名!");
                    } else if (isnul_reply.equals("1")) {
                        ShowDialog("系統提示", "請輸入回應內容");
                    }
                }

            }
        });

        Button btnCancel = (Button) findViewById(R.id.main_comm_agendum_popup_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes without calling setResult, so the caller gets RESULT_CANCELED rather than
                // the 10 set after a successful upload.
                finish();
            }
        });

    }

    public void getData(String Url) {
        progressDialog(Myfare_comm_agendum_popup.this);
        mVolleyService.getDataVolley("GETCALL", Url);
    }

    private Htmlcallback mResultCallback = null;

    /**
     * A single confirm button closes the dialog with no other action; any exception from building
     * or showing it is printed and swallowed.
     */
    public void ShowDialog(String vTitle, String vMsg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_comm_agendum_popup.this);
            builder.setTitle(vTitle);
            builder.setMessage(vMsg);
            builder.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Request codes used to tell the camera result apart from the gallery result in
     * onActivityResult.
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == TAKE_PICTURE){
            //用以儲存Camera App取得的影像
            if(resultCode == Activity.RESULT_OK){
                // Reads back the file the camera wrote. inSampleSize 2 halves each side, so a
                // 4000x3000 photo decodes as 2000x1500.
                Uri selectedImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));

                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(selectedImage), null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // For the camera path, sUploadFilePath and chkpic are only set inside
                // createNewImg, after the preview succeeds.
                createNewImg(selectedImage.getPath(),bitmap);
            }
        }
        else if(requestCode == SELECT_IMAGE){
            if(resultCode == Activity.RESULT_OK){
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column; the path is null when that column is missing or the cursor has no row,
                // and then the handler returns with no state changed.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                String selectedImagePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
                cursor.close();
                if (selectedImagePath == null) return;

                Log.d("DBG",selectedImagePath);

                // Recorded before the file check, so the path is kept even if the file does not
                // exist and no preview is made.
                sUploadFilePath = selectedImagePath;
                chkpic = "1";

                final File file = new File(selectedImagePath);
                if (file.exists()){
                    //將圖片讀入Bitmap
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    //再圖片套用至縮圖即完成

                    createNewImg(selectedImagePath,bitmap);
                }
            }
        }
    }


    /**
     * Reads the EXIF orientation of the file at path and maps only the 90, 180 and 270 rotations
     * to degrees; any other value, flips included, gives 0. It then cuts a centred 4:3 region (or
     * the whole image when that region is too large), rotates it and shows it in the preview.
     * Example: a 1500x2000 portrait gives w=1500, h=1125, offx=0, offy=(int)(1000-562.5)=437.
     */
    private void createNewImg(String path, Bitmap bitmap){
        try {
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotationInDegrees = 0;

            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationInDegrees = 90;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationInDegrees = 180;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationInDegrees = 270;
            }

            Matrix matrix = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int offx = 0;
            int offy = 0;
            int w = width;
            int h = height;
            // Portrait: width is raised to at least 400 and height is set to three quarters of it.
            // Landscape: height is raised to at least 300 and width is set to four thirds of it.
            // For 3000x1500: h=1500, w=2000, offx=500.
            if( width < height ) {
                if( width < 400 ) w = 400;
                h = w * 300 / 400;
            }
            else {
                if( height < 300 ) h = 300;
                w = h * 400 / 300;
            }

            offx = (int) (((double)width) / 2.0 - (((double)w) / 2.0));
            offy = (int) (((double)height) / 2.0 - (((double)h) / 2.0));

            // Clamping covers small images. For 200x100 the target is 400x300, the offsets come
            // out at -100 and -150 and are set to 0, and w and h shrink to 200x100, so the whole
            // image is kept.
            if( offx < 0 ) offx = 0;
            if( offy < 0 ) offy = 0;
            if( w > width ) { 
                w = width; 
            }
            if( h > height ) { 
                h = height; 
            }
            // The rotation is applied by createBitmap to the already cropped region, with
            // filtering on.
            matrix.setRotate(rotationInDegrees);
            bitmap = Bitmap.createBitmap(bitmap,offx,offy,w,h,matrix,true);
            final ImageView mImgView = (ImageView)findViewById(R.id.imageView_Upload);
            mImgView.setVisibility(View.VISIBLE);
            mImgView.setImageBitmap(bitmap);
            // Only reached when EXIF reading and cropping succeed; an IOException leaves the
            // preview and upload state unchanged.
            sUploadFilePath = path;
            chkpic = "1";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success, sets result code 10 so the caller can tell a completed reply apart, then closes.
     * On failure, shows an error and keeps the form open so the user can press OK again.
     */
    HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public void OnSuccess(String response) throws JSONException {
            setResult(10);
            finish();
        }

        @Override
        public void onFail() {
            ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };

    private void doFileUpload(String path, String filename, String comid, String threadid, String name, String sex, String reply, String accesskey, String email, String iintid, String hid, String title, String chkpic, String occu) {
        // The fourteen strings are passed by position only, so their order here is the only link
        // between each name and the value the task receives. The filename argument gets the
        // constant passed from the OK handler.
        new UploadAsync_comm_agendum(this, uploadCallback).execute(path, filename, comid, threadid, name, sex, reply, accesskey, email, iintid, hid, title, chkpic, occu);
    }


    //------------------------------------------回復監聽---------------------------------------------->
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MyfareApp call in onPause so the two calls bracket the time this screen
        // is in the foreground.
        MyfareApp.activityResumed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }
    //------------------------------------------回復監聽----------------------------<

    //******************************************功能函式---------------------------------------------->

    private void initVolleyCallback(){
        // Only a response whose func is "popup_id" fills the form; any other func just dismisses
        // the progress dialog. A missing key throws partway through, so fields assigned before it
        // keep their new values and the dialog is still dismissed.
        mResultCallback = new Htmlcallback() {
            @Override
            public void notifySuccess(String requestType,String response) {
                try{
                    mList.clear();
                    JSONObject reader = new JSONObject(response);
                    String func = reader.getString("func");
                    if (func.equals("popup_id")) {
                        TextView textpopup_hid = (TextView) findViewById(R.id.main_comm_agendum_popup_textView5);
                        TextView textpopup_community = (TextView) findViewById(R.id.main_comm_agendum_popup_textView2);
                        TextView textpopup_title = (TextView) findViewById(R.id.main_comm_agendum_popup_textView12);

                        EditText textpopup_name = (EditText) findViewById(R.id.main_comm_agendum_popup_EditName);
                        EditText textpopup_email = (EditText) findViewById(R.id.main_comm_agendum_popup_EditEmail);
                        RadioButton rb0 = (RadioButton) findViewById(R.id.radio0);
                        RadioButton rb1 = (RadioButton) findViewById(R.id.radio1);

                        // These server values are kept in fields because the OK handler sends them
                        // back with the upload.
                        sComid = reader.getString("comid");
                        sHid = reader.getString("hid");
                        sName = reader.getString("name");
                        sSex = reader.getString("sex");
                        siintid = reader.getString("iintid");
                        sTitle = reader.getString("title");
                        sOccu = reader.getString("cmt_title");

                        textpopup_hid.setText(sHid);
                        textpopup_community.setText(reader.getString("community_name"));
                        textpopup_title.setText(sTitle);
                        textpopup_name.setText(sName);
                        textpopup_email.setText(reader.getString("email"));

                        String sex_str = reader.getString("sex");
                        // Uses the same mapping as the OK handler: "1" checks radio0 and any other
                        // value checks radio1.
                        if (sex_str.equals("1")) {
                            rb0.setChecked(true);
                        } else {
                            rb1.setChecked(true);
                        }
                    }
                    cancelProgressDialog();
                }catch (Exception e){
                    e.printStackTrace();
                    cancelProgressDialog();
                }
            }

            @Override
            public void notifyError(String requestType,VolleyError error) {
                //發生錯誤
                cancelProgressDialog();
                // A network error only dismisses the progress and shows a message; no retry is
                // made, and the thread fields stay empty.
                ShowDialog("系統提示","無法連線，請稍後在試。");
            }
        };
    }

    /**
     * Colours each row by the "stat" value of the mList entry at the same position: "1" gets
     * colors[0], anything else gets colors[1].
     */
    public class SpecialAdapter extends SimpleAdapter {
        /**
         * ARGB values: the first has alpha 00, so it is fully transparent, and the second is a
         * partly opaque red.
         */
        private int[] colors = new int[] { 0x000000ff, 0xd0ff0000 };

        public SpecialAdapter(Context context, List<HashMap<String, String>> items,
                              int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            String sStat = mList.get(position).get("stat");

            if (sStat.equals("1")) {
                view.setBackgroundColor(colors[0]);
            } else {
                view.setBackgroundColor(colors[1]);
            }
            return view;
        }
    }

    /**
     * Each call makes a new non-cancelable dialog and replaces the stored reference, so
     * cancelProgressDialog dismisses only the most recent one.
     */
    private void progressDialog(Context context){
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("處理中");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog(){
        // The null check allows a dismiss call before any dialog has been created.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

}
