/*
 * Checks Game2's integer helpers: range wrapping, the world-shift delta, clamping and 12-bit
 * fixed-point math.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Game2MathTest {

    @Test
    public void wrapFoldsByWholePeriodsIncludingBothEnds() {
        // Both ends belong to the range, so the period is 10: 23 - 20 = 3 and -3 + 10 = 7.
        assertEquals(3, Game2.wrap(23, 0, 9));
        assertEquals(7, Game2.wrap(-3, 0, 9));
        assertEquals(9, Game2.wrap(9, 0, 9));
    }

    @Test
    public void wrapDeltaIsTheShiftThatWrapWouldAdd() {
        // The world shift: a camera at 40000 on a map of 65536 centred on zero moves back by 65536.
        assertEquals(-65536, Game2.wrapDelta(40000, -32768, 32767));
        assertEquals(65536, Game2.wrapDelta(-40000, -32768, 32767));
        assertEquals(0, Game2.wrapDelta(100, -32768, 32767));
    }

    @Test
    public void wrapRangeMapsTheUpperEndBackToTheLowerEnd() {
        // The upper end is excluded here, so the period is 64: 0 maps to -64 and 96 - 128 = -32.
        // An empty range 5..5 returns 5.
        assertEquals(-64, Game2.wrapRange(0, -64, 0));
        assertEquals(-32, Game2.wrapRange(96, -64, 0));
        assertEquals(5, Game2.wrapRange(100, 5, 5));
    }

    @Test
    public void clampKeepsValuesInRange() {
        assertEquals(4096, Game2.clamp(4715, 1000, 4096));
        assertEquals(1000, Game2.clamp(-619, 1000, 4096));
        assertEquals(-400, Game2.clamp(-480, -400, 400));
        assertEquals(12, Game2.clamp(12, -400, 400));
    }

    @Test
    public void fixedPointHelpersUse4096AsOne() {
        // 8192 is 2.0, and 2.0 squared is 4.0, or 16384.
        assertEquals(16384, Game2.square(8192));
        // powFixed squares exp - 1 times: 2.0 with exp 3 is 2^4
        assertEquals(65536, Game2.powFixed(8192, 3));
        // (3 + 4 + 4) / 2 = 5 in integer division.
        assertEquals(5, Game2.approxLength2(3, -4));
    }
}
