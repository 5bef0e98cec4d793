/*
 * Creates UsbHostActivity twice from a USB attach intent to check the static
 * IsUsbClassActive.active flag. The first launch opens MainActivity and sets the flag to 1; the
 * second opens nothing; both finish.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbHostActivityTest {
    @Test
    public void firstAttachStartsMainOnceAndEveryAttachFinishes() {
        // The flag is static, so it is reset to 0 before the first attach.
        IsUsbClassActive.active = 0;
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        UsbHostActivity first = Robolectric.buildActivity(UsbHostActivity.class, attach).create().get();
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, IsUsbClassActive.active);
        assertTrue(first.isFinishing());

        // The same intent again, now with the flag at 1.
        UsbHostActivity second = Robolectric.buildActivity(UsbHostActivity.class, attach).create().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }
}
