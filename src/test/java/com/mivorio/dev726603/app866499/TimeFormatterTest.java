/*
 * Checks that TimeFormatter cuts milliseconds down to whole seconds, does not wrap minutes at 60,
 * and pads seconds to two digits.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("75:00", TimeFormatter.format(4_500_000));
    }
}
