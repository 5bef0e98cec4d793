/*
 * Builds display and audio packets and sends them over UDP to one fixed address and port. Each
 * public send method serializes a bulk command header, with 32 bytes reserved for it. Video sends
 * add a video header and the JPEG after it. The result goes to Mnsp_Udpwrite, which cuts it into
 * transactions of at most 61408 payload bytes, each with its own MNSP header, and sends each one
 * through write. All sends share the one socket opened in the constructor, so once it is closed,
 * or if opening failed, every send returns false.
 */
package com.example.luke.t6dongle;

import android.graphics.Rect;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class UDPClient {
    /**
     * Destination address and port of every datagram, set once in the constructor.
     */
    private InetAddress Myserver_ip = null;
    private int server_port = 0;
    /**
     * Shared by all sends. It is null when binding failed or after close, and write then returns
     * false.
     */
    DatagramSocket mSocket = null;

    /**
     * The socket is bound locally to the same port number it sends to. If that local port is
     * already taken, construction only prints the exception and leaves the socket null.
     */
    public UDPClient(InetAddress ipaddr, int port) {
        Myserver_ip = ipaddr;
        server_port = port;
        try {
            mSocket = new DatagramSocket(server_port);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    // 定义发送数据报的目的ip和端口

    private boolean write(byte[] frame) {

        DatagramPacket packet = new DatagramPacket(frame, frame.length, Myserver_ip, server_port);

        if (mSocket != null) {
            try {
                mSocket.send(packet);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    // Splits the frame into 61408-byte transactions, each with its own MNSP header
    public boolean Mnsp_Udpwrite(byte[] frame, byte fenceid) {
        // Example: a 130000-byte frame gives two full chunks at offsets 0 and 61408, then a
        // 7184-byte remainder at offset 122816. Every header carries TotalLength 130000 and the
        // same XactId, so each piece is placed by XactOffset. An empty frame sends nothing and
        // returns true.
        int iframlen = frame.length;
        int isendcnt = iframlen / 61408;
        int iremcnt = iframlen % 61408;
        byte[] tmp = new byte[61408];
        int i = 0;

        while (isendcnt > 0) {
            MNSPXACTHDR mnspxxx = new MNSPXACTHDR();
            // Tag, type, header size and flags are identical in the full-chunk and remainder
            // branches, so change both together.
            mnspxxx.Tag = 1347636813;
            mnspxxx.XactType = 1;
            mnspxxx.HdrSize = 32;
            mnspxxx.XactId = fenceid;
            mnspxxx.Flags = 0;
            mnspxxx.PayloadLength = (short) 61408;
            mnspxxx.TotalLength = iframlen;
            mnspxxx.XactOffset = i;
            System.arraycopy(frame, i, tmp, 0, 61408);
            ByteBuffer mnsp_buff1 = mnspxxx.serialize(61408, tmp);
            i += 61408;
            isendcnt--;

            // A failed send stops at once: later chunks of this frame are never sent and the
            // caller gets false.
            boolean res = write(mnsp_buff1.array());
            if (!res)
                return false;
        }

        if (iremcnt > 0) {
            // The last piece gets its own exactly sized array, so no bytes past the end of the
            // frame are sent.
            byte[] last = new byte[iremcnt];
            MNSPXACTHDR mnspxxx = new MNSPXACTHDR();
            mnspxxx.Tag = 1347636813;
            mnspxxx.XactType = 1;
            mnspxxx.HdrSize = 32;
            mnspxxx.XactId = fenceid;
            mnspxxx.Flags = 0;
            mnspxxx.PayloadLength = (short) iremcnt;
            mnspxxx.TotalLength = iframlen;
            mnspxxx.XactOffset = i;
            System.arraycopy(frame, i, last, 0, iremcnt);
            ByteBuffer mnsp_buff1 = mnspxxx.serialize(iremcnt, last);
            boolean res = write(mnsp_buff1.array());
            if (!res)
                return false;
        }
        return true;
    }

    /**
     * Sends a JPEG for a sub-rectangle of a YUV framebuffer based at srcaddr, with the region size
     * taken from srcRect. It returns whatever Mnsp_Udpwrite returns.
     */
    public boolean FBDirectJpegFrame(int SourceWidth, int SourceHeight, Rect srcRect, byte[] jpegbuff, int fence, int srcaddr, int sendmode) {
        int cnt = 1024;
        // Pitch is the source width rounded up to a multiple of 32, so 1366 becomes 1376. The Y
        // plane size uses the height rounded the same way plus 1024. A 1366x768 source gives
        // 1376*768+1024 = 1057792, which is where the UV offset below begins.
        int src_stride = (SourceWidth + 31) / 32 * 32;
        int src_totalsize = src_stride * ((SourceHeight + 31) / 32 * 32) + cnt;
        int width = srcRect.right - srcRect.left;
        int height = srcRect.bottom - srcRect.top;
        int packdatalen;
        int src_offset;


        BULK_CMD_HEADER chead = new BULK_CMD_HEADER();
        chead.Signature = 0;// 4 BULK_OP Signature; /* Bulk Command Signature */
        // After the bulk header come the 48-byte video header, the JPEG, and then 1024 bytes the
        // allocation leaves zero. The same total goes into PayloadLength and PacketLength.
        packdatalen = jpegbuff.length + 48 + cnt;
        chead.PayloadLength = packdatalen; //7 4 UINT32 PayloadLength; /* Payload size for command */
        chead.PayloadAddress = sendmode;//6 4 UINT32 PayloadAddress; /* Payload target address */
        chead.PacketLength = chead.PayloadLength;//2 2 UINT16 PacketLength; /* Packet Length for MNSP bulk operations */
        ByteBuffer bb = chead.serialize(32);

        VIDEO_FBDIRECT_HEADER Vidhead = new VIDEO_FBDIRECT_HEADER();
        packdatalen = jpegbuff.length + 48 + cnt;
        Vidhead.Command = VIDEO_COMMAND.VIDEO_CMD_FB_DIRECT;
        Vidhead.PayloadSize = jpegbuff.length + cnt;
        Vidhead.FenceID = fence;
        Vidhead.TargetFormat = 0x6;//always 0x6 jpeg
        Vidhead.fbWidth = (short) width;
        Vidhead.fbHeight = (short) height;
        Vidhead.Y_RGB_Pitch = (short) src_stride;
        Vidhead.UV_Pitch = (short) src_stride;
        // The Y offset is row times pitch plus column. With left 10 and top 20 at pitch 1376 it is
        // srcaddr+27530.
        src_offset = (srcRect.top * Vidhead.Y_RGB_Pitch + srcRect.left);
        Vidhead.Y_RGB_Data_FB_Offset = srcaddr + src_offset;
        // The UV offset halves the row and the column and uses two bytes per UV pair, so the same
        // rectangle lands 10*1376+5*2 = 13770 bytes past the Y plane. An odd top or left is
        // rounded down by the integer division.
        src_offset = ((srcRect.top / 2) * Vidhead.UV_Pitch + (srcRect.left / 2) * 2);
        Vidhead.U_UV_Data_Offset = srcaddr + src_totalsize + src_offset;
        Vidhead.V_Data_Offset = 0;
        Vidhead.SourceFormat = 0xd;// YUV
        Vidhead.Flag = 0x0;   // 0

        ByteBuffer bb1 = Vidhead.serialize(jpegbuff, packdatalen);

        // The bulk header array and the video packet array are copied back to back, with 32 bytes
        // reserved ahead of the video packet.
        ByteBuffer mnsp_buff = ByteBuffer.allocate(packdatalen + 32);
        mnsp_buff.rewind();
        mnsp_buff.order(ByteOrder.LITTLE_ENDIAN);
        mnsp_buff.put(bb.array());
        mnsp_buff.put(bb1.array());

        // Only the low byte of the fence is used as the transaction id, so 300 becomes 44.
        boolean res = Mnsp_Udpwrite(mnsp_buff.array(), (byte) fence);
        if (!res)
            return false;
        return true;
    }

    /**
     * Uses the same packet layout and lengths as FBDirectJpegFrame, but for the whole frame. There
     * is no rectangle and no fbWidth or fbHeight, and the plane offsets start at srcaddr itself.
     */
    public boolean FilpJpegFrame(int SourceWidth, int SourceHeight, byte[] jpegbuff, int fence, int srcaddr, int sendmode) {
        int cnt = 1024;
        int src_stride = (SourceWidth + 31) / 32 * 32;
        int src_totalsize = src_stride * ((SourceHeight + 31) / 32 * 32) + cnt;
        int packdatalen;

        BULK_CMD_HEADER chead = new BULK_CMD_HEADER();
        chead.Signature = 0;// 4 BULK_OP Signature; /* Bulk Command Signature */
        packdatalen = jpegbuff.length + 48 + cnt;
        chead.PayloadLength = packdatalen; //7 4 UINT32 PayloadLength; /* Payload size for command */
        chead.PayloadAddress = sendmode;//6 4 UINT32 PayloadAddress; /* Payload target address */
        chead.PacketLength = chead.PayloadLength;//2 2 UINT16 PacketLength; /* Packet Length for MNSP bulk operations */
        ByteBuffer bb = chead.serialize(32);

        VIDEO_FLIP_HEADER Vidhead = new VIDEO_FLIP_HEADER();
        packdatalen = jpegbuff.length + 48 + cnt;
        Vidhead.Command = VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY;
        Vidhead.PayloadSize = jpegbuff.length + cnt;
        Vidhead.FenceID = fence;
        Vidhead.TargetFormat = 0x6;//always 0x6 jpeg
        Vidhead.Y_RGB_Pitch = (short) src_stride;
        Vidhead.UV_Pitch = (short) src_stride;
        Vidhead.Y_RGB_Data_FB_Offset = srcaddr;
        // The UV plane follows the Y plane at the padded size computed above, for example
        // srcaddr+1057792 for a 1366x768 source.
        Vidhead.U_UV_Data_Offset = Vidhead.Y_RGB_Data_FB_Offset + src_totalsize;
        Vidhead.V_Data_Offset = 0;
        Vidhead.SourceFormat = 0xd;// YUV
        Vidhead.Flag = 0x0;   // 0

        ByteBuffer bb1 = Vidhead.serialize(jpegbuff, packdatalen);

        ByteBuffer mnsp_buff = ByteBuffer.allocate(packdatalen + 32);
        mnsp_buff.rewind();
        mnsp_buff.order(ByteOrder.LITTLE_ENDIAN);
        mnsp_buff.put(bb.array());
        mnsp_buff.put(bb1.array());

        boolean res = Mnsp_Udpwrite(mnsp_buff.array(), (byte) fence);
        if (!res)
            return false;
        return true;
    }

    /**
     * Sends a JPEG to be shown at destX and destY with size destWidth by destHeight, using
     * PayloadAddress 8. The JPEG byte count travels in TargetFormat, and offset_in becomes the
     * transaction id.
     */
    public boolean JwrPreviewJpegFrame(int destX, int destY, int destWidth, int destHeight, byte[] jpegbuff, byte offset_in) {
        int cnt = 1024;
        int packdatalen;
        int mraln;

        int addr = 8;
        // Example: a 5000-byte JPEG gives 6072, which is rounded up to 6144, plus 32 is 6176.
        // PayloadSize is then 6128 and the outgoing frame is 6208 bytes, which fits in one
        // transaction.
        packdatalen = jpegbuff.length + 48 + cnt;

        // round up to a multiple of 1024
        if ((mraln = (packdatalen % cnt)) != 0)
            packdatalen += (cnt - mraln);
        packdatalen += 32;
        BULK_CMD_HEADER chead = new BULK_CMD_HEADER();
        chead.Signature = 0;// 4 BULK_OP Signature; /* Bulk Command Signature */
        chead.PayloadLength = packdatalen;//7 4 UINT32 PayloadLength; /* Payload size for command */
        chead.PayloadAddress = addr;//6 4 UINT32 PayloadAddress; /* Payload target address */
        chead.PacketLength = packdatalen;//2 2 UINT16 PacketLength; /* Packet Length for MNSP bulk operations */
        chead.Reserved2 = 0x0;
        ByteBuffer bb = chead.serialize(32);

        VIDEO_PREVIEW_HEADER Vidhead = new VIDEO_PREVIEW_HEADER();
        Vidhead.Command = VIDEO_COMMAND.VIDEO_CMD_PREVIEW;
        Vidhead.PayloadSize = packdatalen - 48;
        Vidhead.Width = (short) destWidth;
        Vidhead.Height = (short) destHeight;
        Vidhead.X = (short) destX;
        Vidhead.Y = (short) destY;
        Vidhead.TargetFormat = jpegbuff.length;
        Vidhead.Flag = 0x0;

        // The video buffer is packdatalen bytes long, and every byte after the header and the JPEG
        // stays zero.
        ByteBuffer bb1 = Vidhead.serialize(jpegbuff, packdatalen);

        ByteBuffer mnsp_buff = ByteBuffer.allocate(packdatalen + 32);
        mnsp_buff.rewind();
        mnsp_buff.order(ByteOrder.LITTLE_ENDIAN);
        mnsp_buff.put(bb.array());
        mnsp_buff.put(bb1.array());

        boolean res = Mnsp_Udpwrite(mnsp_buff.array(), offset_in);
        if (!res)
            return false;
        return true;
    }

    /**
     * Uses the same length rounding as JwrPreviewJpegFrame, but with PayloadAddress 9, the active
     * command, and the full source size at origin 0,0. It does not set Reserved2.
     */
    public boolean JwrActiveJpegFrame(int SourceWidth, int SourceHeight, byte[] jpegbuff, byte offset_in) {
        int cnt = 1024;
        int packdatalen;
        int mraln;

        int addr = 9;
        packdatalen = jpegbuff.length + 48 + cnt;

        // round up to a multiple of 1024
        if ((mraln = (packdatalen % cnt)) != 0)
            packdatalen += (cnt - mraln);
        packdatalen += 32;
        BULK_CMD_HEADER chead = new BULK_CMD_HEADER();
        chead.Signature = 0;// 4 BULK_OP Signature; /* Bulk Command Signature */
        chead.PayloadLength = packdatalen;//7 4 UINT32 PayloadLength; /* Payload size for command */
        chead.PayloadAddress = addr;//6 4 UINT32 PayloadAddress; /* Payload target address */
        chead.PacketLength = packdatalen;//2 2 UINT16 PacketLength; /* Packet Length for MNSP bulk operations */
        ByteBuffer bb = chead.serialize(32);

        VIDEO_PREVIEW_HEADER Vidhead = new VIDEO_PREVIEW_HEADER();
        Vidhead.Command = VIDEO_COMMAND.VIDEO_CMD_ACTIVE;
        Vidhead.PayloadSize = packdatalen - 48;
        Vidhead.Width = (short) SourceWidth;
        Vidhead.Height = (short) SourceHeight;
        Vidhead.X = 0;
        Vidhead.Y = 0;
        Vidhead.TargetFormat = jpegbuff.length;
        Vidhead.Flag = 0x0;

        ByteBuffer bb1 = Vidhead.serialize(jpegbuff, packdatalen);

        ByteBuffer mnsp_buff = ByteBuffer.allocate(packdatalen + 32);
        mnsp_buff.rewind();
        mnsp_buff.order(ByteOrder.LITTLE_ENDIAN);
        mnsp_buff.put(bb.array());
        mnsp_buff.put(bb1.array());

        boolean res = Mnsp_Udpwrite(mnsp_buff.array(), offset_in);
        if (!res)
            return false;
        return true;
    }

    /**
     * Sends raw audio behind a bulk header with Signature 3 and Reserved2 0x30, and no video
     * header. length sets both header lengths and the buffer size. If audiobuff is longer than
     * length, put throws BufferOverflowException; if it is shorter, the tail stays zero.
     */
    public boolean JwrAudioSent(byte[] audiobuff, int length, byte offset_in) {
        int packdatalen = length;
        int addr = 0;
        BULK_CMD_HEADER chead = new BULK_CMD_HEADER();
        chead.Signature = 0x3;// 4 BULK_OP Signature; /* Bulk Command Signature */
        chead.PayloadLength = packdatalen;//7 4 UINT32 PayloadLength; /* Payload size for command */
        chead.PayloadAddress = addr;//6 4 UINT32 PayloadAddress; /* Payload target address */
        chead.PacketLength = packdatalen;//2 2 UINT16 PacketLength; /* Packet Length for MNSP bulk operations */
        chead.Reserved2 = 0x30;
        ByteBuffer bb = chead.serialize(32);
        ByteBuffer mnsp_buff = ByteBuffer.allocate(packdatalen + 32);
        mnsp_buff.rewind();
        mnsp_buff.order(ByteOrder.LITTLE_ENDIAN);
        mnsp_buff.put(bb.array());
        mnsp_buff.put(audiobuff);
        boolean res = Mnsp_Udpwrite(mnsp_buff.array(), offset_in);
        if (!res)
            return false;
        return true;
    }

    /*
 *关闭 socket
 */
    public void close() {
        // Nulling the socket makes a second close do nothing, and makes later sends return false
        // instead of throwing.
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
