/*
 * Shows the "title" and "context" extras of the launching intent in an alert dialog while the
 * keyguard is turned off. onCreate disables the keyguard through a KeyguardLock named
 * "MYFARE_KEYGUARD", and the dialog turns it back on whether it is confirmed or cancelled.
 */
package com.wellatec.ihome.mobile.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class Myfare_popup extends Activity {
    KeyguardManager.KeyguardLock kl;
    public KeyguardManager km;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("MYFARE_KEYGUARD");
        // The keyguard stays off until reenableKeyguard is called on this same kl object.
        kl.disableKeyguard();

        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("context");

        ShowDialog(title, message);
    }

    public void ShowDialog(final String title, final String message) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    kl.reenableKeyguard();
                    finish();
                }
            });
            // Cancelling turns the keyguard back on but, unlike the OK button, does not finish the
            // activity.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    kl.reenableKeyguard();
                }
            });
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
