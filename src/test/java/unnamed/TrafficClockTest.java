/*
 * JUnit tests that start the emulator once, restart the app at the start of each test, drive it
 * with soft-key, arrow and fire key sequences, and then check screens, alerts and static fields.
 * Checks on things that change later go through Emulator.await with a description and a predicate,
 * while checks made straight after a key use plain assertions. The version and FAQ test runs a
 * local WebServer and routes the app's HTTP through it with the proxy system properties. It clears
 * those properties in finally so that later tests are not affected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.WebServer;

public class TrafficClockTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void trafficScreenFollowsTheCountersAndTheTotalOutlivesARestart() throws Exception {
        Emulator.restart();
        // The total is read before anything is added, so the check after the restart does not
        // depend on what earlier runs counted.
        int total = TrafficStats.totalBytes;
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(AppRoot.getCurrentScreen() instanceof TrafficScreen);
        // The screen must then show 1500 followed by string 572, and on the next line a count of 1
        // followed by string 119.
        TrafficStats.addBytes(1500);
        Emulator.await("the counted bytes on the traffic screen",
                () -> Emulator.screenText().contains(" 1500 " + Strings.get(572) + "\n 1 " + Strings.get(119)));
        Emulator.restart();
        // The restart checks that the total is kept: it must equal the value read before plus
        // exactly the 1500 added here.
        assertEquals(total + 1500, TrafficStats.totalBytes);
    }

    @Test
    public void softKeyBarTimeAndHomeDateFollowTheClock() throws Exception {
        Emulator.restart();
        // The predicate expects setting 90, set to 25, to move the shown time by that many hours
        // on top of the offset in setting 87. With 87 at 0 and the time now 23:10 on 4 May, the
        // screen must start with "6.5 " and contain "00:10".
        Settings.setInt(90, 25);
        try {
            Emulator.await("the clock a day and an hour later", () -> {
                LocalDateTime later = LocalDateTime.now().plusHours(25 + Settings.getInt(87));
                String text = Emulator.screenText();
                return text.startsWith(later.getDayOfMonth() + "." + later.getMonthValue() + " ")
                        && text.contains(later.format(DateTimeFormatter.ofPattern("HH:mm")));
            });
        } finally {
            // Reset in finally so that a failed wait does not leave the clock shifted for the
            // other tests.
            Settings.setInt(90, 0);
        }
    }

    @Test
    public void versionCheckAndFaqShowTheWebServersAnswerOrTheError() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports. The latest version
        // 0.95 decides the answer text checked below.
        WebServer web = new WebServer(0, "0.95", new File("stubs/faq.txt"));
        web.start();
        // The app keeps its own URLs, so sending them through this proxy is what makes them reach
        // the local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        try {
            Emulator.restart();
            Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                    Emulator.FIRE);
            Emulator.await("the FAQ", () -> Emulator.screenText().replace("\n", "").contains("Q: How do I connect?"));
            Emulator.key(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.FIRE);
            // This is the answer WebServer gives when the client's version is below 0.95. The
            // leading newline is part of the alert text.
            Emulator.await("the version answer", () -> alertText().matches("\nVersion 0\\.95 is available \\(you have \\d+\\.\\d+\\)"));
            // Stopping the server first makes the next request fail, so the alert must carry the
            // error instead of an answer.
            web.stop();
            Emulator.restart();
            // One DOWN fewer than the FAQ path. This request fails because the server is gone, and
            // the alert must show the error text.
            Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
            Emulator.await("the error text", () -> alertText().startsWith("\nError: ["));
        } finally {
            // This also runs on the normal path after the stop above, which is harmless because
            // WebServer.stop does nothing once its server is null.
            web.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static String alertText() {
        Displayable shown = AppRoot.getDisplay().getCurrent();
        // Returning "" when no Alert is shown makes the predicates give false instead of throwing.
        return shown instanceof Alert ? ((Alert) shown).getString() : "";
    }

    @Test
    public void idleSoftKeyBarFadesAndAKeyBringsItBack() throws Exception {
        Emulator.restart();
        Emulator.key(Emulator.DOWN);
        // Right after a key the bar is fully shown. The alpha only rises once the app has been
        // left idle, and the next key puts it back to 0.
        assertEquals(0, BaseScreen.fadeAlpha);
        Emulator.await("the fade", () -> BaseScreen.fadeAlpha > 0);
        Emulator.key(Emulator.DOWN);
        assertEquals(0, BaseScreen.fadeAlpha);
    }
}
