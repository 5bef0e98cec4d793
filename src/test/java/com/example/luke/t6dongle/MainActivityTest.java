/*
 * Robolectric tests of the main screen and the mirroring session. They cover the pager's six pages
 * and the Connect button, and the path from a picked receiver through the capture grant to
 * SoketService sending one frame to a ProjectorReceiver on loopback. A further test covers a
 * session whose connect fails. Tests set shared static state such as
 * ProjectorSelectActivity.active, MySocket.serverIp and mysoketService.status directly. The
 * session runs on its own thread and posts captures to the main looper, so the tests poll with
 * short sleeps while idling that looper.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import receiver.ProjectorReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void phoneHasScanned() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Gives any code that reads Wi-Fi scan results an empty list.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
    }

    @Test
    public void startShowsSixPagesAndConnectOpensReceiverList() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Runs whatever was posted to the main looper during setup before the adapter is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        Class<?>[] expected = {Page1.class, Page2.class, Page3.class, Page4.class, Page5.class, Page6.class};
        assertEquals(expected.length, pages.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], pages.getView(i).getClass());
        }
        // Index 3 is Page4, the page whose Connect button MainActivity wires to the receiver list.
        pages.getView(3).findViewById(R.id.btn_connect).performClick();
        assertEquals(ProjectorSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pickedReceiverAndGrantMirrorTheScreenUntilStopped() throws Exception {
        File frames = tmp.newFolder();
        // Listens on loopback and writes received frames into the folder as frame-N.jpg; it also
        // counts closes, and the test checks both.
        ProjectorReceiver receiver = new ProjectorReceiver(frames, InetAddress.getLoopbackAddress(), "Projector");
        new Thread(receiver).start();
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter())
                    .getView(3).findViewById(R.id.btn_connect).performClick();
            Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
            // Sets the state a pick in the list would leave instead of running
            // ProjectorSelectActivity; onActivityResult ignores the result code for this request,
            // so RESULT_CANCELED still leads on to the capture prompt.
            ProjectorSelectActivity.active = 1;
            MySocket.serverIp = InetAddress.getLoopbackAddress();
            shadowOf(main).receiveResult(select, Activity.RESULT_CANCELED, null);

            // The next activity requested is the screen-capture prompt; answering RESULT_OK with a
            // grant makes MainActivity start SoketService.
            Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(capture, Activity.RESULT_OK, grant());
            Intent start = shadowOf(main.getApplication()).getNextStartedService();
            assertTrue(start.getBooleanExtra("active", false));
            // The start command launches the session thread, which connects to the receiver and
            // then asks for the drawing surface with keep true.
            ServiceController<SoketService> service = Robolectric.buildService(SoketService.class, start).create().startCommand(0, 1);

            Intent drawing = waitForStartedActivity(main.getApplication());
            assertEquals(SettingActivity.class.getName(), drawing.getComponent().getClassName());
            assertTrue(drawing.getBooleanExtra("keep", false) && drawing.getBooleanExtra("draw", false));

            // Robolectric's capture yields no pixels: the test writes the screen's JPEG itself.
            byte[] jpeg = jpegOfScreen(service.get().getCacheDir());
            // frame-0 because the fence starts at 0; idling the main looper lets the posted
            // captures run while the session thread picks up the file within its 100 ms rounds.
            File frame = new File(frames, "frame-0.jpg");
            for (int i = 0; i < 100 && !frame.exists(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertArrayEquals(jpeg, Files.readAllBytes(frame.toPath()));

            // An active-false intent clears the flag; the session then closes the dongle and the
            // socket, which the receiver counts once.
            service.withIntent(new Intent().putExtra("active", false)).startCommand(0, 2);
            for (int i = 0; i < 100 && receiver.closes == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, receiver.closes);
            assertTrue(MySocket.clientSocket.isClosed());
        } finally {
            receiver.close();
        }
    }

    @Test
    public void unreachableReceiverEndsSessionAndClosesDrawingQuietly() throws Exception {
        MySocket.serverIp = InetAddress.getLoopbackAddress(); // nothing listens on 22668
        Intent start = new Intent().putExtra("active", true).putExtra("code", Activity.RESULT_OK).putExtra("data", grant());
        // Nothing accepts the connect, so status is still true in the catch; dropped becomes true
        // and the service asks for the drawing surface with keep false.
        SoketService service = Robolectric.buildService(SoketService.class, start).create().startCommand(0, 1).get();

        Intent drawing = waitForStartedActivity(service.getApplication());
        assertEquals(SettingActivity.class.getName(), drawing.getComponent().getClassName());
        // A default of true makes this assertion fail if the extra is missing.
        assertFalse(drawing.getBooleanExtra("keep", true));
        // The session thread cleared the flag on its way out.
        assertFalse(mysoketService.status);
    }

    /** The capture screen's result: the system's grant, where MediaProjectionManager finds it. */
    private static Intent grant() {
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Grant());
        return new Intent().putExtras(grant);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time; returns
     * null if no activity was started by then.
     */
    static Intent waitForStartedActivity(Application app) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    private static byte[] jpegOfScreen(File cacheDir) throws Exception {
        // A 16x16 solid-colour bitmap compressed at quality 90 gives a small, valid JPEG to
        // compare byte for byte.
        Bitmap screen = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        screen.eraseColor(0xFF3366CC);
        // Written under another name and then renamed, so the session, which polls for screen.jpg,
        // never reads a half-written file.
        File part = new File(cacheDir, "part.jpg");
        try (FileOutputStream out = new FileOutputStream(part)) {
            screen.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] jpeg = Files.readAllBytes(part.toPath());
        assertTrue(part.renameTo(new File(cacheDir, SoketService.SCREEN_FILE)));
        return jpeg;
    }

    /** The system's capture grant, as MediaProjectionManager finds it in the result's extras. */
    static class Grant extends IMediaProjection.Stub {
        /**
         * Each method is a no-op or returns a fixed answer; the test only needs a binder that
         * MediaProjectionManager will accept as a grant.
         */
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
