/*
 * Stand-in for the projector receiver (a device, not rebuilt here). It takes the app's TCP session
 * on port 22668: each request is a 16-byte little-endian header (type, data size, address, 4 spare
 * bytes) and what follows it. Type 8 (open) is answered with a 4-byte 0; type 12 (bulk) carries a
 * 32-byte command header, a 48-byte video header, the JPEG and 1024 zero bytes, and the JPEG is
 * written into the given folder as frame-N.jpg; type 5 (close) ends the session; any other type's
 * data is skipped. It also answers the probe "jwr2100" on UDP 22667 with its name when it can bind
 * that port (on its own host or network namespace).
 *
 * Start: java stubs/receiver/ProjectorReceiver.java FOLDER [ADDRESS [NAME]]   (ADDRESS: 127.0.0.1)
 */
package receiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ProjectorReceiver implements Runnable {
    public static final int TCP_PORT = 22668;
    public static final int UDP_PORT = 22667;

    private final File folder;
    private final ServerSocket server;
    private final String name;
    private int frames;
    /** Sessions ended by a close request. */
    public volatile int closes;

    public ProjectorReceiver(File folder, InetAddress address, String name) throws IOException {
        this.folder = folder;
        this.name = name;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, TCP_PORT));
        try {
            answerProbes(new DatagramSocket(new InetSocketAddress(address, UDP_PORT)));
        } catch (IOException e) {
            System.err.println("UDP " + UDP_PORT + " not bound, probes unanswered: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        new ProjectorReceiver(new File(args[0]), address, args.length > 2 ? args[2] : "Projector").run();
    }

    /** Takes sessions one after another until the server socket is closed. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                session(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException e) {
                System.err.println("session ended: " + e);
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void session(DataInputStream in, OutputStream out) throws IOException {
        byte[] header = new byte[16];
        while (true) {
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int type = fields.getInt();
            int size = fields.getInt();
            if (type == 5) {
                closes++;
                return;
            }
            if (type == 8) {
                out.write(new byte[4]);
                out.flush();
                continue;
            }
            byte[] data = new byte[size];
            in.readFully(data);
            if (type == 12) {
                writeFrame(data);
            }
        }
    }

    private void writeFrame(byte[] data) throws IOException {
        int jpegLength = data.length - 32 - 48 - 1024;
        File part = new File(folder, "frame.part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data, 32 + 48, jpegLength);
        }
        part.renameTo(new File(folder, "frame-" + frames++ + ".jpg"));
    }

    private void answerProbes(final DatagramSocket udp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16];
                byte[] reply = name.getBytes(StandardCharsets.UTF_8);
                while (!server.isClosed()) {
                    try {
                        DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                        udp.receive(probe);
                        if ("jwr2100".equals(new String(buffer, 0, probe.getLength(), StandardCharsets.UTF_8))) {
                            udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        System.err.println("UDP: " + e);
                    }
                }
                udp.close();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
