/*
 * Video header for a whole-frame flip; lacking the width and height fields, its padding grows to
 * 11 bytes so it still totals 48.
 */
package com.example.luke.t6dongle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VIDEO_FLIP_HEADER
{
    int Command;
    int PayloadSize;
    int FenceID;
    int  TargetFormat;

    short Y_RGB_Pitch;
    short UV_Pitch;
    int Y_RGB_Data_FB_Offset;
    int U_UV_Data_Offset;
    int V_Data_Offset;
    int SourceFormat;
    byte Padding[] = new byte[11];
    byte Flag;   // 0x0

    /**
     * Writes the header and then the data into a zero-filled buffer of cnt bytes. If cnt is below
     * 48 plus data.length, it throws BufferOverflowException.
     */
    public ByteBuffer serialize(byte data[],int cnt) {
        ByteBuffer buff = ByteBuffer.allocate(cnt);
        buff.clear();
        buff.rewind();
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(Command);
        buff.putInt(PayloadSize);
        buff.putInt(FenceID);
        buff.putInt(TargetFormat);
        buff.putShort(Y_RGB_Pitch);
        buff.putShort(UV_Pitch);
        buff.putInt(Y_RGB_Data_FB_Offset);
        buff.putInt(U_UV_Data_Offset);
        buff.putInt(V_Data_Offset);
        buff.putInt(SourceFormat);
        buff.put(Padding);
        buff.put(Flag);
        buff.put(data);
        return buff;
    }
}
