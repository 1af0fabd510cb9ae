package com.fentatra.base.types;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Size of an instance's tmp disk in GB, 0 (no tmp disk) to 16384.
 */
public class TmpGB extends RestrictedInteger<TmpGB> {
    /**
     * Any object is converted through toString, so 2 and "2" give the same size. Null gives null.
     */
    @JsonCreator
    public static TmpGB of(Object o) {
        if (o == null) {
            return null;
        }

        return new TmpGB(o.toString());
    }

    private TmpGB(String tmp) {
        super(tmp, "tmp", "GB", 0, 16384);
    }
}
