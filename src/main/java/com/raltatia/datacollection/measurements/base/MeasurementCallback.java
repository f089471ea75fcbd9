package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.schedules.ScheduleCondition;

/**
 * Tells the scheduler which condition applies when a measurement has nothing scheduled.
 */
public interface MeasurementCallback {

    ScheduleCondition.ConditionType getEmptySchedule();
}
