// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Board calls.
// Vibration is a device: this plain stand-in does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Arguments are unchecked; Nokia's rejects frequencies outside 0 to 100.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
