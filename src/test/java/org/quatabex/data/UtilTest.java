/*
 * Checks Util's unit conversions with worked values and the tolerance of its distance comparison.
 */
package org.quatabex.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void convertsSpeedAndDistance() {
        assertEquals( 1.94384449, Util.speedInCurrentUnits( 1000 ), 1e-9 );
        // One meter is a million internal units, and the round trip back is exact.
        long internal = Util.metersToInternalDistance( 3000 );
        assertEquals( 3000000000L, internal );
        assertEquals( 3000.0, Util.internalDistanceToMeters( internal ) );
    }

    @Test
    void closeEnoughDistanceAllowsTwoPercent() {
        assertTrue( Util.closeEnoughDistance( 100, 101.5 ) );
        assertFalse( Util.closeEnoughDistance( 100, 97 ) );
        // Two zero distances do not count as close.
        assertFalse( Util.closeEnoughDistance( 0, 0 ) );
    }
}
