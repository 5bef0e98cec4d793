/*
 * Holds display resolution info decoded from a little-endian byte array; every field starts at
 * zero and clientName is 7 bytes.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class USBD_DISPLAY_RESOLUTION_INFO {
    byte potocolver;
    byte Reduced;
    int Width;
    int Height;
    int Frequency;
    byte clientName[];

    USBD_DISPLAY_RESOLUTION_INFO() {

        clientName = new byte[7];
        potocolver = 0;
        Reduced = 0;
        Width = 0;
        Height = 0;
        Frequency = 0;
    }

    /**
     * Reads 15 bytes in order: two single bytes, three 16-bit values widened to int, then 7 name
     * bytes. Shorter input throws BufferUnderflowException.
     */
    public void Deserialize(byte data[]) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        potocolver = buffer.get();
        Reduced = buffer.get();
        Width = buffer.getShort();
        Height = buffer.getShort();
        Frequency = buffer.getShort();
        buffer.get(clientName, 0, 7);
    }
}
