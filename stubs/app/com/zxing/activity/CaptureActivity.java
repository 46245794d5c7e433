/*
 * Stand-in for the zxing scanner module's com.zxing.activity.CaptureActivity: the camera scanner
 * is a device, so this screen takes the scanned text typed in and returns it as String extra
 * "result" with RESULT_OK. Back returns RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView prompt = new TextView(this);
        prompt.setText("請輸入掃描內容");
        layout.addView(prompt);
        final EditText input = new EditText(this);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button ok = new Button(this);
        ok.setText("確定");
        layout.addView(ok);
        setContentView(layout);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (text.length() == 0) {
                    input.setError("請輸入掃描內容");
                    return;
                }
                Intent data = new Intent();
                data.putExtra("result", text);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
