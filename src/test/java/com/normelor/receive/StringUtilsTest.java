/*
 * Plain JUnit checks of StringUtils with no Android runtime: time texts from milliseconds, date
 * formatting, the forms of subString, capitalising, emptiness and random codes.
 */
package com.normelor.receive;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void timeAndDurationTexts() {
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s; 59999 ms truncates to 59 s; 360600000 ms is 100
        // h 10 min, so hours do not wrap at 24.
        assertEquals("01:02:05", StringUtils.getTimeMS("3725000"));
        assertEquals("00:00:59", StringUtils.getTimeMS("59999"));
        assertEquals("100:10:00", StringUtils.getTimeMS("360600000"));
        assertEquals("01:02:05", StringUtils.getDurationText(3725000));
        assertEquals("10:00:10", StringUtils.getDurationText(36010000));
        // Under an hour gives mm:ss; 999 ms is under a second, so "00:00", and a negative span
        // also gives "00:00".
        assertEquals("01:05", StringUtils.getDurationText(65000));
        assertEquals("00:00", StringUtils.getDurationText(999));
        assertEquals("00:00", StringUtils.getDurationText(-65000));
        // GregorianCalendar months start at 0, so 0 here is January.
        assertEquals("2024-01-02 03:04:05", StringUtils.getFormatDateTime(
                new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void subStringForms() {
        assertEquals("b", StringUtils.subString("a[b]c", "[", "]"));
        assertEquals("", StringUtils.subString("a[]c", "[", "]"));
        // A missing end or start marker returns a text naming that marker instead of throwing.
        assertTrue(StringUtils.subString("a[b", "[", "]").contains("不存在 ]"));
        assertTrue(StringUtils.subString("ab]", "[", "]").contains("不存在 ["));
        assertEquals("7", StringUtils.subString("xxID:x7y", "ID:"));
        // The int is a length counted from the marker's start: "cd" at index 2 with 3 gives "cde",
        // 4 gives "cdef", and 10 is clipped to the end, also "cdef".
        assertEquals("cde", StringUtils.subString("abcdef", "cd", 3));
        assertEquals("cdef", StringUtils.subString("abcdef", "cd", 4));
        assertEquals("cdef", StringUtils.subString("abcdef", "cd", 10));
        assertEquals("", StringUtils.subString("", "cd", 3));
    }

    @Test
    public void convertAndEmptiness() {
        // The first letter goes to upper case and the rest to lower case; null gives "".
        assertEquals("Hello", StringUtils.getConvert("hELLO"));
        assertEquals("A", StringUtils.getConvert("a"));
        assertEquals("", StringUtils.getConvert(null));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // Spaces count as content, so "  " is not empty.
        assertFalse(StringUtils.isEmpty("  "));
        assertFalse(StringUtils.isNotEmpty(null));
        assertFalse(StringUtils.isNotEmpty("  "));
        assertTrue(StringUtils.isNotEmpty(" x "));
    }

    @Test
    public void createRandom() {
        // Fifty rounds, since one random draw could match by chance.
        for (int i = 0; i < 50; i++) {
            String digits = StringUtils.createRandom(true, 6);
            assertTrue(digits, digits.matches("[0-9]{6}"));
            String mixed = StringUtils.createRandom(false, 8);
            // Letters skip l and o, and each mixed code must hold at least two digits.
            assertTrue(mixed, mixed.matches("[0-9a-km-np-z]{8}"));
            assertTrue(mixed, mixed.replaceAll("[^0-9]", "").length() >= 2);
        }
    }
}
