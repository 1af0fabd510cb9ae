/*
 * Checks that Version compares dot-separated numeric segments as numbers and keeps the original
 * text. The lenient constructor keeps only the leading dotted numbers.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VersionTest {
    @Test
    void ordersSegmentsNumericallyAndKeepsTheText() {
        TreeSet<Version> versions = new TreeSet<>();
        // "1.10" must sort after "1.9", and "0.0.1457000000000" has a segment past the int range.
        // "1" and "1.0" must stay as two distinct elements in the TreeSet, so compareTo must not
        // treat them as equal.
        for (String v : Arrays.asList("5.1", "1.10", "0.0.1457000000000", "1.9", "2016.02.09", "1", "1.0", "0.0.99")) {
            versions.add(new Version(v));
        }
        List<String> sorted = versions.stream().map(Version::getVersion).toList();
        assertEquals(Arrays.asList("0.0.99", "0.0.1457000000000", "1", "1.0", "1.9", "1.10", "5.1", "2016.02.09"), sorted);
    }

    @Test
    void rejectsAnythingButDottedNumbers() {
        // Both null and the empty string must raise FentatraException rather than a null pointer
        // or an empty Version.
        for (String v : Arrays.asList("^1.2.3", "5.1.22r115126", "1.x", "1..2", "", null)) {
            assertThrows(FentatraException.class, () -> new Version(v), String.valueOf(v));
        }
    }

    @Test
    void lenientKeepsTheLeadingNumbers() {
        // In lenient mode "-b12" is dropped after "8.0.151", but text with no leading number is
        // still refused.
        assertEquals("8.0.151", new Version("8.0.151-b12", true).getVersion());
        assertThrows(FentatraException.class, () -> new Version("b12", true));
    }
}
