package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

public class UploadAsync_admin1_Add extends UploadAsync_comm_msg {

	// Form fields for params[2] to params[18].
	private static final String[] FIELDS = { "icomid", "iname", "isex", "icontent", "imisc", "iemail", "ititle", "ihid", "iintid",
			"isplace", "isproblem", "isplaceother", "isproblemother", "ivoucher", "ianame", "chkpic", "ivid" };

	public UploadAsync_admin1_Add(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_publist_add.php";
	}

	@Override
	protected String doInBackground(String... params) {
		// Missing values go as ""; callers that stop before chkpic (index 17) send it as "1" when a
		// file is given, else "0".
		String[] values = new String[FIELDS.length + 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = (i < params.length && params[i] != null) ? params[i].trim() : "";
		}
		if (params.length < 18) {
			values[17] = values[0].equals("") ? "0" : "1";
		}
		return super.doInBackground(values);
	}

	// A forwarded report names a picture path even when the original has none; chkpic "0" leaves
	// the file out.
	@Override
	protected void writeFile(DataOutputStream output_stream, String... params) throws IOException {
		if (!params[17].equals("0")) {
			super.writeFile(output_stream, params);
		}
	}

	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		for (int i = 0; i < FIELDS.length; i++) {
			writeField(output_stream, FIELDS[i], params[i + 2]);
		}
	}
}
