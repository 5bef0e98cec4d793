package com.example.luke.t6dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectorSelectActivityTest {
    /**
     * One socket per fake receiver, all closed in the After step.
     */
    private final List<DatagramSocket> receivers = new ArrayList<>();
    /**
     * volatile so the reply thread sees the After step's false without further synchronization.
     */
    private volatile boolean replying = true;
    private ActivityController<ProjectorSelectActivity> controller;

    @Before
    public void probesStayOnLoopback() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds addresses as little-endian ints, which is why the loopback address is
        // written with its bytes reversed.
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1
        dhcp.netmask = 0x000000ff;   // 255.0.0.0: the probe goes to 127.255.255.255
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void stopSearching() throws InterruptedException {
        replying = false;
        if (controller != null) {
            // The controller is null when a test opened no activity or already destroyed its own.
            controller.pause().stop().destroy();
        }
        Thread.sleep(2000); // the search thread sees the flag after its poll and sleep
        for (DatagramSocket receiver : receivers) {
            receiver.close();
        }
    }

    /** Receivers answer each probe from their own loopback addresses, in this order. */
    private void receiversReply(String... addressesAndNames) throws Exception {
        final List<DatagramPacket> replies = new ArrayList<>();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            // Port 0 lets the system choose a free port; the bound address is the source the app
            // sees, and the tests later check it through MySocket.serverIp.
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(addressesAndNames[i], 0));
            receivers.add(socket);
            byte[] name = addressesAndNames[i + 1].getBytes("UTF-8");
            // Each reply carries only the receiver's name as UTF-8 and is sent to the app's probe
            // port on loopback.
            replies.add(new DatagramPacket(name, name.length, InetAddress.getLoopbackAddress(), 22667));
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends one burst of replies each time the app's socket opens, then waits
                    // until it closes, so a later search gets a fresh burst.
                    while (replying) {
                        if (appSocketOpen()) {
                            for (int i = 0; i < replies.size(); i++) {
                                receivers.get(i).send(replies.get(i));
                            }
                            while (replying && appSocketOpen()) {
                                Thread.sleep(20);
                            }
                        }
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so a reply thread still looping never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The app's probe socket holds UDP 22667 (0x588B) while it waits for replies. */
    private static boolean appSocketOpen() throws IOException {
        // Reads both the IPv4 and IPv6 tables of a Linux host, where ports appear as four
        // uppercase hex digits after a colon; the trailing space keeps a longer field from
        // matching.
        return (new String(Files.readAllBytes(Paths.get("/proc/net/udp")))
                + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")))).contains(":588B ");
    }

    private ProjectorSelectActivity open(Intent intent) {
        // setup drives the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(ProjectorSelectActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls for up to about 5 s, idling the main looper and laying the list out each round; rows
     * exist only after posted updates run and a layout pass creates the child views.
     */
    private RecyclerView listWith(ProjectorSelectActivity screen, int rows) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.listview);
        for (int i = 0; i < 100 && list.getChildCount() != rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            WifiPageTest.layOut(list);
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.texthost)).getText().toString();
    }

    @Test
    public void connectFindsReceiversAndPickingOneAsksForScreenCapture() throws Exception {
        receiversReply("127.0.0.2", "Proj-One", "127.0.0.3", "Proj-Two");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter())
                .getView(3).findViewById(R.id.btn_connect).performClick();
        Intent select = shadowOf(main).getNextStartedActivityForResult().intent;
        // Opens the very intent MainActivity asked for, so the list starts exactly as it would
        // from Connect.
        ProjectorSelectActivity screen = open(select);
        Thread.sleep(1500); // replies are in, but the UI thread has not run: the list's data waits
        // Zero items shows that the replies reach the adapter only through the main looper, which
        // has not been idled yet.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.listview)).getAdapter().getItemCount());

        RecyclerView list = listWith(screen, 2);
        assertEquals("Proj-One", name(list, 0));
        assertEquals("Proj-Two", name(list, 1));
        list.getChildAt(1).performClick();
        assertEquals(InetAddress.getByName("127.0.0.3"), MySocket.serverIp);
        assertTrue(screen.isFinishing());

        // MainActivity ignores the result code here; with a picked receiver, it asks for screen
        // capture next.
        shadowOf(main).receiveResult(select, Activity.RESULT_CANCELED, null);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void playAndOpenButtonsAndOneRowPerReceiverAddress() throws Exception {
        // .20 is listed before .2, and the phone's own address answers too.
        String own = new UDP_BoardCast(RuntimeEnvironment.getApplication()).getIpAddressString();
        // Rows keep reply order and leave out the phone's own address, so three replies give two
        // rows, with .20 first.
        receiversReply("127.0.0.20", "Proj-20", "127.0.0.2", "Proj-2", own, "Phone");
        ProjectorSelectActivity screen = open(new Intent());
        RecyclerView list = listWith(screen, 2);
        assertEquals("Proj-20", name(list, 0));
        assertEquals("Proj-2", name(list, 1));

        list.getChildAt(0).findViewById(R.id.btnsystem).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.20", browser.getDataString());
        assertTrue(!screen.isFinishing());

        list.getChildAt(1).findViewById(R.id.btnplay).performClick();
        assertEquals(InetAddress.getByName("127.0.0.2"), MySocket.serverIp);
        assertTrue(screen.isFinishing());
        assertEquals(1, ProjectorSelectActivity.active);
    }

    /**
     * The list starts MainActivity, sets active to 3 and finishes.
     */
    private static void goesBackToMain(ProjectorSelectActivity screen) throws Exception {
        Intent started = MainActivityTest.waitForStartedActivity(screen.getApplication());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, ProjectorSelectActivity.active);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noReplyOrNoBroadcastAddressGoesBackToMain() throws Exception {
        // With no replies at all, the list goes back to MainActivity within the 5 s the helper
        // waits.
        goesBackToMain(open(new Intent()));

        // Without DHCP info there is no broadcast address to probe.
        Context app = RuntimeEnvironment.getApplication();
        // With null DHCP info, GetServerIpAddr returns null, and the list goes back the same way.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        assertNull(new UDP_BoardCast(app).GetServerIpAddr());
        goesBackToMain(open(new Intent()));
    }

    @Test
    public void userNameIsEditedSavedAndFallsBackToModel() throws Exception {
        ProjectorSelectActivity screen = open(new Intent());
        TextView shown = screen.findViewById(R.id.textID);
        EditText field = screen.findViewById(R.id.editID);
        View edit = screen.findViewById(R.id.btn_edit);
        // The shown name starts as Build.MODEL, and the edit field stays hidden until the edit
        // button is clicked.
        assertEquals(Build.MODEL, shown.getText().toString());
        assertEquals(View.INVISIBLE, field.getVisibility());

        edit.performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(Build.MODEL, field.getText().toString());
        // While editing, the button shows the done drawable; clicking it again commits the text
        // and restores the edit drawable.
        assertEquals(R.drawable.edit_done_button, shadowOf(edit.getBackground()).getCreatedFromResId());
        field.setText("Alice");
        edit.performClick();
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals("Alice", shown.getText().toString());
        assertEquals(R.drawable.edit_button, shadowOf(edit.getBackground()).getCreatedFromResId());
        // The committed name is saved in the activity's own preferences under UserNameId.
        assertEquals("Alice", screen.getPreferences(Context.MODE_PRIVATE).getString("UserNameId", null));

        // A fresh activity reads the saved name back from preferences.
        controller.pause().stop().destroy();
        controller = null;
        screen = open(new Intent());
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.textID)).getText().toString());
        screen.findViewById(R.id.btn_edit).performClick();
        ((EditText) screen.findViewById(R.id.editID)).setText("");
        screen.findViewById(R.id.btn_edit).performClick();
        assertEquals(Build.MODEL, ((TextView) screen.findViewById(R.id.textID)).getText().toString());
        assertEquals(Build.MODEL, screen.getPreferences(Context.MODE_PRIVATE).getString("UserNameId", null));
    }

    @Test
    public void logIsUploadedToSyslogAndRemovedOrKeptWhenRefused() throws Exception {
        // Mounted external storage lets the upload write its log under ScreenWave/log before
        // sending it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(Environment.getExternalStorageDirectory(), "ScreenWave/log");
        FakeFtpServer ftp = new FakeFtpServer();
        // Listens on 21, the standard FTP control port.
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("FTP_USERNAME", "FTP_PASSWORD", "/"));
        FileSystem files = new UnixFakeFileSystem();
        // Uploads go into /syslog; deleting this directory later makes an upload fail.
        files.add(new DirectoryEntry("/syslog"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            ProjectorSelectActivity screen = open(new Intent());
            // A successful upload puts one file in /syslog, named with the model and a timestamp,
            // holding the captured log text, and deletes the local copy.
            assertEquals("Uploaded successfully !!", upload(screen));
            List<?> uploaded = files.listFiles("/syslog");
            assertEquals(1, uploaded.size());
            FileEntry log = (FileEntry) uploaded.get(0);
            assertTrue(log.getName(), log.getName().matches(
                    "Andorid-logcat-" + Build.MODEL + "-\\d\\d-\\d\\d-\\d{4}-\\d\\d:\\d\\d:\\d\\d\\.txt"));
            String text = new String(log.createInputStream().readAllBytes(), "UTF-8");
            assertTrue(text, text.contains("I/logcat-stand-in"));
            assertEquals(0, logs.list().length);
            // No live child process is left, so the process that read the log has ended.
            assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());

            files.delete("/syslog/" + log.getName());
            files.delete("/syslog");
            // Without /syslog the upload fails and the local file is kept; the test then deletes
            // it so the next count starts from zero.
            assertEquals("Upload failed !!", upload(screen));
            File[] kept = logs.listFiles();
            assertEquals(1, kept.length);
            assertTrue(kept[0].delete());
            files.add(new DirectoryEntry("/syslog"));

            ftp.getUserAccount("FTP_USERNAME").setPassword("changed");
            // A changed password also fails: nothing reaches /syslog, and the kept file still
            // holds the log text.
            assertEquals("Upload failed !!", upload(screen));
            assertEquals(0, files.listFiles("/syslog").size());
            kept = logs.listFiles();
            assertEquals(1, kept.length);
            assertTrue(new String(Files.readAllBytes(kept[0].toPath())).contains("I/logcat-stand-in"));
        } finally {
            ftp.stop();
        }
    }

    /**
     * Clicks upload, expects the progress dialog to show at once, then polls for about 5 s for a
     * toast; by then the dialog must be dismissed, and the toast's text is returned.
     */
    private static String upload(ProjectorSelectActivity screen) throws InterruptedException {
        ShadowToast.reset();
        screen.findViewById(R.id.btn_upload).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }
}
