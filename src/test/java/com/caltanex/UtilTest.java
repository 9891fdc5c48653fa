/*
 * Util.intToHex writes all 32 bits as eight upper-case hex digits, so -1 becomes FFFFFFFF.
 */
package com.caltanex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilTest
{
    @Test
    public void intToHexGivesEightUpperCaseBigEndianDigits()
    {
        assertEquals("000000FF", Util.intToHex(255));
        assertEquals("FFFFFFFF", Util.intToHex(-1));
        assertEquals("1A2B3C4D", Util.intToHex(0x1A2B3C4D));
    }
}
