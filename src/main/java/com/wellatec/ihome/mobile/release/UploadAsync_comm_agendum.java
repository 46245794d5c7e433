/*
 * Sends the UploadAsync_comm_msg fields plus ioccu to its admin endpoint; the _first and _user
 * classes build on it.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

public class UploadAsync_comm_agendum extends UploadAsync_comm_msg {

	public UploadAsync_comm_agendum(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_comm_msg_popup_admin.php";
	}

	// params 0-12 as UploadAsync_comm_msg, 13 cmt_title
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		// The base fields are written first, so ioccu is the last part and params needs at least
		// 14 entries.
		super.writeFields(output_stream, params);
		writeField(output_stream, "ioccu", params[13]);
	}
}
