/*
 * Shows a contractor reply form for one repair thread, fills it from the server, lets the user
 * attach a photo and sends the reply. onCreate reads the stored credentials and the thread extras,
 * then a RemoteProc GET fetches the thread details, and loadCallback copies them into the views
 * and into fields that the submit listener sends later. The photo buttons start the camera or the
 * gallery; onActivityResult decodes the image at a reduced size, and createNewImg shows a rotated,
 * 4:3 cropped preview while recording the file path. Submitting checks the name and reply text,
 * then hands everything to UploadAsync_contractor, whose callback closes the screen with result
 * code 10.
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
import android.os.AsyncTask;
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

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_repair_popup_ib_contractor extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera result from the
     * gallery result only by these two values.
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;
    /**
     * Cleared on every successful load and read by SpecialAdapter by row position, so each row map
     * is expected to carry a "stat" key.
     */
    private ArrayList<HashMap<String,String>> mList = new ArrayList();

    public String uname="";
    public String upass="";
    /**
     * Sent as the picupload argument on submit; it stays "0" until a gallery pick or createNewImg
     * sets it to "1".
     */
    public String chkpic="0";

    /**
     * These fields are filled by loadCallback and later sent unchanged by the submit listener, so
     * submitting before the load finishes sends empty strings.
     */
    public String sComid="";
    public String sHid="";
    public String sName="";
    public String sSex="";
    public String siintid="";
    public String sThreadid="";
    public String sAccessKey="";
    public String sTitle="";
    /**
     * Path of the image to upload; an empty string means no attachment.
     */
    public String sUploadFilePath="";
    public String contractor_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_popup_ib_contractor);

        // The credentials saved under MYFARE_MOBILE are passed through FnToolString.encode and
        // sent as query parameters on the detail request.
        SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = prefs.getString("username", "");
        upass = prefs.getString("password", "");
        Intent myintent = getIntent();
        sThreadid =(String)myintent.getExtras().get("sthreadid");
        sAccessKey = (String)myintent.getExtras().get("accesskey");
        contractor_type = (String)myintent.getExtras().get("contractor_type");

        // Type "1" or "2" loads details from the build endpoint and "3" from the equip endpoint;
        // any other value starts no request, so the form stays empty but can still be submitted.
        if(contractor_type.equals(1)||contractor_type.equals("1")||contractor_type.equals(2)||contractor_type.equals("2")){
            //公共工程
            getData(MyfareStartup.location_str+"/mobile_and/get_popup_ib_contractor_build.php?threadid="+sThreadid.trim()+"&iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim()));
        }else if(contractor_type.equals(3)||contractor_type.equals("3")){
            //設備事件
            getData(MyfareStartup.location_str+"/mobile_and/get_popup_ib_contractor_equip.php?threadid="+sThreadid.trim()+"&iextid="+FnToolString.encode(uname.trim())+"&passwd="+FnToolString.encode(upass.trim()));

        }


        //-------------------------------------------------------------------
        //上傳照片
        Button btnPic = (Button)findViewById(R.id.main_repair_popup_ib_contractor_btnPic);
        btnPic.setOnClickListener(btnPicListener);

        Button btnFile = (Button)findViewById(R.id.main_repair_popup_ib_contractor_btnFile);
        btnFile.setOnClickListener(btnFileListener);

        Button btnSubmit = (Button)findViewById(R.id.main_repair_popup_ib_contractor_btnOK);
        btnSubmit.setOnClickListener(btnSubmitPressListener);

        Button btnCancel = (Button)findViewById(R.id.main_repair_popup_ib_contractor_btnCancel);
        btnCancel.setOnClickListener(btnCancelPressListener);

    }

    public void getData(String strUrl){
        // Each call creates a new RemoteProc, because an AsyncTask instance can be executed only
        // once.
        new RemoteProc(this, loadCallback).execute(strUrl);
    }

    /**
     * Handles the detail response: only a JSON object whose func is "popup_ib" fills the form. A
     * missing key makes getString throw JSONException, which onPostExecute only prints, so the
     * form stays partly filled and no dialog appears.
     */
    HttpCallback loadCallback = new HttpCallback(){
        @Override
        public void OnSuccess(String result) throws JSONException {
            //json
            mList.clear();

            JSONObject jsonResult = new JSONObject(result);

            if(jsonResult.getString("func").equals("popup_ib")){
                //明細


                TextView txtHid = (TextView)findViewById(R.id.main_repair_popup_ib_contractor_textView5);
                TextView txtCommunity = (TextView)findViewById(R.id.main_repair_popup_ib_contractor_textView2);
                TextView txtTitle = (TextView)findViewById(R.id.main_repair_popup_ib_contractor_textView12);
                EditText edtName = (EditText)findViewById(R.id.main_repair_popup_ib_contractor_EditName);
                EditText edtEmail = (EditText)findViewById(R.id.main_repair_popup_ib_contractor_EditEmail);
                RadioButton radioSex0 = (RadioButton)findViewById(R.id.radio0);
                RadioButton radioSex1 = (RadioButton)findViewById(R.id.radio1);

                sComid = jsonResult.getString("comid");
                sHid = jsonResult.getString("hid");
                sName = jsonResult.getString("name");
                sSex = jsonResult.getString("sex");
                siintid = jsonResult.getString("iintid");
                sTitle = jsonResult.getString("title");

                txtHid.setText(sHid);
                txtCommunity.setText(jsonResult.getString("community_name"));
                txtTitle.setText("回覆 -"+sTitle);
                edtName.setText(sName);
                edtEmail.setText(jsonResult.getString("email"));

                // Sex "1" checks radio0 and anything else checks radio1; the submit listener maps
                // radio0 back to "1" and the other choice to "0".
                if(jsonResult.getString("sex").equals("1")){
                    radioSex0.setChecked(true);
                }else{
                    radioSex1.setChecked(true);
                }

            }


        }

        @Override
        public void onFail() {
                ShowDialog("系統提示","無法連線請稍後再試!");
        }
    };


    /**
     * Any non-empty response counts as success; the body is not inspected before returning result
     * code 10 to the calling activity.
     */
    HttpCallback uploadCallback = new HttpCallback(){
        @Override
        public void OnSuccess(String result) throws JSONException {
            //回前頁

            setResult(10);
            finish();

        }

        @Override
        public void onFail() {
            ShowDialog("更新錯誤","請檢查網路連線!");
        }
    };



    /**
     * Runs one GET off the UI thread behind a progress dialog and passes the body to the given
     * callback on the UI thread.
     */
    public class RemoteProc
            extends AsyncTask<String, String, String>
    {
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        HttpCallback callback = null;
        private Context context;
        private ProgressDialog mProgressDialog;
        public RemoteProc(Context context, HttpCallback callback){
            this.context = context;
            this.callback = callback;
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back dismisses only the dialog; nothing here cancels the task, so the callback still
            // runs when the request ends.
            mProgressDialog.setCancelable(true);   // 設置進度條是否可以按退回鍵取消
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override

        protected String doInBackground(String... url)
        {
            // Only url[0] is used; extra arguments to execute are ignored.
            HttpGet httpGet = new HttpGet(url[0]);

            String result = null;
            try {
                // A new DefaultHttpClient is built for each request, so no connection or cookie
                // state is shared between the load and other calls.
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Any status other than 200, or any exception, leaves result null.
                if (statusCode == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    result = EntityUtils.toString(httpEntity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override

        protected void onPostExecute(String result)
        {



            // dismiss the progress dialog
            try {
                // Dismissal is wrapped because the dialog may no longer be attached to a window;
                // any error here is ignored so that the callback below still runs.
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }catch (Exception ex){

            }

            try{
                // A null result makes equals throw, and the outer catch routes it to onFail like
                // an empty body, so both a failed request and an empty reply show the failure
                // dialog.
                if(result.equals("")){
                    callback.onFail();
                }else{
                    try {
                        callback.OnSuccess(result);
                    } catch (JSONException e) {
                        // A JSONException from OnSuccess is printed only, so a malformed reply
                        // shows no message to the user.
                        e.printStackTrace();
                    }

                }
            }catch (Exception e){
                callback.onFail();
            }
        }
    }



    /**
     * Shows a one-button message box whose button only closes it; any exception while building or
     * showing it is ignored.
     */
    public void ShowDialog(String title, String msg) {

        try{
            AlertDialog.Builder bl = new AlertDialog.Builder(this);
            bl.setTitle(title);
            bl.setMessage(msg);
            bl.setPositiveButton("確定",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int i){}
            });
            bl.show();
        }catch (Exception e){

        }
    }

    private Button.OnClickListener btnPicListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both camera and storage permission are required because the camera writes the photo
            // to a file in external storage.
            if (CheckPermission.hasCameraPermission(Myfare_repair_popup_ib_contractor.this) && CheckPermission.hasStoragePermission(Myfare_repair_popup_ib_contractor.this)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera saves to the fixed name image.jpg, so each new photo replaces the
                // previous one; onActivityResult reads the same path back.
                final File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                // The FileProvider authority used here is the package name, so the manifest
                // provider must be registered under that authority.
                Uri output = FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                startActivityForResult(intent, TAKE_PICTURE);
            } else {
                ShowDialog("權限要求", "需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");
            }
        }
    };

    private Button.OnClickListener btnFileListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The gallery needs only storage permission, because onActivityResult decodes the file
            // from its path on disk.
            if (CheckPermission.hasStoragePermission(Myfare_repair_popup_ib_contractor.this)) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_IMAGE);
            } else {
                ShowDialog("權限要求", "需要使用此功能，需同意儲存的權限，同意後才可以使用。");
            }
        }
    };

    private Button.OnClickListener btnCancelPressListener = new Button.OnClickListener() {
        public void onClick(View v) {

            finish();

        }
    };

    private Button.OnClickListener btnSubmitPressListener = new Button.OnClickListener() {
        public void onClick(View v) {

            String sReplyTitle="";
            String sReplyContent="";

            //take data
            TextView edtReply = (TextView)findViewById(R.id.main_repair_popup_ib_contractor_EditReply);
            TextView edtReply2= (TextView)findViewById(R.id.main_repair_popup_ib_contractor_EditReply2);
            TextView edtEMail= (TextView)findViewById(R.id.main_repair_popup_ib_contractor_EditEmail);
            TextView edtName= (TextView)findViewById(R.id.main_repair_popup_ib_contractor_EditName);
            RadioButton radioSex0 = (RadioButton)findViewById(R.id.radio0);

            sReplyTitle = edtReply.getText().toString();
            sReplyContent = edtReply2.getText().toString();
            String name = edtName.getText().toString();
            String semail = edtEMail.getText().toString();

            if(radioSex0.isChecked()){
                sSex="1";
            }else{
                sSex="0";
            }

            if(sUploadFilePath==null){
                sUploadFilePath="";
            }

            // Name and reply content must be non-empty and not the literal text "null"; the reply
            // title and email are not checked.
            if(name.equals("")||name.equals("null")||name.isEmpty()||sReplyContent.equals("")||sReplyContent.equals("null")||sReplyContent.isEmpty()){
                ShowDialog("系統提示","請輸入姓名，回應內容");

            }else{
                //update
                doFileUpload(sUploadFilePath,"repair_popup_id",sComid,sThreadid,name,sSex,sReplyContent,sAccessKey,semail,siintid,sHid,"回覆 -"+sTitle,sReplyTitle,chkpic,contractor_type);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));

                ContentResolver cr = getContentResolver();
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500
                // before cropping.
                options.inSampleSize = 2;

                try {
                    // If the file cannot be opened, bitmap stays null and createNewImg returns
                    // without touching the form.
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                }
                String imgPath = uri.getPath();
                createNewImg(imgPath, bitmap);

            }
        }else if(requestCode == SELECT_IMAGE) {
            if(resultCode == RESULT_OK){
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};

                final Cursor cursor =  getContentResolver().query(uri, proj, null, null, null);

                // The path is read from the DATA column only when the cursor exists, has a first
                // row and has that column; otherwise path is null.
                final String path = cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0
                        ? cursor.getString(cursor.getColumnIndex(proj[0])) : null;
                if (cursor != null) cursor.close();
                // 沒有檔案路徑的圖片不附加
                if (path == null) return;

                Log.d("DBG", path);
                sUploadFilePath = path;
                // The path and flag are recorded before the file is checked, so a picked image
                // that no longer exists is still sent as the attachment path.
                chkpic="1";


                File file = new File(path);
                if (file.exists()) {
                    // decode at the largest power-of-two reduction that still covers the 400x300 createNewImg crops to
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    // Doubles the sample size while the next halving would still be at least
                    // 400x300. Example: 4000x3000 goes 1 to 2 to 4 to 8, then stops because
                    // 4000/16 is 250, so the image decodes at about 500x375.
                    while (options.outWidth / (options.inSampleSize * 2) >= 400 && options.outHeight / (options.inSampleSize * 2) >= 300)
                        options.inSampleSize *= 2;
                    Bitmap bitmapOOM  = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    createNewImg(path, bitmapOOM);
                }



            }
        }

    }

    private void createNewImg(String path, Bitmap bitmap) {
        // a photo that could not be read or decoded leaves the form as it was
        if (bitmap == null) return;
        try {
            ExifInterface exif = new ExifInterface(path);
            // Missing orientation data defaults to ORIENTATION_UNDEFINED, which no case matches,
            // so rotate stays 0.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotate = 0;

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);

            int sWidth = bitmap.getWidth();
            int sHeight = bitmap.getHeight();

            int dWidth ;
            int dHeight ;
            // The crop is 4:3 and at least 400x300. Portrait 375x500 gives dWidth 375 and dHeight
            // 375*300/400 = 281; landscape 500x375 gives dHeight 375 and dWidth 500.
            if (sWidth < sHeight) {
                dWidth = (sWidth < 400) ? 400:sWidth;
                dHeight = dWidth *300/400;
            }else {
                dHeight = (sHeight < 300) ? 300:sHeight;
                dWidth = dHeight *400/300;
            }

            // center the crop area and keep it inside the bitmap
            int startX = (int) ((double)sWidth/2-(double) dWidth/2);
            int startY = (int) ((double)sHeight/2-(double) dHeight/2);
            startX = (startX < 0 ? 0 : startX);
            startY = (startY < 0 ? 0 : startY);

            // Clamping after the start is set keeps the region inside the bitmap. Example: a
            // 200x100 image asks for 400x300, both starts clamp to 0, and the size clamps to
            // 200x100, so the whole image is used.
            dWidth = (dWidth > sWidth ? sWidth : dWidth);
            dHeight = (dHeight > sHeight ? sHeight : dHeight);


            // The rotation is applied to the cropped region, so for 90 or 270 degrees the preview
            // comes out as 3:4 instead of 4:3.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, startX, startY, dWidth, dHeight, matrix, true);

            ImageView imageView = (ImageView) findViewById(R.id.imageView_Upload);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(resizedBitmap);

            // The path and flag are set only after a preview is shown, so a camera photo that
            // cannot be decoded or read leaves no attachment.
            sUploadFilePath = path;
            chkpic="1";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void doFileUpload(String file_path, String post_type, String comid,
                              String threadid, String name, String sex, String content,
                              String accessKey, String email ,String invuserid,String hid,String title,String urlreply,String picupload,String contractor_type) {

        // The execute arguments are positional strings, so the order must match what
        // UploadAsync_contractor expects; uploadCallback finishes the activity on success.
        new UploadAsync_contractor(this, uploadCallback).execute(file_path,post_type,comid,threadid,name,sex,content,accessKey,email,invuserid,hid,title,urlreply,picupload,contractor_type);

    }

    public class SpecialAdapter extends SimpleAdapter {
        private int [] colors = new int[] { 0xff, 0xd0ff0000};


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            // A row whose "stat" is "1" gets colors[0] and every other value gets colors[1]; a row
            // without "stat" throws here.
            String stat = mList.get(position).get("stat");

            if (stat.equals("1"))
            {
                view.setBackgroundColor(colors[0]);
            }
            else
            {
                view.setBackgroundColor(colors[1]);
            }

            return view;
        }

        public SpecialAdapter(Context context,
                              List<HashMap<String, String>> data, int resource,
                              String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the activityPaused call in onPause, so MyfareApp is told each time this
        // screen comes to the front or leaves it.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

}
