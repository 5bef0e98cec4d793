/*
 * Checks T6Socket's request and reply framing from the receiver's side of a loopback TCP pair.
 * Each test writes the receiver's replies before or while it calls a T6Socket method, so calls
 * that wait for data find it. It then reads back the requests the app sent and checks them with
 * control, which parses a 16-byte little-endian header followed by a 24-byte GET or 1024-byte SET
 * message. Helpers build EDID blocks and little-endian resolution tables in the layouts the app
 * reads.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The test plays the receiver on the far end of a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class T6SocketTest {
    private Socket app;
    private Socket receiver;
    private DataInputStream requests;
    private OutputStream replies;
    private T6Socket t6;

    @Before
    public void connect() throws Exception {
        // Port 0 takes any free port, with a backlog of 1; closing the server socket after accept
        // leaves both connected ends open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            receiver = server.accept();
        }
        requests = new DataInputStream(receiver.getInputStream());
        replies = receiver.getOutputStream();
        t6 = new T6Socket(app);
    }

    @After
    public void close() throws Exception {
        app.close();
        receiver.close();
    }

    private ByteBuffer next(int bytes) throws Exception {
        byte[] data = new byte[bytes];
        requests.readFully(data);
        // Little-endian order matches every header, message and reply field the tests read.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A control request: the 16-byte type, then the 24-byte GET or the 1024-byte SET message. */
    private ByteBuffer control(int bRequest) throws Exception {
        // Bit 7 of bRequest marks a read from the device, so 0x80, 0x84, 0x85 and 0x89 parse as
        // GET, and 0x12, 0x03, 0x31, 0x24 and 0x23 parse as SET.
        boolean get = (bRequest & 0x80) != 0;
        ByteBuffer type = next(16);
        assertEquals(get ? 2 : 1, type.getInt(0));
        assertEquals(get ? 24 : 1024, type.getInt(4));
        ByteBuffer message = next(get ? 24 : 1024);
        // 0xC0 and 0x40 are the USB vendor request types for device-to-host and host-to-device;
        // bRequest is the low byte at offset 4, and callers read the data length at offset 16.
        assertEquals(get ? 0xC0 : 0x40, message.getInt(0));
        assertEquals(bRequest, message.getInt(4) & 0xFF);
        return message;
    }

    private static byte[] edid() {
        byte[] edid = new byte[128];
        byte[] header = {0, -1, -1, -1, -1, -1, -1, 0};
        System.arraycopy(header, 0, edid, 0, 8);
        // Bytes 18 and 19 are the EDID version and revision, 1.3 here.
        edid[18] = 1;
        edid[19] = 3;
        edid[0x36] = 0x02; // first timing: 1920 x 1080
        // Each size is a low byte plus a high nibble: horizontal 0x7 << 8 | 0x80 = 1920 from bytes
        // 0x3A and 0x38, vertical 0x4 << 8 | 0x38 = 1080 from bytes 0x3D and 0x3B.
        edid[0x36 + 2] = (byte) 0x80;
        edid[0x36 + 4] = 0x70;
        edid[0x36 + 5] = 0x38;
        edid[0x36 + 7] = 0x40;
        return withChecksum(edid);
    }

    private static byte[] withChecksum(byte[] edid) {
        int sum = 0;
        for (int i = 0; i < 127; i++) {
            sum += edid[i];
        }
        // Setting the last byte to minus the sum of the others makes all 128 bytes add to 0 modulo
        // 256, the EDID checksum rule.
        edid[127] = (byte) -sum;
        return edid;
    }

    private int edidResult(byte[] edid) throws Exception {
        // The reply goes in first because GetDisplayEdid blocks until it has read it; its GET
        // request waits in the socket buffer until control reads it after the call returns.
        replies.write(edid);
        int result = t6.GetDisplayEdid(new byte[128]);
        assertEquals(128, control(0x80).getInt(16));
        return result;
    }

    @Test
    public void edidIsCheckedForHeaderVersionAndChecksum() throws Exception {
        // Results traced here: 0 for a valid block, 1 for a bad header, 2 for a bad version or
        // revision, 3 for a bad checksum.
        assertEquals(0, edidResult(edid()));
        byte[] bad = edid();
        bad[7] = 1;
        assertEquals(1, edidResult(withChecksum(bad)));
        bad = edid();
        bad[18] = 2;
        assertEquals(2, edidResult(withChecksum(bad)));
        bad = edid();
        bad[19] = 2; // revision 2 needs the preferred timing bit
        assertEquals(2, edidResult(withChecksum(bad)));
        bad[24] = 0x02;
        assertEquals(0, edidResult(withChecksum(bad)));
        bad = edid();
        // Bumping the checksum byte without recomputing it leaves the sum at 1, which gives 3.
        bad[127]++;
        assertEquals(3, edidResult(bad));

        // Only the given bytes are parsed and no request is sent; width and height come back as
        // longs at offsets 0 and 8.
        ByteBuffer size = t6.GetOptimalResolution(edid());
        assertEquals(1920, size.getLong(0));
        assertEquals(1080, size.getLong(8));
    }

    private static byte[] timingTable() {
        ByteBuffer table = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Two 32-byte entries, each with the value 60 at offset 4, width at 8 and height at 16;
        // the second entry's last byte, 0x5A, shows that the whole entry was copied.
        table.putShort(4, (short) 60).putShort(8, (short) 1280).putShort(16, (short) 720);
        table.putShort(32 + 4, (short) 60).putShort(32 + 8, (short) 1920).putShort(32 + 16, (short) 1080);
        table.put(32 + 31, (byte) 0x5A);
        return table.array();
    }

    @Test
    public void resolutionTablesGiveTheAskedEntryAndIndex() throws Exception {
        // The 4-byte count 2 answers GET 0x84; then 64 table bytes (2 entries of 32) answer GET
        // 0x89.
        replies.write(new byte[] {2, 0, 0, 0});
        replies.write(timingTable());
        byte[] timing = new byte[32];
        assertEquals(0, t6.GetResolutionTiming(1920, 1080, timing));
        assertEquals(4, control(0x84).getInt(16));
        assertEquals(64, control(0x89).getInt(16));
        assertArrayEquals(Arrays.copyOfRange(timingTable(), 32, 64), timing);

        replies.write(new byte[] {3, 0, 0, 0});
        ByteBuffer table = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 3; i++) {
            // Entries here are 8 bytes: an index byte at 0, width at 2 and height at 4; 1600 x 600
            // is the second entry, whose index is 8.
            table.put(i * 8, (byte) (7 + i)).putShort(i * 8 + 2, (short) (800 * (i + 1))).putShort(i * 8 + 4, (short) 600);
        }
        replies.write(table.array());
        assertEquals(8, t6.GetResolutionindex(1600, 600));
        control(0x84);
        assertEquals(24, control(0x85).getInt(16));
    }

    @Test
    public void videoTimingAndAudioSetupSendTheirRequestsInOrder() throws Exception {
        byte[] timing = Arrays.copyOfRange(timingTable(), 32, 64);
        // SET requests get no reply, so nothing is written first; the 32 timing bytes travel at
        // message offset 24.
        assertTrue(t6.SetVideoTiming(timing));
        ByteBuffer sent = control(0x12);
        assertEquals(32, sent.getInt(16));
        assertArrayEquals(timing, Arrays.copyOfRange(sent.array(), 24, 56));
        assertEquals(1, control(0x03).getInt(12)); // monitor power on
        control(0x31);                              // software ready

        // SetAudioCommand sends 0x24 with a 16-byte payload starting with 1, then one 0x23 per
        // channel with the channel number in the first data byte.
        assertTrue(t6.SetAudioCommand());
        ByteBuffer command = control(0x24);
        assertEquals(16, command.getInt(16));
        assertEquals(1, command.get(24));
        assertEquals(1, control(0x23).get(24));     // channel 1 volume
        assertEquals(2, control(0x23).get(24));     // channel 2 volume
    }

    /** The rest of a reply, sent once the app is already waiting for it. */
    private void later(final byte[] rest) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The pause lets the app consume the first part and block on the rest, so the
                    // read has to resume after a partial reply.
                    Thread.sleep(200);
                    replies.write(rest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Test
    public void repliesInPiecesAreReadWholeAndAnEndedOneFails() throws Exception {
        byte[] edid = edid();
        replies.write(edid, 0, 64);
        later(Arrays.copyOfRange(edid, 64, 128));
        // A result of 0 shows that the two halves were joined into one valid block.
        assertEquals(0, t6.GetDisplayEdid(new byte[128]));
        control(0x80);

        byte[] report = timingTable();
        // InterrupRead takes a 4-byte length (64 here) and then that many bytes, which also arrive
        // in two pieces.
        replies.write(new byte[] {64, 0, 0, 0});
        replies.write(report, 0, 32);
        later(Arrays.copyOfRange(report, 32, 64));
        byte[] read = new byte[64];
        assertEquals(0, t6.InterrupRead(read, 100));
        assertArrayEquals(report, read);

        replies.write(new byte[] {5, 0, 0, 0, 7, 0, 0, 0});
        // Shutting down output ends the app's stream after 8 bytes, so GetT6ScreenInfo meets end
        // of stream before its reply is whole and returns -1 instead of blocking.
        receiver.shutdownOutput();
        assertEquals(-1, t6.GetT6ScreenInfo(new int[4]));
    }
}
