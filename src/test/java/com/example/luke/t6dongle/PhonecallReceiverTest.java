/*
 * Drives PhonecallReceiver.onReceive with a scripted series of phone-state broadcasts and records
 * which of its five callbacks fire, in order. Each callback adds one string, so a single list
 * comparison checks both the calls seen and that repeated states add nothing.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhonecallReceiverTest {
    private final List<String> calls = new ArrayList<>();

    private final PhonecallReceiver receiver = new PhonecallReceiver() {
        @Override protected void onIncomingCallStarted(Context ctx, String number, Date start) { calls.add("in started " + number); }
        @Override protected void onOutgoingCallStarted(Context ctx, String number, Date start) { calls.add("out started " + number); }
        @Override protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) { calls.add("in ended " + number); }
        @Override protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) { calls.add("out ended " + number); }
        @Override protected void onMissedCall(Context ctx, String number, Date start) { calls.add("missed " + number); }
    };

    /**
     * Builds the broadcast the system sends on a phone-state change; the number extra may be null,
     * as it is for idle and answered states here.
     */
    private void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void phoneStatesBecomeCallsAndRepeatsFireNothing() {
        String idle = TelephonyManager.EXTRA_STATE_IDLE;
        String ringing = TelephonyManager.EXTRA_STATE_RINGING;
        String offhook = TelephonyManager.EXTRA_STATE_OFFHOOK;
        // Trace: ringing then idle is a missed call, and ringing, off-hook, idle is an incoming
        // call that ended. Off-hook straight from idle is an outgoing call to the number on that
        // broadcast, ended by idle. The repeated ringing, off-hook and idle broadcasts add no
        // entry.
        phone(idle, null);
        phone(ringing, "555");
        phone(ringing, "555");
        phone(idle, null);
        phone(ringing, "777");
        phone(offhook, null);
        phone(idle, null);
        phone(offhook, "999"); // the number dialled, not the last caller's
        phone(offhook, "999");
        phone(idle, null);
        phone(idle, null);
        assertEquals(java.util.Arrays.asList("in started 555", "missed 555", "in started 777", "in ended 777",
                "out started 999", "out ended 999"), calls);
    }
}
