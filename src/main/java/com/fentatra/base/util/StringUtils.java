package com.fentatra.base.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtils {
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    private StringUtils() {
    }

    /**
     * True when the string is neither null nor empty.
     */
    public static boolean hasLength(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * False for a null string.
     */
    public static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    /**
     * True when a whole entry matches the regular expression.
     */
    public static boolean containsMatching(Collection<String> entries, String regex) {
        return findFirstMatching(entries, regex) != null;
    }

    /**
     * The first entry (in iteration order) that matches the regular expression as a whole, or null.
     */
    public static String findFirstMatching(Collection<String> entries, String regex) {
        Pattern pattern = Pattern.compile(regex);
        for (String entry : entries) {
            if (pattern.matcher(entry).matches()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Group 1 of the regular expression matched against the whole string, or null when it does not
     * match.
     */
    public static String firstMatchingGroup(String s, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(s);
        return matcher.matches() ? matcher.group(1) : null;
    }

    public static String arrayToDelimitedString(Object[] array, String delimiter) {
        return collectionToDelimitedString(Arrays.asList(array), delimiter);
    }

    /**
     * The elements' String.valueOf joined with the delimiter.
     */
    public static String collectionToDelimitedString(Collection<?> collection, String delimiter) {
        return collection.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    /**
     * "key=value" for each entry, joined with the delimiter.
     */
    public static String mapToDelimitedString(Map<?, ?> map, String delimiter) {
        return map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(delimiter));
    }

    /**
     * Splits at each occurrence of the whole delimiter and trims the parts: "a, b" with "," gives
     * "a", "b".
     */
    public static String[] delimitedStringToArray(String s, String delimiter) {
        return Arrays.stream(s.split(Pattern.quote(delimiter), -1)).map(String::trim).toArray(String[]::new);
    }

    /**
     * Splits at every character of delimiters and trims the tokens. Empty tokens between delimiters
     * are kept, so positions stay fixed ("a,tcp,,80" gives 4 tokens); empty tokens at the end are
     * dropped, so a trailing line break adds no line.
     */
    public static String[] tokenizeToStringArray(String s, String delimiters) {
        List<String> tokens = new ArrayList<>();
        for (String token : s.split("[" + Pattern.quote(delimiters) + "]", -1)) {
            tokens.add(token.trim());
        }
        while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).isEmpty()) {
            tokens.remove(tokens.size() - 1);
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * String.valueOf(o) cut to length characters, or right-padded with spaces to that length.
     */
    public static String trimOrPad(Object o, int length) {
        return trimOrPad(o, length, ' ');
    }

    /**
     * String.valueOf(o) cut to length characters, or right-padded with padding to that length.
     */
    public static String trimOrPad(Object o, int length, char padding) {
        String s = String.valueOf(o);
        return s.length() >= length ? s.substring(0, length) : s + repeat(padding, length - s.length());
    }

    /**
     * The string cut to length characters, or left-padded with padding to that length.
     */
    public static String trimOrLeftPad(String s, int length, char padding) {
        return s.length() >= length ? s.substring(0, length) : repeat(padding, length - s.length()) + s;
    }

    /**
     * The string centred in length characters with spaces (an odd space goes to the right), or cut
     * to length.
     */
    public static String center(String s, int length) {
        if (s.length() >= length) {
            return s.substring(0, length);
        }
        int left = (length - s.length()) / 2;
        return repeat(' ', left) + s + repeat(' ', length - s.length() - left);
    }

    /**
     * The word, with an "s" appended unless count is 1: ("Instance", 2) gives "Instances".
     */
    public static String pluralize(String word, int count) {
        return count == 1 ? word : word + "s";
    }

    /**
     * Random letters and digits from a secure random source.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Null gives null.
     */
    public static String toUtf8String(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Eight lowercase hex digits, e.g. 255 gives "000000ff".
     */
    public static String intToHex(int value) {
        return String.format("%08x", value);
    }

    private static String repeat(char c, int count) {
        return String.valueOf(c).repeat(count);
    }
}
