/*
 * Sends one frame through FilpJpegFrame to the client's own loopback port, receives the datagrams
 * back on the client's socket and rebuilds the frame from their offset fields. Each datagram opens
 * with a 32-byte little-endian header carrying the payload size, total frame length and payload
 * offset. After close the client refuses to send.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/** On loopback the client's own socket is bound to the port it sends to, so it receives its frames. */
public class UDPClientTest {
    @Test
    public void flipFrameGoesOutAsTransactionsAndCloseEndsSending() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that was just free.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        UDPClient client = new UDPClient(InetAddress.getLoopbackAddress(), port);
        // A 1 MiB receive buffer holds both datagrams, which are all sent before any is read; the
        // 5-second timeout makes a lost datagram fail the test instead of hanging it.
        client.mSocket.setReceiveBufferSize(1 << 20);
        client.mSocket.setSoTimeout(5000);
        byte[] jpeg = new byte[100000];
        new Random(1).nextBytes(jpeg);

        assertTrue(client.FilpJpegFrame(1920, 1080, jpeg, 0x1234, 0, 0));

        // 32-byte command header, 48-byte video header, the JPEG, 1024 zero bytes.
        byte[] frame = new byte[32 + 48 + jpeg.length + 1024];
        int received = 0;
        int transactions = 0;
        while (received < frame.length) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            client.mSocket.receive(packet);
            ByteBuffer xact = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1347636813, xact.getInt(0));
            // Byte 6 matches the low byte of the frame id 0x1234 passed in.
            assertEquals(0x34, xact.get(6));
            // The payload size is an unsigned 16-bit field, so a datagram carries at most 65535
            // bytes, and the 101104-byte frame (32 + 48 + 100000 + 1024) needs two.
            int payload = xact.getShort(8) & 0xFFFF;
            assertEquals(packet.getLength() - 32, payload);
            assertEquals(frame.length, xact.getInt(12));
            // Each datagram's offset must equal the bytes received before it, so datagrams must
            // arrive in order.
            assertEquals(received, xact.getInt(16));
            System.arraycopy(packet.getData(), 32, frame, received, payload);
            received += payload;
            transactions++;
        }
        assertEquals(2, transactions);
        assertArrayEquals(jpeg, Arrays.copyOfRange(frame, 80, 80 + jpeg.length));

        client.close();
        assertFalse(client.FilpJpegFrame(1920, 1080, jpeg, 0x1235, 0, 0));
    }
}
