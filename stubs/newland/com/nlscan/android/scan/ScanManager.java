package com.nlscan.android.scan;

/**
 * Stand-in for the Newland scanner SDK's ScanManager, which can't be had here: the scanner is the
 * device's hardware. It keeps the output mode it is given; the scan itself reaches the app as the
 * com.android.action.SEND_SCAN_RESULT broadcast, as it does on the device.
 */
public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();
    private int outputMode;

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public void setOutpuMode(int mode) {
        outputMode = mode;
    }
}
