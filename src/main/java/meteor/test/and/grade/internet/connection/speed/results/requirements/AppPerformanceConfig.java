package meteor.test.and.grade.internet.connection.speed.results.requirements;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists app performance ratings and provides functionality for conversion from JSON.
 */
public final class AppPerformanceConfig {
  /**
   * Stays null until a load gets past reading the file, which is how loadIfNeeded decides whether
   * to load.
   */
  private static List<AppConfig> appConfigs;
  private static RequirementSet requirementSet;

  /**
   * Shared lists that buildStatuses clears and refills, so a caller holding one sees later
   * rebuilds.
   */
  private static List<AppStatus> appStatuses = new ArrayList<>();
  private static List<AppStatus> rankedStatuses = new ArrayList<>();

  /**
   * A load already builds the statuses, so they are rebuilt only when this call did not load.
   */
  public static List<AppStatus> getRankedStatuses(Context context) {
    if ( !loadIfNeeded(context) ) {
      buildStatuses(context);
    }
    return rankedStatuses;
  }

  public static List<AppConfig> getAppConfigs(Context context) {
    loadIfNeeded(context);
    return appConfigs;
  }

  /*
    Builds the list of all app statuses, launcher apps first, and the list of statuses
    chosen by the user, ordered by their chosen position.
   */
  public static List<AppStatus> buildStatuses(Context context) {
    List<String> launcherPackagesForDevice = SystemUtils.getLauncherPackages();

    List<String> buildPackages = new ArrayList<>();
    List<AppConfig> appConfigs = getAppConfigs(context);
    for (AppConfig appConfig: appConfigs) {
      buildPackages.add(appConfig.packageName);
    }

    // This map will be populated with the statuses currently chosen, and ordered correctly.
    Map<Integer, AppStatus> rankedStatusesMap = new HashMap<>();

    // All statuses; launcher apps first
    // Maintain a separate list for the ordering chosen by the user
    appStatuses.clear();

    // Counter for list items which are launcher apps
    int launcherIndex = 0;

    for (int i = 0; i < buildPackages.size(); i++) {
      String packageName = buildPackages.get(i);
      // indexOf returns the first match, so a package listed twice maps both entries to its first
      // config.
      int androidPos = buildPackages.indexOf(packageName);
      AppConfig appConfig = appConfigs.get(androidPos);
      AppStatus status = new AppStatus(appConfig);

      // Inserting at launcherIndex keeps launcher apps in config order ahead of all others.
      if (launcherPackagesForDevice.contains(packageName)) {
        // Launcher apps go first
        appStatuses.add(launcherIndex, status);
        launcherIndex += 1;
      } else {
        // Append to end of the array.
        appStatuses.add(appStatuses.size(), status);
      }

      // Similarly, build up the ranked statuses array based on the # position
      // which the user has specified.
      if (status.chosen && status.slotIndex != -1) {
        // When two statuses share a slot, only the later one is kept.
        rankedStatusesMap.put(status.slotIndex, status);
      }
    }

    // Add map entries to the list in the correct order
    rankedStatuses.clear();
    // Reads slots 0 up to the map size, so the chosen slots must run from 0 without gaps.
    for (int i = 0; i < rankedStatusesMap.size(); i++) {
      rankedStatuses.add(rankedStatusesMap.get(i));
    }
    return appStatuses;
  }

  /*
    Returns true if this call attempted the load, false if the configs were already loaded
    or loading failed
   */
  private static boolean loadIfNeeded(Context context) {
    // Once set, the list is never reloaded, even if a later step of that load threw.
    if (appConfigs != null) {
      return false;
    }
    try {
      JSONObject appPerformancesJson = readConfigJson(context);

      // A null context or an empty file returns true without setting appConfigs, so the next call
      // tries again.
      if (context == null || appPerformancesJson == null || appPerformancesJson.length() == 0) {
        return true;
      }

      // Assigned before the loop so the getAppConfigs call below sees a list and does not start
      // another load. If a later step throws, requirementSet stays null and no later call retries.
      appConfigs = new ArrayList<>();

      JSONArray appConfigsJson = appPerformancesJson.getJSONArray("apps");

      for (int i = 0; i < appConfigsJson.length(); i += 1) {
        JSONObject appConfigJson = appConfigsJson.getJSONObject(i);
        appConfigs.add(new AppConfig(appConfigJson));
      }

      List<RequirementSet> requirements = new ArrayList<>();
      List<AppConfig> appPerformances = getAppConfigs(context);
      if (appPerformances.size() == 0){
        appPerformances = getAppConfigs(context);
      }
      for (AppConfig appPerformance : appPerformances) {
        requirements.add(appPerformance.overallRequirements);
      }
      // Merges the overall requirements of every app into the single set used for rating.
      requirementSet = new RequirementSet(requirements);


      // Build statuses ready for the rest of the app to use
      buildStatuses(context);

      return true;
    } catch (IOException e) {
      ErrorLogger.logError("initialiseIfNecessary", e);
    } catch (JSONException e) {
      ErrorLogger.logError("initialiseIfNecessary", e);
    }
    return false;
  }

  /**
   * Gets a JSONObject version of app_performance_config.json
   *
   * @return a JSONObject version of app_performance_config.json or null if the context is null.
   */
  private static JSONObject readConfigJson(Context context)
      throws IOException, JSONException {
    if (context == null) {
      return null;
    }

    InputStream inputStream =
        context.getResources().openRawResource(R.raw.app_performance_config);

    // Read errors are only logged, so a partial read still reaches the JSONObject constructor,
    // which throws on incomplete text.
    Writer writer = new StringWriter();
    char[] buffer = new char[1024];
    try {
      Reader reader = new BufferedReader(
          new InputStreamReader(inputStream, "UTF-8"));
      int n;
      while ((n = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, n);
      }
    } catch (UnsupportedEncodingException e) {
      ErrorLogger.logError("getAppPerformancesAsJson", e);
    } catch (IOException e) {
      ErrorLogger.logError("getAppPerformancesAsJson", e);
    } finally {
      inputStream.close();
    }

    // An empty file gives an empty string, which the JSONObject constructor rejects.
    return new JSONObject(writer.toString());
  }

  /**
   * @return null if there was a parsing exception getting the app configs.
   */
  public static RequirementSet getRequirementSet(Context context) {
    loadIfNeeded(context);
    return requirementSet;
  }

  /**
   * Rates against the merged set. Returns null when it never loaded or when result is null.
   */
  public static PerformanceRating rateApp(Context context, TestResult result) {
    loadIfNeeded(context);
    return AppConfig.rateRequirements(requirementSet, result);
  }
}
