/*
 * Shows two version lines. sExtraVersion is computed once, when the class is initialized, from
 * sVersion plus a fixed suffix, giving "1.0.0" and "1.0.0 (manager)"; assigning sVersion later
 * does not update it.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

public class Myfare_version extends Activity {
    public static String sVersion = "1.0.0";
    public static String sExtraVersion = sVersion + " (manager)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfare_version);
        TextView txtVersion = (TextView) findViewById(R.id.myfare_version_text);
        txtVersion.setText("版本號 : " + sVersion + "\n" + sExtraVersion);
    }
}
