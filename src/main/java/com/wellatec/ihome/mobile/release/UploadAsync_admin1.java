package com.wellatec.ihome.mobile.release;

import android.content.Context;

public class UploadAsync_admin1 extends UploadAsync_contractor {

	public UploadAsync_admin1(Context context, HttpCallback dc) {
		super(context, dc);
	}

	@Override
	protected String doInBackground(String... params) {
		// The contractor upload reads a fifteenth value, isite_mode, to choose its URL; an empty
		// one keeps the URL set here.
		urlString = MyfareStartup.location_str + "/mobile_and/put_popup_id_admin.php";
		String[] fields = new String[15];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = (i < params.length && params[i] != null) ? params[i] : "";
		}
		return super.doInBackground(fields);
	}
}
