/*
 * Shows the traffic counters and keeps them current. Activation starts a one-second timer whose
 * task passes each tick to the UI thread through AppRoot.runTask, and deactivation cancels it.
 * Each refresh clears the panel and writes every line again.
 */
package unnamed;

import java.util.Date;
import java.util.TimerTask;

import jimm.AppRoot;

/**
 * The traffic counters: bytes, kilobytes and cost of this session and in total, the start of
 * the counting and how long the connection has been online. While shown, it is made again every
 * second.
 */
public final class TrafficScreen extends TextPanel implements Refreshable {
    private TimerTask task;

    public TrafficScreen() {
        super(Strings.get(116));
        addCommand(Display.backCommand, 2);
        refresh(true);
    }

    public void onActivate() {
        // Cancels any timer from an earlier activation first, so repeated activations never leave
        // two timers running.
        onDeactivate();
        task = new TimerTask() {
            public void run() {
                AppRoot.runTask(new Task() {
                    public void execute() {
                        TrafficStats.refreshScreen();
                    }
                });
            }
        };
        // First tick one second after activation, then every second.
        AppRoot.getTimer().schedule(task, 1000L, 1000L);
    }

    public void onDeactivate() {
        if (task != null) {
            task.cancel();
        }
    }

    public void refresh(boolean full) {
        clearAll();
        line(Strings.getByKey("Session") + ":");
        for (int i = 11; i <= 13; i++) {
            line(" " + TrafficStats.format(i));
        }
        line(Strings.getByKey("Total") + ":");
        for (int i = 21; i <= 23; i++) {
            line(" " + TrafficStats.format(i));
        }
        line(Strings.getByKey("Session start") + ": " + TrafficStats.format(4));
        Controller session = AppRoot.getSession();
        long now = new Date().getTime();
        // Unless the session is connected (state 1), since equals now and the duration shows zero.
        long since = session != null && session.state == 1 ? session.onlineSince : now;
        line(Strings.getByKey("Connected") + ": " + DateUtil.formatDuration((now - since) / 1000L));
    }

    private void line(String text) {
        // A line break goes before every line but the first, so the panel has no leading empty
        // line.
        if (getLineCount() > 0) {
            newLine(-1);
        }
        appendAndRefresh(text, getColor(5), 0, -1);
    }
}
