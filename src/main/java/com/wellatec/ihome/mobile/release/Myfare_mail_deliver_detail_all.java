/*
 * In onCreate, posts the extcode list to get-package-data and builds one numbered, multi-line
 * string per column from the returned rows, which fills eight TextViews. bt1 clears the
 * DoSignView. bt2 sends the signature text, with the extcode and all_ptype lists, through
 * UpdateSignature, an AsyncTask that shows a progress dialog, posts a form and passes the reply to
 * uploadCallback. The Volley queue belongs to this activity alone, and onDestroy cancels every
 * request on it.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wellatec.ihome.mobile.release.manager.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Myfare_mail_deliver_detail for the items ticked in Myfare_mail_deliver_all, which may belong to
 * several households: shows them numbered, collects one signature for all of them, and returns
 * result code 2 once put_mail_sign.php answers OK.
 */
public class Myfare_mail_deliver_detail_all extends Activity {
    private Button main_mail_deliver_detail_bt1;
    private Button main_mail_deliver_detail_bt2;
    public String comid;
    public String uident;
    public String sSignData;
    public String extcode;
    public String all_ptype;
    /**
     * Each *_reg field is one display column built row by row in the reply handler; they start
     * empty and are only ever appended to.
     */
    public String extcode_reg="";
    public String rec_dt_reg="";
    public String ptype_reg="";
    public String intcode_reg="";
    public String hid_reg="";
    public String remark2_reg="";
    public String sender_addr_reg="";
    public String source_reg="";
    public DoSignView signView;
    /**
     * Created in onCreate from the application context; every request on it is cancelled in
     * onDestroy.
     */
    RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mail_deliver_detail);
        mQueue = Volley.newRequestQueue(getApplicationContext());
        main_mail_deliver_detail_bt1 =(Button)findViewById(R.id.main_mail_deliver_detail_bt1);
        main_mail_deliver_detail_bt2 =(Button)findViewById(R.id.main_mail_deliver_detail_bt2);
        SharedPreferences sp=getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        // uident is sent later as the ident query parameter of the upload URL.
        uident=sp.getString("uident","");

        Intent intent = this.getIntent();
        // All three extras are required: a missing bundle or value makes the later trim() or
        // replaceAll() calls throw.
        extcode = intent.getExtras().getString("extcode");
        all_ptype = intent.getExtras().getString("all_ptype");
        comid = intent.getExtras().getString("comid");
        signView = (DoSignView)this.findViewById(R.id.DoSignView);

        String servlet = "/twibm_api/index.php?r=mail-reg/get-package-data";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,MyfareStartup.location_str+servlet,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only "status" equal to "success" fills the views; "msg" holds the
                            // rows as a JSON array string, and any other status leaves the views
                            // as the layout set them.
                            if(jsonObject.getString("status").equals("success")){
                                JSONArray json_data = new JSONArray(jsonObject.getString("msg"));
                                // Maps a ptype code to its label; a code not listed here is shown
                                // as the text "null".
                                HashMap<String, String> ptype_map = new HashMap<String, String>();
                                ptype_map.put("1","信函");
                                ptype_map.put("2","印刷品");
                                ptype_map.put("3","小包");
                                ptype_map.put("4","包裹");
                                ptype_map.put("5","掛號");
                                ptype_map.put("6","衣物");
                                ptype_map.put("100","物品交託");
                                ptype_map.put("101","現金");
                                for (int i = 0; i < json_data.length(); i++) {
                                    JSONObject row = json_data.getJSONObject(i);
                                    // Numbering trace: rows with extcode A and B give "(1) A\n(2)
                                    // B"; only rows after the first start with a newline.
                                    String n = "("+(i+1)+") ";
                                    String sep = i==0 ? "" : "\n";
                                    extcode_reg+=sep+n+row.getString("extcode");
                                    rec_dt_reg+=sep+n+row.getString("rec_datetime");
                                    source_reg+=sep+n+row.getString("source");
                                    sender_addr_reg+=sep+n+row.getString("sender_addr");
                                    String rec_type=row.getString("ptype");
                                    ptype_reg+=sep+n+ptype_map.get(rec_type);
                                    // Codes 100 and 101 take remark4, the others take remark2; a
                                    // JSON null comes back from getString as "null", which is
                                    // shown as empty.
                                    String remark = rec_type.equals("100") || rec_type.equals("101") ? row.getString("remark4") : row.getString("remark2");
                                    remark2_reg+=sep+n+(remark.equals("null") ? "" : remark);

                                    String intcode=row.getString("intcode");
                                    String intcode_name="";
                                    // By default shows hid and receiver; intcode 1 replaces this
                                    // with a fixed prefix plus receiver. An intcode other than 0,
                                    // 1 or 2 leaves the direction text empty.
                                    String hid_name=row.getString("hid") +" "+row.getString("receiver");
                                    if(intcode.equals("0")){
                                        intcode_name="外->住戶";
                                    }
                                    if(intcode.equals("1")){
                                        intcode_name="住戶->外";
                                        hid_name="外賓 "+row.getString("receiver");
                                    }
                                    if(intcode.equals("2")){
                                        intcode_name="住戶->住戶";
                                    }
                                    intcode_reg+=sep+n+intcode_name;
                                    hid_reg+=sep+n+hid_name;
                                }
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView6)).setText(ptype_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView1)).setText(extcode_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView2)).setText(rec_dt_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView7)).setText(hid_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView9)).setText(intcode_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView10)).setText(remark2_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView4)).setText(source_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView5)).setText(sender_addr_reg);
                            }
                        } catch (Exception e) {
                            // A malformed row throws before any setText runs, so none of the views
                            // is filled.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ShowDialog("系統提示", "無法連線請稍後再試!Error");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                SharedPreferences sp=getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                map.put("version", "2");
                map.put("comid", sp.getString("comid",""));
                map.put("iintid", sp.getString("username",""));
                // Hand-built JSON: single quotes are removed from extcode, and nothing else is
                // escaped, so it forms one valid JSON string only when it has no double quote or
                // backslash.
                map.put("data", "{" +
                        "\"extcode\":\""+extcode.replaceAll("'","")+"\"," +
                        "\"comid\":\""+comid.trim()+"\"" +
                        "}");
                return map;
            }
        };
        mQueue.add(stringRequest);

        main_mail_deliver_detail_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signView.resetPath();
            }
        });
        main_mail_deliver_detail_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without at least one stroke, no upload starts and a prompt is shown instead.
                if(signView.isSigned()){
                    sSignData=signView.getSign();
                    // The signature text travels as the second execute argument; uploadCallback
                    // receives the outcome on the UI thread.
                    new UpdateSignature(Myfare_mail_deliver_detail_all.this,uploadCallback).execute(
                            MyfareStartup.location_str+"/mobile_and/put_mail_sign.php?"+"&ident="+uident.trim(),sSignData.trim());
                }else{
                    ShowDialog( "訊息提示", "您尚未簽名!");
                }
            }
        });
    }

    HttpCallback uploadCallback=new HttpCallback(){
        @Override
        public void OnSuccess(String response) throws JSONException{
            // Must come before finish() so that the caller receives code 2.
            setResult(2);
            finish();
        }

        @Override
        public void onFail() {
            ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };

    /**
     * Posts comid, an empty hid (the items may belong to several households), the quoted extcode
     * and ptype lists and the signature. Only "OK" at the start of the reply counts as success.
     */
    public class UpdateSignature extends AsyncTask<String,String,String> {
        private ProgressDialog mProgressDialog;
        HttpCallback dc=null;
        /**
         * The dialog is built here, shown in onPreExecute and dismissed in onPostExecute;
         * cancelling it only hides the dialog, and the post keeps running.
         */
        public UpdateSignature(Context c,HttpCallback _dc) {
            dc=_dc;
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
        protected String doInBackground(String... strUrl) {
            // Null stands for any failure, whether an exception or a non-200 status; onPostExecute
            // treats it as a failed upload.
            String strRet=null;
            try{
                HttpPost request = new HttpPost(strUrl[0].trim());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("comid", comid.trim()));
                params.add(new BasicNameValuePair("hid", ""));
                // Encoded here and then form-encoded again, so after form decoding the server
                // receives them percent-encoded once: "'A1'" arrives as "%27A1%27".
                params.add(new BasicNameValuePair("extcode", URLEncoder.encode(extcode.trim(), "UTF-8")));
                params.add(new BasicNameValuePair("ptype", URLEncoder.encode(all_ptype.trim(), "UTF-8")));
                // The signature is not pre-encoded; the form entity encodes its commas, spaces and
                // semicolons a single time.
                params.add(new BasicNameValuePair("sign", strUrl[1].trim()));
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(request);
                if(response.getStatusLine().getStatusCode() == 200) {
                    strRet=EntityUtils.toString(response.getEntity());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return strRet;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            // Any reply that does not start with "OK", including null, goes to onFail.
            if(result!=null && result.startsWith("OK")){
                try{
                    dc.OnSuccess(result);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                dc.onFail();
            }
        }
    }

    public void ShowDialog(String sTitle, String sMessage) {
        try{
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(sTitle);
            builder1.setMessage(sMessage);
            builder1.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder1.show();
        }catch(Exception e){}
    }

    @Override
    protected void onResume(){
        super.onResume();
        MyfareApp.activityResumed();
    }

    @Override
    protected void onPause(){
        super.onPause();
        MyfareApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // The filter accepts every request, so a pending get-package-data reply cannot reach the
        // views of a destroyed activity.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        super.onDestroy();
    }
}
