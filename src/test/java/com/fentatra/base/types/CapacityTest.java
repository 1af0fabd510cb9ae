/*
 * Checks the Capacity descriptor form min[-max]:instanceType[:scalingDown-Up[:duration]]. A single
 * count fixes min and max and allows no scaling, while a range needs a scaling part. For example,
 * "2-10:c4.large:netout1024-8300" gives min 2, max 10, type NETOUT, down 1024, up 8300 and a
 * default duration of 300.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CapacityTest {
    @Test
    void fixedNumberOfInstances() {
        Capacity capacity = Capacity.of("5:t2.small");
        assertEquals(5, capacity.getInstanceMin());
        assertEquals(5, capacity.getInstanceMax());
        assertEquals("t2.small", capacity.getInstanceType().getName());
        assertEquals(Capacity.ScalingType.NONE, capacity.getScalingType());
        assertNull(capacity.getScalingAlarmDuration());
    }

    @Test
    void autoScalingWithAndWithoutDuration() {
        Capacity capacity = Capacity.of("2-10:c4.large:netout1024-8300");
        assertEquals(2, capacity.getInstanceMin());
        assertEquals(10, capacity.getInstanceMax());
        assertEquals("c4.large", capacity.getInstanceType().getName());
        assertEquals(Capacity.ScalingType.NETOUT, capacity.getScalingType());
        assertEquals(1024, capacity.getScalingAlarmDown());
        assertEquals(8300, capacity.getScalingAlarmUp());
        assertEquals(300, capacity.getScalingAlarmDuration());
        // An explicit fourth part overrides the 300 default, and getDescriptor gives back the text
        // exactly as it was given.
        assertEquals(60, Capacity.of("2-10:c4.large:cpu30-70:60").getScalingAlarmDuration());
        assertEquals("2-10:c4.large:cpu30-70:60", Capacity.of("2-10:c4.large:cpu30-70:60").getDescriptor());
    }

    @Test
    void rejectsOtherForms() {
        // In order, these lack an instance type, have a range with no scaling, have min above max,
        // have the down alarm above the up alarm, use an unknown scaling type, and scale a fixed
        // count.
        for (String descriptor : Arrays.asList("5", "2-10:c4.large", "10-2:c4.large:cpu30-70", "2-10:c4.large:cpu70-30",
                "2-10:c4.large:mem30-70", "5:t2.small:cpu30-70")) {
            assertThrows(FentatraException.class, () -> Capacity.of(descriptor), descriptor);
        }
    }
}
