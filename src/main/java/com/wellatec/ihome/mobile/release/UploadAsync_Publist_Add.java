/*
 * Sends the same fields to the same endpoint as UploadAsync_admin1_Add, under another class name.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;

public class UploadAsync_Publist_Add extends UploadAsync_admin1_Add {

	public UploadAsync_Publist_Add(Context context, HttpCallback dc) {
		super(context, dc);
	}
}
