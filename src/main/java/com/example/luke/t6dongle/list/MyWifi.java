/*
 * Plain record for one Wi-Fi network row: its SSID, capabilities and signal level.
 */
package com.example.luke.t6dongle.list;

public class MyWifi {

    public String ssid;
    public String capabilities;
    public int level;
}
