package com.fentatra.generator.config;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLevel;
import com.fentatra.base.util.DateUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Handle logs filters.
 *
 */
public class LogsFilters {
    /**
     * Enum keys in a TreeMap iterate in declaration order. Adding the same field again replaces
     * its earlier value.
     */
    private final Map<LogsFieldName, Object> filters = new TreeMap<>();
    private final Owner owner;

    public LogsFilters(Owner owner) {
        this.owner = owner;
    }

    /**
     * Add a field filter to existing ones.
     *
     * @param fieldName  Field name for the filter.
     * @param fieldValue Field value for the filter.
     */
    public void addFilter(LogsFieldName fieldName, String fieldValue) {
        Object val;
        // Each field is parsed to a typed value first, so an invalid string throws before the map
        // changes.
        switch (fieldName) {
            case APP:
                val = new AppCoordinates(fieldValue, owner);
                break;
            case INSTANCE:
                val = new InstanceId(fieldValue);
                break;
            case IMAGE:
                val = new ImageCoordinates(fieldValue, owner);
                break;
            case LEVEL:
                val = LogsLevel.fromValue(fieldValue);
                break;
            case START: // FALLTHROUGH
            case END:
                // Start and end both become epoch milliseconds as a Long, the type the range check
                // below casts to.
                val = DateUtils.toDateTimeFlexible(fieldValue).getTime();
                break;
            case LIMIT:
                val = parseLimit(fieldValue);
                break;
            default:
                val = fieldValue;
        }
        Object previous = filters.put(fieldName, val);

        // This check runs after the put, so a rejected value is taken out again and the earlier
        // one, if any, put back. Equal start and end pass.
        if (filters.containsKey(LogsFieldName.START) && filters.containsKey(LogsFieldName.END)) {
            if ((Long) filters.get(LogsFieldName.START) > (Long) filters.get(LogsFieldName.END)) {
                if (previous == null) {
                    filters.remove(fieldName);
                } else {
                    filters.put(fieldName, previous);
                }
                throw new FentatraException("Logs filter start date cannot be after end date => correct or delete either one");
            }
        }
    }

    /**
     * Add an instance filter to existing ones.
     *
     * @param instanceId Instance id to filter on.
     */
    public void addInstanceFilter(InstanceId instanceId) {
        // A null argument leaves any existing instance filter in place.
        if (instanceId != null) {
            filters.put(LogsFieldName.INSTANCE, instanceId);
        }
    }

    /**
     * Add an application filter to existing ones.
     *
     * @param coordinates Application coordinates to filter on.
     */
    public void addAppFilter(AppCoordinates coordinates) {
        if (coordinates != null) {
            filters.put(LogsFieldName.APP, coordinates);
        }
    }

    private static Long parseLimit(String limit) {
        long val;
        try {
            val = Long.parseLong(limit);
        } catch (NumberFormatException e) {
            throw new FentatraException("Invalid logs limit (must be a number between 1 and 10000): " + limit);
        }

        // Both bounds are inclusive: 1 and 10000 pass, while 0 and 10001 fail.
        if (val < 1L || val > 10000L) {
            throw new FentatraException("Invalid logs limit (must be a number between 1 and 10000): " + limit);
        }

        return val;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<LogsFieldName, Object> getFilters() {
        return filters;
    }
}
