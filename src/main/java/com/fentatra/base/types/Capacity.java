package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How many cloud instances of which type an app runs, parsed from a descriptor in one of two forms:
 * <ul>
 * <li>"5:t2.small": always 5 t2.small instances (scaling type NONE, no alarms);</li>
 * <li>"2-10:c4.large:cpu30-70:60": between 2 and 10 c4.large instances, scaled in when the metric
 * (cpu in %, netin or netout in KB per instance) is at or below 30 and out when at or above 70,
 * averaged over 60 seconds (300 when the last part is left out).</li>
 * </ul>
 */
public final class Capacity {
    private static final Pattern FIXED = Pattern.compile("([0-9]{1,9}):([a-z0-9]+\\.[a-z0-9]+)");
    private static final Pattern SCALING = Pattern.compile(
            "([0-9]{1,9})-([0-9]{1,9}):([a-z0-9]+\\.[a-z0-9]+):(cpu|netin|netout)([0-9]{1,9})-([0-9]{1,9})(?::([0-9]{1,9}))?");

    /**
     * The metric auto-scaling follows; NONE for a fixed number of instances.
     */
    public enum ScalingType {
        NONE, CPU, NETIN, NETOUT
    }

    /**
     * A cloud instance type, e.g. "t2.small".
     */
    public static final class InstanceType {
        private final String name;

        private InstanceType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String descriptor;
    private final int instanceMin;
    private final int instanceMax;
    private final InstanceType instanceType;
    private final ScalingType scalingType;
    private final Integer scalingAlarmDown;
    private final Integer scalingAlarmUp;
    private final Integer scalingAlarmDuration;

    private Capacity(String descriptor) {
        this.descriptor = descriptor;
        Matcher fixed = FIXED.matcher(descriptor);
        Matcher scaling = SCALING.matcher(descriptor);
        if (fixed.matches()) {
            instanceMin = Integer.parseInt(fixed.group(1));
            instanceMax = instanceMin;
            instanceType = new InstanceType(fixed.group(2));
            scalingType = ScalingType.NONE;
            scalingAlarmDown = null;
            scalingAlarmUp = null;
            scalingAlarmDuration = null;
        } else if (scaling.matches()) {
            instanceMin = Integer.parseInt(scaling.group(1));
            instanceMax = Integer.parseInt(scaling.group(2));
            instanceType = new InstanceType(scaling.group(3));
            scalingType = ScalingType.valueOf(scaling.group(4).toUpperCase(Locale.ENGLISH));
            scalingAlarmDown = Integer.valueOf(scaling.group(5));
            scalingAlarmUp = Integer.valueOf(scaling.group(6));
            scalingAlarmDuration = scaling.group(7) == null ? 300 : Integer.valueOf(scaling.group(7));
            if (instanceMin > instanceMax || scalingAlarmDown >= scalingAlarmUp) {
                throw invalid(descriptor);
            }
        } else {
            throw invalid(descriptor);
        }
    }

    private static FentatraException invalid(String descriptor) {
        return new FentatraException("Invalid capacity: " + descriptor
                + "\n=> use min-max:type:metricDown-Up[:seconds] with min <= max and down < up, e.g. 2-10:c4.large:cpu30-70:60"
                + "\n=> or a fixed number:type, e.g. 5:t2.small");
    }

    /**
     * Null gives null.
     *
     * @throws FentatraException when the descriptor is in neither form.
     */
    @JsonCreator
    public static Capacity of(String descriptor) {
        return descriptor == null ? null : new Capacity(descriptor);
    }

    @JsonValue
    public String getDescriptor() {
        return descriptor;
    }

    public int getInstanceMin() {
        return instanceMin;
    }

    public int getInstanceMax() {
        return instanceMax;
    }

    public InstanceType getInstanceType() {
        return instanceType;
    }

    public ScalingType getScalingType() {
        return scalingType;
    }

    /**
     * Null for NONE.
     */
    public Integer getScalingAlarmDown() {
        return scalingAlarmDown;
    }

    /**
     * Null for NONE.
     */
    public Integer getScalingAlarmUp() {
        return scalingAlarmUp;
    }

    /**
     * In seconds; null for NONE.
     */
    public Integer getScalingAlarmDuration() {
        return scalingAlarmDuration;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
