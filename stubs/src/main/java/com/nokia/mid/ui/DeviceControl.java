package com.nokia.mid.ui;

/**
 * Stands in for the phone's light control of the Nokia UI API (com.nokia.mid.ui.DeviceControl):
 * a device that keeps the last light level it was given, so that a run or a test can read it.
 */
public final class DeviceControl {
    /**
     * The last level set per light, -1 before any.
     */
    public static final int[] levels = {-1, -1, -1, -1};

    private DeviceControl() {
    }

    public static synchronized void setLights(int num, int level) {
        levels[num] = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
