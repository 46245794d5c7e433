/*
 * The same fields as UploadAsync_comm_agendum_new, posted to the user endpoint instead.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

public class UploadAsync_comm_agendum_new_user extends UploadAsync_comm_agendum_new {

	public UploadAsync_comm_agendum_new_user(Context context, HttpCallback dc) {
		super(context, dc);
		urlString = MyfareStartup.location_str + "/mobile_and/put_comm_msg_new_user.php";
	}
}
