/*
 * Fixed 32-byte header whose serialize writes the fields in declaration order, little-endian, then
 * a payload, into one new buffer.
 */
package com.example.luke.t6dongle;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MNSPXACTHDR{
    int Tag;
    byte XactType;
    byte HdrSize;
    byte XactId;
    byte Flags;
    short PayloadLength;
    byte Rsvd_0Ah[] = new byte[2];
    int TotalLength;
    int XactOffset;
    byte Rsvd_14h[] = new byte[12];

    public ByteBuffer serialize(int size,byte[] payload)
    {
        // Header bytes are 4+1+1+1+1+2+2+4+4+12 = 32. A payload longer than size throws
        // BufferOverflowException, and the buffer is returned with its position after the payload,
        // not flipped.
        ByteBuffer buf = ByteBuffer.allocate(32+size);
        ((Buffer) buf).clear();
        ((Buffer) buf).rewind();
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putInt(Tag);
        buf.put(XactType);
        buf.put(HdrSize);
        buf.put(XactId);
        buf.put(Flags);
        buf.putShort(PayloadLength);
        buf.put(Rsvd_0Ah);
        buf.putInt(TotalLength);
        buf.putInt(XactOffset);
        buf.put(Rsvd_14h);
        buf.put(payload);
        return buf;
    }
};
