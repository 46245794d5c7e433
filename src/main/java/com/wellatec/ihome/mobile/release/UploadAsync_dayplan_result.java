/*
 * Posts a day-plan result as ten form fields with no file part. Because writeFile is emptied,
 * params start at 0 with the record id instead of a file path.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class UploadAsync_dayplan_result extends UploadAsync_comm_msg {

	public UploadAsync_dayplan_result(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_day_plan_result.php";
	}

	/**
	 * Left empty because the base writeFile would open params[0], here the id, as a file.
	 */
	@Override
	protected void writeFile(DataOutputStream output_stream, String... params) {
	}

	// params: 0 id, 1 aname, 2 info, 3 result, 4 cost, 5 done, 6 uname, 7 next, 8 comid, 9 type
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		// id, done, next, comid and type go unencoded. The free-text fields are trimmed, then
		// URL-encoded in the platform charset, so a cost of "1 200" is sent as "1+200".
		writeRawField(output_stream, "id", params[0]);
		writeRawField(output_stream, "aname", URLEncoder.encode(params[1].trim()));
		writeRawField(output_stream, "info", URLEncoder.encode(params[2].trim()));
		writeRawField(output_stream, "result", URLEncoder.encode(params[3].trim()));
		writeRawField(output_stream, "cost", URLEncoder.encode(params[4].trim()));
		writeRawField(output_stream, "done", params[5]);
		writeRawField(output_stream, "uname", URLEncoder.encode(params[6].trim()));
		writeRawField(output_stream, "next", params[7]);
		writeRawField(output_stream, "comid", params[8]);
		writeRawField(output_stream, "type", params[9]);
	}
}
