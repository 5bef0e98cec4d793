/*
 * Lays out a control read request as six little-endian ints, in field order, in a fixed 24-byte
 * buffer.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A control read: six little-endian ints, 24 bytes.
 */
class MCT_USB_CTRL_MSG_GET {
    int bmRequestType;
    int bRequest;
    int wValue;
    int wIndex;
    int get_size;
    int timeout;

    /**
     * The buffer comes back with its position at 24, its end, so a caller must flip or rewind it
     * before reading from it or sending it.
     */
    public ByteBuffer serialize() {
        ByteBuffer buf = ByteBuffer.allocate(24);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bmRequestType);
        buf.putInt(bRequest);
        buf.putInt(wValue);
        buf.putInt(wIndex);
        buf.putInt(get_size);
        buf.putInt(timeout);
        return buf;
    }
}
