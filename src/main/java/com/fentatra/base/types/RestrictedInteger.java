package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An integer setting limited to an inclusive range. The text may carry the unit as a suffix, e.g.
 * "1024MB" for a unit of "MB"; {@link #toString()} is the bare number. Equal when of the same class
 * and value.
 *
 * @param <T> the subclass, so that only values of the same setting compare.
 */
public abstract class RestrictedInteger<T extends RestrictedInteger<T>> implements Comparable<T> {
    private final int value;

    /**
     * @param name the setting's name, for error messages.
     * @param unit the unit, or null when the number has none.
     * @throws FentatraException when the text is not a number within min..max.
     */
    protected RestrictedInteger(String value, String name, String unit, int min, int max) {
        String number = unit != null && value.endsWith(unit) ? value.substring(0, value.length() - unit.length()) : value;
        long parsed = number.matches("[0-9]{1,10}") ? Long.parseLong(number) : -1;
        if (parsed < min || parsed > max) {
            throw new FentatraException("Invalid " + name + ": " + value + " => use a number between "
                    + min + " and " + max + (unit == null ? "" : " " + unit));
        }
        this.value = (int) parsed;
    }

    @JsonValue
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && value == ((RestrictedInteger<?>) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public int compareTo(T o) {
        return Integer.compare(value, o.getValue());
    }
}
