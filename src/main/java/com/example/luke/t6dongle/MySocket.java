/*
 * Static fields hold one process-wide server address, port and client socket.
 */
package com.example.luke.t6dongle;

import java.net.InetAddress;
import java.net.Socket;

class MySocket {
    public static InetAddress serverIp;
    public static int port;
    public static Socket clientSocket;
}
