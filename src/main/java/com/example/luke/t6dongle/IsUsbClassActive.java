package com.example.luke.t6dongle;

class IsUsbClassActive {
    /**
     * Static flag shared across the whole process; UsbHostActivity sets it to 1 when it first
     * starts MainActivity.
     */
    public static int active = 0;
}
