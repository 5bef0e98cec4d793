/*
 * Shows nearby Wi-Fi access points whose BSSID starts with either of two fixed prefixes, and
 * connects to the one the user taps. The constructor binds myDataset to a MyAdapter2 list and
 * fills it with jwr2100_wifi_list, which the refresh button calls again after checking the
 * location providers. A tap runs onItemClick, which reuses a saved network with the same SSID or
 * else opens passwordDiglog. The dialog's OK button picks WPA, WEP or open setup from the scan
 * capabilities. The tapped SSID is kept in jwr2100_ssid for the dialog to read, and each
 * successful enable replaces the progress dialog.
 */
package com.example.luke.t6dongle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.luke.t6dongle.list.MyAdapter2;
import com.example.luke.t6dongle.list.MyWifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to its own adapter as the click handler in the constructor, so row taps arrive in
 * onItemClick.
 */
public class Page2 extends PageView implements MyAdapter2.OnItemClickHandler {

    /**
     * Backing list shared with mAdapter. jwr2100_wifi_list clears and refills it in place, so the
     * adapter keeps holding the same reference.
     */
    ArrayList<MyWifi> myDataset;

    /**
     * SSID of the last tapped row. onItemClick sets it and the password dialog's OK handler reads
     * it, so it must be set before passwordDiglog runs.
     */
    String jwr2100_ssid = "";
    Context mycontext;
    /**
     * Password field of the most recent dialog; the OK listener reads it through this field.
     */
    EditText et;
    AlertDialog.Builder builder;
    final MyAdapter2 mAdapter;
    RecyclerView mRecyclerView2;

    public Page2(final Context context) {
        super(context);

        myDataset = new ArrayList<MyWifi>();
        mycontext = context;

        View row2 = LayoutInflater.from(context).inflate(R.layout.page_wifi,null);
        // specify an adapter
        mAdapter = new MyAdapter2(myDataset,this);
        mRecyclerView2 = row2.findViewById(R.id.listview2);
        LinearLayoutManager manager2 = new LinearLayoutManager(context);
        manager2.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView2.setLayoutManager(manager2);
        mRecyclerView2.setAdapter(mAdapter);

        Button btnrefresh = row2.findViewById(R.id.btn_refresh);
        btnrefresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //gps locat
                LocationManager locationManager=(LocationManager)context.getSystemService(context.LOCATION_SERVICE);
                // GPS
                boolean gps = false;
                // 网络
                boolean network = false;

                // GPS
                try {
                    // Each provider check is wrapped on its own, so an exception leaves that flag
                    // false without skipping the other check.
                    gps = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch(Exception ex) {

                }

                // 网络
                try {
                    network = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch(Exception ex) {

                }

                // 未打开位置开关，可能导致定位失败或定位不准，提示用户或做相应处理
                if (!gps && !network) {
                    // startActivity returns at once, so the rescan below runs while location may
                    // still be off.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
                //refresh wificlient
                jwr2100_wifi_list(mAdapter,context,myDataset);
            }});

        // First scan at construction, so the list can be filled before the first tap.
        jwr2100_wifi_list(mAdapter,context,myDataset);

        addView(row2);
    }

    public void refresh() {
    }

    /**
     * Clears data, requests a scan and refills data from getScanResults, keeping only named
     * results whose BSSID starts with 00:05:1b or 02:05:1b. Visibility is always set on
     * mRecyclerView2, whichever adapter is passed.
     */
    public void jwr2100_wifi_list(MyAdapter2 wifilist_adapter,Context context,ArrayList<MyWifi> data){
        WifiManager wifiManager=(WifiManager)context.getSystemService(context.WIFI_SERVICE);
        // Enabling finishes asynchronously, so the state check below can still see a non-enabled
        // state during this same call.
        if(!wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
        }

        // startScan only requests a scan. getScanResults below returns whatever results the system
        // holds at that moment, which can come from an earlier scan.
        wifiManager.startScan();
        data.clear();
        // Notifying right after clear makes the list show empty until rows are added back.
        wifilist_adapter.notifyDataSetChanged();

        // In any state but enabled, data stays empty and the list view keeps its visibility.
        if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED) {
            List<ScanResult> scanResults = wifiManager.getScanResults();

            for (ScanResult result : scanResults) {

                MyWifi mywifi = new MyWifi();

                /*
                 * level为获取信号强度与计算得到的
                 * level 的取值范围为0~4，所以总共有5条信号强度
                 */
                Log.i("T6", "\n设备名：" + result.SSID +"\n信号强度："+ WifiManager.calculateSignalLevel(result.level, 5)+"\nBSSID:"+result.BSSID+"\ncharck:"+result.capabilities);
                // The prefix test is case-sensitive. For example, 02:05:1b:aa:bb:cc is kept, while
                // 00:05:1c:aa:bb:cc or an upper-case 00:05:1B:... is not.
                if (result.BSSID.startsWith("00:05:1b")||result.BSSID.startsWith("02:05:1b")) {
                    // Results with an empty SSID are skipped, so every row has a name to match
                    // against saved configurations and scan results.
                    if(!result.SSID.isEmpty()) {
                        mywifi.ssid = result.SSID;
                        mywifi.capabilities = result.capabilities;
                        mywifi.level = WifiManager.calculateSignalLevel(result.level, 5);
                        data.add(mywifi);
                    }
                }
            }// end for

            // An empty result hides the list.
            if(data.size()==0) {
                mRecyclerView2.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerView2.setVisibility(View.VISIBLE);
                // A second notify makes the adapter show the rows added in the loop.
                wifilist_adapter.notifyDataSetChanged();
            }
        }// endif
    }

    /**
     * Returns the capabilities of the first scan result whose SSID equals ssname, or an empty
     * string when none matches; the empty string later selects the open-network path.
     */
    public String GetWifiCapabilitie(String ssname){
        WifiManager wifiManager=(WifiManager)mycontext.getSystemService(mycontext.WIFI_SERVICE);

            List<ScanResult> scanResults=wifiManager.getScanResults();
            for (ScanResult result : scanResults){
                Log.i("T6", "\n设备名：" + result.SSID +"\n信号强度："+ WifiManager.calculateSignalLevel(result.level, 1001)+"\nBSSID:"+result.BSSID+"\ncharck:"+result.capabilities);

                if(result.SSID.equals(ssname)){
                    return result.capabilities;
                }
            }
        return "";
    }

    /**
     * Builds a new dialog on each call and replaces builder and et. The ssname argument only sets
     * the title; the connect step uses jwr2100_ssid.
     */
    public void passwordDiglog(String ssname){
        builder=new AlertDialog.Builder(mycontext);
        builder.setIcon(R.drawable.wifi2);
        builder.setMessage("PassWord:");
        et = new EditText(mycontext);
        // The password variation masks the typed characters.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(et);
        builder.setTitle(ssname);
        et.setText("");
        
        // The OK handler dismisses the dialog first, then chooses how to connect.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int arg1) { // 按钮事件
                dialog.dismiss();

                String pass = et.getText().toString();
                // Capabilities are looked up again at OK time from the current scan results. For
                // example, [WPA2-PSK-CCMP][ESS] contains WPA and goes to ConnectingWPAWifi,
                // [WEP][ESS] goes to ConnectingWepWifi, and [ESS] or an empty string goes to
                // ConnectingNoneWifi.
                String charck = GetWifiCapabilitie(jwr2100_ssid);
                //Connection to wifi which encrypted mode is wpa
                if(charck.toUpperCase().contains("WPA")) {
                    ConnectingWPAWifi(jwr2100_ssid,pass);
                }//end if
                //Connection to wifi which encrypted mode is wep
                else if(charck.toUpperCase().contains("WEP")) {
                    ConnectingWepWifi(jwr2100_ssid,pass);
                }//end else if
                //Not encrypt
                else{
                    ConnectingNoneWifi(jwr2100_ssid);
                }//end else
            }
        });

        // Cancel only closes the dialog; no configuration is added.
        builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onItemClick(MyWifi item) {
        WifiManager jwr2100_wifimanager=(WifiManager)mycontext.getSystemService(mycontext.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigList = jwr2100_wifimanager.getConfiguredNetworks();
        boolean isConfig = false;

        // Stored before the search, so the password dialog, if reached, connects to this SSID.
        jwr2100_ssid = item.ssid;
      //Find out if this mobile phone has configured wifi
        for(WifiConfiguration config:wifiConfigList){
            String CfgSSID = config.SSID;
            if(CfgSSID == null){
                continue;
            }
            // Saved configurations keep the SSID wrapped in double quotes, so a row named MyNet
            // matches a stored "MyNet" with the quotes. Entries with a null SSID are skipped.
            if(!CfgSSID.equals("\"" + jwr2100_ssid + "\"")){
                continue;
            }
            isConfig = true;
            // Same sequence as the Connecting methods use: disconnect, then enable with
            // attemptConnect true, which disables the other configured networks, then reconnect.
            jwr2100_wifimanager.disconnect();
            boolean enabled = jwr2100_wifimanager.enableNetwork(config.networkId, true);
            jwr2100_wifimanager.reconnect();
            // The progress dialog appears only when enableNetwork returned true; otherwise the tap
            // gives no visible feedback.
            if (enabled){
                ProgressDialogUtil.dismiss();
                ProgressDialogUtil.showProgressDialog(mycontext);
            }
            // Stops at the first matching configuration.
            break;
        }//end for
        //Not find out ,connect to wifi
        if(!isConfig){
            // Reached only when no saved configuration matches, so a known network is never asked
            // for a password here.
            passwordDiglog(jwr2100_ssid);
        }
    }

    //connect to wifi which encrypted mode is wpa
    private void ConnectingWPAWifi(String SSID,String Password){
        // Builds a WPA-PSK profile that allows TKIP and CCMP for both group and pairwise ciphers
        // with the RSN protocol, then adds it and connects.
        WifiConfiguration jwr2100_wificonfig = new WifiConfiguration();
        jwr2100_wificonfig.SSID = "\"" + SSID + "\"";
        // The double quotes mark the passphrase as ASCII text rather than a 64-digit hex key.
        jwr2100_wificonfig.preSharedKey = "\"" + Password + "\"";//WPA-PSK密码
        jwr2100_wificonfig.hiddenSSID = true;
        jwr2100_wificonfig.status = WifiConfiguration.Status.ENABLED;

        jwr2100_wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        jwr2100_wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        jwr2100_wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        jwr2100_wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        jwr2100_wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        jwr2100_wificonfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        WifiManager wifiManager = (WifiManager) mycontext.getSystemService(mycontext.WIFI_SERVICE);
        // addNetwork returns a negative id on failure; the method then shows a toast and returns
        // before any disconnect.
        int netId = wifiManager.addNetwork(jwr2100_wificonfig);

        Log.d("WifiPreference", "add Network returned " + netId );
        if (netId < 0) {
            Toast.makeText(mycontext,"Password Error",Toast.LENGTH_LONG).show();
            return ;
        }
        wifiManager.saveConfiguration();
        wifiManager.disconnect();
        // Passing true disables every other configured network, so the device tries only this one.
        boolean bresult = wifiManager.enableNetwork(netId, true);
        Log.d("WifiPreference", "enableNetwork returned " + bresult );
        wifiManager.reconnect();
        if(bresult){
            ProgressDialogUtil.dismiss();
            ProgressDialogUtil.showProgressDialog(mycontext);
        }
    }
    // Connection to wifi which encrypted mode is wep
    private void ConnectingWepWifi(String SSID,String Password) {
        // WEP profile: no key management, open or shared authentication, WEP40 and WEP104 group
        // ciphers, and the password as key 0, which is also the transmit key.
        WifiConfiguration jwr2100_wificonfig = new WifiConfiguration();

        // WEP加密的网络
        jwr2100_wificonfig.SSID ="\"" + SSID + "\"";
        jwr2100_wificonfig.hiddenSSID = true;
        // Stored disabled with priority 40; enableNetwork below is what switches it on.
        jwr2100_wificonfig.status = WifiConfiguration.Status.DISABLED;
        jwr2100_wificonfig.priority = 40;
        jwr2100_wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        jwr2100_wificonfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        jwr2100_wificonfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        jwr2100_wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        jwr2100_wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        jwr2100_wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        jwr2100_wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        jwr2100_wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        jwr2100_wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        // A quoted key is read as ASCII: 5 characters for WEP40 or 13 for WEP104.
        jwr2100_wificonfig.wepKeys[0] = "\"" + Password + "\"";	 //WEP密码
        jwr2100_wificonfig.wepTxKeyIndex = 0;

        WifiManager wifiManager = (WifiManager)mycontext.getSystemService(mycontext.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        int wcgNetId = wifiManager.addNetwork(jwr2100_wificonfig);
        Log.d("WifiPreference", "add Network returned " + wcgNetId );
        if (wcgNetId < 0) {
            Toast.makeText(mycontext,"Password Error",Toast.LENGTH_LONG).show();
            return ;
        }
        // The save result is only logged; a false value does not stop the connect.
        boolean bresult = wifiManager.saveConfiguration();
        Log.d("WifiPreference", "saveConfiguration returned " + bresult );
        wifiManager.saveConfiguration();
        wifiManager.disconnect();
        bresult = wifiManager.enableNetwork(wcgNetId, true);
        Log.d("WifiPreference", "enableNetwork returned " + bresult );
        wifiManager.reconnect();

        if (bresult){
            ProgressDialogUtil.dismiss();
            ProgressDialogUtil.showProgressDialog(mycontext);
        }
        Log.d("WifiPreference", "enableNetwork returned " + bresult );
    }

    // Connecting to wifi  which encrypted mode is none
    private void ConnectingNoneWifi(String SSID){
        // Open profile: quoted SSID and key management NONE only, with no password.
        WifiConfiguration jwr2100_wificonfig = new WifiConfiguration();
        // 开放网络
        jwr2100_wificonfig.SSID ="\"" + SSID + "\"";
        jwr2100_wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        WifiManager wifiManager = (WifiManager)mycontext.getSystemService(mycontext.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        int wcgNetId = wifiManager.addNetwork(jwr2100_wificonfig);

        Log.d("WifiPreference", "add Network returned " + wcgNetId );
        if (wcgNetId < 0) {
            Toast.makeText(mycontext,"Password Error",Toast.LENGTH_LONG).show();
            return ;
        }
        // As in the WEP path, a failed save is logged and the method carries on to enable the
        // network.
        boolean bresult = wifiManager.saveConfiguration();
        Log.d("WifiPreference", "saveConfiguration returned " + bresult );
        wifiManager.saveConfiguration();
        wifiManager.disconnect();
        bresult = wifiManager.enableNetwork(wcgNetId, true);
        Log.d("WifiPreference", "enableNetwork returned " + bresult );
        wifiManager.reconnect();

        if (bresult){
            ProgressDialogUtil.dismiss();
            ProgressDialogUtil.showProgressDialog(mycontext);
        }
        Log.d("WifiPreference", "enableNetwork returned " + bresult );
    }

}
