/*
 * Captures one frame from a MediaProjection and saves it as a JPEG. TakeScreenShot stores the
 * size, density and path, creates an RGBA ImageReader, and mirrors the projection onto a virtual
 * display that draws into the reader's surface. When a frame arrives, the listener copies it into
 * a bitmap, trims any row padding, and writes it at quality 100. It then releases the display and
 * the reader, so each call yields at most one file. The caller keeps the MediaProjection, which is
 * never stopped here.
 */
package com.example.luke.t6dongle;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class myscreenshot {

    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private MediaProjection sMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private int mWidth;
    private int mHeight;
    private int mDpi;
    private String mDstPath;
    public  myscreenshot(){

    }
    /**
     * new Handler() binds to the looper of the thread that constructs this object, so that thread
     * needs a Looper; the display and image callbacks run on it.
     */
    private Handler ScrnHandler= new Handler();
    public void TakeScreenShot(int width, int height, int dpi, String dstPath, MediaProjection mp){
        sMediaProjection=mp;
        mWidth=width;
        mHeight=height;
        mDpi=dpi;
        mDstPath=dstPath;
        // With maxImages set to 2, acquireLatestImage can skip an older queued frame and return
        // the newest one.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mVirtualDisplay = sMediaProjection.createVirtualDisplay("Screencap",
                mWidth, mHeight, mDpi,
                VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(),
                null, ScrnHandler);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), ScrnHandler);
    }
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            Bitmap bitmap = null;
            FileOutputStream fos = null;

            try {
                // This can return null when no frame is ready; nothing is written then, but the
                // finally block still tears everything down, so the capture ends without a file.
                image = mImageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be padded. For example, width 1080, pixelStride 4 and rowStride
                    // 4352 give 32 padding bytes, so the bitmap is 1088 pixels wide and is cut
                    // back to the screen's width for the JPEG.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    if (rowPadding != 0) {
                        Bitmap padded = bitmap;
                        bitmap = Bitmap.createBitmap(padded, 0, 0, mWidth, mHeight);
                        padded.recycle();
                    }
                    // Overwrites any existing file at mDstPath; a failure here or in compress is
                    // caught and printed, and teardown still runs.
                    fos = new FileOutputStream(mDstPath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }


                // Releasing here, even after an exception, means only the first callback ever does
                // any work; another capture needs a new TakeScreenShot call.
                if(mVirtualDisplay!=null){
                    mVirtualDisplay.release();
                }
                if(mImageReader!=null){
                    // Detaching stops later frames from reaching this callback; closing frees
                    // its buffers.
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }

            }
        }
    }

}
