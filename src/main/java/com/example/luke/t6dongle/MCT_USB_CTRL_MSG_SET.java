/*
 * Lays out a control write request as six little-endian ints followed by the whole data array,
 * filling exactly 1024 bytes.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A control write: six little-endian ints, then data, 1024 bytes in all.
 */
class MCT_USB_CTRL_MSG_SET {
    int bmRequestType;
    int bRequest;
    int wValue;
    int wIndex;
    int send_size;
    int timeout;
    /**
     * Sized 1000 so that the 24-byte header plus data fill the 1024-byte buffer; a longer array
     * would make serialize's put throw BufferOverflowException.
     */
    byte data[] = new byte[1024 - 24];

    public ByteBuffer serialize() {
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bmRequestType);
        buf.putInt(bRequest);
        buf.putInt(wValue);
        buf.putInt(wIndex);
        buf.putInt(send_size);
        buf.putInt(timeout);
        buf.put(data);
        return buf;
    }
}
