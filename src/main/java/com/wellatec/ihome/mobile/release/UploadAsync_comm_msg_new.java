/*
 * Sends a new-message form to its own endpoint. The file part still comes from params 0 and 1, but
 * writeFields replaces the base list with nine fields that have no thread id or access key, so the
 * indexes differ from the base class.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

public class UploadAsync_comm_msg_new extends UploadAsync_comm_msg {

	public UploadAsync_comm_msg_new(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_comm_msg_new.php";
	}

	// params: 2 comid, 3 name, 4 sex, 5 content, 6 email, 7 iintid, 8 hid, 9 topic, 10 chkpic
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		writeField(output_stream, "icomid", params[2]);
		writeField(output_stream, "iname", params[3]);
		writeField(output_stream, "isex", params[4]);
		writeField(output_stream, "icontent", params[5]);
		writeField(output_stream, "iemail", params[6]);
		writeField(output_stream, "iintid", params[7]);
		writeField(output_stream, "ihid", params[8]);
		writeField(output_stream, "ititle", params[9]);
		writeField(output_stream, "chkpic", params[10]);
	}
}
