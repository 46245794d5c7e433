/*
 * Shows a list screen with a header row and a back button, using a SimpleAdapter subclass that
 * binds each row's time_part value to a text view. onCreate reads the user, identity and company
 * from shared preferences and fixes g_cata0 at 2, so g_cata1 always becomes 1. The backing list
 * starts empty and is the same list that getView reads. A background task that fetches a bitmap
 * from a URL and a dialog helper with one button are also defined here.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.wellatec.ihome.mobile.release.manager.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Myfare_loadpicture_1cata extends Activity {
	private ListView mListView;
	private SpecialAdapter mSimpleAdapter;
	/**
	 * The adapter and getView share this list, so each row is expected to hold a time_part key.
	 */
	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	public String g_cata0, g_cata1, sTitle, uname, user_type, comid;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_loadpicture_1cata);

		SharedPreferences prefs = getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        uname = prefs.getString("username", "");
        user_type = prefs.getString("uident", "");
        comid = prefs.getString("comid", "");

        // Fixed at 2, so the check further down always sets g_cata1 to 1.
        g_cata0 = "2";

		// 找到 ListView
		mListView = (ListView) findViewById(R.id.main_butler_art_3detail_listview1);

		// HeaderView
		mListView.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.main_butler_art_3detail_list_title, null));

		mSimpleAdapter = new SpecialAdapter(Myfare_loadpicture_1cata.this,mList, R.layout.main_butler_hsr_time,
				new String[] { "time_part"},
				new int[] { R.id.main_butler_hsr_time_list_textView1});

		mListView.setItemsCanFocus(true);
		mListView.setAdapter(mSimpleAdapter);
		mListView.setTextFilterEnabled(true);

		if(g_cata0.equals("2")){
			g_cata1 = "1";
		}
		Button mButton_bar_back = (Button) findViewById(R.id.main_butler_art_3detail_btn1);
		mButton_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    public class SpecialAdapter extends SimpleAdapter {

        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills the time_part text.
            View view = super.getView(position, convertView, parent);
            final HashMap<String, String> tmp = mList.get(position);

            return view;

        }
    }

	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		}
	}

	/**
	 * Shows a title and message with a single confirm button that only closes the dialog.
	 */
	public void ShowDialog(String title, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			builder.setPositiveButton("確定", oc);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
