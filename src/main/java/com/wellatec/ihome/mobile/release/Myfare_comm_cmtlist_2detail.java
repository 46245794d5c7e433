/*
 * Shows one committee member's details: job title, term, community, name, unit and e-mail,
 * followed by a list with a header. onCreate takes the community name from the "MYFARE_MOBILE"
 * preferences and the member fields from the launching intent's extras, then writes each label and
 * value pair into the layout. SpecialAdapter draws every list row itself, reading four keys from
 * each row map.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Myfare_comm_cmtlist_2detail extends Activity {

    /**
     * Most of these are filled once in onCreate: comid, iintid, uident and cname from preferences,
     * and the rest from intent extras. cname starts as "" until then.
     */
    public String comid,iintid,cmtno,uident,cmtsdate,cmtedate,g_cmt_title,g_hid,g_iname,g_email,g_chkemail;
    private HashMap<String, String> item;
    private HashMap<String, String> item2;
    private ListView mListView;
    public String cname="";

    private SpecialAdapter mSimpleAdapter;
    private ArrayList<HashMap<String,String>> mList = new ArrayList<HashMap<String,String>>();

    Button btn1,btn2,btn3,btn4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // comid, iintid and uident are read here but not displayed by this screen; cname becomes
        // the community value.
        final SharedPreferences settings = getSharedPreferences("MYFARE_MOBILE", MODE_PRIVATE);
        comid = settings.getString("comid", "");
        iintid = settings.getString("iintid", "");
        uident =settings.getString("uident", "");
        cname =settings.getString("comname", "");

        setContentView(R.layout.main_comm_cmtlist_2detail);

        // The launching intent must carry extras, or getExtras() returns null and the first get
        // throws. Each value is cast to String, so a non-String extra throws ClassCastException.
        Intent intent = getIntent();
        cmtno = (String) intent.getExtras().get("cmtno");
        cmtsdate= (String) intent.getExtras().get("cmtsdate");
        cmtedate= (String) intent.getExtras().get("cmtedate");
        g_cmt_title= (String) intent.getExtras().get("cmt_title");
        g_hid= (String) intent.getExtras().get("hid");
        g_iname= (String) intent.getExtras().get("iname");
        g_email= (String) intent.getExtras().get("email");
        g_chkemail= (String) intent.getExtras().get("chkemail");

        // Each label view is paired with a value view, a through f with 1 through 6. The term
        // shows as start "~" end, and a missing extra prints as "null".
        TextView titleLabel = (TextView)findViewById(R.id.ca); titleLabel.setText("職務別：");
        TextView titleValue = (TextView)findViewById(R.id.c1); titleValue.setText(g_cmt_title);
        TextView termLabel = (TextView)findViewById(R.id.cb); termLabel.setText("任期區間：");
        TextView termValue = (TextView)findViewById(R.id.c2); termValue.setText(cmtsdate+"~"+cmtedate);

        TextView communityLabel = (TextView)findViewById(R.id.cc); communityLabel.setText("所屬社區：");
        TextView communityValue = (TextView)findViewById(R.id.c3); communityValue.setText(cname);
        TextView nameLabel = (TextView)findViewById(R.id.cd); nameLabel.setText("委員姓名：");
        TextView nameValue = (TextView)findViewById(R.id.c4); nameValue.setText(g_iname);
        TextView hidLabel = (TextView)findViewById(R.id.ce); hidLabel.setText("戶   別   ：");
        TextView hidValue = (TextView)findViewById(R.id.c5); hidValue.setText(g_hid);
        TextView emailLabel = (TextView)findViewById(R.id.cf); emailLabel.setText("E-MAIL：");
        TextView emailValue = (TextView)findViewById(R.id.c6); emailValue.setText(g_email);

        // The header is added before setAdapter, so the header occupies list position 0 ahead of
        // the adapter rows.
        mListView = (ListView) findViewById(R.id.main_butler_art_2cata_listview1);

        LayoutInflater inflater = LayoutInflater.from(this);
        View header_view = inflater.inflate(R.layout.main_butler_ds_6palist_list_title, null);

        mListView.addHeaderView(header_view);


        // This from/to mapping covers pname, count and psum. getView replaces the standard
        // binding, also writes cost, and puts psum into textView15 rather than textView12.
        mSimpleAdapter = new SpecialAdapter(this, mList, R.layout.main_butler_rec_3a2detail_list,
                new String[] {"pname","count","psum"},
                new int[] {R.id.main_butler_hsr_route_list_textView3,R.id.main_butler_hsr_route_list_textView6,R.id.main_butler_hsr_route_list_textView12});

        mListView.setItemsCanFocus(true);
        mListView.setAdapter(mSimpleAdapter);
        mListView.setTextFilterEnabled(true);

    }


    /**
     * Shows a titled message with an OK button whose handler does nothing beyond closing the
     * dialog. Builder or show failures are printed, not thrown.
     */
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

    public class SpecialAdapter extends SimpleAdapter {
        /**
         * Neither colors nor map is read by getView.
         */
        private int[] colors = new int[] { 0x000000ff, 0xd00000ff };
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        LayoutInflater mInflater;
        private List<? extends Map<String, ?>> mList1;

        public SpecialAdapter(Context context, List<HashMap<String,String>> l, int resource, String[] from, int[] to) {
            super(context, l, resource, from, to);
            mInflater = LayoutInflater.from(context);
            mList1 = l;
        }

        /**
         * A fresh row is inflated on every call and convertView is ignored. Each row map must hold
         * non-null pname, cost, count and psum values, or toString throws NullPointerException.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.main_butler_rec_3a2detail_list,null);
            TextView name = (TextView)v.findViewById(R.id.main_butler_hsr_route_list_textView3);
            name.setText(mList1.get(position).get("pname").toString());
            //cost
            TextView cost = (TextView)v.findViewById(R.id.main_butler_hsr_route_list_textView12);
            // The cost value goes into textView12, the same view the constructor mapped to psum.
            cost.setText(mList1.get(position).get("cost").toString());
            //count
            TextView count = (TextView)v.findViewById(R.id.main_butler_hsr_route_list_textView6);
            count.setText(mList1.get(position).get("count").toString());
            //psum
            TextView psum = (TextView)v.findViewById(R.id.main_butler_hsr_route_list_textView15);
            // psum is written to textView15, a view the constructor mapping never names.
            psum.setText(mList1.get(position).get("psum").toString());

            return v;
        }

    }
}
