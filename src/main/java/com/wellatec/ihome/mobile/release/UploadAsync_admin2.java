/*
 * Posts the UploadAsync_comm_msg field set to its own admin endpoint. It keeps the base class's
 * file part and request handling and changes only how each field is encoded.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class UploadAsync_admin2 extends UploadAsync_comm_msg {

	public UploadAsync_admin2(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_popup_db_admin.php";
	}

	// params as UploadAsync_comm_msg; text fields go URL-encoded in the platform charset, the rest raw
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		// Unencoded fields go out as given, apart from the trim in writeRawField.
		writeRawField(output_stream, "icomid", params[2]);
		writeRawField(output_stream, "itid", params[3]);
		// The value is trimmed before encoding, so edge spaces are not sent as "+". Inner spaces
		// still become "+", so "A 1" is sent as "A+1".
		writeRawField(output_stream, "iname", URLEncoder.encode(params[4].trim()));
		writeRawField(output_stream, "isex", params[5]);
		writeRawField(output_stream, "icontent", URLEncoder.encode(params[6].trim()));
		writeRawField(output_stream, "iaccesskey", params[7]);
		writeRawField(output_stream, "iemail", params[8]);
		writeRawField(output_stream, "iintid", params[9]);
		writeRawField(output_stream, "ihid", URLEncoder.encode(params[10].trim()));
		writeRawField(output_stream, "ititle", URLEncoder.encode(params[11].trim()));
		writeRawField(output_stream, "chkpic", URLEncoder.encode(params[12].trim()));
	}
}
