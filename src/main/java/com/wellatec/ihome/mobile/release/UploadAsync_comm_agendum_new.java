/*
 * Sends the UploadAsync_comm_msg_new fields plus icontent2 and ioccu to the new-message admin
 * endpoint.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

public class UploadAsync_comm_agendum_new extends UploadAsync_comm_msg_new {

	public UploadAsync_comm_agendum_new(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_comm_msg_new_admin.php";
	}

	// params 0-10 as UploadAsync_comm_msg_new, 11 explanation, 12 cmc_title
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		// The two extra parts follow the base nine, so params needs at least 13 entries.
		super.writeFields(output_stream, params);
		writeField(output_stream, "icontent2", params[11]);
		writeField(output_stream, "ioccu", params[12]);
	}
}
