/*
 * Checks VietnamISP's lookup of a dotted IPv4 address to a provider label, and its conversion and
 * validation of address strings.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import org.junit.Test;

public class VietnamISPTest {

    @Test
    public void findsIspOfAddress() {
        // Each address maps to the label of the range that holds it.
        assertEquals("FPT", VietnamISP.getISP("1.52.1.1"));
        assertEquals("VTN", VietnamISP.getISP("113.160.5.5"));
        assertEquals("Viettel", VietnamISP.getISP("171.255.0.1"));
        assertEquals("VNIX HN", VietnamISP.getISP("218.100.10.7"));
        // In VDC's 221.132.0.0/18, past VTN's nested 221.132.32.0/21.
        assertEquals("VDC", VietnamISP.getISP("221.132.40.1"));
        // Addresses outside every listed range, such as a private one or the all-ones address,
        // give null.
        assertNull(VietnamISP.getISP("10.1.2.3"));
        assertNull(VietnamISP.getISP("255.255.255.255"));
    }

    @Test
    public void convertsAndRejectsAddresses() {
        // Octets pack most significant first into an int, so the all-ones address becomes
        // 0xFFFFFFFF, which as a signed int is -1.
        assertEquals(0x01020304, VietnamISP.ipToInt("1.2.3.4"));
        assertEquals(-1, VietnamISP.ipToInt("255.255.255.255"));
        // Too few or too many octets, a value above 255, a negative octet, non-digits and the
        // empty string are each rejected by getISP with IllegalArgumentException.
        for (String bad : new String[] {"1.2.3", "1.2.3.4.5", "1.2.3.256", "1.2.-3.4", "a.b.c.d", ""}) {
            try {
                VietnamISP.getISP(bad);
                fail(bad + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
