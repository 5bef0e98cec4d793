/*
 * Closes the progress dialog through ProgressDialogUtil when a received broadcast carries Wi-Fi
 * network info in a connected state; missing info or a disconnected state leaves the dialog open.
 */
package com.example.luke.t6dongle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        if(netinfo!=null  && netinfo.isConnected()){
            ProgressDialogUtil.dismiss();
        }
    }
}
