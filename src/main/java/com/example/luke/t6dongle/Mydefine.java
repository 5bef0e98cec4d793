/*
 * App-wide constants: a log tag, TCP and UDP port numbers, a TCP packet limit and a protocol
 * version.
 */
package com.example.luke.t6dongle;

public class Mydefine {
    public final static String TAG = "JWR2100";

    public final static int UDP_PORT_CURSOR = 22669;
    public final static int UDP_PORT_AUDIO = 22670;
    public final static int TCP_PORT = 22668;
    public final static int TCP_MAX_PACKET = 1024;
    public final static int SERVER_POTOCOL_VER = 2;
}
