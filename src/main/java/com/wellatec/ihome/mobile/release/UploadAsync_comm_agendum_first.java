/*
 * Adds an iresult field after UploadAsync_comm_agendum's fields and keeps that class's admin
 * endpoint.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

public class UploadAsync_comm_agendum_first extends UploadAsync_comm_agendum {

	public UploadAsync_comm_agendum_first(Context context, HttpCallback dc) {
		super(context, dc);
	}

	// params 0-13 as UploadAsync_comm_agendum, 14 result
	@Override
	protected void writeFields(DataOutputStream output_stream, String... params) throws IOException {
		// iresult follows ioccu on the wire, so params needs at least 15 entries.
		super.writeFields(output_stream, params);
		writeField(output_stream, "iresult", params[14]);
	}
}
