/*
 * Activity screen where an administrator files a repair report. onCreate fills the name, email and
 * title fields from saved login preferences, and can prefill the subject and content from device
 * extras. It then starts a chain of GET requests: login check, then unit list, then vendor list.
 * Each response goes to the dc callback, which branches on the response's "func" and issues the
 * next request. A camera or gallery image is re-encoded and previewed, which sets sUploadFilePath
 * and chkpic. The OK button gathers the fields and shared state, validates them, and starts the
 * upload, whose callback closes the screen.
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
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.CheckPermission;
import tool.FnToolString;

public class Myfare_repair_admin1_add extends Activity {
    /**
     * Unit ids from the "hidlist" response, shown in the hid spinner in server order.
     */
    public ArrayList<String> hids;
    /**
     * Parallel lists: vendorNames.get(i) is shown in the spinner, and vendorValues.get(i) is the
     * value sent. Index 0 is always the fixed "建商"/"X" entry.
     */
    public ArrayList<String> vendorNames;
    public ArrayList<String> vendorValues;
    /**
     * Login credentials read from preferences and sent in the login-check URL; uname is also sent
     * as siintid on upload.
     */
    public String uname = "";
    public String upass = "";
    /**
     * Set from the "iintid" response and used as comid for the unit list, the vendor list and the
     * upload. It stays "" until that response arrives.
     */
    public String sComid = "";
    /**
     * Set only by the hid spinner's selection listener; it stays "" if no selection event has
     * fired.
     */
    public String sHid = "";
    /**
     * Set from vendorValues by spinner position, so "X" when the first entry is chosen.
     */
    public String sVid = "";
    public String sName = "";
    public String sSex = "";
    public String siintid = "";
    public String sThreadid = "";
    public String sAccessKey = "";
    public String sAname = "";
    public String sTitle = "";
    public String sProblem = "";
    public String sPlace = "";
    public String sProblemOther = "";
    public String sPlaceOther = "";
    /**
     * Path of the attached image, or "" when none is attached; it is passed first to the upload.
     */
    public String sUploadFilePath = "";
    public String sVoucher = "";
    /**
     * "0" until an image is attached, then "1"; it is sent with the upload.
     */
    public String chkpic = "0";
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static int TAKE_PICTURE = 2;
    private static int SELECT_IMAGE = 3;
    private String aname;
    private String email;
    private String cmc_title;
    /**
     * Row data read by SpecialAdapter by position; cleared at the start of every dc response.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList();
    public MyAdapter adapter;
    /**
     * Shared handler for every getData response, dispatching on "func". The iintid branch requests
     * the unit list, and the hidlist branch requests the vendor list, so the three responses
     * arrive in that order.
     */
    HttpCallback dc = new HttpCallback() {
        public void OnSuccess(String result) throws JSONException {
            mList.clear();
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = null;
            String func = jsonObject.getString("func");
            // The login-check reply supplies the community id, the admin name and an email that
            // replaces the one loaded from preferences.
            if (func.equals("iintid")) {
                TextView communityName = (TextView) findViewById(R.id.main_repair_admin1_add_textView2);
                sComid = jsonObject.getString("comid");
                sAname = jsonObject.getString("aname");
                communityName.setText(jsonObject.getString("comname"));
                EditText editEmail = (EditText) findViewById(R.id.main_repair_admin1_add_EditEmail);
                editEmail.setText(jsonObject.getString("email"));
                getData(MyfareStartup.location_str + "/mobile_and/get_hidlist.php?comid=" + sComid.trim());

            } else if (func.equals("hidlist")) {
                // "data" holds a JSON array encoded as a string, so it is parsed a second time
                // here.
                jsonArray = new JSONArray(jsonObject.getString("data"));
                Spinner s = (Spinner) findViewById(R.id.hid_Spinner);
                hids = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Reusing jsonObject is harmless because func was already read from the outer
                    // object.
                    jsonObject = jsonArray.getJSONObject(i);
                    hids.add(jsonObject.getString("hid"));
                }
                // The adapter field is replaced again by the vendor branch; each spinner keeps its
                // own adapter instance.
                adapter = new MyAdapter(hids);
                s.setAdapter(adapter);
                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        sHid = (String) parent.getItemAtPosition(position);
                    }

                    public void onNothingSelected(AdapterView arg0) {
                    }
                });
                // The vendor request is only issued after the unit spinner is set up, so the two
                // spinners fill in sequence.
                getData(MyfareStartup.location_str + "/mobile_and/get_vendor_list.php?comid=" + sComid.trim());
            } else if (func.equals("vlist")) {
                jsonArray = new JSONArray(jsonObject.getString("data"));
                Spinner s = (Spinner) findViewById(R.id.fac_Spinner);
                vendorNames = new ArrayList<String>();
                vendorValues = new ArrayList<String>();
                // The fixed entry shifts the server entries by one. For example, with two server
                // vendors the lists have three items, and position 2 selects the second server
                // value.
                vendorNames.add("建商");
                vendorValues.add("X");
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    vendorNames.add(jsonObject.getString("text"));
                    vendorValues.add(jsonObject.getString("value"));
                }    //将可选参数保存在数组中

                adapter = new MyAdapter(vendorNames);
                s.setAdapter(adapter);
                s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        sVid = vendorValues.get(position);

                    }

                    public void onNothingSelected(AdapterView arg0) {
                    }
                });

            }
        }

        // Reached on network failure, on a non-200 status, or when OnSuccess throws, such as on
        // malformed JSON.
        public void onFail() {
            ShowDialog("系統提示", "無法連線請稍後再試!");

        }
    };

    /**
     * Any non-empty reply counts as success; the body is not inspected before the screen closes.
     */
    HttpCallback uploadCallback = new HttpCallback() {
        public void OnSuccess(String result) throws JSONException {

            finish();

        }

        public void onFail() {
            ShowDialog("更新錯誤", "請檢查網路連線!");

        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_repair_admin1_add);
        // Keys missing from MYFARE_MOBILE read as "", so the fields start blank.
        SharedPreferences mLoginData = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uname = mLoginData.getString("username", "");
        upass = mLoginData.getString("password", "");
        aname = mLoginData.getString("aname", "");
        email = mLoginData.getString("email", "");
        cmc_title = mLoginData.getString("cmc_title", "");
        EditText editName = (EditText) findViewById(R.id.main_repair_admin1_add_EditName);
        editName.setText(aname);
        EditText editEmail = (EditText) findViewById(R.id.main_repair_admin1_add_EditEmail);
        editEmail.setText(email);
        TextView textAdmin = (TextView) findViewById(R.id.textView_admin);
        textAdmin.setText(cmc_title);
        // Prefill happens only when "devicenum" is present. Any other key that is absent comes
        // back null from getString and shows as the text "null".
        Bundle device = getIntent().getExtras();
        if (device != null && device.containsKey("devicenum")) {
            ((EditText) findViewById(R.id.main_repair_admin1_add_editTitle)).setText(device.getString("devicename") + " " + device.getString("devicenum"));
            ((EditText) findViewById(R.id.main_repair_admin1_add_EditContext)).setText("設備類別:" + device.getString("devictype") + "\n系統名稱:" + device.getString("sysname")
                    + "\n設備名稱:" + device.getString("devicename") + "\n設備編號:" + device.getString("devicenum") + "\n設備規格:" + device.getString("devicespeci"));
        }

        // First link of the request chain; the credentials go through FnToolString.encode before
        // being placed in the query string.
        getData(MyfareStartup.location_str + "/mobile_and/checklogintype.php?iextid=" + FnToolString.encode(uname.trim()) + "&passwd=" + FnToolString.encode(upass.trim()) + "&ident=1");


        Button btnPic = (Button) findViewById(R.id.main_repair_admin1_add_btnPic);
        btnPic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //檢查相機權限
                if(CheckPermission.hasCameraPermission(Myfare_repair_admin1_add.this) && CheckPermission.hasStoragePermission(Myfare_repair_admin1_add.this)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//this Intent will open the camera
                    // The camera writes to the fixed file image.jpg at the external storage root.
                    // The FileProvider authority is the package name, and onActivityResult reads
                    // back the same path.
                    File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file));
                    startActivityForResult(intent, TAKE_PICTURE);
                }else{
                    ShowDialog("權限要求","需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。");
                }

            }
        });
        // local upload
        Button btnFile = (Button) findViewById(R.id.main_repair_admin1_add_btnFile);
        btnFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //檢查權限
                if(CheckPermission.hasStoragePermission(Myfare_repair_admin1_add.this)) {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, SELECT_IMAGE);
                 }else{
                    ShowDialog("權限要求","需要使用此功能，需同意儲存的權限，同意後才可以使用。");
                }

            }
        });

        Button btnOK = (Button) findViewById(R.id.main_repair_admin1_add_btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView EditContext, EditMisc, EditEmail, EditName, EditTitle;
                EditContext = (TextView) findViewById(R.id.main_repair_admin1_add_EditContext);
                EditMisc = (TextView) findViewById(R.id.main_repair_admin1_add_EditMisc);
                EditEmail = (TextView) findViewById(R.id.main_repair_admin1_add_EditEmail);
                EditName = (TextView) findViewById(R.id.main_repair_admin1_add_EditName);
                EditTitle = (TextView) findViewById(R.id.main_repair_admin1_add_editTitle);
                String stvContext = EditContext.getText().toString();
                String stvMisc = EditMisc.getText().toString();
                String stvEmail = EditEmail.getText().toString();
                String stvName = EditName.getText().toString();
                String stvTitle = EditTitle.getText().toString();

                TextView EditProblemOther, EditPlaceOther, EditVoucher;
                EditProblemOther = (TextView) findViewById(R.id.main_repair_admin1_add_EditPosOther);
                EditPlaceOther = (TextView) findViewById(R.id.main_repair_admin1_add_EditTypeOther);
                EditVoucher = (TextView) findViewById(R.id.main_repair_admin1_add_EditVoucher);
                sVoucher = EditVoucher.getText().toString();
                sProblemOther = EditProblemOther.getText().toString();
                sPlaceOther = EditPlaceOther.getText().toString();


                CheckBox cb1, cb2, cb3, cb4, cb5, cb6, cb7;
                cb1 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos1);
                cb2 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos2);
                cb3 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos3);
                cb4 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos4);
                cb5 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos5);
                cb6 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos6);
                cb7 = (CheckBox) findViewById(R.id.main_repair_admin1_add_pos7);
                // Each checked place appends its label and a comma, then the trailing comma is
                // cut. For example, boxes 1 and 3 give "客廳,廚房," and then "客廳,廚房". With none
                // checked the value stays "".
                sPlace = "";
                if (cb1.isChecked()) {
                    sPlace = sPlace + "客廳,";
                }
                if (cb2.isChecked()) {
                    sPlace = sPlace + "臥室,";
                }
                if (cb3.isChecked()) {
                    sPlace = sPlace + "廚房,";
                }
                if (cb4.isChecked()) {
                    sPlace = sPlace + "餐廳,";
                }
                if (cb5.isChecked()) {
                    sPlace = sPlace + "浴室,";
                }
                if (cb6.isChecked()) {
                    sPlace = sPlace + "陽台,";
                }
                if (cb7.isChecked()) {
                    sPlace = sPlace + "停車位,";
                }
                // Every label is at least two characters plus a comma, so any checked box passes
                // this length test.
                if (sPlace.length() > 1)
                    sPlace = sPlace.substring(0, sPlace.length() - 1);
                cb1 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type1);
                cb2 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type2);
                cb3 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type3);
                cb4 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type4);
                cb5 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type5);
                cb6 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type6);
                cb7 = (CheckBox) findViewById(R.id.main_repair_admin1_add_type7);
                // The eighth problem box has its own variable because only seven cb variables
                // exist.
                CheckBox cb = (CheckBox) findViewById(R.id.main_repair_admin1_add_type8);
                sProblem = "";
                if (cb1.isChecked()) {
                    sProblem = sProblem + "地板問題,";
                }
                if (cb2.isChecked()) {
                    sProblem = sProblem + "牆壁問題,";
                }
                if (cb3.isChecked()) {
                    sProblem = sProblem + "天花板問題,";
                }
                if (cb4.isChecked()) {
                    sProblem = sProblem + "門窗問題,";
                }
                if (cb5.isChecked()) {
                    sProblem = sProblem + "電路問題,";
                }
                if (cb6.isChecked()) {
                    sProblem = sProblem + "給排水問題,";
                }
                if (cb7.isChecked()) {
                    sProblem = sProblem + "操作問題,";
                }
                if (cb.isChecked()) {
                    sProblem = sProblem + "滲水問題,";
                }
                if (sProblem.length() > 1)
                    sProblem = sProblem.substring(0, sProblem.length() - 1);

                RadioButton radio0, radio1;
                radio0 = (RadioButton) findViewById(R.id.radio0);
                radio1 = (RadioButton) findViewById(R.id.radio1);
                sTitle = EditTitle.getText().toString();

                siintid = uname;

                // Sex is "1" only when radio0 is checked; in every other case, including neither
                // checked, it is "0".
                if (radio0.isChecked()) {
                    sSex = "1";
                } else {
                    sSex = "0";
                }

                if (sUploadFilePath == null)
                    sUploadFilePath = "";
                // Name, title and content must be non-empty and not the literal "null", and at
                // least one problem and one place must be checked. On failure, only the first
                // failing check in the else-if order below produces a dialog.
                if (!stvName.equals("") && !stvName.equals("null") && !stvName.isEmpty() && !sTitle.equals("") && !sTitle.equals("null") && !sTitle.isEmpty() && !stvContext.equals("") && !stvContext.equals("null") && !stvContext.isEmpty() && sProblem.length() >= 1 && sPlace.length() >= 1) {
                    Log.e("sUploadFilePath", sUploadFilePath);
                    Log.e("sComid", sComid);
                    Log.e("stvName", stvName);
                    Log.e("sSex", sSex);
                    Log.e("stvContext", stvContext);
                    Log.e("stvMisc", stvMisc);
                    Log.e("stvEmail", stvEmail);
                    Log.e("sTitle", sTitle);
                    Log.e("sHid", sHid);
                    Log.e("siintid", siintid);
                    Log.e("sPlace", sPlace);
                    Log.e("sProblem", sProblem);
                    Log.e("sPlaceOther", sPlaceOther);
                    Log.e("sProblemOther", sProblemOther);
                    Log.e("sVoucher", sVoucher);
                    Log.e("sAname", sAname);
                    Log.e("sVid", sVid);
                    // Arguments are positional and must stay in this order for
                    // UploadAsync_admin1_Add. sComid, sHid and sVid may still be "" if their
                    // responses have not arrived.
                    doFileUpload(sUploadFilePath, "repair_publis_add", sComid, stvName, sSex,
                            stvContext, stvMisc, stvEmail, sTitle, sHid, siintid, sPlace, sProblem, sPlaceOther, sProblemOther, sVoucher, sAname, chkpic, sVid);
                } else if (stvTitle.equals("") || stvTitle.equals("null") || stvTitle.isEmpty()) {
                    ShowDialog("系統提示", "請輸入提報主題");
                } else if (stvName.equals("") || stvName.equals("null") || stvName.isEmpty()) {
                    ShowDialog("系統提示", "請輸入姓名");
                } else if (stvContext.equals("") || stvContext.equals("null") || stvContext.isEmpty()) {
                    ShowDialog("系統提示", "請輸入補充說明");
                } else if (sProblem.length() < 1) {

                    ShowDialog("系統提示", "請選擇問題類別");
                } else if (sPlace.length() < 1) {
                    ShowDialog("系統提示", "請選擇狀況位置");
                }


            }
        });

        Button btnCancel = (Button) findViewById(R.id.main_repair_admin1_add_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }
        });
    }

    /**
     * Minimal SpinnerAdapter over a fixed string list. Observer calls are ignored, so data changes
     * are shown by creating a new adapter rather than by notifying.
     */
    private class MyAdapter implements SpinnerAdapter {

        ArrayList<String> data;

        public MyAdapter(ArrayList<String> list) {
            super();
            this.data = list;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh black, size-20 TextView is built on every call; convertView is not reused.
            TextView t = new TextView(getApplicationContext());
            t.setTextColor(Color.BLACK); //text color
            t.setTextSize(20); //item size
            t.setText(data.get(position));

            return t;

        }

        @Override
        public int getItemViewType(int position) {
            return android.R.layout.simple_spinner_dropdown_item; //item View

        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Dropdown rows use the same view as the closed spinner.
            return getView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Reports non-empty even when the list has no items.
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

    }

    /**
     * Colours each row by the "stat" value in mList at the same position: "1" gets colors[0], and
     * any other value gets colors[1].
     */
    public class SpecialAdapter extends SimpleAdapter {

        /**
         * ARGB values: the first has zero alpha, so it is fully transparent; the second is a
         * partly opaque red.
         */
        private int[] colors = new int[]{0x000000FF, 0xD0FF0000};

        public SpecialAdapter(Context context,
                              List<HashMap<String, String>> items, int resource, String[] from,
                              int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            // mList must have an entry with a "stat" key at every position the adapter shows.
            if (mList.get(position).get("stat").equals("1")) {
                view.setBackgroundColor(colors[0]);
            } else {
                view.setBackgroundColor(colors[1]);
            }
            return view;
        }
    }


    /**
     * Every call routes its response to dc, so the reply's "func" field decides how it is handled.
     */
    public void getData(String data) {
        new RemoteProc(Myfare_repair_admin1_add.this, dc).execute(data);
    }

    /**
     * Runs one GET off the UI thread while a progress dialog is shown, then hands the body to the
     * callback on the UI thread.
     */
    public class RemoteProc extends AsyncTask<String, String, String> {
        HttpCallback dc = null;
        private ProgressDialog mProgressDialog;
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        private Context context;

        public RemoteProc(Context c, HttpCallback hc) {
            this.context = c;
            this.dc = hc;
            // The dialog is created here, shown in onPreExecute and dismissed in onPostExecute.
            mProgressDialog = new ProgressDialog(c);
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only a 200 response yields a body; other statuses and exceptions leave the result
            // null.
            HttpGet action = new HttpGet(params[0].trim());
            String resultString = null;
            try {
                HttpResponse response = new DefaultHttpClient().execute(action);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resultString = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultString;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Would parse the first published value as a percentage for the 0–100 bar.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * A null result makes equals throw, and the catch below calls onFail. An empty result
         * calls onFail directly. An exception from OnSuccess also ends in onFail.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!result.equals(""))
                    dc.OnSuccess(result);
                else
                    dc.onFail();
            } catch (Exception e) {
                e.printStackTrace();
                dc.onFail();
            }
        }
    }

    /**
     * Simple alert with one button whose listener does nothing but close the dialog; failures
     * building or showing it are only printed.
     */
    public void ShowDialog(String title, String msg) {
        try {
            //產生一個Builder物件
            AlertDialog.Builder builder = new AlertDialog.Builder(Myfare_repair_admin1_add.this);
            //設定Dialog的標題
            builder.setTitle(title);
            //設定Dialog的內容
            builder.setMessage(msg);
            //設定Positive按鈕資料
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            //顯示出該對話方塊
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads back the file the camera wrote. inSampleSize 2 halves each side, so a
                // 4000x3000 photo decodes to 2000x1500 before it is re-encoded.
                Uri selectedImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));//this gets the uri path from camera to use the image into the app
                ContentResolver cr = this.getContentResolver();
                Bitmap b = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                try {
                    b = BitmapFactory.decodeStream(cr.openInputStream(selectedImage), null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                createNewImg(selectedImage.getPath(), b);
            }
        } else if (requestCode == SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The gallery URI is resolved to a file path through the DATA column; without a
                // path, the image is not attached and the method returns.
                Uri selectedImageUri = data.getData();
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                String selectedImagePath = null;
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0)
                    selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                if (cursor != null) cursor.close();
                // 沒有檔案路徑的圖片不附加
                if (selectedImagePath == null) return;

                Log.d("DBG",selectedImagePath);
                // Set before decoding; createNewImg sets the same values again when the file
                // exists.
                sUploadFilePath= selectedImagePath;
                chkpic = "1";
                File imgFile = new  File(selectedImagePath);
                if(imgFile.exists()){
                    // Unlike the camera branch, this decodes at full resolution.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    createNewImg(selectedImagePath, bitmap);
                }
            }
        }
    }

    /**
     * Writes the bitmap as a quality-70 JPEG to image.jpg at the external storage root, replacing
     * any earlier file, and shows it in the preview. It then records the given path as the upload
     * path.
     */
    private void createNewImg(String path, Bitmap b){
        String[] pListed = path.split("/");
        String newPath = "";
        for(int i= 0;i < (pListed.length-1);i++) {
            newPath = newPath + pListed[i];
            newPath = newPath + "/";
        }
        File myDir= Environment.getExternalStorageDirectory();
        myDir.mkdirs();
        String fname = "image.jpg";
        final File fileOut = new File(myDir, fname);
        // The previous image.jpg is removed so the new output fully replaces it.
        if (fileOut.exists ()) fileOut.delete();
        try {
            FileOutputStream out = new FileOutputStream(fileOut);
            b.compress(Bitmap.CompressFormat.JPEG, 70, out );
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView preview = (ImageView)findViewById(R.id.imageView_Upload);
        preview.setVisibility(View.VISIBLE);
        preview.setImageBitmap(b);
        // For camera images this is the same image.jpg just written; for gallery images it is the
        // original file's path.
        sUploadFilePath = path;
        chkpic = "1";
    }

    // 執行上傳的Asyncktask
    private void doFileUpload( String path,String file_action, String pcomid, String pname,
                               String psex, String pcontext, String pmisc, String pemail, String ptitle, String phid,
                               String piintid, String psplace, String psproblem, String psplaceother, String psproblemother, String spvoucher, String aname, String chkpic, String vid
    ){
        // uploadCallback closes the activity once the upload reports success.
        UploadAsync_admin1_Add asyncTask = new  UploadAsync_admin1_Add(Myfare_repair_admin1_add.this,uploadCallback);

        asyncTask.execute(
                path, file_action, pcomid, pname, psex,pcontext, pmisc,pemail, ptitle, phid,
                piintid, psplace, psproblem, psplaceother, psproblemother, spvoucher, aname, chkpic, vid
        );

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reports to MyfareApp that this screen is in the foreground; onPause reports the
        // opposite.
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyfareApp.activityPaused();
    }

}
