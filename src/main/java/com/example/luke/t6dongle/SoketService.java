/*
 * Runs one screen-mirroring session at a time, guarded by the static flag mysoketService.status. A
 * start intent with active true records the display metrics and the media projection, then
 * launches the session thread. That thread connects to MySocket.serverIp and opens the dongle. It
 * then loops: it posts a screenshot to the main thread, waits 100 ms, and sends any JPEG that has
 * appeared in the cache file. Clearing the flag ends the loop, whether by an active-false intent
 * or by the projection stopping, and so does a failed send. The thread then closes the sockets,
 * stops the projection and stops the service.
 */
package com.example.luke.t6dongle;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The mirroring session. "active" true with the capture grant ("code", "data") opens the dongle
 * over TCP and sends each captured screen as a JPEG flip frame; "active" false ends it. All socket
 * work runs on the session's worker thread.
 */
public class SoketService extends Service {
    static final String SCREEN_FILE = "screen.jpg";
    /**
     * Created with no looper argument, so it is bound to the main looper of the thread creating
     * the service; captures and the projection callback run there, not on the session thread.
     */
    private final Handler handler = new Handler();
    private final myscreenshot screenshot = new myscreenshot();
    private MediaProjection mediaProjection;
    private File jpegFile;
    private int width, height, dpi;

    /**
     * Posted to the main thread each round; the session loop takes the file's appearance at
     * jpegFile's path as a finished frame.
     */
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            screenshot.TakeScreenShot(width, height, dpi, jpegFile.getPath(), mediaProjection);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // active defaults to false, so an intent without the extra is treated as a stop request.
        if (!intent.getBooleanExtra("active", false)) {
            // The worker ends a running session; with none, there is nothing to end.
            if (!mysoketService.status) {
                stopSelf();
            }
            // Clearing the flag makes the session loop exit at its next check, after at most one
            // more sleep and send.
            mysoketService.status = false;
        } else if (!mysoketService.status) {
            mysoketService.status = true;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            dpi = dm.densityDpi;
            jpegFile = new File(getCacheDir(), SCREEN_FILE);
            // A file left from an earlier session is removed, so the first frame sent comes from
            // this session's capture.
            jpegFile.delete();
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            // If the system stops the projection, the flag drops and the session thread winds down
            // as if a stop had been asked for.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    mysoketService.status = false;
                }
            }, handler);
            new Thread(session).start();
        }
        return START_NOT_STICKY;
    }

    private final Runnable session = new Runnable() {
        @Override
        public void run() {
            T6Socket t6Socket = null;
            boolean dropped = false;
            try {
                MySocket.port = Mydefine.TCP_PORT;
                // Blocking connect on the worker thread; if it fails, the catch runs with status
                // still true, so dropped becomes true and the drawing surface is told to close.
                MySocket.clientSocket = new Socket(MySocket.serverIp, MySocket.port);
                t6Socket = new T6Socket(MySocket.clientSocket);
                t6Socket.t6UsbDongleOpen();
                showDrawing(true);
                // Frame counter: it is passed before the increment, so the first frame carries 0,
                // the second 1, and so on.
                int fence = 0;
                while (mysoketService.status) {
                    // Removing any pending capture first keeps at most one queued on the main
                    // thread if capturing falls behind the 100 ms pace.
                    handler.removeCallbacks(capture);
                    handler.post(capture);
                    Thread.sleep(100);
                    // With no file yet, the capture has not written one; the loop simply tries
                    // again next round.
                    if (jpegFile.exists()) {
                        byte[] jpeg = readFile(jpegFile);
                        // Deleting after reading lets the next exists check tell a new capture
                        // from the one just sent.
                        jpegFile.delete();
                        if (!t6Socket.FilpJpegFrame(width, height, jpeg, fence++, 0, 0, (byte) 0)) {
                            throw new IOException("frame not sent");
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.e(Mydefine.TAG, "mirroring ended", e);
                // dropped is true only when an exception ends a session still marked active; a
                // stop intent or a projection stop clears status and ends the loop without an
                // exception, leaving dropped false.
                dropped = mysoketService.status;
            }
            // Cleared on every exit path, so a later start intent can open a new session.
            mysoketService.status = false;
            if (t6Socket != null) {
                t6Socket.close();
            }
            try {
                if (MySocket.clientSocket != null) {
                    MySocket.clientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Pending captures are removed before the projection is stopped.
            handler.removeCallbacks(capture);
            mediaProjection.stop();
            // Only an unrequested end asks SettingActivity to close the drawing surface.
            if (dropped) {
                showDrawing(false);
            }
            stopSelf();
        }
    };

    // keep true opens the drawing surface; keep false closes it without a stop coming back
    private void showDrawing(boolean keep) {
        Intent intent = new Intent(this, SettingActivity.class);
        // NEW_TASK is needed because a Service, not an Activity, starts this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("keep", keep);
        intent.putExtra("draw", true);
        startActivity(intent);
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until the stream ends, so the whole file is held in memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
