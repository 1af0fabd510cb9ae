package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version made of dot-separated numbers, e.g. "1", "5.1", "2016.02.09" or "0.0.1457000000000".
 * Versions are ordered segment by segment by numeric value, with no limit on a segment's size; when
 * all shared segments are equal the version with more segments is the greater one ("1" &lt; "1.0" &lt;
 * "1.0.1"). Equality follows that order, so "1.02" equals "1.2", while {@link #getVersion()} keeps the
 * text as given.
 */
public final class Version implements Comparable<Version> {
    private static final Pattern FORMAT = Pattern.compile("[0-9]+(\\.[0-9]+)*");
    private static final Pattern LEADING = Pattern.compile("^[0-9]+(\\.[0-9]+)*");

    private static final AtomicLong lastFallback = new AtomicLong();

    private final String version;
    private final BigInteger[] segments;

    /**
     * @throws FentatraException when the text is not only dot-separated numbers (null included).
     */
    @JsonCreator
    public Version(String version) {
        this(version, false);
    }

    /**
     * @param lenient when true, only the leading dot-separated numbers are kept and anything after
     *                them is dropped, e.g. "8.0.151-b12" and "8.0.151 " both give "8.0.151". This is
     *                used for component versions read from the config and the console, which must be
     *                plain numbers to name the inventory files.
     * @throws FentatraException when there is no leading number (lenient) or the text is not only
     *                dot-separated numbers (strict).
     */
    public Version(String version, boolean lenient) {
        String text = version;
        if (lenient && version != null) {
            Matcher matcher = LEADING.matcher(version);
            if (matcher.find()) {
                text = matcher.group();
            }
        }
        if (text == null || !FORMAT.matcher(text).matches()) {
            throw new FentatraException("Invalid version: " + version
                    + "\n=> use numbers separated by dots, e.g. 1.2.3");
        }
        this.version = text;
        String[] parts = text.split("\\.");
        segments = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++) {
            segments[i] = new BigInteger(parts[i]);
        }
    }

    /**
     * A version that is unique for this run: "0.0." plus the current time in milliseconds, moved on
     * by one when called again within the same millisecond.
     */
    public static Version generateFallbackVersion() {
        long now = System.currentTimeMillis();
        long millis = lastFallback.updateAndGet(last -> Math.max(last + 1, now));
        return new Version("0.0." + millis);
    }

    @JsonValue
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }

    @Override
    public int compareTo(Version o) {
        for (int i = 0; i < Math.min(segments.length, o.segments.length); i++) {
            int result = segments[i].compareTo(o.segments[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(segments.length, o.segments.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(segments, ((Version) o).segments);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(segments);
    }
}
