/*
 * Stores speed test results in one SQLite table, speed, and answers the app's queries over it:
 * inserts, lookups by id or time window, counts, the extreme combined speed and the share of
 * mobile tests. getInstance or getDatabase opens the shared handle once under a class lock. The
 * static query methods use that handle directly, so one of those two methods has to run first.
 * Rows are read back as TestResult objects built from cursors. The schema is put together from
 * three column sets, and the open helper upgrades it column by column, or rebuilds it empty when
 * an upgrade fails and on any downgrade.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import com.raltatia.datacollection.measurements.base.TimeColumns.TimeColumn;
import com.raltatia.datacollection.measurements.store.DatabaseSource;
import com.raltatia.datacollection.measurements.throughput.SpeedTestResult;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

public class SpeedDatabase
		implements DatabaseSource
{
	/**
	 * Public and static, so any class can use the open handle; it stays null until getInstance
	 * runs.
	 */
	public static SQLiteDatabase database;
	private static SpeedDatabase instance;
	private static SpeedOpenHelper helper;

	@Override
	public final SQLiteDatabase getDatabase()
	{
		getInstance();
		return database;
	}

	/**
	 * Only creates the helper; the file is opened in getInstance.
	 */
	private SpeedDatabase()
	{
		helper = new SpeedOpenHelper(Application.getAppContext());
	}

	public static SpeedDatabase getInstance()
	{
		// The outer check skips the lock once both are set; the inner checks stop concurrent first
		// callers from building two instances or opening the file twice.
		if ((instance == null) || (database == null)) {
			synchronized (SpeedDatabase.class)
			{
				if (instance == null) {
					instance = new SpeedDatabase();
				}
				if (database == null) {
					database = helper.getWritableDatabase();
				}
			}
		}
		return instance;
	}

	public static long getMaxId()
	{
		return database.compileStatement("select max(_id) from speed").simpleQueryForLong();
	}

	public static long insert(SpeedTestResult measurement)
	{
		if (measurement == null) {
			return -1L;
		}
		// Context columns are filled first, and the measurement adds its own values to the same
		// ContentValues; the result is the new row id, or -1 for a null measurement or a failed
		// insert.
		ContentValues values = measurement.fillValues(com.raltatia.datacollection.measurements.base.ResultContextColumns.fillValues(new ContentValues()));
		return database.insert("speed", null, values);
	}

	/**
	 * Returns null when no row has this id or when building the TestResult throws; the exception
	 * is discarded.
	 */
	public static TestResult getById(long id)
	{
		TestResult testResult = null;

		String str = "select * from speed where _id=" + id;
		Cursor cursor = database.rawQuery(str, null);
		if (cursor != null) {
			try
			{
				if (cursor.moveToFirst()) {
					testResult = new TestResult(cursor);
				}
			}
			catch (Exception e) {}finally
			{
				cursor.close();
			}
		}
		return testResult;
	}

	public static TestResult getLatest()
	{
		TestResult testResult = null;
		// The subquery picks the highest _id, which is the most recent insert because ids are
		// AUTOINCREMENT.
		Cursor cursor = database.rawQuery("select * from speed where _id= (select max(_id) from speed)", null);
		if (cursor != null) {
			try
			{
				if (cursor.moveToFirst()) {
					testResult = new TestResult(cursor);
				}
			}
			catch (Exception e) {}finally
			{
				cursor.close();
			}
		}
		return testResult;
	}

	public static List<TestResult> getSince(TimeUtils.TimePeriod period)
	{
		long since = System.currentTimeMillis();
		if (period == TimeUtils.TimePeriod.DAY)
		{
			// start of the current day in local time
			Calendar calendar = Calendar.getInstance();
			// The zone and daylight offsets shift to local time. At UTC+2 (7,200,000 ms),
			// local 01:30 is shifted forward, truncated to a multiple of 86,400,000, and shifted
			// back, giving 22:00 UTC of the previous day.
			since += calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
			since = since / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS;
			since -= calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		}
		else
		{
			// Other periods reach back a fixed length from now; a period of 3,600,000 ms queried
			// at 12:00 covers rows after 11:00.
			since -= period.durationMillis;
		}
		// Selects rows strictly later than since, newest insert first.
		String str = "select * from speed where " + TimeColumn.TIME.name() + " >" + since + " order by _id desc";

		Cursor cursor = database.rawQuery(str, null);
		List results = new ArrayList();
		if (cursor != null)
		{
			results = toList(cursor);
			cursor.close();
		}
		return results;
	}

	/**
	 * Converts rows in cursor order; if one row fails, the rows read before it are returned and
	 * the rest are dropped. The caller closes the cursor.
	 */
	private static List<TestResult> toList(Cursor cursor)
	{
		List results = new ArrayList();
		try
		{
			if (cursor.moveToFirst()) {
				do
				{
					results.add(new TestResult(cursor));
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {}
		return results;
	}

	public static long getCount()
	{
		long l = 0L;
		try
		{
			// count(*) returns one row; the catch covers a query that returns no row, which gives
			// 0.
			l = database.compileStatement("select count(*) from speed").simpleQueryForLong();
		}
		catch (SQLiteDoneException e) {}
		return l;
	}

	public static long getFirstTime()
	{
		long l = 0L;
		try
		{
			// Without an order clause this takes the first row SQLite returns; an empty table
			// raises SQLiteDoneException and gives 0.
			l = database.compileStatement("select time from speed limit 1").simpleQueryForLong();
		}
		catch (SQLiteDoneException e) {}
		return l;
	}

	public static long getLocationCount()
	{
		long l = 0L;
		try
		{
			// Multiplying by 50 and casting to integer puts points into grid cells of 0.02
			// degrees, and the outer count gives the number of distinct cells; latitudes 52.013
			// and 52.019 become 2600.65 and 2600.95, both cast to 2600, so one cell.
			l = database.compileStatement("select count(*) from (select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer) from speed group by 1,2) aaa").simpleQueryForLong();
		}
		catch (SQLiteDoneException e) {}
		return l;
	}

	/**
	 * Any sortMode other than MAX selects the minimum. The extreme sum of trimmed download and
	 * upload speeds is read as a long, then the first row whose sum equals it is loaded; the
	 * result is null when no row matches.
	 */
	public static TestResult getExtremeSpeed(int sortMode)
	{
		String str1 = "select " + (sortMode == SortMode.MAX ? "max" : "min") + "(sp_dl_speed_trimmed + sp_ul_speed_trimmed) from speed";

		long l;
		try
		{
			l = database.compileStatement(str1).simpleQueryForLong();
			String str2 = "select _id from speed where sp_dl_speed_trimmed + sp_ul_speed_trimmed=" + l + " limit 1";

			l = database.compileStatement(str2).simpleQueryForLong();
		}
		catch (SQLiteDoneException e)
		{
			return null;
		}
		return getById(l);
	}

	public static float getMobileFraction()
	{
		float f = 0.0F;
		try
		{
			// Mobile rows divided by all rows, so 3 of 12 gives 0.25; with an empty table this is
			// 0f/0f, which is NaN.
			f = 1.0F * (float)database.compileStatement("select count(*) from speed where NETWORK_CONNECTION_TYPE=" + ConnectivityManager.TYPE_MOBILE).simpleQueryForLong() / (float)getCount();
		}
		catch (SQLiteDoneException e) {}
		return f;
	}

	/**
	 * Writes the value into KEY_APP_PERFORMANCE of one row and returns this so calls can be
	 * chained; an unknown id updates nothing.
	 */
	public final SpeedDatabase setAppPerformance(long id, String appPerformance)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(SpeedColumn.KEY_APP_PERFORMANCE.name(), appPerformance);

		database.update("speed", contentValues, "_id=" + id, null);
		return this;
	}

	public static boolean deleteById(int id)
	{
		// True when at least one row was removed.
		return database.delete("speed", "_id=" + id, null) > 0;
	}

	private static final class SpeedOpenHelper
			extends SQLiteOpenHelper
	{
		SpeedOpenHelper(Context context)
		{
			// The file speed_frontend at schema version 3030000, on the same scale as the column
			// versions in SpeedColumn.
			super(context, "speed_frontend", null, 3030000);
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			List<String> statements = new ArrayList<String>();

			// _id is an AUTOINCREMENT key, so ids only grow and are not reused after deletes; the
			// other columns come from context fields, speed statistics and SpeedColumn, in that
			// order.
			statements.add("create table " + "speed" + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT," + com.raltatia.datacollection.measurements.base.ResultContextColumns.getColumnDefs(FieldUtil.Layout.PLAIN) + "," + FieldUtil.getColumnDefs(SpeedTestResult.StatKey.values(), FieldUtil.Layout.PLAIN) + "," + FieldUtil.getColumnDefs(SpeedDatabase.SpeedColumn.values(), FieldUtil.Layout.PLAIN) + " )");
			for (String statement : statements) {
				db.execSQL(statement);
			}
		}

		@Override
		public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any downgrade drops the table and recreates it empty.
			recreate(db);
		}

		private void recreate(SQLiteDatabase db)
		{
			db.execSQL("drop table speed");
			onCreate(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			List sqlList = new ArrayList();

			// The three statement lists are joined and then run in order.
			sqlList = FieldUtil.upgradeSql(newVersion, oldVersion, "speed", SpeedTestResult.StatKey.values(), FieldUtil.Layout.PLAIN);

			sqlList.addAll(com.raltatia.datacollection.measurements.base.ResultContextColumns.upgradeSql(newVersion, oldVersion, "speed", FieldUtil.Layout.PLAIN));

			sqlList.addAll(SpeedDatabase.SpeedColumn.upgradeSql(newVersion, oldVersion, "speed", FieldUtil.Layout.PLAIN));
			try
			{
				Iterator iterator = sqlList.iterator();
				while (iterator.hasNext())
				{
					String str = (String)iterator.next();
					db.execSQL(str);
				}
			}
			catch (SQLException e)
			{
				// If any statement fails, the table is dropped and rebuilt empty at the new
				// schema, discarding all stored results.
				recreate(db);
			}
		}
	}

	/**
	 * Plain int codes for getExtremeSpeed.
	 */
	public static final class SortMode
	{
		public static final int MAX = 1;
		public static final int MIN = 2;
		private static final int[] VALUES = { MAX, MIN };
	}

	public static enum SpeedColumn
			implements ColumnSource
	{
		/**
		 * getMinVersion reports these numbers: 3021000 for KEY_USER_CHOSEN_NAME and 3022000 for
		 * KEY_APP_PERFORMANCE, both below the helper's 3030000.
		 */
		KEY_USER_CHOSEN_NAME(Integer.class, 3021000),
		KEY_APP_PERFORMANCE(String.class, 3022000);

		final Class valueType;
		final int columnId;

		private SpeedColumn(Class valueType, int columnId)
		{
			this.valueType = valueType;
			this.columnId = columnId;
		}

		@Override
		public final String getName()
		{
			return name();
		}

		@Override
		public final Class getValueType()
		{
			return valueType;
		}

		@Override
		public final int getMinVersion()
		{
			return columnId;
		}

		/**
		 * fieldKind is passed on as the layout; the helper passes FieldUtil.Layout.PLAIN.
		 */
		public static List<String> upgradeSql(int from, int to, String dbName, int fieldKind)
		{
			return FieldUtil.upgradeSql(from, to, dbName, values(), fieldKind);
		}
	}
}
