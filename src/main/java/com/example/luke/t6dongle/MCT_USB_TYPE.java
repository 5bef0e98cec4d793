package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 16-byte little-endian header in front of every request: three ints and 4 reserved bytes.
 */
class MCT_USB_TYPE {
    int UsbType;
    int DataSize;
    int IpAddr;
    byte Reserved[] = new byte[4];

    public ByteBuffer serialize() {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(UsbType);
        buf.putInt(DataSize);
        buf.putInt(IpAddr);
        buf.put(Reserved);
        return buf;
    }
}
