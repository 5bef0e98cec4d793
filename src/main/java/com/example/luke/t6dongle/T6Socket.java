/*
 * Drives a display dongle over a socket by framing each request as a 16-byte type header, where
 * the UsbType code selects the operation and DataSize announces any payload that follows. Simple
 * commands send only that header, while query commands then block on DataInputStream.readFully for
 * a fixed-size little-endian reply. controlTransfer carries vendor GET and SET requests, and the
 * bulkTransfer helpers send frame and audio payloads behind a 32-byte bulk header. The socket and
 * video_interface are the shared state, and SetRomDispInterface sets video_interface for the EDID,
 * resolution, power and flip calls. Every call writes and then reads directly on the socket with
 * no synchronization, so a request and its reply must not interleave with another thread's.
 */
package com.example.luke.t6dongle;

import android.graphics.Rect;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class T6Socket{

    /**
     * Connection every request goes through. Each helper that does I/O checks it for null and then
     * skips all reads and writes, returning 0 or nothing instead of an error.
     */
    Socket myclientSocket;
    private static final String TAG = "jwr2100";
	 /**
	  * Display interface selector sent with control requests and used to pick the flip command. It
	  * stays 0 until SetRomDispInterface changes it.
	  */
	 private byte video_interface = 0;
	 
	



	public T6Socket(Socket myclientSocket){
		this.myclientSocket = myclientSocket;
		video_interface = 0;
	}
	/**
	 * Sends command 8 with no payload and returns the 4-byte little-endian reply. It returns -1 on
	 * an I/O error, and 0 when the socket is null, which cannot be told apart from a device reply
	 * of 0.
	 */
	public int t6UsbDongleOpen(){
		  int ret = 0;
          byte[] buffer = new byte[ 1 * 4 ];
          MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
          sendmessage.UsbType = 8;
          sendmessage.DataSize = 0;
          sendmessage.IpAddr =0;
          ByteBuffer bbuffer = sendmessage.serialize();

          if(myclientSocket == null)
             return 0;

          try {
              myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 );
              myclientSocket.getOutputStream().flush();
              // A fresh DataInputStream wraps the same socket stream on each call. readFully
              // blocks until all 4 bytes arrive, and an early end of stream raises EOFException,
              // which is caught here as an IOException and returns -1.
              new DataInputStream(myclientSocket.getInputStream()).readFully(buffer, 0, buffer.length);
              ret = Byte2Int(buffer, 4, 0);

          } catch (IOException e) {
              e.printStackTrace();
              return -1;
          }

         return ret;
	}
	/**
	 * Same request and reply shape as t6UsbDongleOpen, but with command code 13.
	 */
	public int GetSoketCounter(){
		  int ret = 0;
          byte[] buffer = new byte[ 1 * 4 ];
          MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
          sendmessage.UsbType = 13;
          sendmessage.DataSize = 0;
          sendmessage.IpAddr =0;
          ByteBuffer bbuffer = sendmessage.serialize();

          if(myclientSocket == null)
             return 0;

          try {
              myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 );
              myclientSocket.getOutputStream().flush();
              new DataInputStream(myclientSocket.getInputStream()).readFully(buffer, 0, buffer.length);
              ret = Byte2Int(buffer, 4, 0);

          } catch (IOException e) {
              e.printStackTrace();
              return -1;
          }

         return ret;
	}
	/**
	 * Command 10 with DataSize 16: the header and four little-endian ints go out in one 32-byte
	 * write, so the payload always follows its header directly. For example, width 1920 is sent as
	 * the bytes 80 07 00 00. Write failures are only printed and the caller is not told.
	 */
	public void SetT6ScreenInfo(int width, int height ,int format ,int rotate){
		  MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 10;
          sendmessage.DataSize = 16;
          sendmessage.IpAddr =0;

          ByteBuffer bbuffer = sendmessage.serialize();
          ByteBuffer hbuffer = ByteBuffer.allocate(16 + 16);
          ((Buffer) hbuffer).rewind();
          // The order is set before the putInt calls so that the four ints are little-endian. The
          // byte-array put that comes first is not affected by the order.
          hbuffer.order(ByteOrder.LITTLE_ENDIAN);
          hbuffer.put(bbuffer.array());
          hbuffer.putInt(width);
          hbuffer.putInt(height);
          hbuffer.putInt(format);
          hbuffer.putInt(rotate);
          if(myclientSocket == null)
              return;

           try {
               myclientSocket.getOutputStream().write(hbuffer.array(), 0, 32 );
               myclientSocket.getOutputStream().flush();
           } catch (IOException e) {
               e.printStackTrace();
           }

		 

	}
	/**
	 * Command 11 expects a 20-byte reply: a status int, which is returned, followed by four ints
	 * copied into data[0..3]. data must have at least four elements, and it is left untouched if
	 * the read fails or the socket is null.
	 */
	public int GetT6ScreenInfo(int[] data){

		int ret = 0;
        byte[] buffer = new byte[ 4 +16 ];
        MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
        sendmessage.UsbType = 11;
        sendmessage.DataSize = 0;
        sendmessage.IpAddr =0;
        ByteBuffer bbuffer = sendmessage.serialize();

        if(myclientSocket == null)
           return 0;

        try {
            myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 );
            myclientSocket.getOutputStream().flush();
            new DataInputStream(myclientSocket.getInputStream()).readFully(buffer, 0, buffer.length);
            ret = Byte2Int(buffer, 4, 0);
            data[0] = Byte2Int(buffer, 4, 4);
            data[1] = Byte2Int(buffer, 4, 8);
            data[2] = Byte2Int(buffer, 4, 12);
            data[3] = Byte2Int(buffer, 4, 16);
            // The fourth value is the one logged as the rotation.
            Log.d(TAG,"screen info rotate = " + data[3]);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

       return ret;
	}

	/**
	 * Header-only command 7 with DataSize 0. Nothing is read back, and write errors are printed
	 * rather than reported.
	 */
	public void waitpacket(){

		 MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 7;
          sendmessage.DataSize = 0;
          sendmessage.IpAddr =0;
          
          ByteBuffer bbuffer = sendmessage.serialize();
     
          if(myclientSocket == null)
              return;

           try {
               myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); 
               myclientSocket.getOutputStream().flush();                 
           } catch (IOException e) {
               e.printStackTrace();
           }
	}

	/**
	 * Header-only command 14. Like waitpacket, it reads no reply and does not report failures.
	 */
	public void addsurface(){
		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 14;
        sendmessage.DataSize = 0;
        sendmessage.IpAddr =0;
        
        ByteBuffer bbuffer = sendmessage.serialize();
   
        if(myclientSocket == null)
            return;

         try {
             myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); 
             myclientSocket.getOutputStream().flush();                 
         } catch (IOException e) {
             e.printStackTrace();
         }
	}

	/**
	 * Header-only command 15, sent and flushed with no reply read.
	 */
	public void deletsurface(){
		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 15;
        sendmessage.DataSize = 0;
        sendmessage.IpAddr =0;
        
        ByteBuffer bbuffer = sendmessage.serialize();
   
        if(myclientSocket == null)
            return;

         try {
             myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); 
             myclientSocket.getOutputStream().flush();                 
         } catch (IOException e) {
             e.printStackTrace();
         }
	}
	public int UsbGetAoapid(){
		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 33;
       sendmessage.DataSize = 0;
       
       sendmessage.serialize();
      
       
       return 0;
	}
	public void UsbAudioOn(){
		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 34;
     sendmessage.DataSize = 0;
     
     sendmessage.serialize();
    
     
	}
	/**
	 * Sends command 5 only. The socket itself is not closed here, so the caller still owns it and
	 * must close it.
	 */
	public void close(){
		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
		  sendmessage.UsbType = 5;
        sendmessage.DataSize = 0;
        sendmessage.IpAddr =0;
        
        ByteBuffer bbuffer = sendmessage.serialize();
   
        if(myclientSocket == null)
            return;

         try {
             myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); 
             myclientSocket.getOutputStream().flush();                 
         } catch (IOException e) {
             e.printStackTrace();
         }


	}
	/**
	 * 0xC0 sends a GET and reads length bytes into buffer. 0x40 sends a SET carrying length
	 * bytes of buffer. Any other requestType sends nothing. Returns -1 only on IOException,
	 * otherwise 0, never a byte count, and also 0 when the socket is null.
	 */
	private int controlTransfer(int requestType, int request, int value, int index, 
            byte[] buffer, int length, int timeout){

		if( requestType == 0xC0 )	                /* GET */
        {
			MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
            MCT_USB_CTRL_MSG_GET ctrl_msg_get = new MCT_USB_CTRL_MSG_GET();

            //send DATA_TYPE
            sendmessage.UsbType = 2; //set usb type
            // DataSize 24 matches the 4 * 6 bytes of the GET message that is written right after
            // the type header.
            sendmessage.DataSize = 24;
            sendmessage.IpAddr =0;
            ByteBuffer bbuffer = sendmessage.serialize();

            //send usb ctrl msg
            ctrl_msg_get.bmRequestType = requestType;
            ctrl_msg_get.bRequest = request;
            ctrl_msg_get.wValue = value;
            ctrl_msg_get.wIndex = index;
            ctrl_msg_get.get_size = length;
            ctrl_msg_get.timeout = timeout;
            ByteBuffer pbuffer = ctrl_msg_get.serialize();

            if(myclientSocket != null)
            {
                try {
                    myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); //send data type
                    myclientSocket.getOutputStream().write(pbuffer.array(), 0, 4 * 6); //send the usb ctrl msg  
                    myclientSocket.getOutputStream().flush();
                    // The reply goes straight into the caller's buffer, which must hold at least
                    // length bytes. The call blocks until exactly length bytes have arrived.
                    new DataInputStream(myclientSocket.getInputStream()).readFully(buffer, 0, length);
                } catch (IOException e) {
                	e.printStackTrace();
                	return -1;
                }
            }
          }
        else if( requestType == 0x40 )                      /* SET */
        {
        	MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
            MCT_USB_CTRL_MSG_SET ctrl_msg_set = new MCT_USB_CTRL_MSG_SET();

            //send DATA_TYPE
            sendmessage.UsbType = 1; //set usb type
            // A SET always announces and writes a 1024-byte message, whatever length is. The real
            // data size travels inside the message as send_size.
            sendmessage.DataSize = 1024; 
            sendmessage.IpAddr = 0;
            ByteBuffer bbuffer = sendmessage.serialize();

            //send usb ctrl set msg
            ctrl_msg_set.bmRequestType = requestType;
            ctrl_msg_set.bRequest = request;
            ctrl_msg_set.wValue = value;
            ctrl_msg_set.wIndex = index;
            ctrl_msg_set.send_size = length;
            ctrl_msg_set.timeout = timeout;

            // Skipping the copy when length is 0 is what lets SetMonitorPower, chipreset,
            // SoftReady and SetVideoMode pass a null buffer.
            if( length > 0){
            	  System.arraycopy(buffer, 0, ctrl_msg_set.data, 0, length );
            }

            ByteBuffer rbuffer = ctrl_msg_set.serialize();

            if(myclientSocket != null)
            {
                try {
                      myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); //send data type
                      myclientSocket.getOutputStream().write(rbuffer.array(), 0, 1024); //send the usb ctrl message
                      myclientSocket.getOutputStream().flush();
                } catch (IOException e) {
                	e.printStackTrace();
                	return -1;
                }
            }
          }

		return 0;
	}
	/**
	 * Bulk send under command 12: the 16-byte type header, then header and data, are packed into
	 * one buffer and written in a single call. The whole arrays are put, so header and data must
	 * be exactly header_size and data_size long. A longer array overflows the 16 + total buffer,
	 * and a shorter one leaves trailing zero bytes that are still sent.
	 */
	private int bulkTransfer_comp(byte[] header, int header_size, byte[] data ,int data_size){

		int total = header_size + data_size;

        MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
        sendmessage.UsbType = 12;
        sendmessage.DataSize = total ;
        sendmessage.IpAddr =0;
        ByteBuffer bbuffer = sendmessage.serialize();

        ByteBuffer send = ByteBuffer.allocate( 16 + total );
        ((Buffer) send).rewind();
        send.order(ByteOrder.LITTLE_ENDIAN);
        send.put( bbuffer.array() );
        send.put( header );
        send.put( data );

        if(myclientSocket != null)
        {
            try{
               myclientSocket.getOutputStream().write(send.array(), 0, 16 + total ); //send type and payload together
               myclientSocket.getOutputStream().flush();
            }catch (IOException e) {
            	e.printStackTrace();
            	return -1;
            }
        }

		return 0;
	}
	/**
	 * Same framing as bulkTransfer_comp, command 12 with DataSize header_size + data_size. Here
	 * the type header is written first and the header + data buffer in a second write, then both
	 * are flushed together.
	 */
	private int bulkTransfer_comp1(byte[] header, int header_size, byte[] data ,int data_size){

		int total = header_size + data_size;

        MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
        sendmessage.UsbType = 12;
        sendmessage.DataSize = total ;
        sendmessage.IpAddr =0;
        ByteBuffer bbuffer = sendmessage.serialize();

        ByteBuffer send = ByteBuffer.allocate( total );
        ((Buffer) send).rewind();
        send.order(ByteOrder.LITTLE_ENDIAN);
        send.put( header );
        send.put( data );

        if(myclientSocket != null)
        {
            try{
            	myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16 ); //send data type
            	myclientSocket.getOutputStream().write(send.array(), 0, total ); //send the payload
               myclientSocket.getOutputStream().flush();
            }catch (IOException e) {
            	e.printStackTrace();
            	return -1;
            }
        }

		return 0;
	}
	/**
	 * Command 3 bulk send: the type header announces size, then only the first size bytes of data
	 * are written, so data must hold at least that many bytes.
	 */
	private int bulkTransfer(byte[] data, int size){

		MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
        sendmessage.UsbType = 3;
        sendmessage.DataSize = size ;
        sendmessage.IpAddr =0;
        ByteBuffer bbuffer = sendmessage.serialize();

        if(myclientSocket != null)
        {
            try{
            	
            	myclientSocket.getOutputStream().write( bbuffer.array(), 0, 16 );
            	myclientSocket.getOutputStream().write( data, 0, size ); 
               myclientSocket.getOutputStream().flush();
            }catch (IOException e) {
            	e.printStackTrace();
            	return -1;
            }
        }

		return 0;
	}
	/**
	 * Command 4, with the timeout carried in DataSize. The reply is a 4-byte little-endian length
	 * and then a 64-byte block, and both land in the caller's buffer, which must hold at least 64
	 * bytes. It returns 0 on success and also when the socket is null.
	 */
	public int InterrupRead(byte[] buffer, int timeout){
        
          MCT_USB_TYPE sendmessage = new MCT_USB_TYPE();
          sendmessage.UsbType = 4;
          sendmessage.DataSize = timeout;
          sendmessage.IpAddr =0;
          
          ByteBuffer bbuffer = sendmessage.serialize();
          if(myclientSocket != null)
          {
              try {
                  myclientSocket.getOutputStream().write(bbuffer.array(), 0, 16); //send data type
                  myclientSocket.getOutputStream().flush();

                  // the 4-byte length is read into the caller's buffer first
                  new DataInputStream(myclientSocket.getInputStream()).readFully( buffer , 0, 4 );
                  // A reply announcing fewer than 64 bytes is rejected with -1 before any payload
                  // is read.
                  if( Byte2Int( buffer, 4, 0 ) < 64 )
                         return -1;
                  // This read starts again at offset 0, so the 64-byte block overwrites the length
                  // bytes read above.
                  new DataInputStream(myclientSocket.getInputStream()).readFully( buffer , 0, 64 );
              } catch (IOException e) {
            	  e.printStackTrace();
            	  return -1;
              }
          }
		return 0;
	}

    public void SetRomDispInterface(byte val)
    {
 	   // video_interface is sent as wIndex for the EDID read and as wValue for the other control
 	   // requests, and it picks the secondary or primary flip command.
 	   video_interface = val;
 	   Log.i(TAG," video_interface =" + video_interface); 
    }

	 /**
	  * Checks the fixed 8-byte EDID block header: 00, then six FF bytes, then 00. Any mismatch is
	  * logged and rejected.
	  */
	 private boolean EDID_Header_Check(byte[] data)
	    {
	    	if( ( data[0] != 0x00 ) || ( data[1] != (byte)0xFF ) || ( data[2] != (byte)0xFF ) || ( data[3] != (byte)0xFF ) ||
                ( data[4] != (byte)0xFF ) || ( data [5] != (byte)0xFF ) || ( data[6] != (byte)0xFF ) || ( data [7] != 0x00 ) )
              {
	    	       Log.e(TAG,"EDID block0 header error");
               return false;
              }
	    	else{
	    		return true;
	    	}

	    }
	    /**
	     * Byte 18 is the EDID version and must be 1. When the revision in byte 19 is below 3, bit
	     * 0x02 of byte 24 must also be set. For example, version 1 revision 4 passes, while
	     * revision 2 passes only if that bit is set.
	     */
	    private boolean EDID_Version_Check( byte[] data )
	    {
	    	Log.i(TAG,"EDID version: " + data[18] + data[19] );

	    	if( data[18] != 1 )
	    	{
              Log.e(TAG,"Unsupport EDID format,EDID parsing exit");
              return false;
	    	}
	    	if( data[19] < 3 )
	    	{
	    		if( ( data[24] & 0x02 ) == 0x00 )
	    		{
                   Log.e(TAG,"EDID revision < 3 and preferred timing feature bit not set, ignoring EDID info" );
                   return false;
	    		}
	    	}
	    	return true;
	    }
	    /**
	     * Adds the first 128 bytes in a byte, so the sum wraps modulo 256, and the block is valid
	     * only when it wraps to 0. For example, if bytes 0 to 126 add up to 0x1F0 (0xF0 after
	     * wrapping), byte 127 must be 0x10. The buffer must hold at least 128 bytes.
	     */
	    private boolean EDID_CheckSum( byte[] buffer )
	    {
	    	byte sum = 0;
	    	for(int i=0; i< 128; i++){
	    		sum += buffer[i];
	    		sum &= 0xff;
	    	}
            
	    	if( sum != 0 )
              return false;

	    	return true;
	    }
   /**
    * Decodes an 18-byte detailed timing descriptor. Each active and blank size combines a low byte
    * with one nibble of a shared byte. For example, data[2]=0x80, data[3]=0x18 and data[4]=0x71
    * give hActive 0x80 + 0x700 = 1920 (high nibble of data[4]) and hBlank 0x18 + 0x100 = 280 (low
    * nibble). It returns false for a non-timing or zero-sized block, and true otherwise.
    */
   private boolean Parse_DTD_Block( byte[] data)
   {
      long  PixelClock   = (long)( (long) data[0] + ( (long) data[1] << 8) ) * 10000;
      long  hActive      = (long)( data[2] & 0xff ) + ( ( (long) data[4] << 4) & 0x0f00);
      long  hBlank       = (long)( data[3] & 0xff ) + ( ( (long) data[4] << 8) & 0x0f00);
      long  vActive      = (long)( data[5] & 0xff ) + ( ( (long) data[7] << 4) & 0x0f00);
      long  vBlank       = (long)( data[6] & 0xff ) + ( ( (long) data[7] << 8) & 0x0f00);

      byte  hSyncOffset  = (byte) ( ( ( (long) data[11] << 2) & 0xc0) | data[8] );
      byte  hSyncPulse   = (byte) ( ( ( (long) data[11] << 4) & 0xc0) | data[9] );
      byte  vSyncOffset  = (byte) ( ( ( (long) data[11] << 4) & 0xc0) | ( (data[10]) >> 4 ) | ( ( (long) data[10] ) & 0x0f ) );
      byte  vSyncPulse   = (byte) ( ( ( (long) data[11] << 4) & 0xc0) | ( (data[10]) << 4 ) | ( ( (long) data[10] ) & 0x0f ) );

      byte  hImageSize   = (byte)( data[12] + ( ( (long) data[14] << 4) & 0x0f00) );
      byte  vImageSize   = (byte)( data[13] + ( ( (long) data[14] << 8) & 0x0f00) );

      byte  hBorder      = data[15];
      byte  vBorder      = data[16];
      byte  features     = data[17];
      // Total pixel count per frame, used to derive the frame rate. For example, (1920+280) *
      // (1080+45) = 2,475,000 pixels, and a pixel clock of 14850 * 10000 = 148,500,000 Hz gives
      // 60.
      long data_total = ( hBlank + hActive ) * ( vBlank + vActive );
      Log.i(TAG,"sizex ="+hActive+"sizey="+vActive);
      /* check the timing legality */
      if( ( data[0] == 0 ) && ( data[1] == 0 ) && ( data[2] == 0 ) )
      {
          return false;
      }

      if( data_total == 0 ){
          return false;
      }
      Log.i(TAG,"sizex ="+hActive+"sizey="+vActive+"frame_rate="+( PixelClock / data_total ));

      return true;
   }
   /**
    * Reads a 128-byte EDID block into buffer, which must hold at least 128 bytes, using GET_EDID
    * with video_interface as wIndex. It returns -1 on a transfer error, 1 for a bad header, 2 for
    * an unsupported version, 3 for a bad checksum and 0 when the block passes all three checks.
    */
   public int GetDisplayEdid( byte[] buffer)
   {
	    int szEDID = 128;
	    int length = 0;
	   length = controlTransfer(0xC0, VENDOR_REQ.GET_EDID, 0x0000, video_interface, buffer, szEDID, 3000);

      if( length < 0 )
    	  return -1;
      Log.i(TAG, " edid len  ="+length);
      Log.i(TAG, " edid ="+(HexDump.dumpHexString(buffer, length)));
      // The header is checked first, so the version bytes are only examined in a block that looks
      // like EDID at all.
      if( !EDID_Header_Check( buffer ) )
         return 1;

      if( !EDID_Version_Check( buffer ) )
     	return 2;

      if( !EDID_CheckSum( buffer ) )
     	return 3;

	   return 0;

   }
   /**
    * Requests a single byte and returns it. A failed transfer also returns 0, so 0 cannot be told
    * apart from a device reply of 0; only buffer[0] of the 512 bytes is used.
    */
   public byte GetRamSize()
   {
	  int szdata = 512;
	  byte[] buffer = new byte[szdata];
	  int length = 0;

	  length = controlTransfer(0xC0, VENDOR_REQ.QUERY_VIDEO_RAM_SIZE, 0x0000, 0 , buffer, 1, 3000);
	  if( length < 0 )
	    	 return 0;
	  Log.i(TAG, "Ram size ="+buffer[0]);
	  return buffer[0];
   }
   public byte GetMonitorStatus(byte feature)
   {
	   int szdata = 512;
	   byte[] buffer = new byte[szdata];
	   int length = 0;
		  // feature goes out as wValue, and the device's one-byte status is returned, or 0 on
		  // failure.
		  length = controlTransfer(0xC0, VENDOR_REQ.QUERY_MONITOR_CONNECTION_STATUS, feature, 0 , buffer, 1, 3000);
		  if( length < 0 )
		    	 return 0;
		  Log.i(TAG, "MonitorStatus ="+buffer[0]);
		  return buffer[0];
   }
   /**
    * Reads the active width and height from the 18-byte descriptor at offset 0x36 of edid, which
    * must be at least 72 bytes long. For example, bytes 2, 4, 5 and 7 of 0x80, 0x70, 0x38 and 0x40
    * give 0x80 + 0x700 = 1920 and 0x38 + 0x400 = 1080.
    */
   public ByteBuffer GetOptimalResolution(byte[] edid)
   {
      byte[] display_timing = new byte[18];
      ByteBuffer buffer = ByteBuffer.allocate(4 * 9);
      ((Buffer) buffer).rewind();
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      System.arraycopy(edid, 0x36, display_timing, 0, 18);
        
      long  hActive = (long)( display_timing[2] & 0xff ) + ( ( (long) display_timing[4] << 4) & 0x00000f00);
      long  vActive = (long)( display_timing[5] & 0xff ) + ( ( (long) display_timing[7] << 4) & 0x00000f00);
      // The two values are stored as little-endian longs in bytes 0 to 15, and the rest of the
      // 36-byte buffer stays zero. The returned buffer's position is left at 16, so readers must
      // use absolute gets or rewind it first.
      buffer.putLong(hActive);
      buffer.putLong(vActive);
     
      Log.i(TAG, "sizex ="+hActive+"sizey="+vActive);
      return buffer;
   }

    /**
     * Builds an int little-endian from bytelen bytes starting at pos, treating each byte as
     * unsigned. For example, the bytes 0x10 0x01 0x00 0x00 give 16 + 256 = 272. With bytelen 4, a
     * top byte of 0x80 or more yields a negative int.
     */
    private int Byte2Int(byte[] arr, int bytelen, int pos) {
           int temp = 0;
           for (int ii = 0; ii < bytelen; ii++){
               temp += ((arr[ii + pos] < 0) ? (arr[ii + pos] + 256) : arr[ii + pos]) << (8 * ii);
           }
            return temp;
    }

    /**
     * Returns the device's resolution-table entry count for video_interface as a 4-byte
     * little-endian int, or 0 if the transfer fails.
     */
    public int GetResolutionNumber(){

	    int szdata = 512;
	    byte[] buffer = new byte[szdata];
	    int length = 0;
	   length = controlTransfer(0xC0, VENDOR_REQ.GET_RESOLUTION_TABLE_NUM, video_interface, 0 , buffer, 4, 3000);
     if( length < 0 )
    	 return 0;

      Log.i(TAG," num ="+Byte2Int(buffer,4,0));

      return Byte2Int(buffer,4,0);
   }
   
   public int GetResolutionTiming(int sizex,int sizey,byte[] data)
   {
      int  n = GetResolutionNumber();
      int length = 0;
      byte table[] = new byte[32*32];
     byte[] buffer = new byte[32*16];
      // The table holds at most 1024 / 32 = 32 entries, so the count is clamped to 0..32. For
      // example, a reported 40 becomes 32 and a negative count becomes 0.
      n = Math.max( 0, Math.min( n, table.length / 32 ) );

      int index = 0;
      
	   length = controlTransfer(0xC0, VENDOR_REQ.GET_RESOLUTION_TIMING_TABLE, video_interface, 0 , table, n * 32, 3000);
	  if( length < 0 )
	    	 return -1;
	  
      // Each 32-byte entry carries the frame rate at offset 4, the width at 8 and the height at
      // 16, each 2 bytes little-endian. The first entry matching sizex by sizey is copied into
      // data, which must hold 32 bytes.
      for( int ii=0; ii<n; ii++ )
      {
    	 System.arraycopy( table, index, buffer, 0, 32);
        int fr = Byte2Int(buffer,2,4);
        int resx = Byte2Int(buffer,2,8);
        int resy = Byte2Int(buffer,2,16);
        index +=32; 
        Log.i(TAG, "resw="+resx+"resh="+resy+"fr="+fr);
        if( (( resx == sizex ) && ( resy == sizey )) )
        {
           System.arraycopy( buffer, 0, data, 0, 32);
           break;
        }
      }

      // Returns 0 whether or not an entry matched, and data is left unchanged when none did. -1
      // means only that the table could not be read.
      return 0;
   }

   public byte GetResolutionindex(int sizex,int sizey)
   {
      int  n = GetResolutionNumber();
      int length = 0;
      int num = n*8;
      // A count of zero or less, including the 0 that GetResolutionNumber returns on failure,
      // gives -1 before any table is allocated.
      if( num<=0 )
    	  return -1;
      byte table[] = new byte[n*8];
      byte[] buffer = new byte[8];

      int index = 0;
      byte rindex = 0;
      
	   length = controlTransfer(0xC0, VENDOR_REQ.GET_RESOLUTION_TABLE_DATA, video_interface, 0 , table, n * 8, 3000);
	  if( length < 0 )
	    	 return -1;
	  Log.i(TAG," rtable =" + (HexDump.dumpHexString(table, n * 8)));
      for( int ii=0; ii<n; ii++ )
      {
    	 // Each 8-byte entry holds the index in byte 0, a mode byte in byte 1, and 2-byte
    	 // little-endian width, height and frame rate at offsets 2, 4 and 6.
    	 System.arraycopy( table, index, buffer, 0, 8);
        rindex = buffer[0];
        byte mod = buffer[1];
        int resx = Byte2Int(buffer,2, 2);
        int resy = Byte2Int(buffer,2, 4);
        int fr = Byte2Int(buffer,2, 6);
        index +=8; 
        Log.i(TAG, " index ="+rindex+"reduced="+mod+"resw="+resx+"resh="+resy+"fr="+fr);
        if( (( resx == sizex ) && ( resy == sizey )) )
        {
           break;
        }
      }
      // without a match the index of the last entry is returned
      Log.i(TAG, "return  index ="+rindex);
      return rindex;
   }

    /**
     * Sends the reset as a vendor GET and discards its 4-byte reply. The result is true when no
     * I/O error occurred.
     */
    public boolean ResetJpegEngine(){

        int ret = 0;
        byte[] buffer = new byte[4];

        ret = controlTransfer(0xC0, VENDOR_REQ.RESET_JPEG_ENGINE, 0x00 ,0x00 , buffer, 4, 3000);

        if( ret < 0 )
           return false;
        
       return true;
    }

	public boolean SetMonitorPower(byte status){
		 int ret = 0;
	      // video_interface goes out as wValue and status as wIndex, with no data. This helper is
	      // called after a new mode or timing is set.
	      ret = controlTransfer(0x40, VENDOR_REQ.SET_MONITOR_CTRL, video_interface, status, null , 0, 3000);
	    if( ret < 0 )
	    	return false;
	    Log.i(TAG, " MonitorPower On");
	    return true;

	}

	/**
	 * Sends a 40-byte node-value message: an 8-byte prefix with channel in byte 0, then eight
	 * little-endian ints (8 + 8 * 4 = 40).
	 */
	public boolean SetAudioVolumeMax(byte channel){
		int ret = 0;
		byte[] AudioVolumeMsg = new byte [8];
		AudioVolumeMsg [0] = channel;	

		ByteBuffer buffer1 = ByteBuffer.allocate(40);
		((Buffer) buffer1).rewind();
		buffer1.order(ByteOrder.LITTLE_ENDIAN);
		buffer1.put( AudioVolumeMsg );
		buffer1.putInt(0x1f);
		buffer1.putInt(0x1f);
		buffer1.putInt(0x0f);
		buffer1.putInt(0x0f);
		buffer1.putInt(0x0f);
		buffer1.putInt(0x0f);
		buffer1.putInt(0x0f);
		buffer1.putInt(0x0f);


		ret = controlTransfer(0x40, VENDOR_REQ.AUD_SET_NODE_VALUE, 0, 0, buffer1.array(), 40, 3000);
		if( ret < 0 )
			return false;
		 Log.i(TAG, " SetAudioCommand");
	    return true;
	}
	/**
	 * Sets the audio engine state with a 16-byte message, then sets the volume on channels 1 and
	 * 2. It stops at the first failure, leaving any earlier steps already applied on the device.
	 */
	public boolean SetAudioCommand(){

	    int ret = 0;
	    byte[] AudioCommandMsg = new byte[16];
	    
	       AudioCommandMsg[0] = 1;

	    AudioCommandMsg[8] = (byte) 0x80;
	    AudioCommandMsg[9] = 0x25;
	    AudioCommandMsg[14] = 0x02;

	    ret = controlTransfer(0x40, VENDOR_REQ.AUD_SET_ENGINE_STATE, 0, 0, AudioCommandMsg, 16, 3000);
	    if( ret < 0 )
	    	return false;
	    Log.i(TAG, " SetAudioCommand");
	    
	    if(!SetAudioVolumeMax((byte) 1))
	    	return false;
	    
	    if(!SetAudioVolumeMax((byte) 2))
	    	return false;
	    
	    return true;
	}
	public boolean chipreset(){
         int ret = 0;  
         // Cancel request with no data, sent with wValue 0 rather than video_interface.
         ret = controlTransfer(0x40, VENDOR_REQ.SET_CANCEL_BULK_OUT, 0, 0, null, 0, 3000);
         if( ret < 0 )
        	 return false;
         Log.i(TAG, " chipreset");
        return true;
	}
	public boolean SoftReady(){
		int ret = 0;
		// Marks software ready for video_interface. SetVideoTiming calls it as its last step.
		ret = controlTransfer(0x40, VENDOR_REQ.SET_SOFTWARE_READY, video_interface, 0, null, 0, 3000);
		if( ret < 0 )
       	 return false;
		Log.i(TAG, " SoftReady");
       return true;
	}
	/**
	 * Sets mode as wIndex for video_interface, then powers the monitor on only if the mode was
	 * accepted.
	 */
	public boolean SetVideoMode(int mode){
		 int ret = 0;
	    ret = controlTransfer(0x40, VENDOR_REQ.SET_RESOLUTION, video_interface, mode, null, 0, 3000);
	    if (ret < 0)
	       return false;

	    return SetMonitorPower((byte) 1);

	}
	/**
	 * Sends a 32-byte timing block, the same size as a GetResolutionTiming entry. It then powers
	 * the monitor on and signals software ready, each step running only if the previous one
	 * succeeded.
	 */
	public boolean SetVideoTiming(byte[] timing){

		 int ret = 0;
	     ret = controlTransfer(0x40, VENDOR_REQ.SET_RESOLUTION_DETAIL_TIMING, video_interface, 0, timing, 32, 3000);
	    if (ret < 0)
	       return false;

	    if(!SetMonitorPower((byte) 1))
	    	return false;
	    return SoftReady();
	}
	/**
	 * Audio goes out as a bulk packet with signature 3, address 0 and a packet length equal to the
	 * payload length. data must be exactly len bytes long, because bulkTransfer_comp puts the
	 * whole array.
	 */
	public boolean SendAudioRaw(byte[] data , int len){		

		int ret ,header_len = 32;

	    BULK_CMD_HEADER bulk_header = new BULK_CMD_HEADER();
	    bulk_header.Signature = 3;
	    bulk_header.PayloadLength = len;
	    bulk_header.PayloadAddress = 0;
	    bulk_header.PacketLength = bulk_header.PayloadLength;
	    
	    ByteBuffer hbuffer = bulk_header.serialize( header_len );        
	    ret = bulkTransfer_comp(hbuffer.array(),header_len,data,len);
	    if( ret < 0 )
	    {
	    	 Log.i(TAG," error video ret="+ret);
	    	 return false;       
	    }
	     
	    return true;	
		
	}
	/**
	 * Sends a partial framebuffer update for rect. The Y plane is laid out with a pitch of width
	 * rounded up to 32, and the UV plane starts 1024 bytes past the Y plane of the rounded-up
	 * height. For example, width 1920 and height 1080 give draw_height 1088 and uv_offset 1024 +
	 * 1920 * 1088 = 2,089,984.
	 */
	public boolean FBDirectJpegFrame(int width,int height,Rect rect,byte[] src,int fenceid,int offset,int address,byte flag)
	    {
		int ret = -1 , header_len = 32;

	    int draw_height = ( height +31) / 32 * 32;// Y and UV component start addr set 
	    int uv_offset = 1024 + ( width + 31 )/32 * 32 * draw_height;
        // Despite the names, these hold the rect's width and height, which are sent as fbWidth and
        // fbHeight.
        int posx = rect.right - rect.left;
        int posy = rect.bottom - rect.top;
	     
        BULK_CMD_HEADER header = new BULK_CMD_HEADER();
        header.Signature = 0;
        // The bulk payload counts src plus 48 + 1024 bytes, while the video header's PayloadSize
        // below counts src plus 1024 only.
        header.PayloadLength = src.length + 48 + 1024;  
        header.PayloadAddress = address;
        header.PacketLength = header.PayloadLength;
        ByteBuffer hbuffer1 = header.serialize( header_len );
        
  	    VIDEO_FBDIRECT_HEADER video_out = new VIDEO_FBDIRECT_HEADER();
 
        int total_len = src.length + 48 + 1024;
        video_out.Command = VIDEO_COMMAND.VIDEO_CMD_FB_DIRECT;
        video_out.PayloadSize = src.length + 1024;
        video_out.FenceID = fenceid;
        video_out.TargetFormat = 6;
        video_out.fbWidth = (short) posx;    
        video_out.fbHeight = (short) posy;

        video_out.Y_RGB_Pitch = (short) ( ( width +31)/32 * 32 );
        video_out.UV_Pitch = video_out.Y_RGB_Pitch;
        // For example, with pitch 1920, rect.top 51, rect.left 101 and offset 0, the Y data starts
        // at 1920 * 51 + 101 = 98,021.
        video_out.Y_RGB_Data_FB_Offset = video_out.Y_RGB_Pitch * rect.top + rect.left + offset;

        // UV rows are half height and left is rounded down to even. With the same rect, this is
        // uv_offset + 1920 * 25 + 100 + offset.
        video_out.U_UV_Data_Offset = uv_offset + ( video_out.UV_Pitch * ( rect.top / 2 ) + rect.left / 2 * 2 ) + offset;
        video_out.V_Data_Offset = 0;
        video_out.SourceFormat = 13;
        video_out.Flag = flag;

         // The serialized buffer must be exactly total_len bytes long, because bulkTransfer_comp
         // puts the whole array into a buffer sized from total_len.
         ByteBuffer hbuffer = video_out.serialize( src,total_len );
         
	    ret = this.bulkTransfer_comp( hbuffer1.array(),header_len,hbuffer.array(),total_len );
	    if( ret < 0 )
	    {
	    	return false;       
	    }
	     
	    return true;
	 }
	/**
	 * Flips a whole frame: the Y plane starts at offset and the UV plane uv_offset bytes after it,
	 * using the same pitch rounding as FBDirectJpegFrame. This variant sends through
	 * bulkTransfer_comp1, so the type header and the packet go out in two writes.
	 */
	public boolean FilpJpegFrame2(int width,int height,byte[] data,int fencid,int offset,int address,byte flag){
		int ret , header_len = 32;
		 int draw_height = ( height + 31 )/ 32 * 32;
		 int uv_offset = 1024 + ( width + 31 )/32 * 32 * draw_height;
		 
		  BULK_CMD_HEADER bulk_header = new BULK_CMD_HEADER();
		    bulk_header.Signature = 0;
		    bulk_header.PayloadLength = 48 + 1024 + data.length;
		    bulk_header.PayloadAddress = address;
		    bulk_header.PacketLength = bulk_header.PayloadLength;
		    
		    int len = 48 + 1024 + data.length;
		    ByteBuffer hbuffer1 = bulk_header.serialize( header_len );
		    
		    VIDEO_FLIP_HEADER video_out = new VIDEO_FLIP_HEADER(); 
	        // The secondary flip is used only when video_interface is 1. Any other value uses the primary.
	        if( video_interface == 1 ) 
	        {
	          video_out.Command = VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY;
	        } 
	        else
	       video_out.Command = VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY;

	        video_out.PayloadSize = data.length + 1024;
	        video_out.FenceID = fencid;
	        video_out.TargetFormat = 6;
	        video_out.Y_RGB_Pitch = (short) ( ( width + 31 )/32*32);
	        video_out.UV_Pitch = video_out.Y_RGB_Pitch;
	        video_out.Y_RGB_Data_FB_Offset = offset;
	        video_out.U_UV_Data_Offset = video_out.Y_RGB_Data_FB_Offset + uv_offset;
	        video_out.V_Data_Offset = 0;
	        video_out.SourceFormat = 13;
	        video_out.Flag = flag;

	         ByteBuffer hbuffer = video_out.serialize( data,len );
	         
		    ret = this.bulkTransfer_comp1( hbuffer1.array(),header_len,hbuffer.array(),len );
		    if( ret < 0 )
		    {
		    	 Log.i(TAG," error video ret="+ret);
		    	return false;       
		    }
		     
		    return true;
		
	}
	/**
	 * Builds the same flip packet as FilpJpegFrame2, choosing the primary or secondary flip the
	 * same way. It differs only in sending through bulkTransfer_comp, which writes the type header
	 * and the packet in a single call.
	 */
	public boolean FilpJpegFrame(int sizex,int sizey,byte[] data,int fencid,int offset,int address,byte flag){
		 int ret , header_len = 32;
		 int draw_height = ( sizey + 31 )/ 32 * 32;
		 int uv_offset = 1024 + ( sizex + 31 )/32 * 32 * draw_height;
		 
		  BULK_CMD_HEADER bulk_header = new BULK_CMD_HEADER();
		    bulk_header.Signature = 0;
		    bulk_header.PayloadLength = 48 + 1024 + data.length;
		    bulk_header.PayloadAddress = address;
		    bulk_header.PacketLength = bulk_header.PayloadLength;
		    
		    int len = 48 + 1024 + data.length;
		    ByteBuffer hbuffer1 = bulk_header.serialize( header_len );
		    
		    VIDEO_FLIP_HEADER video_out = new VIDEO_FLIP_HEADER(); 
	        if( video_interface == 1 ) {
	          video_out.Command = VIDEO_COMMAND.VIDEO_CMD_FLIP_SECONDARY;
	        } else
	       video_out.Command = VIDEO_COMMAND.VIDEO_CMD_FLIP_PRIMARY;

	        video_out.PayloadSize = data.length + 1024;
	        video_out.FenceID = fencid;
	        video_out.TargetFormat = 6;
	        video_out.Y_RGB_Pitch = (short) ( (sizex+31)/32*32);
	        video_out.UV_Pitch = video_out.Y_RGB_Pitch;
	        video_out.Y_RGB_Data_FB_Offset = offset;
	        video_out.U_UV_Data_Offset = video_out.Y_RGB_Data_FB_Offset + uv_offset;
	        video_out.V_Data_Offset = 0;
	        video_out.SourceFormat = 13;
	        
	        video_out.Flag = flag;

	         ByteBuffer hbuffer = video_out.serialize( data,len );
	         
		    ret = this.bulkTransfer_comp( hbuffer1.array(),header_len,hbuffer.array(),len );
		    if( ret < 0 )
		    {
		    	 Log.i(TAG," error video ret="+ret);
		    	return false;       
		    }
		     
		    return true;
	}
	
	 
}
