package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The bulk command header: five little-endian ints, then zeros up to size bytes.
 */
class BULK_CMD_HEADER {
    int Signature;
    int PayloadLength;
    int PayloadAddress;
    int PacketLength;
    int Reserved2;

    public ByteBuffer serialize(int size) {
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(Signature);
        buf.putInt(PayloadLength);
        buf.putInt(PayloadAddress);
        buf.putInt(PacketLength);
        buf.putInt(Reserved2);
        return buf;
    }
}
