package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.store.MeasurementSink;
import com.raltatia.datacollection.measurements.store.MeasurementStore;

/**
 * Hands one measurement to the library for the report of a task's type: it is stored in that
 * report's source and sent to the data API when the sink says so.
 */
public final class MeasurementSubmitter
{
	private final Measurement measurement;

	public MeasurementSubmitter(Measurement measurement)
	{
		this.measurement = measurement;
	}

	public final void submit(Task task)
	{
		MeasurementStore store = MeasurementStore.get(App.context, task.type.reportType.name());
		new MeasurementSink(store, task.type.reportType).store(measurement);
	}
}
