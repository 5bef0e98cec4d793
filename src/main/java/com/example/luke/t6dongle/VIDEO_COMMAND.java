/*
 * Command codes 0 to 9 for the Command field of the video headers; the sending code uses
 * FLIP_PRIMARY, FB_DIRECT, PREVIEW and ACTIVE, all positive so widening keeps them.
 */
package com.example.luke.t6dongle;

interface VIDEO_COMMAND {
    byte   VIDEO_CMD_NO_OP                 =     (byte)0x0;
    byte   VIDEO_CMD_CLIP_PRIMARY          =     (byte)0x1;
    byte   VIDEO_CMD_CLIP_SECONDARY        =     (byte)0x2;
    byte   VIDEO_CMD_FLIP_PRIMARY          =	   (byte)0x3;
    byte   VIDEO_CMD_FLIP_SECONDARY        =     (byte)0x4;
    byte   VIDEO_CMD_BLT_SOURCETOMEM       =     (byte)0x5;
    byte   VIDEO_CMD_BLT_MEMTOMEM		   =     (byte)0x6;
    byte   VIDEO_CMD_FB_DIRECT	           =     (byte)0x7;
    byte   VIDEO_CMD_PREVIEW		       =     (byte)0x8;
    byte   VIDEO_CMD_ACTIVE		           =     (byte)0x9;
}
