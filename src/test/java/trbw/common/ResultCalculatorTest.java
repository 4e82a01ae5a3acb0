/*
 * Checks that ResultCalculator.compute() gives a group's mean position, its front and depth
 * measured against the line of fire, and the average of the entered ranges, and that it returns
 * false for an empty group or for a direction the solver cannot take.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ResultCalculatorTest {

    /**
     * Arrays.asList gives a fixed-size List, not an ArrayList, so the values are copied into the
     * type the constructor takes.
     */
    static ArrayList<Integer> list(Integer... v) {
        return new ArrayList<>(Arrays.asList(v));
    }

    @Test
    public void groupTargetCentreFrontDepthAndMeanRange() {
        // four corners of a 200 m x 200 m group round (10100, 20000), fired at northwards (0-00)
        ResultCalculator calc = new ResultCalculator(null, list(10000, 10000, 10200, 10200), list(0, 0, 0, 0),
                list(19900, 20100, 19900, 20100), list(3000, 3100, 3200, 9999), 0, 60);
        assertTrue(calc.compute());
        // Mean of the X values: (10000 + 10000 + 10200 + 10200) / 4 = 10100; the Y values average
        // to 20000 the same way.
        assertEquals(10100, calc.meanX, 1);
        assertEquals(20000, calc.meanY, 1);
        assertEquals(200, calc.front, 6);   // front; directions are whole hundredths
        assertEquals(200, calc.spread, 6);       // depth
        // The three real ranges average (3000 + 3100 + 3200) / 3 = 3100; counting 9999 as well
        // would give 4824.75.
        assertEquals("3100", calc.averageText);  // 9999 = no range
        assertEquals(String.format("%05d", calc.meanX), calc.codeX);
    }

    @Test
    public void failsWithoutPointsOrWhenTheSolverFindsNone() {
        assertFalse(new ResultCalculator(null, list(), list(), list(), list(), 0, 60).compute());
        // a direction past the solver's circle: 20-00 turned by half of a 100-division circle
        assertFalse(new ResultCalculator(null, list(10000), list(0), list(20000), list(3000), 20, 100).compute());
    }

    @Test
    public void depthRunsAlongTheLineOfFire() {
        // the farthest point lies 500 m ahead of the nearest but 3 km off the line of fire
        ResultCalculator calc = new ResultCalculator(null, list(10500, 10000, 10000), list(0, 0, 0),
                list(17000, 20000, 23000), list(3000, 3000, 3000), 0, 60);
        assertTrue(calc.compute());
        // With fire due north, depth is the extent along X only: 10500 - 10000 = 500, and the 6000
        // m spread in Y does not change it.
        assertEquals(500, calc.spread, 6);
    }
}
