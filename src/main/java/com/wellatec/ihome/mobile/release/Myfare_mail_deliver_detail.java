/*
 * Shows the mail and package records for one delivery and collects the recipient's signature for
 * them. onCreate takes the package code, community id and household from the launching intent and
 * posts a Volley request for the package data. The reply fills seven text views with numbered,
 * newline-joined lists kept in the shared *_reg fields. The first button clears the DoSignView
 * drawing. Once something is signed, the second button starts UpdateSignature, which posts the
 * signature with comid, ihid and extcode; a two-character "OK" reply sets result code 2 and
 * finishes, and any other outcome shows a dialog. RemoteProc and dc form a separate GET path whose
 * callback builds the same lists from a reply tagged "mail_detail".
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
import android.util.Log;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Myfare_mail_deliver_detail extends Activity {
    private Button main_mail_deliver_detail_bt1;
    private Button main_mail_deliver_detail_bt2;
    public String comid;
    public String ihid;
    public String uident;
    public String sSignData;
    public String extcode;
    /**
     * Each *_reg field collects one "(n) value" line per package row, joined by newlines, and
     * starts empty so the first row gets no leading break. The Volley listener and dc both append
     * to these fields and nothing clears them, so a second parse on the same instance extends the
     * existing text.
     */
    public String extcode_reg="";
    public String rec_dt_reg="";
    public String intcode_reg="";
    public String remark2_reg="";
    public String sender_addr_reg="";
    public String source_reg="";
    public String ptype_reg="";
    /**
     * Drawing surface from the layout: isSigned decides whether the upload may start, and getSign
     * supplies the signature text that is posted.
     */
    public DoSignView signView;
    /**
     * Created in onCreate and drained in onDestroy, so a package-data request still pending when
     * the activity is destroyed is cancelled.
     */
    RequestQueue mQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mail_deliver_detail);
        mQueue = Volley.newRequestQueue(getApplicationContext());
        main_mail_deliver_detail_bt1 =(Button)findViewById(R.id.main_mail_deliver_detail_bt1);
        main_mail_deliver_detail_bt2 =(Button)findViewById(R.id.main_mail_deliver_detail_bt2);
        // The same preferences file supplies comid and username in getParams. uident is "" if it
        // was never stored.
        SharedPreferences sp=getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        uident=sp.getString("uident","");

        Intent intent = this.getIntent();
        // The launching intent must carry extras; if getExtras returns null, onCreate throws here.
        // hid becomes ihid, whose first space-separated token is later posted as the household.
        extcode = intent.getExtras().getString("extcode");
        comid = intent.getExtras().getString("comid");
        ihid=intent.getExtras().getString("hid");
        signView = (DoSignView)this.findViewById(R.id.DoSignView);

        // The path is appended to MyfareStartup.location_str, the same server base that the
        // signature upload URL uses.
        String servlet = "/twibm_api/index.php?r=mail-reg/get-package-data";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,MyfareStartup.location_str+servlet,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a reply whose status is "success" is rendered. Any other status
                            // leaves the views as they are, and a parse error is only printed.
                            String status=jsonObject.getString("status");
                            if(status.equals("success")){
                                // msg holds a JSON array encoded as a string, so it is parsed a
                                // second time. Each row adds one numbered line to each list; for
                                // example, two rows with extcode A1 and B2 make extcode_reg "(1)
                                // A1\n(2) B2".
                                JSONArray json_data = new JSONArray(jsonObject.getString("msg"));
                                int count=1;
                                for (int i = 0; i < json_data.length(); i++) {
                                    JSONObject row = json_data.getJSONObject(i);

                                    // The newline goes in front of the new entry only when the
                                    // list already has text, so entries are separated without a
                                    // leading or trailing break.
                                    if(extcode_reg.length()!=0 ){extcode_reg+="\n";}
                                    extcode_reg+="("+count+") "+row.getString("extcode");
                                    if(rec_dt_reg.length()!=0 ){rec_dt_reg+="\n";}
                                    rec_dt_reg+="("+count+") "+row.getString("rec_datetime");
                                    if(source_reg.length()!=0 ){source_reg+="\n";}
                                    source_reg+="("+count+") "+row.getString("source");
                                    if(sender_addr_reg.length()!=0 ){sender_addr_reg+="\n";}
                                    sender_addr_reg+="("+count+") "+row.getString("sender_addr");
                                    String rec_type=row.getString("ptype");

                                    // Maps ptype codes to display names. A code outside these keys
                                    // makes get return null, and the concatenation below then
                                    // appends the text "null" for that row.
                                    HashMap<String, String> ptype_map = new HashMap<String, String>();
                                    ptype_map.put("1","信函");
                                    ptype_map.put("2","印刷品");
                                    ptype_map.put("3","小包");
                                    ptype_map.put("4","包裹");
                                    ptype_map.put("5","掛號");
                                    ptype_map.put("6","衣物");
                                    ptype_map.put("100","物品交託");
                                    ptype_map.put("101","現金");
                                    // remark2_reg is assigned, not appended. After the loop it
                                    // holds the remark of the last row with a listed ptype: codes
                                    // 1 to 6 read remark2, 100 and 101 read remark4, and any other
                                    // code keeps the earlier value.
                                    switch (rec_type) {
                                        case "1":
                                        case "2":
                                        case "3":
                                        case "4":
                                        case "5":
                                        case "6":
                                            remark2_reg=row.getString("remark2"); //拿remark2資料
                                            break;
                                        case "100"://物品
                                        case "101"://現金
                                            remark2_reg=row.getString("remark4"); //拿remark4資料
                                            break;
                                    }
                                    String ptype_name= ptype_map.get(rec_type);

                                    if(ptype_reg.length()!=0 ){ptype_reg+="\n";}
                                    ptype_reg+="("+count+") "+ptype_name;

                                    // Each row with intcode 0, 1 or 2 overwrites textView7, so the
                                    // last such row wins. Intcode 1 shows a fixed guest label in
                                    // place of the household id.
                                    TextView t=(TextView)findViewById(R.id.mail_mail_deliver_textView7);
                                    String intcode_name="";
                                    // An intcode other than 0, 1 or 2 leaves the direction name
                                    // empty, so that package's line in intcode_reg is just "(n) ".
                                    if(row.getString("intcode").equals("0")){
                                        intcode_name="外->住戶";
                                        t.setText(row.getString("hid") +" "+row.getString("receiver"));
                                    }
                                    if(row.getString("intcode").equals("1")){
                                        intcode_name="住戶->外";
                                        t.setText("外賓 "+row.getString("receiver"));
                                    }
                                    if(row.getString("intcode").equals("2")){
                                        intcode_name="住戶->住戶";
                                        t.setText(row.getString("hid") +" "+row.getString("receiver"));
                                    }

                                    if(intcode_reg.length()!=0 ){intcode_reg+="\n";}
                                    intcode_reg+="("+count+") "+intcode_name;
                                    count+=1;
                                }
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView6)).setText(ptype_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView1)).setText(extcode_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView2)).setText(rec_dt_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView9)).setText(intcode_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView10)).setText(remark2_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView4)).setText(source_reg);
                                ((TextView)findViewById(R.id.mail_mail_deliver_textView5)).setText(sender_addr_reg);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network or HTTP failure only shows a retry message; the views keep
                        // their layout defaults.
                        ShowDialog("系統提示", "無法連線請稍後再試!Error");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams while building the POST body, so comid and username are
                // read from preferences at send time. The comid inside data comes from the intent,
                // not from preferences.
                Map<String, String> map = new HashMap<String, String>();
                SharedPreferences sp=getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
                map.put("version", "2");
                map.put("comid", sp.getString("comid",""));
                map.put("iintid", sp.getString("username",""));
                // The data field is a JSON object built by string concatenation. Single quotes are
                // stripped from extcode, and comid and ihid are trimmed, so all three must be
                // non-null here.
                String data = "{" +
                        "\"extcode\":\""+extcode.replaceAll("'","")+"\"," +
                        "\"comid\":\""+comid.trim()+"\"," +
                        "\"hid\":\""+ihid.trim()+"\"" +
                        "}";
                map.put("data", data);
                return map;
            }
        };

        // The request runs asynchronously and the buttons are wired straight away. The upload uses
        // the intent's extcode rather than the fetched list, so it does not wait for this reply.
        mQueue.add(stringRequest);
        main_mail_deliver_detail_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the current strokes so the user can sign again.
                signView.resetPath();
            }
        });
        main_mail_deliver_detail_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a signature only a prompt dialog appears and nothing is sent.
                if(signView.isSigned()){
                    sSignData=signView.getSign();
                    // hid and encodedExtcodes feed only the log line below. The posted fields are
                    // built from comid, ihid and extcode inside UpdateSignature.
                    String encodedExtcodes=null;
                    String hid=null;
                    try {
                        hid= URLEncoder.encode(ihid.trim(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        encodedExtcodes= URLEncoder.encode(extcode_reg.trim(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Log.e("", "encodedExtcodes="+encodedExtcodes+"\ncomid="+comid+"\nhid="+hid+"\nsSignData="+sSignData.trim());
                    if(hid!=null){
                        if(hid.equals("null"))hid=null;
                    }
                    // uident from preferences travels as the ident query parameter in the URL. The
                    // signature is passed separately and sent in the POST body.
                    putSignature(MyfareStartup.location_str+"/mobile_and/put_mail_sign.php?"+"&ident="+uident.trim(),sSignData.trim());
                }else{
                    ShowDialog( "訊息提示", "您尚未簽名!");
                }
            }
        });
    }//onCreate


    /**
     * Callback for RemoteProc. It renders a reply only when func is "mail_detail", reading the row
     * array from data. Unlike the Volley listener, it appends each row's remark2 as its own
     * numbered line and names ptype codes with a switch.
     */
    HttpCallback dc=new HttpCallback(){
        @Override
        public void OnSuccess(String response) throws JSONException {
            JSONObject jsonObject = new JSONObject(response);
            String func= jsonObject.getString("func");
            if(func.equals("mail_detail")){
                JSONArray json_data = new JSONArray(jsonObject.getString("data"));
                int k=0;
                int count=1;
                for (int i = 0; i < json_data.length(); i++) {
                    JSONObject row = json_data.getJSONObject(i);
                    // k is zero only for the first row, so a separator goes before each entry
                    // except the first; k always equals count minus one.
                    if(k!=0){extcode_reg+="\n";rec_dt_reg+="\n";}
                    extcode_reg+="("+count+") "+row.getString("extcode");
                    rec_dt_reg+="("+count+") "+row.getString("rec_datetime");
                    if(k!=0){source_reg+="\n";sender_addr_reg+="\n";}
                    source_reg+="("+count+") "+row.getString("source");
                    sender_addr_reg+="("+count+") "+row.getString("sender_addr");
                    String rec_type=row.getString("ptype");
                    // A ptype code with no case leaves type_name empty, so that row's line reads
                    // "(n) ".
                    String type_name="";
                    switch (rec_type) {
                        case "1":
                            type_name="信函";
                            break;
                        case "2":
                            type_name="印刷品";
                            break;
                        case "3":
                            type_name="小包";
                            break;
                        case "4":
                            type_name="包裹";
                            break;
                        case "5":
                            type_name="掛號";
                            break;
                        case "6":
                            type_name="衣物";
                            break;
                        case "100":
                            type_name="物品";
                            break;
                        case "101":
                            type_name="現金";
                            break;
                    }
                    if(k!=0){ptype_reg+="\n";}
                    ptype_reg+="("+count+") "+type_name;
                    ((TextView)findViewById(R.id.mail_mail_deliver_textView7)).setText(row.getString("hid") +" "+row.getString("receiver"));
                    String intcode=row.getString("intcode");
                    String intcode_name="";
                    if(intcode.equals("0")){intcode_name="外->住戶";}
                    if(intcode.equals("1")){intcode_name="住戶->外";}
                    if(intcode.equals("2")){intcode_name="住戶->住戶";}
                    if(k!=0 && intcode!=""){intcode_reg+="\n";}
                    intcode_reg+="("+count+") "+intcode_name;
                    if(k!=0){remark2_reg+="\n";}
                    remark2_reg+="("+count+") "+row.getString("remark2");
                    k+=1;
                    count+=1;
                }//json_data

                ((TextView)findViewById(R.id.mail_mail_deliver_textView6)).setText(ptype_reg);
                ((TextView)findViewById(R.id.mail_mail_deliver_textView1)).setText(extcode_reg);
                ((TextView)findViewById(R.id.mail_mail_deliver_textView2)).setText(rec_dt_reg);

                ((TextView)findViewById(R.id.mail_mail_deliver_textView9)).setText(intcode_reg);
                ((TextView)findViewById(R.id.mail_mail_deliver_textView10)).setText(remark2_reg);

                ((TextView)findViewById(R.id.mail_mail_deliver_textView4)).setText(source_reg);
                ((TextView)findViewById(R.id.mail_mail_deliver_textView5)).setText(sender_addr_reg);
            }

        }

        @Override
        public void onFail() {
            // Reached from RemoteProc when the body is empty or null, or when OnSuccess throws.
            ShowDialog("連線錯誤", "請檢查網路連線!");
        }};


    /**
     * path becomes strUrl[0] and the signature becomes strUrl[1] in UpdateSignature. uploadCallback handles
     * the outcome.
     */
    public void putSignature(String path,String signData){
        // The activity serves as the progress dialog's context. AsyncTask requires creation and
        // execute on the UI thread, which the click handler provides.
        UpdateSignature task=new UpdateSignature(this,uploadCallback);
        task.execute(path,signData);
    }//putSignature

    /**
     * Runs a GET on strUrl[0] off the UI thread behind a progress dialog and passes the body to
     * dc. A non-200 status or an exception yields null, which makes the equals call in
     * onPostExecute throw; the catch then routes it to onFail, the same as an empty body.
     */
    public class RemoteProc extends AsyncTask<String,String,String> {
        private ProgressDialog mProgressDialog;
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        private Context context;
        HttpCallback dc=null;
        public RemoteProc(Context c,HttpCallback _dc) {
            context = c;
            dc=_dc;
            mProgressDialog = new ProgressDialog(context);
            // Progress dialog message
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            // Progress dialog max value
            mProgressDialog.setMax(100);
            // Progress dialog style
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Show progress dialog cancelable
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strUrl) {
            HttpGet request = new HttpGet(strUrl[0].trim());
            String strRet=null;
            try{
                HttpResponse response = new DefaultHttpClient().execute(request);
                // Only a 200 response keeps its body; any other status returns null.
                if(response.getStatusLine().getStatusCode() == 200) {
                    strRet=EntityUtils.toString(response.getEntity());
                }
            }catch(Exception e){
                e.printStackTrace();

            }
            return strRet;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The value must be a decimal integer string, since it is parsed as the bar position
            // out of 100.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                mProgressDialog.dismiss();
                mProgressDialog=null;
                if(!result.equals("")){
                    dc.OnSuccess(result);
                }else{
                    dc.onFail();
                }
            }catch(Exception e){
                // Also catches the JSONException that OnSuccess can throw, so malformed data is
                // reported as a connection error.
                dc.onFail();
            }
        }
    }
    HttpCallback uploadCallback=new HttpCallback(){
        @Override
        public void OnSuccess(String response) throws JSONException{
            // Returns result code 2 to the activity that started this one and then closes this
            // screen.
            setResult(2);
            finish();
        }

        @Override
        public void onFail() {
            // Used for a failed request, a reply that does not begin with "OK", or an exception
            // while handling the reply.
            ShowDialog("更新錯誤", "請檢查網路連線!");
        }
    };

    /**
     * Posts a form to strUrl[0] with comid, the household token, the URL-encoded extcode and the
     * signature from strUrl[1]. It reads the activity's comid, ihid and extcode fields directly,
     * so onCreate must have set them before it runs.
     */
    public class UpdateSignature extends AsyncTask<String,String,String> {
        private ProgressDialog mProgressDialog;
        public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
        private Context context;
        HttpCallback dc=null;
        public UpdateSignature(Context c,HttpCallback _dc) {
            context = c;
            dc=_dc;
            mProgressDialog = new ProgressDialog(context);
            // Progress dialog message
            mProgressDialog.setMessage("處理中...");
            mProgressDialog.setIndeterminate(false);
            // Progress dialog max value
            mProgressDialog.setMax(100);
            // Progress dialog style
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Show progress dialog cancelable
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strUrl) {
            String strRet=null;
            try{
                HttpPost request = new HttpPost(strUrl[0].trim());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("comid", comid.trim()));
                // split(" ")[0] keeps the text before the first space; for example, an ihid of
                // "A101 3F" posts "A101".
                params.add(new BasicNameValuePair("hid", ihid.split(" ")[0]));
                // extcode is URL-encoded here and then form-encoded again by UrlEncodedFormEntity,
                // so the body carries it encoded twice. For example, a space becomes "+" and then
                // "%2B".
                params.add(new BasicNameValuePair("extcode", URLEncoder.encode(extcode.trim(), "UTF-8")));
                params.add(new BasicNameValuePair("sign", strUrl[1].trim()));
                Log.e("comid",comid.trim());
                Log.e("hid",ihid.split(" ")[0]);
                Log.e("extcode",extcode.trim());
                Log.e("sign",strUrl[1].trim());
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = new DefaultHttpClient().execute(request);
                if(response.getStatusLine().getStatusCode() == 200) {
                    strRet=EntityUtils.toString(response.getEntity());
                }

            }catch(Exception e){
                try{
                    // This runs on the background thread. The inner catch drops any exception from
                    // showing the dialog, so the method still returns null.
                    ShowDialog("簽名有誤", "請查看相關資料!\n 社區編號="+comid+"戶別="+ihid.split(" ")[0]+"編號="+extcode.trim());
                }catch(Exception e1){}
                e.printStackTrace();
            }
            // only the status prefix of the reply is checked in onPostExecute
            if(strRet!=null && strRet.length()>=2){
                // For example, a reply of "OK saved" becomes "OK". A reply shorter than two
                // characters is kept as is and cannot equal "OK".
                strRet=strRet.substring(0,2);
            }
            return strRet;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                mProgressDialog.dismiss();
                mProgressDialog=null;
                // A null result from a failed request makes equals throw, and the catch sends it
                // to onFail as well.
                if(result.equals("OK")){
                    dc.OnSuccess(result);
                }else{
                    dc.onFail();
                }
            }catch(Exception e){
                // Also covers an exception thrown by the callback's OnSuccess.
                dc.onFail();
            }
        }
    }
    /**
     * Shows a dialog with one button that only closes it. Any exception while building or showing
     * it is ignored, so callers carry on.
     */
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
    //onActivityResult
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }//onActivityResult
    @Override
    protected void onResume(){
        super.onResume();  // Always call the superclass method first
        // Reports the resume to MyfareApp; onPause makes the matching activityPaused call.
        MyfareApp.activityResumed();
    }
    @Override
    protected void onPause(){
        super.onPause();  // Always call the superclass method first
        MyfareApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        if(mQueue!=null){
            // The filter accepts every request, so all queued or in-flight Volley requests are
            // cancelled, and their listeners do not touch the views after the activity is gone.
            mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
        super.onDestroy();
    }// onDestroy
}
