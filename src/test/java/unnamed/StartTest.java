/*
 * Checks the first screens after a restart. The home screen is current and draws DateUtil's clock
 * and weekday texts, and the left soft key opens the home menu, which the right soft key closes
 * again.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void homeScreenShowsDateAndClock() throws Exception {
        Emulator.restart();
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        String text = Emulator.screenText();
        assertTrue(text, text.contains(DateUtil.timeText));
        assertTrue(text, text.contains(DateUtil.weekdayText()));
    }

    @Test
    public void leftSoftKeyOpensTheHomeMenuAndBackClosesIt() throws Exception {
        Emulator.restart();
        Emulator.key(Emulator.SOFT_LEFT);
        // assertSame compares identity, so getMenu(false) must hand back the very instance that is
        // shown.
        assertSame(AppRoot.getRoster().getMenu(false), AppRoot.getCurrentScreen());
        String text = Emulator.screenText();
        assertTrue(text, text.contains(Strings.get(341)));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
    }
}
