/*
 * Byte codes for vendor requests, one constant per operation.
 */
package com.example.luke.t6dongle;

interface VENDOR_REQ
{
    byte  SPI_ROM_WRITE	                     =     0x1;
    byte  I2C_WRITE		                     =     0x2;
    byte  SET_MONITOR_CTRL		          	 =     0x3;
    byte  SET_CURSOR1_POS		          	 =     0x4;
    byte  SET_CURSOR1_STATE		             =     0x5;
    byte  SET_CURSOR2_POS		          	 =     0x6;
    byte  SET_CURSOR2_STATE		             =     0x7;
    byte  SET_RESOLUTION		             =     0x8;
    byte  SET_CURSOR_SHAPE		             =     0x9;

    /**
     * The values are not in numeric order, so when adding a code, check for a clash by value
     * rather than by position.
     */
    byte  SET_CANCEL_BULK_OUT		         =     0x14;
    byte  SET_CURSOR1_SHAPE		             =     0x10;
    byte  SET_CURSOR2_SHAPE		             =     0x11;
    byte  SET_RESOLUTION_DETAIL_TIMING       =     0x12;
    byte  WRITE_ROM_DATA		             =	   0x13;
    byte  AUD_SET_NODE_VALUE                 =     0x23;	// including write cmd
    byte  AUD_SET_ENGINE_STATE	             =     0x24;	// Audio On/Off control register
    byte  SET_SOFTWARE_READY                 =     0x31;
    byte  QUERY_SECTION_DATA			     =     (byte)0xB3;

    /**
     * Codes from 0x80 up exceed Java's signed byte range, so they are cast and stored as
     * negatives; 0x80 becomes -128. Compare them as bytes, because an int literal such as 0x80
     * will not equal them.
     */
    byte  SPI_ROM_READ		                 =     (byte)0x82;
    byte  I2C_READ	                         =     (byte)0x81;
    byte  GET_EDID                           =     (byte)0x80;
    byte  GET_MAC_ID	                     =     (byte)0x83;
    byte  GET_RESOLUTION_TIMING_TABLE        =    (byte)0x89;
    byte  GET_RESOLUTION_TABLE_DATA          =    (byte)0x85;
    byte  GET_RESOLUTION_TABLE_NUM           =    (byte)0x84;
    byte  QUERY_MONITOR_CONNECTION_STATUS    =    (byte)(0x87);
    byte  RESET_JPEG_ENGINE                  =    (byte)(0x86);
    byte  QUERY_VIDEO_RAM_SIZE               =    (byte)(0x88);
}
