/*
 * Checks Vector3's fixed-point math: 4096 stands for 1.0 in scale factors, unit directions and dot
 * products, while lengths and distances stay in world units.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector3Test {

    @Test
    public void scaleIsTwelveBitFixedPoint() {
        Vector3 v = new Vector3(1000, -3000, 100000);
        // 2048 is one half, so each component becomes c * 2048 / 4096.
        v.scale(2048);
        assertEquals(500, v.x);
        assertEquals(-1500, v.y);
        assertEquals(50000, v.z);
    }

    @Test
    public void addScaledAddsAUnitDirectionTimesADistance() {
        Vector3 v = new Vector3(10, 20, 30);
        // The direction (1, 0, -1) in 4096 units, times 750, raises x by 750 and lowers z by 750,
        // giving 760 and -720.
        v.addScaled(new Vector3(4096, 0, -4096), 750);
        assertEquals(760, v.x);
        assertEquals(20, v.y);
        assertEquals(-720, v.z);
    }

    @Test
    public void dotOfUnitVectorsIsTheCosineTimes4096() {
        Vector3 a = new Vector3(4096, 0, 0);
        assertEquals(4096, a.dot(new Vector3(4096, 0, 0)));
        assertEquals(0, a.dot(new Vector3(0, 4096, 0)));
        // (-2048, 3547) is roughly unit length at 120 degrees, so the dot is 4096 * cos 120 =
        // -2048.
        assertEquals(-2048, a.dot(new Vector3(-2048, 3547, 0)));
    }

    @Test
    public void crossOfTheXAndYAxesIsTheZAxisAndMayWriteIntoAnOperand() {
        Vector3 x = new Vector3(4096, 0, 0);
        Vector3 y = new Vector3(0, 4096, 0);
        x.cross(x, y);
        assertEquals(0, x.x);
        assertEquals(0, x.y);
        assertEquals(4096, x.z);
    }

    @Test
    public void normalizeGivesLength4096AndLeavesZeroAlone() {
        Vector3 v = new Vector3(300000, 0, -400000);
        // The length is 500000, so x becomes 0.6 * 4096 = 2457.6 and z becomes -0.8 * 4096 =
        // -3276.8, both cut toward zero.
        v.normalize();
        assertEquals(2457, v.x);
        assertEquals(-3276, v.z);
        Vector3 zero = new Vector3();
        zero.normalize();
        assertEquals(0, zero.lengthSquared());
    }

    @Test
    public void lengthsAreInWorldUnits() {
        Vector3 v = new Vector3(3, 4, 12);
        assertEquals(169, v.lengthSquared());
        assertEquals(13, v.length());
        assertEquals(13, new Vector3().distanceTo(v));
        // (3 + 4 + 12 + 12) / 2, the cheap estimate, never negative
        assertEquals(15, new Vector3(-3, -4, -12).sum());
    }
}
