/*
 * Mutable record for one host row; MyAdapter writes action before handing the item to its click
 * handler.
 */
package com.example.luke.t6dongle.list;

import java.net.InetAddress;

public class MyItem {
    public String host_name;
    public InetAddress ipaddr;

    public int action;
}
