package com.example.luke.t6dongle;

class HexDump {
    /**
     * The first length bytes as two-digit hex values separated by spaces, e.g. "00 FF 1A".
     */
    public static String dumpHexString(byte[] array, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(String.format("%02X", array[i]));
        }
        return text.toString();
    }
}
