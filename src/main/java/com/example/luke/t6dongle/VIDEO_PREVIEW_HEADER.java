/*
 * Packs a video preview header (command, sizes, fence, formats, dimensions, position, padding and
 * a flag) into one fixed 48-byte little-endian block, with a payload written right after it in the
 * same buffer.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VIDEO_PREVIEW_HEADER  
{
    int Command;
    int PayloadSize;
    int FenceID;
    int TargetFormat;

    short Width;
    short Height;

    short X;
    short Y;

    int SourceFormat;
    /**
     * The 19 zero bytes take the header from 28 to 47 bytes, so Flag sits at offset 47 and the
     * payload starts at 48.
     */
    byte[] Padding=new byte[19];
    byte Flag;

    // Little-endian header fields followed by the payload
    public  ByteBuffer serialize(byte[] data,int size){

        // size must cover the 48 header bytes plus data.length, or a put throws
        // BufferOverflowException; the buffer is returned with its position after the last byte
        // written, not flipped.
        ByteBuffer buff= ByteBuffer.allocate(size);
        buff.clear();
        buff.rewind();
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.putInt(Command);
        buff.putInt(PayloadSize);
        buff.putInt(FenceID);
        buff.putInt(TargetFormat);
        buff.putShort(Width);
        buff.putShort(Height);
        buff.putShort(X);
        buff.putShort(Y);
        buff.putInt(SourceFormat);
        buff.put(Padding);
        buff.put(Flag);
        buff.put(data);

        return buff;
    }
}
