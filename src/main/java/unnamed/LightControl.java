package unnamed;

import java.util.TimerTask;

import com.nokia.mid.ui.DeviceControl;

import jimm.AppRoot;

/**
 * Keeps the phone's light on: sets the level of setting 114 (tenths) every setting 236 times
 * five seconds. Only called where com.nokia.mid.ui.DeviceControl exists.
 */
public final class LightControl extends TimerTask {
    private static LightControl task;

    public static void start() {
        stop();
        task = new LightControl();
        long period = Math.max(1, Settings.getByte(236)) * 5000L;
        AppRoot.getTimer().schedule(task, 0, period);
    }

    public static void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void run() {
        DeviceControl.setLights(0, Settings.getInt(114) * 10);
    }
}
