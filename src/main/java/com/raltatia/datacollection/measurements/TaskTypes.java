package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.MeasurementType.ReportType;

/**
 * The kinds of task the library runs on request, each with the report its result goes to.
 */
public final class TaskTypes
{
	public enum TaskType
	{
		SPEED(ReportType.CORE_X_SPEED), CORE_X_REPORT(ReportType.CORE_X_REPORT);
		public final ReportType reportType;

		TaskType(ReportType reportType)
		{
			this.reportType = reportType;
		}
	}
}
