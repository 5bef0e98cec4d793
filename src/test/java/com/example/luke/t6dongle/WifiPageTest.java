/*
 * Tests the Wi-Fi page of MainActivity's pager against Robolectric's shadow Wi-Fi, location and
 * dialog services. setUp feeds five scan results and starts MainActivity. The helpers lay out the
 * page's RecyclerView so that rows exist, click a row by its SSID text and fill in the password
 * dialog. The tests then read back the networks added and enabled, the dialogs shown and the
 * activities started. WifiReceiver is called directly with network-state intents to check when the
 * progress dialog closes.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiPageTest {
    private Context app;
    private WifiManager wifi;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // level 2 of 0..4
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Proj-A", "00:05:1b:aa:bb:01", "[WPA2-PSK-CCMP][ESS]"),
                scan("Proj-B", "02:05:1b:aa:bb:02", "[WEP][ESS]"),
                scan("Proj-C", "00:05:1b:aa:bb:03", "[ESS]"),
                scan("", "00:05:1b:aa:bb:04", "[ESS]"),
                scan("Home", "10:20:30:40:50:60", "[WPA2-PSK-CCMP][ESS]")));
        // setupActivity runs the activity to resume, and idling the main looper then runs any work
        // posted to the main thread before a list is read.
        main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult scan(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -50;
        return result;
    }

    private Page2 page() {
        // getView(1) of MainPagerAdapter returns the Wi-Fi page as a Page2.
        return (Page2) ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getView(1);
    }

    private RecyclerView list() {
        return layOut((RecyclerView) page().findViewById(R.id.listview2));
    }

    /** Lays a list out as a 480-pixel-wide page would, so that its rows are bound. */
    static RecyclerView layOut(RecyclerView list) {
        // A RecyclerView that is never measured and laid out has no children; the 800-pixel limit
        // also bounds which rows tap and the counts can see.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tap(String ssid) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows match on their full SSID text; a missing row throws AssertionError rather than
            // clicking nothing.
            if (((TextView) row.findViewById(R.id.textwifi)).getText().toString().equals(ssid)) {
                row.performClick();
                // Idling lets the click's main-thread work, such as showing a dialog, run before
                // the caller inspects it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    private WifiConfiguration joinWithPassword(String ssid, String password) {
        tap(ssid);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the tapped SSID, and its view is the password EditText.
        assertEquals(ssid, shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // Here the negative button confirms, while the positive button cancels in the rejection
        // test.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "OK"
        shadowOf(Looper.getMainLooper()).idle();
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        // Returns the last configured network, or null when none exists; a network saved earlier
        // in the same test would also be returned if the join added nothing.
        return saved.isEmpty() ? null : saved.get(saved.size() - 1);
    }

    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts only when the latest dialog is a ProgressDialog that is still showing.
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    @Test
    public void listShowsReceiverNetworksWithLevelAndRefreshScansAgain() {
        RecyclerView list = list();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three rows, Proj-A, Proj-B and Proj-C; the unnamed network and Home from the scan are
        // not listed.
        assertEquals(3, list.getChildCount());
        assertEquals("Proj-A", ((TextView) list.getChildAt(0).findViewById(R.id.textwifi)).getText().toString());
        assertEquals("Proj-B", ((TextView) list.getChildAt(1).findViewById(R.id.textwifi)).getText().toString());
        assertEquals("Proj-C", ((TextView) list.getChildAt(2).findViewById(R.id.textwifi)).getText().toString());
        // Signal level 2 gives wifi_level2 as the background of each row's btnjwr2100 view.
        assertEquals(R.drawable.wifi_level2,
                shadowOf(list.getChildAt(0).findViewById(R.id.btnjwr2100).getBackground()).getCreatedFromResId());

        // Location off: Refresh opens its settings, and the new scan finds no receiver.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "10:20:30:40:50:60", "[ESS]")));
        page().findViewById(R.id.btn_refresh).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
        // A scan with no listable network hides the list instead of leaving it empty.
        assertEquals(View.INVISIBLE, list().getVisibility());

        // Location on: no settings; full strength shows the last icon.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // 100 percent maps to level 4, the wifi_level4 icon.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Proj-D", "02:05:1b:00:00:09", "[ESS]")));
        page().findViewById(R.id.btn_refresh).performClick();
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        list = list();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals(R.drawable.wifi_level4,
                shadowOf(list.getChildAt(0).findViewById(R.id.btnjwr2100).getBackground()).getCreatedFromResId());

        // Wi-Fi still enabling: the old rows go, though the list stays shown.
        shadowOf(wifi).setWifiModifiable(false);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        page().findViewById(R.id.btn_refresh).performClick();
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void tapJoinsSavedNetworkAtOnceAndNewOneWithItsPassword() {
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration stores SSIDs in double quotes, so this saved entry matches the scanned
        // Proj-C.
        saved.SSID = "\"Proj-C\"";
        int savedId = wifi.addNetwork(saved);
        tap("Proj-C");
        // A saved network is enabled by its id at once, with no password dialog, and the progress
        // dialog shows.
        assertEquals(savedId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(progressShowing());

        WifiConfiguration added = joinWithPassword("Proj-A", "secret12");
        assertEquals("\"Proj-A\"", added.SSID);
        // The quoted password becomes the pre-shared key with WPA_PSK key management, following
        // Proj-A's [WPA2-PSK-CCMP] capabilities.
        assertEquals("\"secret12\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(progressShowing());

        // Only a connected network closes the progress dialog.
        new WifiReceiver().onReceive(app, networkState(NetworkInfo.DetailedState.CONNECTING));
        assertTrue(progressShowing());
        // An intent with no EXTRA_NETWORK_INFO also leaves the dialog showing.
        new WifiReceiver().onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(progressShowing());
        new WifiReceiver().onReceive(app, networkState(NetworkInfo.DetailedState.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progressShowing());
    }

    private static Intent networkState(NetworkInfo.DetailedState state) {
        // Subtype 0 and available true; the coarse state is CONNECTED only for a CONNECTED
        // detailed state, otherwise CONNECTING.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void passwordDialogAddsWepOrOpenNetworkByCapabilities() {
        WifiConfiguration wep = joinWithPassword("Proj-B", "abcde");
        // [WEP] capabilities put the quoted password in key slot 0 with the 40-bit WEP group
        // cipher.
        assertEquals("\"abcde\"", wep.wepKeys[0]);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));

        // An [ESS]-only network is added open: the typed password is dropped, and the network is
        // still enabled.
        WifiConfiguration open = joinWithPassword("Proj-C", "ignored");
        assertEquals("\"Proj-C\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.preSharedKey);
        assertNull(open.wepKeys[0]);
        assertEquals(open.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void rejectedNetworkToastsAndCancelAddsNothing() {
        tap("Proj-A");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog without adding a network.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Cancel"
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // With addNetwork failing, nothing is saved, so joinWithPassword returns null, and the
        // page toasts instead of enabling a network or showing progress.
        shadowOf(wifi).setAddNetworkFailure();
        assertNull(joinWithPassword("Proj-A", "wrong"));
        assertEquals("Password Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertFalse(progressShowing());
    }
}
