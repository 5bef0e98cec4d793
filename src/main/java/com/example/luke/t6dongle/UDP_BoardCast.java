/*
 * Finds devices on the local WiFi network by broadcasting the text probe "jwr2100" to UDP port
 * 22667, from a socket bound to that same port, then reads replies with a 500 ms receive timeout.
 * GetServerIpAddrlist keeps collecting replies until a receive fails or times out. It skips this
 * phone's own address and echoes of the probe, and turns each remaining reply into a MyItem
 * holding a host name and the sender's address. GetServerIpAddr instead returns the sender of the
 * second datagram it receives. Each call opens and closes its own socket, so two calls running at
 * once cannot both bind port 22667.
 */
package com.example.luke.t6dongle;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.example.luke.t6dongle.list.MyItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;

// 首先发送一个广播包找到服务端
class UDP_BoardCast {
    /**
     * Used only to reach the WiFi service when working out the broadcast address.
     */
    private Context mContext;

    public UDP_BoardCast(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the WiFi service or its DHCP info is missing; the probe's send then fails.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return null;
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) return null;

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    private int inetAddressToInt(InetAddress ia)
            throws IllegalArgumentException {
        byte[] addr = ia.getAddress();
        if (addr.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address");
        }
        return ((addr[3] & 0xff) << 24) |
                ((addr[2] & 0xff) << 16) |
                ((addr[1] & 0xff) << 8) |
                (addr[0] & 0x00);
    }

    /**
     * Returns an empty list, never null, when the socket cannot be bound, the probe cannot be
     * sent, or no reply arrives.
     */
    public ArrayList<MyItem> GetServerIpAddrlist() {
        byte[] sendData;
        DatagramSocket udpSocket = null;
        InetAddress BroadcastAddr = null;
        ArrayList<MyItem> cmyitemlist = new ArrayList<>();

        cmyitemlist.clear();
        sendData = "jwr2100".getBytes();
        // This is the phone's own address in the "/a.b.c.d" form that toString gives for received
        // addresses, and it is used to drop this phone's replies. With no IPv4 address it is just
        // "/", which matches no sender.
        String inetaddr = "/" + getIpAddressString();
        try {
            BroadcastAddr = getBroadcastAddress(); //转换成广播地址的字符串
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            udpSocket = new DatagramSocket(22667);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (udpSocket != null) {
            try {
                udpSocket.setBroadcast(true);
            } catch (SocketException e) {
                e.printStackTrace();
                return cmyitemlist;
            }


            DatagramPacket dp1 = new DatagramPacket(sendData, sendData.length, BroadcastAddr, 22667);
            try {
                udpSocket.send(dp1);
            } catch (IOException | IllegalArgumentException e) {
                udpSocket.close();
                e.printStackTrace();
                return cmyitemlist;
            }

            try {
                // Each receive waits at most 500 ms and the loop ends on the first timeout. The
                // scan therefore lasts until replies stop coming for half a second.
                udpSocket.setSoTimeout(500);
            } catch (SocketException e) {
                udpSocket.close();
                e.printStackTrace();
                return cmyitemlist;
            }

            // collect replies until the receive times out
            while (true) {
                // Replies are cut to 16 bytes; the string covers only the bytes received.
                ByteBuffer recvBuf1 = ByteBuffer.allocate(16);
                recvBuf1.clear();

                DatagramPacket packet1 = new DatagramPacket(recvBuf1.array(), recvBuf1.array().length);
                // The item is created before each receive but added only when the reply passes
                // every filter below.
                MyItem cmyitem = new MyItem();
                try {
                    udpSocket.receive(packet1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    break;
                }

                if (packet1.getAddress().toString().equals(inetaddr)) {
                    continue;
                }
                Log.i("jwr ", "ip2 = " + packet1.getAddress().toString());
                String str = null;
                boolean bcontinue;

                try {
                    str = new String(packet1.getData(), 0, packet1.getLength(), "UTF-8");
                    // Two checks drop the probe text: an exact match here, and any reply that
                    // merely contains it further down.
                    bcontinue = str.equals("jwr2100");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    break;
                }

                if (bcontinue)
                    continue;

                Log.i("jwr ", "str = " + str);

                if(str.contains("jwr2100"))
                    continue;
                // Newlines are stripped from the reply to make the host name, and the sender
                // address identifies the device.
                cmyitem.host_name = str.replace("\n", "");
                cmyitem.ipaddr = packet1.getAddress();
                cmyitemlist.add(cmyitem);
            }

            udpSocket.close();
        }
        return cmyitemlist;
    }

    /**
     * Returns the sender of the second datagram received after the probe. It returns null if
     * binding, broadcast setup, the send or either receive fails, including a 500 ms timeout. No
     * own-address or content filter is applied here.
     */
    public InetAddress GetServerIpAddr() {
        byte[] sendData;
        DatagramSocket udpSocket = null;
        InetAddress BroadcastAddr = null;
        sendData = "jwr2100".getBytes();
        try {
            BroadcastAddr = getBroadcastAddress(); //转换成广播地址的字符串
            Log.i("ipaddress", String.valueOf(BroadcastAddr));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            udpSocket = new DatagramSocket(22667);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (udpSocket != null) {
            try {
                udpSocket.setBroadcast(true);
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            }

            byte[] recvBuf = new byte[16];

            DatagramPacket dp1 = new DatagramPacket(sendData, sendData.length, BroadcastAddr, 22667);
            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
            try {
                udpSocket.send(dp1);
            } catch (IOException | IllegalArgumentException e) {
                udpSocket.close();
                e.printStackTrace();
                return null;
            }

            try {
                udpSocket.setSoTimeout(500);
            } catch (SocketException e) {
                udpSocket.close();
                e.printStackTrace();
                return null;
            }
            try {
                // The first datagram is only logged. The same packet object is reused, so the
                // second receive overwrites it.
                udpSocket.receive(packet);
            } catch (IOException e1) {
                udpSocket.close();
                e1.printStackTrace();
                return null;
            }

            Log.i("jwr ", "ip = " + packet.getAddress().toString());


            try {
                udpSocket.receive(packet);
            } catch (IOException e1) {
                e1.printStackTrace();
                udpSocket.close();
                return null;
            }

            Log.i("jwr ", "ip2 = " + packet.getAddress().toString());
            udpSocket.close();
            return packet.getAddress();
        }

        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address found across interfaces in enumeration order. It
     * returns an empty string when there is none or enumeration fails.
     */
    public String getIpAddressString() {
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }

        return "";
    }
}
