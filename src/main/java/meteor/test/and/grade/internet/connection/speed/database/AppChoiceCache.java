/*
 * Keeps the user's chosen app names and their display order in a small SQLite table, and mirrors
 * them in an in-memory list. getInstance and getPosition run init, which opens the shared database
 * once and numbers the stored rows if none has an order yet. On first use, init replaces the table
 * with a default list built from installed configured apps, then reloads the list from the table
 * sorted by KEY_ORDER. saveChoices replaces every row with the names of the given statuses in
 * array order, and isChosen and getPosition answer from the list and the table. Most reads and
 * writes synchronize on the static database handle.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public class AppChoiceCache
{
	/**
	 * Fallback names that fill the first-use list up to three entries; its length also caps how
	 * many installed apps are taken.
	 */
	private static final String[] defaultApps = { "Youtube", "Facebook", "WhatsApp" };
	private static AppChoiceCache instance;
	private static CacheOpenHelper cacheHelper;
	/**
	 * Opened by init and shared by every method; it is also the lock object for the table.
	 */
	private static SQLiteDatabase database;
	/**
	 * In-memory copy of the chosen names in KEY_ORDER order; loadFromDatabase clears and refills
	 * it on every init.
	 */
	private List<String> choices = new ArrayList();
	/**
	 * Cached value of the app_choice_cache_first_use preference; the preference is read only while
	 * this is null.
	 */
	private Boolean firstUse;

	private AppChoiceCache()
	{
		// Only creates the helper; the database itself is opened later, in init.
		cacheHelper = new CacheOpenHelper(Application.getAppContext());
	}

	private static void init()
	{
		if ((instance == null) || (database == null))
		{
			// The checks are repeated under the class lock so that concurrent first callers create
			// one instance and open the database once.
			synchronized (AppChoiceCache.class)
			{
				if (instance == null) {
					instance = new AppChoiceCache();
				}
				if (database == null)
				{
					database = cacheHelper.getWritableDatabase();

					List names = new ArrayList();
					synchronized (database)
					{
						Cursor cursor = database.rawQuery("select * from app_choice_cache", null);
						try
						{
							// Column 0 is read as the name and column 1 as the order, so this
							// relies on KEY_NAME and KEY_ORDER being the first two columns.
							if (cursor.moveToFirst())
							{
								int orderSum = 0;
								do
								{
									names.add(cursor.getString(0));
									// The orders are summed only to detect that all are zero; rows
									// written with orders 0, 1, 2 sum to 3 and are left unchanged.
									orderSum += cursor.getInt(1);
								} while (cursor.moveToNext());
								// no order stored yet: number the entries in their stored sequence
								if (orderSum == 0)
								{
									int j = 0;
									Iterator iterator = names.iterator();
									while (iterator.hasNext())
									{
										String name = (String)iterator.next();
										String sql = "update app_choice_cache set " + AppChoiceColumn.KEY_ORDER.name() + "=? where " + AppChoiceColumn.KEY_NAME.name() + "=?";

										database.execSQL(sql, new Object[] { String.valueOf(j), name });
										j++;
									}
								}
							}
						}
						catch (Exception e)
						{
							// A failure here is only logged; the database stays open and init goes
							// on to the first-use check.
							ErrorLogger.logException(e);
						}
						finally
						{
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		}
		AppChoiceCache cache = instance;
		if (cache.firstUse == null)
		{
			AppPreferences.getInstance();
			// Defaults to true when the preference is absent, so a fresh install takes the
			// first-use branch.
			cache.firstUse = Boolean.valueOf(AppPreferences.getPreferences().getBoolean("app_choice_cache_first_use", true));
		}
		if (cache.firstUse.booleanValue())
		{
			// First use discards any stored rows and writes the built default list with orders
			// counting up from 0.
			deleteAll();
			cache.choices = buildChoices();
			cache.saveToDatabase();

			// commit writes the flag synchronously, so later runs see false and load from the
			// table instead.
			AppPreferences.getInstance();AppPreferences.getPreferences().edit().putBoolean("app_choice_cache_first_use", false).commit();

			cache.firstUse = Boolean.valueOf(false);
		}
		else
		{
			cache.loadFromDatabase();
		}
		// Runs after either branch, so every init re-reads the table; on first use this replaces
		// the built list with what was actually stored.
		instance.loadFromDatabase();
	}

	/**
	 * choices is cleared before the query, so an exception leaves the list empty or partly filled,
	 * and callers get no signal beyond the log.
	 */
	private void loadFromDatabase()
	{
		Cursor cursor = null;
		synchronized (database)
		{
			choices.clear();
			try
			{
				cursor = database.rawQuery("select * from " + "app_choice_cache" + " order by " + AppChoiceColumn.KEY_ORDER.name(), null);
				if (cursor.moveToFirst()) {
					do
					{
						choices.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			catch (SQLiteCantOpenDatabaseException e)
			{
				ErrorLogger.logException(e);
			}
			catch (Exception e)
			{
				ErrorLogger.logException(e);
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public static AppChoiceCache getInstance()
	{
		init();
		return instance;
	}

	/**
	 * Returns the stored KEY_ORDER of the name, or -1 when no row has it; after saving [A, B],
	 * getPosition("B") is 1.
	 */
	public static int getPosition(String appName)
	{
		init();

		String sql = "select " + AppChoiceCache.AppChoiceColumn.KEY_ORDER.name() + " from " + "app_choice_cache" + " where " + AppChoiceCache.AppChoiceColumn.KEY_NAME.name() + "=?" + " limit 1";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(appName) });

		int i = -1;
		try
		{
			if (cursor.moveToFirst()) {
				i = cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
		return i;
	}

	/**
	 * Replaces the whole table: rows are deleted first, then each non-null status is written with
	 * a running order, so null entries leave no gap. For example, [A, null, B] stores A at 0 and B
	 * at 1. A null array changes nothing.
	 */
	public static void saveChoices(AppStatus[] appStatuses)
	{
		if (appStatuses != null)
		{
			deleteAll();

			int i = 0;
			for (int j = 0; j < appStatuses.length; j++) {
				if (appStatuses[j] != null)
				{
					String str = appStatuses[j].config.name;
					// getInstance reloads choices from the table on each call, so the list holds
					// the rows written so far plus this name.
					getInstance().choices.add(str);
					ContentValues values = new ContentValues();

					values.put(AppChoiceColumn.KEY_NAME.name(), str);
					values.put(AppChoiceColumn.KEY_ORDER.name(), Integer.valueOf(i));

					synchronized (database)
					{
						// With CONFLICT_REPLACE a repeated
						// name overwrites the earlier row and keeps the later order.
						getInstance();database.insertWithOnConflict("app_choice_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
						i++;
					}
				}
			}
		}
	}

	/**
	 * Empties the table but not the in-memory list; errors are logged, not thrown.
	 */
	private static void deleteAll()
	{
		try
		{
			synchronized (database)
			{
				if (database != null) {
					database.execSQL("delete from " + "app_choice_cache");
				}
			}
		}
		catch (Exception e)
		{
			ErrorLogger.logError("deleteAllData", e);
		}
	}

	public static boolean isChosen(String appName)
	{
		// Exact, case-sensitive match against the list that getInstance has just reloaded.
		return getInstance().choices.contains(appName);
	}

	/**
	 * Writes the list with orders counting up from 0, replacing rows for names already stored;
	 * rows for names missing from the list stay, which is why init calls deleteAll first.
	 */
	private void saveToDatabase()
	{
		int i = 0;
		Iterator iterator = choices.iterator();
		while (iterator.hasNext())
		{
			String str = (String)iterator.next();
			ContentValues values = new ContentValues();
			values.put(AppChoiceColumn.KEY_NAME.name(), str);
			values.put(AppChoiceColumn.KEY_ORDER.name(), Integer.valueOf(i));

			synchronized (database)
			{
				if (database != null) {
					database.insertWithOnConflict("app_choice_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				i++;
			}
		}
	}

	// installed configured apps first, filled up with the defaults
	private static List<String> buildChoices()
	{
		int i = 0;

		List result = new ArrayList();

		List packageNames = new ArrayList();

		// Package names are collected in the same order as configs, so an index into one list
		// matches the other.
		List<AppConfig> configs = AppPerformanceConfig.getAppConfigs(Application.getAppContext());
		for (AppConfig appConfig : configs) {
			packageNames.add(appConfig.packageName);
		}
		List launcherPackages = SystemUtils.getLauncherPackages();

		int k = 0;
		for (int j = 0; j < packageNames.size(); j++)
		{
			String str = (String)packageNames.get(j);
			if (launcherPackages.contains(str))
			{
				// indexOf finds the first config with this package, which maps the package back to
				// its display name.
				result.add(configs.get(packageNames.indexOf(str)).name);
				k++;
				// Stops after three installed apps; any further configured apps are not
				// considered.
				if (k == defaultApps.length) {
					break;
				}
			}
		}
		// The result always has defaultApps.length entries, each once. For example, one installed
		// configured app gives that app's name, then the first two other defaults.
		if (k < defaultApps.length) {
			for (i = 0; result.size() < defaultApps.length; i++) {
				if (!result.contains(defaultApps[i])) {
					result.add(defaultApps[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Column definitions for the table; the second constructor argument is what getMinVersion
	 * reports: 1 for KEY_NAME and 2 for KEY_ORDER, on the same scale as the helper's version 2.
	 */
	public static enum AppChoiceColumn
			implements ColumnSource
	{
		KEY_NAME(String.class, 1),
		KEY_ORDER(Integer.class, 2);

		final Class valueType;
		final int columnId;

		private AppChoiceColumn(Class valueType, int columnId)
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
		 * Delegates to FieldUtil with every column in PLAIN layout; the helper passes the table
		 * name as prefix.
		 */
		public static List<String> upgradeSql(int from, int to, String prefix)
		{
			return FieldUtil.upgradeSql(from, to, prefix, values(), FieldUtil.Layout.PLAIN);
		}
	}

	private static final class CacheOpenHelper
			extends SQLiteOpenHelper
	{
		CacheOpenHelper(Context context)
		{
			// The database file and the table share the name app_choice_cache, at schema version
			// 2.
			super(context, "app_choice_cache", null, 2);
		}

		@Override
		public final void onCreate(SQLiteDatabase sqLiteDatabase)
		{
			// UNIQUE on the name with ON CONFLICT REPLACE makes a second row with the same name
			// replace the first, so the table holds at most one row per name. The enum constant
			// concatenates as its name.
			String str = "create table " + "app_choice_cache" + " (" + FieldUtil.getColumnDefs(AppChoiceColumn.values(), FieldUtil.Layout.PLAIN) + ", UNIQUE(" + AppChoiceColumn.KEY_NAME + ") ON CONFLICT REPLACE )";

			sqLiteDatabase.execSQL(str);
		}

		@Override
		public final void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
		{
			// Downgrades run the same column-based SQL as upgrades.
			onUpgrade(sqLiteDatabase, oldVersion, newVersion);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
		{
			// The statements run in list order, and a failing one throws out of the helper.
			Iterator iterator = AppChoiceColumn.upgradeSql(newVersion, oldVersion, "app_choice_cache").iterator();
			while (iterator.hasNext())
			{
				String str = (String)iterator.next();
				sqLiteDatabase.execSQL(str);
			}
		}
	}
}
