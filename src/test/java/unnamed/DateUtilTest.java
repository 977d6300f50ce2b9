/*
 * Checks that DateUtil turns calendar fields into a seconds count and back, across 29 February
 * 2024 and a year end. It also checks how formatTime lays out one timestamp with and without the
 * date, and what it gives for zero.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @Test
    public void epochRoundTripsThroughLeapDays() {
        // Day 1 counts whole, so 1970-01-01 00:00:00 is 86400.
        assertEquals(86400L, DateUtil.toEpoch(1970, 1, 1, 0, 0, 0));
        long leapDay = DateUtil.toEpoch(2024, 2, 29, 23, 59, 58);
        // fromEpoch returns the fields in the reverse order of toEpoch's arguments: seconds,
        // minutes, hours, day, month, year.
        assertArrayEquals(new int[] {58, 59, 23, 29, 2, 2024}, DateUtil.fromEpoch(leapDay));
        assertArrayEquals(new int[] {0, 0, 0, 1, 3, 2024}, DateUtil.fromEpoch(DateUtil.toEpoch(2024, 3, 1, 0, 0, 0)));
        assertArrayEquals(new int[] {5, 4, 3, 31, 12, 2023}, DateUtil.fromEpoch(DateUtil.toEpoch(2023, 12, 31, 3, 4, 5)));
        // The leap day spans exactly one day of seconds, so 1 March minus 29 February is 86400.
        assertEquals(86400L, DateUtil.toEpoch(2024, 3, 1, 0, 0, 0) - DateUtil.toEpoch(2024, 2, 29, 0, 0, 0));
    }

    @Test
    public void formatTimePutsTheDateFirstUnlessLocal() {
        long ts = DateUtil.toEpoch(2024, 4, 3, 9, 7, 5);
        // With both flags false the date comes first and the seconds are dropped; with both true
        // only the time shows, with its seconds; a zero timestamp gives the placeholder.
        assertEquals("03.04.2024 09:07", DateUtil.formatTime(false, false, ts));
        assertEquals("09:07:05", DateUtil.formatTime(true, true, ts));
        assertEquals("<no_date>", DateUtil.formatTime(true, false, 0L));
    }
}
