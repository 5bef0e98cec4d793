/*
 * On Android M and later, starts MainActivity in a new, cleared task when IsUsbClassActive.active
 * is 0, setting it to 1 first so repeat launches skip the start while it stays 1. It always
 * finishes itself.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public final class UsbHostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UsbHost", "UsbHostActivity: onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(IsUsbClassActive.active == 0) {
                IsUsbClassActive.active = 1;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        finish();
    }
}
